package com.ebay.content.io;

import com.ebay.content.ContentBundle;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a content bundle to a stream in one storage format.
 */
public interface IContentWriter {
    /**
     * @param os the stream to write to; it is not closed
     * @param data the bundle to write
     */
    void writeBundle(OutputStream os, ContentBundle data) throws IOException;
}
