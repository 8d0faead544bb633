package geronimo.jmx;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

/**
 * Stands in for the DefaultThreadPool GBean of a Geronimo 3 server, which the container
 * registers in its MBean server (default domain "geronimo") as
 * "geronimo:J2EEServer=geronimo,ServiceModule=org.apache.geronimo.framework/rmi-naming/3.x/car,
 * j2eeType=GBean,name=DefaultThreadPool". It has only what the thread-pool size bean reads and
 * sets: the attributes minPoolSize and maxPoolSize, the sizes of its thread pool.
 */
public class DefaultThreadPool implements DynamicMBean {

	private static final String MIN_POOL_SIZE = "minPoolSize";
	private static final String MAX_POOL_SIZE = "maxPoolSize";

	private final ThreadPoolExecutor m_pool;

	public DefaultThreadPool(int minPoolSize, int maxPoolSize) {
		m_pool = new ThreadPoolExecutor(minPoolSize, maxPoolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	public Object getAttribute(String attribute) throws AttributeNotFoundException {
		if (MIN_POOL_SIZE.equals(attribute)) {
			return Integer.valueOf(m_pool.getCorePoolSize());
		}
		if (MAX_POOL_SIZE.equals(attribute)) {
			return Integer.valueOf(m_pool.getMaximumPoolSize());
		}
		throw new AttributeNotFoundException(attribute);
	}

	public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
		int size = ((Integer) attribute.getValue()).intValue();
		if (MIN_POOL_SIZE.equals(attribute.getName())) {
			m_pool.setCorePoolSize(size);
		}
		else if (MAX_POOL_SIZE.equals(attribute.getName())) {
			m_pool.setMaximumPoolSize(size);
		}
		else {
			throw new AttributeNotFoundException(attribute.getName());
		}
	}

	public AttributeList getAttributes(String[] attributes) {
		throw new UnsupportedOperationException("not used by the thread-pool size bean");
	}

	public AttributeList setAttributes(AttributeList attributes) {
		throw new UnsupportedOperationException("not used by the thread-pool size bean");
	}

	public Object invoke(String actionName, Object[] params, String[] signature) throws ReflectionException {
		throw new ReflectionException(new NoSuchMethodException(actionName));
	}

	public MBeanInfo getMBeanInfo() {
		MBeanAttributeInfo[] attributes = {
			new MBeanAttributeInfo(MIN_POOL_SIZE, "int", "core size of the pool", true, true, false),
			new MBeanAttributeInfo(MAX_POOL_SIZE, "int", "max size of the pool", true, true, false)
		};
		return new MBeanInfo(getClass().getName(), "thread pool", attributes, null, null, null);
	}
}
