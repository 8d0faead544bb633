package com.ebay.kernel.socketintercept;

import com.ebay.jni.socketinterceptor.NativeJNISocketInterceptor;
import com.ebay.kernel.logger.LogLevel;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * This class implements the SocketImplFactory interface. It provides <code>EBaySocketImpl</code>
 * objects and keeps track of the created sockets, grouped by association key.
 * </p>
 * <p>
 * Installed at JVM level through <code>Socket.setSocketImplFactory</code>.
 * </p>
 */
public class EBaySocketImplFactory implements SocketImplFactory 
{ 
	
	/**
	 * Single instance handed to Socket.setSocketImplFactory by initialize(); the constructor is
	 * private, so this is the only one.
	 */
	private static EBaySocketImplFactory factory = new EBaySocketImplFactory();

    /**
     * Default true; read once per socket in createSocketImpl, so a change affects only sockets
     * created afterwards.
     */
    private static volatile boolean nativeWriteTimeout = true;

    /**
     * Maps association key to a synchronized WeakHashMap used as a set of sockets, with null
     * values; every compound update locks on this map itself.
     */
    @SuppressWarnings("ConstantName")
	private static final Map< Object, Map<EBaySocketImpl,Object> > socket_list = 
	            new ConcurrentHashMap< Object, Map<EBaySocketImpl,Object> >();
	
	private static boolean s_factoryActive = false;		
	/**
	 * Created lazily and kept for reuse, so each check reflects on one Socket instance rather than
	 * allocating a new one.
	 */
	private static Socket  s_testActive    = null;//probe socket used to read the installed factory
	static Object lockFactory = new Object();
	
	static volatile int s_count_psi_sockets = 0;	//statistics gathering
	
	private static boolean s_inService = false;

    private EBaySocketImplFactory() {

	}
	
	/**
	 * tests if a factory is installed
	 * 
	 * @param checkEbayFactory - if a test must look for the specific EBayFactory 
	 * @return true if a factory is already installed
	 */
	public static boolean isFactoryInstalled(boolean checkEbayFactory)
	{
		Field fld = null;
		final Class<Socket> siClass = Socket.class; 
		boolean ret = false;
		
		// Fast path when checking for this factory: once initialize() succeeded, no reflection is
		// needed.
		if (checkEbayFactory && s_factoryActive) {
			return(true);
			
		}
		
	    try {
	    	if (s_testActive == null) {
	    		s_testActive = new Socket();
			}
			
			// Reads the private static field Socket.factory by reflection; setAccessible can throw
			// on runtimes that block access, and then the catch leaves ret false.
			fld = siClass.getDeclaredField("factory");
		    fld.setAccessible(true);
		    Object factory = fld.get(s_testActive);
		    if (checkEbayFactory && factory instanceof EBaySocketImplFactory) {
		    	ret = true;
			}
		    else {
		    	// Without the specific check, any installed factory counts, including one of
		    	// another type.
		    	ret = factory != null;
		    }
			
		}
		catch(Exception e) {
			if (SocketInterceptor.isVerbose()) {
				SocketInterceptor.debug("EBaySocketImplFactory().isFactoryInstalled, error=" +
						e.getMessage());
			}
		}		
		return(ret);
	}
	
    /**
     * install the factory as the JVM-wide socket implementation factory.
     * 
     * <br>
     * Note: this method should only be called once - cannot be reversed once installed.
     * 
     */
    public synchronized static void initialize() {
    	// Remembers the flag so a failed install does not clear an earlier successful one.
    	final boolean current_active = s_factoryActive;
    	// Socket.setSocketImplFactory can succeed only once per JVM, so an existing install of
    	// this factory ends here with a warning.
    	if (isFactoryInstalled(true)) {
    		SocketInterceptor.warn("1. EBaySocketImplFactory(), " +
    		"SocketException in EBaySocketImplFactory() - socketFactory already installed?: ");
    		return;
		}
    	
		try {
			// getFactory() also sets the in-service flag, even when the install below then fails.
			Socket.setSocketImplFactory(EBaySocketImplFactory.getFactory());
			s_factoryActive = true;
		} catch (SocketException se) {
			if (!current_active) {
				s_factoryActive = false;
			}
			SocketInterceptor.warn(se, "2. EBaySocketImplFactory(),"+
				"SocketException in EBaySocketImplFactory() - socketFactory already installed?: ");
		} catch (IOException e) {
			SocketInterceptor.error(e);
			s_factoryActive = false;
		}
		if (SocketInterceptor.isVerbose()) {
			SocketInterceptor.debug("EBaySocketImplFactory() s_factoryActive="+s_factoryActive);
		}
		
	}
    
