package com.ebay.kernel.configuration;

import javax.management.NotificationListener;

/**
 * A listener of configuration categories. It is registered with
 * {@link ConfigurationManager#addConfigurationListener(ConfigurationListener, String)} and receives
 * the notifications of the category's MBean, for example a
 * {@link javax.management.AttributeChangeNotification} for every attribute whose value changed.
 */
public interface ConfigurationListener extends NotificationListener {
}
