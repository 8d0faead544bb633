package com.ebay.kernel.configuration;

import com.ebay.kernel.component.ComponentStatus;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.context.RuntimeContext;
import com.ebay.kernel.initialization.InitializationStatus;
import com.ebay.kernel.util.PlatformUtils;
import com.ebay.kernel.util.RopeBuffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * This class represents the common interface to the various implementations
 * of this interface. The singleton instance is loaded from the classpath by
 * {@link #getInstance()}.
 */
public abstract class ConfigurationContext {
	
	/* load time of ConfigurationContext */
	private static final Date s_classLoadTime = new Date();

	/**
	 * Set once by getInstance. The registered components read it lazily, when their properties are
	 * displayed.
	 */
	static ConfigurationContext s_Singleton;


	/** unzip deployed application file*/
	public static final String DEPLOY_UNZIP = "deploymentUnzippingFile";
	/** stop server where application gets deployed*/
	public static final String DEPLOY_STOP_SERVER = "deploymentStoppingServer";
	/** install both JDK and was*/
	public static final String DEPLOY_INSTALL_JDK_AND_WAS = "deploymentInstallingJdkAndWasCE";
	/** only install JDK for was*/
	public static final String DEPLOY_INSTALL_JDK = "deploymentInstallingJDK";
	/** only install was*/
	public static final String DEPLOY_INSTALL_WAS = "deploymentInstallingWasCE";
	/** deploy application to was*/
	public static final String DEPLOY_APP_TO_WAS =
		"deploymentDeployingAppToWasCE";

	/** pre-processing step of the app server start */
	public static final String START_SERVER_PRE_PROCESSING =
		"appServerPreProcessing";
	/** module initialization time */
	public static final String MODULE_INIT_TIME = "moduleInitTime";
	/** total post-initialization wait time */
	public static final String TOTAL_POST_INIT_WAIT_TIME =
		"totalPostInitWaitTime";
	/** The total time for the platform framework initialization */
	public static final String TOTAL_INIT_TIME = "initTotalTime";
	/** The total deploy time */
	public static final String DEPLOY_TOTAL_TIME = "deploymentTotalTime";

	/** init steps*/
	public static final String INIT_STEP_NAME = "InitStepName";
	/** the time for each step*/
	public static final String INIT_STEP_TIME = "InitStepTime";
	/** deploy steps*/
	public static final String DEPLOY_STEP_NAME = "DeployStepName";
	/** the time for each step*/
	public static final String DEPLOY_STEP_TIME = "DeployStepTime";

	/** component name for init/deploy server status*/
	public static final String COMPONENT_NAME = "Initialization Information";

	/** start time */
	public static final String START_TIME = "startTime";
	/** initialization status*/
	public static final String INIT_SUCCESS = "initSuccess";
	/** error message if any*/
	public static final String ERR_MSG = "errorMessage";

	/**
	 * Reported as success until setInitSuccess(false) is called.
	 */
	private boolean m_initSuccess = true;
	private String m_initErrMsg = null;

	/**
	 * Only configurationCompleted sets this, and nothing resets it.
	 */
	boolean m_configurationCompleted = false;


	/**
	 * get class load time
	 *
	 * @return class load time
	 */
	public static Date getClassLoadTime() {
		return s_classLoadTime;
	}


	/**
	 * get initial success value
	 *
	 * @return success value
	 */
	public boolean getInitSuccess() {
		return m_initSuccess;
	}

	/**
	 * set initial success
	 *
	 * @param flg boolean success flag
	 */
	public void setInitSuccess(boolean flg) {
		m_initSuccess = flg;
	}

	/**
	 * get error message
	 *
	 * @return error message
	 */
	public String getInitErrMsg() {
		return m_initErrMsg;
	}

	/**
	 * set error message
	 *
	 * @param msg Message string
	 */
	public void setInitErrMsg(String msg) {
		m_initErrMsg = msg;
	}


	/**
	 * Get the name of the application for which this ConfigurationContext is providing access to configuration
	 *
	 * @return The application name
	 */
    public abstract String getApplicationId();


    /**
	 * This method loads an instance of configuration context from the classpath. If an appropriate
	 * instance does not exist then the call to this function will fail.
	 *
	 * @exception ConfigurationException This exception is thrown when this method determines
	 *            that the required configuration information is not available.
	 */
	public static synchronized ConfigurationContext getInstance() throws ConfigurationException {

		// Components are registered only when the singleton is first created. If loading throws,
		// nothing is registered and the next call retries.
		if (s_Singleton == null)
		{
			// Assigned before the registrations, so their lazily evaluated values find a non-null
			// singleton.
			s_Singleton = loadConfigurationContext();
			/* register a component to show initialization Information */
			createAndRegisterInitInfoComponentStatus();
			/* register a component to show jvm Information */
			createAndRegisterJvmInfoComponentStatus();

			registerConfigViewerComponentStatus();
		}

		return s_Singleton;
	}

	/**
	 * Creates and registers a {@link com.ebay.kernel.component.ComponentStatus ComponentStatus}
	 * to view the configuration files found on disk.
	 */
	private static void registerConfigViewerComponentStatus() {
		ComponentStatus configInfo = new ComponentStatus() {
			public String getName() {
				return "Config Directory Viewer";
			}

			public List<Map<String, Object>> getProperties() {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

				List<String> entryList = new ArrayList<String>();
				// Each call rescans the roots from disk. A root seen twice is listed once, because
				// entryList records visited paths.
				String[] roots = getRootDirs();
				for ( int i = 0; i < roots.length; i++ ) {
					String root = roots[ i ];
					traverse( root, entryList, list );
				}

				return list;
			}

			private String[] getRootDirs() {
				String oldKeystoreDir = PlatformUtils.isWindows()
						? "C:\\keystores"
						: "/keystores";
				return new String[]{ RuntimeContext.getExternalConfigRoot().getPath(), oldKeystoreDir };
			}

			public String getAlias() {
				return "configDirViewer";
			}

			public String getStatus() {
				return "created";
			}
		};
		Registration.registerComponent( configInfo );
	}

	/**
	 * A missing path adds no row. A directory row comes before its contents, and a null listFiles
	 * result skips the children.
	 */
	static void traverse( String entry, List<String> entryList, List<Map<String, Object>> configFilePropList ) {
		//to make sure traverse only once since there is same root dir in different configuraion
		if ( entryList.contains( entry ) ) return;
		entryList.add( entry );
		// TreeMap keeps keys sorted: HashValue, LastModified, Path, Size.
		Map<String, Object> configFileProps = new TreeMap<String, Object>();
		File file = new File( entry );
		if ( file.exists() ) {
			if ( file.isDirectory() ) {
				configFileProps.put( "Path", file.getAbsolutePath() );
				configFileProps.put( "Size", "Directory" );
				configFileProps.put( "HashValue", "" );
				configFileProps.put( "LastModified", "" );
				configFilePropList.add( configFileProps );
				File[] subFiles = file.listFiles();
				if ( subFiles != null ) {
					for ( int j = 0; j < subFiles.length; j++ ) {
						traverse( subFiles[ j ].getAbsolutePath(), entryList, configFilePropList );
					}
				}
			} else {
				configFileProps.put( "Path", file.getAbsolutePath() );
				// A 1024-byte file shows as "1024 Bytes".
				configFileProps.put( "Size", file.length() + " Bytes" );
				configFileProps.put( "HashValue", hashValueForFileContent( file ) );
				configFileProps.put( "LastModified", new Date( file.lastModified() ) );
				configFilePropList.add( configFileProps );
			}


		}
	}

	/**
	 * This method must be called from within ConfigurationContext itself to denote that
	 * configuration is completed/acquired.
	 *
	 * It must only be called once in the life time of ConfigurationContext
	 */
	public void configurationCompleted()
	{
		// Nothing prevents repeat calls; they simply leave the flag true.
		m_configurationCompleted = true;
	}

	/**
	 * Tells whether configuration has been completed/acquired.
	 *
	 * @return true once {@link #configurationCompleted()} has been called
	 */
	public  boolean isConfigurationComplete()
	{
		return m_configurationCompleted;
	}


	/**
	 * This method loads a configuration context.
	 * @exception ConfigurationException
	 */
	private static ConfigurationContext loadConfigurationContext() throws ConfigurationException {

		try
		{
			// Loaded by name, so the class needs an accessible no-arg constructor. Any Exception,
			// including a throwing constructor, becomes a ConfigurationException carrying only the
			// message text.
			return (ConfigurationContext)Class.forName("com.ebay.kernel.configuration.rt.ConfigurationContextRt").newInstance();
		}
		catch (Exception e)
		{
			throw new ConfigurationException("Could not load ConfigurationContext class because " + e.getClass().getName() + " : " + e.getMessage());
		}
	}

	/**
	 * register the deploy step and each step's deploy time.
	 *
	 * @param stepName String step name
	 * @param step step number
	 */
	private static void registerDeployStepsAndTime(final String stepName, int step) {
		// The step number prefixes the name, e.g. step 3 gives "3
		// deploymentInstallingJdkAndWasCE".
		Map<String, Object> prop = new HashMap<String, Object>(2);
		prop.put(
			DEPLOY_STEP_NAME,
			new StringBuilder( String.valueOf( step  ) ).append( " " ).append( stepName ).toString() );
		// Time values are objects whose toString queries InitializationStatus, so the display
		// shows the current time, not the time at registration.
		prop.put(DEPLOY_STEP_TIME, new Object() {
			public String toString() {
				return InitializationStatus.getInstance().getInitStepTime(stepName);
			}
		});
		InitializationStatus.getInstance().addProperty(prop);
	}


	/**
	 * Create and register jvm initialization status componet.
	 */
	private static void createAndRegisterInitInfoComponentStatus() {

		// A single map, reused by every getProperties call.
		final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> props = new HashMap<String, Object>();
		/* add property, first is class load time */
		props.put(START_TIME, s_classLoadTime.toString());
		props.put(INIT_SUCCESS, new Object() {
			public String toString() {
				return s_Singleton.getInitSuccess() ? "true" : "false";
			}
		});
		props.put(TOTAL_INIT_TIME, new Object() {
			public String toString() {
				return
					new StringBuilder( String.valueOf( InitializationStatus.getInstance().getInitTotalTime() ) )
						.append( " ms" )
						.toString();
			}
		});
		props.put(ERR_MSG, new Object() {
			public String toString() {
				return s_Singleton.getInitErrMsg();
			}
		});

		// "N/A" passes through as is; otherwise " ms" is appended, e.g. "1200 ms".
		props.put(DEPLOY_TOTAL_TIME, new Object() {
			public String toString() {
				String time = InitializationStatus.getInstance().getDeployTotalTime() ;
				if (time.equalsIgnoreCase("N/A")) return time;
				return new StringBuilder( String.valueOf( time ) ).append( " ms" ).toString();
			}
		});

		list.add(props);

		registerDeployStepsAndTime(DEPLOY_UNZIP, 1);
		registerDeployStepsAndTime(DEPLOY_STOP_SERVER, 2);
		registerDeployStepsAndTime(DEPLOY_INSTALL_JDK_AND_WAS, 3);
		registerDeployStepsAndTime(DEPLOY_APP_TO_WAS, 4);

		Map<String, Object> prop = new HashMap<String, Object>(2);
		prop.put(DEPLOY_STEP_NAME, DEPLOY_TOTAL_TIME);
		prop.put(DEPLOY_STEP_TIME, new Object() {
			public String toString() {
				return String.valueOf(InitializationStatus.getInstance().getDeployTotalTime());
			}
		});
		InitializationStatus.getInstance().addProperty(prop);

		prop = new HashMap<String, Object>(2);
		prop.put(
			INIT_STEP_NAME,
			new StringBuilder( "1 " ).append( START_SERVER_PRE_PROCESSING ).toString() );
		prop.put(INIT_STEP_TIME, new Object() {
			public String toString() {
				return
					String.valueOf(
						InitializationStatus.getInstance().getPreProcessingTime());
			}
		});
		InitializationStatus.getInstance().addProperty(prop);

		prop = new HashMap<String, Object>(2);
		prop.put(
			INIT_STEP_NAME,
			new StringBuilder( "2 " ).append( MODULE_INIT_TIME ).toString() );
		prop.put(INIT_STEP_TIME, new Object() {
			public String toString() {
				// Module time is derived: total 9000 minus pre-processing 1500 minus post-init
				// wait 2500 gives 5000.
				return
					String.valueOf(
						InitializationStatus.getInstance().getInitTotalTime() -
							InitializationStatus.getInstance().getPreProcessingTime() -
								InitializationStatus.getInstance().getPostInitWaitTime());
			}
		});
		InitializationStatus.getInstance().addProperty(prop);

		prop = new HashMap<String, Object>(2);
		prop.put(
			INIT_STEP_NAME,
			new StringBuilder( "3 " ).append( TOTAL_POST_INIT_WAIT_TIME ).toString() );
		prop.put(INIT_STEP_TIME, new Object() {
			public String toString() {
				return
					String.valueOf(
						InitializationStatus.getInstance().getPostInitWaitTime());
			}
		});
		InitializationStatus.getInstance().addProperty(prop);

		prop = new HashMap<String, Object>(2);
		prop.put(INIT_STEP_NAME, TOTAL_INIT_TIME);
		prop.put(INIT_STEP_TIME, new Object() {
			public String toString() {
				return String.valueOf(InitializationStatus.getInstance().getInitTotalTime());
			}
		});
		InitializationStatus.getInstance().addProperty(prop);

		ComponentStatus componentStatus = new ComponentStatus() {
			public String getName() {
				return COMPONENT_NAME;
			}

			public List getProperties() {
				return list;
			}

			public String getStatus() {
				return s_Singleton.m_configurationCompleted ? "LOADED" : "NOT LOADED";
			}

			public String getAlias() {
				// The alias is the fully qualified name of ConfigurationContext.
				return ConfigurationContext.class.getName();
			}
		};
		Registration.registerComponent(componentStatus);
	}


	/**
	 * Create and register jvm information componet.
	 */
	private static void createAndRegisterJvmInfoComponentStatus() {
		ComponentStatus componentStatus = new ComponentStatus() {

			public String getName() {
				return "JVM Information";
			}

			public List<Map<String, Object>> getProperties() {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				String separator = System.getProperty( "path.separator" );
				// Works on a copy, so reformatting never alters the real system properties.
				Map<String, Object> prop = new HashMap<String, Object>( ( Map ) System.getProperties() );
				Iterator<Map.Entry<String, Object>> iter = prop.entrySet().iterator();
				while ( iter.hasNext() ) {
					Map.Entry<String, Object> entry = iter.next();
					String value = ( String ) entry.getValue();
					// Only values of 50 or more characters that contain the separator are
					// reformatted. Each element is followed by the separator and a newline, e.g.
					// "a:b" becomes "a:\nb:\n".
					if ( value != null && value.indexOf( separator ) != -1 && value.length() >= 50 ) {
						RopeBuffer rb = new RopeBuffer();
						StringTokenizer st = new StringTokenizer( value, separator );
						while ( st.hasMoreTokens() ) {
							rb.append( st.nextToken() );
							rb.append( new StringBuilder( String.valueOf( separator ) ).append( "\n" ).toString() );
						}
						entry.setValue( rb.toString() );
					}

				}
				list.add( prop );
				return list;
			}

			public String getStatus() {
				return "created";
			}

			public String getAlias() {
				return "jvminformation";
			}
		};
		Registration.registerComponent( componentStatus );
	}

	/**
	 * Lines are joined without terminators, so "ab\n" and "a\nb" hash the same. An empty or
	 * missing file gives 0, another read error gives -1.
	 */
	private static int hashValueForFileContent( File file ) {
		// try-with-resources closes the reader on every path.
		try ( BufferedReader reader = new BufferedReader( new FileReader( file ) ) ) {
			String str = reader.readLine();
			StringBuffer strBuff = new StringBuffer();
			while ( str != null ) {
				strBuff.append( str );
				str = reader.readLine();
			}
			int hashCode = 0 ;
			if ( strBuff.length() > 0 ) {
				hashCode = strBuff.toString().hashCode();
			}
			return hashCode;
		} catch ( FileNotFoundException e ) {
			return 0;
		} catch ( IOException e ) {
			return -1;
		}

	}
}
