/*
 * Supplies the message texts for the keys in this package's MessageId as a two-column table of key
 * and text, with one row for each of its eighteen keys. Texts use numbered placeholders, from none
 * in CONFIG_CANNOT_COMPLETE up to {0} through {3} in INVALID_VALIDATOR_CLASS and
 * INVALID_PERSISTENT_POLICY_CONFIG, and the arguments given with a key are expected to cover those
 * indices.
 */
package com.ebay.kernel.configuration.rt;

import com.ebay.kernel.message.BaseMessageText;

/**
 * Provides a Message Text for each MessageId in {@link com.ebay.kernel.configuration.rt.MessageId}
 *
 */
public class MessageText extends BaseMessageText {
    /**
    * MessageText for the messageIds.
    * 
    */
    private static final Object[][] m_Contents = {
       {MessageId.NO_INITIALIZER_METHOD,"No initialize method."}
      ,{MessageId.DAO_BS_IOEXCEPTION, "IOException attempting to openStream on URL to BootStrap.xml because {0}."}
      ,{MessageId.DAO_BS_PARSEEXCEPTION, "Could not parse Initializable Element in BootStrap.xml because {0}"}
      ,{MessageId.DAO_BS_SAXEXCEPTION, "SAXException loading BootStrap.xml because {0}"}
      ,{MessageId.MALFORMED_URL_EXCEPTION, "MalFormedURLException thrown attempting to use Initialize() method because {0}"}
      ,{MessageId.INVOCATION_TARGET_FAILED, "{0} threw Exception of type {1} while attempting to initialize itself. Most likely, this ocurred because {2}"} 
      ,{MessageId.INVOCATION_FAILED, "Class {0} could not be initialized properly because {1}"}
      ,{MessageId.INVALID_BOOTSTRAP_OR_CONFIG_URL, "Either the URL for the BootStrap config file = {0}, or the URL for the Config Directory = {1} was invalid."}
      ,{MessageId.INITIALIZABLE_CLASS_NOT_FOUND, "Cannot initialize Class {0} because it could not be found. Make sure it is in a classpath that can be resolved by the ClassLoader."}
      ,{MessageId.CLASS_NOT_INITIALIZABLE, "Cannot initialize Class {0} because it does not have a method with signature public static void initialize(Object initData)."}
      ,{MessageId.CONFIG_PROP_FAILED, "Properties file parsing failed: {0}."}
      ,{MessageId.CONFIG_XML_FAILED, "XML parsing failed: {0}."}
      ,{MessageId.CAL_INIT_FAILED, "CAL initialization failed: {0}"}
      ,{MessageId.CONFIG_CANNOT_COMPLETE, "Config could not send out completion message, Attribute was null"}
      ,{MessageId.CONFIG_LOADER_FAILED, "Cannot load configuration data: {0}."}
      ,{MessageId.INVALID_VALIDATOR_CLASS, "DAO {0} was unable to use Validator Class {1} because {2} : {3}."}
      ,{MessageId.ATTRIBUTE_VALIDATION_FAILED, "Could not validate Attribute {0} In Category {1} during initialization because the Validation failed : {2}."}
      ,{MessageId.INVALID_PERSISTENT_POLICY_CONFIG,"{0} : Unable to get Attribute = \"{1}\" from the ConfigurationManager because {2} : {3}. Setting Configuration Persistence Policy to \"true\" as the default."}
    };

    /**
    * Provides the MessageId/MessageText key/value pairs.
    */
    @Override
    public Object[][] getContents() {
        // Hands back the single static array rather than a copy, so every caller and every
        // instance share the same rows, and writing into the returned array would change the text
        // seen by later lookups. Rows sit in a different order from the constants in MessageId,
        // since each row carries its own key.
        return m_Contents;
    }

}
