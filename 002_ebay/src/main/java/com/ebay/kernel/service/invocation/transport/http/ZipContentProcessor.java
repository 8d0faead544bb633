package com.ebay.kernel.service.invocation.transport.http;

import com.ebay.kernel.service.invocation.client.http.DirectoryContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a zip stream into a {@link DirectoryContent} tree.
 */
public final class ZipContentProcessor
{
   private ZipContentProcessor()
   {
   }

   /**
    * @param rootName name of the root directory; the entries' paths are taken relative to it
    * @return the directories and files of the zip, with the files' bytes
    */
   public static DirectoryContent getContent(ZipInputStream zis, String rootName) throws IOException
   {
      DirectoryContent root = new DirectoryContent(rootName);
      // One buffer is reused for every entry.
      byte[] buf = new byte[4096];
      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null)
      {
         String name = entry.getName();
         if (entry.isDirectory())
         {
            // Directory entries end with "/"; e.g. "a/b/" becomes "a/b". An entry of just "/"
            // leaves an empty name and is skipped, since the root already exists.
            String dir = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
            if (dir.length() > 0)
            {
               root.getDirectory(dir, true);
            }
         }
         else
         {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            int n;
            // read returns -1 at the end of the current entry, not of the whole stream, so this
            // loop reads one file.
            while ((n = zis.read(buf)) > 0)
            {
               content.write(buf, 0, n);
            }
            root.getFile(name, true).setContent(content.toByteArray());
         }
         zis.closeEntry();
      }
      return root;
   }
}
