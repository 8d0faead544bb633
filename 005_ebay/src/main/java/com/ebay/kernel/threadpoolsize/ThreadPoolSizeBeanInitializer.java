/*
 * Waits 90000 ms, then starts the thread-pool bean variant that matches the detected container
 * type: WAS_CE starts WASCEThreadPoolSizeBean and GERONIMO_V3 starts G3ThreadPoolSizeBean. Any
 * other type only logs a warning, and no bean is created.
 */
package com.ebay.kernel.threadpoolsize;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.schedulednotify.ScheduledNotificationListener;
import com.ebay.kernel.schedulednotify.ScheduledNotificationManager;
import com.ebay.kernel.vendor.ContainerTypeEnum;

public final class ThreadPoolSizeBeanInitializer {

	/**
   * Schedules creation of the ThreadPoolSize config bean for the detected container type.
   */
  public static void defferedInitialize() {
    ScheduledNotificationManager instance = ScheduledNotificationManager.getDefaultInstance();
    instance.schedule(90000L, new ScheduledNotificationListener() {
    	@Override
    	public void alarm(Object data) {
  			// The container type is read when the alarm fires, not when the task is scheduled.
  			if (ContainerTypeEnum.getDetectedContainerType() == ContainerTypeEnum.WAS_CE) {
	        WASCEThreadPoolSizeBean.init();
  			}
  			else if (ContainerTypeEnum.getDetectedContainerType() == ContainerTypeEnum.GERONIMO_V3) {
	        G3ThreadPoolSizeBean.init();
  			}
  			else {
  			  Logger.getInstance(ThreadPoolSizeBeanInitializer.class).log(LogLevel.WARN,
  			      "Unsupported Container Type! ThreadPoolSize Config Bean will not be created");
  			}
    	}
    }, null, "Deffered initialize");

  }
}
