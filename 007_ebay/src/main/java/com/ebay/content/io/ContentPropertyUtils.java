package com.ebay.content.io;

import com.ebay.content.DynamicPlaceHolder;
import com.ebay.content.IContentPart;
import com.ebay.content.SimpleContent;
import com.ebay.content.TagContentPart;
import com.ebay.content.TextContentPart;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * Utilities
 */
public class ContentPropertyUtils {

    // Builds a simple content from given value.
    public static SimpleContent createSimpleContent(String id, String value) throws IOException {
        SimpleContent sc = new SimpleContent(id);

        // Check the translate attribute in current context and update the element as necessary.
        if ("no".equals(ContentPropertyCtx.ctx().getTranslate())) {
            sc.setAttribute(ContentPropertyConstants.TRANSLATE_TAG, "no");
        }

        // normalize text
        value = value.replaceAll("&", "_#AND#_");

        Document doc = Jsoup.parse(value);
        Elements elements = doc.select("body");
        // Jsoup always creates a body, so next() finds one even for an empty value.
        Element element = elements.iterator().next();
        sc.addAll(convert(element));

        return sc;
    }

    /**
     * Converts a Jsoup element to list of content parts
     */
    private static List<IContentPart> convert(Element element) throws IOException {
        List<IContentPart> parts = new ArrayList<IContentPart>();
        List<Node> nodes = element.childNodes();
        for (Node node : nodes) {
            if (node instanceof TextNode) {
                // text() returns decoded text. Placeholders in braces are split out of it by
                // parseText.
                String text = ((TextNode)node).text();
                parts.addAll(parseText(text));
            } else if (node instanceof Element) {
                Element e = (Element)node;
                String tagName = e.tagName();

                String id = null;
                // The prefix check ignores case, but the substring keeps the original case of the
                // id.
                if (tagName.toUpperCase().startsWith("DPH:")) {
                    id = tagName.substring("DPH:".length());
                    tagName = "DPH";
                }

                TagContentPart cph = new TagContentPart(tagName);

                if (id != null) {
                    cph.setAttribute("id", id);
                }

                for (Attribute attr : e.attributes()) {
                    cph.setAttribute( normalizeText(attr.getKey()), normalizeText(attr.getValue()));
                }

                cph.addAll(convert(e));

                parts.add(cph);
            } else {
                throw new RuntimeException("Unknown type: "+node);
            }
        }
        return parts;
    }

    private static String normalizeText(String text) {
        return text.replaceAll("_#AND#_", "&");
    }

    // Parses simple text into content parts.
    // The input text is parsed and broken into text and placeholder parts.
    // They are the chunks of content attached to a simple content.
    public static List<IContentPart> parseText(String text) throws IOException {

        List<IContentPart> parts = new ArrayList<>();

        // normalize text
        StringReader reader = new StringReader(normalizeText(text));

        StringBuilder sb = new StringBuilder();
        int ch;
        while ((ch = reader.read()) != -1) {
            switch (ch) {
                // Text before '{' is flushed. A '{' with no closing '}' leaves its id as plain
                // text at the end.
                case '{' : { // let's consider the following part as a placeholder.

                    // store the text part
                    if (sb.length() > 0) {
                        parts.add( new TextContentPart(sb.toString()) );
                    }
                    sb = new StringBuilder();
                    break;
                }
                case '}' :  { // consider this as end of a placeholder definition
                    String dphId = sb.toString();
                    sb = new StringBuilder();
                    // Empty or blank placeholders such as "{}" are rejected.
                    if (dphId.trim().length() == 0) {
                        throw new RuntimeException("Failed to parse dph id: " + text);
                    }
                    parts.add(new DynamicPlaceHolder(dphId));
                    break;
                }

                default : {
                    sb.append((char)ch);
                }
            }
        }

        if (sb.length() > 0) {
            parts.add( new TextContentPart(sb.toString()) );
        }

        return parts;
    }
}
