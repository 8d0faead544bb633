/*
 * Flattens a ContentBundle back into the properties format the reader accepts. writeBundle resets
 * the thread's ContentPropertyCtx and passes each top-level child to convert. convert recurses
 * over ComplexContent, building dotted and bracketed keys, and ends at convertSimple; writeBundle
 * then joins the resulting pairs with newlines and writes them as UTF-8 bytes. convertSimple uses
 * the context to emit translate instructions only where the translate attribute changes between
 * consecutive values, so the walk must run in order on one thread. serialize renders each value's
 * parts as text, markup tags and {id} placeholders.
 */
package com.ebay.content.io;

import com.ebay.content.ComplexContent;
import com.ebay.content.ContentBundle;
import com.ebay.content.DynamicPlaceHolder;
import com.ebay.content.IContent;
import com.ebay.content.IContentPart;
import com.ebay.content.SimpleContent;
import com.ebay.content.TagContentPart;
import com.ebay.content.TextContentPart;
import com.ebay.content.io.ContentPropertyReader.ContentProperty;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Writes the content in the content property file format
 * </p>
 *
 */
public class ContentPropertyWriter implements IContentWriter {

    @Override
    public void writeBundle(OutputStream os, ContentBundle data) throws IOException {
        // convertSimple treats a null translate setting as the default state, so the context must
        // start cleared for each bundle.
        ContentPropertyCtx.ctx().reset();

        StringBuilder sb = new StringBuilder();

        List<IContent> elements = data.children();
        for (IContent element : elements) {
            List<ContentProperty> props = convert(element, null);
            for (ContentProperty prop : props) {
                // Pairs are joined by single newlines with none after the last; keys and values
                // are written unescaped.
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(prop.key).append("=").append(prop.value);
            }
        }

        os.write(sb.toString().getBytes("UTF-8"));
    }

    /**
     * base is the key built so far; null means the element is a top-level child, and its own id
     * then starts the key.
     */
    public static List<ContentProperty> convert(IContent element, String base) {
        if (element instanceof ComplexContent) {
            return convertComplex((ComplexContent)element, base);
        } else if (element instanceof SimpleContent) {
            return convertSimple((SimpleContent)element, base);
        } else {
            throw new RuntimeException("Uknown element type: "+element.getClass());
        }
    }

    public static List<ContentProperty> convertComplex(ComplexContent element, String key) {
        List<ContentProperty> props = new ArrayList<>();

        List<IContent> elements = element.children();
        for (IContent celement : elements) {
            // Each child key is the parent's key plus a suffix chosen by the parent's type: a
            // Structure s with child t gives s.t, a Map or List m with child k gives m[k], and a
            // null type appends the id bare.
            List<ContentProperty> selements = convert(celement, (key!=null ? key : element.getId()) + generateKey(celement.getId(), element.getType()));
            props.addAll(selements);
        }
        return props;
    }

    private static String generateKey(String id, IContent.Type type) {
        if (type == null) {
            return id;
        } else if (type == IContent.Type.Structure) {
            return "."+id;
        } else {
            return "["+id+"]";
        }
    }

    /**
     * A translate instruction is emitted only when the value differs from the context. With the
     * context null, a value marked no first adds #l10n:translate="no"; with the context set, an
     * unmarked value first adds "yes" and clears it. Values marked no, no, then unmarked give one
     * no before the first value and one yes before the third.
     */
    public static List<ContentProperty> convertSimple(SimpleContent sc, String key) {
        List<ContentProperty> props = new ArrayList<>();

        String ctxValue = ContentPropertyCtx.ctx().getTranslate();
        String value = sc.getAttribute(ContentPropertyConstants.TRANSLATE_TAG);
        if (ctxValue == null) {
            if ("no".equals(value)) {
                ContentPropertyCtx.ctx().setTranslate("no");
                props.add(new ContentProperty(ContentPropertyReader.Instruction.Type.Translate.key, "\"no\""));
            }
        } else {
            if (value == null) {
                ContentPropertyCtx.ctx().setTranslate(null);
                props.add(new ContentProperty(ContentPropertyReader.Instruction.Type.Translate.key, "\"yes\""));
            }
        }

        List<IContentPart> parts = sc.parts();
        StringBuilder sb = new StringBuilder();
        serialize(parts, sb);
        // Any instruction is added before the value, so the reader applies it before building this
        // leaf.
        props.add(new ContentProperty(key != null ? key : sc.getId(), sb.toString()));

        return props;
    }

    // Convert text with placeholders
    public static void serialize(List<IContentPart> parts, StringBuilder sb) {
        // Parts are appended in order, and tags recurse into their own parts, so nesting is kept.
        for (IContentPart part : parts) {

            if (part instanceof TextContentPart) {
                TextContentPart tcp = (TextContentPart)part;
                sb.append(tcp.text());

            } else if (part instanceof TagContentPart) {

                TagContentPart tag = (TagContentPart)part;
                String tagName = tag.getTagName();
                boolean dph = tagName.equalsIgnoreCase("DPH");
                if (dph) {
                    // A DPH tag is written back as "DPH:id", which is the form the reader splits
                    // apart. The id attribute is left out of the written attributes, and the
                    // part itself is not changed.
                    tagName = tagName + ":" + tag.getAttribute("id");
                }

                sb.append("<").append(tagName);

                Map<String, String> attrs = tag.getAttributes();
                for (Map.Entry<String, String> attr : attrs.entrySet()) {
                    if (dph && "id".equals(attr.getKey())) {
                        continue;
                    }
                    // Attribute values are wrapped in double quotes without escaping.
                    sb.append(" ").append(attr.getKey()).append("=").append("\"").append(attr.getValue()).append("\"");
                }

                List<IContentPart> tagParts = tag.parts();
                // A tag with no child parts is written self-closing.
                if (tagParts.size() > 0) {
                    sb.append(">");
                    serialize(tagParts, sb);
                    sb.append("</").append(tagName).append(">");
                } else {
                    sb.append("/>");
                }

            } else if (part instanceof DynamicPlaceHolder) {
                DynamicPlaceHolder dph = (DynamicPlaceHolder)part;
                // Placeholders go back in the {id} form that ContentPropertyUtils.parseText splits
                // out.
                sb.append("{").append(dph.getId()).append("}");
            } else {
                throw new RuntimeException("Unsupported content part: " + part);
            }
        }
    }
}
