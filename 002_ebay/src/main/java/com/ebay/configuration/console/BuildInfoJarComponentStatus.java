/*
 * Collects the META-INF/BuildInfo.xml entry of every regular file in a set of directories and
 * serves the results as a status component that renders XML. createAndRegisterJavaClassPath
 * derives the directories from the jar entries of the class path, builds an instance and registers
 * it. The first renderXml or getJarInfo call runs init. init opens each file as a zip, reads the
 * entry through getBuildInfoText and readEntry, then reparses it with createDomFromString and
 * reserializes it without its XML declaration. Results are cached per file name in m_jars, and
 * dirs is dropped after that single scan.
 */
package com.ebay.configuration.console;

import com.ebay.configuration.console.helper.XmlUtil;
import com.ebay.kernel.component.IComponentStatusXml;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.util.xml.IXmlStreamWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class BuildInfoJarComponentStatus implements IComponentStatusXml 
{
	private static final String META_INF_PATH = "META-INF/BuildInfo.xml";
	private static final String BUILD_INFO_INCORRECT_FILE_SIZE = "Incorrect file size seen for entry file: "+META_INF_PATH+" Size is: ";
	private static final String BUILD_INFO_UNABLE_TO_READ_FILE = "Unable to read the zipfile: ";
	private static final String BUILD_INFO_NON_EXISTENT = META_INF_PATH + " does not exist.";
	
	//maps jarname to xml string for corresponding BuildInfo.xml file
	private Map<String, String> m_jars = null;
	
	private static final Logger LOG = Logger.getInstance(BuildInfoJarComponentStatus.class);
	
	/**
	 * Returns null when the class path is empty or names no file ending in .jar; otherwise the
	 * instance is registered before it is returned. Example: a class path of lib/a.jar, lib/b.jar
	 * and classes yields the single directory lib, because classes is skipped and the
	 * LinkedHashSet keeps one entry per parent in first-seen order.
	 */
	public static BuildInfoJarComponentStatus createAndRegisterJavaClassPath()
	{
		String classpath = System.getProperty("java.class.path");
		if (classpath != null && classpath.length()>0)
        {
        	Set<File> dirsSet = new LinkedHashSet<File>();
            String[] paths = classpath.split( File.pathSeparator );
            for (String pathStr : paths)
            {
            	if (pathStr.endsWith(".jar"))
            	{
	            	File path = new File(pathStr);
	            	if (!path.isDirectory())
	            	{
	            		// A bare jar name with no directory part is resolved against the working
	            		// directory.
	            		File dir = path.getAbsoluteFile().getParentFile();
	            		dirsSet.add(dir);
	            	}
            	}
            }
            if (dirsSet.size() > 0)
            {
            	File[] dirs = new File[dirsSet.size()];
            	int i=0;
            	for(File dir : dirsSet)
            	{
            		dirs[i++] = dir;
            	}
            	BuildInfoJarComponentStatus status = new BuildInfoJarComponentStatus(dirs);
            	Registration.registerComponent(status);
            	return status;
            }
            else
            {
            	return null;
            }
        }
		else
		{
			return null;
		}
	}

	public BuildInfoJarComponentStatus(File dir)
	{
		this(new File[] {dir});
	}
	
	public BuildInfoJarComponentStatus(File[] dirs)
	{
		this.dirs = dirs;
	}
	
	private File[] dirs = null;

	/**
	 * Synchronized and guarded by the m_jars check, so the scan runs once and later callers return
	 * at the guard; clearing dirs afterwards is possible because no second scan can start.
	 */
	private synchronized void init()
	{
		if (m_jars != null)
			return;
		
		m_jars = new LinkedHashMap<String, String>();

		// Directories are scanned in order, so a file with the same name in a later directory
		// overwrites the earlier value but keeps the earlier position in the LinkedHashMap.
		for (File dir : dirs) init(dir);
		
		dirs = null;
	
	}
	/**
	 * Every regular file is tried as a zip, not only names ending in .jar. A file that cannot be
	 * opened or parsed is stored with an error text in place of the XML, and a file without the
	 * entry is stored with null.
	 */
	private void init(File dir)
	{
		if (!dir.exists())
		{
			throw new RuntimeException("directory '" + dir.getAbsolutePath() + "' does not exist");
		}
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.isFile()) {
					String buildInfoXml;
					try {
						buildInfoXml = getBuildInfoText(file);
						if(buildInfoXml != null) {
							Document doc = createDomFromString(buildInfoXml);
							buildInfoXml = createXmlFromDom(doc);
						}
					}
					catch (Exception e) {
						buildInfoXml = "Could not read the "+META_INF_PATH+": " + e.toString();
					}
					m_jars.put(file.getName(), buildInfoXml);
				}
			}
		}
		else
		{
			throw new RuntimeException("directory '" + dir.getAbsolutePath() + "' is not a directory");
		}
	}
	/**
	 * Cuts everything up to and including the first ?> when the text contains <?xml, so the
	 * content can sit inside a Property element. Example: <?xml version="1.0"?><b/> becomes <b/>.
	 */
	private static final String createXmlFromDom(Document document) 
	{
		String xml = XmlUtil.createXmlString(document);
		int idx1 = xml.indexOf("<?xml");
		int idx2 = xml.indexOf("?>");
		if(idx1 >= 0 && idx2 > 0) {
			// get rid of document tag
			xml = xml.substring(idx2+2);
		}
		
		return xml;
	}
	
	private static final Document createDomFromString(String xmlString) throws Exception
	{
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		// external entities and DTDs are not resolved
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		domFactory.setExpandEntityReferences(false);
		DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
		InputSource domSource = new InputSource(new StringReader(xmlString));
		Document dom = domBuilder.parse(domSource);
		return dom;
	}
	
	/**
	 * Returns null when the archive lacks the entry, which writeJarInfoXml later reports as
	 * missing; the zip is closed in every case, and an IOException is thrown when the file is not
	 * a readable zip.
	 */
	public static String getBuildInfoText(File jarFile) throws IOException
	{
		ZipFile zip = new ZipFile (jarFile);
		try
		{
			ZipEntry zipEntry = zip.getEntry (META_INF_PATH);
			
			if (zipEntry != null) 
			{
				return readEntry(zipEntry, zip);
			}
			else
			{
				return null;
			}
		}
		finally
		{
			zip.close();
		}
	}
	
	/**
	 * Reads the declared uncompressed size in a loop because one read call may return fewer bytes.
	 * An unknown size (getSize gives -1) or an IOException yields a message string instead of an
	 * exception; init then fails to parse that text and stores its own error text.
	 */
	public static String readEntry (ZipEntry zipEntry, ZipFile zip) 
	{	        	
		InputStream is = null;
		try {
			int fileLength = (int)zipEntry.getSize();

			if (fileLength < 0) {
				return BUILD_INFO_INCORRECT_FILE_SIZE + zipEntry.getSize();
			}
			byte[] wholeFile = new byte[fileLength];
			is = zip.getInputStream(zipEntry);
			int offset = 0;
			while (offset < fileLength) {
				int count = is.read(wholeFile, offset, fileLength - offset);
				if (count < 0) {
					break;
				}
				offset += count;
			}
			// Decodes with the platform default charset.
			String text = new String(wholeFile, 0, wholeFile.length);
			return text;
		} catch (IOException e) {
			return BUILD_INFO_UNABLE_TO_READ_FILE+zipEntry.getName();              
		} finally {
			// Close failures are only logged, so they cannot replace the value already being
			// returned.
			try {
				if (is != null) {
					is.close();
				}
			} catch(Exception ee) {                	
				LOG.log(ee);
			}
		}
	}
	
	public String getName() {
		return getClass().getName();
	}
	
	public String getAlias() {
		return null;
	}
	
	public List getProperties() {
		return Collections.EMPTY_LIST;
	}
	
	public String getStatus() {
		return "available";
	}
	
	/**
	 * Scans on first use, then writes a Properties element with one Property per file. The
	 * arguments map must not be null. Its optional jars value is a comma-separated list of file
	 * names, matched exactly with no trimming: a.jar,b.jar gives two Property elements, while
	 * "a.jar, b.jar" looks up " b.jar" and reports it as an invalid jar name.
	 */
	public void renderXml(IXmlStreamWriter writer , Map<String, String> arguments)
	{
		if (m_jars == null)
		{
			init();
		}
		
        writer.writeStartElement("Properties");  // outputs <Properties>
        
        String jarList = arguments.get("jars");
        
        // if no jar list, then list all jars
		if (jarList == null) 
		{
			for (Map.Entry<String, String> entry : m_jars.entrySet()) {
		        writeJarInfoXml(writer, entry.getKey(), entry.getValue());				
			}
		}
		// else check each jar name
		else
		{
			String[] jars = jarList.split(",");
			for (String jarName:jars)
			{
				if(m_jars.containsKey(jarName)) {
					String buildInfoText = m_jars.get(jarName);
					writeJarInfoXml(writer, jarName, buildInfoText);
				} else {
					writeJarInfoXml(writer, jarName, "invalid jar name");                
				}
			}
		}
    	writer.writeEndElement();		
	}
	
	/**
	 * A null value means the archive has no BuildInfo entry and is rendered as the fixed
	 * non-existent message; any other value, error texts included, is written as character data.
	 */
	private static void writeJarInfoXml(IXmlStreamWriter writer, String jarName, String buildInfoXml)
	{  	

    	writer.writeStartElement("Property");  // outputs <Property>
    	writer.writeAttribute("name", jarName);	
    	
        // if jar does not have META-INF/BuildInfo.xml, write out an error message
        String text = buildInfoXml;
        if (text == null)
        {
        	writer.writeCharacters(BUILD_INFO_NON_EXISTENT);
        }
        else
        {
        	writer.writeCharacters(text);
        }
		writer.writeEndElement(); // outputs </Property>
	}

	/**
	 * Returns null both for an unknown name and for a scanned file lacking the entry; triggers the
	 * same one-time scan as renderXml.
	 */
	public String getJarInfo(String jarName) {
        if (m_jars == null)
            init();
        return m_jars.get(jarName);
    }

}
