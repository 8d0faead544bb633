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
 * j2eeType=GBean,name=DefaultThreadPool". It has only what the program reads and sets: the sizes
 * of its thread pool, minPoolSize and maxPoolSize, which the thread-pool size bean sets, and the
 * read-only poolSize and activeCount, the threads of the pool and those of them running a task,
 * which the container thread metrics read.
 */
public class DefaultThreadPool implements DynamicMBean {

	private static final String MIN_POOL_SIZE = "minPoolSize";
	private static final String MAX_POOL_SIZE = "maxPoolSize";
	private static final String POOL_SIZE = "poolSize";
	private static final String ACTIVE_COUNT = "activeCount";

	private final ThreadPoolExecutor m_pool;

	public DefaultThreadPool(int minPoolSize, int maxPoolSize) {
		this(new ThreadPoolExecutor(minPoolSize, maxPoolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
	}

	/**
	 * The GBean of the container's own pool, which runs the container's work.
	 */
	public DefaultThreadPool(ThreadPoolExecutor pool) {
		m_pool = pool;
	}

	public Object getAttribute(String attribute) throws AttributeNotFoundException {
		if (MIN_POOL_SIZE.equals(attribute)) {
			return Integer.valueOf(m_pool.getCorePoolSize());
		}
		if (MAX_POOL_SIZE.equals(attribute)) {
			return Integer.valueOf(m_pool.getMaximumPoolSize());
		}
		if (POOL_SIZE.equals(attribute)) {
			return Integer.valueOf(m_pool.getPoolSize());
		}
		if (ACTIVE_COUNT.equals(attribute)) {
			return Integer.valueOf(m_pool.getActiveCount());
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
		throw new UnsupportedOperationException("not used by the program");
	}

	public AttributeList setAttributes(AttributeList attributes) {
		throw new UnsupportedOperationException("not used by the program");
	}

	public Object invoke(String actionName, Object[] params, String[] signature) throws ReflectionException {
		throw new ReflectionException(new NoSuchMethodException(actionName));
	}

	public MBeanInfo getMBeanInfo() {
		MBeanAttributeInfo[] attributes = {
			new MBeanAttributeInfo(MIN_POOL_SIZE, "int", "core size of the pool", true, true, false),
			new MBeanAttributeInfo(MAX_POOL_SIZE, "int", "max size of the pool", true, true, false),
			new MBeanAttributeInfo(POOL_SIZE, "int", "threads in the pool", true, false, false),
			new MBeanAttributeInfo(ACTIVE_COUNT, "int", "threads running a task", true, false, false)
		};
		return new MBeanInfo(getClass().getName(), "thread pool", attributes, null, null, null);
	}
}
