/*
 * Stand-in for the unavailable org.ebaysf.metrics library (no registry serves it). Only the
 * members that the kernel's perfmon beans and CalPublisher use are provided.
 */
package org.ebaysf.metrics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ebaysf.metrics.annotations.Before;
import org.ebaysf.metrics.annotations.MetricBean;
import org.ebaysf.metrics.annotations.MetricFrequency;
import org.ebaysf.metrics.annotations.TagNames;
import org.ebaysf.metrics.annotations.Valuation;
import org.ebaysf.metrics.core.Domain;
import org.ebaysf.metrics.core.Frequency;
import org.ebaysf.metrics.core.Identifiable;
import org.ebaysf.metrics.core.Metric;
import org.ebaysf.metrics.core.MetricsCollectionException;
import org.ebaysf.metrics.core.MetricsConfigurationException;
import org.ebaysf.metrics.core.Publisher;
import org.ebaysf.metrics.core.Type;

/**
 * Collects metric beans (classes annotated {@link MetricBean}) and publishes them. Each bean is
 * published at its {@link MetricFrequency}: every period, for the beans of that frequency, the
 * registry calls their {@link Before} methods and hands one {@link Metric} per {@link Valuation}
 * getter, with the bean's tags, to the metrics publisher. The getters are read when the publisher
 * asks a metric for its value. Publication runs on one daemon thread. The alerts publisher is
 * only kept: none of the beans of this program raises alerts.
 */
public final class MetricsRegistry {

    private static final Logger LOG = Logger.getLogger(MetricsRegistry.class.getName());

    private static final Object LOCK = new Object();

    /** The registered beans by identity, in the order they were added. */
    private static final Map<Object, Registration> s_beans = new IdentityHashMap<Object, Registration>();
    private static final List<Registration> s_order = new ArrayList<Registration>();

    /** One periodic publication per frequency that has beans. */
    private static final Map<Frequency, ScheduledFuture<?>> s_schedules =
        new EnumMap<Frequency, ScheduledFuture<?>>(Frequency.class);

    private static ScheduledExecutorService s_executor;

    private static volatile Publisher s_metricsPublisher;
    private static volatile Publisher s_alertsPublisher;

    private MetricsRegistry() {
    }

    /**
     * Adds a bean without tags.
     *
     * @throws MetricsConfigurationException if the bean is no valid metric bean
     */
    public static void add(Object bean) throws MetricsConfigurationException {
        add(bean, null);
    }

    /**
     * Adds a bean. Adding a bean again replaces its tags.
     *
     * @param bean an instance of a class annotated {@link MetricBean}
     * @param tags the values of the tags the bean's {@link TagNames} getter names
     * @throws MetricsConfigurationException if the bean is no valid metric bean, or a named tag
     * has no value
     */
    public static void add(Object bean, Map<String, String> tags) throws MetricsConfigurationException {
        Registration reg = introspect(bean, tags);
        synchronized (LOCK) {
            Registration old = s_beans.put(bean, reg);
            if (old != null) {
                s_order.remove(old);
            }
            s_order.add(reg);
            schedule(reg.m_frequency);
            if (old != null && old.m_frequency != reg.m_frequency) {
                unscheduleIfUnused(old.m_frequency);
            }
        }
    }

    /**
     * Removes a bean; it is published no more. Unknown beans are ignored.
     */
    public static void remove(Object bean) {
        if (bean == null) {
            return;
        }
        synchronized (LOCK) {
            Registration reg = s_beans.remove(bean);
            if (reg != null) {
                s_order.remove(reg);
                unscheduleIfUnused(reg.m_frequency);
            }
        }
    }

    /**
     * Sets the publisher the metrics are handed to.
     *
     * @throws MetricsConfigurationException if the publisher is null
     */
    public static void setMetricsPublisher(Publisher publisher) throws MetricsConfigurationException {
        if (publisher == null) {
            throw new MetricsConfigurationException("The metrics publisher is null.");
        }
        s_metricsPublisher = publisher;
    }

