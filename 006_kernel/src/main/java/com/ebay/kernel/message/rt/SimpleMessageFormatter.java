package com.ebay.kernel.message.rt;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.message.Message;
import com.ebay.kernel.message.MessageFormatter;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resolves {@link Message} to a text usable in <code>Logger</code> and other areas of this framework. 
 * This implementation leverages <code>java.text.MessageFormat</code> in order to ensure a proper
 * variable substitution.
 */
public final class SimpleMessageFormatter implements MessageFormatter {

	private static final String RESOURCE_BUNDLE_NAME = "MessageText";
	private static final String BASE_RESOURCE_BUNDLE_NAME = "BaseMessageText";
	private static final String PACKAGE_NAME = "com.ebay.kernel.message";

	private static SimpleMessageFormatter m_instance = new SimpleMessageFormatter();

	private Locale m_locale = Locale.getDefault();

	// Logger is constructed lazily
	private static Logger s_logger = null;

	/**
	 * Get the logger to log any messages
	 */
	private static Logger getLogger() {
		if (s_logger == null) {
			s_logger = Logger.getInstance(SimpleMessageFormatter.class);
		}

		return s_logger;
	}

	public static SimpleMessageFormatter getInstance() {
		return m_instance;
	}

	public String getText(Message msg) {
		return getText(msg, m_locale);
	}

	public String getText(Message msg, Locale locale) {
		String msgText;
		if (msg == null)
			return "";
		// Falls back to the default locale captured when this formatter was created, not the
		// current JVM default.
		if (locale == null)
			locale = m_locale;

		// examine the id
		String id = msg.getId();
		// Everything before the last dot names the package, and the full id is the key. For
		// "a.b.Err", key "a.b.Err" is looked up in bundle "a.b.MessageText". Ids under
		// com.ebay.kernel.message use BaseMessageText instead.
		String pkgName = getPackageName(id);
		String resourceBundleName = getBundleName(pkgName);

		try {
			ResourceBundle rb =
				ResourceBundle.getBundle(pkgName + "." + resourceBundleName,
						locale);
			String formatString = rb.getString(id);

			Object[] params = msg.getParameters();

			if (params != null && params.length > 0) {
				// With parameters, MessageFormat treats braces and single quotes specially.
				// Without them the text is returned as stored, so "{0}" or doubled quotes appear
				// unprocessed.
				msgText = MessageFormat.format(formatString, params);
			} else {
				msgText = formatString;
			}
		} catch (MissingResourceException mre) {
			// couldn't obtain a message bundle. Log this as ERROR here...
			// Error: let the programmer know that his Message needs a look up!
			getLogger()
					.log(
							LogLevel.ERROR,
							"The message you created cannot be resolved to a MessageText. Possibly misused Message.<init>. "
									+ "Your messageId '"
									+ id
									+ "', bundle "
									+ resourceBundleName
									+ ", "
									+ "package "
									+ pkgName + ", locale " + locale
									+ ", exception message '" + mre + "'", false);
			// Lookup and formatting failures are logged and the raw id returned, so callers get
			// text instead of an exception.
			msgText = msg.getId();
		} catch (Exception e) {
			getLogger().log(LogLevel.ERROR, e);
			msgText = msg.getId();
		}

		return msgText;
	}

	/**
	 * Get the package name from the given message ID
	 * 
	 * @return String - packageName
	 */
	public String getPackageName(String msgId) {
		String packageName = "";
		if (msgId == null) {
			return packageName;
		}
		int lastIndex = msgId.lastIndexOf(".");
		if (lastIndex >= 0) {
			// keep everything before the last ".";
			packageName = msgId.substring(0, lastIndex);
		}
		return packageName;
	}

	private String getBundleName(String pkgName) {
		return pkgName.equalsIgnoreCase(PACKAGE_NAME) ? BASE_RESOURCE_BUNDLE_NAME
				: RESOURCE_BUNDLE_NAME;
	}
}
