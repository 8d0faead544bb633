package com.ebay.configuration.console.helper;

import com.ebay.configuration.console.ErrorCollection;
import com.ebay.configuration.console.ResourceRegistry;
import com.ebay.configuration.console.ViewMap;
import com.ebay.configuration.console.security.IConfigWebSecurityProvider;
import com.ebay.configwebpresentation.console.ConfigurationConsoleException;
import com.ebay.configwebpresentation.console.RequestHandler;
import com.ebay.kernel.component.ComponentStatusConfig;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.exception.BaseRuntimeException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.util.FileUtils;
import com.ebay.kernel.util.RopeBuffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles resource requests. It finds the resource and
 * sends it out as part of the response. If requested resource is XSL,
 * it looks for VI include files (returns them as part of the resource)
 * and generates caching response if resource has not changed.
 */
public class ValidateInternalsResourceHelper implements RequestHandler {
  /**
   * Placeholder form of the only literal that copyAndFilterStream substitutes; the "<$$" and "$$>"
   * delimiters are stripped before getLiteralSubst compares against "VI_INCLUDES".
   */
  public static final String VI_INCLUDES = "<$$VI_INCLUDES$$>";

  // This class works as a tuplet, which keeps track of
  // MIME and binary/text information
  private static class XslFileType {
    private final String m_contentType;
    private final boolean m_isBinary;

    XslFileType(String contentType, boolean isBinary) {
      m_contentType = contentType;
      m_isBinary = isBinary;
    }

    public String getContentType() {
      return m_contentType;
    }

    public boolean isBinary() {
      return m_isBinary;
    }
  }

  /**
   * Lookup is by the exact text after the last dot and is case-sensitive, so "GIF" or "Xsl" are
   * rejected as unsupported.
   */
  private static Map<String,XslFileType> s_types = new HashMap<String,XslFileType>();
  /**
   * Only the keys matter (checked with containsKey); only text files listed here get placeholder
   * substitution.
   */
  private static Map<String,Object> s_filteredPaths = new HashMap<String,Object>();
  /**
   * Filtered ValidateInternals.xsl bytes for the default include only. Cleared when the
   * registration count changes or "clearcache" is sent.
   */
  private static byte[] s_viXslBytes = null;
  /**
   * Starts at -1 so the first request compares unequal, unless the registration count is itself
   * -1.
   */
  private static int s_viXslModCount = -1;

  // Server start time in milliseconds
  private static long s_serverStartTime = System.currentTimeMillis();
  /**
   * Null when the container cannot map "/" to a real directory; locateFile then skips the
   * file-system lookup.
   */
  private String m_rootDir;

  // Static tables only have to be initialized once. Static table
  // initialization is very simple so it does not have to be
  // thread-safe.
  static {
    s_types.put("xsl", new XslFileType("text/xml", false));
    s_types.put("css", new XslFileType("text/css", false));
    s_types.put("xsd", new XslFileType("text/xml", false));
    s_types.put("htm", new XslFileType("text/html", false));
    s_types.put("html", new XslFileType("text/html", false));
    s_types.put("gif", new XslFileType("image/gif", true));
    s_types.put("jpg", new XslFileType("image/jpeg", true));
    s_types.put("jpeg", new XslFileType("image/jpeg", true));
    s_types.put("png", new XslFileType("image/png", true));
    s_filteredPaths.put("xsl/ValidateInternals.xsl", null);
  }

  // Lazily created logger
  private static Logger s_loggerCache;

  private static Logger getLogger()
  {
    if (s_loggerCache == null)
    {
      s_loggerCache = Logger.getInstance(ValidateInternalsResourceHelper.class);
    }
    return s_loggerCache;
  }

  /**
   * Initializes helper on server start.
   *
   * @param config Helper servlet configuration
   */
  public void init(ServletConfig config) throws ServletException {
    final ServletContext servletContext = config.getServletContext();
    m_rootDir = servletContext.getRealPath("/");
  }

