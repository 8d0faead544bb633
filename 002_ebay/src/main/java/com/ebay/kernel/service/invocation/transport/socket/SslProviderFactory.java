package com.ebay.kernel.service.invocation.transport.socket;

import com.ebay.kernel.message.Message;
import com.ebay.kernel.service.invocation.SocketConfig;
import com.ebay.kernel.service.invocation.transport.MessageId;
import com.ebay.kernel.util.ObjectFactory;
import com.ebay.kernel.util.ObjectFactoryException;

import java.lang.reflect.InvocationTargetException;

/**
 * This is a simple factory implementation that supports 
 * building of socket SSL providers.
 */
public class SslProviderFactory extends ObjectFactory
{
   private static SslProviderFactory s_instance = null;

   /**
    * This method will return the singleton.
    * @return SslProviderFactory  The singleton object factory.
    */
   public static SslProviderFactory getInstance() 
   {
      if (null == s_instance) s_instance = new SslProviderFactory();
      return s_instance;
   }       
   
   /**
    * Provider classes need a public-facing constructor that takes a single SocketConfig, matching
    * argValues below.
    */
   private static final Class[] _argTypes = { SocketConfig.class };

   /**
    * Build the SSL Provider instance.
    * @param sslProviderClassName  the class name of the SSL Provider
    * @param socketConfig  socket config object
    * @return SslWrapper  the instance of SslWrapper object.
    */
   public SslWrapper create( String sslProviderClassName, SocketConfig socketConfig ) 
   {
      try
      {
         Object[] argValues = new Object[] { socketConfig }; 
         return (SslWrapper)create( sslProviderClassName, _argTypes, argValues );
      } 
      catch (ObjectFactoryException e)
      {
         Message msg = new Message(MessageId.SSL_PROVIDER_CREATE_ERROR,
                                   new String[] { sslProviderClassName });
         Throwable cause = e.getCause();
         // When the constructor itself threw, the reflection wrapper is removed, so the
         // SslProviderException carries the provider's own exception as its cause.
         if (cause instanceof InvocationTargetException)
         {
            throw new SslProviderException( msg, ((InvocationTargetException)cause).getTargetException() );
         }
         else
         {
            // Any other failure passes the ObjectFactoryException's cause through unchanged.
            throw new SslProviderException( msg, cause ); 
         }
      }
   }
}
