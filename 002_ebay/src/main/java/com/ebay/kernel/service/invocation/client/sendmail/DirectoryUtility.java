package com.ebay.kernel.service.invocation.client.sendmail;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility to validate the directories files are written to.
 * The directory value can be modified later, which is why
 * setDirectory is provided. This utility allows multiple
 * directories to be specified. The array of directories is
 * created internally and a round robin mechanism is employed
 * to provide the users with the directory. Since this class
 * is thread safe, it should suffice for the caller to access
 * it to get the next directory in the round robin basis each time.
 * @see com.ebay.kernel.service.invocation.client.sendmail.SendMailQueueFileGenerator
 * 
 */
public class DirectoryUtility {
    /**
     * m_dirs and m_ix are replaced together inside setDirs. getDir reads them under the instance
     * lock.
     */
    private File [] m_dirs;
    private int m_ix;
    
    /**
     * Constructor
     * @param dirs
     */
    public DirectoryUtility(String dirs) 
        throws IllegalArgumentException, IOException
    {
        setDirs(dirs);
    }
    
    /**
     * Replaces the directories with the ones given in dirs
     * @param dirs
     * @throws IllegalArgumentException
     * @throws IOException
     */
    public final synchronized void setDirectory(final String dirs)
        throws IllegalArgumentException, IOException
    {
            setDirs(dirs);
    }
    
    /**
     * get the next directory
     * @return
     */
    public synchronized final File getDir()
    {
        int len = m_dirs.length;
        int ix = m_ix;
        // Round robin: with three directories, successive calls return index 0, 1, 2, 0, and so
        // on.
        m_ix = (m_ix+1)%len;
        return m_dirs[ix];
    }
    
    /**
     * set directory passed in directory string, validate it and set all the files in the 
     * array of file directories
     * @param directory
     * @throws IllegalArgumentException
     * @throws IOException
     */
    private void setDirs(final String directory)
        throws IllegalArgumentException, IOException
    {
        try {
            // Runs the file checks with this class's own permissions when a security manager is
            // installed.
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                public Object run() throws IOException {
                    List<String> dl = validateDirs(directory);
                    File [] temp = new File[dl.size()];
                    int cnt = 0;
                    for(String dir:dl) {
                        temp[cnt] = new File(dir);
                        cnt++;
                    }
                    // The index is reset with the new array, so it can never point past a shorter
                    // list. Both fields change only after every directory validates, so a failing
                    // value leaves the previous directories in use.
                    m_ix = 0;
                    m_dirs = temp;
                    return null;
                }
            });
        }catch(PrivilegedActionException pae) {
            // run() throws only IOException as a checked exception, so this cast holds.
            // IllegalArgumentException from validateDirs is not wrapped and reaches the caller
            // directly.
            IOException e = (IOException)pae.getException();
            throw e;
        }
    }

    /**
     * method to validate the comma separated directories. Each of the
     * individual directories specified has to be an existing, writable
     * directory.
     * @param dirs
     * @return List<String> of the validated directories
     * @throws IOException if a directory is not accessible or not writable
     * @throws IllegalArgumentException if no directory is specified
     */
    public static List<String> validateDirs(final String dirs) 
        throws IOException
    {
        if(dirs == null || dirs.trim().length() == 0)
            throw new IllegalArgumentException("Directory Missing. At least one directory needs to be specified");

        // Entries are trimmed: "/q1, /q2" gives "/q1" and "/q2". Each entry must be an existing,
        // writable directory, and the first one that fails throws with its absolute path.
        String [] dirArray = dirs.split(",");
        List<String> dirList = new ArrayList<String>();

        for(String dir:dirArray) {
            File fdir = new File(dir.trim());
            if(!fdir.isDirectory() || !fdir.canWrite()) {
                throw new IOException("Invalid or Non Writable Directory : " + fdir.getAbsolutePath());
            }
            dirList.add(dir.trim());
        }

        return dirList;
    }
}
