/*
 * Load-tests a CAL client by replaying a fixed, nested set of transactions and events from many
 * threads and printing throughput. main reads the per-thread loop count, pause, thread count,
 * connection count and blocking-writes flag from system properties, then installs a
 * multi-connection service through setUp. It hands one shared Work item to each WorkerThread and
 * blocks on a semaphore until every thread has released a permit. setUp picks the service
 * implementation by CalServiceType and registers it globally with CalServiceFactory, and tearDown
 * resets that factory. Splitter sends every write to two services at once, and injectNullTransport
 * swaps a JavaCalService's transport for one that sends nothing.
 */
package com.ebay.kernel.cal.java.test;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.ICalHighResTimer;
import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.ICalService;
import com.ebay.kernel.cal.java.BaseClient;
import com.ebay.kernel.cal.java.CalClientConfigBean;
import com.ebay.kernel.cal.java.ICalNetworkTransport;
import com.ebay.kernel.cal.java.JavaCalService;
import com.ebay.kernel.cal.java.MultiConnectionCal;
import com.ebay.kernel.cal.java.RawCalClient;
import com.ebay.kernel.cal.java.RawMultiConnectionCal;
import com.ebay.kernel.cal.java.file.FileCalService;
import com.ebay.kernel.cal.java.test.server.CalTestServer2;
import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionFactory;
import com.ebay.kernel.calwrapper.CalTransactionHelper;
import com.ebay.testcase.TestUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * run CalLoadTest with these VM args:
 * -DnumConnections=5 -DnumThreads=16 -DblockingTcpWrites=true
 *
 */
@SuppressWarnings("unused")
public class CalLoadTest
{
    /**
     * Sentinel compared by identity in WorkerThread.run; queuing this exact instance ends a
     * worker's loop, while any other Work, even an empty one, is just run.
     */
    static final Work NULL_WORK = new Work()
    {
        public void run()
        {
        };
    };

    /**
     * Shut down by tearDown when set; otherwise tearDown only resets the factory.
     */
    private CalTestServer2 m_testServer;

    public static void main(String[] args) throws Exception
    {
        TestUtils.deleteTemporaryPersistentFiles();
        
        final CalLoadTest calLoadTest = new CalLoadTest();
        final int numLoops;
        // Each setting is a system property with a default, e.g. -DnumThreads=16 replaces the
        // single default thread; numLoops counts metricsRequest calls per thread.
        final String numLoopsStr = System.getProperty("numLoops", "5000");
        final String pauseMsStr = System.getProperty("pauseMs", "0");
        final String numThreadsStr = System.getProperty("numThreads", "1");
        final String numConnectionsStr = System.getProperty("numConnections", "3");
        final String blockingTcpWritesStr = System.getProperty("blockingTcpWrites", "false");

        numLoops = Integer.parseInt(numLoopsStr);
        // The service type is fixed here, so the properties only tune the multi-connection setup
        // and its remote address.
        final CalServiceType calServiceType = CalServiceType.MULTI_CONNECT_CAL;
        final int pauseMs = Integer.parseInt(pauseMsStr);
        final int numThreads = Integer.parseInt(numThreadsStr);
        final int numConnections = Integer.parseInt(numConnectionsStr);
        
        String remoteAddress = System.getProperty("remoteAddress", "calserver.example:1118");
        final boolean blockingTcpWrites = Boolean.parseBoolean(blockingTcpWritesStr);
        calLoadTest.setUp(calServiceType, remoteAddress, numConnections, blockingTcpWrites);
        
        final WorkerThread[] threads = new WorkerThread[numThreads];
        
        for (int i =0; i < threads.length; ++i)
        {
            threads[i] = new WorkerThread();
        }
        
        // All workers are started before any work exists; each blocks on its own queue until
        // giveWork adds an item.
        for (int i =0; i < threads.length; ++i)
        {
            threads[i].start();
        }
        
        // Starts with zero permits; each Work releases one in its finally block, so
        // acquire(threads.length) returns only when every thread has finished its loops, even if
        // metricsRequest threw.
        final Semaphore semaphore = new Semaphore(0);
        
        // One Work instance is queued to every thread; it holds no state of its own beyond the
        // captured finals, so concurrent runs do not share mutable data.
        Work work = new Work()
        {
            public void run()
            {
                try
                {
                    metricsRequest(numLoops, pauseMs);
                }
                catch (RuntimeException e)
                {
                    // RuntimeExceptions are printed instead of escaping run, so the worker thread
                    // stays alive to receive NULL_WORK later.
                    e.printStackTrace();
                }
                finally
                {
                    semaphore.release();
                }
            }
        };
        
        // Timing starts just before the first hand-off, so it covers queueing and all loops but
        // not thread start-up.
        long startTimeMs = System.currentTimeMillis();
        
        for (int i =0; i < threads.length; ++i)
        {
            threads[i].giveWork(work);
        }
        semaphore.acquire(threads.length);
        
        long endTimeMs = System.currentTimeMillis();
        
        for (int i =0; i < threads.length; ++i)
        {
            // Queuing NULL_WORK after the measured work lets each worker leave its loop, so the
            // joins below can return.
            threads[i].giveWork(NULL_WORK);
        }
        
        for (int i =0; i < threads.length; ++i)
        {
            threads[i].join();
        }
        
        TestUtils.sleep(2000);
        
        calLoadTest.tearDown();
        
        long elapsedTimeMs = (endTimeMs - startTimeMs);
        System.out.println("CAL service type:  " + calServiceType.name());
        System.out.println("number of loops in each thread:  " +numLoops);
        System.out.println("number of threads:  " + threads.length);
        System.out.println("number of connections:  " + numConnections);
        System.out.println("pauseMs:  " + pauseMs);
        System.out.println("elapsed time:  " + elapsedTimeMs + " ms");
        // Each metricsRequest call counts as one request: 5000 loops × 4 threads over 2000 ms
        // gives 20000 / 2.0 = 10000 requests per second. The loops-times-threads product is
        // computed in int before the division.
        System.out.println("requests per second:  " + (numLoops * threads.length / (elapsedTimeMs / 1000.0)));
    }

