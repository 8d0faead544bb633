package com.ebay.kernel.configuration.configcommand.rt;

import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.timer.TimerNotification;

/**
 * This class provides a notification filter for timer events
 * to prevent irrelevant timer notifications from being
 * dispatched to handleNotification
 *
 * @see NotificationFilter
 */
public class ConfigCommandTimerFilter implements NotificationFilter
{
	private Integer m_identifier;
	private String m_notificationType;
	
	/**
	 * NotificationFilter is Serializable, so the filter keeps a fixed serial version.
	 */
	private static final long serialVersionUID = -4844936956295566736L;

	/**
     * Create an instance of the ConfigCommandTimerFilter
     *
     * @param theId timer event identifier passed by the timer event
     * @param theNotificationType notification type to accept
     */
    public ConfigCommandTimerFilter(Integer theId, String theNotificationType)
    {
    	m_notificationType = theNotificationType;
    	m_identifier = theId;
    }
    
    
	@Override
	public boolean isNotificationEnabled(Notification notif)
	{
		
		if(notif != null){
			
			// Accepts only TimerNotifications whose type matches and whose ID equals the one given
			// at construction. Everything else, including null, is rejected.
			if(notif.getType().equals(m_notificationType) && 
					notif instanceof TimerNotification){
				TimerNotification timerNotif = (TimerNotification) notif;
				if(timerNotif != null && 
						timerNotif.getNotificationID().equals(m_identifier)){
					return true;
				}
			}
		}
		return false;
	}

}
