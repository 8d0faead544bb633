/*
 * Picks the whitespace written before XML output: COMPACT writes none, LineBreak starts every call
 * after the first on a new line, and Pretty also adds one space per depth level; the call count is
 * kept per instance.
 */
package com.ebay.kernel.util.xml;

import java.io.IOException;
import java.io.Writer;

/**
* Sets indenting characters for use with XmlStreamWriter.
*/
public interface IIndenter {
    final static IIndenter COMPACT = new IIndenter() {
        public void indent(Writer w, int depth) {
            // no-op
        }
    };

    void indent(Writer w, int depth) throws IOException;

    class LineBreak implements IIndenter {
        private int numWrites;

        public void indent(Writer w, int depth) throws IOException {
            if (numWrites++ > 0) {
                w.write('\n');
            }
        }
    }

    class Pretty implements IIndenter {
        private int numWrites;

        public void indent(Writer w, int depth) throws IOException {
            // The post-increment tests the old count, so with depth 2 the first call writes two
            // spaces and later calls write a newline plus two spaces.
            if (numWrites++ > 0) {
                w.write('\n');
            }
            for (int i = 0; i < depth; ++i) {
                w.write(' ');
            }
        }
    }
}