    /**
     * Marker type for the runnables a WorkerThread queue accepts, so NULL_WORK and real work share
     * one queue type.
     */
    interface Work extends Runnable {}
    
    /**
     * Runs metricsRequest with no pause once every party reaches the shared barrier, recording
     * wall-clock start and end times; both stay -1 until the run gets that far.
     */
    static class MetricsThread extends Thread
    {
        final CyclicBarrier m_cyclicBarrier;
        
        long startTime = -1;
        long endTime = -1;
        final int m_numLoops;
        
        MetricsThread(CyclicBarrier cyclicBarrier, int numLoops)
        {
            m_cyclicBarrier = cyclicBarrier;
            m_numLoops = numLoops;
        }
        
        @Override
        public void run()
        {
            try
            {
                realRun();
                return;
            }
            catch (Exception e)
            {
                // Checked exceptions from the barrier wait or the run are rethrown unchecked,
                // ending the thread with that cause.
                throw new RuntimeException(e);
            }
        }

        public void realRun() throws Exception
        {
            // Waiting on the barrier first makes all MetricsThreads start their loops together, so
            // their start and end times are comparable.
            m_cyclicBarrier.await();
            startTime = System.currentTimeMillis();
            metricsRequest(m_numLoops, 0);
            endTime = System.currentTimeMillis();
        }
    }
    
    static class WorkerThread extends Thread
    {
        /**
         * Unbounded queue, so giveWork never blocks the caller.
         */
        final BlockingQueue<Work> m_workQueue = new LinkedBlockingQueue<Work>();
        
        @Override
        public void run()
        {
            while (true)
            {
                try
                {
                    // take blocks until work arrives; an interrupt is swallowed and the loop takes
                    // again, so only NULL_WORK ends the thread. A RuntimeException thrown by
                    // work.run is not caught here and would end the thread.
                    Work work = m_workQueue.take();

                    if (work == NULL_WORK)
                    {
                        break;
                    }
                    
                    work.run();
                }
                catch (InterruptedException e)
                {
                    // ignore
                }
            }
        }
        
        public void giveWork(Work work)
        {
            m_workQueue.add(work);
        }
    }
    /**
     * Selects which ICalService setUp installs; NULL installs none and SPLITTER_JAVA_RAW3 pairs
     * two services.
     */
    public enum CalServiceType {JAVA, FILE, MULTI_CONNECT_CAL, RAW, RAW_MULTI_CONNECTION, RAW2, RAW3, RAW4, RAW5, RAW6, RAW6_MULTI_CONNECTION, RAW7, NULL, SPLITTER_JAVA_RAW3};
    
    /**
     * JUnit default: plain Java service to local port 1118 with five connections, a count the JAVA
     * case does not use.
     */
    @Before
    public void setUp()
    {
        setUp(CalServiceType.JAVA, "127.0.0.1:1118", 5, false);
    }

    

