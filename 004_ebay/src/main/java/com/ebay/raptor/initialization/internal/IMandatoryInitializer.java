package com.ebay.raptor.initialization.internal;

/**
 * Marker interface implemented by mandatory initializers within Raptor.
 */
public interface IMandatoryInitializer { }
