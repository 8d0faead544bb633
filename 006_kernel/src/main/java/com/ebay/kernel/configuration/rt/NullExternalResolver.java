package com.ebay.kernel.configuration.rt;

/**
 * This class is an implementation of an {@link ExternalResolver} that does
 * nothing. In other words, all method calls return null or void and perform no
 * operations.
 */
public class NullExternalResolver implements ExternalResolver {

    /**
     * Every method returns null or does nothing, so callers must tolerate null paths and values.
     */
    @Override
	public String navigate(DirectoryType directoryType, String path) {
        return null;
    }

    @Override
	public void pushCurrentDirectory(String currentDirectory) {
        // nothing to do.
    }

    @Override
	public String popCurrentDirectory() {
        // nothing to do.
        return null;
    }

    @Override
	public String getCurrentDirectory() {
        // nothing to do
        return null;
    }

    @Override
	public String get(String variableName) {
        return null;
    }

    /**
     * Not part of ExternalResolver as shown; it always returns null.
     */
    public String getProperty(String name) {
        return null;
    }

}
