/*
 * Clears the shared CPU time counters when the reset property changes, or when the window size
 * changes, so windows collected under the old size are discarded.
 */
package com.ebay.kernel.perfmon;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class JctConfigListener implements PropertyChangeListener
{

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        BeanPropertyInfo propertyInfo = BaseConfigBean.getBeanPropertyInfo(evt);
        if (propertyInfo == JavaCpuTimeConfigBean.RESET_JCT) {
            JavaCpuTimeCounters.getInstance().clear();
        } else if (propertyInfo == JavaCpuTimeConfigBean.JCT_WINDOW_SIZE) {
        	// Compares the unboxed values, so a window-size event whose new value equals the old
        	// one leaves the counters intact.
        	if (((Integer)evt.getNewValue()).intValue() != ((Integer)evt.getOldValue()).intValue()) {
                JavaCpuTimeCounters.getInstance().clear();        		
        	}
        }
    }

}