    /**
     * set the in-service flag of the factory
     * @param s
     */
    public static void setInService(boolean s) {
    	s_inService = s;
    }

    /**
     * return the factory object for the JVM, marking it in service
     * 
     */
    public static EBaySocketImplFactory getFactory() {
    	setInService(true);
        return( factory );
    }

    /**
     * removes a socket from association
     * @param si
     */
    public static void removeAssociatedSocket(EBaySocketImpl si) {
    	//recalc based on keys(thread contexts)
    	cleanupAssociatedSocket(si);
		
	}	

    /**
     * close all associated sockets and clear the association list
     */
	public static void closeAllSockets() {
		synchronized (socket_list) {
			final Set setKeys = socket_list.keySet();
			boolean remove = false;
			// remove=false keeps closeAssociatedSockets from removing entries during this keySet
			// iteration; all keys are removed afterwards from an array copy.
			for (Object associationKey : setKeys) {
				closeAssociatedSockets(associationKey, false, remove);
			}
			Object[] itr = setKeys.toArray();
		    for (Object key : itr) {
		        socket_list.remove(key);
		    }
		}		
	}
	
	/**
	 * associates the socket with the association key of its context, or with its own id when
	 * the context has no key yet
	 * 
	 * @param socketImpl
	 */
    public static void associateSocket(EBaySocketImpl socketImpl) {
		final SocketThreadContext socketThreadContext = socketImpl.context;
		String associationKey = null;
		String altAssociationKey = null;
		if (socketThreadContext != null) {
			associationKey = socketThreadContext.getAssociationKey();
		}
		// The socket's own id is always computed; it is the fallback key and also lets an entry
		// stored under the id be found again.
		altAssociationKey = EBaySocketImpl.generateId(socketImpl);
    	synchronized (socket_list) {
    		Map associatedSockets = socket_list.get(altAssociationKey);
    		// A socket first stored under its own id and now seen with a context key is moved: the
    		// entry under the id is dropped.
    		if ((associatedSockets != null) && (associationKey != null)) {
				//existing socket, new connection - replace map
				if (SocketInterceptor.isVerbose()) {
					SocketInterceptor.debug("Removing old set, based on altAssociationKey="
							+ altAssociationKey );
				}
				socket_list.remove(altAssociationKey);				
			}
			if (associationKey == null) {//no key in context, assoc key must be altkey
				associationKey = altAssociationKey;	
			}
			associatedSockets = socket_list.get(associationKey);
			if (associatedSockets == null) {
				//weak map so that GC'd sockets drop out
				associatedSockets = Collections.synchronizedMap(new WeakHashMap()); 
			    socket_list.put(associationKey, associatedSockets);			
			}
			associatedSockets.put(socketImpl, null);
			if (associationKey == null) {
				if (SocketInterceptor.isVerbose()) {
					SocketInterceptor.debug("associationKey==null");
				}
			}
			if (socketThreadContext != null) {
				// Writes the chosen key back, so later sockets of the same context join the same
				// set.
				socketThreadContext.setAssociationKey(associationKey);
			}			
		}
		// Runs on every association, so sets emptied by GC are purged lazily.
		cleanupAssociatedSockets();
	}

	/**
	 * cleanup sockets, purging any sockets that have been GC'd and purging any keys who have no
	 * sockets in set.
	 */
    private static void cleanupAssociatedSockets() {
    	cleanupAssociatedSocket(null);
	}


