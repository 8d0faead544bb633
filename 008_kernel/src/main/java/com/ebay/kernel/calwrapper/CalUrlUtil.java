/*
 * Builds links into the CAL log viewer for this host, with the pool, the machine name and, outside
 * production and sandbox, the environment as query parameters. getCalUrl assembles the shared
 * base, and the hour and minute variants add time and thread parameters to it. The CAL server's IP
 * address is resolved once and kept in a static field for later calls.
 */
package com.ebay.kernel.calwrapper;

import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.context.ServerContext;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;

/**
 * Utils for CAL Log URL
 */
public class CalUrlUtil {
   /**
    * Resolved IP of the CAL server; set only on a successful lookup and never refreshed, so a
    * later change of calServerName is not picked up.
    */
   private static String s_calServer = null;
   private static Logger s_logger = null;

   private static Logger getLogger() {
      if (s_logger == null) {
         s_logger = Logger.getInstance(CalUrlUtil.class);
      }
      return s_logger;
   }

   public static String getCalUrlForMachine() {
      return getCalUrl("view");
   }

   private static String getCalUrl(String cmd) {
      AppBuildConfig appConfig = AppBuildConfig.getInstance();
      String calServerName = appConfig.getCalServerName();
      
      // A localhost server yields null, which every public method passes on to its caller.
      if ("localhost".equals(calServerName)) {
         return null;
      }

      // dev builds view logs through a different host than the publishing one
      if(appConfig.isDev() && "log-publisher.example".equals(calServerName)) {
          calServerName = "log-viewer.example";
      }		

      String poolEnv = appConfig.getCalLogEnv().toLowerCase();
      String poolName = appConfig.getCalPoolName();

      if (s_calServer == null) {
         try {
            s_calServer = InetAddress.getByName(calServerName).getHostAddress();
         } catch (UnknownHostException e) {
            getLogger().log(LogLevel.ERROR,
                            "Unable to get host name for CAL server " + calServerName + ": " + e.toString(), e);
            // s_calServer stays null here, so the next call retries the lookup.
            return null;
         }
      }      
      String httpPrefix = "http://" + s_calServer + "/cgi/logview" + "?p_cmd=" + cmd
         + "&p_pool=" + poolName + "&" + "p_machine=" + ServerContext.getFullHostName();
      
      // For example, a log env of "QA" gives "&p_env=qasql".
      if (!appConfig.isProduction() && !appConfig.isSandbox()) {
         httpPrefix += "&p_env=" + poolEnv + "sql";
      }

      return httpPrefix;
   }

   /**
    * @param time The time in milliseconds
    * @param calThreadId The CAL thread Id
    * @return The CAl Log URL
    */
   public static String getCalUrlForMinute(long time, long calThreadId) {
      // Whole minutes since the epoch times 60 gives seconds, truncated to the minute: 90500 ms
      // gives 1 minute, then "60".
      long minutes = time / (60L * 1000);
      String minuteStr = Long.toString(minutes * 60L);
      String addUrl = "&p_minute=" + minuteStr;

      String hourUrl = getCalUrlForAnHour(time, calThreadId);
      if (hourUrl == null) {
         return null;
      }
      return hourUrl + addUrl;
   }

   /**
    * @param time The time in milliseconds
    * @param calThreadId The CAL thread Id
    * @return The CAl Log URL
    */
   public static String getCalUrlForAnHour(long time, long calThreadId) {
      String baseCalUrl = getCalUrl("show");
      
      if (baseCalUrl == null) {
         return null;
      }
      
      // Uses the JVM's default time zone, so the year, day and hour fields depend on it.
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time);    

      String threadIdStr = Long.toHexString(calThreadId);

      int year = calendar.get(Calendar.YEAR);
      // Calendar.MONTH counts from zero, hence the +1.
      String monthStr = getTwoDigitNumber(calendar.get(Calendar.MONTH) + 1);
      String dateStr = getTwoDigitNumber(calendar.get(Calendar.DATE));
      String hourStr = getTwoDigitNumber(calendar.get((Calendar.HOUR_OF_DAY)));
      StringBuffer strBuff = new StringBuffer();
      strBuff.append("&p_latest=0&p_year=").append(year).append("&p_month=").append(monthStr);
      strBuff.append("&p_day=").append(dateStr).append("&p_hour=").append(hourStr);
      strBuff.append("&p_thread=0x").append(threadIdStr);
      strBuff.append("&p_indent=1");

      return baseCalUrl + strBuff.toString();
   }

   /**
    * Pads only 0 to 9, so 7 becomes "07" and 12 stays "12".
    */
   private static String getTwoDigitNumber(int number) {
      if (number >= 0 && number <= 9)
         return "0" + number;
      else
         return Integer.toString(number);
   }
}
