package com.ebay.configwebpresentation.tag;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.BodyContentImpl;
import org.junit.Test;

/**
 * W8: the container pools tag handlers, so a loop over an empty collection may run on the
 * handler of a loop that had items; it must write nothing.
 */
public class IterateTagTest {

	@Test
	public void emptyCollectionAfterAUseWithItemsWritesNothing() throws Exception {
		BodyContent page = new BodyContentImpl(null);
		IterateTag tag = new IterateTag();
		tag.setId("item");
		// the previous use: its body content holds what its loop over three items wrote
		BodyContent previous = new BodyContentImpl(page);
		previous.print("[a][b][c]");
		// The handler still holds the previous body content, as it would after pooling. The check
		// below fails if doStartTag flushes that content into the page.
		tag.setBodyContent(previous);

		tag.setCollection(Collections.emptyList());

		// An empty collection gives SKIP_BODY.
		assertEquals(Tag.SKIP_BODY, tag.doStartTag());
		assertEquals("", page.getString());
	}
}