  /**
   * Processes resource request on behalf of helper servlet.
   *
   * @param request HTTP request
   * @param response HTTP response
   * @param user Current user
   * @param securityProvider Security provider, which allows to check,
   *        if user belongs to specific roles
   */
  public void processRequest(
    HttpServletRequest request,
    HttpServletResponse response,
    Principal user,
    IConfigWebSecurityProvider securityProvider) throws ConfigurationConsoleException, IOException {

    // Normalization example: "/resources/xsl/ValidateInternals.xsl" becomes
    // "xsl/ValidateInternals.xsl". Backslashes are turned into slashes first so the prefix checks
    // also match Windows-style paths.
    String filePath = request.getPathInfo();
    if (filePath != null)
    {
      filePath = filePath.trim();
    }

    if ((filePath == null) || (filePath.length() == 0))
    {
      sendError(request, "path is not provided");
      return;
    }

    // Normalize path
    filePath = filePath.replace('\\', '/');
    if (filePath.startsWith("/"))
    {
      filePath = filePath.substring(1);
    }
    if (filePath.startsWith("resources/"))
    {
      filePath = filePath.substring("resources/".length());
    }

    // Get file type by asking table
    final int extIndex = filePath.lastIndexOf('.');
    if (extIndex == -1)
    {
      sendError(request, "path='" + filePath + "' does not have extension");
      return;
    }
    // Everything after the last dot is the extension, so "a.b.css" has extension "css".
    final String fileTypeStr = filePath.substring(extIndex + 1);
    final XslFileType fileType = s_types.get(fileTypeStr);
    if (fileType == null)
    {
      sendError(request, "path='" + filePath + "' refers to unsupported extension");
      return;
    }

    // Convert file name
    String basePath = filePath.substring(0, extIndex);
    // Dots before the extension become directory separators: "xsl.sub.Page.xsl" becomes
    // "xsl/sub/Page.xsl", and a ".." segment becomes "//".
    basePath = basePath.replace('.', '/');
    filePath = basePath + "." + fileTypeStr;

    // Locate file.
    final XslFileInfo fileInfo = new XslFileInfo();
    // Also sets fileInfo's modification time. From here on every return path must close the
    // stream.
    final InputStream is = locateFile(filePath, fileInfo);
    if (is == null)
    {
      sendError(request, "cannot locate file '" + filePath + "'");
      return;
    }

    boolean forceModified = false;

    // Check if Component Status caches should be invalitated.
    if (filePath.endsWith("ValidateInternals.xsl"))
    {
      // A change in registered components alters the generated includes, so the cached bytes are
      // dropped and the 304 check is skipped.
      final int modCount = Registration.getModificationCount();
      if (s_viXslModCount != modCount)
      {
        s_viXslBytes = null;
        s_viXslModCount = modCount;
        forceModified = true;
      }
    }

    // Check if user forces cache invalidation
    final String cacheParam = request.getParameter("clearcache");
    // Any value, even an empty one, forces regeneration and a full response.
    if (cacheParam != null)
    {
      s_viXslBytes = null;
      forceModified = true;
    }

    // Handle "non-modified" type
    if (!forceModified && handleNonModified(request, response, fileInfo))
    {
      is.close();
      return;
    }

    try
    {
      // Send file.
      final ServletOutputStream os = response.getOutputStream();
      // Headers are set from fileInfo before filtering, so time changes made during substitution
      // do not reach Last-Modified.
      addFileInfo(response, fileType, fileInfo);
      final boolean defaultInclude = isDefaultInclude(request.getParameter("include"));
      // Cached bytes are used only for the default include, because a non-default "include"
      // produces different content.
      if (filePath.endsWith("ValidateInternals.xsl") && defaultInclude && (s_viXslBytes != null))
      {
        os.write(s_viXslBytes);
      }
      else
      {
        if (needsFiltering(filePath, fileType))
        {
          final String resultStr = copyAndFilterStream(is, request, fileInfo);
          // Filtered text is always sent as UTF-8 bytes, whatever encoding the source was read
          // with.
          final byte[] resultBytes = resultStr.getBytes("UTF8");
          if (filePath.endsWith("ValidateInternals.xsl") && defaultInclude)
          {
            // Only the first result is stored. Concurrent requests that also filtered still send
            // their own bytes.
            synchronized(ValidateInternalsResourceHelper.class)
            {
              if (s_viXslBytes == null)
              {
                s_viXslBytes = resultBytes;
              }
            }
          }
          os.write(resultBytes);
        }
        else
        {
          copyStream(is, os);
        }
      }
      os.flush();
      os.close();
      request.setAttribute("result_type", "view");
    }
    catch (Exception e)
    {
      // Every failure, including client write errors, surfaces as a runtime exception.
      throw new BaseRuntimeException(e.getMessage(), e);
    }
    finally
    {
      is.close();
    }
  }

  /**
   * Sends error view to the user.
   * @param request HTTP request
   * @param msg Error message
   */
  private void sendError(HttpServletRequest request, String msg) {
    // Does not write to the response. The caller reads these attributes and renders an error view
    // with status 404.
    final ErrorCollection errors = new ErrorCollection();
    errors.addError("Configuration exception " + msg);
    request.setAttribute("result_type", "error");
    request.setAttribute("errors", errors);
    request.setAttribute("set_sc_code", Integer.toString(javax.servlet.http.HttpServletResponse.SC_NOT_FOUND));
  }

