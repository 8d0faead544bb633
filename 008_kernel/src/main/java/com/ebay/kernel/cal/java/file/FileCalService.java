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

/**
 * CAL service implementation that writes the logs to a file
 * 
 */

public class FileCalService implements ICalService
{

    /**
     * Pairs a message with the id of the thread that produced it, captured on the caller's thread
     * because encoding happens later on the worker thread.
     */
    static class QueueMessage
    {
        final ICalMessage m_message;
        final int m_threadId;

        public QueueMessage(ICalMessage _message, int _threadId)
        {
            m_message = _message;
            m_threadId = _threadId;
        }
    }

    // QueueMessage_Object, which marks end of queue
    private static final QueueMessage QUIT_MARKER = new QueueMessage(null, -1);

    private ICalMessage m_headerMessage = null; // Header message per instance
    private WorkerThread m_worker = null; // thread which writes the data to
                                            // file

    private BlockingQueue<QueueMessage> m_queue = new LinkedBlockingQueue<QueueMessage>();

    private String m_fileName = null;
    private final CalClientConfigBean m_configBean;

    private final ThreadLocal<FileCalThreadState> m_fileCalThreadState = new ThreadLocal<FileCalThreadState>() {
        @Override
		protected FileCalThreadState initialValue() {
            return new FileCalThreadState();
        }
    };

    public FileCalService(final CalClientConfigBean configBean)
    {
        if (configBean == null) {
            throw new BaseRuntimeException("invalid parameter, configbean can't be null");
        }

        m_configBean = configBean;
        init();
        startWorker();
    }

    /**
     * Constructor
     * 
     * @param configBean
     * @param _fileLocation
     *            location whose path is prefixed to the generated file name,
     *            for example: 'file:/tmp/logs/'
     */
    public FileCalService(final CalClientConfigBean configBean,
            final URI _fileLocation)
    {
        // The worker is started only once m_fileName has its path prefix; starting it in init()
        // (through this(configBean)) let it open the file under the bare default name.
        if (configBean == null) {
            throw new BaseRuntimeException("invalid parameter, configbean can't be null");
        }

        m_configBean = configBean;
        init();

        if (_fileLocation == null) {
            throw new BaseRuntimeException("invalid parameter, fileLocation can't be null");
        }

        if (_fileLocation.getScheme() == null
                || !_fileLocation.getScheme().startsWith("file")) {
            throw new BaseRuntimeException( "fileLocation is "
                    + _fileLocation
                    + " doesn't seem to be of scheme 'file' type");
        }

        // The URI path is prefixed as is, so it needs its own trailing separator, e.g.
        // "file:/tmp/logs/" gives "/tmp/logs/eb-sql-log_...".
        StringBuilder sb = new StringBuilder(String.valueOf(_fileLocation.getPath()));
        sb.append(m_fileName);

        // Prefix the auto generated file name with the given path
        this.m_fileName = sb.toString();
        startWorker();
    }

    @Override
	public void disconnect()
    {
        // Marks the end of queue, so that queue reader(worker thread),
        // will finish writting remaining objects to file and closes the file
        addEndOfDataMarker(m_queue);
    }

    @Override
	public int getCalThreadId()
    {
        return (int) m_fileCalThreadState.get().getThreadId();
    }

    @Override
	public ICalHighResTimer getTimer()
    {
        return JavaHighResTimer.getInstance();
    }

    @Override
	public long hashSqlStatement(final String _sql)
    {
        byte[] sqlBytes = CalEncoder.encodeSqlBytes(_sql);
        final long sqlId = CalFnvHash.fnv32HashCode(sqlBytes);

        // The following code(addSqlStatement and if) should not re-ordered
        boolean isAdded = m_fileCalThreadState.get().addSqlId(sqlId, sqlBytes);
        if (!isAdded) {
            return sqlId; // Not new sql (no need to write)
        }

        // sql statement not written
        ICalMessage calMsg = CalEncoder.buildSqlData2(_sql, sqlId);
        write(calMsg);

        return sqlId;
    }

    /**
     * Init method doing following
     * 
     * 1. Reset the data, so that it will be loaded while writting the first
     * data 2. Generates the default file name 3. Registers shutdown hook
     * with VM (the constructors start the worker thread afterwards)
     */
    private void init()
    {
        resetHeaderData();

        // Generate the filename in the format (eb-sql-log_MM-dd-yyyy_HH-mm-ss_0x0.0.0.mul)
        final Date d = new Date(m_configBean.getStartTime());
        DateFormat df = new SimpleDateFormat("MM-dd-yyyy_HH-mm-ss");
        m_fileName = "eb-sql-log_" + df.format(d) + "_0x0.0.0.mul"; // default

        // Add shut down hook
        ShutdownHook hook = new ShutdownHook(this);
        // The hook queues the quit marker and waits for the worker thread, which flushes the
        // remaining data.
        Runtime.getRuntime().addShutdownHook(hook);

        // Builds the header eagerly so the first write does not pay for it.
        getHeaderMessage();
    }

    /**
     * Creates and starts the worker thread (responsible for writting data to file)
     */
    private void startWorker()
    {
        m_worker = new WorkerThread(this);
        m_worker.start();
    }

