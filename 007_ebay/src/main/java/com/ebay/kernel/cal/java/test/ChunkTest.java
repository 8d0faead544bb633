/*
 * Named JUnit 3 test case with only its two constructors.
 */
package com.ebay.kernel.cal.java.test;

import junit.framework.TestCase;

public class ChunkTest extends TestCase {

    public ChunkTest() {
    }

    public ChunkTest(String name) {
        super(name);
    }
}
