package com.ebay.kernel.cal;

import com.ebay.kernel.context.LoggingContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * A loaded CAL service for tests: keeps the text of each message written, in order.
 * <p>
 * Used as a JUnit {@code @Rule}, it is installed for each test with a fresh LoggingContext, and
 * removed (and the context reset again) after it.
 */
public class RecordingCalService extends CalServiceFactory.NullCalService implements TestRule {

    /** The messages written, as ICalMessage.putInBuffer lays them out. */
    public final List<String> m_lines = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Each message is captured as the exact text putInBuffer lays out; it always reports success.
     */
    @Override
    public boolean write(ICalMessage message) {
        StringBuilder buf = new StringBuilder();
        message.putInBuffer(buf);
        m_lines.add(buf.toString());
        return true;
    }

    @Override
    public boolean isLoaded() {
        // Reports true so the recorder counts as a loaded service, as the class comment states.
        return true;
    }

    public Statement apply(final Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // Reset before installing so no context from an earlier test leaks into this one's
                // messages.
                LoggingContext.resetContext();
                CalServiceFactory.setCalService(RecordingCalService.this);
                try {
                    base.evaluate();
                } finally {
                    // In finally so a failing test still leaves the factory without the recorder
                    // and with a clean context.
                    CalServiceFactory.setCalService(null);
                    LoggingContext.resetContext();
                }
            }
        };
    }
}