    /**
     * Sets the publisher alerts are handed to.
     *
     * @throws MetricsConfigurationException if the publisher is null
     */
    public static void setAlertsPublisher(Publisher publisher) throws MetricsConfigurationException {
        if (publisher == null) {
            throw new MetricsConfigurationException("The alerts publisher is null.");
        }
        s_alertsPublisher = publisher;
    }

    // ------------------------------------------------------------------ publication

    private static void schedule(final Frequency frequency) {
        if (s_schedules.containsKey(frequency)) {
            return;
        }
        if (s_executor == null) {
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "MetricsRegistryPublisher");
                    t.setDaemon(true);
                    return t;
                }
            });
            executor.setRemoveOnCancelPolicy(true);
            s_executor = executor;
        }
        long period = frequency.getValue();
        ScheduledFuture<?> future = s_executor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                publish(frequency);
            }
        }, period, period, TimeUnit.MILLISECONDS);
        s_schedules.put(frequency, future);
    }

    private static void unscheduleIfUnused(Frequency frequency) {
        for (Registration reg : s_order) {
            if (reg.m_frequency == frequency) {
                return;
            }
        }
        ScheduledFuture<?> future = s_schedules.remove(frequency);
        if (future != null) {
            future.cancel(false);
        }
    }

    /**
     * Publishes the beans of one frequency: runs their Before methods, then hands their metrics
     * to the metrics publisher. A bean whose Before method fails is left out of this round.
     */
    static void publish(Frequency frequency) {
        List<Registration> due = new ArrayList<Registration>();
        synchronized (LOCK) {
            for (Registration reg : s_order) {
                if (reg.m_frequency == frequency) {
                    due.add(reg);
                }
            }
        }
        Publisher publisher = s_metricsPublisher;
        if (due.isEmpty() || publisher == null) {
            return;
        }
        Map<Identifiable, Map<String, String>> metrics = new LinkedHashMap<Identifiable, Map<String, String>>();
        for (Registration reg : due) {
            try {
                for (Method before : reg.m_beforeMethods) {
                    before.invoke(reg.m_bean);
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Before method of metric bean " + reg.m_bean.getClass().getName() + " failed",
                    e instanceof InvocationTargetException ? e.getCause() : e);
                continue;
            }
            for (ValuationMetric m : reg.m_metrics) {
                metrics.put(m, reg.m_tags);
            }
        }
        try {
            publisher.publish(metrics);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Metrics publisher failed", e);
        }
    }

    // ------------------------------------------------------------------ introspection

    private static Registration introspect(Object bean, Map<String, String> tags) throws MetricsConfigurationException {
        if (bean == null) {
            throw new MetricsConfigurationException("The metric bean is null.");
        }
        Class<?> cls = bean.getClass();
        MetricBean mb = cls.getAnnotation(MetricBean.class);
        if (mb == null) {
            throw new MetricsConfigurationException(cls.getName() + " is not annotated @MetricBean.");
        }
        if (mb.domain() == null || mb.name() == null || mb.name().length() == 0) {
            throw new MetricsConfigurationException(cls.getName() + " has no metric domain or name.");
        }
        Method frequencyGetter = null;
        Method tagNamesGetter = null;
        List<Method> befores = new ArrayList<Method>();
        List<Method> valuations = new ArrayList<Method>();
        for (Method m : cls.getMethods()) {
            boolean annotated = m.isAnnotationPresent(MetricFrequency.class) || m.isAnnotationPresent(TagNames.class)
                || m.isAnnotationPresent(Before.class) || m.isAnnotationPresent(Valuation.class);
            if (!annotated) {
                continue;
            }
            if (m.getParameterTypes().length != 0) {
                throw new MetricsConfigurationException("Annotated method " + cls.getName() + "." + m.getName()
                    + " must take no arguments.");
            }
            // the bean classes may be package private; their public methods are still called
            m.setAccessible(true);
            if (m.isAnnotationPresent(MetricFrequency.class)) {
                frequencyGetter = m;
            }
            if (m.isAnnotationPresent(TagNames.class)) {
                tagNamesGetter = m;
            }
            if (m.isAnnotationPresent(Before.class)) {
                befores.add(m);
            }
            if (m.isAnnotationPresent(Valuation.class)) {
                if (m.getReturnType() == void.class) {
                    throw new MetricsConfigurationException("Valuation " + cls.getName() + "." + m.getName()
                        + " returns nothing.");
                }
                valuations.add(m);
            }
        }
        if (frequencyGetter == null) {
            throw new MetricsConfigurationException(cls.getName() + " has no @MetricFrequency method.");
        }
        Object frequency = call(bean, frequencyGetter);
        if (!(frequency instanceof Frequency)) {
            throw new MetricsConfigurationException(cls.getName() + " gives no Frequency: " + frequency);
        }
        if (valuations.isEmpty()) {
            throw new MetricsConfigurationException(cls.getName() + " has no @Valuation method.");
        }
        Map<String, String> beanTags = new LinkedHashMap<String, String>();
        if (tagNamesGetter != null) {
            Object names = call(bean, tagNamesGetter);
            if (names != null && !(names instanceof String[])) {
                throw new MetricsConfigurationException(cls.getName() + " @TagNames does not give a String[].");
            }
            if (names != null) {
                for (String name : (String[]) names) {
                    String value = tags == null ? null : tags.get(name);
                    if (value == null) {
                        throw new MetricsConfigurationException("Tag " + name + " of " + cls.getName() + " has no value.");
                    }
                    beanTags.put(name, value);
                }
            }
        }
        Registration reg = new Registration(bean, (Frequency) frequency, Collections.unmodifiableMap(beanTags), befores);
        for (Method m : valuations) {
            reg.m_metrics.add(new ValuationMetric(bean, m, mb.domain(), mb.name(), (Frequency) frequency,
                m.getAnnotation(Valuation.class).name()));
        }
        return reg;
    }

    private static Object call(Object bean, Method m) throws MetricsConfigurationException {
        try {
            return m.invoke(bean);
        } catch (InvocationTargetException e) {
            throw new MetricsConfigurationException("Calling " + m.getName() + " failed.", e.getCause());
        } catch (IllegalAccessException e) {
            throw new MetricsConfigurationException("Calling " + m.getName() + " failed.", e);
        }
    }

    /** A registered bean. */
    private static final class Registration {
        final Object m_bean;
        final Frequency m_frequency;
        final Map<String, String> m_tags;
        final List<Method> m_beforeMethods;
        final List<ValuationMetric> m_metrics = new ArrayList<ValuationMetric>();

        Registration(Object bean, Frequency frequency, Map<String, String> tags, List<Method> befores) {
            m_bean = bean;
            m_frequency = frequency;
            m_tags = tags;
            m_beforeMethods = befores;
        }
    }

    /** One Valuation getter of a bean; reading the value calls the getter. */
    private static final class ValuationMetric implements Metric<Object> {
        private final Object m_bean;
        private final Method m_getter;
        private final Domain m_domain;
        private final String m_name;
        private final Frequency m_frequency;
        private final String m_valueName;

        ValuationMetric(Object bean, Method getter, Domain domain, String name, Frequency frequency, String valueName) {
            m_bean = bean;
            m_getter = getter;
            m_domain = domain;
            m_name = name;
            m_frequency = frequency;
            m_valueName = valueName;
        }

        public Domain getDomain() {
            return m_domain;
        }

        public String getName() {
            return m_name;
        }

        public Frequency getFrequency() {
            return m_frequency;
        }

        public String getValueName() {
            return m_valueName;
        }

        public Type getType() {
            return Type.GAUGE;
        }

        public Object getValue() throws MetricsCollectionException {
            try {
                return m_getter.invoke(m_bean);
            } catch (InvocationTargetException e) {
                throw new MetricsCollectionException("Reading " + m_name + "." + m_valueName + " failed.", e.getCause());
            } catch (IllegalAccessException e) {
                throw new MetricsCollectionException("Reading " + m_name + "." + m_valueName + " failed.", e);
            }
        }

        @Override
        public String toString() {
            return m_domain + "." + m_name + "." + m_valueName;
        }
    }
}
