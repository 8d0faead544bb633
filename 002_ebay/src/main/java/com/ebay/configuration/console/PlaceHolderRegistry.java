/*
 * Keeps a process-wide map from placeholder type names, such as the two constants, to PlaceHolder
 * instances; registering a type again replaces the earlier instance, and an unregistered type
 * looks up as null.
 */
package com.ebay.configuration.console;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlaceHolderRegistry {
	public final static String HEADER_PLACEHOLDER = "HeaderPH";
	public final static String USER_MESSAGE_PLACEHOLDER = "UserMessage";

	private static Map<String, PlaceHolder> s_register = new ConcurrentHashMap<String, PlaceHolder>();
	public static void registerPlaceHolder(String type, PlaceHolder h)
	{
		s_register.put(type, h);
	}
	
	public static PlaceHolder getPlaceHolder(String type)
	{
		return s_register.get(type);
	}
	
	public static void remove(String type)
	{
		if(s_register.containsKey(type)) {
			s_register.remove(type);
		}
	}
	}
