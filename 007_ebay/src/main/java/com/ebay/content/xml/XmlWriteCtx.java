/*
 * Holds per-thread state for XML writing: whether output is currently inside a ContentElement,
 * plus a lazily created map of named sub-contexts. Each thread gets its own context from an
 * InheritableThreadLocal, and a thread started from another copies only the flag, not the
 * sub-contexts. createCtx reuses the thread's context and clears its flag through reset, which
 * leaves any sub-contexts in place.
 */
package com.ebay.content.xml;

import java.util.HashMap;
import java.util.Map;

class XmlWriteCtx {
    private static ThreadLocalContext s_context = new ThreadLocalContext();
    private boolean m_insideContentElement;
    private HashMap<String, XmlWriteCtx> m_subContextHolder;

    public static interface ElementPart {
    }

    private static class ThreadLocalContext extends InheritableThreadLocal<XmlWriteCtx> {

        protected XmlWriteCtx initialValue() {
            return new XmlWriteCtx();
        }

        protected XmlWriteCtx childValue(XmlWriteCtx parentContext) {
            XmlWriteCtx childContext = new XmlWriteCtx();
            childContext.m_insideContentElement = parentContext.m_insideContentElement;
            return childContext;
        }
    }

    public static XmlWriteCtx ctx() {
        return s_context.get();
    }

    public static void setCtx(XmlWriteCtx context) {
        s_context.set(context);
    }

    /**
     * ctx() gives null only after setCtx(null), because the thread-local otherwise supplies a
     * fresh context on first access; in that case a new context is installed for the thread.
     */
    public static XmlWriteCtx createCtx() {
        XmlWriteCtx context = ctx();
        if (context == null) {
            context = new XmlWriteCtx();
            s_context.set(context);
        } else {
            context.reset();
        }
        return context;
    }

    private XmlWriteCtx() {
    }

    public boolean isInsideContentElement() {
        return m_insideContentElement;
    }

    public void setInsideContentElement(boolean val) {
        m_insideContentElement = val;
    }

    public XmlWriteCtx reset() {
        m_insideContentElement = false;
        return this;
    }

    XmlWriteCtx getSubCtx(String name) {
        return getSubContextHolder().get(name);
    }

    void setSubCtx(String name, XmlWriteCtx ctx) {
        getSubContextHolder().put(name, ctx);
    }

    private Map<String, XmlWriteCtx> getSubContextHolder() {
        if (m_subContextHolder == null) {
            m_subContextHolder = new HashMap<String, XmlWriteCtx>(5);
        }
        return m_subContextHolder;
    }
}
