/*
 * Abstract singleton base for the runtime configuration context: on its first call, getInstance
 * creates the implementation class by reflection and then registers three component statuses with
 * Registration, covering initialization timing, JVM system properties and a listing of config
 * directories. Several status values are anonymous objects whose toString reads
 * InitializationStatus or the singleton at display time, so the figures stay current without
 * re-registration. The instance also carries an init success flag, an error message and a
 * configuration-completed flag, which the initialization status reports.
 */
package com.ebay.kernel.configuration;

import com.ebay.kernel.component.ComponentStatus;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.context.RuntimeContext;
import com.ebay.kernel.initialization.InitializationStatus;
import com.ebay.kernel.util.PlatformUtils;
import com.ebay.kernel.util.TimeUtils;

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
 * Singleton which loads the runtime ConfigurationContext
 * implementation and registers the initialization, JVM and
 * config directory component statuses.
 * 
 * 
 */
public abstract class ConfigurationContext
{
   /**
    * Set when the class is initialized; reported as the START_TIME of the initialization
    * component.
    */
   private static final Date s_classLoadTime = new Date();
   //
   // Singleton
   //
   static ConfigurationContext s_Singleton = null;
   
   public abstract String getApplicationId();
   /**
    * Stays true unless an implementation calls setInitSuccess(false).
    */
   private boolean m_initSuccess = true;
   private String m_initErrMsg = null;
   /**
    * Package-private because the anonymous initialization status reads it directly in getStatus.
    */
   boolean m_configurationCompleted = false;
   
    /**
     * Returns with the time that the ConfigurationContext class was loaded
     * into the VM.
     */
   public static Date getClassLoadTime()
   {
      return s_classLoadTime;
   }
   
   /*
    * Get/set initialization success flag
    */
    public boolean getInitSuccess() {
        return m_initSuccess;
    }

    public void setInitSuccess(boolean flg) {
        this.m_initSuccess = flg;
    }

    /*
     * Get/set error message if any
     */
    public String getInitErrMsg() {
        return m_initErrMsg;
    }

    public void setInitErrMsg(String msg) {
        this.m_initErrMsg = msg;
    }
   /**
    * Gets the instance of the singleton ConfigurationContext
    *
    * @return ConfigurationContext implementation
    */
   public static synchronized ConfigurationContext getInstance() throws ConfigurationException 
   {
      // If loading throws, s_Singleton stays null and the next call tries again; if a registration
      // throws, the instance is already set and the registrations are not retried.
      if (s_Singleton == null)
      {
         // Singleton Construction
         s_Singleton = loadConfigurationContext();
         createAndRegisterInitInfoComponentStatus();
         //register JVM info component 
         createAndRegisterJvmInfoComponentStatus();
         
         // Register runtime config directory viewer
         registerConfigViewerComponentStatus();
      }
      return s_Singleton ;
   }
   
   /**
    * Register config directory viewer component status.
    */   
   private static final void registerConfigViewerComponentStatus() {
        ComponentStatus configInfo = new ComponentStatus() {
            public String getName() {
                return "Config Directory Viewer";
            }
    
            public List<Map<String, Object>> getProperties() {
                // Rebuilt on each call, so files added or changed since the last view show up.
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                // Shared across both roots, so a path reachable from both is listed only once.
                List<String> entryList = new ArrayList<String>();
                
                String[] roots = getRootDirs();
                for (int i=0; i<roots.length; i++) {
                    String root = roots[i];
                    traverse(root, entryList, list);
                }

                return list;
            }
            
            private String[] getRootDirs() {
                // Second root depends on the platform; a root that does not exist simply adds no
                // rows.
                String oldKeystoreDir = PlatformUtils.isWindows() ? "C:\\keystores" : "/keystores";
                return new String[]{RuntimeContext.getExternalConfigRoot().getPath(), oldKeystoreDir};
            }
            
            public String getAlias() {
                return "configDirViewer";
            }
    
            public String getStatus() {
                return "created";
            }
        };
        Registration.registerComponent(configInfo);
   }
        
