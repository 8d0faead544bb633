package com.ebay.configuration.console.helper;

import com.ebay.configuration.console.ErrorCollection;
import com.ebay.configwebpresentation.console.ConfigurationConsoleException;
import com.ebay.kernel.component.HeaderTabConfig;
import com.ebay.kernel.component.IComponentStatusXml;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.initialization.InitializationStatus;
import com.ebay.kernel.util.StringUtils;
import com.ebay.kernel.util.xml.IIndenter;
import com.ebay.kernel.util.xml.IXmlStreamWriter;
import com.ebay.kernel.util.xml.XmlStreamWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class serves as the helper class for dynamically generated content
 */

public class ValidateInternalsHelper extends BaseRequestHelper {

    /** Parameter name for component to evaluate. */
    private static final String PARAMETER_COMPONENT = "component";
    
    /** Parameter value pattern for component to evaluate. */
    private static final String RE_PARAMETER_COMPONENT = "recomponent";

    /** Default xsl file for generating html. */
    private static final String XML_DEFAULT_XSL = "resources/xsl/ValidateInternals.xsl";

    /** Current ValidateInternals xsd schema. */
    private static final String XML_SCHEMA_LOCATION =
        "resources/xsd/ValidateInternals.xsd";
    
    /** Flag to check if read deployment steps time was done or not */
    private static boolean s_readInitStepsTime = false;

    /** OS name property */
    private static final String OS_NAME = "os.name";

    /** Windows OS. */
    private static final String OS_WINDOWS = "Windows";

    /** Header tab for the configuration pages: id, title, target. */
    public static final String[] HEADER_TAB_CONFIG_STRING = {"Configuration", "Configuration",
        "ViewConfigCategoryList"};

    /** Header tab for the component status pages: id, title, target. */
    public static final String[] HEADER_TAB_COMPSTATUS_STR = {"ComponentStatus", "Component Status",
        "ComponentStatusList"};

    /** Header tab for the service client status page: id, title, target. */
    public static final String[] HEADER_TAB_SERVCLSTATUS_STR = {"ServiceClientStatus", "Service Client Status",
        "ValidateInternals?component=Service%20Client"};

    /** Components shown when none are requested. */
    private static final String DEFAULT_COMPONENTS = "Host Information, Initialization Information, "
        + "Application Build Information, Email XSL Build Information,Web XSL Build Information, "
        + "Site Config.Properties, Ebay Driver Information, V3 Email Status";

    /**
     * Register the console header tabs.
     */
    static {
        // These tabs are registered once, when the class is first initialized.
        Registration.registerHeader(new HeaderTabConfig(
            HEADER_TAB_CONFIG_STRING[0], HEADER_TAB_CONFIG_STRING[1],
            HEADER_TAB_CONFIG_STRING[2]));
        Registration.registerHeader(new HeaderTabConfig(
            HEADER_TAB_COMPSTATUS_STR[0], HEADER_TAB_COMPSTATUS_STR[1],
            HEADER_TAB_COMPSTATUS_STR[2]));
        Registration.registerHeader(new HeaderTabConfig(
            HEADER_TAB_SERVCLSTATUS_STR[0], HEADER_TAB_SERVCLSTATUS_STR[1],
            HEADER_TAB_SERVCLSTATUS_STR[2]));
        Registration.registerHeader(new HeaderTabConfig(
            "PartnerContingency", "Partner Contingency",
            "PartnerContingency"));
        Registration.registerHeader(new HeaderTabConfig(
            "NotificationConsole", "Notification Console",
            "NotificationConsole"));
        Registration.registerHeader(new HeaderTabConfig(
            "QueueServiceConsole", "Queue Service Console",
            "QueueServiceConsole"));
        Registration.registerHeader(new HeaderTabConfig(
            "BusinessEventsConsole", "Business Events Console",
            "BESConsole"));
        Registration.registerHeader(new HeaderTabConfig(
            "DBITAdminConsole", "DBIT Admin Console",
            "DbitAdmin"));
    }

    /** Represents a line in the deploy log corresponding a step in deployment
     */
    private static class InitLogTimeEntry {
        /** Name of the step */
        String initStepName;
        /** Milliseconds from epoch */
        long initStepTime;
        
        /**
         * Constructor
         * @param name of the step
         * @param time milliseconds from epoch
         */
        InitLogTimeEntry(String name, long time) {
            initStepName = name;
            initStepTime = time;
        }
    }
    
