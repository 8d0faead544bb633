package com.ebay.content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Complex content: it contains a number of child IContent elements. The content type is given on construction.
 * Child elements are indexed by their id. It is valid to have multiple child elements with the same id. 
 */
public class ComplexContent implements IContent {
	private final String id;
	private Type type;
	/**
	 * Maps each id to its children in insertion order, so iteration follows the order in which ids
	 * first appeared.
	 */
	private Map<String, List<IContent>> children = new LinkedHashMap<>();
	private Map<String, String> attributes = new LinkedHashMap<>();

	public ComplexContent(String id, Type type) {
		this.id = id;
		this.type = type;
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * Get type of this content.
	 * @return
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Add new child. Child element is indexed by its id. Multiple children with the same id can be added.
	 * @param ce
	 */
	public void add(IContent ce) {
		// A new id gets its own list; a repeated id appends to the existing list, so duplicates
		// are kept and never replace earlier children.
		List<IContent> list = children.get(ce.getId());
		if (list == null) {
			list = new ArrayList<>();
			children.put(ce.getId(), list);
		}
		list.add(ce);
	}

	/**
	 * Add all children.
	 * @param elements
	 */
	public void addAll(List<IContent> elements) {
		for (IContent elem : elements) {
			this.add(elem);
		}
	}

	/**
	 * Get child elements.
	 * @return
	 */
	public List<IContent> children() {
		// Children are grouped by id, not by add order: adding a, b, a yields a, a, b.
		List<IContent> list = new ArrayList<>();
		for (List<IContent> group : children.values()) {
			list.addAll(group);
		}
		return list;
	}

	/**
	 * Get single child from a group of child elements with the same id.
	 * It the group exists, the first element of the group is returned.
	 * If the group does not exist or empty, null is returned.
	 * @param id
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T extends IContent> T getChild(String id) {
		List<IContent> list = children.get(id);
		// The cast is unchecked; asking for a type the first child does not have fails with
		// ClassCastException at the caller.
		return list != null && list.size() > 0 ? (T) list.get(0) : null;
	}

	@Override
	public Map<String, String> getAttributes() {
		// Returns the live map, so changes made by callers change this content's attributes.
		return attributes;
	}

	@Override
	public ComplexContent setAttribute(String name, String value) {
		attributes.put(name, value);
		return this;
	}

	public void setAllAttribute(Map<String, String> attrs) {
		// Existing names are overwritten by the values in attrs.
		attributes.putAll(attrs);
	}

	@Override
	public String getAttribute(String name) {
		return attributes.get(name);
	}
}
