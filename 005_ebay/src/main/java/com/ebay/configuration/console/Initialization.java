/*
 * Runs the console's one-time startup work: it registers build info, host information and JVM
 * wrapper status components, and two named placeholders. It also eagerly creates XSL transform
 * helpers through reflection, so they are used only if their classes are present. init is the only
 * entry point; a static flag guarded by the class lock makes repeated calls from several servlets
 * do the work once. Failures in the optional steps are swallowed or logged so the remaining
 * registrations still run.
 */
package com.ebay.configuration.console;

import com.ebay.kernel.component.ComponentStatus;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.context.AppBuildInfo;
import com.ebay.kernel.jsw.JavaServiceWrapperComponentStatus;
import com.ebay.kernel.jsw.JavaServiceWrapperRuntimeException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.io.File;
import java.lang.reflect.Method;

/**
 * This class exists to do one-time initializations.
 */
public class Initialization {

    private static final String EMAIL_XSL_TRANSFORMHELPER_CLASS  = "com.ebay.globalenv.util.xsl.EmailXslTransformHelper";
    private static final String WEB_XSL_TRANSFORMHELPER_CLASS    = "com.ebay.globalenv.util.xsl.WebXslTransformHelper";
    private static final String GET_TRANSFORM_HELPER_METHOD      = "getTransformHelper";

    /**
     * Set only after doRealInit returns normally; if a step throws, the flag stays false and the
     * next init call runs the whole sequence again.
     */
    private static boolean s_inited = false;

    /**
     * synchronized on the class, so two servlets initialising at the same time cannot both see
     * false and run doRealInit twice.
     */
    static synchronized void init() {
        if (s_inited) return;
        doRealInit();
        s_inited = true;
    }

    private static void doRealInit()
    {
        createAndRegisterBuildInfoJarComponentStatus();
        AppBuildInfo.registerComponentStatus();
        try
        {
            // Failures here are ignored so that the steps after it still run.
            JavaServiceWrapperComponentStatus.init();
        }
        catch( JavaServiceWrapperRuntimeException e )
        {
            // Ignore
        }

        // Create the XSL transform helpers up front, if they are on the classpath
        try
        {
            // The class is looked up by name so it need not be on the classpath;
            // ClassNotFoundException or any reflection failure is caught below and ignored.
            Class webXslTransformHelperClz = Class.forName(WEB_XSL_TRANSFORMHELPER_CLASS);
            Method getInstanceMethod = webXslTransformHelperClz.getMethod(GET_TRANSFORM_HELPER_METHOD);
            // invoke(null) calls the static getTransformHelper; its result is discarded, since
            // only the creation of the helper matters here.
            getInstanceMethod.invoke(null);
        }
        catch (Exception e) {
            // Ignore
        }
        try
        {
            Class emailXslTransformHelperClz = Class.forName(EMAIL_XSL_TRANSFORMHELPER_CLASS);
            Method getInstanceMethod = emailXslTransformHelperClz.getMethod(GET_TRANSFORM_HELPER_METHOD);
            getInstanceMethod.invoke(null);
        }
        catch (Exception e) {
            // Ignore
        }

        createAndRegisterHostInfoComponentStatus();
        createAndRegisterOdbInfoComponentStatus();
        createAndRegisterUserMessagePlaceHolder();
    }

    /**
     * Registers a build info component for the jar directory next to the JNI
     * directory, and its "sys" subdirectory if present.
     */
    private static void createAndRegisterBuildInfoJarComponentStatus()
    {
        // With the JNI directory property set to /app/jni, jarDir becomes the absolute /app/jni/..
        // and the component gets that directory plus /app/jni/../sys if sys exists, else just
        // jarDir.
        try
        {
            String jniDirStr = System.getProperty("com.ebay.jni.JniDirectory");
            // A missing property or directory means there is nothing to describe, so no component
            // is registered and nothing is logged.
            if (jniDirStr == null) return;
            File jniDir = new File(jniDirStr);
            if (!jniDir.exists() || !jniDir.isDirectory()) return;
            File jarDir = new File(jniDir, "..").getAbsoluteFile();
            if (!jarDir.exists() || !jarDir.isDirectory()) return;
            File sysDir = new File(jarDir, "sys");
            File[] jarDirs;
            if (sysDir.exists() && sysDir.isDirectory())
            {
                 jarDirs = new File[2];
                 jarDirs[0] = jarDir;
                 jarDirs[1] = sysDir;
            }
            else
            {
                jarDirs = new File[1];
                jarDirs[0] = jarDir;
            }
            BuildInfoJarComponentStatus component = new BuildInfoJarComponentStatus(jarDirs);
            Registration.registerComponent(component);
        }
        catch (Exception e)
        {
            // Any exception is logged at INFO only, so it never stops the later initialization
            // steps.
            Logger.getInstance(Initialization.class).log(LogLevel.INFO,e);
        }
    }

    private static void createAndRegisterHostInfoComponentStatus() {
        ComponentStatus hostInfoComponent = new HostInformationComponentStatus();
        Registration.registerComponent(hostInfoComponent);
    }

    /**
     * Registers the OdbPlaceHolder instance under the key "HeaderPH".
     */
    private static void createAndRegisterOdbInfoComponentStatus() {
        PlaceHolderRegistry.registerPlaceHolder("HeaderPH",OdbPlaceHolder.getInstance());
    }

    /**
     * Registers the UserMessagePlaceHolder instance under the key "UserMessage".
     */
    private static void createAndRegisterUserMessagePlaceHolder() {
        PlaceHolderRegistry.registerPlaceHolder("UserMessage",UserMessagePlaceHolder.getInstance());
    }
}
