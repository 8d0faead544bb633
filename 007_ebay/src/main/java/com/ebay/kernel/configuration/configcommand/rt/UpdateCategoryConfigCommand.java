/*
 * Turns a query-string command into a category id, a persist policy and a list of attributes. It
 * applies those attributes to the category through ConfigurationHelper and returns localized
 * message text describing the outcome. handleConfigCommand parses and checks the input in one try
 * block, where failures are reported as PARSE_ERROR. It then runs the update in a second block
 * that wraps failures as CONFIG_COMMAND_FAILED. The two makeResponse overloads compare the
 * requested and actually updated lists and build the success and failure messages.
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
 * Updates configuration attributes in memory.  Also saves the specified
 * configuration attributes to the backing store if the "persistent"
 * attribute is set to true.
 * <P>
 * The parameter string is assumed to be in the format:
 * <PRE>
 * <CODE>
 *     id=catalog_id&persistent=true&attr1_name=attr1_value&attr2_name=attr2_value...
 * </CODE>
 * </PRE>
 * where "id" and "persistent" are reserved keywords.
 */
public class UpdateCategoryConfigCommand implements ConfigCommand
{
	public String handleConfigCommand(String commandName, String params) 
		throws ConfigCommandException
	{
		String configCategoryId = null;
		// "Default" stays unless a persistent parameter overrides it, and the value is passed
		// unchanged to updateConfigurationAttributes.
		String persistPolicy = "Default";
		ConfigurationAttributeList attrsForUpdate = new ConfigurationAttributeList();
 		try
 		{
 			Map parsedParamsMap = HttpUtils.parseQueryString(params);
 			Iterator parsedParams = parsedParamsMap.entrySet().iterator();
			
			while (parsedParams.hasNext())
			{
				Map.Entry entry = (Map.Entry)parsedParams.next();
				String paramKey = (String)entry.getKey();
				String[] paramValues = (String[])entry.getValue();
				// Only the first value of a repeated key is used.
				String paramValue = paramValues[0];
				if (paramValues.length < 1)
					throw new ConfigCommandException(
						new Message(MessageId.PARSE_ERROR, 
							Args.with(commandName, params)));

				// "id" is matched case-sensitively while "persistent" below ignores case, so a key
				// such as "ID" becomes an ordinary attribute.
				if (paramKey.equals("id"))
				{
					configCategoryId = paramValue;
				}
				else if ("persistent".equalsIgnoreCase(paramKey))
				{
					// Case and surrounding whitespace are ignored, so " TRUE " maps to Always and
					// "false" to Never. Any other value throws, and the catch below turns that
					// into a PARSE_ERROR.
					if ( "true".equalsIgnoreCase(paramValue.trim()) )
					{
						persistPolicy = "Always";
					}
					else if ( "false".equalsIgnoreCase(paramValue.trim()) )
					{
						persistPolicy = "Never";
					}
					else
					{
						throw new RuntimeException("Invalid value '" + paramValue + "' for " 
							+ "persistent" + " parameter.");
					}
				}
				else
				{
					// Every key other than the two reserved ones becomes an attribute to update,
					// in the map's iteration order.
					ConfigurationAttribute newConfigAttr = new ConfigurationAttribute(paramKey, paramValue);
					attrsForUpdate.add(newConfigAttr);
				}
			}

			if (configCategoryId == null)
			{
				throw new ConfigCommandException(new Message(
					MessageId.NO_CATEGORY_ID, 
					Args.with("null")));
			}
			// Only an explicit persistent=true checks the store location, and this happens before
			// any in-memory change is made.
			if ( "Always".equals(persistPolicy) )
			{
				ConfigurationHelper.getInstance().checkPersistentLocation(configCategoryId);
			}
 		}
 		catch (Exception any)
 		{
 			throw new ConfigCommandException(
 				new Message(MessageId.PARSE_ERROR, 
 					Args.with(commandName, params)));
 		}

 		try
 		{
 			// The returned list holds the attributes that were actually applied; makeResponse
 			// compares its size with the requested list to detect a partial failure.
 			ConfigurationAttributeList updatedAttrs = ConfigurationHelper
				.getInstance().updateConfigurationAttributes(
					configCategoryId, attrsForUpdate, persistPolicy);
 			return makeResponse(configCategoryId, attrsForUpdate, updatedAttrs);
 		}
 		catch (Exception e)
 		{
 			// The message carries the failing exception's class name and message, and the original
 			// exception is kept as the cause.
 			Message complaint = new Message(
 				MessageId.CONFIG_COMMAND_FAILED, 
 				Args.with(commandName, e.getClass().getName(), e.getMessage()));
 			throw new ConfigCommandException(complaint, e);
 		}
	}

