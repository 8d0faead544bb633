/*
 * Records CAL messages into a local file through a single background writer thread. Callers' write
 * and hashSqlStatement calls only enqueue messages, tagged with the caller's thread id, onto an
 * unbounded queue. The worker opens the file, optionally writes a 12-byte preamble, then encodes
 * each message, optionally Snappy-compressed, and appends it. Per-thread FileCalThreadState puts a
 * header ahead of each thread's first message and writes each SQL text once per thread. A quit
 * marker, queued by disconnect or by the JVM shutdown hook, makes the worker flush, close the file
 * and set the factory to NULL_SERVICE.
 */
package com.ebay.kernel.cal.java.file;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.ICalHighResTimer;
import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.ICalService;
import com.ebay.kernel.cal.JavaHighResTimer;
import com.ebay.kernel.cal.StringMessage;
import com.ebay.kernel.cal.java.CalEncoder;
import com.ebay.kernel.cal.java.CalFnvHash;
import com.ebay.kernel.cal.java.InternalCalLogger;
import com.ebay.kernel.cal.mxbean.CalClientConfigMXBean;
import com.ebay.kernel.cal.util.CalClientUtils;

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

import org.xerial.snappy.Snappy;

public class FileCalService implements ICalService {

    // a message to tell thread that CAL is shutting down
    private static final QueueMessage QUIT_MARKER = new QueueMessage(null, -1);
    private ICalMessage m_headerMessage = null;
    private WorkerThread m_worker = null;
    /**
     * Unbounded, so put never waits for space, and the worker thread is the only consumer.
     */
    private BlockingQueue<QueueMessage> m_queue = new LinkedBlockingQueue<QueueMessage>();
    /**
     * Holds the directory prefix until init() appends the generated file name, and the worker
     * reads the final value.
     */
    private String m_fileName = null;
    private final CalClientConfigMXBean m_configBean;
    
    /**
     * Only VERSION_1 changes the output: the worker then writes the 12-byte preamble, while any
     * other configured version writes none.
     */
    public enum PubVersion {
        VERSION_0(0),
        VERSION_1(1);
        private final int m_version;
        PubVersion(int version) {
            m_version = version;
        }
        public int getVersion() {
            return m_version;
        }
    }

    public enum Compression {
        UNCOMPRESSED(0),
        SNAPPY(100);
        private final int m_compressionValue;
        Compression(int compressionValue) {
            m_compressionValue = compressionValue;
        }
        public int getCompressionValue() {
            return m_compressionValue;
        }
    }
    
    /**
     * Carries the thread id captured when the caller enqueued, because the worker encodes later in
     * its own thread.
     */
    static class QueueMessage {
        public QueueMessage(final ICalMessage message, final int threadId) {
            m_message = message;
            m_threadId = threadId;
        }

        final ICalMessage m_message;
        final int m_threadId;
    }

    /**
     * Each thread gets its own state on its first get(), so header and SQL bookkeeping are per
     * thread and need no locking.
     */
    private final ThreadLocal<FileCalThreadState> m_fileCalThreadState = new ThreadLocal<FileCalThreadState>() {
        @Override
        protected FileCalThreadState initialValue() {
            return new FileCalThreadState();
        }
    };

    public FileCalService(final CalClientConfigMXBean configBean) {
        this(configBean, "");
    }

    public FileCalService(final CalClientConfigMXBean configBean, final URI fileLocation) {
        // The URI path is prefixed to the file name with no separator added, so a location such as
        // file:/tmp/cal/ needs the trailing slash to put the file inside that directory.
        this(configBean, directoryOf(fileLocation));
    }

    private FileCalService(final CalClientConfigMXBean configBean, final String directory) {
        if (configBean == null) {
            throw new RuntimeException("invalid parameter, configbean can't be null");
        }
        m_configBean = configBean;
        // The directory is set before init() starts the worker thread, which opens the file as soon
        // as it runs.
        m_fileName = directory;
        init();
    }

    private static String directoryOf(final URI fileLocation) {
        if (fileLocation == null) {
            throw new RuntimeException("invalid parameter, fileLocation can't be null");
        } else {
            if ((fileLocation.getScheme() == null) || (fileLocation.getScheme().startsWith("file") == false)) {
                throw new RuntimeException("fileLocation is " + fileLocation + " doesn't seem to be of scheme 'file' type");
            }
        }
        
        // getPath returns the decoded path component, so %20 becomes a space.
        return fileLocation.getPath();
    }

    @Override
    public void disconnect() {
        // Only queues the quit marker and returns without waiting. Messages queued before it are
        // still written, and later ones stay in the queue.
        addEndOfDataMarker(m_queue);
    }

