/*
 * Holds a snapshot of a socket's state (its client or server socket, file descriptor, address and
 * ports) and turns it into one diagnostic line. The fields are package-private and start unset, so
 * other code in this package fills them in. toString then reads each one in turn and writes a
 * fixed label for any that are missing.
 */
package com.ebay.kernel.socketintercept;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketImplState
{
    Socket         SocketField         = null;
    ServerSocket   ServerSocketField   = null;
    FileDescriptor FdField             = null;
    InetAddress    AddressField        = null;
    /**
     * Both ports start at -1, and that -1 is printed as is until another value is assigned.
     */
    int            LocalportField      = -1;
    int            PortField           = -1;

    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        // If any exception is thrown inside this block, building stops and the catch below returns
        // the text appended so far.
        try
        {
            String hostaddr = "SI_ERROR_NOT_SET";
            
            if (SocketField != null)
            {
                if (SocketField.getInetAddress() != null)
                {
                    try
                    {
                        // If the address lookup fails, the placeholder is used instead, so the
                        // port and local port still print.
                        hostaddr = SocketField.getInetAddress().getHostAddress();
                    }
                    catch (Exception e)
                    {
                        hostaddr = "SI_ERROR_NOT_SET";
                    }
                }

                sb.append("SocketField (port=").append( SocketField.getPort() ).append(",")
                     .append("LocalPort=").append( SocketField.getLocalPort() ).append(",")
                     .append("HostAddress=").append( hostaddr ).append(")");
            }
            else
            {
                sb.append("SocketField=null,");
            }
            
            if (ServerSocketField != null)
            {
                if (ServerSocketField.getInetAddress() != null)
                {
                    try
                    {
                        hostaddr = ServerSocketField.getInetAddress().getHostAddress();
                    }
                    catch (Exception e)
                    {
                        hostaddr = "SI_ERROR_NOT_SET";
                    }
                }

                // Server sockets report their local socket address instead of a remote port.
                sb.append("ServerSocketField (LocalSocketAddress=").append( ServerSocketField.getLocalSocketAddress() ).append(",")
                     .append("LocalPort=").append( ServerSocketField.getLocalPort() ).append(",")
                     .append("HostAddress=").append( hostaddr ).append(")");
            }
            else
            {
                sb.append("ServerSocketField=null,");
            }
           
            // The file descriptor and address use their own toString, and a null one appends the
            // text "null".
            sb.append("FdField=").append(FdField).append(",");
            sb.append("AddressField=").append(AddressField).append(",");
            sb.append("LocalportField=").append(LocalportField).append(",");
            sb.append("PortField=").append(PortField);
        
        }
        catch (Exception e)
        {
            // best effort, return what was built so far
        }
        
        return sb.toString();
    }
}