  public void doStart(HttpServletRequest request) {

  }

  public void doEnd(HttpServletRequest request) {

  }

  /**
   * Search order: resource registry, web-app directory, "resources/" next to ViewMap, then the
   * class-loader root. Only a real file gets its own modification time; every other source gets
   * the server start time.
   */
  private InputStream locateFile(String filePath, XslFileInfo fileInfo) {

    InputStream is = ResourceRegistry.getInstance().getResource(filePath);
    if (is != null)
    {
      // We cannot tell how old resource is because it comes from JAR
      fileInfo.setLastModificationTime(s_serverStartTime);
      return is;
    }

    if (m_rootDir != null)
    {
      final File file = new File(m_rootDir, filePath);
      // Directories fail this test and fall through to the class-path lookups.
      if (file.isFile())
      {
        try
        {
          fileInfo.setLastModificationTime(file.lastModified());
          return new FileInputStream(file);
        }
        catch (FileNotFoundException nfe)
        {
          // If file disappeared we will pretend that
          // it never existed
        }
      }
    }
    fileInfo.setLastModificationTime(s_serverStartTime);

    final InputStream result = ViewMap.class.getResourceAsStream("resources/" + filePath);
    if (result != null)
    {
      return result;
    }

    return getClass().getClassLoader().getResourceAsStream(filePath);
  }

  /**
   * Binary types are never filtered, even if their path is listed.
   */
  private boolean needsFiltering(String filePath, XslFileType fileType) {
    if(fileType.isBinary())
    {
      return false;
    }
    return s_filteredPaths.containsKey(filePath);
  }

  private void copyStream(InputStream is, ServletOutputStream os) throws IOException {
    final byte[] buffer = new byte[4096];
    for (;;)
    {
      // A zero-length read is skipped and reading continues; only -1 ends the copy.
      final int count = is.read(buffer);
      if (count < 0)
      {
        break;
      }

      if (count > 0)
      {
        os.write(buffer, 0, count);
      }
    }
  }

  /**
   * Example: "a<$$VI_INCLUDES$$>b" gives "a" + includes + "b". An unknown placeholder is dropped
   * entirely. An unmatched "<$$" stops scanning, and the rest is copied unchanged.
   */
  private String copyAndFilterStream(
    InputStream is,
    HttpServletRequest request,
    XslFileInfo fileInfo) throws IOException {

    // First, read the whole resource as text
   final String text = FileUtils.readStream(is);

    // Now substitute "<$$...$$>" place holders
    int startPos = 0;
    int curPos = 0;
    final RopeBuffer result = new RopeBuffer();
    for(;;)
    {
      startPos = text.indexOf("<$$", curPos);
      int endPos = -1;
      if (startPos != -1)
      {
        // Searching from after the opener keeps "<$$>" from being read as an opener and closer
        // overlapping.
        endPos = text.indexOf("$$>", startPos + 3);
      }

      // If we cannot find opening or closing tag
      // then we need to handle the case of "dangling
      // opening tag" or "dangling closing tag"(such
      // thing can only happen if ATS/XSL file does
      // not have them in matching pairs)
      if ((startPos == -1) || (endPos == -1))
      {
        break;
      }

      // Take swath of text between opening and closing tag
      // and check if is a literal
      if (startPos > curPos)
      {
        final String partStr = text.substring(curPos, startPos);
        result.append(partStr);
      }

      final String literal = text.substring(startPos + 3, endPos);
      final String literalSubList = getLiteralSubst(literal, request, fileInfo);
      if (literalSubList != null)
      {
        // If something matched, substitute
        // place holder
        result.append(literalSubList);
      }
      curPos = endPos + 3;
    }

    // curPos is still 0 only when no placeholder pair was found, so the whole text is copied.
    if (curPos == 0)
    {
      result.append(text);
    }
    else if (curPos < text.length())
    {
      final String partStr = text.substring(curPos);
      result.append(partStr);
    }

    return result.toString();
  }