    /**
     * Returns the header message, building it only if it doesn't exist yet
     */
    private synchronized ICalMessage getHeaderMessage()
    {
        if (m_headerMessage == null) {
            String s = CalEncoder
                    .buildHeaderString(m_configBean.getPoolname(), m_configBean
                            .getMachineName(),
                            ServerContext.getHostAddress(),
                            m_configBean.getEnvironment(), m_configBean
                                    .getCodeBuildLabel(), m_configBean
                                    .getXslBuildLabel(), m_configBean
                                    .getStartTime());

            m_headerMessage = new StringMessage(s);
        }

        return m_headerMessage;
    }

    /**
     * Resets any header data, which needs to be written again to the file.
     */
    private synchronized void resetHeaderData()
    {
        // Resets the header, so that it will be built again with new data
        m_headerMessage = null;
    }

    @Override
	public boolean isLoaded()
    {
        return true;
    }

    @Override
	public void updateXslLabel(String xslVersion)
    {
        m_configBean.setXslBuildLabel(xslVersion);

        // Loads the header data again
        resetHeaderData();
    }

    /**
     * Queues the message for writing to the cal file, preceded by the header
     * when the current thread still needs it.
     */
    @Override
	public boolean write(ICalMessage _message)
    {
        if (_message == null) {
            // Null is ignored but still reported as success, unlike RawCalClient which returns
            // false.
            return true; // indicate success
        }
        writeNormalized(_message);

        return true;
    }

    private void writeNormalized(final ICalMessage _message)
    {
        // The header is queued just before the message from the same thread, so a reader of the
        // file sees it ahead of that thread's data.
        if (m_fileCalThreadState.get().shouldSendHeader()) {
            writeActual(getHeaderMessage()); // header
        }

        writeActual(_message);
    }

    private void writeActual(final ICalMessage integratedMessage)
    {
        QueueMessage queueMsg = new QueueMessage(integratedMessage,
                getCalThreadId());

        try {
            // put on an unbounded LinkedBlockingQueue does not block for space; the queue grows
            // without limit if the worker falls behind.
            m_queue.put(queueMsg);
        } catch (Exception _e) { // not expected to occur
            logError(_e);
        }
    }

    protected void logError(final Throwable _e)
    {
        InternalCalLogger.log("Error writing CAL data :", _e.toString());
    }

    /**
     * Worker thread, which writes data to file
     * 
     */
    private static class WorkerThread extends Thread
    {

        final FileCalService m_fileService;

        private WorkerThread(FileCalService _service)
        {
            // Thread named after the class, so it shows up clearly in thread dumps.
            super(WorkerThread.class.getName());
            m_fileService = _service;
        }

        @Override
		public void run()
        {
            File file = null;
            OutputStream out = null;
            long lastFlushTime = 0;
            try {
                try {
                    file = new File(m_fileService.m_fileName);
                    FileOutputStream fos = new FileOutputStream(file);
                    out = new BufferedOutputStream(fos, BUFFER_SIZE);
                } catch (IOException ioe) {
                    InternalCalLogger
                            .log("Could not open " + file.getAbsolutePath()
                                    + " " + ioe);
                    // If the file cannot be opened the thread exits and the finally block switches
                    // CAL to NULL_SERVICE, while writers keep filling the queue.
                    return;
                }

                for (;;) {
                    try {

                        QueueMessage qMsg = m_fileService.m_queue.take();
                        if (qMsg == QUIT_MARKER) {
                            // Marker to end worker thread
                            InternalCalLogger.log("Ending FileCalService");
                            break;
                        }

                        ByteBuffer byteBufer = CalEncoder.buildMessage(qMsg.m_message, qMsg.m_threadId, m_fileService.m_configBean.getStartTime());
                        // Writes only position..limit of the backing array, so the buffer must be
                        // array-backed.
                        out.write(byteBufer.array(), byteBufer.position(), byteBufer.limit() - byteBufer.position());
                        
                        long currTime = System.currentTimeMillis(); 
                        // Flushes at most once every 30 seconds; data written in between may only
                        // be in the 8KB buffer and is lost if the process dies abruptly.
                        if ( ( currTime - lastFlushTime ) > 30000) {
                        	out.flush();
                        	lastFlushTime = currTime;
                        }
                    }
                    catch (InterruptedException e1) {
                        throw new RuntimeException(e1);
                    }
                    catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
                
            }
            finally
            {
                try {
                    if (out != null) {
                    	// Flushing and closing separately means a flush failure does not prevent
                    	// the close from being attempted.
                    	out.flush();
                    }
                }
                catch (IOException e) {
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                }
                catch (IOException e) {
                }
                // Once the writer stops, the global CAL service is replaced so later writes are
                // not queued to a dead consumer.
                CalServiceFactory.setCalService(CalServiceFactory.NULL_SERVICE);
            }
        }

        // 8KB buffer size
        static final int BUFFER_SIZE = 8192;

    }

    private static final void addEndOfDataMarker(
            BlockingQueue<QueueMessage> _queue)
    {

        try {
            // Either disconnect or the shutdown hook may queue this marker; the worker stops at
            // the first one and ignores anything queued after it.
            _queue.put(QUIT_MARKER);
        } catch (Exception e) {
            // Ignore the exception
            // User will wait for the completion of Queue reader if interrupted
            // here
        }
    }

    private static class ShutdownHook extends Thread
    {
        final FileCalService srvc;

        private ShutdownHook(FileCalService _srvc)
        {
            srvc = _srvc;
        }

        @Override
		public void run()
        {
            addEndOfDataMarker(srvc.m_queue);
            WorkerThread worker = srvc.m_worker;
            if (worker != null) {
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

}
