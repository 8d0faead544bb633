/*
 * Builds TaskExecutors from ExecutorPropertyBeans and checks three things. Each executor type must
 * run a CallableTask on its own named threads and return the result through a LoggingFuture. A
 * task queued longer than the bean's start SLA must be skipped and yield null. Raising a fixed
 * bean's core size must resize the executor built from it. Every executor made through newExecutor
 * is kept in a list, so the @After method can shut them all down.
 */
package com.ebay.kernel.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;

/**
 * Job E2: a TaskExecutor built from an ExecutorPropertyBean runs named tasks and hands their
 * results back through a LoggingFuture; a task that waited longer than its start SLA is dropped.
 */
public class TaskExecutorTest {

	/**
	 * Holds the executors created by the current test, so that shutdown can stop each one and no
	 * worker threads outlive the test.
	 */
	private final List<TaskExecutor> m_executors = new ArrayList<TaskExecutor>();

	private TaskExecutor newExecutor(ExecutorPropertyBean bean) {
		TaskExecutor executor = TaskExecutor.newExecutor(bean);
		m_executors.add(executor);
		return executor;
	}

	@After
	public void shutdown() {
		for (TaskExecutor e : m_executors) {
			e.shutdownNow();
		}
	}

	/**
	 * Records that it ran and on which thread, optionally blocks on a latch, then returns its
	 * fixed result; a null gate makes it return at once.
	 */
	private static class Task extends BaseNamedTask implements CallableTask<String> {
		private final String m_result;
		private final CountDownLatch m_gate;
		final AtomicBoolean m_ran = new AtomicBoolean();
		volatile String m_thread;

		Task(String name, String result, CountDownLatch gate) {
			super(name);
			m_result = result;
			m_gate = gate;
		}

		public String call() throws Exception {
			m_ran.set(true);
			m_thread = Thread.currentThread().getName();
			if (m_gate != null) {
				// The wait is bounded at five seconds, so a gate that is never opened cannot hold
				// the worker thread forever.
				m_gate.await(5, TimeUnit.SECONDS);
			}
			return m_result;
		}
	}

	@Test
	public void eachExecutorTypeRunsACallableTask() throws Exception {
		ExecutorPropertyBean[] beans = {
			ExecutorPropertyBean.defaultCachedExecutorProperties("E2Cached", null),
			new ExecutorPropertyBean("E2Bounded", ExecutorType.BOUNDED, null, 1, 2, 5),
			new ExecutorPropertyBean("E2Fixed", ExecutorType.FIXED, null, 2),
		};
		for (ExecutorPropertyBean bean : beans) {
			TaskExecutor executor = newExecutor(bean);
			assertEquals(bean.getType(), executor.getType());
			Task task = new Task("answer", "42-" + bean.getId(), null);
			LoggingFuture<String> future = executor.add(task, new Options(false));
			assertEquals("42-" + bean.getId(), future.get(5, TimeUnit.SECONDS));
			assertTrue(future.isStarted());
			// Worker threads are expected to be named after the bean id followed by a dash, for
			// example a name starting with "E2Bounded-".
			assertTrue(task.m_thread, task.m_thread.startsWith(bean.getId() + "-"));
			assertTrue(TaskExecutor.Registry.getAllExecutors().contains(executor));
		}
	}

	@Test
	public void taskMissingItsStartSlaIsDropped() throws Exception {
		// The pool has one thread, so the second task has to wait in the queue behind the blocker.
		ExecutorPropertyBean bean = new ExecutorPropertyBean("E2Sla", ExecutorType.FIXED, null, 1);
		assertTrue(bean.setTaskStartSLA(100));
		TaskExecutor executor = newExecutor(bean);

		CountDownLatch gate = new CountDownLatch(1);
		Task blocker = new Task("blocker", "b", gate);
		LoggingFuture<String> first = executor.add(blocker, null);
		Task late = new Task("late", "l", null);
		LoggingFuture<String> second = executor.add(late, null);

		// Holding the only thread for 300 ms keeps the late task queued three times longer than
		// its 100 ms start SLA before the gate opens.
		Thread.sleep(300);
		gate.countDown();
		assertEquals("b", first.get(5, TimeUnit.SECONDS));
		assertNull(second.get(5, TimeUnit.SECONDS));
		assertFalse("task past its start SLA ran", late.m_ran.get());
		// The dropped task never started, yet waitUntilTaskStart must still return true, so a
		// caller waiting for its start is not left blocked.
		assertTrue("waiter on the dropped task is not released", second.waitUntilTaskStart(5, TimeUnit.SECONDS));
	}

	@Test
	public void fixedExecutorCoreSizeCanBeRaised() throws Exception {
		ExecutorPropertyBean bean = new ExecutorPropertyBean("E2FixedResize", ExecutorType.FIXED, null, 1);
		TaskExecutor executor = newExecutor(bean);
		assertTrue(bean.setCoreSize(3));
		assertEquals(3, bean.getCoreSize());
		assertEquals(3, executor.getCorePoolSize());
	}
}