  private void addFileInfo(HttpServletResponse response, XslFileType fileType, XslFileInfo fileInfo) {
    response.setContentType(fileType.getContentType());
    final long lastModified = fileInfo.getLastModificationTime();
    // A time of 0 means unknown; no Last-Modified header is sent then.
    if (lastModified != 0)
    {
      response.setDateHeader("Last-Modified", lastModified);
    }

  }
  private boolean handleNonModified(
    HttpServletRequest request,
    HttpServletResponse response,
    XslFileInfo fileInfo) throws IOException {

    final long lastModified = fileInfo.getLastModificationTime();
    if (lastModified == 0)
    {
      return false;
    }

    long ifModifiedSince;
    try
    {
      // getDateHeader returns -1 when the header is absent and throws when it cannot be parsed.
      // Both cases are treated as absent.
      ifModifiedSince = request.getDateHeader("If-Modified-Since");
    }
    catch (IllegalArgumentException e)
    {
      ifModifiedSince = -1;
    }

    // We need to round to seconds because HTTP dates do not
    // contain milliseconds
    ifModifiedSince = (ifModifiedSince / 1000) * 1000;

    // Integer division turns -1 into 0 (-1 / 1000 == 0), so the 0 test already covers a missing
    // header.
    if ((ifModifiedSince == 0) || (ifModifiedSince == -1))
    {
      return false;
    }

    // Only an exact match gives 304. A newer client date still gets the full resource.
    if (lastModified != ifModifiedSince)
    {
      return false;
    }

    response.sendError(javax.servlet.http.HttpServletResponse.SC_NOT_MODIFIED, "Not Modified");
    request.setAttribute("result_type", "view");
    return true;
  }

  private String getLiteralSubst(
    String literal,
    HttpServletRequest request,
    XslFileInfo fileInfo) throws IOException {

    if (literal.equals("VI_INCLUDES"))
    {
      final String includeParam = request.getParameter("include");
      if (isDefaultInclude(includeParam))
      {
        // The default includes shift the time forward by 6 seconds (6000 ms).
        fileInfo.advanceLastModificationTime(6);
        return getVIDefIncludes(m_rootDir);
      }

      // A custom include makes the time unknown.
      fileInfo.setLastModificationTime(0);
      final File file = new File(m_rootDir, "xsl/" + includeParam);
      // Only files below the "xsl" directory may be included
      final File xslDir = new File(m_rootDir, "xsl").getCanonicalFile();
      // The canonical form resolves "..", so "../WEB-INF/web.xml" lands outside "xsl" and is
      // refused. The separator suffix also rejects sibling names such as "xslx".
      if (!file.getCanonicalPath().startsWith(xslDir.getPath() + File.separator))
      {
        throw new FileNotFoundException(includeParam);
      }
      // readFile trims lines and joins them without separators, and it closes the stream.
      return readFile(new FileInputStream(file), "UTF8").toString();
    }

    return null;
  }

  /**
   * Tells whether the "include" parameter asks for the default includes: none, empty or "main".
   */
  private static boolean isDefaultInclude(String includeParam)
  {
    return (includeParam == null) || (includeParam.length() <= 0) || "main".equals(includeParam);
  }

