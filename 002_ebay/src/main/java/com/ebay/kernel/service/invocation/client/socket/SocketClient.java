package com.ebay.kernel.service.invocation.client.socket;

import com.ebay.kernel.service.invocation.ConnectionConfig;
import com.ebay.kernel.service.invocation.ProxyConfig;
import com.ebay.kernel.service.invocation.SvcInvocationConfig;
import com.ebay.kernel.service.invocation.actionmanager.RemoteSvcInvocationActionManager;
import com.ebay.kernel.service.invocation.client.exception.ConnectionException;
import com.ebay.kernel.service.invocation.client.exception.ConnectionTimeoutException;
import com.ebay.kernel.service.invocation.transport.MaxActiveThreadExceededException;
import com.ebay.kernel.service.invocation.transport.socket.SocketConnectException;
import com.ebay.kernel.service.invocation.transport.socket.SocketConnectTimeoutException;
import com.ebay.kernel.service.invocation.transport.socket.SocketConnector;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Hands out the connections of one service: a kept-alive idle connection to the same
 * host and port when one may be reused, else a new one opened by a {@link SocketConnector} with
 * the service's connection and socket settings.
 */
public class SocketClient
{
    private final SocketConnector m_connector;

    /** Idle kept-alive connections by host:port:scheme, the most recently used last. */
    private final Map<String, LinkedList<SocketWrapper>> m_idle = new HashMap<String, LinkedList<SocketWrapper>>();

    /**
     * @param actionMgr the service's action manager; calls are registered by the client itself
     */
    public SocketClient(SvcInvocationConfig svcConfig, RemoteSvcInvocationActionManager actionMgr)
    {
        ConnectionConfig connectConfig = svcConfig.getConnectionConfig();
        // Falls back to a newly created connection config when the service has none set.
        if (connectConfig == null)
        {
            connectConfig = svcConfig.createConnectionConfig();
        }
        m_connector = new SocketConnector(connectConfig, svcConfig.getSocketConfig());
    }

    /**
     * @param proxyConfig the proxy to connect through; null for a direct connection
     * @param keepAlive true to reuse an idle kept-alive connection when there is one
     * @throws ConnectionTimeoutException if connecting timed out
     * @throws ConnectionException if connecting failed
     */
    public SocketWrapper getSocket(String host, int port, boolean secure, ProxyConfig proxyConfig,
                                   boolean keepAlive) throws ConnectionException
    {
        // Host is lower-cased so case variants share connections: "HOST", 443, secure, no proxy
        // gives "host:443:s"; with a proxy, "host:443:s:p".
        String key = host.toLowerCase() + ":" + port + (secure ? ":s" : "") + (proxyConfig != null ? ":p" : "");
        // Proxied connections are never taken from the idle pool, and socketUsageDone closes them
        // instead of pooling them.
        if (keepAlive && proxyConfig == null)
        {
            SocketWrapper wrapper = takeIdle(key);
            if (wrapper != null)
            {
                // startUse clears keep-alive, so the caller must set it again during this use to
                // get the connection pooled.
                wrapper.startUse();
                return wrapper;
            }
        }

        Socket socket;
        try
        {
            // Timeouts stay apart from other connect failures; a full thread limit counts as a
            // connection failure.
            socket = m_connector.getSocket(host, port, null, 0, secure, proxyConfig);
        }
        catch (SocketConnectTimeoutException e)
        {
            throw new ConnectionTimeoutException(e.getMessage(), e);
        }
        catch (SocketConnectException e)
        {
            throw new ConnectionException(e.getMessage(), e);
        }
        catch (MaxActiveThreadExceededException e)
        {
            throw new ConnectionException(e.getMessage(), e);
        }

        // Opening the buffered streams can fail; the socket is then closed here so it does not
        // leak.
        try
        {
            SocketWrapper wrapper = new SocketWrapper(socket, key);
            wrapper.startUse();
            return wrapper;
        }
        catch (IOException e)
        {
            try
            {
                socket.close();
            }
            catch (IOException ignore)
            {
                // the connection is unusable anyway
            }
            throw new ConnectionException("Cannot open streams of connection to " + host + ":" + port, e);
        }
    }

    /**
     * Takes back a connection after a call: it is kept for reuse when the call left it kept
     * alive and it may still be used, else it is closed.
     */
    public void socketUsageDone(String host, int port, SocketWrapper wrapper)
    {
        // endUse comes first so the idle time counts from now when isReusable checks it.
        wrapper.endUse();
        // Kept only when this use set keep-alive, the socket is open, it is under its use limit
        // and idle timeout, and it is not proxied.
        if (!wrapper.isKeepAlive() || !wrapper.isReusable() || wrapper.getKey().endsWith(":p"))
        {
            wrapper.close();
            return;
        }
        // HashMap and LinkedList are not thread-safe; every access goes through this lock.
        synchronized (m_idle)
        {
            LinkedList<SocketWrapper> list = m_idle.get(wrapper.getKey());
            if (list == null)
            {
                list = new LinkedList<SocketWrapper>();
                m_idle.put(wrapper.getKey(), list);
            }
            // Added at the end, where takeIdle takes from, so the most recently returned
            // connection is reused first.
            list.addLast(wrapper);
        }
    }

    /**
     * Returns the most recently returned reusable idle connection for the key, or null.
     */
    private SocketWrapper takeIdle(String key)
    {
        synchronized (m_idle)
        {
            LinkedList<SocketWrapper> list = m_idle.get(key);
            // Connections no longer reusable are closed and dropped on the way; an emptied list
            // stays in the map.
            while (list != null && !list.isEmpty())
            {
                SocketWrapper wrapper = list.removeLast();
                if (wrapper.isReusable())
                {
                    return wrapper;
                }
                wrapper.close();
            }
        }
        return null;
    }
}