	private static void cleanupAssociatedSocket(EBaySocketImpl si) {
    	synchronized (socket_list) {
			Set Keys = new HashSet();
			if (si != null) {
				if (si.context != null ) {
					final String key = si.context.getAssociationKey();
					if (key != null) {
						Keys.add(key);                                                              
					}
				}
			}
			else {//process all sockets
				// Uses the live key view, so itr.remove() below deletes the key from socket_list
				// itself.
				Keys = socket_list.keySet(); 
			}
			
			Iterator itr = Keys.iterator();
			StringBuilder sbKeys = new StringBuilder();
			Set<EBaySocketImpl> socketsInSet = null;
            // With a given socket, only its context key is visited; without a context or key
            // nothing is done.
            while (itr != null && itr.hasNext() ) {
            	final Object key = itr.next();
            	socketsInSet = getAssociatedSocketsByKey(key);
            	if (socketsInSet == null) {//key no longer in the list
            		continue;
            	}
            	if (si != null && socketsInSet.contains(si)) {
            		socketsInSet.remove(si);
            	}
            	final int siz = socketsInSet.size();
            	if (SocketInterceptor.getLogger().isLogEnabled(LogLevel.FINER)) {
            		sbKeys.append(key);            	
	            	sbKeys.append("("+siz+"),");
            	}
            	// Empty sets are removed, so a key present in socket_list normally has at least
            	// one socket, though GC can empty a set between passes.
            	if (siz == 0) {//purge empty set
					itr.remove();
				}
            	
            }
            if (SocketInterceptor.getLogger().isDebugEnabled()) {
	            if (sbKeys.toString().length() > 0) {
	            	sbKeys.deleteCharAt(sbKeys.toString().length()-1);//remove last comma
	           	}
	            if (SocketInterceptor.getLogger().isLogEnabled(LogLevel.FINER)) {
	            	SocketInterceptor.finer("{"+sbKeys+"}");
				}
            }
            		
		}
	}		

	/**
	 * @return all associated sockets over all keys
	 */
    public static Set<EBaySocketImpl> getAllAssociatedSockets() {
		HashSet results = new HashSet();
		synchronized (socket_list) {
			final Set setKeys = socket_list.keySet();
			Object[] listKeys = setKeys.toArray();
			Set sockets = null;
			for (Object associationKey : listKeys) {
				sockets = getAssociatedSocketsByKey(associationKey); 
				// A key can be removed without the socket_list lock, so a missing set is skipped.
				if (sockets != null) {
					Collections.addAll(results, sockets.toArray());
				}
			}
		}		
		return(results);
	}

	/**
	 * get associated sockets from list, based on the active thread context
	 * 
	 * @return the set of Socket bean
	 */
    public static Set<EBaySocketImpl> getAssociatedSockets() {
		return( getAssociatedSocketsForActiveThreadContext() );
	}
	
	
	/**
	 * get associated sockets from list
	 * 
	 * @return the sockets associated with the key of the active thread context
	 */
    public static Set<EBaySocketImpl> getAssociatedSocketsForActiveThreadContext() {
		final SocketThreadContext socketThreadContext = SocketInterceptor.getActiveThreadContext();
		// Throws NullPointerException when the thread has no active context; a key that is null or
		// unknown gives null.
		final String associationKey = socketThreadContext.getAssociationKey();
		return (getAssociatedSocketsByKey(associationKey)); 
	}

	/**
	 * @param key
	 * @return the sockets associated with the key, or null if the key is unknown
	 */
    public static Set<EBaySocketImpl> getAssociatedSocketsByKey(Object key) {
		final Map associatedSockets = socket_list.get(key);
		if (associatedSockets == null) {
			// Callers must handle null, which means no sockets were ever associated or the key was
			// purged.
			return null;
		}
		return associatedSockets.keySet();
	}

	/**
	 * removes the sockets associated with the active thread context's key
	 */
    public static void disassociateSockets() {
		final SocketThreadContext socketThreadContext = SocketInterceptor.getActiveThreadContext();
		if (socketThreadContext != null ) {
			if (socketThreadContext.getAssociationKey() != null) {
				final String assocKey = socketThreadContext.getAssociationKey();
				if (SocketInterceptor.isVerbose()) {
					SocketInterceptor.debug(4, "in SIF.disassociateSockets() key=" + assocKey);
				}
				// Drops only the bookkeeping; the sockets themselves stay open.
				socket_list.remove(assocKey);
			}
		}		
	}

	/**
	 * @param assocKey
	 * @param onlyClosePending
	 */
    public static void closeAssociatedSockets(String assocKey, boolean onlyClosePending) {
        closeAssociatedSockets(assocKey, onlyClosePending, true);
    }

