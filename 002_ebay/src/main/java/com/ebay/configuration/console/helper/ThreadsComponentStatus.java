/*
 * Builds the "Threads" status element from one snapshot of the live threads, taken with
 * Thread.getAllStackTraces and sorted once. That sorted list feeds both the per-state and
 * per-group counts and the thread list, so the counts always cover every thread in the snapshot,
 * while the "state" argument narrows only ThreadList. The JVM-wide counters come from ThreadMXBean
 * instead.
 */
package com.ebay.configuration.console.helper;

import com.ebay.kernel.component.IComponentStatusXml;
import com.ebay.kernel.util.xml.IXmlStreamWriter;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Component status page "Threads": the thread counts of the JVM, the number of live threads in
 * each state and in each thread group, and a list of the live threads (id, name, state, group,
 * daemon flag, priority) ordered by name. Stacks are on the "ThreadDump" page.
 *
 * The argument "state" (e.g. state=BLOCKED) lists only threads in that state.
 */
public class ThreadsComponentStatus implements IComponentStatusXml
{
    private static final String NAME = "Threads";

    public String getName()
    {
        return NAME;
    }

    public String getAlias()
    {
        return NAME;
    }

    public String getStatus()
    {
        return "Created";
    }

    public List getProperties()
    {
        // Everything is written by renderXml.
        return Collections.EMPTY_LIST;
    }

    public void renderXml(IXmlStreamWriter writer, Map<String, String> properties)
    {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        // Only the key set of the stack trace map is used; the stacks themselves are dropped.
        Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
        List<Thread> threads = new ArrayList<Thread>(threadSet);
        Collections.sort(threads, new Comparator<Thread>()
        {
            public int compare(Thread t1, Thread t2)
            {
                int c = t1.getName().compareTo(t2.getName());
                // Equal names fall back to the thread id, so the order is stable: two threads
                // named "worker" with ids 12 and 7 are listed 7 first.
                return (c != 0) ? c : Long.compare(t1.getId(), t2.getId());
            }
        });

        // A null property map means no filter, the same as an absent or empty "state" value.
        String stateFilter = (properties == null) ? null : properties.get("state");

        // An EnumMap iterates in the declaration order of Thread.State, so ThreadStates comes out
        // as NEW, RUNNABLE, BLOCKED and so on. A state with no threads gets no element. The
        // TreeMap writes groups in name order.
        Map<Thread.State, Integer> stateCounts = new EnumMap<Thread.State, Integer>(Thread.State.class);
        Map<String, Integer> groupCounts = new TreeMap<String, Integer>();
        for (Thread thread : threads)
        {
            Thread.State state = thread.getState();
            Integer count = stateCounts.get(state);
            stateCounts.put(state, (count == null) ? 1 : count + 1);
            String group = groupName(thread);
            Integer groupCount = groupCounts.get(group);
            groupCounts.put(group, (groupCount == null) ? 1 : groupCount + 1);
        }

        writer.writeStartElement("Threads");
        // These four counts are read from ThreadMXBean while writing, not from the snapshot, so
        // "live" can differ from the sum of the ThreadState counts.
        writer.writeAttribute("live", Integer.toString(threadMXBean.getThreadCount()));
        writer.writeAttribute("daemon", Integer.toString(threadMXBean.getDaemonThreadCount()));
        writer.writeAttribute("peak", Integer.toString(threadMXBean.getPeakThreadCount()));
        writer.writeAttribute("totalStarted", Long.toString(threadMXBean.getTotalStartedThreadCount()));

        writer.writeStartElement("ThreadStates");
        for (Map.Entry<Thread.State, Integer> entry : stateCounts.entrySet())
        {
            writer.writeStartElement("ThreadState");
            writer.writeAttribute("name", entry.getKey().name());
            writer.writeAttribute("count", entry.getValue().toString());
            writer.writeEndElement();
        }
        writer.writeEndElement();

        writer.writeStartElement("ThreadGroups");
        for (Map.Entry<String, Integer> entry : groupCounts.entrySet())
        {
            writer.writeStartElement("ThreadGroup");
            writer.writeAttribute("name", entry.getKey());
            writer.writeAttribute("count", entry.getValue().toString());
            writer.writeEndElement();
        }
        writer.writeEndElement();

        writer.writeStartElement("ThreadList");
        for (Thread thread : threads)
        {
            // The state is read again here, so a thread can be listed in a state other than the
            // one it was counted under.
            Thread.State state = thread.getState();
            // The match ignores case, so "blocked" selects BLOCKED. An unknown state name gives an
            // empty ThreadList, while ThreadStates and ThreadGroups still count all threads.
            if (stateFilter != null && stateFilter.length() > 0 && !state.name().equalsIgnoreCase(stateFilter))
            {
                continue;
            }
            writer.writeStartElement("Thread");
            writer.writeAttribute("id", Long.toString(thread.getId()));
            writer.writeAttribute("name", thread.getName());
            writer.writeAttribute("state", state.name());
            writer.writeAttribute("group", groupName(thread));
            writer.writeAttribute("daemon", Boolean.toString(thread.isDaemon()));
            writer.writeAttribute("priority", Integer.toString(thread.getPriority()));
            writer.writeEndElement();
        }
        writer.writeEndElement();

        writer.writeEndElement();
    }

    /**
     * Every thread without a group is counted under the shared name "(none)" in ThreadGroups.
     */
    private static String groupName(Thread thread)
    {
        ThreadGroup group = thread.getThreadGroup();
        // A thread that has ended has no group.
        return (group == null) ? "(none)" : group.getName();
    }
}
