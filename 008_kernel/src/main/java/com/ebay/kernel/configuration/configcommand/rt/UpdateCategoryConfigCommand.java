/*
 * Handles a runtime config command that changes attributes of one configuration category and
 * reports the outcome as a message string. handleConfigCommand parses the query-style params into
 * a category id, a persist policy and a list of name/value attributes, then hands them to
 * ConfigurationHelper for the update. Any failure while parsing, including an invalid persistent
 * value or a failed persistent-location check, is reported as PARSE_ERROR. Failures during the
 * update are reported as CONFIG_COMMAND_FAILED and wrap the cause. The four-argument makeResponse
 * compares requested with updated attributes, and the three-argument overload formats each group
 * into a message.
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
 * Config command updates attributes for particular category (specified via 'id'
 * parameter).
 */
public class UpdateCategoryConfigCommand implements ConfigCommand {
  /*
   * (non-Javadoc)
   * 
   * @see
   * com.ebay.kernel.configuration.configcommand.rt.ConfigCommand#handleConfigCommand
   * (java.lang.String, java.lang.String)
   */
  @Override
  public String handleConfigCommand(String commandName, String params)
      throws ConfigCommandException {
    String configCategoryId = null;
    // Stays Default unless a persistent parameter sets Always (true) or Never (false).
    String persistPolicy = "Default";
    ConfigurationAttributeList attrsForUpdate = new ConfigurationAttributeList();

    try {
      Map parsedParamsMap = HttpUtils.parseQueryString(params);

      Iterator parsedParams = parsedParamsMap.entrySet().iterator();
      while (parsedParams.hasNext()) {
        Map.Entry entry = (Map.Entry) parsedParams.next();
        String paramKey = (String) entry.getKey();
        String[] paramValues = (String[]) entry.getValue();
        String paramValue = paramValues[0];

        //If there were several values, take only the first one
        if (paramValues.length < 1) {
          throw new ConfigCommandException(new Message(
              MessageId.PARSE_ERROR, Args.with(commandName, params)));
        }

        //Category Id
        if (paramKey.equals("id")) {
          // The id is never added as an attribute; it selects the category for the whole update.
          configCategoryId = paramValue;
          continue;
        }

        //Filter persistent parameter
        if ("persistent".equalsIgnoreCase(paramKey)) {
          // Values are trimmed and compared case-insensitively, so " TRUE " gives Always; any
          // other value throws, and the outer catch turns that into PARSE_ERROR.
          if ("true".equalsIgnoreCase(paramValue.trim())) {
            persistPolicy = "Always";
            continue;
          } else if ("false".equalsIgnoreCase(paramValue.trim())) {
            persistPolicy = "Never";
            continue;
          } else {
            throw new RuntimeException(new StringBuilder("Invalid value '")
                .append(paramValue).append("' for ").append("persistent")
                .append(" parameter.").toString());
          }
        }

        //Parameter with the name and value of the attribute to update
        ConfigurationAttribute newConfigAttr = new ConfigurationAttribute(
            paramKey, paramValue);
        // Every other key becomes an attribute to update, e.g.
        // id=com.x&persistent=true&lookup=false yields category com.x, policy Always and the
        // single attribute lookup=false.
        attrsForUpdate.add(newConfigAttr);
      }//while

      //Ensure that category is specified
      if (configCategoryId == null) {
        throw new ConfigCommandException(new Message(
            MessageId.NO_CATEGORY_ID, Args.with("null")));
      }

      //Throw exception for incorrect persistLocation
      if ("Always".equals(persistPolicy)) {
        // Only an Always policy triggers the location check; an exception from it is also reported
        // as PARSE_ERROR by the catch below.
        ConfigurationHelper.getInstance().checkPersistentLocation(configCategoryId);
      }
    } catch (Exception e) {
      //Parsing failed - return error message to the config command client.
      throw new ConfigCommandException(new Message(
          MessageId.PARSE_ERROR, Args.with(commandName, params)));
    }

    //Make update
    try {
      // The helper returns the attributes it actually updated, which can be fewer than those
      // requested.
      ConfigurationAttributeList updatedAttrs = ConfigurationHelper.getInstance().updateConfigurationAttributes(configCategoryId, attrsForUpdate, persistPolicy);
      return makeResponse(configCategoryId, attrsForUpdate, updatedAttrs);
    } catch (Exception e) {
      Message complaint = new Message(MessageId.CONFIG_COMMAND_FAILED, 
          Args.with(commandName, e.getClass().getName(), e.getMessage()));
      throw new ConfigCommandException(complaint, e);
    }
  }//handleConfigCommand

