package com.ebay.kernel.initialization;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This class contains methods for loading modules given the URL to a
 * file.
 * <p>
 * <li>The file is in ASCII text format, with lines separated
 *     by a carriage return (except for the last line, which does
 *     not need to contain a carriage return).
 * <li>Lines beginning with # are ignored.
 * <li>White spaces are trimmed from the beginning and ending of each line.
 * <li>Each line can contain only one class name.
 * <li>"import" or other java stuff isn't necessary.
 */

public class ParallelModuleListLoader
{
  private static Logger s_logger =
         Logger.getInstance(ParallelModuleListLoader.class);

	private static final String GET_INSTANCE_METHOD = "getInstance";

  /**
   * In seconds. This limit applies to loading all listed modules together, not each one.
   */
  private static final int TIME_OUT = 500;
  
  /**
	 * Load an array of modules from a file. A array of 'instances' are created and
	 * returned.
	 *
	 * @param url URL of file containing module class names.
	 * @return array containing the modules.
   * @throws InvalidClassException one of the class names couldn't be
   *         constructed or there was an exception calling the factory method.
	 */
	public static ModuleInterface[] loadModules(URL url)
    throws IOException, InvalidClassException, InterruptedException
	{
    InputStream inputStream = url.openStream();

    try {
      ParallelModuleListLoader loader = new ParallelModuleListLoader();
      return loader.readModules(inputStream);
    } finally {
      inputStream.close();
    }
	}


  private ModuleInterface[] readModules(InputStream inputStream)
    throws IOException, InvalidClassException, InterruptedException
  {
		System.out.println("Top level and dependent modules getInstance() {");

		long startTime = System.currentTimeMillis();
    List<String> list = readModulesList(inputStream);		
    // Pool threads add results concurrently, so the list is synchronized. Entries appear in
    // completion order, not file order.
    List<ModuleInterface> modules = Collections.synchronizedList(new ArrayList<ModuleInterface>(list.size()));
    // Sized to the processor count plus one, since class loading and getInstance calls may block.
    ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
    List<Future<ModuleInterface>> futures = new ArrayList<Future<ModuleInterface>>(list.size());
    for(int index = 0; index < list.size(); index++) {
      String moduleClassname = list.get(index);
      futures.add(service.submit(new CallableModuleLoader(moduleClassname, modules)));
    }

    // Stops new submissions so awaitTermination can return once the queued loaders finish.
    service.shutdown();
    boolean terminated = service.awaitTermination(TIME_OUT, TimeUnit.SECONDS);
    if(!terminated) {
      // Thrown when loaders are still running after TIME_OUT seconds; no partial array is
      // returned.
      throw new RuntimeException("Time out has elapsed before the initializer could instantiate all the modules. The current time out is " + TIME_OUT);
    }
    // A loader's failure is held by its future; pass the first one on.
    for (Future<ModuleInterface> future : futures) {
      try {
        future.get();
      } catch (ExecutionException e) {
        Throwable cause = e.getCause();
        if (cause instanceof InvalidClassException) {
          throw (InvalidClassException)cause;
        }
        if (cause instanceof RuntimeException) {
          throw (RuntimeException)cause;
        }
        if (cause instanceof Error) {
          throw (Error)cause;
        }
        throw new RuntimeException(cause);
      }
    }
    long endTime = System.currentTimeMillis();
    String debugMsg = "Top level and dependent " +
      "modules getInstance() }" +
      " DONE -  time " + (endTime - startTime) + " ms";
		System.out.println(debugMsg);
    debugMsg = "Number of modules read is " + modules.size();
		System.out.println(debugMsg);

    if (s_logger.isDebugEnabled()) {
      s_logger.log(LogLevel.DEBUG, debugMsg);
    }
    return modules.toArray(new ModuleInterface[0]);
  }

  /**
   * Drops blank and '#' lines. A repeated class name keeps only its first occurrence, so each
   * module is loaded once.
   */
  private List<String> readModulesList(InputStream inputStream)
    throws IOException
  {
      List<String> list = FileUtils.readLines(inputStream);
      List<String> result = new ArrayList<String>(list.size());
      for (String moduleClassname : list) {
        moduleClassname = moduleClassname.trim();
        if (moduleClassname.length() == 0 ||
          moduleClassname.startsWith("#") ||
          result.contains(moduleClassname)) {
          continue;
        }
        result.add(moduleClassname);
      }
      return result;
  }

	private ModuleInterface loadModule(String moduleClassname)
      throws InvalidClassException
  {
 		// Names coming from readModulesList are already trimmed and filtered. This check only
 		// matters for other callers, which then receive null.
 		moduleClassname = moduleClassname.trim();
     if (moduleClassname.length() == 0 ||
          moduleClassname.startsWith("#")) {
          return null;
      }	    
    long start = System.currentTimeMillis();
    ModuleInterface mi = getModule(moduleClassname);
    long end = System.currentTimeMillis();
    long debugTime = (end - start);
    String debugMsg = "Module - "+moduleClassname+" and dependent modules getInstance() " + debugTime + "ms";
    System.out.println(debugMsg);
    // Loads slower than one second get a marker prefix in the debug log only; the console line is
    // printed before the prefix is added.
    if(debugTime > 1000) {
     debugMsg = "ALERT-Mod-Load!!! " + debugMsg;
    }
    if (s_logger.isDebugEnabled()) {
      s_logger.log(LogLevel.DEBUG, debugMsg);
    }
    return mi;    
	}

  private ModuleInterface getModule(String moduleClassname)
    throws InvalidClassException
  {
    Class[] paramTypes = new Class[0];
    try {
      // Loading the class runs its static initializers on the calling pool thread.
      Class clas = Class.forName(moduleClassname);
      Method method = clas.getMethod(GET_INSTANCE_METHOD, paramTypes);
      // getInstance must be a public static no-argument method, so no target object is passed.
      // Exceptions it throws arrive wrapped in InvocationTargetException.
      ModuleInterface module = (ModuleInterface)method.invoke(null);
      return module;      
    } catch (ClassNotFoundException e) {
      throw new InvalidClassException(e, moduleClassname);
    } catch (NoSuchMethodException e) {
      throw new InvalidClassException(e, moduleClassname);
    } catch (IllegalAccessException e) {
      throw new InvalidClassException(e, moduleClassname);
    } catch (IllegalArgumentException e) {
      throw new InvalidClassException(e, moduleClassname);
    } catch (InvocationTargetException e) {
      throw new InvalidClassException(e, moduleClassname);
    }    
  }

  class CallableModuleLoader implements Callable<ModuleInterface>{
    private String moduleClassname;
    private List<ModuleInterface> modules;

    public CallableModuleLoader(String moduleName, List<ModuleInterface> modules) {
       moduleClassname = moduleName;
       this.modules = modules;
    }

    public  ModuleInterface call() throws InvalidClassException{
      ModuleInterface mi = loadModule(moduleClassname);
      modules.add(mi);
      return mi;
    }
  }
}
