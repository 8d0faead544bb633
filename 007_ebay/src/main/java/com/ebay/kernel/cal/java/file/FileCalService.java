/*
 * Writes CAL messages to a local file through one background thread. Callers on any thread use
 * write or hashSqlStatement, which tag each message with the caller's CAL thread id and put it on
 * a shared blocking queue. The worker thread opens the file once, encodes each queued item with
 * CalEncoder, and writes it through an 8 KB buffer. Per-thread state decides when a header must
 * come before a thread's messages and which SQL ids that thread has already written. Either
 * disconnect() or the JVM shutdown hook queues a quit marker, after which the worker flushes,
 * closes the file and sets the factory's service to NULL_SERVICE.
 */
package com.ebay.kernel.cal.java.file;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.ICalHighResTimer;
import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.ICalService;
import com.ebay.kernel.cal.JavaHighResTimer;
import com.ebay.kernel.cal.StringMessage;
import com.ebay.kernel.cal.java.CalClientConfigBean;
import com.ebay.kernel.cal.java.CalEncoder;
import com.ebay.kernel.cal.java.CalFnvHash;
import com.ebay.kernel.cal.java.InternalCalLogger;
import com.ebay.kernel.context.ServerContext;
import com.ebay.kernel.exception.BaseRuntimeException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class FileCalService implements ICalService {
    /**
     * Sentinel that the worker compares by identity; the loop breaks before encoding it, so its
     * null message and -1 thread id are never written.
     */
    private static final QueueMessage QUIT_MARKER = new QueueMessage(null, -1);
    private ICalMessage                m_headerMessage = null;
    private WorkerThread               m_worker;
    /**
     * This queue is created without a capacity, so writers practically never block on put; the
     * single worker is its only consumer.
     */
    private BlockingQueue<QueueMessage> m_queue;
    /**
     * Holds only the directory prefix until init() appends the generated file name; the worker
     * reads the finished value when it starts.
     */
    private String                     m_fileName = null;
    private final CalClientConfigBean  m_configBean;

    /**
     * Captures the thread id at enqueue time, because the worker that encodes the message runs on
     * a different thread.
     */
    static class QueueMessage {
        final ICalMessage m_message;
        final int         m_threadId;

        public QueueMessage(ICalMessage message, int threadId) {
            this.m_message = message;
            this.m_threadId = threadId;
        }
    }

    /**
     * Created lazily on each thread's first get(); it supplies that thread's id, its header flag
     * and the SQL ids it has already written.
     */
    private final ThreadLocal<FileCalThreadState> m_fileCalThreadState = new ThreadLocal<FileCalThreadState>() {
        @Override
        protected FileCalThreadState initialValue() {
            return new FileCalThreadState();
        }
    };

    /**
     * An empty prefix leaves the file name relative, so java.io.File resolves it against the
     * process working directory.
     */
    public FileCalService(CalClientConfigBean configBean) {
        this(configBean, "");
    }

    /**
     * The URI path is joined to the generated name with no separator; for example, a path of
     * /logs/ gives /logs/eb-sql-log_..., while /logs gives /logseb-sql-log_....
     */
    public FileCalService(CalClientConfigBean configBean, URI fileLocation) {
        this(configBean, directoryOf(fileLocation));
    }

    private FileCalService(CalClientConfigBean configBean, String directory) {
        m_worker = null;
        m_queue = new LinkedBlockingQueue<QueueMessage>();
        if (configBean == null)
            throw new BaseRuntimeException("invalid parameter, configbean can't be null");
        m_configBean = configBean;
        // The directory is set before init() starts the worker thread, which opens the file as soon
        // as it runs.
        m_fileName = directory;
        init();
    }

    private static String directoryOf(URI fileLocation) {
        if (fileLocation == null)
            throw new BaseRuntimeException("invalid parameter, fileLocation can't be null");

        // The prefix test accepts any scheme that begins with "file"; any other scheme, or none,
        // throws.
        if (fileLocation.getScheme() != null && fileLocation.getScheme().startsWith("file"))
            return fileLocation.getPath();
        else
            throw new BaseRuntimeException("fileLocation is " + fileLocation
                    + " doesn't seem to be of scheme 'file' type");
    }

    /**
     * Returns at once. The worker still writes everything queued before the marker, then closes
     * the file; anything queued after the marker is not read.
     */
    public void disconnect() {
        addEndOfDataMarker(m_queue);
    }

    /**
     * Narrows the thread state's long id to int for the wire format.
     */
    public int getCalThreadId() {
        return (int) m_fileCalThreadState.get().getThreadId();
    }

    public ICalHighResTimer getTimer() {
        return JavaHighResTimer.getInstance();
    }

    /**
     * The SQL is encoded and given a 32-bit FNV hash. The same text on the same thread always maps
     * to the same id. The SQL-text message is queued only the first time that thread sees the id,
     * but the id is returned every time.
     */
    public long hashSqlStatement(String sql) {
        byte[] sql2 = CalEncoder.encodeSqlBytes(sql);
        long sqlId = CalFnvHash.fnv32HashCode(sql2);
        boolean isAdded = m_fileCalThreadState.get().addSqlId(sqlId, sql2);
        // Only the first occurrence of a statement on this thread is written out
        if (!isAdded)
            return sqlId;
        // Create ICalMessage
        ICalMessage message = CalEncoder.buildSqlData2(sql, sqlId);
        write(message);
        return sqlId;
    }

    /**
     * The order here is required: the file name must be complete before the worker starts, because
     * the worker reads m_fileName in run().
     */
    private void init() {
        resetHeaderData();
        Date d = new Date(m_configBean.getStartTime());
        DateFormat df = new SimpleDateFormat("MM-dd-yyyy_HH-mm-ss");
        // The pattern formats the configured start time as month-day-year_hour-minute-second in
        // the default time zone, followed by a fixed suffix.
        m_fileName = m_fileName + "eb-sql-log_" + df.format(d) + "_0x0.0.0.mul";

        // Add shutdown hook
        ShutdownHook hook = new ShutdownHook(this);
        // At JVM exit the hook queues the end marker and waits while the worker flushes and closes
        // the file.
        Runtime.getRuntime().addShutdownHook(hook);
        // Build header
        getHeaderMessage();
        // The worker starts last, after the hook is registered and the header is built.
        m_worker = new WorkerThread(this);
        m_worker.start();
    }

    /**
     * Synchronized lazy build from the config bean and host address; the result is cached until
     * resetHeaderData() clears it.
     */
    private synchronized ICalMessage getHeaderMessage() {
        if (m_headerMessage == null) {
            String headerString = CalEncoder.buildHeaderString(m_configBean.getPoolname(), m_configBean
                    .getMachineName(), ServerContext.getHostAddress(), m_configBean.getEnvironment(), m_configBean
                    .getCodeBuildLabel(), m_configBean.getXslBuildLabel(), m_configBean.getStartTime());
            m_headerMessage = new StringMessage(headerString);
        }
        return m_headerMessage;
    }

    /**
     * Clearing the cache makes the next getHeaderMessage() rebuild the header from the current
     * config.
     */
    private synchronized void resetHeaderData() {
        m_headerMessage = null;
    }

    /**
     * Check to see if the service has loaded correctly. Always true for this
     * service.
     *
     * @return True if the service is LIVE
     */
    public boolean isLoaded() {
        return true;
    }

    /**
     * Update the XSL label only.
     *
     * @param value New XSL Build Label
     */
    public void updateXslLabel(String value) {
        m_configBean.setXslBuildLabel(value);
        // Resetting after the setter ensures that any header built later carries the new XSL
        // label.
        resetHeaderData();
    }

    /**
     * Normalized entry point for CAL messages.
     *
     * @param message The CAL message to write to the stream
     * @return Always true
     */
    public boolean write(ICalMessage message) {
        if (message == null) {
            // Null messages are silently ignored
            return true;
        }
        writeNormalized(message);
        return true;
    }

    /**
     * Internal entry that queues the header when this thread needs it, then
     * the message itself.
     *
     * @param message The CAL message to write to the stream
     */
    private void writeNormalized(ICalMessage message) {
        // shouldSendHeader() is per thread. Both puts happen on the calling thread, so that
        // thread's header always sits ahead of its message in the queue.
        if (m_fileCalThreadState.get().shouldSendHeader()) {
            writeActual(getHeaderMessage());
        }
        writeActual(message);
    }

    private void writeActual(ICalMessage message) {
        // getCalThreadId() is called here on the writer's thread, not on the worker.
        QueueMessage queueMessage = new QueueMessage(message, getCalThreadId());
        try {
            m_queue.put(queueMessage);
        } catch (Exception e) {
            // If put fails, the message is dropped after logging, and write() still returns true.
            logError(e);
        }
    }


    protected void logError(Throwable e) {
        InternalCalLogger.log("Error writing CAL data :", e.toString());
    }

    /**
     * This is the only consumer of m_queue and the only owner of the output stream.
     */
    private static class WorkerThread extends Thread {
        final FileCalService m_fileService;

        private WorkerThread(FileCalService fileService) {
            super(WorkerThread.class.getName());
            m_fileService = fileService;
        }

        @Override
        public void run() {
            File file = null;
            OutputStream out = null;
            // Starting at zero makes the first message trigger a flush, because the gap is larger
            // than 30000 ms.
            long lastFlushTime = 0;
            try {
                try {
                    file = new File(m_fileService.m_fileName);
                    FileOutputStream fos = new FileOutputStream(file);
                    out = new BufferedOutputStream(fos, BUFFER_SIZE);
                } catch (java.io.IOException ioe) {
                    // When the file cannot be opened, run returns, but the outer finally still
                    // swaps in NULL_SERVICE; queued messages are never read.
                    InternalCalLogger.log("Could not open " + file.getAbsolutePath() + " " + ioe);
                    return;
                }

                try {
                    while (true) {
                        try {
                            QueueMessage message = m_fileService.m_queue.take();
                            if (message == QUIT_MARKER) {
                                InternalCalLogger.log("Ending FileCalService");
                                break;
                            }

                            ByteBuffer bytes = CalEncoder.buildMessage(message.m_message, message.m_threadId,
                                    m_fileService.m_configBean.getStartTime());
                            out.write(bytes.array(), bytes.position(), bytes.limit() - bytes.position());
                            long currTime = System.currentTimeMillis();
                            // Flushing is checked only when a message arrives, so during idle
                            // periods bytes stay buffered until the next message or shutdown.
                            if (currTime - lastFlushTime > 30000) {
                                out.flush();
                                lastFlushTime = currTime;
                            }
                        } catch (InterruptedException ie) {
                            // An interrupt or I/O error leaves the loop as a RuntimeException, but
                            // the finally blocks still flush, close and swap the service.
                            throw new RuntimeException(ie);
                        } catch (IOException ioe) {
                            throw new RuntimeException(ioe);
                        }
                    }
                } finally {
                    // Flush and close each have their own try block, so a failed flush does not
                    // prevent the close.
                    try {
                        if (out != null) {
                            out.flush();
                        }
                    } catch (IOException ioe) {
                        // ignore
                    }
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException ioe) {
                        // ignore
                    }
                }
            } finally {
                // Runs on every exit path, whether quit marker, open failure or write error.
                CalServiceFactory.setCalService(CalServiceFactory.NULL_SERVICE);
            }
        }

        static final int BUFFER_SIZE = 8 * 1024;
    }

    /**
     * Shared by disconnect() and the shutdown hook, and any failure to enqueue is swallowed.
     */
    private static final void addEndOfDataMarker(BlockingQueue<QueueMessage> queue) {
        try {
            queue.put(QUIT_MARKER);
        } catch (Exception ignored) {}
    }

    private static class ShutdownHook extends Thread {
        final FileCalService srvc;

        private ShutdownHook(FileCalService _srvc) {
            srvc = _srvc;
        }

        @Override
        public void run() {
            // The hook queues the marker, then joins the worker so the JVM waits for pending data
            // to be written. If disconnect() already queued a marker, this second one is never
            // read, and join returns once the worker has ended.
            addEndOfDataMarker(srvc.m_queue);
            WorkerThread worker = srvc.m_worker;
            if (worker == null)
                return;
            try {
                worker.join();
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag so the hook thread's status is kept.
                Thread.currentThread().interrupt();
            }
        }
    }

}
