package com.ebay.content.io;

import com.ebay.content.ContentBundle;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a content bundle from a stream in one storage format.
 */
public interface IContentReader {
    /**
     * @param in the stream holding the bundle; it is not closed
     * @param name the id of the bundle that is returned, e.g. the file name
     */
    ContentBundle readBundle(InputStream in, String name) throws IOException;
}
