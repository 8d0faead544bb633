package com.ebay.kernel.logger.rt;

/**
 * "Err" variant of ConsoleHandler that is a BaseConsoleHandler subclass.  
 * Allows a choice of writing to standard out or standard error.
 */
public class ConsoleErrHandler
   extends BaseConsoleHandler
{
   /**
    * Default constructor.  Writes to standard error.
    */
   public ConsoleErrHandler()
   {
      super();
      // Set after super() so it replaces the base stream; records go to standard error.
      setOutputStream(System.err);
   }
}
