package com.ebay.kernel.calwrapper;

import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.context.ServerContext;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;

/**
 * Helper class to produce CAL URLs for a machine-specific pool (for DEV)
 *
 */
public class CalUrlUtil {

    /**
     * The resolved address is cached after the first successful lookup and reused for every later
     * URL, even if the server name changes.
     */
    private static String s_calServer = null;
    private static Logger s_logger = null;

    /**
     * Lazy initialisation without synchronisation; concurrent first calls may each create a
     * logger.
     */
    private static Logger getLogger() {
        if (s_logger == null) {
            s_logger = Logger.getInstance(CalUrlUtil.class);
            }
            return s_logger;
        }

	/**
	 * @return a CAL URL for the most recent CAL output at the current machine.
	 */
	public static String getCalUrlForMachine()
	{
        return getCalUrl("view");
	}


    private static String getCalUrl(String cmd)
    {
        AppBuildConfig appConfig = AppBuildConfig.getInstance();

        // If the CAL server is localhost we have no point in linking URL
        String calServerName = appConfig.getCalServerName();
        // A localhost CAL server gives no useful view link, so null is returned.
        if ("localhost".equals(calServerName)) {
                return null;
            }
        // In dev the publishing server name is swapped for the viewing server before resolving.
        if (appConfig.isDev() && "pubserver.corp.example".equals(calServerName)) {
                    calServerName = "viewserver.corp.example";
                }
        String poolEnv = appConfig.getCalLogEnv().toLowerCase();
        String poolName  = appConfig.getCalPoolName();

        if(s_calServer == null)
        {
        try {
                s_calServer = InetAddress.getByName(calServerName).getHostAddress();
            } catch (UnknownHostException e) {
                getLogger().log(LogLevel.ERROR, "Unable to get host name for CAL server "
            + calServerName + ": " + e.toString(), e);
            // A failed lookup returns null and is not cached, so the next call tries again.
            return null;
        }
        }

        String httpPrefix =
            "http://" + s_calServer + "/cgi/logview?p_cmd="+cmd+"&p_pool=" + poolName + "&p_machine=" +
             ServerContext.getFullHostName();

        // Outside production and sandbox the environment is added with a "sql" suffix; e.g. env
        // "QA" gives "p_env=qasql".
        if (!appConfig.isProduction() && ! appConfig.isSandbox()) {
            httpPrefix += "&p_env=" + poolEnv + "sql";
        }
        return httpPrefix;
    }

	/**
	 * Return a CAL URL (for viewing) around the given time on the given
	 * thread id, narrowed to a minute.
	 *
	 * @param time the timestamp of the desired viewing minute
	 * @param calThreadId CAL's HttpRequestHandler thread id (different from Java's thread id).
	 *
	 * @return a CAL URL for the given minute
	 */
	public static String getCalUrlForMinute(long time, long calThreadId)
	{
        // Integer division truncates to the start of the minute, expressed in seconds; e.g. 125000
        // ms gives minute 2, then "120".
        long minutes = time / 60000;
        String minuteStr = Long.toString(minutes * 60);
		String addUrl = "&p_minute=" + minuteStr;
		return getCalUrlForAnHour(time, calThreadId) + addUrl;
	}

	/**
	 * Return a CAL URL (for viewing) around the given time on the given
	 * thread id, covering the hour of that time.
	 *
	 * @param time the timestamp of the desired viewing hour.
	 * @param calThreadId CAL's HttpRequestHandler thread id (different from Java's thread id).
	 *
	 * @return a CAL URL for the given hour
	 */
	public static String getCalUrlForAnHour(long time, long calThreadId)
	{
		String baseCalUrl = getCalUrl("show");
		// Null propagates when no base URL can be built.
		if( baseCalUrl == null)
			return null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// The thread id is sent in hex after a "0x" prefix; e.g. 255 gives "0xff".
		String threadIdStr = Long.toHexString(calThreadId);
		int year = calendar.get(Calendar.YEAR);
		//month starts from 0, so need to plus 1
        String monthStr = getTwoDigitNumber(calendar.get(Calendar.MONTH) + 1);
		String dateStr  = getTwoDigitNumber(calendar.get(Calendar.DAY_OF_MONTH));
		String hourStr  = getTwoDigitNumber(calendar.get(Calendar.HOUR_OF_DAY));
		StringBuilder strBuff = new StringBuilder(baseCalUrl);
		strBuff.append("&p_latest=0&p_year=").append(year).append("&p_month=").append(monthStr);
		strBuff.append("&p_day=").append(dateStr).append("&p_hour=").append(hourStr);
		strBuff.append("&p_thread=0x").append(threadIdStr).append("&p_indent=1");
		return strBuff.toString();
	}


	/**
	 * @param value a number, such as a month, day or hour
	 *
	 * @return two digit format of the above number, i.e., result is 3-->03
	 */
	private static String getTwoDigitNumber(int value) {
	    // Only 0 to 9 are padded; negative or larger values are returned unchanged.
	    if (value >= 0 && value <= 9) {
	        return "0" + value;
	    }
	    return Integer.toString(value);
	}
}