	/**
	 * @param assocKey
	 * @param onlyClosePending
	 * @param remove
	 */
	@SuppressWarnings({"EmptyCatchBlock","CallToThreadDumpStack","CallToPrintStackTrace"})
    public static void closeAssociatedSockets(Object assocKey, boolean onlyClosePending, boolean remove) {
		SocketThreadContext tlctx = SocketInterceptor.getActiveThreadContext();
		
    	synchronized (socket_list) {
			final Map associatedSockets = socket_list.get(assocKey);
			if (associatedSockets == null) {
				return;
			}
			if (SocketInterceptor.isVerbose()) {
				SocketInterceptor.debug(-1, "SIF.closeAssociatedSockets() key/onlyPending/size="+ 
						assocKey + "/" + onlyClosePending + "/" + associatedSockets.size());
			}
			EBaySocketImpl siTmp = null;
			final Set socketImplset = associatedSockets.keySet();
			int j = 0;
			synchronized (associatedSockets) {//TODO: race cond: remove sockets shouldn't change while looping
				final Iterator i = socketImplset.iterator();
				String id = "";
				boolean closingall = false;
				// Copies the keys first, because closing a socket can remove it from this weak set
				// while iterating.
				ArrayList<EBaySocketImpl> al = new ArrayList<EBaySocketImpl>();
				while (i.hasNext()) {
					siTmp = (EBaySocketImpl) i.next();
					al.add(siTmp);
				}
				for(EBaySocketImpl si : al) {//TODO: resolve synchronized access to socketImplset
					id = "";
					id = EBaySocketImpl.generateId(si);
					boolean currentlyPending = si.isClosedOrPending();
					closingall = !onlyClosePending;
					// onlyClosePending=true closes just the sockets that are already closed or
					// pending a close; false closes all.
					if (closingall || (onlyClosePending && currentlyPending)) {
						
						try {
							if (SocketInterceptor.isVerbose()) {
								SocketInterceptor.debug(4,"SIF.closeAssociatedSockets() socket (" + si + " on key=:" + assocKey);
							}
	                        if (si.context != null) {
	                      	   if (SocketInterceptor.isVerbose()) {
	                      		   SocketInterceptor.debug(4,"SIF.closeAssociatedSockets() socket.context is GOOD");
	                      	   }
	                      	   // For the WINSOCK implementation one native call closes every
	                      	   // socket of the key, so the loop stops after the first such socket.
	                      	   if (si.context.getCurrentImplType().equals(SocketInterceptorPropertyBean.ImplTypeEnum.WINSOCK)) {
	                      		    	String strKey = (assocKey instanceof String ? (String) assocKey : assocKey.toString()); 
	                      		    	final int iKey = SocketInterceptor.getAssociationKey(strKey);
	                      		    	//native side closes the sockets of this key
	                      		    	NativeJNISocketInterceptor.nativeCloseAssociatedSockets(iKey,onlyClosePending);
	                      		    	break;
	                      	   }
	                        }
                            si.getSocket().close();
                            if (SocketInterceptor.isVerbose()) {
                               SocketInterceptor.debug("Closing socket=" + id + " from keyset:" + assocKey);
                               SocketInterceptor.debug("closeAssociatedSockets() FORCED ctx=" + si.context);
                            }
                            if (tlctx != null) {
                            		// Marks both the caller thread's context and the socket's own
                            		// context as forcibly closed.
                            		tlctx.setCloseReason(CloseReasonEnum.FORCED);//ThreadLocal ctx
							}
                            if (si.context != null) {//socketImpl ctx
                               if (SocketInterceptor.isVerbose()) {
                            	   SocketInterceptor.debug(4, "SIF.closeAssociatedSockets() socket.context is STILL GOOD");
                               }
                               si.context.setCloseReason(CloseReasonEnum.FORCED);	
                            }
                            else {
                            	if (SocketInterceptor.isVerbose()) {
	                             	   SocketInterceptor.debug(4, "SIF.closeAssociatedSockets() socket.context is MISSING?");
                            	}
                            }
                            ++j;
						} catch (IOException e) {
							if (SocketInterceptor.isVerbose()) {
							    SocketInterceptor.debug("Exception on close socketid=" + id + 
								   " e="+ e.getMessage());
							}
						}
					} else {
						if (SocketInterceptor.isVerbose()) {
	                        SocketInterceptor.debug(4, "SIF.closeAssociatedSockets() DID NOT CLOSE:onlyClosePending=" + onlyClosePending + 
	                        	"   currentlyPending=" + currentlyPending);
                        }
						
					}
				}
			}
			if (SocketInterceptor.isVerbose()) {
				SocketInterceptor.debug(-1, "SIF.closeAssociatedSockets() "+
						" closed " + j + "  sockets, new size="+socketImplset.size());
			}
			// A set is removed only when it is empty after closing; removal is skipped when remove
			// is false.
			if (remove && socketImplset.size() == 0) {
				//passing remove=false will not remove before reading log stats
				if (SocketInterceptor.isVerbose()) {
					SocketInterceptor.debug("remove set with assocKey="+ assocKey);
				}
				socket_list.remove(assocKey);
			}
			if (SocketInterceptor.isVerbose()) {
				SocketInterceptor.debug("End SIF.closeAssociatedSockets()");				
			}
		}
	}

