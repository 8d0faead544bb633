/*
 * Points a fresh client at a remote address with a 1 MiB TCP send buffer and sends one complete
 * transaction. It then starts a new thread every 100 ms; each thread opens a URL transaction,
 * completes an event inside it, and exits without completing the transaction. Thread IDs are
 * printed as the threads start, so you can watch how the client behaves as many threads end with
 * work still open.
 */
package com.ebay.kernel.cal.java.test;

import com.ebay.kernel.cal.java.CalClientConfigBean;
import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionFactory;
import com.ebay.testcase.TestUtils;

public class ThreadTest {

    public static void main(String[] args) {
        setUp();
        final Runnable work = new LeaveSomeCalTransactionOpenAndDie();
        // warmup completes its event and then its transaction on the main thread, so one full
        // transaction goes out before the test threads start.
        warmup();
        TestUtils.sleep(300);
        // With up to Integer.MAX_VALUE iterations, the loop in effect runs until the process is
        // stopped; all threads share one Runnable instance.
        for(int i = 0; i < Integer.MAX_VALUE; i++) {
            final Thread thread = new Thread(work);
            thread.start();
            final long threadId = thread.getId();
            System.out.print(" " + threadId);
            // A line break follows i = 10, 20 and so on, so the first line holds eleven IDs and
            // each later line holds ten.
            if((i > 0) && (i % 10 == 0))
                System.out.println();
            TestUtils.sleep(100);
        }

    }

    public static void setUp() {
        final CalClientConfigBean bean = new CalClientConfigBean(CalClientConfigBean.createDefaultBeanInfo(), false);
        bean.setTcpSendBufferSize(1024 * 1024);
        bean.setRemoteAddress("cal-host.example:1118");
        CalTestSupportBase.setupNewJavaCalClientInstance(bean);
    }

    public static void warmup() {
        final CalTransaction transaction = CalTransactionFactory.create("URL");
        transaction.setName("rover");
        final CalEvent clientInfoEvent = CalEventFactory.create("URL");
        clientInfoEvent.setName("ClientInfo");
        clientInfoEvent.addData("RemoteIP", "203.0.113.22");
        clientInfoEvent.addData("Server", "tracking.example");
        clientInfoEvent.addData("Script", "/rover");
        clientInfoEvent.addData("Encoding", "gzip,deflate");
        clientInfoEvent.addData("Agent", "AdsBot-Google (+http://www.google.com/adsbot.html)");
        clientInfoEvent.completed("0");
        transaction.completed();
    }

    /** Opens a transaction and exits the thread without completing it. */
    static class LeaveSomeCalTransactionOpenAndDie implements Runnable{
        
        public void run() {
            final CalTransaction transaction = CalTransactionFactory.create("URL");
            transaction.setName("rover");
            final CalEvent clientInfoEvent = CalEventFactory.create("URL");
            clientInfoEvent.setName("ClientInfo");
            clientInfoEvent.addData("RemoteIP", "203.0.113.22");
            clientInfoEvent.addData("Server", "tracking.example");
            clientInfoEvent.addData("Script", "/rover");
            clientInfoEvent.addData("Encoding", "gzip,deflate");
            clientInfoEvent.addData("Agent", "AdsBot-Google (+http://www.google.com/adsbot.html)");
            clientInfoEvent.completed("0");
      }
    }

}