    /**
     * This method returns the thread id recorded in the thread local state, truncated to int
     */
    @Override
    public int getCalThreadId() {
        // looking up the thread local also creates the per-thread state on first use
        return (int)m_fileCalThreadState.get().getThreadId();
    }

    @Override
    public ICalHighResTimer getTimer() {
        return JavaHighResTimer.getInstance();
    }

    @Override
    public long hashSqlStatement(final String sql) {
        // The thread-local map is keyed by this id alone, so two statements with equal ids count
        // as one.
        final byte[] sqlBytes = CalEncoder.encodeSqlBytes(sql);
        final long sqlId = CalFnvHash.fnv32HashCode(sqlBytes);
        // if sql statement was added successfully it means that it was not present in
        // thread local hash
        final boolean isAdded = m_fileCalThreadState.get().addSqlId(sqlId, sqlBytes);  
        if (isAdded == false) {
            return sqlId;
        }
        // if statement was not in the hash, we need to write an sql data2 message
        final ICalMessage message = CalEncoder.buildSqlData2(sql, sqlId);
        // Goes through write, so a thread's very first call here still gets the header queued
        // ahead of the SQL data message.
        write(message);
        return sqlId;
    }

    private void init() {
        resetHeaderData();
        // The start time is formatted as MM-dd-yyyy_HH-mm-ss in the default time zone to name the
        // file.
        final Date d = new Date(m_configBean.getStartTime());
        final DateFormat df = new SimpleDateFormat("MM-dd-yyyy_HH-mm-ss");
        m_fileName = m_fileName + "eb-sql-log_" + df.format(d) + "_0x0.0.0.mul";
        // Registered before m_worker is set, so the hook checks for a null worker before joining.
        final ShutdownHook hook = new ShutdownHook(this);
        // At JVM exit the hook queues the quit marker and waits while the worker flushes and closes
        // the file.
        Runtime.getRuntime().addShutdownHook(hook);
        getHeaderMessage();
        m_worker = new WorkerThread(this, m_configBean.isCompressed(), m_configBean.getPublisherVersion());
        m_worker.start();
    }

    /**
     * Synchronized because caller threads and updateXslLabel can race on the cached header. The
     * first caller after a reset rebuilds it from the current config.
     */
    private synchronized ICalMessage getHeaderMessage() {
        if (m_headerMessage == null) {
            final String headerString = CalEncoder.buildHeaderString(m_configBean.getPoolname(), m_configBean.getMachineName(),
                    CalClientUtils.getHostAddress(), m_configBean.getEnvironment(), m_configBean.getCodeBuildLabel(), m_configBean.getXslBuildLabel(),
                    m_configBean.getStartTime());
            m_headerMessage = new StringMessage(headerString);
        }

        return m_headerMessage;
    }

