/*
 * Singleton SocketImplFactory, created in a static initialiser, whose createSocketImpl returns a
 * new EBayServerSocketImpl on every call; the private constructor leaves getInstance as the only
 * access.
 */
package com.ebay.kernel.socketintercept;

import java.net.SocketImpl;
import java.net.SocketImplFactory;

public class EBayServerSocketImplFactory implements SocketImplFactory
{

    static EBayServerSocketImplFactory s_factory = null;

    static {
        s_factory = new EBayServerSocketImplFactory();
    }

   private EBayServerSocketImplFactory()
   {
   }

   public static EBayServerSocketImplFactory getInstance()
   {
       return s_factory;
   }

    public SocketImpl createSocketImpl() 
    {
        EBayServerSocketImpl essi = new EBayServerSocketImpl();
        return essi;
    }
}