   /**
    * Depth-first walk that adds one row per existing path, a directory before its contents.
    * Example: root /a holding a 12-byte f.txt gives rows {Path=/a, Size=Directory} and
    * {Path=/a/f.txt, Size="12 Bytes", HashValue, LastModified}. A TreeMap keeps each row's keys
    * sorted.
    */
   static void traverse(String entry, List<String> entryList, List<Map<String, Object>> configFilePropList) {
       if (entryList.contains(entry)) {
           return;
       }
       // Recorded before the existence check, so a missing path is also remembered and skipped
       // later.
       entryList.add(entry);
      
       Map<String, Object> configFileProps = new TreeMap<String, Object>();
       File file = new File(entry);
       if (file.exists()) {
           if (file.isDirectory()) {
               configFileProps.put("Path", file.getAbsolutePath());
               // Directories get placeholder values so every row has the same four keys.
               configFileProps.put("Size", "Directory");
               configFileProps.put("HashValue", "");
               configFileProps.put("LastModified", "");
               configFilePropList.add(configFileProps);
               
               File[] subFiles = file.listFiles();
               // listFiles returns null when the directory cannot be read
               if (subFiles != null) {
                   for (int j=0; j<subFiles.length; j++) {
                       traverse(subFiles[j].getAbsolutePath(), entryList, configFilePropList);
                   }
               }
           }
           else {
               configFileProps.put("Path", file.getAbsolutePath());
               configFileProps.put("Size", file.length() + " Bytes");
               // 0 and -1 come back for read failures, as described at hashValueForFileContent.
               configFileProps.put("HashValue", hashValueForFileContent(file));
               configFileProps.put("LastModified", new Date(file.lastModified()));

               configFilePropList.add(configFileProps);
           }
       }
   }
   
   public void configurationCompleted() {
      // Turns the initialization component's status from "NOT LOADED" to "LOADED".
      m_configurationCompleted = true;
   }
   
   public boolean isConfigurationComplete() {
       return m_configurationCompleted;
   }
   
   /**
    * Loads an instance of the runtime ConfigurationContext implementation.
    *
    * @return ConfigurationContext implementation
    * @throws ConfigurationException for any exception that occurs
    *         while creating a ConfigurationContext
    */
   private static final ConfigurationContext loadConfigurationContext() throws ConfigurationException
   {
      try
      {
           // The implementation class must be on the classpath and have an accessible no-argument
           // constructor.
           return (ConfigurationContext) Class.forName("com.ebay.kernel.configuration.rt.ConfigurationContextRt").newInstance();
      }
      catch (Exception e)
      { 
         // Any failure, including a cast to the wrong type, is wrapped with only the exception's
         // class name and message.
         throw new ConfigurationException("Could not load ConfigurationContext class because " + e.getClass().getName() + " : " + e.getMessage());
      }      
   }
   public static final String DEPLOY_UNZIP = "deploymentUnzippingFile";
   public static final String DEPLOY_STOP_SERVER = "deploymentStoppingServer";
   public static final String DEPLOY_INSTALL_JDK_AND_WAS = "deploymentInstallingJdkAndWasCE";
   public static final String DEPLOY_INSTALL_JDK = "deploymentInstallingJDK";
   public static final String DEPLOY_INSTALL_WAS = "deploymentInstallingWasCE";
   public static final String DEPLOY_APP_TO_WAS =  "deploymentDeployingAppToWasCE";
   public static final String START_SERVER_PRE_PROCESSING = "appServerPreProcessing";
   public static final String MODULE_INIT_TIME = "moduleInitTime";
   public static final String TOTAL_POST_INIT_WAIT_TIME = "totalPostInitWaitTime";
   public static final String TOTAL_INIT_TIME = "initTotalTime";
   public static final String DEPLOY_TOTAL_TIME = "deploymentTotalTime";
   public static final String INIT_STEP_NAME = "InitStepName";
   public static final String INIT_STEP_TIME = "InitStepTime";
   public static final String DEPLOY_STEP_NAME = "DeployStepName";
   public static final String DEPLOY_STEP_TIME = "DeployStepTime";
   /**
    * Registered component name; the alias is this class's fully qualified name.
    */
   public static final String COMPONENT_NAME = "Initialization Information";
   public static final String START_TIME = "startTime";
   public static final String INIT_SUCCESS = "initSuccess";
   public static final String ERR_MSG = "errorMessage";
    
