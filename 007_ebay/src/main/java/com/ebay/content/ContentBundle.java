package com.ebay.content;

/**
 * Complex content of type Bundle.
 */
public class ContentBundle extends ComplexContent {
	public ContentBundle(String id) {
		// The type is fixed to Bundle for every instance.
		super(id, IContent.Type.Bundle);
	}
}
