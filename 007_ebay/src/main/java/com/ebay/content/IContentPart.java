package com.ebay.content;

/**
 * Content contains content parts. It's the smallest content unit.
 * It can be text or dynamic components.
 */
public interface IContentPart {
	/**
	 * Returns this part's form as it appears in externalized content.
	 */
	String toExternal();
}