    public void setUp(CalServiceType serviceType, String remoteAddress, int numConnections,
                      boolean blockingTcpWrites)
    {
        TestUtils.deleteTemporaryPersistentFiles();
        // One config bean is built and shared by whichever service, or pair of services, the
        // switch creates.
        CalClientConfigBean configBean = new CalClientConfigBean(CalClientConfigBean.createDefaultBeanInfo(),
                                                                 false);
        // socket config
        configBean.setTcpNoDelay(true);
        configBean.setTcpSendBufferSize(41080);
        configBean.setTcpSendBufferSize(1024 * 1024); 
        configBean.setRemoteAddress(remoteAddress);

        configBean.setMachineName("dev-machine.example");
        configBean.setPoolname("bar");

        switch (serviceType)
        {
            case MULTI_CONNECT_CAL:
                // numConnections is passed to the multi-connection service, which holds that many
                // connections.
                CalServiceFactory.setCalService(new MultiConnectionCal(configBean, CalTransactionHelper.CAL_TRANSACTION_LEVEL, numConnections));
                break;
             
            case RAW_MULTI_CONNECTION:
                CalServiceFactory.setCalService(new RawMultiConnectionCal(configBean, numConnections));
                break;
            case JAVA:
                CalServiceFactory.setCalService(new JavaCalService(configBean, CalTransactionHelper.CAL_TRANSACTION_LEVEL));
                break;
                
            case RAW:
                CalServiceFactory.setCalService(new RawCalClient(configBean));
                break;

            case RAW2:
                CalServiceFactory.setCalService(new RawCalClient2(configBean));
                break;

            case RAW3:
                CalServiceFactory.setCalService(new RawCalClient3(configBean, CalTransactionHelper.CAL_TRANSACTION_LEVEL));
                break;

            case RAW4:
                CalServiceFactory.setCalService(new RawCalClient4(configBean));
                break;

            case RAW5:
                CalServiceFactory.setCalService(new RawCalClient5(configBean));
                break;

            case RAW6:
                CalServiceFactory.setCalService(new RawCalClient6(configBean));
                break;

            case RAW6_MULTI_CONNECTION:
                // Subclasses MultiConnectionCal so each connection it creates is a RawCalClient6
                // built on the same config bean instead of its default kind.
                CalServiceFactory.setCalService(
                                               new MultiConnectionCal(configBean, CalTransactionHelper.CAL_TRANSACTION_LEVEL, numConnections) {
                                                   @Override
                                                   public ICalService createConnection()
                                                   {
                                                       return new RawCalClient6(configBean);
                                                   }
                                               });
                break;
                
            case RAW7:
                CalServiceFactory.setCalService(new RawCalClient7(configBean, CalTransactionHelper.CAL_TRANSACTION_LEVEL));
                break;
                
            case FILE:
                CalServiceFactory.setCalService(new FileCalService(configBean));
                break;
                
            case NULL:
                // Resets the factory instead of installing a service, so no service chosen by this
                // method is registered.
                CalServiceFactory.reset();
                break;
                
            case SPLITTER_JAVA_RAW3:
            {
                // Both services share the config bean and so the same remote address; the splitter
                // sends every write to each.
                JavaCalService java = new JavaCalService(configBean, CalTransactionHelper.CAL_TRANSACTION_LEVEL);
                RawCalClient3 raw3 = new RawCalClient3(configBean, CalTransactionHelper.CAL_TRANSACTION_LEVEL);
                Splitter splitter = new Splitter(java, raw3);
                
                CalServiceFactory.setCalService(splitter);
                break;
            }
            
            default:
                break;
        }
    }

    /**
     * Fans calls out to two services so their behaviour can be compared in one run; mismatches are
     * printed, never thrown, and the first service's answer is returned.
     */
    final static class Splitter implements ICalService
    {
        final ICalService m_calService1;
        final ICalService m_calService2;
        
        public Splitter(ICalService cal1, ICalService cal2)
        {
            m_calService1 = cal1;
            m_calService2 = cal2;
        }
        
        public void disconnect()
        {
            m_calService1.disconnect();
            m_calService2.disconnect();
        }

        public int getCalThreadId()
        {
            // Both services are asked; a mismatch is only printed and the first service's id is
            // returned.
            int threadId1 = m_calService1.getCalThreadId();
            int threadId2 = m_calService2.getCalThreadId();
            
            if (threadId1 != threadId2)
            {
                System.out.println("threadId " + threadId1 +" does not match " +threadId2);
            }
            
            return threadId1; 
        }

