package com.ebay.kernel.socketintercept;

/**
 * The SocketImpl of server sockets made by {@link EBayServerSocketImplFactory}: an
 * {@link EBaySocketImpl} that delegates to a PlainSocketImpl like client sockets do.
 */
class EBayServerSocketImpl extends EBaySocketImpl
{
    /**
     * Behaves exactly like EBaySocketImpl; it only adds a type of its own.
     */
    EBayServerSocketImpl()
    {
        super();
    }
}
