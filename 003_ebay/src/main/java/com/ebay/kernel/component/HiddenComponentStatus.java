package com.ebay.kernel.component;

/**
 * This type of component status is not displayed on the components page
 * at runtime.
 *
 */
public interface HiddenComponentStatus extends ComponentStatus
{

}
