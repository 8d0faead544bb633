package com.ebay.kernel.resource;

import com.ebay.kernel.context.RuntimeContext;
import com.ebay.raptor.kernel.util.RaptorResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Gives the {@link Resolver} through which the kernel finds its resources.
 * <p>
 * When the resource root of {@link RuntimeContext} (set at start-up to
 * <code>WEB-INF/config/resources/</code> under the config root) is a directory on the file
 * system, the resolver is a {@link RaptorResolver} on it: a file there wins, and the class path
 * is searched next. Until then, or when the root is not a local directory, only the class path
 * is searched. Resources shipped with the code therefore sit on the class path under their
 * package directory (or under e.g. <code>config/ukernelcore/</code>), and a deployment can
 * override any of them by placing a file at the same relative path under the resource root.
 */
public final class ResolverFactory {

	/**
	 * Created eagerly; all callers share one resolver cache.
	 */
	private static final ResolverFactory s_instance = new ResolverFactory();

	/**
	 * May be null for the bootstrap loader; ClassPathResolver then uses the system loader.
	 */
	private final ClassLoader m_classLoader = ResolverFactory.class.getClassLoader();
	private final Resolver m_classPathResolver = new ClassPathResolver(m_classLoader);

	/** Root the cached RaptorResolver was built for, and that resolver. */
	private URL m_cachedRoot;
	private Resolver m_cachedRootResolver;

	private ResolverFactory() {
	}

	/**
	 * @return the resolver for the current resource root
	 */
	public static Resolver getInstance() {
		return s_instance.getResolver();
	}

	/**
	 * Synchronized so the cached root and its resolver are always read and written as a pair.
	 */
	private synchronized Resolver getResolver() {
		URL root = RuntimeContext.getResourceRoot();
		// Not cached, so a root set later is picked up by the next call.
		if (root == null) {
			return m_classPathResolver;
		}
		// Keyed on the root only: a directory created later under the same root is not noticed,
		// since the earlier result stays cached.
		if (root.equals(m_cachedRoot)) {
			return m_cachedRootResolver;
		}
		Resolver resolver = m_classPathResolver;
		File dir = toDirectory(root);
		if (dir != null) {
			try {
				resolver = new RaptorResolver(m_classLoader, dir);
			} catch (IOException e) {
				// The directory vanished since the check: search the class path only.
				resolver = m_classPathResolver;
			}
		}
		// The class-path fallback is cached too, for the same root.
		m_cachedRoot = root;
		m_cachedRootResolver = resolver;
		return resolver;
	}

	/**
	 * @return the local directory a file: URL names, or null if it is not an existing directory
	 */
	static File toDirectory(URL url) {
		// jar:, http: and other non-file URLs give null.
		if (!"file".equalsIgnoreCase(url.getProtocol())) {
			return null;
		}
		File file;
		try {
			// toURI decodes escapes such as %20; the getPath fallback keeps them, so such a path
			// may not be found.
			file = new File(url.toURI());
		} catch (URISyntaxException e) {
			file = new File(url.getPath());
		} catch (IllegalArgumentException e) {
			file = new File(url.getPath());
		}
		return file.isDirectory() ? file : null;
	}

	/**
	 * Finds resources on the class path only.
	 */
	private static final class ClassPathResolver implements Resolver {

		private final ClassLoader m_loader;

		ClassPathResolver(ClassLoader loader) {
			// A null loader stands for the bootstrap loader, which cannot be called directly.
			m_loader = (loader != null) ? loader : ClassLoader.getSystemClassLoader();
		}

		public URL getResource(String relDir, String resourceName) {
			return m_loader.getResource(makePath(relDir, resourceName));
		}

		public URL getResource(Class sourceClass, String resourceName) {
			// Class.getResource reads a relative name against the class's package.
			return sourceClass.getResource(resourceName);
		}

		public InputStream getResourceAsStream(String relDir, String resourceName) throws IOException {
			return open(getResource(relDir, resourceName));
		}

		public InputStream getResourceAsStream(Class sourceClass, String resourceName) throws IOException {
			return open(getResource(sourceClass, resourceName));
		}

		private static InputStream open(URL url) throws IOException {
			return (url == null) ? null : url.openStream();
		}

		/**
		 * "config/ukernelcore" and "X.xml" give "config/ukernelcore/X.xml"; backslashes become
		 * '/', and leading or trailing separators of the directory are dropped, since class
		 * path names have none.
		 */
		private static String makePath(String relDir, String resourceName) {
			String dir = (relDir == null) ? "" : relDir.replace('\\', '/');
			while (dir.startsWith("/")) {
				dir = dir.substring(1);
			}
			while (dir.endsWith("/")) {
				dir = dir.substring(0, dir.length() - 1);
			}
			// A null, empty or "/" directory gives the resource name alone.
			return (dir.length() == 0) ? resourceName : dir + "/" + resourceName;
		}
	}
}
