package com.ebay.kernel.service.invocation.client.sendmail;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

/**
 * Configuration bean holding the directories used for sendmail queue files.
 */
public class SendMailSvcInvocationClientConfig extends BaseConfigBean {

	/* Serial VersionID - Do NOT Change this ID Unless You Are Fully Aware of
	                      How Changing The ID Affects The Upward Compatibility.*/
	private static final long serialVersionUID = 578406301339525492L;

	/**
	 * @param category the configuration category
	 * @param fileDirs comma delimited list of queue file directories
	 */
	public SendMailSvcInvocationClientConfig(BeanConfigCategoryInfo category, String fileDirs) {
		// The value is set before init, and before the veto listener exists, so the constructor
		// value is not checked by validateDirs.
		m_fileDirs = fileDirs;
		init(category, true);

		addVetoableChangeListener(FILE_DIRS, 
                new VetoableChangeListener() {
                public void vetoableChange(PropertyChangeEvent evt)
                throws PropertyVetoException{
                	String newDirValue = (String) evt.getNewValue();
                	
                	try {
						// Any validation failure turns into a veto, so the old directory list
						// stays in effect.
						DirectoryUtility.validateDirs(newDirValue);
	                } catch (Exception e) {
	                	throw new PropertyVetoException(e.toString(), evt);
	                }
                }
        });

	}	

	private String m_fileDirs = "";

	// Property Names used in property change/veto listener --
	public static final BeanPropertyInfo FILE_DIRS = createBeanPropertyInfo("m_fileDirs", "FileDirs", true);

	/**@return Comma delimited list with local or fully-qualified paths for directory to put queue files.*/
	public String getFileDirs() {
		return m_fileDirs;
	}


	/**@param fileDirs Comma delimited list with local or fully-qualified paths for directory to put queue files.*/
	public void setFileDirs(String fileDirs) {
		// Goes through changeProperty so that the veto listener registered in the constructor can
		// reject the new list.
		changeProperty(FILE_DIRS, this.m_fileDirs, fileDirs);
	}
}
