/*
 * Reads a response body as a zip archive and stores the DirectoryContent that ZipContentProcessor
 * builds under the root name. The caller calls getContent after the body has been read.
 */
package com.ebay.kernel.service.invocation.transport.http;

import com.ebay.kernel.service.invocation.client.http.DirectoryContent;
import com.ebay.kernel.service.invocation.client.http.ReaderSelector;
import com.ebay.kernel.service.invocation.client.http.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * ZipReaderSelector.java
 */
public class ZipReaderSelector implements ReaderSelector
{
    /**
     * represents root names
     */
    private String m_rootName;

    /**
     * This is null until a reader has run, and each read replaces it.
     */
    private DirectoryContent m_content = null;
    

    public DirectoryContent getContent() {
        return m_content;
    }

    /**
     * ctor
     */
    public ZipReaderSelector(String rootName)
    {
        m_rootName = rootName;
    }

    @Override
    public BodyReader choose(Response handler)
    {
        // Response headers play no part in the choice.
        return new BodyReader()
        {
            public byte[] readBody(InputStream is) throws IOException
            {
                ZipInputStream zis = new ZipInputStream(is);
                m_content = ZipContentProcessor.getContent(zis, m_rootName);
                // The result lives in m_content, so no bytes are returned.
                return null;
            }
        };
    }   
}
