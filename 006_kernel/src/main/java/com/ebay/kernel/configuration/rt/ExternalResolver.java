package com.ebay.kernel.configuration.rt;

/**
 * Resolves variables and directory paths met while reading configuration XML documents.
 * A resolver keeps a stack of current directories, so documents that include other documents can
 * resolve paths relative to the document being read.
 *
 * @see ExternalResolverImpl
 * @see NullExternalResolver
 */
public interface ExternalResolver {

	/**
	 * Turns a path of the given kind into a full path.
	 *
	 * @param directoryType how the path is to be read
	 * @param path the path as written in the document
	 * @return the full path
	 */
	public String navigate(DirectoryType directoryType, String path);

	/**
	 * Makes the given directory the current one until it is popped.
	 *
	 * @param currentDirectory the directory of the document being read
	 */
	public void pushCurrentDirectory(String currentDirectory);

	/**
	 * Drops the current directory and returns it.
	 *
	 * @return the directory that was current
	 */
	public String popCurrentDirectory();

	/**
	 * @return the current directory
	 */
	public String getCurrentDirectory();

	/**
	 * Gets the value of a configuration variable.
	 *
	 * @param variableName the variable name
	 * @return its value, or null when the variable is not known
	 */
	public String get(String variableName);
}
