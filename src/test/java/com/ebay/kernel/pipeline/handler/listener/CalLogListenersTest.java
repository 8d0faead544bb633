/*
 * Builds a ViewItem handler chain in a HandlerManager and drives the CAL handler and stage
 * listeners by hand. Each before/after pair is expected to record one CAL transaction line. The
 * transaction's type comes from the listener prefix and the handler's class name, its name is the
 * chain, and its status is either 0 or the exception's simple class name.
 */
package com.ebay.kernel.pipeline.handler.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.cal.RecordingCalService;
import com.ebay.kernel.pipeline.HandlerPostExecutionEvent;
import com.ebay.kernel.pipeline.HandlerPreExecutionEvent;
import com.ebay.kernel.pipeline.handler.HandlerId;
import com.ebay.kernel.pipeline.handler.HandlerManager;
import com.ebay.kernel.pipeline.handler.IHandler;
import com.ebay.kernel.stage.IStage;
import com.ebay.kernel.stage.StagePostExecutionEvent;
import com.ebay.kernel.stage.StagePreExecutionEvent;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * M3: handlers kept in a HandlerManager, and the CAL listeners that log each handler and stage
 * run as a CAL transaction.
 */
public class CalLogListenersTest {

    private static final String TIME = "\\d\\d:\\d\\d:\\d\\d\\.\\d\\d";

    static class Handler implements IHandler<StringBuilder> {
        private final HandlerId m_id;

        /**
         * The id is separate from the class; ParseHandler has the id "parse", yet the transaction
         * type uses its class name.
         */
        Handler(String id) {
            m_id = new HandlerId(id);
        }

        public HandlerId getId() {
            return m_id;
        }
    }

    static class ParseHandler extends Handler {
        ParseHandler() {
            super("parse");
        }
    }

    static class RenderStage implements IStage {
    }

    @Rule
    public final RecordingCalService m_service = new RecordingCalService();

    @Test
    public void handlersRunInManagerOrderAreLoggedAsCalTransactions() {
        Handler auth = new Handler("auth");
        Handler parse = new ParseHandler();
        Handler audit = new Handler("audit");
        HandlerManager<Handler> manager = new HandlerManager<Handler>();
        // auth is added without a chain name and audit only for ViewItem; parse is then placed
        // before audit, giving auth, parse, audit for ViewItem.
        manager.add(auth).add("ViewItem", audit).insertBefore("ViewItem", parse, new HandlerId("audit"));
        assertEquals(Arrays.asList(auth, parse, audit), manager.getHandlers("ViewItem"));

        CalLogHandlerListener<StringBuilder, Handler> listener =
            new CalLogHandlerListener<StringBuilder, Handler>("ViewItem", "Pipe");
        assertTrue(listener.isApplicable(parse));
        listener.beforeHandle(new HandlerPreExecutionEvent<StringBuilder, Handler>(parse));
        listener.afterHandle(new HandlerPostExecutionEvent<StringBuilder, Handler>(parse, null));
        listener.beforeHandle(new HandlerPreExecutionEvent<StringBuilder, Handler>(parse));
        // The second run ends with an exception, so its status is expected to be
        // "IllegalStateException" rather than 0.
        listener.afterHandle(new HandlerPostExecutionEvent<StringBuilder, Handler>(parse,
            new IllegalStateException("bad item")));

        CalLogStageListener stageListener = new CalLogStageListener("ViewItem");
        RenderStage stage = new RenderStage();
        assertTrue(stageListener.isApplicable(stage));
        stageListener.beforeStage(new StagePreExecutionEvent(stage));
        stageListener.afterStage(new StagePostExecutionEvent(stage));

        // The listeners are expected to write their lines before returning, so the list can be
        // read right away.
        List<String> lines = m_service.m_lines;
        assertEquals(lines.toString(), 3, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("A" + TIME + "\tPipe_ParseHandler\tViewItem\t0\t.*"));
        assertTrue(lines.get(1),
            lines.get(1).matches("A" + TIME + "\tPipe_ParseHandler\tViewItem\tIllegalStateException\t.*"));
        // Stage transactions have no prefix: the type is the stage's simple class name alone.
        assertTrue(lines.get(2), lines.get(2).matches("A" + TIME + "\tRenderStage\tViewItem\t0\t.*"));
    }
}