    private synchronized void resetHeaderData() {
        m_headerMessage = null;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public void updateXslLabel(final String value) {
        // Only threads whose first write happens after this see the new label. Threads that
        // already sent their header don't send another.
        m_configBean.setXslBuildLabel(value);
        resetHeaderData();
    }

    @Override
    public boolean write(final ICalMessage message) {
        if (message == null) {
            // Null is dropped but reported as success.
            return true;
        }

        writeNormalized(message);
        return true;
    }

    private void writeNormalized(final ICalMessage message) {
        // shouldSendHeader turns false after its first call, so each thread's header goes ahead of
        // its first message exactly once.
        if (m_fileCalThreadState.get().shouldSendHeader()) {
            writeActual(getHeaderMessage());
        }

        writeActual(message);
    }

    private void writeActual(final ICalMessage message) {
        // getCalThreadId runs here in the caller's thread, since the worker would otherwise stamp
        // its own id.
        final QueueMessage queueMessage = new QueueMessage(message, getCalThreadId());
        try {
            m_queue.put(queueMessage);
        } catch (Exception e) {
            logError(e);
        }
    }

    protected void logError(final Throwable e) {
        InternalCalLogger.log("Error writing CAL data :", e.toString());
    }

    private static class WorkerThread extends Thread {
        private WorkerThread(final FileCalService fileService, final boolean isCompressed, final int publisherVersion) {
            super(WorkerThread.class.getName());
            this.m_fileService = fileService;
            this.isCompressed = isCompressed;
            this.publisherVersion = publisherVersion;
        }
        final FileCalService m_fileService;
        boolean isCompressed;
        int publisherVersion;
        /**
         * Size of the BufferedOutputStream buffer. Bytes reach the file when it fills or on an
         * explicit flush.
         */
        static final int BUFFER_SIZE = 8192;

        
        @Override
        public void run() {
            File file = null;
            OutputStream out = null;
            // Starting at zero makes the first message written trigger an immediate flush.
            long lastFlushTime = 0L;

            try {
                try {
                    file = new File(this.m_fileService.m_fileName);
                    final FileOutputStream fos = new FileOutputStream(file);
                    out = new BufferedOutputStream(fos, BUFFER_SIZE);
                    if(out!=null && this.publisherVersion == PubVersion.VERSION_1.getVersion()) {
                        // 12 because 4 for version, 4 for compression type, 4 for compression markup
                        ByteBuffer buffer = ByteBuffer.allocate(4 + 4 + 4);
                        if(this.isCompressed) {
                            // compression version, followed by compression type, followed by compression markup length
                            int compMarkup = 0;
                            buffer.putInt(PubVersion.VERSION_1.getVersion());
                            buffer.putInt(Compression.SNAPPY.getCompressionValue());
                            buffer.putInt(compMarkup);
                        } else {
                            // compression version, followed by compression type, followed by compression markup length
                            int compMarkup = 0;
                            buffer.putInt(PubVersion.VERSION_1.getVersion());
                            buffer.putInt(Compression.UNCOMPRESSED.getCompressionValue());
                            buffer.putInt(compMarkup);
                        }
                        // flip does not change what array() returns. All 12 bytes are written as
                        // three big-endian ints: version, compression value, then a markup length
                        // of 0.
                        buffer.flip();
                        out.write(buffer.array());
                        out.flush();
                    }
                } catch (IOException ioe) {
                    // If the file can't be opened the worker exits. The outer finally still sets
                    // the factory to NULL_SERVICE, and queued messages are never written.
                    InternalCalLogger.log("Could not open " + file.getAbsolutePath() + " " + ioe);
                    return;
                }

                try {
                    for (;;) {
                        final QueueMessage message = this.m_fileService.m_queue.take();
                        // Identity comparison: only the shared QUIT_MARKER instance stops the
                        // loop, and its null message is never encoded.
                        if (message == QUIT_MARKER) {
                            InternalCalLogger.log("Ending FileCalService");
                            break;
                        }
                        final ByteBuffer bytes = CalEncoder.buildMessage(message.m_message, message.m_threadId, this.m_fileService.m_configBean.getStartTime());
                        if(isCompressed) {
                            // get bytes to be written and write int to the stream to tell at the other end how to read it.
                            int bytesToWrite = bytes.remaining();
                            byte[] toWrite = new byte[bytesToWrite];
                            bytes.get(toWrite, bytes.position(), bytes.limit() - bytes.position());
                            byte [] compBytes = Snappy.compress(toWrite);
                            // Each message is compressed on its own and preceded by its compressed
                            // length as a 4-byte big-endian int, so a reader can split the stream
                            // message by message.
                            out.write(ByteBuffer.allocate(4).putInt(compBytes.length).array(),0,4);
                            out.write(compBytes);
                        } else {
                            out.write(bytes.array(), bytes.position(), bytes.limit() - bytes.position());
                        }
                        final long currTime = System.currentTimeMillis();
                        // Flushing happens only when a message arrives more than 30 seconds after
                        // the last flush. While the queue is idle, buffered bytes stay in memory
                        // until the next message or shutdown.
                        if ((currTime - lastFlushTime) > 30000L) {
                            out.flush();
                            lastFlushTime = currTime;
                        }
                    }
                } catch (InterruptedException ie) {
                    // Either exception ends the worker thread. The finally blocks still flush and
                    // close the file, and the service is then disabled.
                    throw new RuntimeException(ie);
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                } finally {
                    try {
                        if (out != null) {
                            out.flush();
                        }
                    } catch (IOException ioe) {
                        // dont know what to log if can't flush log file :)
                    }
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException ioe) {
                        // dont know what to log if can't close log file :)
                    }
                }
            } finally {
                // Runs on every exit path of the worker, including a failed open, so the factory
                // is set to NULL_SERVICE once writing stops.
                CalServiceFactory.setCalService(CalServiceFactory.NULL_SERVICE);
            }
        }
    }

    private static final void addEndOfDataMarker(final BlockingQueue<QueueMessage> queue) {
        try {
            queue.put(QUIT_MARKER);
        } catch (Exception e) {
            // ignored
        }
    }

    private static class ShutdownHook extends Thread {

        private ShutdownHook(final FileCalService _srvc) {
            srvc = _srvc;
        }

        final FileCalService srvc;

        @Override
        public void run() {
            addEndOfDataMarker(this.srvc.m_queue);
            // If disconnect already stopped the worker, this extra marker is never read and join
            // returns at once.
            final WorkerThread worker = this.srvc.m_worker;
            if (worker != null) {
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of swallowing it, and the hook then ends
                    // without waiting further.
                    Thread.currentThread().interrupt();
                }
            }
        }

    }
}
