package geronimo.jmx;

import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;

/**
 * Stands in for the thread pool MBean of a WAS CE HTTP or HTTPS connector, which the container
 * registers in its MBean server (default domain "geronimo") as
 * "Geronimo:type=ThreadPool,name=http-0.0.0.0-PORT". It has only what the program reads and calls
 * on that name: the read-only currentThreadCount and currentThreadsBusy, the threads of the pool
 * and those of them running a task, which the container thread metrics read; and the sizes and
 * operations of the {@link Connector}, which the thread-pool size bean uses when no connector
 * answers. Sizes set over JMX come in use when the pool is started again: maxThreads as the pool's
 * maximum size, minSpareThreads as its core size.
 */
public class ThreadPool extends Connector {

	private static final String CURRENT_THREAD_COUNT = "currentThreadCount";
	private static final String CURRENT_THREADS_BUSY = "currentThreadsBusy";

	private final ThreadPoolExecutor m_pool;

	/**
	 * The started MBean of the container's own pool, which runs the container's work.
	 */
	public ThreadPool(ThreadPoolExecutor pool) {
		super(pool.getMaximumPoolSize(), pool.getMaximumPoolSize(), pool.getCorePoolSize());
		m_pool = pool;
	}

	public synchronized Object getAttribute(String attribute) throws AttributeNotFoundException {
		if (CURRENT_THREAD_COUNT.equals(attribute)) {
			return Integer.valueOf(m_pool.getPoolSize());
		}
		if (CURRENT_THREADS_BUSY.equals(attribute)) {
			return Integer.valueOf(m_pool.getActiveCount());
		}
		return super.getAttribute(attribute);
	}

	protected void startWithSizes(int maxThreads, int minSpareThreads) {
		// the core size may not pass the maximum size at any step
		if (maxThreads < m_pool.getCorePoolSize()) {
			m_pool.setCorePoolSize(minSpareThreads);
			m_pool.setMaximumPoolSize(maxThreads);
		}
		else {
			m_pool.setMaximumPoolSize(maxThreads);
			m_pool.setCorePoolSize(minSpareThreads);
		}
	}

	public MBeanInfo getMBeanInfo() {
		MBeanInfo connector = super.getMBeanInfo();
		MBeanAttributeInfo[] attributes = Arrays.copyOf(connector.getAttributes(), connector.getAttributes().length + 2);
		attributes[attributes.length - 2] = new MBeanAttributeInfo(CURRENT_THREAD_COUNT, "int", "threads in the pool", true, false, false);
		attributes[attributes.length - 1] = new MBeanAttributeInfo(CURRENT_THREADS_BUSY, "int", "threads running a task", true, false, false);
		return new MBeanInfo(getClass().getName(), "HTTP connector thread pool", attributes, null, connector.getOperations(), null);
	}
}
