package com.ebay.content;

import java.util.Map;

/**
 * Content interface. Contents can be simple or complex.
 * Complex content contains children.
 */
public interface IContent {
	String getId();
	Map<String,String> getAttributes();
	String getAttribute(String name);
	IContent setAttribute(String name, String value);
	/**
	 * The values of this enum are used as given; their spelling is part of the constant names.
	 */
	enum Type {
		/**
		 * Only List and Map have a stated meaning here.
		 */
		List, // list of child contents.
		Map,  // map of child contents indexed by string key
		Structure,
		Simlple,
		Bundle,
		Sort,
		Translate
	};
}
