package com.ebay.kernel.initialization;

import com.ebay.kernel.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the modules named in a module list file, one after the other in the
 * order of the file ({@link ParallelModuleListLoader} loads them on several
 * threads).
 * <p>
 * <li>Each line holds one fully qualified class name; the class has a public
 *     static getInstance() method returning the module.
 * <li>Lines beginning with # and blank lines are ignored.
 * <li>White space is trimmed from both ends of each line.
 * <li>A class named twice is loaded once.
 */
public class ModuleListLoader {

	private static final String GET_INSTANCE_METHOD = "getInstance";

	private ModuleListLoader() {
	}

	/**
	 * Loads the modules listed in a file.
	 *
	 * @param url URL of the module list file
	 * @return the modules, in the order of the file
	 * @throws java.io.FileNotFoundException if there is no such file
	 * @throws IOException if the file cannot be read
	 * @throws InvalidClassException if a listed class cannot be loaded, has no
	 *         public static getInstance() method, or that method fails or does
	 *         not return a module
	 */
	public static ModuleInterface[] loadModules(URL url) throws IOException, InvalidClassException {
		List<String> names;
		InputStream inputStream = url.openStream();
		try {
			names = readModulesList(inputStream);
		} finally {
			// The stream is closed before any module is loaded, so getInstance() never runs with
			// the file open.
			inputStream.close();
		}
		List<ModuleInterface> modules = new ArrayList<ModuleInterface>(names.size());
		for (String name : names) {
			// Modules load on this thread in file order. The first class that fails stops loading,
			// and nothing is returned.
			modules.add(getModule(name));
		}
		return modules.toArray(new ModuleInterface[modules.size()]);
	}

	/**
	 * Reads the class names of a module list.
	 *
	 * @param inputStream the module list
	 * @return the class names, trimmed, without comments, blank lines and repeats
	 * @throws IOException if the stream cannot be read
	 */
	public static List<String> readModulesList(InputStream inputStream) throws IOException {
		List<String> lines = FileUtils.readLines(inputStream);
		List<String> result = new ArrayList<String>(lines.size());
		for (String line : lines) {
			String name = line.trim();
			// Repeats are compared after trimming, so " a.B" and "a.B" are one entry. A # counts
			// only at the start of the trimmed line.
			if (name.length() == 0 || name.startsWith("#") || result.contains(name)) {
				continue;
			}
			result.add(name);
		}
		return result;
	}

	private static ModuleInterface getModule(String moduleClassname) throws InvalidClassException {
		try {
			Class<?> clas = Class.forName(moduleClassname);
			// Only a public method with no parameters is found; it may be inherited.
			Method method = clas.getMethod(GET_INSTANCE_METHOD);
			// The null target works only for a static method. An instance method throws the
			// NullPointerException caught below.
			Object module = method.invoke(null);
			// instanceof is false for null, so a null result is rejected here too.
			if (!(module instanceof ModuleInterface)) {
				throw new InvalidClassException(new ClassCastException(GET_INSTANCE_METHOD
					+ "() returned " + (module == null ? "null" : module.getClass().getName())
					+ ", not a " + ModuleInterface.class.getName()), moduleClassname);
			}
			return (ModuleInterface)module;
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
			| IllegalArgumentException | InvocationTargetException e) {
			throw new InvalidClassException(e, moduleClassname);
		} catch (NullPointerException e) {
			// getInstance() is not static
			throw new InvalidClassException(e, moduleClassname);
		}
	}
}