    public static void beginSocketTracking(SocketThreadContext context) {
    	
		boolean E = isEnabled();
		boolean A = isActive();
		if (SocketInterceptor.getOutputlevel() >= 2) { 
			SocketInterceptor.info("SIF.beginSocketTracking enabled("+
					   E +") Active("+A+")");
		}
		// A context becomes active only when the interceptor is enabled, this factory is installed
		// and the context is not null.
		if (E && A && context != null) {
		
			SocketInterceptor.setActiveContext(context);
		}			   
	 }
 
   public static void endSocketTracking() {
   }

	@Override
	public SocketImpl createSocketImpl() 
   {
   	   boolean E = false;
   	   
   		EBaySocketImpl socketImpl = null;
		synchronized(lockFactory) {
			socketImpl = new EBaySocketImpl();
			// The id is generated before the context is set, so it does not depend on the thread
			// context.
			EBaySocketImpl.generateId(socketImpl); //add assoc key
			
			try {
				E = isEnabled();
				
				final SocketThreadContext socketThreadContext = SocketInterceptor.getActiveThreadContext();
				// Threads with no active context get a fresh context keyed "no_key"; each such
				// socket has its own context object.
				socketImpl.context = (socketThreadContext == null ? new SocketThreadContext("no_key") 
					: socketThreadContext);
				final boolean javaonly =  SocketInterceptor.isJavaImpl();
				final boolean ALWAYS = true;
				
				// ALWAYS is true, so every socket is returned as an EBaySocketImpl and the plain
				// fallback below is never reached.
				if (ALWAYS || (javaonly && E)) {//JAVA requires ENABLE and Java impl
					
					socketImpl.setNativeWriteTimeout(nativeWriteTimeout);
					
				   return( socketImpl );
				}
				
				if (SocketInterceptor.isVerbose()) {
					SocketInterceptor.debug("EBaySocketImplFactory.createSocketImpl -> PlainSocketImpl");
				}
			   	s_count_psi_sockets++;//temp statistics gathering
		   	
			   	return( (SocketImpl) socketImpl.getPlainSocketImpl() );
		}
		finally {
			// Runs after each return, so every created socket is associated whether or not the
			// body completes normally.
			associateSocket(socketImpl);
			
		}
		}
    }

    /**
     * @return boolean true if the native write timeout should be used, else socket write blocks
     */
    public static boolean isNativeWriteTimeout() {
        return nativeWriteTimeout;
    }

    /**
     * 
     * @param p_nativeWriteTimeout native write timeout toggle, default=true
     */
    public static void setNativeWriteTimeout(boolean p_nativeWriteTimeout) {
    	nativeWriteTimeout = p_nativeWriteTimeout;
    }

    /**
     * 
     * @return boolean indicates a EbaySocketImplFactory has been loaded,
     *         same as isActive
     */
    public static boolean isLoaded() {
    	return(isActive());
    }

    /**
     * frequently used interface to determine if service has enabled Y/N
     * @return boolean true if the socket interceptor is enabled
     */
    public static boolean isEnabled() {
   		return(SocketInterceptor.isEnabled());
     }
  
    /**
     * 
     * @return boolean indicates a EbaySocketImplFactory has been loaded and is active
     *         means EBay's sockets are active
     */
    public static boolean isActive() {
    	boolean ret = false;
    	boolean checkforEbayFactory = true;
    	ret = isFactoryInstalled(checkforEbayFactory);
    	return (ret);
   }

    /**
     * clears the in-service flag
     */
    public static void forceOutOfService() {
    	s_inService = false;
    }

	/**
	 * no-op
	 */
	public static void setEnabled(boolean p_enable) {
	}
}
