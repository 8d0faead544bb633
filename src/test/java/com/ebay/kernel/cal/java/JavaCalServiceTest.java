/*
 * Exercises the CAL client end to end over loopback sockets. Each test starts one or more
 * TestCalServer instances on free ports. startClient builds a JavaCalService from a
 * CalClientConfigBean and installs it in CalServiceFactory, so transactions and events created
 * through the factories go to it and are sent over the socket. Because the client's own threads do
 * the sending, assertions poll the server's received messages until a wanted line shows up or a
 * timeout passes. tearDown clears the factory, disconnects the service and then stops every server
 * the test started.
 */
package com.ebay.kernel.cal.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.java.test.server.CalNetworkMessage;
import com.ebay.kernel.cal.java.test.server.TestCalServer;
import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionFactory;
import com.ebay.kernel.calwrapper.CalTransactionHelper;
import com.ebay.kernel.calwrapper.ClsLogOutputHelper;
import com.ebay.kernel.component.ComponentStatusConfig;
import com.ebay.kernel.component.Registration;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * K1: the CAL client (JavaCalService configured by CalClientConfigBean) against the program's own
 * CAL test server on 127.0.0.1.
 */
public class JavaCalServiceTest {

    /**
     * Regex for the time stamp in each CAL line: hours, minutes, seconds and hundredths, for
     * example 12:34:56.78.
     */
    private static final String TIME = "\\d\\d:\\d\\d:\\d\\d\\.\\d\\d";

    /**
     * Holds every server started by startServer, so tearDown can stop all of them, including both
     * servers of a test that starts two.
     */
    private final List<TestCalServer> m_servers = new ArrayList<TestCalServer>();
    /**
     * The service built by the latest startClient call; the thread id check and statusOfService
     * read it.
     */
    private JavaCalService m_service;
    /**
     * Flush interval that startClient hands to the bean. A test must change it before calling
     * startClient for the new value to apply.
     */
    private int m_flushMs = 20;

    @After
    public void tearDown() {
        // Clearing the factory first means no later factory call reaches the service that is
        // disconnected next.
        CalServiceFactory.setCalService(null);
        if (m_service != null) {
            m_service.disconnect();
        }
        for (TestCalServer server : m_servers) {
            server.shutdown();
        }
    }

    @Test
    public void transactionWithNestedEventReachesServer() throws Exception {
        TestCalServer server = startServer(freePort());
        startClient(server.getPort());

        CalTransaction transaction = CalTransactionFactory.create("URL");
        transaction.setName("ViewItem");
        transaction.addData("item", "42");
        CalEvent event = CalEventFactory.create("Payload", "request", "0", "size=10");
        event.completed();
        transaction.setStatus("0");
        transaction.completed();

        // Waits for the closing T line; by then the header and the nested lines before it have
        // arrived.
        List<String> lines = awaitLineStartingWith(server, "T");
        // The first message is the connection header and names the pool set in startClient.
        assertTrue(lines.get(0), lines.get(0).startsWith("SQLLog for calpool:"));
        // A lower-case t line opens the transaction with its type and name. An F line carries its
        // data, the nested event is an E line, and the T line closes it with its status and a
        // duration with two decimals.
        assertTrue(lines.get(1), lines.get(1).matches("t" + TIME + "\tURL\tViewItem\r\n"));
        assertEquals("Fitem=42\r\n", lines.get(2));
        assertTrue(lines.get(3), lines.get(3).matches("E" + TIME + "\tPayload\trequest\t0\tsize=10\r\n"));
        assertTrue(lines.get(4), lines.get(4).matches("T" + TIME + "\tURL\tViewItem\t0\t\\d+\\.\\d\\d\t\r\n"));
        // Exactly these five messages arrive: header, start, data, event and end.
        assertEquals(5, lines.size());

        // every message of the thread carries the same CAL thread id
        for (CalNetworkMessage message : server.getMessagesReceived()) {
            assertEquals(m_service.getCalThreadId(), message.getThreadId());
        }
    }

