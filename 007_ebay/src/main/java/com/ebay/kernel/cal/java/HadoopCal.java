/*
 * Sends every CAL message two ways: to a multi-connection CAL service, and as base64 text into an
 * in-memory queue that a background thread streams over a TCP socket. The constructors start the
 * sender thread at once, so it starts trying to connect before any message is written. write()
 * feeds both paths. The queue is the only state shared between callers and the sender thread.
 * disconnect() stops the delegate first, then signals the sender thread and waits for it to end.
 * All other ICalService calls go straight to the delegate.
 */
package com.ebay.kernel.cal.java;

import com.ebay.kernel.cal.ICalHighResTimer;
import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.ICalService;
import com.ebay.kernel.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class HadoopCal implements ICalService {

    final ICalService m_MultiConnCalService;

    private final CalClientConfigBean m_configBean;

    private MessageSender m_MsgSender = null;

    /**
     * Shared between writer threads, which add, and the MessageSender thread, which removes. It
     * limits memory by total queued bytes, not by message count.
     */
    private BlockingQueueWithMaxBufferSize m_MsgQueue = new BlockingQueueWithMaxBufferSize();

    public HadoopCal(
            CalClientConfigBean configBean,
            ICalTransactionLevel transactionLevel,
            int numofConnection)
    {

        m_configBean = configBean;

        m_MultiConnCalService=new MultiConnectionCal(configBean,transactionLevel,numofConnection);

        m_MsgSender = new MessageSender();
        // Starting here means the sender thread is alive for the whole life of this object and
        // ends only through pleaseStop() in disconnect().
        m_MsgSender.start();
    }

    public HadoopCal(
            CalClientConfigBean configBean,
            ICalTransactionLevel transactionLevel,
            int numofConnection,
            String hdmiagentip,
            int hdmiagentport)
    {
        m_configBean = configBean;

        m_MultiConnCalService=new MultiConnectionCal(configBean,transactionLevel,numofConnection);
        m_MsgSender = new MessageSender(hdmiagentip, hdmiagentport);
        m_MsgSender.start();
    }

    private final ICalService getCalService() {
        return m_MultiConnCalService;
    }

    public void disconnect() {
        m_MultiConnCalService.disconnect();
        // pleaseStop() sets the stop flag and interrupts the thread, so a sender blocked in the
        // queue's take() or in the retry sleep wakes up and run() returns.
        m_MsgSender.pleaseStop();
        try {
            m_MsgSender.join();
        } catch (InterruptedException e){
            // If the calling thread is interrupted while waiting for the sender to finish, the
            // interruption is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public int getCalThreadId() {
        return getCalService().getCalThreadId();
    }

    public ICalHighResTimer getTimer() {
        return getCalService().getTimer();
    }

    public long hashSqlStatement(String sql) {
        return getCalService().hashSqlStatement(sql);
    }

    public boolean isLoaded() {
        return getCalService().isLoaded();
    }

    public void updateXslLabel(String newLabel) {
        getCalService().updateXslLabel(newLabel);
    }


    public boolean write(ICalMessage message) {

        // Both paths always run, delegate first. The result is true only if both succeed, so a
        // full queue makes write() return false even when the delegate accepted the message.
        boolean result = getCalService().write(message);

        boolean resultnewpipe= writeInternal(message);

        return result && resultnewpipe;
    }

    private boolean writeInternal(ICalMessage message) {

        boolean Result = true;
        if (message != null) {
            // buildMessage fills a per-thread buffer that is reused on the next call. Copying up
            // to its limit captures the 12-byte header, the body and CR-LF before the buffer can
            // be reused.
            ByteBuffer messageBuffer=
                CalEncoder.buildMessage(message, getCalService().getCalThreadId(),
                m_configBean.getStartTime());

            // Base64-encode the message: the backing array up to the buffer's limit
            String EncodedString=Base64.encode(Arrays.copyOf(messageBuffer.array(), messageBuffer.limit()));

            // Returns false and drops the message when adding it would push the queued total past
            // the cap.
            Result = m_MsgQueue.Add(EncodedString.getBytes());
        }
        return Result;
    }

    public int GetMessagesCount() {
        return m_MsgQueue.GetCount();
    }

    public class MessageSender extends Thread {

        /**
         * Volatile because pleaseStop() writes it from another thread while processmessages()
         * reads it in its loop.
         */
        volatile boolean m_stop=false;
        private Socket m_Socket;
        /**
         * Scratch array reused by int2byte(). Each call overwrites it, so the prefix must be
         * written out before the next call.
         */
        byte[] m_bytesforint = new byte[4];

        private final static int HDMIAGENT_RETRY_INTERVAL_IN_MILLISECONDS = 60000;
        private final static String HDMIAGENT_IP = "127.0.0.1";
        private final static int HDMIAGENT_PORT = 8888;

        private String m_hdmiagentip = HDMIAGENT_IP;
        private int m_hdmiagentport = HDMIAGENT_PORT;

        public MessageSender() {
            // Keep the defaults
        }

        public MessageSender(String hdmiagentip, int hdmiagentport) {
            m_hdmiagentip = hdmiagentip;
            m_hdmiagentport = hdmiagentport;
        }
        @Override
        public void run()
        {
           // The first connection attempt is immediate. After any failure the socket is closed and
           // the thread sleeps 60 seconds before reconnecting.
           boolean SocketError = false;

           while(true)
           {
               try
               {
                   if(SocketError)
                   {
                       if(m_Socket!=null)
                       {
                           m_Socket.close();
                       }
                       m_Socket=null;
                       try {
                           Thread.sleep(HDMIAGENT_RETRY_INTERVAL_IN_MILLISECONDS);
                       } catch (InterruptedException e) {
                           InternalCalLogger.log(InternalCalLogger.toBuffer(new StringBuilder(200),e));
                           return;
                       }
                   }

                   SocketError = false;

                   m_Socket = new Socket(m_hdmiagentip, m_hdmiagentport);

                   InternalCalLogger.log("HadoopCal, new socket connection to HDMIAgentService has been created");

                   OutputStream out = m_Socket.getOutputStream();

                   // A true result means a stop was requested or the queue returned nothing; false
                   // means a write on the socket failed, so the loop reconnects.
                   if(processmessages(out))
                   {
                       //signal from pleaseStop has been received!
                       m_Socket=null;
                       return;
                   }
                   else
                   {
                       //Socket error
                       SocketError=true;
                   }
                }
                catch (UnknownHostException e) {
                    // Connection and stream failures are handled the same way: logged, then
                    // retried after the delay.
                    SocketError = true;
                    InternalCalLogger.log(InternalCalLogger.toBuffer(new StringBuilder(200),e));
                }
                catch (IOException e) {
                    SocketError = true;
                    InternalCalLogger.log(InternalCalLogger.toBuffer(new StringBuilder(200),e));
                }
           }
        }

        public boolean processmessages(OutputStream out)
        {
            while(!m_stop)
            {
                try {

                    // Blocks until a message is available. An interrupt from pleaseStop() makes
                    // Remove() return null, which ends the loop.
                    byte[] bytes = m_MsgQueue.Remove();

                    if(bytes!=null) {
                        int size =bytes.length;
                        // Each frame is a 4-byte length prefix followed by that many base64 bytes.
                        out.write(int2byte(size));
                        out.write(bytes);
                        out.flush();
                    }
                    else
                    {
                        return true;
                    }

                } catch ( NoSuchElementException e ) {
                    return true;
                }catch (IOException e) {
                    InternalCalLogger.log(InternalCalLogger.toBuffer(new StringBuilder(200),e));
                    return false;
                }
            }
            return true;
        }

        public void pleaseStop()
        {
            m_stop=true;
            interrupt();
        }

        // little-endian encoding of the length prefix
        byte[] int2byte(int integer){
            // Least significant byte first: 300 (0x012C) becomes 0x2C, 0x01, 0x00, 0x00.
            m_bytesforint[3] = (byte) ((integer >>> 24) & 0xFF);
            m_bytesforint[2] = (byte) ((integer >>> 16) & 0xFF);
            m_bytesforint[1] = (byte) ((integer >>> 8) & 0xFF);
            m_bytesforint[0] = (byte) ((integer >>> 0) & 0xFF);

            return m_bytesforint;
        }


    }

    public static class BlockingQueueWithMaxBufferSize {
        private final BlockingQueue<byte[]> m_MessagesReadyToSend = new LinkedBlockingQueue<byte[]>();

        private final static int MAX_BUFFER_SIZE = 50000000; // 50 MB

        private AtomicInteger m_TotalBufferSize = new AtomicInteger(0);

        private AtomicInteger m_TotalNumOfMessagesDropped = new AtomicInteger(0);

        boolean Add(byte[] bytes)
        {
            int bufsize=bytes.length;
            // The cap counts encoded bytes. With 49,999,900 bytes queued, a 200-byte message is
            // refused because 50,000,100 exceeds 50,000,000, and the drop counter goes up by one.
            if ((m_TotalBufferSize.get() + bufsize) > MAX_BUFFER_SIZE) {
                m_TotalNumOfMessagesDropped.addAndGet(1);
                return false;
            }
            else
            {
                try {
                    m_MessagesReadyToSend.put(bytes);
                } catch (InterruptedException e) {
                    InternalCalLogger.log(InternalCalLogger.toBuffer(new StringBuilder(200),e));
                }
                m_TotalBufferSize.addAndGet(bufsize);
                return true;
            }
        }

        byte[] Remove()
        {
            byte[] bytes=null;
            try
            {
                // take() waits indefinitely. If it is interrupted, bytes stays null and no size is
                // subtracted.
                bytes=m_MessagesReadyToSend.take();
            } catch (InterruptedException e) {
                InternalCalLogger.log(InternalCalLogger.toBuffer(new StringBuilder(200),e));
            }

            if(bytes!=null)
            {
             // Keeps the running byte total equal to the sum of the messages still queued, which
             // lets Add() accept new ones again.
             m_TotalBufferSize.addAndGet( 0 - bytes.length);
            }

            return bytes;
        }

        public int GetCount()
        {
            // Counts queued messages, not bytes.
            return m_MessagesReadyToSend.size();
        }

    }
}
