package com.ebay.kernel.util.xsl;

import com.ebay.kernel.BaseEnum;
import com.ebay.kernel.configuration.ObjectTypeConverter;
import com.ebay.kernel.exception.BaseRuntimeException;

/**
 * The TransformFactoryTypeEnum class defines valid factory types.
 * <p>
 * Values accepted by this enum are: <li>Java</li>
 */
public class TransformFactoryTypeEnum extends BaseEnum {
    private static final long serialVersionUID = 1168918850347393057L;

    /**
     * This must stay declared above JAVA. Static fields initialize in textual order, so moving it
     * below would reset the counter after JAVA took id 0 and hand out a duplicate id.
     */
    private static int s_id = 0;
    /**
     * Default Java factory.
     */
    public static final TransformFactoryTypeEnum JAVA = new TransformFactoryTypeEnum("Java");

    public TransformFactoryTypeEnum(String factoryName) {
        super(getNextId(), factoryName);
    }

    /**
     * Synchronized so that instances built concurrently get distinct ids.
     */
    private static synchronized int getNextId() {
        return s_id++;
    }

    private static ObjectTypeConverter s_converter = new ObjectTypeConverter() {
        @Override
        public Object convert(String strVal) {
            TransformFactoryTypeEnum transformFactoryType = getTransformFactoryTypeEnum(strVal);
            // An unknown name throws here, while getTransformFactoryTypeEnum returns null for the
            // same input.
            if (transformFactoryType == null) {
                throw new BaseRuntimeException("transform type of '" + strVal + "' not found, unable to convert to enum");
            }
            return transformFactoryType;
        }

        @Override
        public String getStringValue(Object obj) {
            return ((TransformFactoryTypeEnum) obj).getName();
        }
    };

    public static synchronized ObjectTypeConverter getTypeConverter() {
        return s_converter;
    }

    /**
     * Returns the type constant for the passed transform factory type name, or
     * null if the passed value is not a defined type.
     */
    public static TransformFactoryTypeEnum getTransformFactoryTypeEnum(String transformType) {
        // The lookup is by name; for example, "Java" returns JAVA.
        TransformFactoryTypeEnum transformFactoryType = (TransformFactoryTypeEnum) getEnum(TransformFactoryTypeEnum.class,
                transformType);
        return transformFactoryType;
    }
}
