package geronimo.jmx;

import java.util.Arrays;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

/**
 * Stands in for an HTTP or HTTPS connector MBean of WAS CE, which the container registers in its
 * MBean server (default domain "geronimo") as "Geronimo:type=Connector,port=PORT,address=%2F0.0.0.0".
 * It has only what the thread-pool size bean reads and calls: the attribute maxThreads, the
 * writable maxSpareThreads and minSpareThreads, and the operations stop and start. Sizes set over
 * JMX come in use when the connector is started again.
 */
public class Connector implements DynamicMBean {

	private static final List<String> SIZES = Arrays.asList("maxThreads", "maxSpareThreads", "minSpareThreads");

	// sizes in use, in the order of SIZES
	private final int[] m_sizes;

	// sizes set over JMX, put in use by the next start
	private final int[] m_newSizes;

	private boolean m_started = true;

	/**
	 * A started connector.
	 */
	public Connector(int maxThreads, int maxSpareThreads, int minSpareThreads) {
		m_sizes = new int[] {maxThreads, maxSpareThreads, minSpareThreads};
		m_newSizes = m_sizes.clone();
	}

	public synchronized Object getAttribute(String attribute) throws AttributeNotFoundException {
		if (!SIZES.get(0).equals(attribute)) {
			throw new AttributeNotFoundException(attribute);
		}
		return Integer.valueOf(m_sizes[0]);
	}

	public synchronized void setAttribute(Attribute attribute) throws AttributeNotFoundException {
		int index = SIZES.indexOf(attribute.getName());
		if (index == -1) {
			throw new AttributeNotFoundException(attribute.getName());
		}
		m_newSizes[index] = ((Integer) attribute.getValue()).intValue();
	}

	public synchronized Object invoke(String actionName, Object[] params, String[] signature) throws ReflectionException {
		if ("stop".equals(actionName)) {
			m_started = false;
		}
		else if ("start".equals(actionName)) {
			if (m_started) {
				throw new IllegalStateException("connector already started");
			}
			startWithSizes(m_newSizes[0], m_newSizes[2]);
			System.arraycopy(m_newSizes, 0, m_sizes, 0, m_sizes.length);
			m_started = true;
		}
		else {
			throw new ReflectionException(new NoSuchMethodException(actionName));
		}
		return null;
	}

	/**
	 * Puts the sizes of a start in use; the connector only keeps them.
	 */
	protected void startWithSizes(int maxThreads, int minSpareThreads) {
	}

	public AttributeList getAttributes(String[] attributes) {
		throw new UnsupportedOperationException("not used by the thread-pool size bean");
	}

	public AttributeList setAttributes(AttributeList attributes) {
		throw new UnsupportedOperationException("not used by the thread-pool size bean");
	}

	public MBeanInfo getMBeanInfo() {
		MBeanAttributeInfo[] attributes = new MBeanAttributeInfo[SIZES.size()];
		for (int i = 0; i < attributes.length; i++) {
			attributes[i] = new MBeanAttributeInfo(SIZES.get(i), "int", SIZES.get(i), i == 0, true, false);
		}
		MBeanOperationInfo[] operations = {
			new MBeanOperationInfo("stop", "stops the connector", new MBeanParameterInfo[0], "void", MBeanOperationInfo.ACTION),
			new MBeanOperationInfo("start", "starts the connector with the sizes set", new MBeanParameterInfo[0], "void", MBeanOperationInfo.ACTION)
		};
		return new MBeanInfo(getClass().getName(), "HTTP connector", attributes, null, operations, null);
	}
}
