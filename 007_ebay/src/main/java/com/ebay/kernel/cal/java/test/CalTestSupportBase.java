/*
 * Test support for CAL client tests: static helpers install a fresh JavaCalService or HadoopCal in
 * CalServiceFactory, aimed at a loopback or given address with 5 ms flush and 10 ms poll times.
 * startCalServer runs a TestCalServer on its own thread and wraps its received-message list in an
 * iterator, and the assertion helpers pull the next message for the client's CAL thread id from
 * that iterator. A test must start the server before any assertion helper, because the iterator is
 * null until then. Reflection helpers read private fields of the client, QoS and metrics objects
 * so tests can inspect or alter them.
 */
package com.ebay.kernel.cal.java.test;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.ICalService;
import com.ebay.kernel.cal.StringMessage;
import com.ebay.kernel.cal.java.BaseClient;
import com.ebay.kernel.cal.java.BufferedWriteChannel;
import com.ebay.kernel.cal.java.CalClientConfigBean;
import com.ebay.kernel.cal.java.HadoopCal;
import com.ebay.kernel.cal.java.JavaCalService;
import com.ebay.kernel.cal.java.metrics.CalClientMetricsThread;
import com.ebay.kernel.cal.java.metrics.IMetricsService;
import com.ebay.kernel.cal.java.qos.CalQosMessageBuffer;
import com.ebay.kernel.cal.java.qos.CalQosNotificationHandler;
import com.ebay.kernel.cal.java.qos.CalQosThread;
import com.ebay.kernel.cal.java.qos.IQosService;
import com.ebay.kernel.cal.java.qos.QosServiceFactory;
import com.ebay.kernel.cal.java.test.server.CalNetworkMessage;
import com.ebay.kernel.cal.java.test.server.CalNetworkMessageIterator;
import com.ebay.kernel.cal.java.test.server.CalTestServer2;
import com.ebay.kernel.cal.java.test.server.TestCalServer;
import com.ebay.kernel.calwrapper.CalTransactionHelper;
import com.ebay.testcase.TestUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

/**
 * JUnit 3 base class: setUp installs a new client but no server, and tearDown stops both.
 */
public class CalTestSupportBase extends TestCase {//NO_UCD

    static final protected String USE_JAVA_IMPL_PROP_NAME = "com.ebay.kernel.calwrapper.useJavaImpl";
    /**
     * Null until startCalServer(int) runs, which is why stopCalServer checks it before shutting
     * down.
     */
    protected TestCalServer m_calServer;
    /**
     * Reads from the same list the server fills; stopCalServer sets it back to null, so every
     * receive helper needs a started server.
     */
    protected CalNetworkMessageIterator m_messageIterator;

    /**
     * Builds a default bean with a random loopback port and hands it to the bean overload, which
     * deletes the persistent files a second time and installs the service.
     */
    public static void setupNewJavaCalClientInstance() {
        TestUtils.deleteTemporaryPersistentFiles();
        CalClientConfigBean bean = new CalClientConfigBean(CalClientConfigBean.createDefaultBeanInfo(), false);
        bean.setConnectionFlushMs(5);
        bean.setConnectionPollTimeMs(10);
        bean.setRemoteAddress("127.0.0.1:" + randomPort());
        setupNewJavaCalClientInstance(bean);
    }

    /**
     * Overwrites the caller's pool name with "UnitTest" and replaces whatever service
     * CalServiceFactory held, so every later getCalService call in the JVM sees this client.
     */
    public static void setupNewJavaCalClientInstance(CalClientConfigBean bean) {
        TestUtils.deleteTemporaryPersistentFiles();
        bean.setPoolname("UnitTest");
        JavaCalService cal =
                new JavaCalService(bean, CalTransactionHelper.CAL_TRANSACTION_LEVEL);
        CalServiceFactory.setCalService(cal);
    }

    /**
     * Same settings as the no-argument variant, but aimed at the given host and port.
     */
    public static void setupNewJavaCalClientInstance(String hostname, int port) {
        TestUtils.deleteTemporaryPersistentFiles();
        CalClientConfigBean bean = new CalClientConfigBean(CalClientConfigBean.createDefaultBeanInfo(), false);
        bean.setConnectionFlushMs(5);
        bean.setConnectionPollTimeMs(10);
        bean.setRemoteAddress(hostname + ":" + port);
        setupNewJavaCalClientInstance(bean);
    }
    
    
    /**
     * Hadoop flavour of the bean overload; the agent address and the fixed value 1 go straight to
     * the HadoopCal constructor.
     */
    public static void setupNewHadoopCalClientInstance(CalClientConfigBean bean, String hdmiagentip, int hdmiagentport) {

        TestUtils.deleteTemporaryPersistentFiles();
        
        bean.setPoolname("UnitTest");
       
        HadoopCal cal = new HadoopCal(bean, CalTransactionHelper.CAL_TRANSACTION_LEVEL, 1, hdmiagentip, hdmiagentport);
        
        CalServiceFactory.setCalService(cal);
    }
    