    /** Process a line in deployLog that starts with [LOGTIME]
     * @param line string starting with [LOGTIME]
     * @return InitLogTimeEntry having the parsed log time, or null if the line cannot be parsed
     */
    private static final InitLogTimeEntry processDeployLogTime(String line) {
        // Expects pipe-separated fields with the timestamp in the second field and the step name
        // in the third. A line with fewer fields throws here, and the catch below turns that into
        // null.
        String[] fields = line.split("\\|");
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. Day
        // and month names are parsed in the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
        try {
            Date date = dateFormat.parse(fields[1].trim());
            return new InitLogTimeEntry(fields[2].trim(), date.getTime());
        } catch (Exception e) {
            // Unparseable lines are dropped rather than failing the whole log.
            return null;
        }
    }
    
    /** Compute the time (in milliseconds) between begin/end log time entries
     * for a given init step begin/end pair
     * @param logEntries hash map containing the begin/end entries (name=key)
     * @param stepName name of the init step
     * @return time between start/end entries in milliseconds
     */
    private static final long computeInitStepDuration(HashMap<String, InitLogTimeEntry> logEntries,
            String stepName) {
        // Each step is logged as a pair of entries named "<step>_start" and "<step>_end". For
        // example, "deploymentStoppingServer" needs both "deploymentStoppingServer_start" and
        // "deploymentStoppingServer_end".
        InitLogTimeEntry entryStart = logEntries.get(stepName + "_start");
        InitLogTimeEntry entryEnd = logEntries.get(stepName + "_end");
        // A missing half yields 0, which callers read as "no data".
        if (entryEnd == null || entryStart == null) {
            return 0;
        }
        // Times are parsed at one-second precision, so results are whole seconds in milliseconds.
        // For example, 14:03:07 to 14:05:10 gives 123000.
        return (entryEnd.initStepTime - entryStart.initStepTime);
    }
    
    /** Get the deploy log file name having a full path depending on
     * the OS and V3 deployment slot
     * @return String representing the full path
     */
    private static final String getDeployLogPath() {
        final String osName = System.getProperty(OS_NAME);
        
        AppBuildConfig buildConfig = AppBuildConfig.getInstance();
        // The slot is lowercased and used twice in the path. Slot "ABC" gives
        // "/v3app/abc/logs/abcDeploy.log", or "C:/v3app/abc/logs/abcDeploy.log" on Windows.
        String loc = buildConfig.getDeploymentSlot().toLowerCase();
        
        if (osName.indexOf(OS_WINDOWS) != -1) {
            return "C:/v3app/" + loc + "/logs/" + loc + "Deploy.log";  
        }
        return "/v3app/" + loc + "/logs/" + loc + "Deploy.log";
    }
    
    /** Reads the deployLog to get different steps time
     */
    protected void readInitStepsTime() {
        // The flag is static, so the log is read at most once per JVM after a success or a
        // failure. A missing or unreadable file returns before the flag is set, so every later
        // request checks the file again.
        if (!s_readInitStepsTime) {
            try {
                File deployLog = new File(getDeployLogPath());
                if (!deployLog.exists()) {
                    // File does not exist - bail out
                    return;
                }
                if(!deployLog.canRead()) {
                    // File is not readable - bail out
                    return;
                }
                // Parse logfile
                final FileReader reader = new FileReader(deployLog);
                BufferedReader bufferRdr = new BufferedReader(reader);
                
                String line = null;
                HashMap<String, InitLogTimeEntry> logEntries =
                    new HashMap<String, InitLogTimeEntry>(20);
                while((line = bufferRdr.readLine()) != null) {
                    if (line.trim().startsWith("[LOGTIME]")) {
                        InitLogTimeEntry entry = processDeployLogTime(line);
                        if (entry != null) {
                            // A later line with the same step name replaces an earlier one, so the
                            // last occurrence in the log wins.
                            logEntries.put(entry.initStepName, entry);
                        }
                    }
                }
                    
                bufferRdr.close();
                reader.close();
                    
                // Process entries
                long deploymentTotalTime = 0, duration;
                
                duration = computeInitStepDuration(logEntries, "deploymentUnzippingFile");
                // Only positive durations are recorded. Missing pairs (0) and end-before-start
                // pairs (negative) are left out of both the step time and the total.
                if (duration > 0) {
                    InitializationStatus.getInstance().
                        setInitStepTime("deploymentUnzippingFile", duration);
                    deploymentTotalTime += duration;
                }

                duration = computeInitStepDuration(logEntries, "deploymentStoppingServer");
                if (duration > 0) {
                    InitializationStatus.getInstance().
                        setInitStepTime("deploymentStoppingServer", duration);
                    deploymentTotalTime += duration;
                }
                
                // The JDK and WasCE installs are reported as one combined step. If only one of
                // them has a complete pair, that one alone counts.
                duration = computeInitStepDuration(logEntries, "deploymentInstallingJDK");
                duration += computeInitStepDuration(logEntries, "deploymentInstallingWasCE");
                if (duration > 0) {
                    InitializationStatus.getInstance().
                        setInitStepTime("deploymentInstallingJdkAndWasCE", duration);
                    deploymentTotalTime += duration;
                }
                
                duration = computeInitStepDuration(logEntries, "deploymentDeployingAppToWasCE");
                if (duration > 0) {
                    InitializationStatus.getInstance().
                        setInitStepTime("deploymentDeployingAppToWasCE", duration);
                    deploymentTotalTime += duration;
                }
                // The total is the sum of only the steps recorded above, and it is 0 if none
                // qualified.
                InitializationStatus.getInstance().setDeployTotalTime(deploymentTotalTime);
                s_readInitStepsTime = true;
                logEntries = null;
            } catch (Exception e) {
                // Any failure while reading or parsing still marks the log as read, so a broken
                // log is not parsed again on each request.
                s_readInitStepsTime = true;
            }
        }
    }

