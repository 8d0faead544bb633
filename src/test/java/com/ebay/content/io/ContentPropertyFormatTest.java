/*
 * Reads property bundles into a content tree and writes them back with ContentPropertyReader and
 * ContentPropertyWriter. It checks the parts of a value, the content type each key form produces,
 * and the translate attribute set by instruction lines. It also checks that writing reproduces the
 * input exactly and leaves the bundle unchanged. The last test checks that spaces around the
 * equals sign are dropped in both keys and instructions.
 */
package com.ebay.content.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ebay.content.ComplexContent;
import com.ebay.content.ContentBundle;
import com.ebay.content.DynamicPlaceHolder;
import com.ebay.content.IContent;
import com.ebay.content.SimpleContent;
import com.ebay.content.TagContentPart;
import com.ebay.content.TextContentPart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Job U5: a content bundle in the ".properties" format is read into its content tree (keys give
 * structures, lists and maps; values give text, tags and placeholders; instructions give the
 * translate flag) and written back to the same text.
 */
public class ContentPropertyFormatTest {

    /**
     * Unlike the converter test, this text has no ampersand and ends with a map entry whose
     * bracketed key contains a dot.
     */
    static final String BUNDLE = "title=Hello <b>world</b> {name}\n"
            + "#l10n:translate=\"no\"\n"
            + "footer.copyright=(c) {year} Example\n"
            + "#l10n:translate=\"yes\"\n"
            + "steps[0]=First\n"
            + "steps[1]=Then <DPH:link href=\"/help\">read the help</DPH:link>\n"
            + "labels[ok.short]=OK";

    @Test
    public void propertiesBundleIsReadAndWrittenBack() throws Exception {
        ContentBundle bundle = new ContentPropertyReader()
                .readBundle(new ByteArrayInputStream(BUNDLE.getBytes("UTF-8")), "messages");

        SimpleContent title = bundle.getChild("title");
        // The four parts are "Hello ", the b tag, the single space and the name placeholder.
        assertEquals(4, title.parts().size());
        assertEquals("b", ((TagContentPart) title.parts().get(1)).getTagName());
        assertEquals("name", ((DynamicPlaceHolder) title.parts().get(3)).getId());

        ComplexContent footer = bundle.getChild("footer");
        assertEquals(IContent.Type.Structure, footer.getType());
        assertEquals("no", footer.getChild("copyright").getAttribute("translate"));

        ComplexContent steps = bundle.getChild("steps");
        assertEquals(IContent.Type.List, steps.getType());
        SimpleContent step1 = steps.getChild("1");
        TagContentPart dph = (TagContentPart) step1.parts().get(1);
        assertEquals("DPH", dph.getTagName());
        assertEquals("link", dph.getAttribute("id"));
        assertEquals("read the help", dph.text());
        // After the translate="yes" instruction the element has no translate attribute, yet the
        // writer still restores both instruction lines.
        assertEquals(null, steps.getChild("0").getAttribute("translate"));

        ComplexContent labels = bundle.getChild("labels");
        // A bracketed key that is not a number gives a Map, and the dot inside the brackets stays
        // part of the child key instead of nesting.
        assertEquals(IContent.Type.Map, labels.getType());
        assertTrue(labels.getChild("ok.short") instanceof SimpleContent);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ContentPropertyWriter().writeBundle(out, bundle);
        // The written text matches the input exactly, with the instruction lines in place and no
        // trailing newline.
        assertEquals(BUNDLE, out.toString("UTF-8"));
    }

    @Test
    public void bundleIsUnchangedByWriting() throws Exception {
        ContentBundle bundle = new ContentPropertyReader()
                .readBundle(new ByteArrayInputStream(BUNDLE.getBytes("UTF-8")), "messages");

        // Writing twice gives the same text, so writing does not change the bundle.
        for (int i = 0; i < 2; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new ContentPropertyWriter().writeBundle(out, bundle);
            assertEquals(BUNDLE, out.toString("UTF-8"));
        }
    }

    @Test
    public void spacesAroundEqualsSignAreIgnored() throws Exception {
        // The spaces around the equals sign are dropped, while the space inside the value is kept.
        String text = "#l10n:translate = \"no\"\n"
                + "footer.copyright = (c) Example";
        ContentBundle bundle = new ContentPropertyReader()
                .readBundle(new ByteArrayInputStream(text.getBytes("UTF-8")), "messages");

        ComplexContent footer = bundle.getChild("footer");
        SimpleContent copyright = footer.getChild("copyright");
        assertEquals("no", copyright.getAttribute("translate"));
        assertEquals("(c) Example", ((TextContentPart) copyright.parts().get(0)).text());
    }
}
