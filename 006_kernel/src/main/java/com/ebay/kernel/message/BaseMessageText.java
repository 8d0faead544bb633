package com.ebay.kernel.message;

import java.util.ListResourceBundle;

/**
 * Base class of the <code>MessageText</code> resource bundles of each package.
 * A subclass returns from {@link #getContents()} the pairs of message id and
 * {@link java.text.MessageFormat} pattern of its package, and
 * <code>SimpleMessageFormatter</code> loads it by name as
 * <code>&lt;package&gt;.MessageText</code>.
 * <p>
 * This class itself is the bundle of the <code>com.ebay.kernel.message</code>
 * package, which holds no messages.
 * </p>
 */
public class BaseMessageText extends ListResourceBundle {

    /**
     * An empty table gives this bundle no keys of its own. A zero-length array holds nothing to
     * change, so one instance serves every call.
     */
    private static final Object[][] s_noContents = new Object[0][];

    @Override
    public Object[][] getContents() {
        return s_noContents;
    }
}
