/*
 * Turns a query-string style parameter text into a category id, a persistence policy and a list of
 * attribute updates, asks ConfigurationHelper to apply them, and returns a localized result text.
 * handleConfigCommand runs in two phases. Any exception while parsing or while checking the
 * persistent location is reported as PARSE_ERROR. A failure in the update itself becomes
 * CONFIG_COMMAND_FAILED, with the exception kept as the cause. The makeResponse overloads compare
 * the requested and updated lists so that successes and failures are reported separately.
 */
package com.ebay.kernel.configuration.configcommand.rt;

import com.ebay.kernel.configuration.ConfigurationAttribute;
import com.ebay.kernel.configuration.ConfigurationAttributeList;
import com.ebay.kernel.configuration.ConfigurationHelper;
import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;
import com.ebay.kernel.util.HttpUtils;
import com.ebay.kernel.util.RopeBuffer;

import java.util.Iterator;
import java.util.Map;

/**
 * This class provides a command to update a Configuration category
 */
public class UpdateCategoryConfigCommand implements ConfigCommand {

    @Override
    public String handleConfigCommand(String commandName, String params) 
    throws ConfigCommandException {
	    // Parse out the attribute/value pairs from the query-string style parameters
		
	    String configCategoryId = null;
        // The policy stays "Default" unless a "persistent" parameter is given.
        String persistPolicy = "Default";
        ConfigurationAttributeList attrsForUpdate = new ConfigurationAttributeList();

        try {
	        // Each key maps to an array of values, and only the first value is used. For example,
	        // "id=cat1&a=77&persistent=true" yields category cat1, policy "Always" and one
	        // attribute a=77.
	        Map parsedParamsMap = HttpUtils.parseQueryString(params);
            Iterator parsedParams = parsedParamsMap.entrySet().iterator();
            while(parsedParams.hasNext()){
                Map.Entry entry = (Map.Entry)parsedParams.next();
                String paramKey = (String)entry.getKey();
                String[] paramValues = (String[])entry.getValue();
                String paramValue = paramValues[0];
            
                if (paramValues.length < 1){
                    throw new ConfigCommandException(new Message
                        (MessageId.PARSE_ERROR, Args.with(commandName, params)));
                }
                
                // Set the attribute ID of the config value
                if(paramKey.equals("id")){
                    configCategoryId = paramValue; // Conf id passed in with Id
                }
                // Determine persistence policy and determine if we need to
                // check persistence location 
                else if ("persistent".equalsIgnoreCase(paramKey)) {
                    if ("true".equalsIgnoreCase(paramValue.trim())) {
                        persistPolicy = "Always";
                    }
                    else if ("false".equalsIgnoreCase(paramValue.trim())) {
                        persistPolicy = "Never";
                    }
                    else {
                        // A value other than true or false lands in the catch below and is
                        // reported as PARSE_ERROR, not with this text.
                        throw new RuntimeException("Invalid value '" + paramValue + "' for " +
                            "persistent" + " parameter.");
                    }
                }
                
                else{
	                // Every key other than id and persistent is treated as an attribute name to
	                // update.
	                ConfigurationAttribute newConfigAttr = new
	                    ConfigurationAttribute(paramKey, paramValue);
	                attrsForUpdate.add(newConfigAttr);
                }
            }
            
            if (configCategoryId == null) {
                throw new ConfigCommandException(new Message(MessageId.NO_CATEGORY_ID, 
                    Args.with("null")));
            }
            
            // The persistent location is checked only for "Always", and before any update, so a
            // failing check means nothing is updated.
            if ("Always".equals(persistPolicy)) {
                ConfigurationHelper.getInstance().checkPersistentLocation(configCategoryId);
            }
        } catch (Exception any) {
            // Every exception from the parsing phase, including those thrown above, is replaced by
            // a PARSE_ERROR that carries the command name and the raw parameter text.
            throw new ConfigCommandException(new Message
                (MessageId.PARSE_ERROR, Args.with(commandName, params)));
        }
	
	
        try {
	    
	        // The returned list holds the attributes that were actually updated; makeResponse
	        // compares it with the requested list.
	        ConfigurationAttributeList updatedAttrs = ConfigurationHelper.getInstance().updateConfigurationAttributes(
	                configCategoryId, attrsForUpdate, persistPolicy);
          
	        return makeResponse(configCategoryId, attrsForUpdate, updatedAttrs);
        } catch (Exception e) {
            Message complaint = new Message(MessageId.CONFIG_COMMAND_FAILED,
                Args.with(commandName, e.getClass().getName(), e.getMessage()));
            throw new ConfigCommandException(complaint, e);
        }
    } 
    
    private String makeResponse(String configCategoryId, ConfigurationAttributeList attrsForUpdate,
                                ConfigurationAttributeList updatedAttrs)
    {
        // Only the counts are compared. Equal sizes produce a single success message.
        int numForUpdate = attrsForUpdate.size();
        int numUpdated = updatedAttrs.size();
        
        // If not everything updated
        if (numForUpdate != numUpdated){
            RopeBuffer sb = new RopeBuffer();
            if (numUpdated > 0) {
                String goodAttrs = makeResponse(configCategoryId, updatedAttrs, 
                    MessageId.ATTRIBUTE_UPDATE_SUCCESSFUL);
                sb.append(goodAttrs);
                sb.append("\n");
            }
            
            // parms that didn't change
            attrsForUpdate.removeAll(updatedAttrs);
            String failedAttrs = makeResponse(configCategoryId, attrsForUpdate, 
                MessageId.ATTRIBUTE_UPDATE_FAILED);
            sb.append(failedAttrs);

            return sb.toString();
        }
        return makeResponse(configCategoryId, updatedAttrs, 
            MessageId.ATTRIBUTE_UPDATE_SUCCESSFUL);
    }
    
    private String makeResponse(String configCategoryId, ConfigurationAttributeList attrs, 
                                String messageId) {
        // Show the changed list of attributes, formatted as "a=77 b=tf"
        RopeBuffer sb = new RopeBuffer();
        Iterator attrIterator = attrs.iterator();

        while(attrIterator.hasNext()){
            ConfigurationAttribute anAttr = (ConfigurationAttribute)attrIterator.next();
            sb.append(" " + anAttr.getName() + "=" + anAttr.getValue());
        }    

        Message intlMessage = new Message(messageId,
            Args.with(sb.toString(), configCategoryId));
        return intlMessage.toString();
    }

    /**
     * Both lists hold the same two attributes, so this prints one success message listing "
     * lookup=true main=xxx".
     */
    public static void main(String[] args) 
    {
        ConfigurationAttributeList attrsForUpdate = new ConfigurationAttributeList();
        attrsForUpdate.add(new ConfigurationAttribute ( "lookup" , "true" ));
        attrsForUpdate.add(new ConfigurationAttribute ( "main" , "xxx" ));
        
        ConfigurationAttributeList updatedAttrs = new ConfigurationAttributeList();
        updatedAttrs.add(new ConfigurationAttribute( "lookup" , "true" ) );
        updatedAttrs.add(new ConfigurationAttribute ( "main" , "xxx" ) );        
        
        UpdateCategoryConfigCommand cmd = new UpdateCategoryConfigCommand();
        
        String res = cmd.makeResponse ( "com.ebay.xxx" , attrsForUpdate , updatedAttrs);
        System.out.println(res);
    }
}
