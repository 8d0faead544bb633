package com.ebay.kernel.service.invocation.helper;

import com.ebay.kernel.configuration.configcommand.rt.ConfigCommandListener;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Manage persist markdown services
 *
 */
public class PersistMarkDownManager
{
    /** File listing the services that are persistently marked down.*/
    private static File s_persistMarkDownFile = null;

    /**
     * File name used inside the derived markdown directory when no file has been set explicitly.
     */
    private static final String DEFAULT_FILE = "persist_mark_down.properties";

    /** Once per JVM, we need to log the fact that we can't find the directory/config-root */
    private static boolean s_loggedDirError;

    // no need to Logger.getInstance() every time or bother for thread safety
    private static Logger m_loggerCache = null;
    private static Logger getLogger()
    {
        if (m_loggerCache == null){
            m_loggerCache = Logger.getInstance(PersistMarkDownManager.class);
        }
        return m_loggerCache;
    }

    /**
     * Allow services to set the persist markdown file explicitly.
     *
     * @param persistMarkDownFile explicit file for persistent markdown usage.
     */
    public static synchronized void setPersistMarkDownFile(File persistMarkDownFile)
    {
        // Replaces any derived file; passing null makes the next access derive it again from the
        // config root.
        s_persistMarkDownFile = persistMarkDownFile;
    }

    /**
     * The file is read again on every call, with no in-memory copy; a key that is present means
     * marked down, whatever its value.
     */
    public static synchronized boolean isPersistMarkDown(String categoryId){
        Properties properties = getProperties();
        return properties.containsKey(categoryId);
    }

    public static synchronized void removePersistMarkDown(String categoryId){
        Properties properties = getProperties();
        // The file is rewritten only when the id was present; removing an unknown id leaves the
        // file untouched.
        if (properties.containsKey(categoryId)) {
            properties.remove(categoryId);
            storeProperties(properties);
        }
    }

    public static synchronized void setPersistMarkDown(String categoryId){
        // Read-modify-write of the whole file; the class lock serializes callers within this JVM
        // only.
        Properties properties = getProperties();
        properties.setProperty(categoryId, "true");
        storeProperties(properties);
    }

    private static Properties getProperties()
    {
        Properties properties = new Properties();

        InputStream inStream = getInputStream();

        // With no usable directory, this yields empty properties, so nothing counts as marked
        // down.
        if (inStream == null){
            return properties;
        }

        try {
            properties.load(inStream);
        } catch (IOException exp) {
            throw new RuntimeException(exp.getMessage());
        } finally{
            try {
                inStream.close();
            } catch (IOException exp) {
            }
        }

        return properties;
    }

    private static void storeProperties(Properties properties)
    {
        OutputStream outStream = getOutputStream();

        if (outStream == null){
            // With no usable directory, the change is dropped without an error.
            return;
        }

        try {
            properties.store(outStream, "Persist Markdown Service List");
        } catch (IOException exp) {
            throw new RuntimeException(exp.getMessage());
        } finally{
            try {
                outStream.close();
            } catch (IOException exp) {
            }
        }
    }

    private static File getFile()
    {
        // A derived file is kept after the first success; while the directory cannot be found,
        // each call tries again.
        if (s_persistMarkDownFile == null) {
            File markdownDir = getExternalMarkDownDir();
            if (markdownDir == null) {
                // no log here because it would be logged every time and is too spammy
                return null;
            }
            s_persistMarkDownFile = new File(markdownDir, DEFAULT_FILE);
        }
        if (!s_persistMarkDownFile.exists()) {
            try {
                // Creating the empty file up front, for a derived or an explicitly set file, lets
                // the FileInputStream in getInputStream() open it on a first run.
                s_persistMarkDownFile.createNewFile();
            } catch (IOException exp) {
                throw new RuntimeException(exp.toString() + " " + s_persistMarkDownFile.getAbsolutePath());
            }
        }
        return s_persistMarkDownFile;
    }

    private static InputStream getInputStream()
    {
        try {
            File file = getFile();

            if (file == null){
                return null;
            }

            return new FileInputStream(file);
         } catch (IOException exp) {
             throw new RuntimeException(exp.getMessage());
         }
    }

     private static OutputStream getOutputStream()
     {
        try {
            File file = getFile();

            if (file == null){
                return null;
            }

            // FileOutputStream truncates the file, and store() writes back every entry.
            return new FileOutputStream(file);
         } catch (IOException exp) {
             throw new RuntimeException(exp.getMessage());
         }
     }

     private static File getExternalMarkDownDir() {
         URL url = null;
         try {
             url = ConfigCommandListener.getConfigFileURL();
             if (url == null) {
                 // without a config file URL there is no directory; log this only once
                 if (!s_loggedDirError) {
                     // The flag keeps this error to a single log line per JVM, since callers ask
                     // on every read and write.
                     s_loggedDirError = true;
                     getLogger().log(LogLevel.ERROR,
                                     "Unable to identify persistent service markdown directory " +
                                     "due to missing config root information");
                 }
                 return null;
             }
             // The markdown location is derived from the directory that holds the config file.
             File file = new File(url.getFile());
             File dir  = file.getParentFile();
             //
             // For a config root ending in core, intl or uni, the markdown directory is
             // SvcMarkDown/<name> two levels above it; otherwise the config directory itself is used.
             //

             String dirName = dir.getName();
             if (dirName.equalsIgnoreCase("core") ||
                 dirName.equalsIgnoreCase("intl") ||
                 dirName.equalsIgnoreCase("uni")) {

                 // Example: config at /a/b/config/core/x.properties gives dir /a/b/config/core,
                 // and the result is /a/b/SvcMarkDown/core. With fewer than two parent levels, the
                 // NullPointerException lands in the catch below and null is returned.
                 dir = dir.getParentFile().getParentFile();
                 dir = new File(new File(dir, "SvcMarkDown"), dirName);
                 if (!dir.exists()) dir.mkdirs();
             }

             return dir;
         }
         catch (Exception exp) {
             // log only once to avoid a log loop
             if (!s_loggedDirError) {
                 s_loggedDirError = true;
                 getLogger().log(LogLevel.ERROR,
                                 "Unable to identify persistent service markdown directory " + url, exp);
             }
             return null;
         }
     }
}
