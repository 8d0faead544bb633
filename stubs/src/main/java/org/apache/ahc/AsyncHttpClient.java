/*
 * Stand-in for the unavailable org.apache.ahc (Apache AsyncWeb HTTP client) library, which no
 * registry serves. Only the members that the kernel's non-blocking HTTP client
 * (com.ebay.kernel.service.invocation.client.http.nio) uses are provided; requests are real
 * HTTP/1.1 over java.net sockets.
 */
package org.apache.ahc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.ahc.codec.ChunkedRequestOutputStream;
import org.apache.ahc.codec.HttpRequestMessage;
import org.apache.ahc.codec.HttpResponseMessage;
import org.apache.ahc.codec.ResponseFuture;
import org.apache.ahc.codec.ResponseStream;
import org.apache.ahc.codec.SessionCache;
import org.apache.ahc.proxy.ProxyConfiguration;
import org.apache.ahc.util.NameValuePair;
import org.apache.ahc.util.TimeMonitor;

/**
 * HTTP/1.1 client whose sendRequest returns at once: the request runs on the I/O pool, its
 * time out on the scheduler, and the outcome reaches the request's callback (on the event pool
 * when one is set, else on the thread that ends the request) and its ResponseFuture.
 * Connections are kept for reuse while a SessionCache is set; redirects are followed as the
 * request says; http and https, directly or through a proxy (CONNECT for https).
 */
public class AsyncHttpClient {

    private static final Logger s_logger = Logger.getLogger(AsyncHttpClient.class.getName());
    private static final long CHUNK_POLL_MS = 100;
    private static final int MAX_LINE = 65536;

    private volatile int m_connectionTimeout;
    private volatile int m_connectionRetries = 0;
    private final Executor m_ioThreadPool;
    private final ScheduledExecutorService m_timeoutScheduler;
    private volatile SessionCache m_sessionCache;
    private volatile boolean m_keepAlive;
    private volatile int m_soLinger = -1;
    private volatile int m_receiveBufferSize;
    private volatile int m_sendBufferSize;
    private volatile boolean m_tcpNoDelay;
    private volatile Executor m_eventThreadPool;
    private final List<TimeMonitor> m_monitors = new CopyOnWriteArrayList<TimeMonitor>();
    private final Set<Socket> m_openSockets = ConcurrentHashMap.<Socket>newKeySet();

    /**
     * @param connectionTimeout time in ms to open a connection
     * @param ioThreadPool runs the requests
     * @param timeoutScheduler ends requests that time out
     */
    public AsyncHttpClient(int connectionTimeout, Executor ioThreadPool,
                           ScheduledExecutorService timeoutScheduler) {
        m_connectionTimeout = connectionTimeout;
        m_ioThreadPool = ioThreadPool;
        m_timeoutScheduler = timeoutScheduler;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        m_connectionTimeout = connectionTimeout;
    }

    /**
     * @param retries further attempts to open a connection after a failed one
     */
    public void setConnectionRetries(int retries) {
        m_connectionRetries = retries;
    }

    public SessionCache getSessionCache() {
        return m_sessionCache;
    }

    /**
     * @param cache keeps connections for reuse; null to close each connection after its request
     */
    public void setSessionCache(SessionCache cache) {
        SessionCache old = m_sessionCache;
        m_sessionCache = cache;
        if (old != null && old != cache) {
            old.destroyAll();
        }
    }

    /** SO_KEEPALIVE of new connections. */
    public void setKeepAlive(boolean keepAlive) {
        m_keepAlive = keepAlive;
    }

    /** SO_LINGER in seconds of new connections; negative for off. */
    public void setSoLinger(int soLinger) {
        m_soLinger = soLinger;
    }

    public void setReceiveBufferSize(int size) {
        m_receiveBufferSize = size;
    }

    public void setSendBufferSize(int size) {
        m_sendBufferSize = size;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        m_tcpNoDelay = tcpNoDelay;
    }

    /**
     * @param pool runs the callbacks; null to run them on the thread that ends the request
     */
    public void setEventThreadPool(Executor pool) {
        m_eventThreadPool = pool;
    }

    public void addMonitoringListener(TimeMonitor monitor) {
        if (monitor != null) {
            m_monitors.add(monitor);
        }
    }

    public void removeMonitoringListener(TimeMonitor monitor) {
        if (monitor != null) {
            m_monitors.remove(monitor);
        }
    }

