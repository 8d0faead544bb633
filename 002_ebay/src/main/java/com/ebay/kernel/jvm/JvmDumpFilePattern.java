package com.ebay.kernel.jvm;

/**
 * Implementations return regexes that JvmDumpBacklogHandler matches against whole file names in
 * the working directory.
 */
public interface JvmDumpFilePattern {

   /**
    * Provides the regex representation of the java core dump file name,
    * used to remove old dumps when the logs are rotated.
    * @return regex matching java core dump file names
    */
   String getJavaCoreDumpPattern();

   /**
    * Provides the regex representation of the core dump file name,
    * used to remove old dumps when the logs are rotated.
    * @return regex matching core dump file names
    */
   String getCoreDumpPattern();

   /**
    * Provides the regex representation of the heap dump file name,
    * used to remove old dumps when the logs are rotated.
    * @return regex matching heap dump file names
    */
   String getHeapDumpPattern();

}
