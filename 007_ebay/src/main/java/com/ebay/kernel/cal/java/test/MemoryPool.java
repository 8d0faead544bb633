package com.ebay.kernel.cal.java.test;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A fixed size pool of objects.
 * Provides "wait for availability of object" and "wait for slot if full"
 * semantics.
 *
 * <p>This class is thread-safe.
 * 
 * @param <T> parameterized type of the objects in this pool
 */
public class MemoryPool<T>
{
	/** the container of pooled objects */
	private final Object[] m_objects;
	
	/** available objects are at the front of the array, empty slots afterward */ 
	private int m_numOfObjects;
	
	/**
	 * Enforces mutual exclusion of operations add() and get()
	 */
	private final ReentrantLock m_lock;
	
	/**
	 * Protects against over-allocation, gets signalled when an
	 * object is added to this pool's available objects, waking
	 * awaiting get operations in order to acquire an object.
	 */
	private final Condition m_notEmpty;
	
	/**
	 * Protects against under-allocation, gets signalled when an
	 * object is removed from this pool's available objects, waking
	 * awaiting add operations in order to add an object.
	 */
	private final Condition m_notFull;
	
	/**
   * Constructs a MemoryPool. A maximum aggregate of {@code capacity}
   * objects may be in the pool at any time.
   * 
   * <p>Objects are arranged in an array.  Available objects occupy
   * {@code m_objects[0]} through {@code m_objects[n - 1]} such that
   * {@code n = m_numOfObjects}.
   * 
   * @param capacity  the max number of objects to be in the pool
   * @param fair  {@code true} if threads should acquire the object in FIFO order
   *                          
   */
	public MemoryPool(int capacity, boolean fair) {
		// BUFFERS AND SIZES
		m_objects = new Object[capacity]; // never change
    m_numOfObjects = 0; // 0 to <size>

    // CONCURRENCY CONTROLS
	  m_lock = new ReentrantLock(fair);
  	m_notEmpty = m_lock.newCondition();
  	m_notFull = m_lock.newCondition();
	}

	/**
	 * Adds the object into the pool, notifying only one awaiting get().
	 * If the pool is full, waits once for a free slot; if there is still
	 * no slot afterward, a RuntimeException is thrown.
	 */
	public void add(T object) {
		try {
			m_lock.lockInterruptibly();
			try {
				// The pool waits only once, not in a loop, so a spurious wakeup or a slot taken by
				// another adder makes the next check throw.
				if (m_numOfObjects >= m_objects.length)
					m_notFull.await();
				if (m_numOfObjects >= m_objects.length)
					throw new RuntimeException("no slots available");

				// Objects are kept as a stack; get() takes from index m_numOfObjects - 1, so the
				// last object added is the first one returned.
				m_objects[m_numOfObjects++] = object;
				
				// notify awaiting get chain
				m_notEmpty.signal();
			}
			finally {
				m_lock.unlock();
			}
		}
		catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Gets the next available object from this pool. The caller is responsible
	 * to return the object back to this pool by calling add(T).
	 * 
	 * <p>Will unboundedly block until it can get the object or until
	 * interruption.
	 */
	public T get() {
		try {
			m_lock.lockInterruptibly();
			try {
				// A loop rather than an if, because await() can wake without a signal or after
				// another getter has taken the object.
				while (m_numOfObjects <= 0)
					m_notEmpty.await();

				@SuppressWarnings("unchecked")
				final T object = (T)m_objects[--m_numOfObjects]; // fetch item
				
				// notify awaiting add chain
				m_notFull.signal();
				
				return object;
			}
			finally {
				m_lock.unlock();
			}
		}
		catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}
}
