package com.ebay.kernel.util.xsl;

import java.net.URL;

/**
 * Interface for a Xsl Transform Factory
 */
public interface TransformFactory {
    /**
     * Create a transform from a Xsl file URL
     *
     * @param xslFileName URL path to the XSL file
     *
     * @return created transform object
     * @throws TransformCreateException if an error creating the transform occurs
     */
    TransformInterface createTransformFromXslFile(URL xslFileName) throws TransformCreateException;

    /**
     * Create a transform from XSL content
     *
     * @param xslString Xsl content in a String
     * @param key the key identifying the transform
     *
     * @return created transform object
     * @throws TransformCreateException if an error creating the transform occurs
     */
    TransformInterface createTransformFromXslString(String xslString, String key) throws TransformCreateException;
    
    /**
     * Get the factory type
     * @return factory type
     */
    TransformFactoryTypeEnum getFactoryType();
}