    @Test
    public void sqlStatementIsSentOncePerThreadUnderItsHashAndFieldsAreEscaped() throws Exception {
        TestCalServer server = startServer(freePort());
        startClient(server.getPort());

        String sql = "SELECT a\tFROM b\nWHERE c = ?";
        long id = ClsLogOutputHelper.writeSQLStmt(sql);
        // the id is the FNV-32 hash of the SQL with tabs as spaces and line breaks as \n
        // (FNV-1, 32 bit, of "SELECT a FROM b\\nWHERE c = ?")
        assertEquals(472770932L, id);
        // A second call with the same SQL returns the same id, and the check on the $ lines below
        // shows that it sends nothing more.
        assertEquals(id, ClsLogOutputHelper.writeSQLStmt(sql));
        // The event's name holds a tab and its data holds a backslash and CR LF, to show the
        // escaping asserted further down.
        CalEventFactory.create("Done", "x\ty", "0", "q=a\\b\r\n").completed();

        // Waits for the event line, then keeps only the $ lines received so far.
        List<String> lines = awaitLineStartingWith(server, "E");
        List<String> sqlLines = new ArrayList<String>();
        for (String line : lines) {
            if (line.startsWith("$")) {
                sqlLines.add(line);
            }
        }
        assertEquals(1, sqlLines.size());
        // The SQL line is $, the id, a tab and the statement exactly as written: its raw tab and
        // newline are sent unescaped, unlike event fields.
        assertEquals("$" + id + "\t" + sql + "\r\n", sqlLines.get(0));
        // event fields: control characters and backslashes are escaped, so the tabs between
        // fields stay the only ones
        String event = lines.get(lines.size() - 1);
        // Here \\\\t in the Java string is the regex \\t, which matches a backslash followed by t.
        // So the tab in x<TAB>y arrives as those two characters, the backslash in a\b arrives
        // doubled, and CR LF arrives as the text \r\n.
        assertTrue(event, event.matches("E" + TIME + "\tDone\tx\\\\ty\t0\tq=a\\\\\\\\b\\\\r\\\\n\r\n"));
    }

    @Test
    public void withoutServerClientKeepsRunningAndReconnectsToNewAddress() throws Exception {
        // A port that was freed and left unbound, so the client's connect attempts fail.
        int deadPort = freePort();
        CalClientConfigBean bean = startClient(deadPort);

        // while down: non-critical messages are dropped, critical ones kept for later
        writeAtomicTransaction("URL", "Lost");
        // The type Critical matches the addCriticalData entry made in startClient, so this
        // transaction is kept while the URL one is dropped.
        writeAtomicTransaction("Critical", "Kept");
        // While no server is reachable, the status row shows BAD and DISCONNECTED.
        assertEquals("BAD", statusOfService().get("status").toString());
        assertEquals("DISCONNECTED", statusOfService().get("state").toString());

        TestCalServer server = startServer(freePort());
        // Changing the remote address through the bean redirects the running client, and the
        // status reads GOOD right after the call.
        assertTrue(bean.setRemoteAddress("127.0.0.1:" + server.getPort()).isSucceeded());
        assertEquals("GOOD", statusOfService().get("status").toString());

        // the QoS thread notices the connection and reports the outage, then sends what it kept
        List<String> lines = awaitLineContaining(server, "\tCritical\tKept\t");
        assertTrue(lines.get(0), lines.get(0).startsWith("SQLLog for calpool:"));
        // The outage is reported as a line with type CalClient and name DisConnCode.
        assertTrue(lines.toString(), lines.toString().contains("\tCalClient\tDisConnCode\t"));
        // The URL transaction written while disconnected never arrives.
        assertFalse(lines.toString(), lines.toString().contains("Lost"));

        writeAtomicTransaction("URL", "Delivered");
        lines = awaitLineContaining(server, "Delivered");
        assertTrue(lines.get(lines.size() - 1),
                lines.get(lines.size() - 1).matches("A" + TIME + "\tURL\tDelivered\t0\t\\d+\\.\\d\\d\t\r\n"));
    }

    @Test
    public void serverStartedLaterIsReachedOnceThePauseAfterTheFailureEnds() throws Exception {
        // The later server reuses this same port, so the client's address never has to change.
        int port = freePort();
        startClient(port);
        writeAtomicTransaction("Critical", "Kept");
        assertEquals("BAD", statusOfService().get("status").toString());

        // the failed connect pauses the client for PAUSE_ON_ERROR_DURATION_MS, then the QoS
        // thread connects again on its own
        TestCalServer server = startServer(port);
        // The timeout covers the pause plus ten seconds of slack for the reconnect and delivery.
        List<String> lines = awaitLineContaining(server, "\tCritical\tKept\t",
                BaseClient.PAUSE_ON_ERROR_DURATION_MS + 10000);
        assertTrue(lines.get(0), lines.get(0).startsWith("SQLLog for calpool:"));
        assertTrue(lines.toString(), lines.toString().contains("\tCalClient\tDisConnCode\t"));
        assertEquals("GOOD", statusOfService().get("status").toString());
    }

    @Test
    public void messagesWrittenJustBeforeDisconnectReachServer() throws Exception {
        TestCalServer server = startServer(freePort());
        // the flush timer does not fire in this test: only the disconnect writes the buffer out
        m_flushMs = 60000;
        startClient(server.getPort());
        writeAtomicTransaction("URL", "First");
        writeAtomicTransaction("URL", "Second");
        writeAtomicTransaction("URL", "Third");
        // With the flush timer out of reach, the three transactions can only reach the server
        // through this disconnect.
        m_service.disconnect();

        String lines = awaitLineContaining(server, "\tThird\t").toString();
        assertTrue(lines, lines.contains("\tFirst\t") && lines.contains("\tSecond\t"));
    }

