package com.ebay.content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Content part that is a markup tag, e.g. an HTML element or a "DPH" placeholder tag, with
 * attributes and child parts. A SimpleContent is itself a "ContentElement" tag.
 */
public class TagContentPart implements IContentPart {
    private final String tagName;
    /**
     * Insertion-ordered so attributes keep the order in which they were set.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<IContentPart> parts = new ArrayList<>();

    public TagContentPart(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }

    /**
     * A name that is set again keeps its first position in the map; only its value changes.
     */
    public TagContentPart setAttribute(String name, String value) {
        attributes.put(name, value);
        return this;
    }

    /**
     * Existing names are overwritten by the values in attrs.
     */
    public TagContentPart setAllAttribute(Map<String, String> attrs) {
        attributes.putAll(attrs);
        return this;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Returns the live map, so changes made by callers change this tag.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public TagContentPart add(IContentPart part) {
        parts.add(part);
        return this;
    }

    public TagContentPart addAll(List<IContentPart> newParts) {
        parts.addAll(newParts);
        return this;
    }

    /**
     * Returns the live list of child parts.
     */
    public List<IContentPart> parts() {
        return parts;
    }

    /**
     * The text of the child parts without markup: text parts as they are, placeholders in their
     * external "{id}" form, and the text of nested tags.
     */
    public String text() {
        // Only the text comes out. For example, a b tag holding "Hi " and placeholder n gives "Hi
        // {n}". Attributes of nested tags are dropped at every depth.
        StringBuilder sb = new StringBuilder();
        for (IContentPart part : parts) {
            if (part instanceof TagContentPart) {
                sb.append(((TagContentPart) part).text());
            } else {
                sb.append(part.toExternal());
            }
        }
        return sb.toString();
    }

    /**
     * The tag with its attributes and the external form of its child parts, e.g.
     * &lt;a href="x"&gt;text {id}&lt;/a&gt;; a tag without children is self-closed.
     */
    @Override
    public String toExternal() {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(tagName);
        // Attributes come out in insertion order, so the same tag always serializes the same way.
        for (Map.Entry<String, String> attr : attributes.entrySet()) {
            sb.append(' ').append(attr.getKey()).append("=\"").append(attr.getValue()).append('"');
        }
        // Only a tag with no child parts is self-closed, e.g. <br/>. A tag holding one empty text
        // part gets a separate end tag.
        if (parts.isEmpty()) {
            return sb.append("/>").toString();
        }
        sb.append('>');
        for (IContentPart part : parts) {
            sb.append(part.toExternal());
        }
        return sb.append("</").append(tagName).append('>').toString();
    }
}
