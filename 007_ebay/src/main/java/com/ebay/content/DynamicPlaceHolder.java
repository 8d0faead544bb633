package com.ebay.content;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Content part that represents dynamic content:
 * all elements that are dynamically resolved during content rendering.
 * E.g. dynamic links, dynamic url parts, etc.
 * <p> 
 * For example, dynamic link component represents a portion of HTML anchor tag as:
 * <blockquote><pre>
 * &lt;a href="{LINK_URL}"&gt;
 * </pre></blockquote>
 * followed by link text and then closing tag:
 * <blockquote><pre>
 * &lt;/a&gt;
 * </pre></blockquote>
 */
public class DynamicPlaceHolder implements IContentPart {
    /**
     * Insertion-ordered so attributes keep the order in which they were set.
     */
    private Map<String, String> attributes = new LinkedHashMap<>();
	/** Dynamic component id, similar to tag. */
    private final String id;

    public DynamicPlaceHolder(String id) {
        this.id = id;
    }

    @Override
    public String toExternal() {
        return new StringBuilder()
                .append("{").append(id).append("}")
                .toString();
    }
    
	public String getId() {
		return id;
	}

    public DynamicPlaceHolder setAttribute(String name, String value) {
        attributes.put(name, value);
        return this;
    }
    
    /**
     * Existing names are overwritten by the values in attrs.
     */
    public DynamicPlaceHolder setAllAttribute(Map<String, String> attrs) {
    	attributes.putAll(attrs);
    	return this;
    }
    
    public String getAttribute(String name) {
    	return attributes.get(name);
    }
    
    public Map<String, String> getAttributes() {
    	// Returns the live map, so changes made by callers change this placeholder.
    	return attributes;
    }
}
