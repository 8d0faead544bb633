package com.ebay.configuration.console;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * The console's screen flow: maps each action name to a {@link ViewMap} (the request handler
 * to run and the view to show afterwards). The maps are read once from the web application file
 * {@value #VIEW_MAP_FILE}, a properties file with these keys per action:
 * <dl>
 * <dt>&lt;action&gt;.handler</dt><dd>class name of the RequestHandler to run</dd>
 * <dt>&lt;action&gt;.screen</dt><dd>the view to forward to</dd>
 * <dt>&lt;action&gt;.result.&lt;result_type&gt;</dt><dd>the view for the "result_type" the handler
 *     set as a request attribute ("view", "error", ...); used instead of screen</dd>
 * <dt>&lt;action&gt;.context</dt><dd>context path to forward in (default: the request's own)</dd>
 * </dl>
 * A view of "none" means the handler wrote the response itself. A view that does not start
 * with '/' names a console action: it is forwarded to below the servlet path of the request.
 */
public class ViewMapManager
{
    /** Web application resource holding the view maps. */
    public static final String VIEW_MAP_FILE = "/WEB-INF/xml/ConsoleViewMap.properties";

    private static final Logger LOGGER = Logger.getInstance(ViewMapManager.class);

    private static final String HANDLER_SUFFIX = ".handler";
    private static final String SCREEN_SUFFIX = ".screen";
    private static final String CONTEXT_SUFFIX = ".context";
    private static final String RESULT_INFIX = ".result.";
    private static final String NO_VIEW = "none";

    private volatile Map<String, ViewMap> m_viewMaps = Collections.emptyMap();

    /**
     * Reads the view maps of the web application. A missing or unreadable file leaves no view
     * maps, so every action is answered with "cannot find View Map".
     */
    public void init(ServletContext servletContext)
    {
        Properties props = new Properties();
        InputStream is = servletContext.getResourceAsStream(VIEW_MAP_FILE);
        if (is == null)
        {
            LOGGER.log(LogLevel.WARN, "Console view map file " + VIEW_MAP_FILE + " not found");
            return;
        }
        try
        {
            try
            {
                props.load(is);
            }
            finally
            {
                is.close();
            }
        }
        catch (IOException e)
        {
            LOGGER.log(LogLevel.ERROR, "Unable to read console view map file " + VIEW_MAP_FILE, e);
            return;
        }
        m_viewMaps = Collections.unmodifiableMap(parse(props));
    }

    /**
     * Builds one ViewMap per action named by any key of the properties.
     */
    static Map<String, ViewMap> parse(Properties props)
    {
        Map<String, ViewMap> maps = new HashMap<String, ViewMap>();
        for (String key : props.stringPropertyNames())
        {
            String action = actionOf(key);
            if (action == null || maps.containsKey(action))
            {
                continue;
            }
            String handler = trimToNull(props.getProperty(action + HANDLER_SUFFIX));
            String screen = trimToNull(props.getProperty(action + SCREEN_SUFFIX));
            String context = trimToNull(props.getProperty(action + CONTEXT_SUFFIX));
            Map<String, String> results = new HashMap<String, String>();
            String resultPrefix = action + RESULT_INFIX;
            for (String resultKey : props.stringPropertyNames())
            {
                if (resultKey.startsWith(resultPrefix) && resultKey.length() > resultPrefix.length())
                {
                    results.put(resultKey.substring(resultPrefix.length()), props.getProperty(resultKey).trim());
                }
            }
            ViewMap map = new ViewMap(action, handler != null, handler, (context == null) ? "" : context,
                                      (screen == null) ? "" : screen);
            if (!results.isEmpty())
            {
                map.setMultipleResults(true);
                map.setResultMappings(results);
            }
            maps.put(action, map);
        }
        return maps;
    }

    private static String actionOf(String key)
    {
        int resultPos = key.indexOf(RESULT_INFIX);
        if (resultPos > 0)
        {
            return key.substring(0, resultPos);
        }
        for (String suffix : new String[] {HANDLER_SUFFIX, SCREEN_SUFFIX, CONTEXT_SUFFIX})
        {
            if (key.endsWith(suffix) && key.length() > suffix.length())
            {
                return key.substring(0, key.length() - suffix.length());
            }
        }
        return null;
    }

    private static String trimToNull(String s)
    {
        if (s == null)
        {
            return null;
        }
        s = s.trim();
        return (s.length() == 0) ? null : s;
    }

    /**
     * @return the view map of the action, or null if there is none (also for a null action)
     */
    public ViewMap getViewMap(String action)
    {
        if (action == null)
        {
            return null;
        }
        return m_viewMaps.get(action);
    }

    /**
     * Returns the path to forward to after the action's handler ran: the view for the request's
     * "result_type" attribute when the map has result views, else its screen. "none" is returned
     * as is; a view without a leading '/' is placed below the request's servlet path.
     *
     * @return the path, or null if the action has no map or no view for this result
     */
    public String getView(HttpServletRequest request, String action)
    {
        ViewMap map = getViewMap(action);
        if (map == null)
        {
            return null;
        }
        String view = null;
        if (map.isMultipleResults())
        {
            Object resultType = request.getAttribute("result_type");
            if (resultType != null)
            {
                view = map.getResultScreen(resultType.toString());
            }
        }
        if (view == null || view.length() == 0)
        {
            view = map.getScreen();
        }
        if (view == null || view.length() == 0)
        {
            return null;
        }
        if (NO_VIEW.equals(view) || view.startsWith("/"))
        {
            return view;
        }
        String servletPath = request.getServletPath();
        return ((servletPath == null) ? "" : servletPath) + "/" + view;
    }

    /**
     * Returns the context path to forward in: the map's context if set, else the context of the
     * request itself ("/" for the root context).
     */
    public String getContext(HttpServletRequest request, String action)
    {
        ViewMap map = getViewMap(action);
        if (map != null && map.getContext() != null && map.getContext().length() > 0)
        {
            return map.getContext();
        }
        String contextPath = request.getContextPath();
        return (contextPath == null || contextPath.length() == 0) ? "/" : contextPath;
    }
}
