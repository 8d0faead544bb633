package com.ebay.kernel.message;

/**
 * Marker interface for the <code>MessageId</code> interfaces of each package.
 * A message id is the package name, a dot and a key, e.g.
 * <code>com.ebay.kernel.util.xsl.TransformFailed</code>; the text for it is
 * looked up in that package's <code>MessageText</code> bundle.
 */
public interface BaseMessageId {
}
