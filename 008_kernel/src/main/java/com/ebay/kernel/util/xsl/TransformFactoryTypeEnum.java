package com.ebay.kernel.util.xsl;

import com.ebay.kernel.BaseEnum;
import com.ebay.kernel.configuration.ObjectTypeConverter;
import com.ebay.kernel.exception.BaseRuntimeException;

/**
 * Type safe class of the Transform Factory types
 */
public class TransformFactoryTypeEnum extends BaseEnum {

	private final static long serialVersionUID = 1168918850347393057L;  	
	
	/**
	 * Ids are handed out in construction order from 0, so JAVA, the first constant built, gets 0.
	 */
	private static int s_id = 0;
	
	/** Java XSLT transform */
	public final static TransformFactoryTypeEnum JAVA = new TransformFactoryTypeEnum("Java");
	
	/**
	 * Constructor
	 * @param factoryName  Name of the Transform factory
	 */
	public TransformFactoryTypeEnum(String factoryName) {
		super(getNextId(), factoryName);
	}
	
    /**
     * Synchronized so that concurrent constructions never share an id.
     */
    private synchronized static int getNextId(){    	
		return s_id++;
	}	
	private static ObjectTypeConverter s_converter = new ObjectTypeConverter(){  
		// An unknown name throws rather than returning null, so a bad configuration value fails at
		// conversion.
		public Object convert(String strVal) {
			TransformFactoryTypeEnum transformFactoryType = getTransformFactoryTypeEnum(strVal);
			if (transformFactoryType == null) {
				throw new BaseRuntimeException("transform type of '" + strVal + "' not found, unable to convert to enum");
			}
			return transformFactoryType;
		}
		public String getStringValue(Object obj) {
			return ((TransformFactoryTypeEnum)obj).getName();
		}
	};	
	
	/**
	 * Returns an converter that can be used to convert this enum to and from
	 * a String value.
	 *
	 * Users of this class will not normally use this <i>special<i> method
	 * unless they are creating a component / mechanism that requires converting
	 * an object of this type from the configuration service etc.
	 *
	 * @return the object converter
	 */
	public static synchronized ObjectTypeConverter getTypeConverter() {
		return s_converter;
	}	

	/**
	 * Returns the TransformFactoryTypeEnum object corresponding to the specified string value.
	 *
	 * @param transformType The String name associated with the TransformFactoryTypeEnum object.
	 * @return The TransformFactoryTypeEnum object corresponding to the specified string value.
	 */
	public static  TransformFactoryTypeEnum getTransformFactoryTypeEnum(String transformType) {
		TransformFactoryTypeEnum transformFactoryType = (TransformFactoryTypeEnum)getEnum(TransformFactoryTypeEnum.class, transformType);
		return transformFactoryType;
	}		
	
}
