/*
 * Implements content by delegating to one TagContentPart named "ContentElement", so the id is not
 * a field but that part's "id" attribute, and attributes, parts, text and external form all come
 * from the part.
 */
package com.ebay.content;

import java.util.List;
import java.util.Map;

/**
 * Wraps a TagContentPart and implements IContent. 
 */
public class SimpleContent implements IContent {
	TagContentPart content = new TagContentPart("ContentElement");
	public SimpleContent(String id) {
		content.setAttribute("id", id);
	}
	
	@Override
	public String getId() {
		// Because the id lives among the attributes, setAttribute("id", ...) or setAllAttribute
		// with an "id" key changes what this returns.
		return this.content.getAttribute("id");
	}

	@Override
	public Map<String, String> getAttributes() {
		return content.getAttributes();
	}

	@Override
	public String getAttribute(String name) {
		return content.getAttribute(name);
	}

	public void addAll(List<IContentPart> parts) {
		content.addAll(parts);
	}
	
	public List<IContentPart> parts() {
		return content.parts();
	}
	
	public String text() {
		return content.text();
	}
	
	public String toExternal() {
		return content.toExternal();
	}
	
    public SimpleContent add(IContentPart part) {
    	content.add(part);
    	return this;
    }
    
    public SimpleContent setAttribute(String name, String value) {
        content.setAttribute(name, value);
        return this;
    }
    
    public void setAllAttribute(Map<String, String> attrs) {
    	content.setAllAttribute(attrs);
    	
    }
}