    /**
     * Builds the default 5 ms flush and 10 ms poll bean for the given address, then installs a
     * HadoopCal through the bean overload.
     */
    public static void setupNewHadoopCalClientInstance(String hostname, int port, String hdmiagentip, int hdmiagentport) {
        TestUtils.deleteTemporaryPersistentFiles();
        CalClientConfigBean bean = new CalClientConfigBean(CalClientConfigBean.createDefaultBeanInfo(), false);
        bean.setConnectionFlushMs(5);
        bean.setConnectionPollTimeMs(10);
        bean.setRemoteAddress(hostname + ":" + port);
        setupNewHadoopCalClientInstance(bean, hdmiagentip, hdmiagentport);
    }
    

    /**
     * Order matters: the calling thread's transaction stack is emptied and the old service is
     * reset before the new one is installed. No server is started here; tests call startCalServer
     * themselves.
     */
    protected void setUp() throws Exception {
        resetTransactionStack();
        TestUtils.deleteTemporaryPersistentFiles();
        stopCalClient();
        setupNewJavaCalClientInstance();

    }

    /**
     * Mirrors setUp and also shuts down the server and drops the message iterator.
     */
    protected void tearDown() throws Exception {//NO_UCD
        resetTransactionStack();
        TestUtils.deleteTemporaryPersistentFiles();
        stopCalClient();
        stopCalServer();
    }

