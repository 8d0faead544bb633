package com.ebay.raptor.kernel.util;

import com.ebay.kernel.resource.Resolver;
import com.ebay.kernel.util.UnsynchronizedStringBuffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 *  Implementation of {@link Resolver} that looks up resources in a directory first,
 *  then through a class loader.
 */
public class RaptorResolver implements Resolver {

	final ClassLoader clsLoader;
	final String m_directory;

	public RaptorResolver(ClassLoader clsLoader, File dir) throws IOException {
		// Fails at construction, so every lookup can assume the directory existed when the
		// resolver was built.
		if (!dir.isDirectory()) throw new FileNotFoundException(dir.toString());

		String dirString = dir.toString();
		// Ends the base with exactly one separator so the relative directory can be appended
		// directly.
		if (dirString.endsWith(File.separator)) {
			m_directory = dirString;
		} else {
			m_directory = dirString + File.separatorChar;
		}
		this.clsLoader = clsLoader;
	}

	/** Builds a resource path; package names are converted from '.' to directories */
	private String makeResourcePath(String resourceRoot, Class sourceClass,
	        String relDir, String resourceName) {
		// compute required buffer length
		int len = 0;
		if (resourceRoot != null) {
			len += resourceRoot.length();
		}
		String pathDir = null;
		if (relDir == null) {
			// Maps the package to nested directories: com.x.y becomes com/x/y.
			pathDir = sourceClass.getPackage().getName().replace('.', File.separatorChar);
		} else {
			pathDir = relDir;
		}
		// The extra 1 is for the '/' placed before the file name.
		len += (pathDir.length() + 1 + resourceName.length());

		// root, then directory, then '/', then the file name; backslashes become '/'
		UnsynchronizedStringBuffer buf = new UnsynchronizedStringBuffer(len);
		if (resourceRoot != null) {
			buf.append(resourceRoot);
		}
		buf.append(pathDir);
		buf.append('/');
		buf.append(resourceName);
		// Keeps Windows paths usable as class-loader names and URLs, which need '/'.
		return buf.toString().replace('\\', '/');
	}

	/** To remove the File.Separator at both ends if any */
	private String checkPath(String path) {
		// The file-system lookup strips a leading separator so the relative directory can't turn
		// the joined path absolute.
		boolean startFlag = path.startsWith(File.separator);
		boolean endFlag = path.endsWith(File.separator);
		if (!startFlag && !endFlag) return path;
		int startOff = startFlag ? 1 : 0;
		// For "/a/", startOff is 1 and endOff is 2, which yields "a".
		int endOff = endFlag ? path.length() - 1 : path.length();
		return path.substring(startOff, endOff);
	}

	@Override
	public InputStream getResourceAsStream(String relDir, String resourceName)
	        throws IOException {
		InputStream is = null;
		URL resURL = getResource(relDir, resourceName);
		if (resURL != null) {
			is = resURL.openStream();
		}
		return is;
	}

	@Override
	public InputStream getResourceAsStream(Class sourceClass, String resourceName)
	        throws IOException {
		InputStream is = null;
		URL resURL = getResource(sourceClass, resourceName);
		if (resURL != null) {
			is = resURL.openStream();
		}
		return is;
	}
	
	/**
	 * Resolves a resource to a URL.  Search order:
	 *
	 * #1 - Check for resource on the file system (as a subdir of
	 *      container root directory).
	 * #2 - Check for resource on the class loader classpath
	 */
	@Override
	public URL getResource(String relDir, String resourceName) throws IOException {

		// A file under the base directory takes priority over a classpath resource with the same
		// name.
		String path = makeResourcePath(m_directory, null, checkPath(relDir), resourceName);
		File file = new File(path);
		if (file.exists()) {
			return file.toURI().toURL();
		}

		// The class-loader path drops any leading slash, because class-loader names have no
		// leading slash.
		path = makeResourcePath(null, null, relDir, resourceName);
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		URL url = clsLoader.getResource(path);

		return url;
	}

	@Override
	public URL getResource(Class sourceClass, String resourceName) throws IOException {

		String path = makeResourcePath(m_directory, sourceClass, null, resourceName);
		File file = new File(path);
		if (file.exists()) {
			// Unlike the other overload, this converts through File.toURL, which does not escape
			// characters such as spaces.
			return file.toURL();
		}

		// Class.getResource resolves a relative name against the class's package, matching the
		// directory tried first.
		URL url = sourceClass.getResource(resourceName);

		return url;
	}

	@Override
	public String toString() {
		return "RaptorResolver(" + m_directory + ","
		        + clsLoader.getClass().getName() + ")";
	}
}