   /**
    * Adds one deploy-step row to InitializationStatus with a numbered name, e.g. step 1 gives "1
    * deploymentUnzippingFile". The time is looked up by the unnumbered step name each time the row
    * is shown.
    */
   private static final void registerDeployStepsAndTime(final String stepName, int step) {
       Map<String, Object> prop = new HashMap<String, Object>(2);
       prop.put(DEPLOY_STEP_NAME, step + " " + stepName);
       prop.put(DEPLOY_STEP_TIME, new Object() {
           public String toString() {
               return InitializationStatus.getInstance().getInitStepTime(stepName);
           }
       });
       InitializationStatus.getInstance().addProperty(prop);
   }
   
   private static final void createAndRegisterInitInfoComponentStatus() {
        // Holds one summary map; getProperties hands back this same list each time.
        final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> props = new HashMap<String, Object>();
        // Fixed text taken once, unlike the deferred values below.
        props.put(START_TIME, s_classLoadTime.toString());
        props.put(INIT_SUCCESS, new Object() {                // value is computed each time it is displayed
            public String toString() {
                return String.valueOf(s_Singleton.getInitSuccess());
            }
        });
        props.put(TOTAL_INIT_TIME, new Object() {
            public String toString() {
                return TimeUtils.convertIntoReadableTime(InitializationStatus.getInstance().getInitTotalTime());
            }
        });
        props.put(ERR_MSG, new Object() {
            public String toString() {
                return s_Singleton.getInitErrMsg();
            }
        });
        props.put(DEPLOY_TOTAL_TIME, new Object() {
            public String toString() {
                return TimeUtils.convertIntoReadableTime(InitializationStatus.getInstance().getDeployTotalTime());
            }
        });
        list.add(props);

        // register all steps and time for CE deploy
        registerDeployStepsAndTime(ConfigurationContext.DEPLOY_UNZIP, 1);
        // Deploy steps are numbered 1 to 4 in the order they are added.
        registerDeployStepsAndTime(ConfigurationContext.DEPLOY_STOP_SERVER, 2);
        registerDeployStepsAndTime(ConfigurationContext.DEPLOY_INSTALL_JDK_AND_WAS, 3);
        registerDeployStepsAndTime(ConfigurationContext.DEPLOY_APP_TO_WAS, 4);
        
        // register total CE deploy steps and time
        Map<String, Object> prop = new HashMap<String, Object>(2);
        // The total row carries no number prefix, which sets it apart from the numbered steps.
        prop.put(DEPLOY_STEP_NAME, ConfigurationContext.DEPLOY_TOTAL_TIME);
        prop.put(DEPLOY_STEP_TIME, new Object() {
            public String toString() {
                return InitializationStatus.getInstance().getDeployTotalTime();
            }
        });
        InitializationStatus.getInstance().addProperty(prop);

        // register start server pre processing steps and time
        prop = new HashMap<String, Object>(2);
        // Init rows are numbered 1 to 3, followed by the unnumbered total.
        prop.put(INIT_STEP_NAME, "1 " + ConfigurationContext.START_SERVER_PRE_PROCESSING);
        prop.put(INIT_STEP_TIME, new Object() {
            public String toString() {
                return String.valueOf(InitializationStatus.getInstance().getPreProcessingTime());
            }
        });
        InitializationStatus.getInstance().addProperty(prop);
        
        // register module init time
        prop = new HashMap<String, Object>(2);
        prop.put(INIT_STEP_NAME, "2 " + MODULE_INIT_TIME);
        prop.put(INIT_STEP_TIME, new Object() {
            public String toString() {
                // Derived as total minus pre-processing minus post-init wait; e.g. 10000, 2000 and
                // 3000 give "5000".
                return String.valueOf((InitializationStatus.getInstance().getInitTotalTime()
                                      - InitializationStatus.getInstance().getPreProcessingTime()
                                      - InitializationStatus.getInstance().getPostInitWaitTime()));
            }
        });

        InitializationStatus.getInstance().addProperty(prop);

        // register TOTAL_POST_INIT_WAIT_TIME 
        prop = new HashMap<String, Object>(2);
        prop.put(INIT_STEP_NAME, "3 " + TOTAL_POST_INIT_WAIT_TIME);
        prop.put(INIT_STEP_TIME, new Object() {
            public String toString() {
                return String.valueOf(InitializationStatus.getInstance().getPostInitWaitTime());
            }
        });
        InitializationStatus.getInstance().addProperty(prop);

        // register start server total init time (CE server)
        prop = new HashMap<String, Object>(2);
        prop.put(INIT_STEP_NAME, ConfigurationContext.TOTAL_INIT_TIME);
        prop.put(INIT_STEP_TIME, new Object() {
            public String toString() {
                return String.valueOf(InitializationStatus.getInstance().getInitTotalTime());
            }
        });
        InitializationStatus.getInstance().addProperty(prop);

       // Reports the summary map; the step rows go to InitializationStatus instead.
       ComponentStatus componentStatus = new ComponentStatus()
       {
           public String getName()
           {
               return COMPONENT_NAME;
           }
           
           public List getProperties()
           {
               return list;
           }
           
           public String getStatus()
           {
               // Reads the package-private flag set by configurationCompleted().
               if (s_Singleton.m_configurationCompleted) {
                   return "LOADED";
               }
               else {
                   return "NOT LOADED";
               }
           }
           
           public String getAlias()
           {
               return ConfigurationContext.class.getName();
           }
   
        };
        
        Registration.registerComponent(componentStatus);    

   }
   
