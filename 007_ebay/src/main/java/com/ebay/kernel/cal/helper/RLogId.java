package com.ebay.kernel.cal.helper;

import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionHelper;
import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.context.ServerContext;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.util.FastURLEncoder;
import com.ebay.kernel.util.RopeBuffer;

/**
 * The purpose of this class is to be able to generate
 * reverse lookup keys and log them to CAL.
 */
public class RLogId {
	private static String hostName = null;
	private static String calPoolName = null;
	private static Logger s_logger = null;

	static {
		// cache host name
		try {
			// Host and pool lookups fall back to "Unknown", so a failing lookup never stops this
			// class from loading.
			hostName = ServerContext.getHostName();
		} catch (Exception e) {
			hostName = "Unknown";
		}
		try {
			calPoolName = AppBuildConfig.getInstance().getCalPoolName();
		} catch (Exception e) {
			calPoolName = "Unknown";
		}
	}
	
	/**
	 * The logger is created on first use rather than in the static initializer.
	 */
	private static Logger getLogger()
	{
		if (s_logger == null) {
			s_logger = Logger.getInstance(RLogId.class);
		}
		return s_logger;
	}

	// The following are for CAL logging
	private static final String LOG = "LOG";
	private static final String CLIENT = "ClientCalLogId";
	private static final String SERVER = "ServerCalLogId";
	private static final String ROVER_SERVER = "APIServer";
	private static final String ROVER_CLIENT = "APIClient";
	private static final String STATUS = "0";

	/**
	 * Return RLogId
	 * @param log  Set true to add the time part as "logid" data to the top CAL transaction
	 * @return the obfuscated, URL encoded machine name followed by the hex time
	 */
	public static String getRLogId(boolean log) {
		RopeBuffer machine = new RopeBuffer().append(calPoolName).append("::").append(hostName);
		String cryptedMachineName = Obfuscator.encrypt(machine.toString());
		String encodedMachineName = FastURLEncoder.encode(cryptedMachineName);
		// Milliseconds since the epoch in lowercase hex, for example 1000 becomes "3e8".
		String dateStr = Long.toHexString(System.currentTimeMillis());
		String rLogId = encodedMachineName + "-" + dateStr;
		if (log == true) {
			CalTransaction urlTrans = CalTransactionHelper.getTopTransaction();
			if (urlTrans != null) {
				// Only the time part goes onto the top transaction, not the machine name.
				urlTrans.addData("logid", dateStr);
			}
 		}
		return rLogId;
	}

	/**
	 * Following 2 methods are used to publish CAL transaction Log ID (LID)
	 * to be used for reverse look up.
	 */
	public static void logServerTransactionLogID(String rLogId) {
		if (rLogId != null) {
			CalEvent cServerCalLogID = CalEventFactory.create(CLIENT, ROVER_SERVER, STATUS, rLogId);
			cServerCalLogID.completed();
		}
		else {
			getLogger().log(LogLevel.WARN, "Server rLogId is null");
		}
	}

	public static void logClientTransactionLogID(String rLogId) {
		if (rLogId != null) {
			CalEvent cClientCalLogID = CalEventFactory.create(SERVER, ROVER_CLIENT, STATUS, rLogId);
			cClientCalLogID.completed();
		}
		else {
			getLogger().log(LogLevel.WARN, "Client rLogId is null");
		}
	}
	
	/**
	 * A null id is dropped silently here, while the two methods above log a warning.
	 */
	public static void logTransactionLogID(String rLogId) {
		if (rLogId != null) {
				CalEvent evt = CalEventFactory.create(LOG, "ID", STATUS, rLogId);
				evt.completed();
		}
	}
	 
	/**
	 * Simple implementation to Obfuscate the pool name and the hostname.
	 */
	private static class Obfuscator {

		private static int[] s_xors = {1,2,3,4};

		public static String encrypt(String s) {
			char[] chars = s.toCharArray();

			for (int i = 0; i < chars.length; i++) {
				int k = chars[i];
				// Each char is XORed with 1, 2, 3, 4 in turn by index mod 4, so index 5 uses 2.
				// Running encrypt twice gives back the input.
				int l = k ^ s_xors[i % 4];
				chars[i] = (char)l;
			}

			return new String(chars);
		}
	}
}
