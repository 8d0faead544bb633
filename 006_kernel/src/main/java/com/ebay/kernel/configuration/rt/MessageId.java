/*
 * Defines the keys for this package's configuration and bootstrap messages as constants, each made
 * of the package name, a dot and a fixed suffix. MessageText in the same package holds one text
 * row for every key here, and the prefix keeps these keys apart from the validation package's
 * keys, which use the same scheme.
 */
package com.ebay.kernel.configuration.rt;

import com.ebay.kernel.message.BaseMessageId;

public interface MessageId extends BaseMessageId {

  /**
   * Read from the class when it loads, giving "com.ebay.kernel.configuration.rt.";
   * NO_INITIALIZER_METHOD, for example, becomes
   * com.ebay.kernel.configuration.rt.NoInitializerMethod.
   */
  public static final String PACKAGE = MessageId.class.getPackage().getName() + ".";
  public static final String NO_INITIALIZER_METHOD = PACKAGE + "NoInitializerMethod";
  public static final String DAO_BS_IOEXCEPTION = PACKAGE +  "DAOBSIOException";
  public static final String DAO_BS_PARSEEXCEPTION = PACKAGE + "DAOBSParseException";
  public static final String DAO_BS_SAXEXCEPTION = PACKAGE + "DAOBSSaxException";
  public static final String MALFORMED_URL_EXCEPTION = PACKAGE + "MalformedUrl"; 
  public static final String INVOCATION_TARGET_FAILED = PACKAGE + "InvocationTargetFailure";
  public static final String INVOCATION_FAILED = PACKAGE + "InvocationFailure";
  public static final String INVALID_BOOTSTRAP_OR_CONFIG_URL = PACKAGE + "InvalidBootstrapOrConfigURL";
  public static final String CLASS_NOT_INITIALIZABLE = PACKAGE + "ClassNotInitializable";
  public static final String INITIALIZABLE_CLASS_NOT_FOUND = PACKAGE + "InitializableClassNotFound";
  
  public static final String CONFIG_PROP_FAILED = PACKAGE + "ConfigPropFailed";
  public static final String CAL_INIT_FAILED = PACKAGE + "CalInitFailed";
  public static final String CONFIG_XML_FAILED = PACKAGE + "ConfigXMLFailed";
  public static final String CONFIG_LOADER_FAILED = PACKAGE + "ConfigLoaderFailed";
  public static final String CONFIG_CANNOT_COMPLETE = PACKAGE + "ConfigCannotComplete";
  public static final String INVALID_VALIDATOR_CLASS = PACKAGE + "InvalidValidatorClass";
  public static final String ATTRIBUTE_VALIDATION_FAILED = PACKAGE + "AttributeValidationFailed";
  
  /**
   * A new key here needs its own row added to MessageText's table, as every key above has.
   */
  public static final String INVALID_PERSISTENT_POLICY_CONFIG = PACKAGE + "InvalidPersistentPolicyConfig";

}
