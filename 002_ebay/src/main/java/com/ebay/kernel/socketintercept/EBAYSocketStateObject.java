package com.ebay.kernel.socketintercept;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The SocketImpl fields of an {@link EBaySocketImpl} and of the PlainSocketImpl it delegates
 * to, saved before a delegated call so that changes made by the call can be logged.
 */
class EBAYSocketStateObject
{
    /** Which of the two states a value belongs to. */
    enum StateChange { THIS_ONLY, PSI_ONLY }

    /** The fields of the EBaySocketImpl itself. */
    final SocketImplState thisobj = new SocketImplState();
    /** The fields of the delegated PlainSocketImpl. */
    final SocketImplState plainSocketImplobj = new SocketImplState();

    /**
     * Overwrites all six fields of the chosen state together.
     */
    void setObj(StateChange target, Socket socket, ServerSocket serverSocket, FileDescriptor fd,
                InetAddress address, int localport, int port)
    {
        // Any target but PSI_ONLY, THIS_ONLY included, writes the state of this object.
        SocketImplState state = target == StateChange.PSI_ONLY ? plainSocketImplobj : thisobj;
        state.SocketField = socket;
        state.ServerSocketField = serverSocket;
        state.FdField = fd;
        state.AddressField = address;
        state.LocalportField = localport;
        state.PortField = port;
    }
}
