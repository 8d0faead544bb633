/*
 * Drives CAL transactions, events, heartbeats, log entries and SQL statements through the
 * calwrapper factories and helpers, and checks the exact lines a recording service receives. The
 * rule installs a fresh recording service and LoggingContext around each test, so the line list
 * starts empty and transaction state does not carry from one test to the next. Transactions nest
 * on the current thread: creating one while another is open makes it the child, and completing
 * them unwinds back to none.
 */
package com.ebay.kernel.calwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.RecordingCalService;
import com.ebay.kernel.context.LoggingContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * K4: CAL transactions, events and heartbeats through the calwrapper factories and helpers,
 * written to an installed CAL service.
 */
public class CalWrapperTest {

    /**
     * Time stamp on each line: hours, minutes, seconds and hundredths of a second.
     */
    private static final String TIME = "\\d\\d:\\d\\d:\\d\\d\\.\\d\\d";

    /** Keeps the text of each message written; SQL is hashed with String.hashCode. */
    static class SqlRecordingCalService extends RecordingCalService {
        final List<String> m_sql = new ArrayList<String>();

        @Override
        public long hashSqlStatement(String sql) {
            m_sql.add(sql);
            return sql.hashCode();
        }
    }

    /** Counts the events it is told about. */
    static class CountingListener implements CalEventListener {
        /**
         * Static because the listener is registered through a static register; the test that reads
         * it clears it first.
         */
        static final List<String> s_events = Collections.synchronizedList(new ArrayList<String>());

        public void notifyEvent(CalEvent calEvent) {
            s_events.add(calEvent.getType() + "/" + calEvent.getName());
        }
    }

    /**
     * JUnit requires a rule field to be public; the field's type gives both the recording and the
     * hashing.
     */
    @Rule
    public final SqlRecordingCalService m_service = new SqlRecordingCalService();

    @Test
    public void nestedTransactionsAreWrittenInOrderAndAncestorMarkedFailed() {
        CalTransaction parent = CalTransactionFactory.create("URL");
        parent.setName("ViewItem");
        parent.addData("item", "42");
        CalTransaction child = CalTransactionFactory.create("DB");
        child.setName("select");

        // The second transaction becomes the child of the first and the current one; the first
        // stays the top.
        assertSame(parent, child.getParent());
        assertSame(child, CalTransactionHelper.getCurrent());
        assertSame(parent, CalTransactionHelper.getTopTransaction());
        assertSame(parent, CalTransactionHelper.findTransaction("URL"));
        // Two transactions are open, so the level is 2.
        assertEquals(2, CalTransactionHelper.getTransactionLevel());

        // The URL ancestor is found by type and given status "Timeout", which appears in its end
        // line while the child keeps its own "0".
        CalTransactionHelper.transactionFailed("URL", "Timeout");
        child.setStatus("0");
        child.completed();
        parent.completed();

        List<String> lines = m_service.m_lines;
        assertEquals(lines.toString(), 4, lines.size());
        // The parent had something nested, so it is split into a t start line and a T end line;
        // the child, with nothing inside, is written as a single A line.
        assertTrue(lines.get(0), lines.get(0).matches("t" + TIME + "\tURL\tViewItem"));
        assertEquals("Fitem=42", lines.get(1));
        assertTrue(lines.get(2), lines.get(2).matches("A" + TIME + "\tDB\tselect\t0\t\\d+\\.\\d\\d\t"));
        assertTrue(lines.get(3), lines.get(3).matches("T" + TIME + "\tURL\tViewItem\tTimeout\t\\d+\\.\\d\\d\t"));
        assertNull(CalTransactionHelper.getCurrent());
        // Marking the ancestor failed also marks the whole transaction tree unsuccessful in
        // LoggingContext.
        assertFalse(LoggingContext.isSuccessCalTransactionTree());
    }

