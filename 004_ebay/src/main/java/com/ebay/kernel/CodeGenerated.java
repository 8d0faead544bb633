package com.ebay.kernel;

/**
 * Marker interface.
 */
public interface CodeGenerated {}
