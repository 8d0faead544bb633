package com.ebay.kernel.configuration.dao.rt;

import com.ebay.kernel.configuration.ConfigurationAttribute;
import com.ebay.kernel.configuration.ConfigurationAttributeList;
import com.ebay.kernel.configuration.ObjectTypeConverter;
import com.ebay.kernel.configuration.rt.ConfigurationCategory;
import com.ebay.kernel.configuration.rt.ExternalResolver;
import com.ebay.kernel.context.RuntimeContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Descriptor;
import javax.management.InvalidAttributeValueException;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes configuration categories as XML, in the namespace
 * {@value XmlDAOSupport#EBAY_NAMESPACE} described by ConfigurationTypeDefinitions.xsd:
 *
 * <pre>
 * &lt;config-categories xmlns="http://www.ebay.com"&gt;
 *   &lt;config-category id="ebay.gzip.ConfigurableGzipBean" alias="..." group="Kernel"
 *       category-desc="..." persist-updates="true" site-ops-command="true" isDynamic="false"
 *       timestamp="..." Validator="..."&gt;
 *     &lt;attribute name="GzipLevel" type="java.lang.Integer" value="5" persist-policy="Default"/&gt;
 *   &lt;/config-category&gt;
 * &lt;/config-categories&gt;
 * </pre>
 *
 * Values are written as text with {@link ObjectTypeConverter} and read back as their type; an
 * attribute with no value attribute is null. In values, ${name} is replaced by the external
 * resolver's variable of that name. Several categories may share one file; storing one category
 * keeps the others. A temporary file is emptied when its DAO is created, so it only holds what
 * this JVM wrote.
 */
public class ConfigurationCategoryXmlDAO extends XmlDAO implements ConfigurationCategoryDAO {

	static final String ELEMENT_ROOT = "config-categories";
	static final String ELEMENT_CATEGORY = "config-category";
	static final String ELEMENT_ATTRIBUTE = "attribute";

	static final String ATTR_ID = "id";
	static final String ATTR_ALIAS = "alias";
	static final String ATTR_GROUP = "group";
	static final String ATTR_DESCRIPTION = "category-desc";
	static final String ATTR_PERSISTENT = "persist-updates";
	static final String ATTR_SITE_OPS = "site-ops-command";
	static final String ATTR_DYNAMIC = "isDynamic";
	static final String ATTR_TIMESTAMP = "timestamp";
	static final String ATTR_VALIDATOR = "Validator";

	static final String ATTR_NAME = "name";
	static final String ATTR_TYPE = "type";
	static final String ATTR_VALUE = "value";
	static final String ATTR_ATTRIBUTE_DESCRIPTION = "description";
	static final String ATTR_PERSIST_POLICY = "persist-policy";

	/**
	 * Name prefix of the directory of relative persist file names when no persistent store is set.
	 */
	static final String DEFAULT_PERSIST_DIR = "ebay-config-persist";

	/**
	 * That directory, created on first use and deleted when the JVM exits.
	 */
	private static File s_jvmPersistDir;

	/**
	 * Group 1 is the variable name without the braces. A "${" with no closing brace never matches
	 * and stays as it is.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * One lock per file, shared by every DAO writing it.
	 */
	private static final Map<String, Object> s_fileLocks = new HashMap<String, Object>();

	/**
	 * Set once at construction; it decides whether storing re-reads the file from disk.
	 */
	private final boolean m_tempFile;

	/**
	 * A DAO whose URL is set later with {@link #setUrl(URL)}.
	 *
	 * @param tempFile whether its file is temporary
	 */
	public ConfigurationCategoryXmlDAO(boolean tempFile) {
		super();
		m_tempFile = tempFile;
	}

	/**
	 * A DAO over the given file, which is read now if it exists.
	 *
	 * @param url the file
	 * @param externalResolver resolves ${...} variables in values
	 * @param tempFile true for a temporary file, which is emptied now
	 * @throws ConfigurationDAOException if the file exists but cannot be parsed
	 */
	public ConfigurationCategoryXmlDAO(URL url, ExternalResolver externalResolver, boolean tempFile)
			throws ConfigurationDAOException {
		super();
		m_tempFile = tempFile;
		setExternalResolver(externalResolver);
		if (tempFile) {
			File file = toFile(url);
			// A temporary file is deleted before it is read, so categories left by an earlier JVM
			// are never loaded. If the delete fails, construction fails rather than read stale
			// data.
			if (file != null && file.exists() && !file.delete()) {
				throw new ConfigurationDAOException("Cannot empty temporary file " + file);
			}
		}
		// This must come after the delete, because setting the URL reads the file if it exists.
		setUrl(url);
	}

	@Override
	protected HashMap getParserProperties() {
		// Null means no extra parser properties.
		return null;
	}

	@Override
	public boolean isTemporaryFile() {
		return m_tempFile;
	}

	// ------------------------------------------------------------------ reading

	@Override
	public List loadConfigurationCategoryList() throws ConfigurationDAOException {
		List<ConfigurationCategory> result = new ArrayList<ConfigurationCategory>();
		Element root = getRootElement();
		if (root == null) {
			// A missing or empty file yields an empty list, never null.
			return result;
		}
		for (Element e : categoryElements(root)) {
			result.add(toCategory(e));
		}
		return result;
	}

	@Override
	public ConfigurationCategory loadConfigurationCategory(String categoryName)
			throws ConfigurationDAOException {
		Element root = getRootElement();
		Element e = root == null ? null : findCategory(root, categoryName);
		// Returns null when there is no file or no category with that id.
		return e == null ? null : toCategory(e);
	}

	/**
	 * Reads the attribute values of one category, for default overrides.
	 *
	 * @param categoryId the category id
	 * @return the values by attribute name, in file order; empty when the file or the category
	 * is missing
	 */
	public Map loadDefaultValues(String categoryId) throws ConfigurationDAOException {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		Element root = getRootElement();
		Element e = root == null ? null : findCategory(root, categoryId);
		if (e != null) {
			for (Element a : childElements(e, ELEMENT_ATTRIBUTE)) {
				values.put(a.getAttribute(ATTR_NAME), readValue(a));
			}
		}
		return values;
	}

	private static List<Element> categoryElements(Element root) {
		// A file whose root is a single config-category is accepted and treated as a list of one.
		if (ELEMENT_CATEGORY.equals(localName(root))) {
			List<Element> single = new ArrayList<Element>(1);
			single.add(root);
			return single;
		}
		return childElements(root, ELEMENT_CATEGORY);
	}

	private static Element findCategory(Element root, String id) {
		for (Element e : categoryElements(root)) {
			// getAttribute returns "" for an absent id. With duplicate ids, the first in file
			// order wins.
			if (e.getAttribute(ATTR_ID).equals(id)) {
				return e;
			}
		}
		return null;
	}

	private static String localName(Node n) {
		// getLocalName is null for nodes from a parser that is not namespace aware; the node name,
		// including any prefix, is used then. Namespaces are not compared.
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	private static List<Element> childElements(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only direct children are taken, not deeper descendants.
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(n))) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static String attr(Element e, String name) {
		// Returns null for an absent attribute, which keeps it apart from an empty one.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private ConfigurationCategory toCategory(Element e) throws ConfigurationDAOException {
		String id = e.getAttribute(ATTR_ID);
		// parseBoolean gives false for an absent flag or for anything but "true" in any case.
		ConfigurationCategory category = new ConfigurationCategory(id, attr(e, ATTR_ALIAS),
			attr(e, ATTR_GROUP), Boolean.parseBoolean(e.getAttribute(ATTR_SITE_OPS)));
		category.setDescription(attr(e, ATTR_DESCRIPTION));
		category.setPersistent(Boolean.parseBoolean(e.getAttribute(ATTR_PERSISTENT)));
		category.setDynamic(Boolean.parseBoolean(e.getAttribute(ATTR_DYNAMIC)));
		category.setTimeStamp(attr(e, ATTR_TIMESTAMP));
		for (Element a : childElements(e, ELEMENT_ATTRIBUTE)) {
			String name = a.getAttribute(ATTR_NAME);
			String type = attr(a, ATTR_TYPE);
			Descriptor descriptor = new DescriptorSupport(
				new String[] {"descriptorType", "name", "displayName"},
				new Object[] {"attribute", name, name});
			String policy = attr(a, ATTR_PERSIST_POLICY);
			if (policy != null) {
				descriptor.setField(ConfigurationAttribute.CONFIG_PERSIST_TYPE, policy);
			}
			// A missing type is declared as String; readValue then returns the raw text.
			ModelMBeanAttributeInfo info = new ModelMBeanAttributeInfo(name,
				type == null ? String.class.getName() : type,
				a.hasAttribute(ATTR_ATTRIBUTE_DESCRIPTION) ? a.getAttribute(ATTR_ATTRIBUTE_DESCRIPTION) : "",
				true, true, false, descriptor);
			try {
				category.setAttribute(new ConfigurationAttribute(info, readValue(a)));
			} catch (InvalidAttributeValueException ex) {
				throw new ConfigurationDAOException("Attribute " + name + " of category " + id
					+ " in " + getUrl() + " is not valid: " + ex.getMessage(), ex);
			}
		}
		// set after the attributes: stored values are not validated again when read
		category.setValidatorClassName(attr(e, ATTR_VALIDATOR));
		// A category read without a URL gets no DAO, so it cannot be stored back through this one.
		if (getUrl() != null) {
			category.setDAO(this);
		}
		return category;
	}

	private Object readValue(Element a) {
		// An absent value attribute means null. value="" is still converted by its type.
		if (!a.hasAttribute(ATTR_VALUE)) {
			return null;
		}
		// Variables are resolved before conversion, so a ${...} value can become, say, an Integer.
		String text = resolveVariables(a.getAttribute(ATTR_VALUE));
		String type = attr(a, ATTR_TYPE);
		if (type == null) {
			return text;
		}
		try {
			return ObjectTypeConverter.convertToObject(text, type);
		} catch (RuntimeException e) {
			// a type with no converter is kept as text
			return text;
		}
	}

	private String resolveVariables(String text) {
		ExternalResolver resolver = getExternalResolver();
		if (resolver == null || text.indexOf("${") < 0) {
			return text;
		}
		Matcher m = VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = resolver.get(m.group(1));
			// Unknown variables stay literal. quoteReplacement keeps '$' and '\' in values
			// literal. With x=5, "a${x}b${y}" becomes "a5b${y}".
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// ------------------------------------------------------------------ writing

	@Override
	public void storeConfigurationCategory(ConfigurationCategory confCategory)
			throws ConfigurationDAOException {
		List<ConfigurationCategory> one = new ArrayList<ConfigurationCategory>(1);
		one.add(confCategory);
		// Storing one category goes through the list path, so it takes the same lock and does the
		// same atomic rewrite.
		storeConfigurationCategoryList(one);
	}

	@Override
	public void storeConfigurationCategoryList(List configCategories)
			throws ConfigurationDAOException {
		// Only file: URLs can be written.
		File file = toFile(getUrl());
		if (file == null) {
			throw new ConfigurationDAOException("Cannot store configuration categories to " + getUrl()
				+ ": not a file.");
		}
		// The lock is per absolute path, so DAOs in this JVM do not interleave their
		// read-modify-write on one file. Other processes are not covered by this lock.
		synchronized (lockFor(file)) {
			try {
				// a temporary file belongs to this JVM: what this DAO wrote is the whole truth
				Element current = getRootElement();
				// A persistent file is re-read from disk, so categories written there by other
				// DAOs are kept. A temporary file uses the DOM held in memory, which is changed in
				// place.
				Document doc = m_tempFile
					? (current != null ? current.getOwnerDocument() : newDocument())
					: readOrCreate(file);
				Element root = doc.getDocumentElement();
				for (Object o : configCategories) {
					ConfigurationCategory category = (ConfigurationCategory) o;
					// A replaced category keeps its place in the file; new categories are appended
					// at the end.
					Element old = findCategory(root, category.getId());
					Element e = toElement(doc, category);
					if (old != null) {
						root.replaceChild(e, old);
					} else {
						root.appendChild(e);
					}
				}
				write(doc, file);
				// The cached root is updated only after the file was written.
				setRootElement(root);
			} catch (ConfigurationDAOException e) {
				// Rethrown as it is, so it is not wrapped twice.
				throw e;
			} catch (Exception e) {
				throw new ConfigurationDAOException("Cannot store configuration categories to " + file
					+ ": " + e, e);
			}
		}
	}

	private static Object lockFor(File file) {
		String key = file.getAbsolutePath();
		synchronized (s_fileLocks) {
			// Locks are created on first use and never removed: one entry for each path ever
			// stored.
			Object lock = s_fileLocks.get(key);
			if (lock == null) {
				lock = new Object();
				s_fileLocks.put(key, lock);
			}
			return lock;
		}
	}

	/**
	 * Reads the file as it is now (another DAO may have written it), or starts a new document.
	 */
	private Document readOrCreate(File file) throws Exception {
		// A missing or zero-length file gets a fresh document.
		if (file.isFile() && file.length() > 0) {
			Element root;
			try {
				root = loadRootElement(file.toURI().toURL());
			} catch (FileNotFoundException e) {
				// The file may have vanished between the check and the read; it is then treated as
				// missing.
				root = null;
			}
			if (root != null && ELEMENT_ROOT.equals(localName(root))) {
				return root.getOwnerDocument();
			}
			// A lone category root is wrapped in a list root, so other categories can be added
			// beside it.
			if (root != null && ELEMENT_CATEGORY.equals(localName(root))) {
				Document doc = newDocument();
				doc.getDocumentElement().appendChild(doc.importNode(root, true));
				return doc;
			}
		}
		return newDocument();
	}

	private static Document newDocument() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness gives elements their namespace and a non-null getLocalName.
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().newDocument();
		doc.appendChild(doc.createElementNS(EBAY_NAMESPACE, ELEMENT_ROOT));
		return doc;
	}

	private static Element toElement(Document doc, ConfigurationCategory category) {
		Element e = doc.createElementNS(EBAY_NAMESPACE, ELEMENT_CATEGORY);
		e.setAttribute(ATTR_ID, category.getId());
		setIfPresent(e, ATTR_ALIAS, category.getAlias());
		setIfPresent(e, ATTR_GROUP, category.getGroup());
		setIfPresent(e, ATTR_DESCRIPTION, category.getDescription());
		e.setAttribute(ATTR_PERSISTENT, String.valueOf(category.isPersistent()));
		e.setAttribute(ATTR_SITE_OPS, String.valueOf(category.isSiteOperationsCommand()));
		e.setAttribute(ATTR_DYNAMIC, String.valueOf(category.isDynamic()));
		setIfPresent(e, ATTR_TIMESTAMP, category.getTimeStamp());
		setIfPresent(e, ATTR_VALIDATOR, category.getValidatorClassName());
		ConfigurationAttributeList attributes = category.getAttributes();
		for (Iterator i = attributes.iterator(); i.hasNext();) {
			ConfigurationAttribute attr = (ConfigurationAttribute) i.next();
			String policy = attr.getPersistPolicy();
			if (ConfigurationAttribute.CONFIG_PERSIST_TYPE_NEVER.equals(policy)) {
				// never written: the value reverts to its default at the next start
				continue;
			}
			Element a = doc.createElementNS(EBAY_NAMESPACE, ELEMENT_ATTRIBUTE);
			a.setAttribute(ATTR_NAME, attr.getName());
			Object value = attr.getValue();
			// The type comes from the value's runtime class, so the file records the actual class.
			// A null value keeps the declared type and writes no value attribute, so it reads back
			// as null.
			String type = value != null ? value.getClass().getName() : attr.getType();
			a.setAttribute(ATTR_TYPE, type);
			if (value != null) {
				String text;
				try {
					text = ObjectTypeConverter.convertToString(value, type);
				} catch (RuntimeException ex) {
					// Falls back to toString. If the text cannot be converted back, it is read
					// back as a String.
					text = String.valueOf(value);
				}
				a.setAttribute(ATTR_VALUE, text);
			}
			if (attr.getDescription() != null && attr.getDescription().length() > 0) {
				a.setAttribute(ATTR_ATTRIBUTE_DESCRIPTION, attr.getDescription());
			}
			if (!ConfigurationAttribute.CONFIG_PERSIST_TYPE_DEFAULT.equals(policy)) {
				a.setAttribute(ATTR_PERSIST_POLICY, policy);
			}
			e.appendChild(a);
		}
		return e;
	}

	private static void setIfPresent(Element e, String name, String value) {
		if (value != null) {
			e.setAttribute(name, value);
		}
	}

	/**
	 * Writes to a file beside the target and renames it, so readers never see half a file.
	 */
	private static void write(Document doc, File file) throws Exception {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create directory " + dir);
		}
		// The temporary file is created in the target's own directory, so the move stays on one
		// file system.
		File tmp = File.createTempFile(file.getName(), ".tmp", dir);
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		t.transform(new DOMSource(doc), new StreamResult(tmp));
		try {
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// On failure the temporary file is removed and the target is left unchanged.
			tmp.delete();
			throw new IOException("Cannot rename " + tmp + " to " + file, e);
		}
		// deleteOnExit runs in reverse order of registration. This file is therefore deleted
		// before the JVM directory, which was registered earlier and must be empty to go.
		if (dir != null && dir.equals(s_jvmPersistDir)) {
			file.deleteOnExit();
		}
	}

	// ------------------------------------------------------------------ file names

	/**
	 * Maps the DAO location of a category to a file path. A file: URL or an absolute path names
	 * the file itself; a relative name is taken in the persistent store
	 * ({@link RuntimeContext#getPersistentStore()}), or when none is set in a directory of this
	 * JVM that is deleted when it exits (without a persistent store nothing outlives the JVM).
	 *
	 * @param daoUrlString the location
	 * @param createFile true to create the file (an empty category list) if it does not exist
	 * @return the absolute path of the file
	 * @throws IOException if the file must be created and cannot be
	 */
	public static String getPersistFileName(String daoUrlString, boolean createFile)
			throws IOException {
		if (daoUrlString == null || daoUrlString.trim().length() == 0) {
			throw new IllegalArgumentException("Persist file name is blank.");
		}
		String name = daoUrlString.trim();
		File file;
		// The "file:" prefix is matched in any case.
		if (name.regionMatches(true, 0, "file:", 0, 5)) {
			file = toFile(new URL(name));
		} else if (new File(name).isAbsolute()) {
			file = new File(name);
		} else {
			file = new File(getPersistRoot(), name);
		}
		// Creates a file holding an empty category list.
		if (createFile && !file.exists()) {
			try {
				write(newDocument(), file);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException("Cannot create " + file + ": " + e, e);
			}
		}
		// The path is returned even when createFile is false and the file does not exist.
		return file.getAbsolutePath();
	}

	private static File getPersistRoot() throws IOException {
		URL store = RuntimeContext.getPersistentStore();
		// The persistent store is used only if it is a file: URL; otherwise the JVM directory is
		// used.
		File root = store == null ? null : toFile(store);
		if (root != null) {
			return root;
		}
		// Locked so that concurrent first calls still create only one directory per JVM.
		synchronized (s_fileLocks) {
			if (s_jvmPersistDir == null) {
				// createTempDirectory adds a unique suffix to the prefix.
				File dir = Files.createTempDirectory(DEFAULT_PERSIST_DIR).toFile();
				dir.deleteOnExit();
				s_jvmPersistDir = dir;
			}
			return s_jvmPersistDir;
		}
	}

	private static File toFile(URL url) {
		if (url == null || !"file".equalsIgnoreCase(url.getProtocol())) {
			return null;
		}
		try {
			// toURI decodes escapes such as %20. URLs it rejects fall back to the raw, undecoded
			// path.
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			return new File(url.getPath());
		} catch (IllegalArgumentException e) {
			return new File(url.getPath());
		}
	}
}
