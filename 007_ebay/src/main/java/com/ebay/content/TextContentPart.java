package com.ebay.content;

/** 
 * Text content part. It can be HTML.
 */
public class TextContentPart implements IContentPart {
    private String text;

    public TextContentPart(String text) {
        // The text is kept as given, HTML included, with no escaping.
        this.text = text;
    }

    @Override
    public String toExternal() {
        // Returned unchanged, so markup in the text is passed through as is.
        return text;
    }
    
	public String text() {
		return text;
	}
}