    /**
     * Closes every connection of this client, kept or in use; requests in progress fail.
     */
    public void destroyAll() {
        SessionCache cache = m_sessionCache;
        if (cache != null) {
            cache.destroyAll();
        }
        for (Socket s : m_openSockets) {
            closeQuietly(s);
        }
        m_openSockets.clear();
    }

    /**
     * Sends the request.
     *
     * @param completionQueue gets the future when the request is done; may be null
     * @return the future of the request
     */
    public ResponseFuture sendRequest(HttpRequestMessage message, BlockingQueue<ResponseFuture> completionQueue) {
        ResponseStream stream = message.isStreamResponse() && message.isPullStreamResponse()
            ? new ResponseStream() : null;
        ChunkedRequestOutputStream body = message.isRequestChunked()
            ? new ChunkedRequestOutputStream(message.getChunkSize(), message.getMaxMemoryFootprint()) : null;
        ResponseFuture future = new ResponseFuture(message, completionQueue, stream, body);
        final Exchange exchange = new Exchange(message, future, stream, body);
        future.setCanceller(new Runnable() {
            public void run() {
                exchange.cancel();
            }
        });
        notifyMonitors(TimeMonitor.REQUEST_STARTED, -1);
        if (message.getTimeOut() > 0) {
            exchange.m_timeoutTask = m_timeoutScheduler.schedule(new Runnable() {
                public void run() {
                    exchange.timeout();
                }
            }, message.getTimeOut(), TimeUnit.MILLISECONDS);
        }
        try {
            // In this stub each request holds one I/O pool thread for its whole run, blocking on
            // java.net sockets, unlike the library's client, which is built on Apache MINA and
            // does its I/O without blocking.
            m_ioThreadPool.execute(exchange);
        } catch (RejectedExecutionException e) {
            exchange.fail(e);
        }
        return future;
    }

    private void notifyMonitors(int event, long durationMs) {
        for (TimeMonitor m : m_monitors) {
            m.notifyEvent(event, durationMs);
        }
    }

    private void dispatch(final Runnable event) {
        Runnable safe = new Runnable() {
            public void run() {
                try {
                    event.run();
                } catch (RuntimeException e) {
                    s_logger.log(Level.WARNING, "callback failed", e);
                }
            }
        };
        Executor pool = m_eventThreadPool;
        if (pool != null) {
            try {
                pool.execute(safe);
                return;
            } catch (RejectedExecutionException e) {
                // run it here
            }
        }
        safe.run();
    }

    private void closeQuietly(Socket s) {
        if (s == null) {
            return;
        }
        m_openSockets.remove(s);
        try {
            s.close();
        } catch (IOException ignore) {
            // closing anyway
        }
    }

