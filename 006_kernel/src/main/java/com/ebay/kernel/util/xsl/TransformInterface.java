package com.ebay.kernel.util.xsl;

/**
 * Interface for a Xsl Transform implementation
 */
public interface TransformInterface {
    /**
     * Transform XML using this XSL template
     *
     * @param inputXml The input XML to transform
     *
     * @return transformed XML
     * @throws TransformException if an error transforming the xml occurs
     */
    String transform(String inputXml) throws TransformException;

    /**
     * Destroy this transform object (going away)
     */
    void destroy();
}