    /**
     * Processes the request.
     * 
     * @param request the HttpServletRequest.
     * @param response the HttpServletResponse.
     * 
     * @throws ConfigurationConsoleException if encountered.
     */
    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response)
            throws ConfigurationConsoleException {

        init();
        // Read init time steps from deployment logfile if this is first time
        // processRequest invoked so that console is able to show the data
        readInitStepsTime();

        try {
            Collection<String> components = parseComponents(request);
            Map<String, String> filters = parseFilters(request);
            Properties properties = getConfigProperties();
            boolean errorOnMissingComponents = true;
            // An empty selection or an explicit "default" replaces the whole request with the
            // default list, even if "all" or other names were also given.
            if (components.isEmpty() || components.contains("default")) {
                String defaultComponents = "Host Information, " +
                    "Initialization Information, " +
                    "Application Build Information, " +
                    "Email XSL Build Information," +
                    "Web XSL Build Information, " +
                    "Site Config.Properties, " +
                    "Ebay Driver Information, " +
                    "V3 Email Status";
                if (properties != null) {
                    String confComponents = properties.getProperty("default.components", defaultComponents);
                    // "default.components" overrides the built-in list unless its value is
                    // literally "default".
                    if ((confComponents != null) && !confComponents.equals("default")) {
                        defaultComponents = confComponents;
                    }
                }
                components = StringUtils.splitStr(defaultComponents, ',', true);
                // Skip error checking on default components.
                errorOnMissingComponents = false;
            } else if (components.contains("all")){                
                // "all" expands to every registered component name.
                components = Registration.getComponentNameIterable();
            }
            Map<String, String> args = parseComponentArguments(request);
            // The ajax shortcut applies only to exactly one component. It writes the response
            // directly and returns, so no XML page is built.
            if (components.size() == 1) {
                boolean isAjax = "true".equalsIgnoreCase(request.getParameter("ajax"));
                if (isAjax) {
                    for (String component : components) {
                        // should be at most one at this point
                        AjaxHelper.writeResponse(response, args, component);
                        request.setAttribute("result_type", "view");
                        return;
                    }
                }
            }
            // Starts with a 30 KB buffer for the page XML.
            final IXmlStreamWriter xmlWriter =
                new XmlStreamWriter(
                    new StringWriter(30 * 1024), IIndenter.COMPACT);
            writeRootPageElement(
                request, xmlWriter, XML_SCHEMA_LOCATION, "ValidateInternals");
            ComponentStatusXmlHelper2.getXmlStringForComponents(
                xmlWriter, components, filters, args, errorOnMissingComponents);
            // Closes the root element opened by writeRootPageElement.
            xmlWriter.writeEndElement();

            String xmlString = xmlWriter.toString();

            String content = createContent(request, xmlString, XML_DEFAULT_XSL);

            request.setAttribute("result_type", "view");
            String forceXml = request.getParameter("forceXml");
            // The last argument is false only when forceXml equals "true", ignoring case.
            this.writeResponse(response, content, !("true".equalsIgnoreCase(forceXml)));

        } catch (Exception e) {
            ErrorCollection errors = new ErrorCollection();
            errors.addError("Error processing ValidateInternals - " +
                e.getMessage());
            request.setAttribute("result_type", "error");
            request.setAttribute("errors", errors);
        }

    }
    
    /**
     * Registration pre-initialization components
     */
    public static void registerComponentStatusPages() {
        // Threads pages
        IComponentStatusXml compStatus = new ThreadsComponentStatus();
        Registration.registerComponent(compStatus);
        
        // Scheduled Notification Pages
        ScheduledNotificationComponentStatus.init();

        IComponentStatusXml resourceStatus = new ThreadsResourceStatusHelper();
        Registration.registerComponent(resourceStatus);
    }

    /**
     * Parses out components to write out information on.
     * 
     * @param request the HttpServletRequest.
     * 
     * @return components to write out on in the order they are encountered.
     */
    private List<String> parseComponents(final HttpServletRequest request) {
        // The LinkedHashSet drops duplicates and keeps first-seen order across both component and
        // recomponent parameters.
        final Set<String> components = new LinkedHashSet<String>();
        final Enumeration parameterEnumeration = request.getParameterNames();
        while (parameterEnumeration.hasMoreElements()) {
            String paramName = (String) parameterEnumeration.nextElement();
            // Parameter names are matched ignoring case, and every value of a repeated parameter
            // is used.
            if (paramName.equalsIgnoreCase(PARAMETER_COMPONENT)) {
                String[] values = request.getParameterValues(paramName);
                for (int i = 0; i < values.length; i++) {
                    components.add(values[i]);
                }
            } else if (RE_PARAMETER_COMPONENT.equalsIgnoreCase(paramName)) {
                String[] stringPatterns =
                    request.getParameterValues(paramName);
                for (String stringPattern : stringPatterns) {
                    // Each value is a regular expression that must match the whole registered
                    // name. An invalid expression throws PatternSyntaxException to the caller.
                    Pattern pattern = Pattern.compile(stringPattern);
                    for (String name : Registration.getComponentNameIterable()) {
                        if (pattern.matcher(name).matches()) {
                            components.add(name);
                        }
                    }
                }
            }
        }
        final List<String> componentList = new ArrayList<String>(components.size());
        componentList.addAll(components);
        return componentList;
    }

    /**
     * Parses out parameter for filtering component status.
     * @param request HttpServletRequest
     * @return map of filter settings.
     */
    protected Map<String, String> parseFilters(HttpServletRequest request) {
        Map<String, String> filters = new HashMap<String, String>();
        final Enumeration parameterEnumeration = request.getParameterNames();
        while (parameterEnumeration.hasMoreElements()) {
            String paramName = (String) parameterEnumeration.nextElement();
            // Names are excluded ignoring case here. parseComponentArguments compares most names
            // case-sensitively and also excludes noFilterXsl, so the two maps can differ. For
            // example, "XSL" becomes an argument but not a filter.
            if (paramName.equalsIgnoreCase(PARAMETER_COMPONENT) ||
                paramName.equalsIgnoreCase("xsl") ||
                paramName.equalsIgnoreCase("xpath") ||
                paramName.equalsIgnoreCase("forceXml") ||
                paramName.equalsIgnoreCase(RE_PARAMETER_COMPONENT)) {
                continue;
            } else {

                // Only the first value of a repeated parameter is kept.
                String value = request.getParameter(paramName);
                filters.put(paramName, value);
            }
        }
        return filters;
    }

    /**
     * Returns parameter name value pair that may be arguments to the component
     * being affected.
     * 
     * @param request the HttpServletRequest.
     * @return Map of arguments (both names and values are strings) for
     * components that accept them.
     */
    protected Map<String, String> parseComponentArguments(HttpServletRequest request) {
        final Enumeration parameterEnumeration = request.getParameterNames();
        Map<String, String> arguments = new HashMap<String, String>();
        while (parameterEnumeration.hasMoreElements()) {
            String paramName = (String) parameterEnumeration.nextElement();
            if (paramName.equalsIgnoreCase(PARAMETER_COMPONENT) ||
                paramName.equals("xsl") ||
                paramName.equals("forceXml") ||
                paramName.equals("xpath") ||
                paramName.equals("noFilterXsl") ||
                paramName.equals(RE_PARAMETER_COMPONENT)) {
                continue;
            } else {
                // Only the first value of a repeated parameter is kept.
                String paramValue = request.getParameter(paramName);
                arguments.put(paramName, paramValue);
            }
        }
        return arguments;
    }
}
