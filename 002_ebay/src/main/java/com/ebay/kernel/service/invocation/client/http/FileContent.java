/*
 * Holds one named file's bytes for a DirectoryContent tree, writes them to disk under a parent
 * directory and remembers the URL of the written file. That URL is what buildTree links to, so
 * save must run before buildTree, which otherwise has no URL to use.
 */
package com.ebay.kernel.service.invocation.client.http;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;

public class FileContent implements Serializable, Comparable
{
    private static final byte[] EMPTY_CONTENT = new byte[0];
    private String m_fileName;
    /**
     * Starts as an empty array so the size is zero before setContent; setContent stores the given
     * array itself.
     */
    private byte[] m_content = EMPTY_CONTENT;
    private URL m_persistFileUrl = null;
    
    private static final long serialVersionUID = -3440520201486115142L;

    public FileContent(String fileName)
    {
        m_fileName = fileName;
    }

    public String getFileName()
    {
        return m_fileName;
    }
    
    public void setContent(byte[] content)
    {
        m_content = content;
    }

    public byte[] getContent()
    {
        return m_content;
    }
    
    public int getContentSize()
    {
        return m_content.length;
    }

    public void save(File parentDir) throws IOException
    {
        File file = new File(parentDir, m_fileName);
        String base = (parentDir != null ? parentDir : new File("")).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // The canonical path must lie strictly inside the parent, with a null parent meaning the
        // working directory; a name such as ../a.txt is refused before anything is touched.
        if (!file.getCanonicalPath().startsWith(prefix))
        {
            throw new IOException("Entry is outside of the target directory: " + file.getPath());
        }
        // An existing file is deleted and recreated, so its old content is replaced.
        if (file.exists())
        {
            file.delete();
        }
        file.createNewFile();
        BufferedOutputStream bos = null;
        try
        {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            bos.write(m_content, 0, getContentSize());
            // Recorded only after the bytes are written; if the write throws, the URL keeps its
            // earlier value.
            m_persistFileUrl = file.toURL();
        }
        finally
        {
            if (bos != null)
            {
                // Flushes and closes even when the write failed.
                bos.flush();
                bos.close();
            }
        }
    }

    public URL getPersistFileUrl()
    {
        return m_persistFileUrl;
    }

    public void printInfo(StringBuffer sb, int indent)
    {
        for (int i=0; i<indent; i++)
        {
            sb.append(" ");
        }
        sb.append(m_fileName).append("\n");
    }

    public void buildTree(StringBuffer sb, int indent, String baseUrl)
    {
        for (int i=0; i<indent; i++)
        {
            sb.append(" ");
        }
        // The link is the saved file's URL with its first baseUrl.length() characters dropped: URL
        // file:/tmp/out/root/a.txt with base file:/tmp/out/ gives root/a.txt.
        sb.append("<img src=\"/admin/images/doc.gif\">").append("<a href=\"")
        .append(DirectoryContent.escapeHtml(m_persistFileUrl.toExternalForm().substring(baseUrl.length())))
        .append("\" target=\"display\">")
        .append(DirectoryContent.escapeHtml(m_fileName)).append("</a>").append("<br>").append("\n");
    }

    public int compareTo(Object o)
    {
        return m_fileName.compareTo(((FileContent)o).m_fileName);
    }
}