  //dump succesfully updated attributes and failed for update attributes (silently skipped)
  private String makeResponse(String configCategoryId, ConfigurationAttributeList attrsForUpdate,
      ConfigurationAttributeList updatedAttrs) {
    int numForUpdate = attrsForUpdate.size();
    int numUpdated = updatedAttrs.size();
    
    // Only the counts are compared; when they match, the updated list alone is reported as
    // successful.
    if (numForUpdate != numUpdated) {
      //Print what was updated and what wasn't
      RopeBuffer sb = new RopeBuffer();
      
      //Successfully updated attrs
      if (numUpdated > 0) {
        String goodAttrs = makeResponse(configCategoryId, updatedAttrs, MessageId.ATTRIBUTE_UPDATE_SUCCESSFUL);
        sb.append(goodAttrs);
        sb.append("\n");
      }//if
      
      //Attributes that failed for update - by removing from attrsForUpdate
      //all the updatedAttrs
      attrsForUpdate.removeAll(updatedAttrs);
      // removeAll above mutates the caller's attrsForUpdate so it holds only the unapplied
      // attributes; e.g. requesting lookup and main with only lookup updated reports lookup as
      // successful and main as failed.
      String failedAttrs = makeResponse(configCategoryId, attrsForUpdate, MessageId.ATTRIBUTE_UPDATE_FAILED);
      sb.append(failedAttrs);
      return sb.toString();
    } else {
      return makeResponse(configCategoryId, updatedAttrs, MessageId.ATTRIBUTE_UPDATE_SUCCESSFUL);
    }//if    
  }

  //format the given attributes as name=value pairs into the message
  private String makeResponse(String configCategoryId,
      ConfigurationAttributeList attrs, String messageId) {
    RopeBuffer sb = new RopeBuffer();
    Iterator attrIterator = attrs.iterator();
    while (attrIterator.hasNext()) {
      ConfigurationAttribute anAttr = (ConfigurationAttribute) attrIterator
          .next();
      // Each attribute adds a leading space, so two attributes give " lookup=true main=xxx" as the
      // first message argument.
      sb.append(new StringBuilder(" ").append(anAttr.getName()).append("=")
          .append(anAttr.getValue()).toString());
    }// while

    Message intlMessage = new Message(messageId, Args.with(sb
        .toString(), configCategoryId));
    
    return intlMessage.toString();
  }

  // test main
  public static void main(String args[]) {
    ConfigurationAttributeList attrsForUpdate = new ConfigurationAttributeList();
    attrsForUpdate.add(new ConfigurationAttribute("lookup", "true"));
    attrsForUpdate.add(new ConfigurationAttribute("main", "xxx"));

    ConfigurationAttributeList updatedAttrs = new ConfigurationAttributeList();
    updatedAttrs.add(new ConfigurationAttribute("lookup", "true"));
    updatedAttrs.add(new ConfigurationAttribute("main", "xxx"));

    UpdateCategoryConfigCommand cmd = new UpdateCategoryConfigCommand();
    // Both lists hold the same two attributes, so the counts match and this prints the single
    // all-successful message.
    String res = cmd.makeResponse("com.ebay.xxx", attrsForUpdate, updatedAttrs);

    System.out.println(res);
  }
}
