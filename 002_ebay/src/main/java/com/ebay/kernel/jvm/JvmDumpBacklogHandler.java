package com.ebay.kernel.jvm;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Utility to help with java dump backlog handling
 */
public class JvmDumpBacklogHandler
{
   /**
    * Rotation runs on its own daemon thread, so this call returns at once and the thread cannot
    * keep the JVM alive.
    */
   public static void rotateDumpLogs(int dumpBacklog, JvmDumpFilePattern jvmDumpFilePattern)
   {
      Thread thread = new Thread(new DumpLogRotater(dumpBacklog, jvmDumpFilePattern));
      thread.setDaemon(true);
      thread.start();
   }

   /**
    * A FilenameFilter that takes in the dump file pattern and returns
    * files that matches.
    */
   private static final class DumpNameFilter implements FilenameFilter {
      private final String filePattern;

      public DumpNameFilter(String filePattern) {
         this.filePattern = filePattern;
      }
      public boolean accept(File file, String name) {
         if(name != null) {
            // String.matches needs the whole file name to match the regex, not just part of it.
            if(name.matches(filePattern)) {
               return true;
            }
         }
         return false;
      }
   }

   /**
    * Sorts files based on their last modified time in descending order.
    */
   private static final class TimestampDescComparator implements Comparator<File>{

      public int compare(File file1, File file2) {
         if(file1 == null && file2 == null)
            return 0;
         if(file1 == null)
            return 1;
         if(file2 == null)
            return -1;
         // Newer files sort first and null entries go last, so after sorting, index 0 is the most
         // recent dump.
         if(file1.lastModified() <= file2.lastModified()) {
            return 1;
         } else {
            return -1;
         }
      }
   }

   /**
    * Removes the backlog of java, heap and core dumps in the working directory.
    * The dump file names are given by the supplied JvmDumpFilePattern.
    */
   private static final class DumpLogRotater implements Runnable {

      private final int dumpBacklog;
      private final JvmDumpFilePattern jvmDumpFilePattern;

      public DumpLogRotater(int dumpBacklog, JvmDumpFilePattern jvmDumpFilePattern) {
         this.dumpBacklog = dumpBacklog;
         this.jvmDumpFilePattern = jvmDumpFilePattern;
      }

      public void run()
      {
         // "." resolves against the process working directory, which is where the dumps are looked
         // for.
         File file = new File(".");
         String user_dir = file.getAbsolutePath();
         System.out.println(user_dir);
         if(file.isDirectory()) {
            removeBacklog(file, jvmDumpFilePattern.getCoreDumpPattern());
            removeBacklog(file, jvmDumpFilePattern.getHeapDumpPattern());
            removeBacklog(file, jvmDumpFilePattern.getJavaCoreDumpPattern());
         }
      }

      private void removeBacklog(File file, String filePattern)
      {
         File list[] = file.listFiles(new DumpNameFilter(filePattern));
         if(list == null || list.length == 0) {
            return;
         }
         // Nothing is deleted while the count is within the backlog. For example, with a backlog
         // of 3 and five matches, the two oldest (indices 3 and 4) are removed.
         if(list.length <= dumpBacklog) {
            return;
         }
         Arrays.sort(list, new TimestampDescComparator());
         //Remove assuming the ones on top are the latest (last modified time).
         for(int i = dumpBacklog; i< list.length; i++) {
            list[i].delete();
         }
      }
   }
}
