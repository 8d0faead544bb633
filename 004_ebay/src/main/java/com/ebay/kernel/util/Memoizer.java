package com.ebay.kernel.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * A thread-safe cache in front of a {@link Computable}: the value for each key is computed
 * once, by the first caller, and every later or concurrent caller for that key gets the same
 * value. Entries are never dropped; make a new Memoizer to start afresh. A computation that
 * throws is not cached, so the next call tries again.
 *
 * @param <K> key type (must not be null)
 * @param <V> value type
 */
public class Memoizer<K, V> {

	private final ConcurrentMap<K, Future<V>> m_cache;
	private final Computable<K, V> m_computable;

	/**
	 * @param computable computes missing values
	 */
	public Memoizer(Computable<K, V> computable) {
		this(16, computable);
	}

	/**
	 * @param initialCapacity expected number of keys
	 * @param computable computes missing values
	 */
	public Memoizer(int initialCapacity, Computable<K, V> computable) {
		if (computable == null) {
			throw new NullPointerException("computable is null");
		}
		// ConcurrentHashMap rejects null keys, so a null key throws NullPointerException.
		m_cache = new ConcurrentHashMap<K, Future<V>>(initialCapacity);
		m_computable = computable;
	}

	/**
	 * Returns the value for the key, computing it on first use. Callers asking for a key that
	 * is being computed wait for that computation.
	 *
	 * @throws RuntimeException or Error thrown by the computation (then nothing is cached)
	 */
	public V getValue(final K key) {
		// A plain get comes first, so a key that is already cached costs no new task.
		Future<V> f = m_cache.get(key);
		if (f == null) {
			FutureTask<V> task = new FutureTask<V>(new Callable<V>() {
				public V call() {
					return m_computable.getValue(key);
				}
			});
			// When callers race, only one task gets in; the others wait on the winner's future.
			f = m_cache.putIfAbsent(key, task);
			if (f == null) {
				f = task;
				// The task runs on the winner's own thread, outside the map, so other keys are not
				// blocked.
				task.run();
			}
		}
		boolean interrupted = false;
		try {
			while (true) {
				try {
					return f.get();
				} catch (InterruptedException e) {
					// Keep waiting; the interrupt is restored below.
					interrupted = true;
				}
			}
		} catch (ExecutionException e) {
			// This removes only this failed future, not one that a later retry has put in. Every
			// caller waiting on it gets the same exception.
			m_cache.remove(key, f);
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(cause);
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
