package com.ebay.kernel.resource;

import com.ebay.kernel.context.RuntimeContext;

import java.net.URL;

/**
 * Points the kernel's resource lookups ({@link ResourceUtil}, through
 * {@link ResolverFactory}) at the application's resource directory, so files
 * placed there override the resources shipped on the class path. Called at
 * start-up by PrimordialInitializer with
 * <code>WEB-INF/config/resources/</code> under the config root.
 */
public final class ExternalResolverInitializer {

	/**
	 * Static methods only; no instances.
	 */
	private ExternalResolverInitializer() {
	}

	/**
	 * Makes resourceRoot the root of the resource lookups.
	 *
	 * @param resourceRoot the resource directory; a directory that does not
	 *        exist (or a URL that is not a local file) leaves only the class
	 *        path to search, which is reported
	 * @throws NullPointerException if resourceRoot is null
	 */
	public static void init(URL resourceRoot) {
		if (resourceRoot == null) {
			throw new NullPointerException("resourceRoot");
		}
		// Stored only when it differs; ResolverFactory builds a new resolver when the root it sees
		// changes.
		if (!resourceRoot.equals(RuntimeContext.getResourceRoot())) {
			RuntimeContext.setResourceRoot(resourceRoot);
		}
		// Same test ResolverFactory uses, so the message matches the resolver that will be built.
		if (ResolverFactory.toDirectory(resourceRoot) != null) {
			System.out.println("Resources are resolved from " + resourceRoot + ", then the class path");
		} else {
			System.out.println("Resource root " + resourceRoot
				+ " is not a local directory: resources are resolved from the class path only");
		}
	}
}