    @Test
    public void parentCompletesChildLeftOpenAndReportsIt() {
        CalTransaction parent = CalTransactionFactory.create("URL");
        parent.setName("Cmd");
        CalTransaction child = CalTransactionFactory.create("EXEC");
        child.setName("forgotten");
        parent.setStatus("0");
        // The override replaces the measured duration, so the end line shows 12.50 and
        // getActualDuration returns 12.5.
        parent.completedWithOverride(12.5f);

        // the report is an event; writing it first writes the start of the open child
        List<String> lines = m_service.m_lines;
        // Five lines: both starts, the report event, the child's forced end, then the parent's
        // end.
        assertEquals(lines.toString(), 5, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("t" + TIME + "\tURL\tCmd"));
        assertTrue(lines.get(1), lines.get(1).matches("t" + TIME + "\tEXEC\tforgotten"));
        // The report names when the open child began, its type and its name.
        assertTrue(lines.get(2), lines.get(2).matches("E" + TIME
                + "\tCAL\tBadInstrumentation\tChildNotCompleted\tChildWhen=" + TIME + "&ChildType=EXEC&ChildName=forgotten"));
        // the child was never given a status
        assertTrue(lines.get(3), lines.get(3).matches("T" + TIME + "\tEXEC\tforgotten\tunset\t\\d+\\.\\d\\d\t"));
        assertTrue(lines.get(4), lines.get(4).matches("T" + TIME + "\tURL\tCmd\t0\t12\\.50\t"));
        assertEquals(12.5f, parent.getActualDuration(), 0.0f);
        assertNull(CalTransactionHelper.getCurrent());
    }

    @Test
    public void exceptionEventIsRecordedAndListenersToldAndHeartbeatWritten() {
        // Clearing after registering drops any events recorded before this test.
        CalListenerRegister.registerCalEventListeners(new CountingListener());
        CountingListener.s_events.clear();

        CalEventHelper.writeException("LoadFailed", new IllegalStateException("boom"));
        CalHeartbeatFactory.create("Pool", "size", "0", "active=3").completed();

        List<String> lines = m_service.m_lines;
        assertEquals(lines.toString(), 2, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("E"));
        // An exception event uses type Exception, the given name, and the exception's simple class
        // name as its status.
        assertTrue(lines.get(0), lines.get(0).matches("E" + TIME + "\tException\tLoadFailed\tIllegalStateException\t.*"));
        assertTrue(lines.get(0), lines.get(0).contains("boom"));
        assertTrue(lines.get(1), lines.get(1).matches("H" + TIME + "\tPool\tsize\t0\tactive=3"));

        assertEquals(Collections.singletonList("Exception/LoadFailed"), CountingListener.s_events);
        assertTrue(LoggingContext.getErrorsInfo().hasErrors());
        // The errors info sums logged errors as type and name joined by a dot.
        assertEquals("Exception.LoadFailed", LoggingContext.getErrorsInfo().getAllErrorsLoggedStatusForCAL());
    }

    @Test
    public void logEntryAndSqlWithStackOfMatchingStatements() {
        // A log entry is written as the given code letter, the time, then the text.
        ClsLogOutputHelper.writeLogEntry("S", "free text");
        assertEquals(1, m_service.m_lines.size());
        assertTrue(m_service.m_lines.get(0), m_service.m_lines.get(0).matches("S" + TIME + "\tfree text"));

        // The name is given in upper case while the statement below uses lower case, and the stack
        // is still appended to that statement.
        ClsLogOutputHelper.initStackLogging("ORDERS_CAL_TEST");
        // The plain statement goes to the service unchanged, and its hash is returned.
        assertEquals("select 1".hashCode(), ClsLogOutputHelper.writeSQLStmt("select 1"));
        ClsLogOutputHelper.writeSQLStmt("select * from orders_cal_test");
        assertEquals("select 1", m_service.m_sql.get(0));
        String withStack = m_service.m_sql.get(1);
        assertTrue(withStack, withStack.startsWith("select * from orders_cal_test /*#"));
        assertTrue(withStack, withStack.endsWith("*/"));
        assertTrue(withStack, withStack.contains(CalWrapperTest.class.getName()));
    }

    @Test
    public void withoutCalServiceNothingIsWritten() {
        // Uninstalling the rule's service leaves no service, so nothing below reaches its line
        // list.
        CalServiceFactory.setCalService(null);

        CalTransaction transaction = CalTransactionFactory.create("URL");
        transaction.setName("Cmd");
        transaction.completed();
        assertNull(CalTransactionHelper.getCurrent());
        // With no service installed, writeSQLStmt returns -1 instead of a hash.
        assertEquals(-1, ClsLogOutputHelper.writeSQLStmt("select 1"));
        assertTrue(m_service.m_lines.isEmpty());
    }
}