  /**
   * Returns include statements to be placed at top of ValidateInternals.xsl file.
   * @param rootDir Web app root directory (may be null)
   * @return Include statements to be placed at top of ValidateInternals.xsl
   */
  protected static String getVIDefIncludes(String rootDir)
  {
    // All three sources below feed one filter in this order: bundled list, web-app list, component
    // templates. An unreadable listed file is logged and skipped. An unreadable list file aborts
    // with a runtime exception.
    final ValidateInternalsXslFilter xslFilter;
    try
    {
      xslFilter = new ValidateInternalsXslFilter();
    }
    catch (Exception e)
    {
      throw new BaseRuntimeException("Unable to create ValidateInternalsXslFilter", e);
    }

    try
    {
      final InputStream is = ValidateInternalsResourceHelper.class.
        getResourceAsStream("ValidateInternalsDefInclude.txt");

      if (is != null)
      {
        List<String> fileList;
        try
        {
          fileList = readLines(is);
        }
        finally
        {
          is.close();
        }

        final Iterator<String> iter = fileList.iterator();
        while (iter.hasNext())
        {
          final String fileName = iter.next();
          try
          {
            final InputStream istrm = ViewMap.class.
              getResourceAsStream("resources/xsl/" + fileName);
            if (istrm != null)
            {
              try
              {
                xslFilter.parse(istrm);
              }
              finally
              {
                istrm.close();
              }
            }
          }
          catch (Exception e)
          {
            getLogger().log(LogLevel.ERROR,
              "Cannot read " + fileName + " for component status", e);
          }
        }
      }
    }
    catch (Exception ioe)
    {
      throw new BaseRuntimeException(
        "Unable to load ValidateInternalsDefInclude.txt", ioe);
    }

    if (rootDir != null)
    {
      try
      {
        final File rootFile = new File(rootDir, "WEB-INF/xml/ValidateInternalsInclude.txt");
        if (rootFile.isFile())
        {
          InputStream is = new FileInputStream(rootFile);
          List<String> fileList;
          try
          {
            fileList = readLines(is);
          }
          finally
          {
            is.close();
          }

          final Iterator<String> iter = fileList.iterator();
          while (iter.hasNext())
          {
            final String fileName = iter.next();
            final File file = new File(rootDir, "xsl/" + fileName);
            try
            {
              InputStream istrm = new FileInputStream(file);
              try
              {
                xslFilter.parse(istrm);
              }
              finally
              {
                istrm.close();
              }
            }
            catch (Exception e)
            {
              getLogger().log(LogLevel.ERROR,
                "Cannot read " + fileName + " for component status", e);
            }
          }
        }
      }
      catch (Exception ioe)
      {
        throw new BaseRuntimeException(
          "Unable to load ValidateInternalsInclude.txt", ioe);
      }
    }

    // Components sharing a template URL have it parsed only once.
    final Set<URL> xslTemplates = new HashSet<URL>();
    final ComponentStatusConfig[] compConfigs = Registration.getComponents();
    for (int i = 0; i < compConfigs.length; i++)
    {
      final ComponentStatusConfig compConfig = compConfigs[i];
      final URL xslTemplate = compConfig.getXslTemplate();
      if ((xslTemplate != null) && !xslTemplates.contains(xslTemplate))
      {
        xslTemplates.add(xslTemplate);

        try
        {
          final InputStream is = xslTemplate.openStream();
          try
          {
            xslFilter.parse(is);
          }
          finally
          {
            is.close();
          }
        }
        catch (Exception e)
        {
          getLogger().log(
            LogLevel.ERROR,
            "Unable to load " + xslTemplate.toExternalForm() + " for " +
            compConfig.getName() + " ComponentStatus page (" +
            compConfig.getClassName() + ")", e);
        }
      }
    }

    return xslFilter.toStating();
  }

  /**
   * Reads file linewise to rope buffer, trimming each line.
   *
   * @param is Input file
   * @param encoding Encoding to use when reading file
   *
   * @return Rope buffer with text  of the file
   * @exception IOException on any read error
   */
  protected static RopeBuffer readFile(InputStream is, String encoding) throws IOException
  {
    // Lines are trimmed and joined with no separator, so "a" and "  b" give "ab". Empty lines are
    // dropped.
    final RopeBuffer rb = new RopeBuffer();
    final BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));
    for (;;)
    {
      String line = reader.readLine();
      if (line == null)
      {
        break;
      }

      line = line.trim();
      if (line.length() > 0)
      {
        rb.append(line);
      }
    }
    // Closes both the reader and the caller's stream.
    reader.close();
    is.close();
    return rb;
  }

  /**
   * Reads text lines from the input stream.
   *
   * @param is Source stream
   * @return List of lines
   * @exception IOException on reading error
   */
  private static List<String> readLines(InputStream is) throws IOException
  {
    final List<String> result = new ArrayList<String>();
    readLines(is, result);
    return result;
  }

  /**
   * Reads text lines from the input stream.
   *
   * @param is Source stream
   * @param result List text of lines (not including line terminators). The elements of
   *        list must be stings. (If list is empty, lines will be added to empty list,
   *        if list is non-empty, lines will be added to existing lines)
   * @exception IOException on reading error
   */
  private static void readLines(
    InputStream is,
    List<String> result) throws IOException
  {
    // Uses the platform default charset. It does not close the stream; callers close it. Blank
    // lines and lines starting with "#" after trimming are skipped.
    final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    for (;;)
    {
      String line = reader.readLine();
      if (line == null)
      {
        break;
      }

      line = line.trim();
      if ((line.length() == 0) || (line.charAt(0) == '#'))
      {
        continue;
      }

      result.add(line);
    }
  }

  // Works as a tuplet to keep up with file info.
  private static class XslFileInfo
  {
    private long m_lastModificationTime;

    XslFileInfo()
    {
    }

    public long getLastModificationTime()
    {
      return m_lastModificationTime;
    }

    /**
     * Example: 1234567 ms is stored as 1234000.
     */
    public void setLastModificationTime(long value)
    {
      // HTTP standard use units of seconds. We need to round
      // off milliseconds
      m_lastModificationTime = (value / 1000) * 1000;
    }

    public void advanceLastModificationTime(int seconds)
    {
      m_lastModificationTime += (seconds * 1000);
    }
  }
}
