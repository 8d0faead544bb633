package com.ebay.kernel.logger.rt;

/**
 * "Out" variant of ConsoleHandler that is a BaseConsoleHandler subclass.  
 * Allows a choice of writing to standard out or standard error.
 */
public class ConsoleOutHandler
   extends BaseConsoleHandler
{
   /**
    * Default constructor.  Writes to standard out.
    */
   public ConsoleOutHandler()
   {
      super();
      // Set after super() so it replaces the base stream; records go to standard out.
      setOutputStream(System.out);
   }
}