    private static long millisSince(long startNanos) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
    }

    /**
     * One request, with its redirects, run on the I/O pool.
     */
    private final class Exchange implements Runnable {
        private final HttpRequestMessage m_msg;
        private final ResponseFuture m_future;
        private final ResponseStream m_stream;
        private final ChunkedRequestOutputStream m_body;
        private final AsyncHttpClientCallback m_callback;
        private final long m_start = System.nanoTime();
        private final AtomicBoolean m_ended = new AtomicBoolean(false);
        private volatile Socket m_socket;
        volatile ScheduledFuture<?> m_timeoutTask;

        Exchange(HttpRequestMessage msg, ResponseFuture future, ResponseStream stream,
                 ChunkedRequestOutputStream body) {
            m_msg = msg;
            m_future = future;
            m_stream = stream;
            m_body = body;
            m_callback = msg.getCallback();
        }

        public void run() {
            try {
                HttpResponseMessage response = execute();
                if (response != null) {
                    complete(response);
                }
            } catch (Throwable t) {
                fail(t);
            }
        }

        private boolean end() {
            if (!m_ended.compareAndSet(false, true)) {
                return false;
            }
            ScheduledFuture<?> task = m_timeoutTask;
            if (task != null) {
                task.cancel(false);
            }
            return true;
        }

        private void complete(final HttpResponseMessage response) {
            if (!end()) {
                return;
            }
            notifyMonitors(TimeMonitor.REQUEST_COMPLETED, millisSince(m_start));
            m_future.set(response);
            if (m_callback != null) {
                dispatch(new Runnable() {
                    public void run() {
                        m_callback.onResponse(response);
                    }
                });
            }
        }

        void fail(final Throwable cause) {
            if (!end()) {
                return;
            }
            notifyMonitors(TimeMonitor.REQUEST_FAILED, -1);
            abort(cause);
            m_future.setException(cause);
            if (m_callback != null) {
                dispatch(new Runnable() {
                    public void run() {
                        m_callback.onException(cause);
                    }
                });
            }
        }

        void timeout() {
            if (!end()) {
                return;
            }
            notifyMonitors(TimeMonitor.REQUEST_TIMEOUT, -1);
            SocketTimeoutException cause =
                new SocketTimeoutException("no response within " + m_msg.getTimeOut() + " ms from " + m_msg.getUrl());
            abort(cause);
            m_future.setException(cause);
            if (m_callback != null) {
                dispatch(new Runnable() {
                    public void run() {
                        m_callback.onTimeout();
                    }
                });
            }
        }

        /** The future was cancelled: the request stops, with no callback. */
        void cancel() {
            if (end()) {
                abort(new CancellationException("the request was cancelled"));
            }
        }

        private void abort(Throwable cause) {
            closeQuietly(m_socket);
            if (m_stream != null) {
                m_stream.fail(cause);
            }
            if (m_body != null) {
                m_body.fail(cause);
            }
        }

        private HttpResponseMessage execute() throws IOException, InterruptedException {
            String method = m_msg.getRequestMethod();
            boolean sendBody = true;
            int redirects = 0;
            while (true) {
                boolean mayRedirect = m_msg.isFollowRedirects() && !m_msg.isRequestChunked()
                    && redirects < m_msg.getRedirectionMaxSize();
                HttpResponseMessage response = exchange(m_msg.getUrl(), method, sendBody, mayRedirect);
                if (response == null) {
                    return null;
                }
                if (mayRedirect && isRedirect(response)) {
                    redirects++;
                    int status = response.getStatusCode();
                    m_msg.setUrl(new URL(m_msg.getUrl(), response.getLocation()));
                    if (status == 303 || ((status == 301 || status == 302) && "POST".equals(method))) {
                        method = "GET";
                        sendBody = false;
                    }
                    continue;
                }
                return response;
            }
        }

        /**
         * One request and response on one connection; a kept connection that turns out closed
         * is replaced by a new one.
         *
         * @return the response; null when the request ended meanwhile (time out, cancel)
         */
        private HttpResponseMessage exchange(URL url, String method, boolean sendBody, boolean mayRedirect)
            throws IOException, InterruptedException {
            boolean https = "https".equalsIgnoreCase(url.getProtocol());
            String host = url.getHost();
            int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
            ProxyConfiguration proxy = m_msg.getProxyConfiguration();
            if (proxy != null && !proxy.isProxied(host)) {
                proxy = null;
            }
            String key = (https ? "https://" : "http://") + host + ":" + port
                + (proxy == null ? "" : " via " + proxy.getHost() + ":" + proxy.getPort());

            for (int attempt = 0; ; attempt++) {
                SessionCache cache = m_sessionCache;
                Socket socket = cache != null && attempt == 0 ? cache.take(key) : null;
                boolean reused = socket != null;
                if (reused) {
                    notifyMonitors(TimeMonitor.CONNECTION_REUSED, -1);
                    notifyMonitors(TimeMonitor.CONNECTION_SUCCESSFUL, -1);
                }
                else {
                    socket = connect(host, port, https, proxy);
                }
                m_socket = socket;
                m_openSockets.add(socket);
                if (m_ended.get()) {
                    closeQuietly(socket);
                    return null;
                }
                boolean[] started = new boolean[1];
                try {
                    return exchange(socket, url, method, sendBody, mayRedirect, proxy != null && !https,
                                    proxy, key, started);
                } catch (IOException e) {
                    closeQuietly(socket);
                    if (m_ended.get()) {
                        return null;
                    }
                    if (reused && !started[0]) {
                        continue; // the server closed the kept connection
                    }
                    throw e;
                }
            }
        }

        private HttpResponseMessage exchange(Socket socket, URL url, String method, boolean sendBody,
                                             boolean mayRedirect, boolean absoluteUri,
                                             ProxyConfiguration proxy, String key, boolean[] started)
            throws IOException, InterruptedException {
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            boolean keepAlive = m_sessionCache != null && !"close".equalsIgnoreCase(m_msg.getHeader("Connection"));
            writeRequest(out, url, method, sendBody, absoluteUri, proxy, keepAlive, started);

            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] status;
            List<NameValuePair> headers;
            do {
                String line = readLine(in);
                if (line == null) {
                    throw new EOFException("connection closed before a response from " + url);
                }
                started[0] = true;
                status = parseStatusLine(line);
                headers = readHeaders(in);
            } while (status[1].startsWith("1") && status[1].length() == 3);

            int code = Integer.parseInt(status[1]);
            HttpResponseMessage response = new HttpResponseMessage(code, status[2], headers);
            boolean http10 = "HTTP/1.0".equalsIgnoreCase(status[0]);
            String connection = response.getConnection();
            boolean serverKeepsOpen = http10 ? "keep-alive".equalsIgnoreCase(connection)
                                             : !"close".equalsIgnoreCase(connection);

            boolean followed = mayRedirect && isRedirect(response);
            BodySink sink = followed ? new BodySink(null, null, response)
                : new BodySink(m_stream, m_msg.isStreamResponse() && !m_msg.isPullStreamResponse()
                                         ? m_callback : null, response);
            if (!followed && m_stream != null) {
                m_stream.headersRead(response);
            }
            boolean delimited = readBody(in, method, response, sink);
            if (m_ended.get()) {
                closeQuietly(socket);
                return null;
            }
            sink.end();

            SessionCache cache = m_sessionCache;
            if (keepAlive && serverKeepsOpen && delimited && cache != null) {
                m_openSockets.remove(socket);
                cache.put(key, socket);
            }
            else {
                notifyMonitors(serverKeepsOpen && delimited ? TimeMonitor.CONNECTION_CLOSED
                                                            : TimeMonitor.CONNECTION_CLOSED_BY_SERVER, -1);
                closeQuietly(socket);
                if (m_callback != null) {
                    m_callback.onClosed();
                }
            }
            return response;
        }

        private Socket connect(String host, int port, boolean https, ProxyConfiguration proxy) throws IOException {
            int attempts = Math.max(0, m_connectionRetries) + 1;
            IOException last = null;
            for (int i = 0; i < attempts; i++) {
                if (i > 0) {
                    notifyMonitors(TimeMonitor.CONNECTION_RETRIED, -1);
                }
                notifyMonitors(TimeMonitor.CONNECTION_ATTEMPTED, -1);
                long start = System.nanoTime();
                Socket socket = new Socket();
                m_socket = socket;
                try {
                    applyOptions(socket);
                    String toHost = proxy == null ? host : proxy.getHost();
                    int toPort = proxy == null ? port : proxy.getPort();
                    socket.connect(new InetSocketAddress(toHost, toPort), Math.max(0, m_connectionTimeout));
                    if (https) {
                        if (proxy != null) {
                            tunnel(socket, host, port, proxy);
                        }
                        socket = layerSsl(socket, host, port);
                    }
                    notifyMonitors(TimeMonitor.CONNECTION_SUCCESSFUL, millisSince(start));
                    return socket;
                } catch (IOException e) {
                    closeQuietly(socket);
                    notifyMonitors(TimeMonitor.CONNECTION_FAILED, -1);
                    last = e;
                    if (m_ended.get()) {
                        break;
                    }
                }
            }
            throw last;
        }

        private void applyOptions(Socket socket) throws IOException {
            socket.setKeepAlive(m_keepAlive);
            socket.setTcpNoDelay(m_tcpNoDelay);
            if (m_soLinger >= 0) {
                socket.setSoLinger(true, m_soLinger);
            }
            if (m_receiveBufferSize > 0) {
                socket.setReceiveBufferSize(m_receiveBufferSize);
            }
            if (m_sendBufferSize > 0) {
                socket.setSendBufferSize(m_sendBufferSize);
            }
        }

        private void tunnel(Socket socket, String host, int port, ProxyConfiguration proxy) throws IOException {
            StringBuilder sb = new StringBuilder();
            sb.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.1\r\n");
            sb.append("Host: ").append(host).append(':').append(port).append("\r\n");
            String auth = proxy.getProxyAuthorization();
            if (auth != null) {
                sb.append("Proxy-Authorization: ").append(auth).append("\r\n");
            }
            sb.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // unbuffered, so no byte of the tunnel is read here
            InputStream in = socket.getInputStream();
            String line = readLine(in);
            if (line == null) {
                throw new EOFException("proxy closed the connection");
            }
            String[] status = parseStatusLine(line);
            readHeaders(in);
            if (!"200".equals(status[1])) {
                throw new IOException("proxy refused the tunnel to " + host + ":" + port + ": " + line);
            }
        }

        private Socket layerSsl(Socket socket, String host, int port) throws IOException {
            SSLContext context = m_msg.getSSLContext();
            SSLSocketFactory factory = context != null ? context.getSocketFactory()
                : (SSLSocketFactory) SSLSocketFactory.getDefault();
            SSLSocket ssl = (SSLSocket) factory.createSocket(socket, host, port, true);
            SSLParameters params = ssl.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            m_socket = ssl;
            ssl.startHandshake();
            return ssl;
        }

        private void writeRequest(OutputStream out, URL url, String method, boolean sendBody,
                                  boolean absoluteUri, ProxyConfiguration proxy, boolean keepAlive,
                                  boolean[] started) throws IOException, InterruptedException {
            byte[] body = sendBody ? m_msg.getContent() : null;
            boolean chunked = sendBody && m_body != null;
            String query = encodeParameters(m_msg.getParameters());
            boolean formBody = query.length() > 0 && body == null && !chunked
                && ("POST".equals(method) || "PUT".equals(method));
            String path = url.getFile();
            if (path == null || path.length() == 0) {
                path = "/";
            }
            if (query.length() > 0 && !formBody) {
                path += (path.indexOf('?') < 0 ? "?" : "&") + query;
            }
            if (formBody) {
                body = query.getBytes(StandardCharsets.ISO_8859_1);
            }
            int port = url.getPort();
            String hostHeader = url.getHost() + (port < 0 || port == url.getDefaultPort() ? "" : ":" + port);

            StringBuilder sb = new StringBuilder(256);
            sb.append(method).append(' ')
              .append(absoluteUri ? url.getProtocol() + "://" + hostHeader + path : path)
              .append(" HTTP/1.1\r\n");
            if (m_msg.getHeader("Host") == null) {
                sb.append("Host: ").append(hostHeader).append("\r\n");
            }
            if (m_msg.getUserAgent() != null) {
                sb.append("User-Agent: ").append(m_msg.getUserAgent()).append("\r\n");
            }
            for (NameValuePair h : m_msg.getHeaders()) {
                String name = h.getName();
                if (name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("Transfer-Encoding")
                    || name.equalsIgnoreCase("Connection")) {
                    continue;
                }
                if (!sendBody && name.equalsIgnoreCase("Content-Type")) {
                    continue;
                }
                sb.append(name).append(": ").append(h.getValue() == null ? "" : h.getValue()).append("\r\n");
            }
            if (formBody && m_msg.getHeader("Content-Type") == null) {
                sb.append("Content-Type: application/x-www-form-urlencoded\r\n");
            }
            if (absoluteUri && proxy != null && proxy.getProxyAuthorization() != null) {
                sb.append("Proxy-Authorization: ").append(proxy.getProxyAuthorization()).append("\r\n");
            }
            sb.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n");
            if (chunked) {
                sb.append("Transfer-Encoding: chunked\r\n");
            }
            else if (body != null) {
                sb.append("Content-Length: ").append(body.length).append("\r\n");
            }
            else if ("POST".equals(method) || "PUT".equals(method)) {
                sb.append("Content-Length: 0\r\n");
            }
            sb.append("\r\n");
            out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (chunked) {
                out.flush();
                writeChunks(out, started);
            }
            else if (body != null) {
                out.write(body);
            }
            out.flush();
        }

        private void writeChunks(OutputStream out, boolean[] started) throws IOException, InterruptedException {
            while (true) {
                if (m_ended.get()) {
                    throw new IOException("the request ended before its body was sent");
                }
                byte[] chunk = m_body.pollChunk(CHUNK_POLL_MS);
                if (chunk == null) {
                    continue;
                }
                // a chunk taken from the caller cannot be sent again on another connection
                started[0] = true;
                if (chunk.length == 0) {
                    out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                out.write((Integer.toHexString(chunk.length) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(chunk);
                out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        }

        /**
         * @return true when the body's end was marked (length, chunks, or no body), so the
         * connection can serve another request
         */
        private boolean readBody(InputStream in, String method, HttpResponseMessage response, BodySink sink)
            throws IOException {
            int code = response.getStatusCode();
            if ("HEAD".equals(method) || code == 204 || code == 304) {
                return true;
            }
            byte[] buf = new byte[8192];
            if ("chunked".equalsIgnoreCase(trim(response.getHeader("Transfer-Encoding")))) {
                while (true) {
                    String line = readLine(in);
                    if (line == null) {
                        throw new EOFException("connection closed within a chunked body");
                    }
                    int semi = line.indexOf(';');
                    String hex = (semi < 0 ? line : line.substring(0, semi)).trim();
                    int size;
                    try {
                        size = Integer.parseInt(hex, 16);
                    } catch (NumberFormatException e) {
                        throw new IOException("bad chunk size: " + line);
                    }
                    if (size == 0) {
                        readHeaders(in); // trailers
                        return true;
                    }
                    copy(in, size, buf, sink);
                    if (readLine(in) == null) {
                        throw new EOFException("connection closed within a chunked body");
                    }
                }
            }
            int length = response.getContentLength();
            if (length >= 0) {
                copy(in, length, buf, sink);
                return true;
            }
            int n;
            while ((n = in.read(buf)) > 0) {
                sink.write(buf, n);
            }
            return false;
        }

        private void copy(InputStream in, int length, byte[] buf, BodySink sink) throws IOException {
            int left = length;
            while (left > 0) {
                int n = in.read(buf, 0, Math.min(buf.length, left));
                if (n < 0) {
                    throw new EOFException("connection closed with " + left + " bytes of the body missing");
                }
                sink.write(buf, n);
                left -= n;
            }
        }
    }

    /**
     * Where a body goes: the caller's stream, the callback's onResponseData, the response's
     * content, or nowhere (a redirect that is followed).
     */
    private static final class BodySink {
        private final ResponseStream m_stream;
        private final AsyncHttpClientCallback m_push;
        private final HttpResponseMessage m_response;
        private final ByteArrayOutputStream m_content;

        BodySink(ResponseStream stream, AsyncHttpClientCallback push, HttpResponseMessage response) {
            m_stream = stream;
            m_push = push;
            m_response = response;
            m_content = stream == null && push == null ? new ByteArrayOutputStream() : null;
        }

        void write(byte[] buf, int n) {
            if (m_stream != null) {
                m_stream.offer(buf, 0, n);
            }
            else if (m_push != null) {
                byte[] part = new byte[n];
                System.arraycopy(buf, 0, part, 0, n);
                m_push.onResponseData(part, m_response);
            }
            else {
                m_content.write(buf, 0, n);
            }
        }

        void end() {
            if (m_stream != null) {
                m_stream.end();
            }
            else if (m_content != null) {
                m_response.setContent(m_content.toByteArray());
            }
        }
    }

    private static boolean isRedirect(HttpResponseMessage response) {
        int code = response.getStatusCode();
        return (code == 301 || code == 302 || code == 303 || code == 307 || code == 308)
            && response.getLocation() != null;
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    private static String encodeParameters(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
              .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * @return { version, code, reason }
     */
    private static String[] parseStatusLine(String line) throws IOException {
        String[] parts = line.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/") || parts[1].length() != 3) {
            throw new IOException("not an HTTP status line: " + line);
        }
        try {
            Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new IOException("not an HTTP status line: " + line);
        }
        return new String[] { parts[0], parts[1], parts.length > 2 ? parts[2] : "" };
    }

    private static List<NameValuePair> readHeaders(InputStream in) throws IOException {
        List<NameValuePair> headers = new ArrayList<NameValuePair>();
        while (true) {
            String line = readLine(in);
            if (line == null) {
                throw new EOFException("connection closed within the headers");
            }
            if (line.length() == 0) {
                return headers;
            }
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && !headers.isEmpty()) {
                NameValuePair last = headers.remove(headers.size() - 1);
                headers.add(new NameValuePair(last.getName(), last.getValue() + " " + line.trim()));
                continue;
            }
            int colon = line.indexOf(':');
            if (colon <= 0) {
                throw new IOException("bad header line: " + line);
            }
            headers.add(new NameValuePair(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
        }
    }

    /**
     * @return the line without its CRLF (or LF); null at the end of the stream before any byte
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(80);
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                byte[] bytes = line.toByteArray();
                int len = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, len, StandardCharsets.ISO_8859_1);
            }
            line.write(b);
            if (line.size() > MAX_LINE) {
                throw new IOException("line longer than " + MAX_LINE + " bytes");
            }
        }
        if (line.size() == 0) {
            return null;
        }
        throw new EOFException("connection closed within a line");
    }
}