        public ICalHighResTimer getTimer()
        {
            // The timer comes from the first service only.
            return m_calService1.getTimer();
        }

        public long hashSqlStatement(String sql)
        {
            throw new RuntimeException("not implemented!");
        }

        public boolean isLoaded()
        {
            // Reports loaded without asking either service.
            return true;
        }

        public void updateXslLabel(String value)
        {
            m_calService1.updateXslLabel(value);
            m_calService2.updateXslLabel(value);
        }

        public boolean write(ICalMessage message)
        {
            // Writes run in order, first then second; the second runs even if the first returned
            // false, but an exception from the first skips it. For results true and false both are
            // printed and true is returned.
            boolean returnValue1 = m_calService1.write(message);
            boolean returnValue2 = m_calService2.write(message);
            if (returnValue1 != returnValue2)
            {
                System.out.println("returnValue1 " + returnValue1 + ", returnValue2=" + returnValue2);
            }
            
            return returnValue1;
        }
    }
    
    /**
     * Replaces the transport inside a JavaCalService with a stub that reports itself connected and
     * accepts every send without doing any I/O, so the service sees a healthy connection while no
     * bytes leave the process.
     */
    public static void injectNullTransport(final JavaCalService calService)
    {
        ICalNetworkTransport networkTransport = new ICalNetworkTransport(){

            public long connectionNumber(){
                return 0;
            }

            public void disconnectChannel(){
            }

            public int getSendBufferSize(){
                // The send buffer size still follows the service's config bean, so callers that
                // size buffers from it see the configured value.
                return calService.getCalClientConfigBean().getTcpSendBufferSize();
            }

            public BaseClient.State getState(){
                return BaseClient.State.CONNECTED;
            }

            public void logError(Exception e){
            }

            public boolean sendBytes(ByteBuffer buffer) throws IOException{
                return true;
            }

            public boolean sendBytesOverBrokenChannel(ByteBuffer buffer) throws IOException{
                return true;
            }

            public boolean verifyConnection() throws IOException{
                return true;
            }
            
        };

        try
        {
            // Replaces the private field by reflection; a missing field name or an incompatible
            // field type surfaces as a RuntimeException.
            Field networkTransportField = JavaCalService.class.getDeclaredField("m_javacalClient");
            networkTransportField.setAccessible(true);
            networkTransportField.set(calService, networkTransport);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
        
    @After
    public void tearDown()
    {
        // The test server is shut down only when one was set; the factory is reset in every case
        // so the next setUp starts clean.
        if (m_testServer != null)
        {
            m_testServer.shutdown();
        }
        CalServiceFactory.reset();
    }
    
    @Test
    public void nonAtomTransactions()
    {
        // Runs 100,000,000 iterations, so this test is a long-running load loop rather than a
        // quick check.
        nonAtomTransactions(100000000);
    }

    public void nonAtomTransactions(int loops)
    {
        for (int i = 0; i < loops; ++i)
        {
            // Each iteration opens a transaction and completes an event inside it; the transaction
            // gets a status but completed() is not called on it in the loop.
            CalTransaction trans = CalTransactionFactory.create("Load");
            trans.setName("TestName");
            

            CalEvent event = CalEventFactory.create("EventTestType");
            event.setName("EventTestName");
            event.addData("key1", "data1");
            event.addData("key2", "data2");
            event.completed("0");
            
            trans.setStatus("0");
        }
    }

    public static void metricsRequest(int loops, int pauseTimeMs)
    {
        if (pauseTimeMs <= 0)
        {
            // With no pause the requests run back to back.
            for (int i =0; i < loops; ++i)
            {
                metricsRequest();
            }
        }
        else
        {
            long expectedTimeMs = 0;
            long startTime = System.currentTimeMillis();
            
            expectedTimeMs = startTime;
            
            for (int i =0; i < loops; ++i)
            {
                metricsRequest();
                
                long requestEndTime = System.currentTimeMillis();
                
                // Pacing is fixed-rate from the start time, not from each request's end: with
                // pause 10 and start 1000, a request ending at 1004 sleeps 6 to reach 1010, while
                // one ending at 1015 skips the sleep and the next target is 1020, so late requests
                // are followed by catch-up.
                expectedTimeMs += pauseTimeMs;
                
                long difference = expectedTimeMs - requestEndTime;
                
                if (difference > 0)
                {
                    try
                    {
                        // An interrupted sleep is ignored and the loop simply continues with the
                        // next request.
                        Thread.sleep(difference);
                    }
                    catch (InterruptedException e)
                    {
                        // ignore
                    }
                }
            }
        }
    }
    
    public static void metricsRequest()
    {
        // Builds one request as a tree: this URL transaction is opened first and completed last,
        // and each inner transaction (EXECT, TL, TD, SVC_INVOKE) is completed before the one that
        // encloses it, in reverse of creation order.
        CalTransaction urlTrans1 = CalTransactionFactory.create("URL");
        urlTrans1.setName("rover");
        
        // - CalEvent ClientInfo2
        CalEvent clientInfoTrans = CalEventFactory.create("URL");
        clientInfoTrans.setName("ClientInfo");
        clientInfoTrans.addData("RemoteIP", "203.0.113.22");
        clientInfoTrans.addData("Server", "tracker.shop.example");
        clientInfoTrans.addData("Script", "/rover");
        clientInfoTrans.addData("Encoding", "gzip,deflate");
        clientInfoTrans.addData("Agent", "AdsBot-Google (+http://www.google.com/adsbot.html)");
        clientInfoTrans.completed("0");
        
        // - CalEvent Payload2
        CalEvent payloadTrans2 = CalEventFactory.create("URL");
        payloadTrans2.setName("Payload");
        payloadTrans2.addData("/rover/1/705-43719-5960-0/2?keyword=zogg sticks&mpre=http://search.shop.example/zogg-sticks_W0QQdfspZ1QQfromZR34QQfsooZ1QQfsopZ34QQsbrsrtZd&gbr=1&crlp=1380491551_55");
        payloadTrans2.completed("0");

        // - Transaction #Exect.P
        // - Event #Exect.P
        CalTransaction execTrans = CalTransactionFactory.create("EXECT");
        // The EXECP event is created and completed while EXECT is still open, so it sits inside
        // that transaction.
        CalEvent procEvent = CalEventFactory.create("EXECP");
        procEvent.setName("P");
        procEvent.addData("id", "1680");
        procEvent.addData("CI", "419912");
        procEvent.completed("0");
        
        
        execTrans.addData("PI", "4199121");
        execTrans.setStatus("0");
        execTrans.completed();
        
        // - Event TL.rover7
        CalEvent tlTrans = CalEventFactory.create("TL");
        tlTrans.setName("rover");
        tlTrans.addData("ip=203.0.113.22");
        tlTrans.addData("proxy=", "");
        tlTrans.addData("pageid", "3084");
        tlTrans.addData("_tc", "0");
        tlTrans.addData("userid", "");
        tlTrans.addData("oid", "0");
        tlTrans.addData("_vt", "NA");
        tlTrans.addData("&appid", "0");
        tlTrans.completed("0");
        
        // - Transaction #TL.sendEntryPSRCH
        CalTransaction ciTran = CalTransactionFactory.create("TL");
        ciTran.setName("sendEntryPSRCH");
        

        // - TD = #1#
        CalTransaction tdTrans = CalTransactionFactory.create("TD");
        tdTrans.setName("1");

        // - SVC_INVOKE = #HttpClient.MPLX Tracking Service#
        CalTransaction safariTrans = CalTransactionFactory.create("SVC_INVOKE");
        safariTrans.setName("HttpClient.MPLX Tracking Service");
        safariTrans.setStatus("0");
        safariTrans.completed();
        
        tdTrans.setStatus("0");
        tdTrans.completed();
        
        ciTran.addData("s=15&c=2&e=1&h=search.shop.example&k=svid%3D59005904532");
        ciTran.setStatus("0");
        ciTran.completed();

        
        // - CalEvent SOJ.a
        CalEvent sojTrans1 = CalEventFactory.create("SOJ");
        sojTrans1.setName("a");
        sojTrans1.addData("h=b0&g=f5ad97b01190a0aad3d5ffc5ffbd0763&c=0&p=3084&t=0&pn=2&cflgs=QA**");
        sojTrans1.completed("0");

        
        // - CalEvent SOJ.c
        CalEvent sojTrans2 = CalEventFactory.create("SOJ");
        sojTrans2.setName("c");
        sojTrans2.addData("h=b0&g=f5ad97b01190a0aad3d5ffc5ffbd0763&c=0&p=3084&t=0&pn=2&C=;1;");
        sojTrans2.completed("0");

       
        // The outer URL transaction is completed only after every nested transaction and event
        // above it.
        urlTrans1.setStatus("0");
        urlTrans1.completed();
    }
}
