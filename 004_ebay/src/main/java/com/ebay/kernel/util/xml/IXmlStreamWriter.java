package com.ebay.kernel.util.xml;

/**
 * Defines methods for writing XML data to a stream.
 */
public interface IXmlStreamWriter {
    public static final String CDATA_START = "<![CDATA[";
    public static final String CDATA_END = "]]>";
    public static final String COMMENT_START = "<!--";
    public static final String COMMENT_END = "-->";

    /**
     * The char[] overloads accept names already held as character arrays.
     */
    void writeStartElement(final char[] elementName);

    void writeStartElement(final String elementName);

    void writeEmptyElement(String elementName);

    /**
     * Text is written unescaped; failures are reported as the unchecked XmlStreamException.
     */
    void writeRaw(final String text) throws XmlStreamException;

    void writeEndElement();

    void writeEndDocument();

    void flush();

    void writeAttribute(final String localName, final String value);

    void writeAttribute(final char[] localName, final String value);

    void writeComment(final String text);

    void writeCData(final String text);

    /**
     * Like writeRaw, this may throw XmlStreamException.
     */
    void writeDtd(final String dtd) throws XmlStreamException;

    /**
     * Writes the header &lt;?Xml&gt;
     */
    void writeStartDocument();

    void writeStartDocument(final String version);

    /**
     * The encoding comes first and the version second, the reverse of the usual XML declaration
     * order; take care when passing arguments.
     */
    void writeStartDocument(final String encoding, final String version);

    /**
     * This method writes a character string encoding special xml chars (&amp;, &lt;, ") as escape sequence
     *
     * @param text The text to be written
     */
    void writeCharacters(final String text);

    /**
     * Writes and escapes chars according to the contract of {@link #writeCharacters(String)}.
     * 
     * @see #writeCharacters(String)
     */
    void writeCharacters(final char[] chars, final int start, final int length);

    /**
     * The method writes the chars without any escaping.
     * 
     * Note: Only use this if you know for sure that you only handing valid XML CData.
     * @param chars The characters to be written
     * @param start Start position in buffer for characters to write
     * @param length Number of characters to write
     */
    void writeRawCharacters(final char[] chars, final int start, final int length);
}
