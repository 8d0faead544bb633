package com.ebay.kernel.configuration.dao.rt;

import com.ebay.kernel.configuration.rt.ConstructorParam;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Used internally to parse ConstructorParams
 * from an XML Element. Should only be used internally by
 * ConfigurationXmlDAO and the like.
 * 
 * @see ConfigurationXmlDAO
 */
public class ConstructorParamXmlDAO {
	
	private static final String ELEMENT_CONSTRUCTOR_PARAM = "ConstructorParam";
	private static final String ATTR_CONFIGUR_PARAM_NAME = "name";
	private static final String ATTR_CONFIGUR_PARAM_TYPE = "type";
	private static final String ATTR_CONFIGUR_PARAM_VALUE = "value";

	/**
	 * Parses ConstructorParam elements from the root Element and returns an array of
	 * the ConstructorParams.
	 * @param root
	 * @return an array of ConstructorParams.
	 */
	public ConstructorParam[] loadConstructorParams(Element root) {
		
		// Collects ConstructorParam elements at any depth below root, in document order, not only
		// its direct children.
		NodeList constructorParamList = root.getElementsByTagName(ELEMENT_CONSTRUCTOR_PARAM);
		
		int numConstructorParams = constructorParamList.getLength();
		
		// With no matching elements the result is an empty array.
		ConstructorParam[] constructorParams = new ConstructorParam[numConstructorParams];
		
		for (int i = 0; i < numConstructorParams; i++) {
			
			Element nextConstructorParamElement = (Element) constructorParamList.item(i);
			
			// An absent attribute yields an empty string, not null, so ConstructorParam always
			// receives non-null strings.
			String name = nextConstructorParamElement.getAttribute(ATTR_CONFIGUR_PARAM_NAME);
			String type = nextConstructorParamElement.getAttribute(ATTR_CONFIGUR_PARAM_TYPE);
			String value = nextConstructorParamElement.getAttribute(ATTR_CONFIGUR_PARAM_VALUE);
				
			constructorParams[i] = new ConstructorParam(name, type, value);
		}
					
		return constructorParams;

	}
}
