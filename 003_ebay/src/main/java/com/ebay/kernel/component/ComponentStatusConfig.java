package com.ebay.kernel.component;

import java.net.URL;

/**
 * This class represents the complete configuration of some ComponentStatus,
 * including its status, type, and optional XSL template.
 *
 */
public final class ComponentStatusConfig {

    /**
     * Held as given; getName and getClassName dereference it, so a null component makes those
     * calls throw NullPointerException.
     */
    private final ComponentStatus component;

    /**
     * May be null when the component was registered without a template.
     */
    private final URL xslTemplate;

    /**
     * Constructs a ComponentStatusConfig.
     *
     * @param component
     *            ComponentStatus   a component
     * @param xslTemplate
     *            URL   the XSL template for this component
     */
    public ComponentStatusConfig(final ComponentStatus component, final URL xslTemplate) {
        this.component = component;
        this.xslTemplate = xslTemplate;
    }

    /**
     * Returns the name of the component.
     *
     * @return String   the name
     */
    public String getName() {
        return component.getName();
    }

    /**
     * Returns the underlying component.
     *
     * @return ComponentStatus   the underlying component
     */
    public ComponentStatus getComponent() {
        return component;
    }

    /**
     * Returns the underlying component class name.
     *
     * @return String   the class name
     */
    public String getClassName() {
        // Reports the runtime class of the component, not the declared ComponentStatus type.
        return component.getClass().getName();
    }

    /**
     * Returns the XSL template.
     *
     * @return URL   the XSL template
     */
    public URL getXslTemplate() {
        return xslTemplate;
    }
}