   private static final void createAndRegisterJvmInfoComponentStatus()
   {
 		ComponentStatus componentStatus = new ComponentStatus()
       {
    	   public String getName()
    	   {
    		   return "JVM Information";
    	   }
    	   
    	   public List<Map<String,Object>> getProperties()
    	   {
   		      List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
    		      String separator = System.getProperty("path.separator");
    		      // A copy, so the reformatting below does not alter the JVM's own system
    		      // properties.
    		      Map<String,Object> prop = new HashMap<String,Object>((Map) System.getProperties());
    		      String value;
    		      
    		      Iterator<Map.Entry<String,Object>> iter = prop.entrySet().iterator();
    		      while(iter.hasNext())
    		      {
    		         Map.Entry<String,Object> entry = iter.next();
    		         // Each value is cast to String, so every system property value is expected to
    		         // be a String.
    		         value = (String)entry.getValue();
    		         
    		         //for the path related properties like classpath, we need to break the line for display
    		         if(value != null && value.indexOf(separator) != -1 && value.length() >= 50)
    		         {
    		            StringBuilder rb = new StringBuilder();
    		            // StringTokenizer skips empty tokens, so "a::b" becomes "a:\nb:\n".
    		            StringTokenizer st = new StringTokenizer(value, separator);
    		            while(st.hasMoreTokens())
    		            {
    		               rb.append(st.nextToken());
    		               rb.append(separator).append('\n');   //new line
    		            }
    		            // Map.Entry.setValue is not a structural change, so editing entries while
    		            // iterating is allowed.
    		            entry.setValue(rb.toString());
    		         }
    	          }
    		      
    		      list.add(prop);
    		      return list;
    	   }
    	   
    	   public String getStatus()
    	   {
    		   return "created";
    	   }
    	   
    	   public String getAlias()
    	   {
    		   return "jvminformation";
    	   }
       };
       
       Registration.registerComponent(componentStatus); 
   }
   
    /**
     * Reads the file as text in the platform default charset and joins the lines without their
     * terminators. Files that differ only in line breaks therefore hash alike. An empty file gives
     * 0, the same as a file that cannot be opened, and any other read error gives -1.
     */
    private static final int hashValueForFileContent(File file) {
       
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
           
            String line;
            StringBuilder strBuff = new StringBuilder();
           
            line = reader.readLine();
           
            while(line != null) {
                strBuff.append(line);
                line = reader.readLine();
            }
           
            int hashCode = 0;
           
            if (strBuff.length()>0) {
                // String.hashCode of the joined content; the length check keeps an empty file at
                // the initial 0.
                hashCode = strBuff.toString().hashCode();
            }
           
            return hashCode;
        } 
        catch (FileNotFoundException e) {
            return 0;
        } 
        catch (IOException e) {
            return -1;
        }
    }
   
}
