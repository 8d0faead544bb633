package geronimo.jmx;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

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
 * Stands in for the thread pool MBean of a WAS CE HTTP or HTTPS connector, which the container
 * registers in its MBean server (default domain "geronimo") as
 * "Geronimo:type=ThreadPool,name=http-0.0.0.0-PORT". It has only what the program reads and calls
 * on that name: the read-only currentThreadCount and currentThreadsBusy, the threads of the pool
 * and those of them running a task, which the container thread metrics read; maxThreads, which
 * the thread-pool size bean reads when no connector answers, and then sets with maxSpareThreads
 * and minSpareThreads; and the operations stop and start. Sizes set over JMX come in use when the
 * pool is started again: maxThreads as the pool's maximum size, minSpareThreads as its core size.
 */
public class ThreadPool implements DynamicMBean {

	private static final String CURRENT_THREAD_COUNT = "currentThreadCount";
	private static final String CURRENT_THREADS_BUSY = "currentThreadsBusy";
	private static final List<String> SIZES = Arrays.asList("maxThreads", "maxSpareThreads", "minSpareThreads");

	private final ThreadPoolExecutor m_pool;

	// sizes set over JMX, in the order of SIZES, put in use by the next start
	private final int[] m_newSizes;

	private boolean m_started = true;

	/**
	 * The started MBean of the container's own pool, which runs the container's work.
	 */
	public ThreadPool(ThreadPoolExecutor pool) {
		m_pool = pool;
		m_newSizes = new int[] {pool.getMaximumPoolSize(), pool.getMaximumPoolSize(), pool.getCorePoolSize()};
	}

	public synchronized Object getAttribute(String attribute) throws AttributeNotFoundException {
		if (CURRENT_THREAD_COUNT.equals(attribute)) {
			return Integer.valueOf(m_pool.getPoolSize());
		}
		if (CURRENT_THREADS_BUSY.equals(attribute)) {
			return Integer.valueOf(m_pool.getActiveCount());
		}
		if (SIZES.get(0).equals(attribute)) {
			return Integer.valueOf(m_pool.getMaximumPoolSize());
		}
		throw new AttributeNotFoundException(attribute);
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
				throw new IllegalStateException("thread pool already started");
			}
			// the core size may not pass the maximum size at any step
			if (m_newSizes[0] < m_pool.getCorePoolSize()) {
				m_pool.setCorePoolSize(m_newSizes[2]);
				m_pool.setMaximumPoolSize(m_newSizes[0]);
			}
			else {
				m_pool.setMaximumPoolSize(m_newSizes[0]);
				m_pool.setCorePoolSize(m_newSizes[2]);
			}
			m_started = true;
		}
		else {
			throw new ReflectionException(new NoSuchMethodException(actionName));
		}
		return null;
	}

	public AttributeList getAttributes(String[] attributes) {
		throw new UnsupportedOperationException("not used by the program");
	}

	public AttributeList setAttributes(AttributeList attributes) {
		throw new UnsupportedOperationException("not used by the program");
	}

	public MBeanInfo getMBeanInfo() {
		MBeanAttributeInfo[] attributes = new MBeanAttributeInfo[SIZES.size() + 2];
		attributes[0] = new MBeanAttributeInfo(CURRENT_THREAD_COUNT, "int", "threads in the pool", true, false, false);
		attributes[1] = new MBeanAttributeInfo(CURRENT_THREADS_BUSY, "int", "threads running a task", true, false, false);
		for (int i = 0; i < SIZES.size(); i++) {
			attributes[i + 2] = new MBeanAttributeInfo(SIZES.get(i), "int", SIZES.get(i), i == 0, true, false);
		}
		MBeanOperationInfo[] operations = {
			new MBeanOperationInfo("stop", "stops the thread pool", new MBeanParameterInfo[0], "void", MBeanOperationInfo.ACTION),
			new MBeanOperationInfo("start", "starts the thread pool with the sizes set", new MBeanParameterInfo[0], "void", MBeanOperationInfo.ACTION)
		};
		return new MBeanInfo(getClass().getName(), "HTTP connector thread pool", attributes, null, operations, null);
	}
}
