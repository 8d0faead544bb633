/*
 * Keeps per-thread parsing state, a translate setting and a sort flag, which reader instructions
 * set and which the writer and simple-content builder consult. Each thread gets its own instance
 * through an inheritable thread-local. A child thread starts with a new object holding copies of
 * its parent's two values, so later changes on one side do not reach the other. The reader and
 * writer reset it at the start of each bundle so settings from an earlier run do not carry over.
 */
package com.ebay.content.io;

/**
 * <p>
 *     Holds current state/context for the entries handling.
 *     The context is inheritable to child threads.
 * </p>
 */
public class ContentPropertyCtx {

    public static interface ElementPart {}

    private static class ThreadLocalContext extends InheritableThreadLocal<ContentPropertyCtx> {

        @Override
        protected ContentPropertyCtx initialValue() {
            return new ContentPropertyCtx();
        }

        @Override
        protected ContentPropertyCtx childValue(ContentPropertyCtx parentContext) {
            ContentPropertyCtx childContext = new ContentPropertyCtx();
            childContext.translate = parentContext.translate;
            childContext.sort = parentContext.sort;
            return childContext;
        }
    }

    private static ThreadLocalContext s_context = new ThreadLocalContext();

    public static ContentPropertyCtx ctx() {
        return s_context.get();
    }

    public static void setCtx(ContentPropertyCtx context) {
        s_context.set(context);
    }

    public static ContentPropertyCtx createCtx() {
        ContentPropertyCtx context = ctx();
        // ctx() falls back to initialValue, so null appears here only after setCtx(null);
        // otherwise the existing object is cleared in place and returned.
        if (context == null) {
            context = new ContentPropertyCtx();
            s_context.set(context);
        } else {
            context.reset();
        }
        return context;
    }

    private String translate = null;
    private boolean sort;

    private ContentPropertyCtx() {
    }

    public void setTranslate(String val) {
        this.translate = val;
    }

    public String getTranslate() {
        return this.translate;
    }

    public boolean isSort() {
        return sort;
    }

    public void setSort(boolean val) {
        this.sort = val;
    }

    public ContentPropertyCtx reset() {
        translate = null;
        sort = false;
        return this;
    }
}