    /**
     * Reaches the private static ThreadLocal in CalTransactionHelper and empties only the calling
     * thread's list. A missing field, a wrong type or a null list all surface as a
     * RuntimeException.
     */
    public static void resetTransactionStack() {//NO_UCD
        try {
            Field s_transactionStackField =
                    CalTransactionHelper.class.getDeclaredField("s_transactionStack");
            s_transactionStackField.setAccessible(true);
            ThreadLocal transactionStack =
                    (ThreadLocal) s_transactionStackField.get(null);
            List localStack = (List) transactionStack.get();

            // now clear the stack for this thread
            localStack.clear();
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

    /**
     * Unwraps a single ITestCalDelegateService layer before casting, so a test wrapper around the
     * real client still works. Any other service type fails with ClassCastException.
     */
    public static JavaCalService getCalServiceImpl() {
        ICalService currentClient = CalServiceFactory.getCalService();
        if (currentClient instanceof ITestCalDelegateService) {
            currentClient =
                    ((ITestCalDelegateService) currentClient).getDelegateService();
        }
        return (JavaCalService) currentClient;
    }

    /**
     * Same unwrapping as getCalServiceImpl, but cast to HadoopCal.
     */
    public static HadoopCal getHadoopCalService() {
        ICalService currentClient = CalServiceFactory.getCalService();
        if (currentClient instanceof ITestCalDelegateService) {
            currentClient =
                    ((ITestCalDelegateService) currentClient).getDelegateService();
        }
        return (HadoopCal) currentClient;
    }
    public static CalClientConfigBean getCalClientConfig() {//NO_UCD
        return getCalServiceImpl().getCalClientConfigBean();
    }

    /**
     * Reads JavaCalService's private m_javacalClient from the service currently installed in the
     * factory.
     */
    public static BaseClient getBaseClient() {//NO_UCD
        JavaCalService calClientImpl = getCalServiceImpl();
        try {
            Field m_javacalClientField =
                    JavaCalService.class.getDeclaredField("m_javacalClient");
            m_javacalClientField.setAccessible(true);
            BaseClient baseClient =
                    (com.ebay.kernel.cal.java.BaseClient) m_javacalClientField.get(calClientImpl);
            return baseClient;
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

    @SuppressWarnings("unused")
    public static BufferedWriteChannel getBufferedChannel() {//NO_UCD
        BaseClient calClient = getBaseClient();
        // get the m_channel field
        try {
            Field m_connectionField =
                    BaseClient.class.getDeclaredField("m_channel");
            m_connectionField.setAccessible(true);
            BufferedWriteChannel connection =
                    (BufferedWriteChannel) m_connectionField.get(calClient);
            return connection;
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

    protected void assertReceivedEquals(String expectedPayload) {
        assertReceivedEquals("Actual message didn't match expected message",
                expectedPayload);
    }

    /**
     * Asserts the wire line ends in CRLF, strips those two characters and compares the rest
     * exactly; for example "abc\r\n" is compared as "abc".
     */
    protected void assertReceivedEquals(String msg, String expectedPayload) {
        // get next message that we received from network for this thread
        CalNetworkMessage receivedMsg = getNextMesageForCurrentThread();
        String receivedStr = receivedMsg.getMessageString();
        assertTrue("message should end with '\\r\\n', message='"
                + receivedStr + "'", receivedStr.endsWith("\r\n"));
        receivedStr = receivedStr.substring(0, receivedStr.length() - 2);
        assertEquals(msg, expectedPayload, receivedStr);
    }

    /**
     * Just get the next CalNetwork message for the current thread, without
     * asserting anything about it.
     *
     * @return the next CalNetworkMessage for the current thread
     */
    protected CalNetworkMessage assertReceived() {
        return getNextMesageForCurrentThread();
    }

    protected void assertReceivedMatches(String regex) {
        assertReceivedMatches(null, regex);
    }

    /**
     * Same CRLF check and strip as assertReceivedEquals, then a whole-string regex match.
     */
    protected void assertReceivedMatches(String msg, String regex) {

        CalNetworkMessage receivedMsg = getNextMesageForCurrentThread();
        String receivedStr = receivedMsg.getMessageString();
        assertTrue("message should end with '\\r\\n', message='"
                + receivedStr + "'", receivedStr.endsWith("\r\n"));
        receivedStr = receivedStr.substring(0, receivedStr.length() - 2);
        assertMatchesRegexp(msg, regex, receivedStr);

    }

    /**
     * Splits on CRLF and keeps the part before the first one, so "a\r\nb\r\n" yields "a".
     */
    private String getFirstLineOfNextMessageForCurrentThread() {
        CalNetworkMessage receivedMsg = getNextMesageForCurrentThread();
        String receivedStr = receivedMsg.getMessageString();

        // parse out just the first line
        String lineParts[] = receivedStr.split("\r\n");
        String line = lineParts[0];

        return line;

    }

    /**
     * matches() must cover the whole received string, and DOTALL lets "." also cross line breaks
     * inside the payload.
     */
    protected void assertMatchesRegexp(String msg, String regex, String received) {

        String errMsgString = assertReceivedMatchesErrMsg(
                msg, regex, received);
        Pattern p = Pattern.compile(regex, Pattern.DOTALL);
        Matcher m = p.matcher(received);
        boolean isMatched =
                m.matches();

        assertTrue(errMsgString, isMatched);

    }

    /**
     * With a null msg the text starts straight at " RegEx"; otherwise msg and a space come first.
     */
    private String assertReceivedMatchesErrMsg(String msg, String regex,
                                               String received) {
        StringBuffer sb = new StringBuffer();
        if (msg != null) {
            sb.append(msg).append(" ");
        }
        sb.append(" RegEx <").append(regex).append("> not matched by received line <").append(received).append(">.");
        return sb.toString();
    }

    /**
     * Changes only the remote address on the installed client's bean; it does not create a new
     * client, unlike the instance overload taking a host.
     */
    public static void startCalClient(int port) {//NO_UCD
        JavaCalService calClient =
                getCalServiceImpl();
        calClient.getCalClientConfigBean().setRemoteAddress(
                "localhost:" + port);
    }

    /**
     * Start Cal client
     */
    protected void startCalClient(String host, int port) {
        // Replaces the installed service with a brand-new client instance for this address.
        setupNewJavaCalClientInstance(host, port);
    }

    protected void startCalServer() {
        startCalServer(randomPort());
    }

    /**
     * Keeps each message except those containing the CommandRunnerNotifier class name. Such a
     * message is dropped, and the message before it is removed too when both share a thread id.
     */
    static class TestMessageFilter implements CalTestServer2.IMessageFilter {
        public void filter(CalNetworkMessage message,
                           List<CalNetworkMessage> messages) {
            int index =
                    message.getMessageString().indexOf("com.ebay.kernel.schedulednotification.CommandRunnerNotifier");

            if (index < 0) {
                messages.add(message);
            } else {
                CalNetworkMessage prev =
                        messages.get(messages.size() - 1);
                if (prev.getThreadId() == message.getThreadId()) {
                    messages.remove(prev);
                }
            }
        }
    }

    public static final CalTestServer2.IMessageFilter DEFAULT_MESASGE_FILTER = new TestMessageFilter();

    /**
     * The iterator wraps the server's live received list, so it sees messages as they arrive.
     * Accepting is switched off before the thread starts, so a test must enable it before the
     * client can connect.
     */
    protected void startCalServer(int port) {
        m_calServer = new TestCalServer("localhost", port);
        m_calServer.setMessageFilter(DEFAULT_MESASGE_FILTER);
        m_messageIterator =
                new CalNetworkMessageIterator(m_calServer.getMessagesReceived());

        // do not accept connections yet
        m_calServer.setAcceptConnections(false);
        Thread t = new Thread(m_calServer, "CalTestServer");
        t.start();
    }

    protected void stopClientAndServer() {
        stopCalClient();
        stopCalServer();
    }

    /**
     * Resetting CalServiceFactory is the whole shutdown, so a later getCalService call no longer
     * sees the old client.
     */
    public static void stopCalClient() {
        CalServiceFactory.reset();
    }

    protected void stopCalServer() {
        if (m_calServer != null) {
            m_calServer.shutdown();
        }
        m_messageIterator = null;
    }

    /**
     * Draws a port in 10024..65533. isPortAvailable in this class reports every port as available,
     * so the first draw is returned.
     */
    public static int randomPort() {
        int port = (int) Math.floor(10024 + Math.random() * 55510);
        for (int i = 0; i < 100; i++) {
            if (isPortAvailable(port)) {
                System.out.println("port number " + port + " is GOOD");
                return port;
            }
            System.out.println("port number is BAD. will try with a different port");
            port = (int) Math.floor(10024 + Math.random() * (65536 - 10024));
        }
        return 0;
    }

    /**
     * Writes through the installed client and expects the same payload back from the server for
     * the current CAL thread.
     */
    protected void assertSendAndReceive(String payload) {
        boolean writeSuccessful = false;
        writeSuccessful = getCalServiceImpl().write(new StringMessage(payload));
        assertTrue("Write did not complete.", writeSuccessful);
        assertReceivedEquals(payload);
    }

    protected CalNetworkMessage getNextCalNetworkMessage() {
        return m_messageIterator.getNextCalNetworkMessage();
    }

    /**
     * The thread id comes from the CAL service, not from java.lang.Thread, because the server
     * groups messages by the id sent on the wire.
     */
    protected CalNetworkMessage getNextMesageForCurrentThread() {
        int threadId = getCalServiceImpl().getCalThreadId();
        return getNextMesageForThread(threadId);
    }

    protected CalNetworkMessage getNextMesageForThread(int threadId) {
        return m_messageIterator.getNextMesageForThread(threadId);
    }

    protected List<CalNetworkMessage> getAllCalNetworkMessages() {
        return m_messageIterator.getAllCalNetworkMessages();
    }

    /**
     * Consumes the next message for this thread and checks it against the installed client's
     * config.
     */
    protected void assertHeader() {
        CalNetworkMessage calMessage = getNextMesageForCurrentThread();
        CalAssert.assertHeader(calMessage, getCalServiceImpl().getCalClientConfigBean());
    }

    /**
     * Disables the metrics thread by replacing its m_beAlive flag
     * with a false value through reflection.
     */
    public static void disableMetricsThread() {//NO_UCD
        try {
            CalClientMetricsThread metricsThread = getMetricsThread();
            Field m_beAlive =
                    CalClientMetricsThread.class.getDeclaredField("m_beAlive");
            m_beAlive.setAccessible(true);
            // Prints the current flag, then swaps in a new AtomicBoolean(false) instead of setting
            // the existing one, so the thread only sees false if it reads the field again.
            System.out.println(m_beAlive.get(metricsThread));
            m_beAlive.set(metricsThread, new AtomicBoolean(false));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This Method is used to get the instance of the CalClientConfigBean used by the Cal Client
     *
     * @return Cal Client configuration Bean if available
     */
    public static CalClientConfigBean getActualConfigBean() {
        // Unlike getCalServiceImpl, this does not unwrap a delegate, so a wrapped client yields
        // null after printing the actual class.
        ICalService iCalService = CalServiceFactory.getCalService();
        CalClientConfigBean bean = null;

        try {
            if ((iCalService instanceof JavaCalService)) {
                JavaCalService cal =
                        (JavaCalService) iCalService;
                bean = cal.getCalClientConfigBean();
                return bean;
            } else {
                System.out.println("It is not JavaCalService type- "
                        + iCalService.getClass() + "\n" +
                        " no cal client config bean returned");
                return null;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * Reads JavaCalService's private m_qosService field.
     */
    public static IQosService getQosService() {
        JavaCalService m_calClient = getCalServiceImpl();
        try {
            Field m_qosService =
                    JavaCalService.class.getDeclaredField("m_qosService");
            m_qosService.setAccessible(true);
            IQosService qosService =
                    (IQosService) m_qosService.get(m_calClient);
            return qosService;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static CalQosThread getQosThread() {
        return getQosThread(getQosService());
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * ends in NoSuchFieldException, wrapped as RuntimeException.
     */
    public static CalQosThread getQosThread(IQosService qosService) {
        try {
            Field m_qosThreadField =
                    qosService.getClass().getDeclaredField("m_qosThread");
            m_qosThreadField.setAccessible(true);
            CalQosThread qosThread =
                    (CalQosThread) m_qosThreadField.get(qosService);
            return qosThread;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads JavaCalService's private m_metricsService field.
     */
    public static IMetricsService getMetricsService() {
        JavaCalService m_calClient = getCalServiceImpl();
        try {
            Field m_metricsService =
                    JavaCalService.class.getDeclaredField("m_metricsService");
            m_metricsService.setAccessible(true);
            IMetricsService metricsService =
                    (IMetricsService) m_metricsService.get(m_calClient);
            return metricsService;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads m_metricsThread from the metrics service's runtime class, with the same declared-field
     * limit as getQosThread.
     */
    public static CalClientMetricsThread getMetricsThread() {
        IMetricsService metricsService = getMetricsService();
        try {
            Field m_metricsThreadField =
                    metricsService.getClass().getDeclaredField("m_metricsThread");
            m_metricsThreadField.setAccessible(true);
            CalClientMetricsThread metricsThread =
                    (CalClientMetricsThread) m_metricsThreadField.get(metricsService);
            return metricsThread;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static CalQosNotificationHandler getNotificationHandler() {
        IQosService qosService = getQosService();
        return getNotificationHandler(qosService);
    }

    /**
     * Reads m_notificationHandler from the given QoS service's runtime class.
     */
    public static CalQosNotificationHandler getNotificationHandler(
            IQosService qosService) {
        try {
            Field m_notificationHandlerField =
                    qosService.getClass().getDeclaredField("m_notificationHandler");
            m_notificationHandlerField.setAccessible(true);
            CalQosNotificationHandler notificationHandler =
                    (CalQosNotificationHandler) m_notificationHandlerField.get(qosService);
            return notificationHandler;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static final String s_baseMessage = "somestringSomestring";
    public static final String s_4KMessage = stringMultiply(s_baseMessage, 200);//NO_UCD

    // the base message length is 20, so this builds a 4000 character message

    public static String stringMultiply(String str, int number) {

        StringBuilder buff = new StringBuilder(str.length() * number);
        for (int i = 0; i < number; i++) {
            buff.append(str);
        }
        String finalString = buff.toString();
        return finalString;
    }


    /**
     * Looks the field up on QosServiceFactory.QosService itself, so get() fails with a wrapped
     * exception if the installed QoS service is not that class or a subclass.
     */
    public CalQosMessageBuffer getCalQosMessageBuffer() {
        try {
            IQosService qosService = getQosService();
            Field m_messageBuffer =
                    QosServiceFactory.QosService.class.getDeclaredField("m_messageBuffer");
            m_messageBuffer.setAccessible(true);

            CalQosMessageBuffer mb =
                    (CalQosMessageBuffer) m_messageBuffer.get(qosService);
            return mb;
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

    public static boolean isPortAvailable(int port) {
        return true;
    }

    /**
     * Polls every 25 ms until the server reports running or the deadline passes, then returns the
     * final status. With 100 ms it checks about five times before returning whatever
     * isServerRunning reports.
     */
    public boolean isServerRunning(long maxTimeToWaitInMilliSecs) {
        long maxSleepTime = maxTimeToWaitInMilliSecs + System.currentTimeMillis();
        while (!m_calServer.isServerRunning()) {
            if (System.currentTimeMillis() >= maxSleepTime) {
                break;
            }
            System.out.println("Cal Server is NOT running. waiting for 25 milli secs");
            TestUtils.sleep(25);
        }
        return m_calServer.isServerRunning();
    }
}