	/**
	 * Example: three attributes requested and two updated gives a success line listing the two, a
	 * newline, then a failure line listing the third. Zero updated gives only the failure line,
	 * and equal counts give only the success message.
	 */
	private String makeResponse(
		String configCategoryId, 
		ConfigurationAttributeList attrsForUpdate, 
		ConfigurationAttributeList updatedAttrs)
	{
		//assert last update succeeded and updatedAttrs is subset of attrsForUpdate.
		int numForUpdate = attrsForUpdate.size();
		int numUpdated = updatedAttrs.size();

		if ( (numForUpdate != numUpdated) ) //partial failure ...
		{
 			RopeBuffer sb = new RopeBuffer();
 			if ( numUpdated > 0 ) //log updated success attrs.
 			{
 				String goodAttrs = makeResponse(configCategoryId, updatedAttrs, MessageId.ATTRIBUTE_UPDATE_SUCCESSFUL);
 				sb.append(goodAttrs);
 				sb.append("\n");
 			}
 			//log failed attrs.
 			attrsForUpdate.removeAll(updatedAttrs);
 			String failedAttrs = makeResponse(configCategoryId, attrsForUpdate, MessageId.ATTRIBUTE_UPDATE_FAILED);
 			sb.append(failedAttrs);
 			return sb.toString();
		}

		//assert success
		return makeResponse(configCategoryId, updatedAttrs, MessageId.ATTRIBUTE_UPDATE_SUCCESSFUL);
	}

	/**
	 * Each attribute adds " name=value", so lookup=true and main=xxx give " lookup=true main=xxx".
	 * That text and the category id become the message arguments.
	 */
	private String makeResponse(
		String configCategoryId, 
		ConfigurationAttributeList attrs,
		String messageId)
	{
 		RopeBuffer sb = new RopeBuffer();

 		Iterator attrIterator = attrs.iterator();
 		while ( attrIterator.hasNext() )
 		{
 			ConfigurationAttribute anAttr = (ConfigurationAttribute)attrIterator.next();
 			sb.append( " " + anAttr.getName() + "=" + anAttr.getValue() );
 		}
 		Message intlMessage = 
 			new Message( 
 				messageId, 
 				Args.with(
 					sb.toString() , 
 					configCategoryId));
 		return intlMessage.toString();
	}
    
	/**
	 * Both lists hold the same two attributes, so this exercises the all-success path and prints
	 * one success message.
	 */
	public static void main(String[] args)
	{
		ConfigurationAttributeList attrsForUpdate = new ConfigurationAttributeList();
		attrsForUpdate.add( new ConfigurationAttribute("lookup", "true"));
		attrsForUpdate.add( new ConfigurationAttribute("main", "xxx"));
		ConfigurationAttributeList updatedAttrs = new ConfigurationAttributeList();
		updatedAttrs.add( new ConfigurationAttribute("lookup", "true"));
		updatedAttrs.add( new ConfigurationAttribute("main", "xxx"));
		UpdateCategoryConfigCommand cmd = new UpdateCategoryConfigCommand();
		String res = cmd.makeResponse("com.ebay.xxx", attrsForUpdate, updatedAttrs);		
		System.out.println(res);
	}
}