    @Test
    public void threadsOfAClientNeverShutDownDoNotKeepTheJvmRunning() throws Exception {
        // A snapshot of the threads that exist before the client starts; any thread added after it
        // must be a daemon.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        TestCalServer server = startServer(freePort());
        startClient(server.getPort());
        writeAtomicTransaction("URL", "Started");
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertTrue(thread.getName(), before.contains(thread) || thread.isDaemon());
        }
    }

    @Test
    public void remoteAddressWithBadPortIsVetoed() throws Exception {
        TestCalServer server = startServer(freePort());
        CalClientConfigBean bean = startClient(server.getPort());

        // A non-numeric port is vetoed, and the bean keeps the address it already had.
        assertFalse(bean.setRemoteAddress("127.0.0.1:port").isSucceeded());
        assertEquals("127.0.0.1:" + server.getPort(), bean.getRemoteAddress());
    }

    // ------------------------------------------------------------------ helpers

    private CalClientConfigBean startClient(int port) {
        // A fresh bean built from the default bean info for each call.
        CalClientConfigBean bean = new CalClientConfigBean(CalClientConfigBean.createDefaultBeanInfo(), false);
        assertTrue(bean.setRemoteAddress("127.0.0.1:" + port).isSucceeded());
        assertTrue(bean.setPoolname("calpool").isSucceeded());
        assertTrue(bean.setConnectionFlushMs(m_flushMs).isSucceeded());
        bean.setConnectionPollTimeMs(100);
        bean.addCriticalData("A", "Critical");
        // The service is created at the transaction level from CalTransactionHelper and set in the
        // factory, so CalTransactionFactory and CalEventFactory route to it.
        m_service = new JavaCalService(bean, CalTransactionHelper.CAL_TRANSACTION_LEVEL);
        CalServiceFactory.setCalService(m_service);
        return bean;
    }

    private TestCalServer startServer(int port) {
        TestCalServer server = new TestCalServer("127.0.0.1", port);
        server.setEcho(false);
        // Running the server in a daemon thread means a server left running cannot keep the JVM
        // alive.
        server.runServerInDaemonThread();
        m_servers.add(server);
        return server;
    }

    /**
     * The status page row of this test's service.
     */
    private Map<?, ?> statusOfService() {
        // The service registers a status component under its class name. Each property row is a
        // map, and the row for this service is the one whose instance value equals
        // m_instanceNumber.
        ComponentStatusConfig config = Registration.getComponent(JavaCalService.class.getName());
        assertNotNull(config);
        for (Object row : config.getComponent().getProperties()) {
            Map<?, ?> map = (Map<?, ?>) row;
            if (String.valueOf(m_service.m_instanceNumber).equals(map.get("instance").toString())) {
                return map;
            }
        }
        throw new AssertionError("no status row for instance " + m_service.m_instanceNumber);
    }

    /**
     * Has a type, a name and status 0 with nothing nested, so it arrives as one A line.
     */
    private static void writeAtomicTransaction(String type, String name) {
        CalTransaction transaction = CalTransactionFactory.create(type);
        transaction.setName(name);
        transaction.setStatus("0");
        transaction.completed();
    }

    private static List<String> awaitLineContaining(TestCalServer server, String text) throws InterruptedException {
        return awaitLineContaining(server, text, 10000);
    }

    /**
     * Polls every 20 ms until some received line contains the text. It returns a snapshot of all
     * lines in the order received, so callers can treat the first line as the header. After
     * timeoutMs it fails and lists what did arrive.
     */
    private static List<String> awaitLineContaining(TestCalServer server, String text, long timeoutMs)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            List<String> lines = receivedLines(server);
            for (String line : lines) {
                if (line.contains(text)) {
                    return lines;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no message containing " + text + " received: " + server.getMessagesReceived());
    }

    private static List<String> receivedLines(TestCalServer server) {
        List<String> lines = new ArrayList<String>();
        // The copy is made while holding the list's lock, because the server's thread fills the
        // list while the test polls it.
        synchronized (server.getMessagesReceived()) {
            for (CalNetworkMessage message : server.getMessagesReceived()) {
                lines.add(message.getMessageString());
            }
        }
        return lines;
    }

    /**
     * Works like awaitLineContaining but matches a line prefix, with a fixed ten second timeout.
     */
    private static List<String> awaitLineStartingWith(TestCalServer server, String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<String> lines = receivedLines(server);
            for (String line : lines) {
                if (line.startsWith(prefix)) {
                    return lines;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no message starting with " + prefix + " received: " + server.getMessagesReceived());
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed at once, so the port
     * is free again for a server or for a connect that must fail.
     */
    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}
