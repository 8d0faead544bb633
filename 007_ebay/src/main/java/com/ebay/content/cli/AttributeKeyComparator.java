/*
 * Orders jsoup attributes by key using case-sensitive String.compareTo, so "href" sorts before
 * "id".
 */
package com.ebay.content.cli;

import java.util.Comparator;

import org.jsoup.nodes.Attribute;

class AttributeKeyComparator implements Comparator<Attribute> {
    final ElementEqualizer owner;
	AttributeKeyComparator(ElementEqualizer owner) {
		this.owner = owner;
	}
	@Override
	public int compare(Attribute o1, Attribute o2) {
		return o1.getKey().compareTo(o2.getKey());
	}
}
