package com.ebay.kernel.gzip;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.initialization.BaseInitializable;
import com.ebay.kernel.initialization.Initializable;
import com.ebay.kernel.initialization.InitializationContext;
import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

/**
 * The ConfigurableGzipBean class provides a user-modifiable property a.k.a the compression level
 * for gzip.  It is registered in the configuration category 'ebay.gzip.ConfigurableGzipBean'.
 */
public class ConfigurableGzipBean extends BaseConfigBean {


   private static final long serialVersionUID = -6748874332857716513L;

   /**
    * The configuration category by which the bean is registered
    */
   private static final String CONFIG_CATEGORY_ID = "ebay.gzip.ConfigurableGzipBean";
   /**
    * The bean's attribute name as it appears in the configuration panel
    */
   private static final String ATTRIBUTE_NAME = "GzipLevel";  
   
   /**
    * The singleton instance of the bean.  Although Java serialization is theoretically
    * possible, accessing the instance member is the preferred access to the class.
    */ 
   private static volatile ConfigurableGzipBean s_instance;
   
   /**
    * The listener for the GZIP_LEVEL property. Needed so that
    * later on it can be removed if needed.
    */
   private static volatile GzipLevelListner s_listener;  
   
   /**
    * The integer compression level used by a gzip output stream.
    */
   private int m_gzipLevel = java.util.zip.Deflater.DEFAULT_COMPRESSION;
   
   
   /**
    * The BeanProperyInfo object that refers to the GZIP_LEVEL property.
    */
   public static final BeanPropertyInfo GZIP_LEVEL =
      createBeanPropertyInfo(
            "m_gzipLevel",
        ATTRIBUTE_NAME,
            true );
   
   /**
    * private constructor.
    */
   private ConfigurableGzipBean(BeanConfigCategoryInfo category) {
      super();
     init(category, false);
      
   }
   
   /**
    * @return the GZIP compression level (from 1 (BEST_SPEED) to 9(BEST_COMPRESSION)
    * or -1 for defaults).
    */
   public int getCompressionLevel() {
      return m_gzipLevel;
   }
   
   /**
    * ensures that the newly set compressionLevel is between -1 and 9 and stores it in
    * the internal member variable.
    * @param compressionLevel the new compression level for a gzip output stream
    */
   public void setCompressionLevel(int compressionLevel) {
      // The vetoable listener runs during this change and can reject the value by throwing
      // PropertyVetoException; the stored value then stays unchanged.
      changeProperty(GZIP_LEVEL, m_gzipLevel, compressionLevel);
   }
   
   
   /**
    * Obtains the singleton bean instance and registers the listener
    * for the GZIP_LEVEL property.
    */
   private static void init() {
      
      // s_instance may be cleared by the initializable's shutdown, but BeanHolder keeps the same
      // bean, so re-init reattaches to that one object.
      if(s_instance == null) {
         s_instance = ConfigurableGzipBean.BeanHolder.getInstance();
      }
      
      // The listener is created and attached only once; shutdown() must null it for a later init()
      // to attach a new one.
      if (s_listener == null) {
      s_listener = new GzipLevelListner();
      
      s_instance.addVetoableChangeListener( GZIP_LEVEL, s_listener);
   }
      
     
      
   }
   
   /**
    * Removes the vetoable changed listener for the bean...
    */
   private static void shutdown() {
      if (s_listener == null) {
         return;
      }
      
      // Relies on s_instance still being set; the initializable's shutdown calls this before
      // nulling s_instance for that reason.
      s_instance.removeVetoableChangeListener( GZIP_LEVEL, s_listener );
      s_listener = null;
   }
   
   private static ConfigurableGzipBean createBean(){
      ConfigurableGzipBean bean;
      try {
         BeanConfigCategoryInfo category;
         category = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(
               CONFIG_CATEGORY_ID,
               CONFIG_CATEGORY_ID,
               "Kernel",
               true,
               true,
               null,
               "Used to set the gzip compression level" );
         bean = new ConfigurableGzipBean(category);
         return bean;
      } catch (Exception any) {
         String message = "GzipConfigBean was unable to register " 
            + "as a with ID " + CONFIG_CATEGORY_ID
            + " because " + any.getMessage() + ".";
         // Registration failures of any kind surface as InitializationException, with the original
         // exception kept as cause.
         throw new InitializationException( message, any );
      }
      
   }
   
   private static class BeanHolder {
      /**
       * The holder idiom defers createBean() until getInstance() is first called, and class
       * initialization makes that creation happen once across threads.
       */
      private static final ConfigurableGzipBean instance = createBean();
      
      static ConfigurableGzipBean getInstance() {
         return instance;
      }
   }
   
   /**
    * Returns the singleton bean instance.
    * @return the singleton
    */
   public static ConfigurableGzipBean getBean() {
      // Unsynchronized, so concurrent first callers may both run init(); the volatile null checks
      // narrow but do not close the window for a double listener registration.
      if(s_instance == null){
         init();
      }
      return s_instance;
   }
   
   private static Initializable s_initializable = null;
   
   public static synchronized Initializable getInitializable() {
      // If already initialized, return
      if(s_initializable != null) {
         return s_initializable;
      }
      
      BaseInitializable initializable = new BaseInitializable() {
         protected void initialize(InitializationContext ctx) {
            ConfigurableGzipBean.init();
         }
         protected void shutdown(InitializationContext ctx) {
            ConfigurableGzipBean.shutdown();
            // Nulling s_instance makes the next getBean() rerun init(), which re-registers the
            // listener on the same held bean.
            s_instance = null;
            // Now the initializable will be eligible for garbage collection...
            s_initializable = null;
         }
      };
      // Cached so repeated calls return the same Initializable until its shutdown clears it.
      s_initializable = initializable;

      return s_initializable;
   }
   
   private static class GzipLevelListner  implements VetoableChangeListener {
      /**
       * This method is called whenever a GZIP_LEVEL property is to be set.
       * This method determines whether or not the new compression level value
       * is within the appropriate bounds.
       * @param evt the vetoable change evnt containing the new prospective 
       * value which may be vetoed by the holder.
       * @throws PropertyVetoException thrown if the new
       * Gzip compression level value is not within the acceptable range of
       * values -1 (Default Compression) or 1 (Best Speed) to 9 (Best Compression)
       */
      public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
         final Object newValue = evt.getNewValue();
         // Non-Integer values are neither logged nor vetoed, so they pass through unchecked.
         if (newValue instanceof Integer) {
            int compressionLevel = (Integer) newValue ;

            
            // Accepted values are -1 or 1..9; 0 (no compression) is rejected, as are 10 and -2.
            if (compressionLevel == java.util.zip.Deflater.DEFAULT_COMPRESSION
                || compressionLevel >= java.util.zip.Deflater.BEST_SPEED 
                && compressionLevel <= java.util.zip.Deflater.BEST_COMPRESSION) {
               
               Logger.getInstance(GzipLevelListner.class).log(LogLevel.WARN,
                     "Using gzip level of: " + compressionLevel);
               
            } else { //veto it.
               
               throw new PropertyVetoException(
                     "The gzip compression level of: " + newValue
                     + " not allowed.  It has" + 
                     " to be -1 (Default compression) or in the range of"
                     + " 1 (Best speed) to 9 (Best compression)", evt);
               
            }
         }
      }
      
   }

}
