/*
 * Wraps a JDK PlainSocketImpl instance, reached through reflection, so sockets built on this
 * SocketImpl act like the built-in ones while the interceptor can watch and shape them. A static
 * block resolves the private SocketImpl fields and the delegate's methods once. The socket
 * operations then go through callPlainSocketImpl, which pushes this object's socket, address,
 * descriptor and port fields into the delegate, invokes the method, and pulls the delegate's
 * fields back so both copies agree. Connects take a timeout and a simulated block time from the
 * active thread context, record a CONNECT close reason on failure, then switch TCP_NODELAY on and
 * SO_LINGER off. Streams are wrapped only when a context is attached, and close unregisters the
 * socket from the factory before closing the delegate.
 */
package com.ebay.kernel.socketintercept;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Provide an equivalent SocketImpl implementation as the internal Java one.
 *
 */
public class EBaySocketImpl extends SocketImpl {

	/**
	 * Holds the field snapshots of this object and of the delegate taken just before each
	 * delegated call; checkFieldsChanged compares against them to log which side a call altered.
	 */
	EBAYSocketStateObject socketState = new EBAYSocketStateObject();

	/**
	 * Hex identity-hash label shown by toString; only the no-argument constructor fills it in, so
	 * an instance built from a FileDescriptor keeps the empty string.
	 */
	String m_id = "";

	/**
	 * Sleep step in milliseconds for the simulated-block loop; a 200 ms block therefore polls
	 * isClosedOrPending about 20 times.
	 */
	private static final long BLOCKTIME_POLL_INTERVAL = 10L;

	/**
	 * The delegate that does the real socket work, typed Object because its class is not public;
	 * every cached psi and si Method is invoked on it.
	 */
	private Object m_si = null;

	// have to use reflection, that's ok
	private static Field siSocketField = null;
	/**
	 * Cached reflective handles for SocketImpl's own state fields; the same Field objects read and
	 * write both this object and the delegate, since both are SocketImpl subclasses.
	 */
	private static Field siServerSocketField = null;
	private static Field siAddressField = null;
	private static Field siFdField = null;
	private static Field siLocalportField = null;
	private static Field siPortField = null;
	// access private/package delegate's only supported SocketImpl impl class
	private static Class psiClass = null;
	/**
	 * Resolved once in the static block and shared by all instances; a null here would mean class
	 * initialization failed, so the instance code never checks them.
	 */
	private static Constructor psiConstructor = null;
	private static Constructor psiConstructorFd = null;
	private static Method psiAcceptMethod = null;
	private static Method psiAvailableMethod = null;
	private static Method psiBindMethod = null;
	private static Method psiCloseMethod = null;
	private static Method psiConnectSiMethod = null;
	private static Method psiConnectIAiMethod = null;
	private static Method psiConnectSAiMethod = null;
	private static Method psiCreateMethod = null;
	private static Method psiGetInputStreamMethod = null;
	private static Method psiGetOptionMethod = null;
	private static Method psiGetOutputStreamMethod = null;
	private static Method psiListenMethod = null;
	private static Method psiSendUrgentDataMethod = null;
	private static Method psiSetOptionMethod = null;
	private static Method psiIsClosedOrPendingMethod = null;
	private static Method psiSetInputStreamMethod = null;
	private static Method psiAcquireFDMethod = null;
	private static Method psiFinalizeMethod = null;
	private static Method psiIsConnectionResetMethod = null;
	private static Method psiIsConnectionResetPendingMethod = null;
	private static Method psiReleaseFDMethod = null;
	private static Method psiSetConnectionResetMethod = null;
	private static Method psiSetConnectionResetPendingMethod = null;
	private static Method psiShutdownInputMethod = null;
	private static Method psiShutdownOutputMethod = null;
	private static Method psiSupportsUrgentDataMethod = null;
	private static Method siGetFileDescriptorMethod = null;
	private static Method siGetInetAddressMethod = null;
	private static Method siGetLocalPortMethod = null;
	private static Method siGetPortMethod = null;
	private static Method siGetServerSocketMethod = null;
	private static Method siGetSocketMethod = null;
	private static Method siResetMethod = null;
	private static Method siSetPerformancePreferencesMethod = null;
	private static Method siSetServerSocketMethod = null;
	private static Method siSetSocketMethod = null;

	/**
	 * Only read and written through its accessor pair in this class.
	 */
	private boolean nativeWriteTimeout=true; // should we try to set write timeout in native socket?
	/**
	 * Thread context bound to this socket; when non-null the streams are wrapped and a failed
	 * connect records its close operation here as well.
	 */
	SocketThreadContext context = null;
	/**
	 * Captured once per instance at construction, so a later change of the interceptor's test mode
	 * does not affect an existing socket.
	 */
	boolean testmode = SocketInterceptor.isTestmode();

	private Logger log;
	/**
	 * Set by _init: true in test mode, otherwise whatever the logger reports for debug, fixed for
	 * the life of the instance.
	 */
	private boolean dbg = false;

	static {
		// A failure in any lookup is rethrown as a RuntimeException, which makes class
		// initialization fail, so no instance can exist without the full set of handles.
		try {
			// lookup private fields
			Class siClass = SocketImpl.class;

			siSocketField = siClass.getDeclaredField("socket");
			siSocketField.setAccessible(true);

			siServerSocketField = siClass.getDeclaredField("serverSocket");
			siServerSocketField.setAccessible(true);

			// setAccessible is needed on each field and method because they are private or
			// package-private in java.net.
			siAddressField = siClass.getDeclaredField("address");

			siAddressField.setAccessible(true);

			siFdField = siClass.getDeclaredField("fd");
			siFdField.setAccessible(true);

			siLocalportField = siClass.getDeclaredField("localport");

			siLocalportField.setAccessible(true);

			siPortField = siClass.getDeclaredField("port");
			siPortField.setAccessible(true);

			// lookup delegate functionality of PlainSocketImpl
			psiClass = Class.forName("java.net.PlainSocketImpl");

			// Two constructors are kept: the no-argument one for new sockets and the
			// FileDescriptor one used by the second constructor of this class.
			psiConstructor = psiClass.getDeclaredConstructor();
			psiConstructor.setAccessible(true);
			psiConstructorFd = psiClass.getDeclaredConstructor(FileDescriptor.class);
			psiConstructorFd.setAccessible(true);

			// The three connect overloads and the other lookups must match the delegate's declared
			// parameter types exactly, since getDeclaredMethod matches on the exact signature.
			psiAcceptMethod = psiClass.getDeclaredMethod("accept", new Class[] { SocketImpl.class });
			psiAcceptMethod.setAccessible(true);

			psiAvailableMethod = psiClass.getDeclaredMethod("available");
			psiAvailableMethod.setAccessible(true);

			psiBindMethod = psiClass.getDeclaredMethod("bind", new Class[] { InetAddress.class, int.class });
			psiBindMethod.setAccessible(true);

			psiCloseMethod = psiClass.getDeclaredMethod("close");
			psiCloseMethod.setAccessible(true);

			psiConnectSiMethod = psiClass.getDeclaredMethod("connect", new Class[] { String.class, int.class });
			psiConnectSiMethod.setAccessible(true);

			psiConnectIAiMethod = psiClass.getDeclaredMethod("connect", new Class[] { InetAddress.class, int.class });
			psiConnectIAiMethod.setAccessible(true);

			psiConnectSAiMethod = psiClass.getDeclaredMethod("connect", new Class[] { SocketAddress.class, int.class });
			psiConnectSAiMethod.setAccessible(true);

			psiCreateMethod = psiClass.getDeclaredMethod("create", new Class[] { Boolean.TYPE });
			psiCreateMethod.setAccessible(true);

			psiGetInputStreamMethod = psiClass.getDeclaredMethod("getInputStream");
			psiGetInputStreamMethod.setAccessible(true);

			psiGetOptionMethod = psiClass.getDeclaredMethod("getOption", new Class[] { int.class });
			psiGetOptionMethod.setAccessible(true);

			psiGetOutputStreamMethod = psiClass.getDeclaredMethod("getOutputStream");
			psiGetOutputStreamMethod.setAccessible(true);

			psiListenMethod = psiClass.getDeclaredMethod("listen", new Class[] { Integer.TYPE });
			psiListenMethod.setAccessible(true);

			psiSendUrgentDataMethod = psiClass.getDeclaredMethod("sendUrgentData", new Class[] { Integer.TYPE });
			psiSendUrgentDataMethod.setAccessible(true);

			psiSetOptionMethod = psiClass.getDeclaredMethod("setOption", new Class[] { int.class, Object.class });
			psiSetOptionMethod.setAccessible(true);

			psiIsClosedOrPendingMethod = psiClass.getDeclaredMethod("isClosedOrPending");
			psiIsClosedOrPendingMethod.setAccessible(true);

			// The parameter type is looked up by name because SocketInputStream is not public and
			// cannot be named in source here.
			psiSetInputStreamMethod = psiClass.getDeclaredMethod("setInputStream", new Class[] { Class.forName("java.net.SocketInputStream") });
			psiSetInputStreamMethod.setAccessible(true);

			psiAcquireFDMethod = psiClass.getDeclaredMethod("acquireFD");
			psiAcquireFDMethod.setAccessible(true);

			psiFinalizeMethod = psiClass.getDeclaredMethod("finalize");
			psiFinalizeMethod.setAccessible(true);

			psiIsConnectionResetMethod = psiClass.getDeclaredMethod("isConnectionReset");
			psiIsConnectionResetMethod.setAccessible(true);

			psiIsConnectionResetPendingMethod = psiClass.getDeclaredMethod("isConnectionResetPending");
			psiIsConnectionResetPendingMethod.setAccessible(true);

			psiReleaseFDMethod = psiClass.getDeclaredMethod("releaseFD");
			psiReleaseFDMethod.setAccessible(true);

			psiSetConnectionResetMethod = psiClass.getDeclaredMethod("setConnectionReset");
			psiSetConnectionResetMethod.setAccessible(true);

			psiSetConnectionResetPendingMethod = psiClass.getDeclaredMethod("setConnectionResetPending");
			psiSetConnectionResetPendingMethod.setAccessible(true);

			psiShutdownInputMethod = psiClass.getDeclaredMethod("shutdownInput");
			psiShutdownInputMethod.setAccessible(true);

			psiShutdownOutputMethod = psiClass.getDeclaredMethod("shutdownOutput");
			psiShutdownOutputMethod.setAccessible(true);

			psiSupportsUrgentDataMethod = psiClass.getDeclaredMethod("supportsUrgentData");
			psiSupportsUrgentDataMethod.setAccessible(true);

			// methods declared on SocketImpl itself
			siClass = Class.forName("java.net.SocketImpl");

			// These are SocketImpl's own accessors; invoking them on the delegate reads its fields
			// after callPlainSocketImpl has copied this object's non-empty fields into it.
			siGetFileDescriptorMethod = siClass.getDeclaredMethod("getFileDescriptor");
			siGetFileDescriptorMethod.setAccessible(true);

			siGetInetAddressMethod = siClass.getDeclaredMethod("getInetAddress");
			siGetInetAddressMethod.setAccessible(true);

			siGetLocalPortMethod = siClass.getDeclaredMethod("getLocalPort");
			siGetLocalPortMethod.setAccessible(true);

			siGetPortMethod = siClass.getDeclaredMethod("getPort");
			siGetPortMethod.setAccessible(true);

			siGetServerSocketMethod = siClass.getDeclaredMethod("getServerSocket");
			siGetServerSocketMethod.setAccessible(true);

			siGetSocketMethod = siClass.getDeclaredMethod("getSocket");
			siGetSocketMethod.setAccessible(true);

			siResetMethod = siClass.getDeclaredMethod("reset");
			siResetMethod.setAccessible(true);

			siSetPerformancePreferencesMethod = siClass.getDeclaredMethod("setPerformancePreferences", new Class[] { int.class, int.class, int.class });
			siSetPerformancePreferencesMethod.setAccessible(true);

			siSetServerSocketMethod = siClass.getDeclaredMethod("setServerSocket", new Class[] { ServerSocket.class });
			siSetServerSocketMethod.setAccessible(true);

			siSetSocketMethod = siClass.getDeclaredMethod("setSocket", new Class[] { Socket.class });
			siSetSocketMethod.setAccessible(true);
		}
		catch (Throwable t) {
			// Printed before rethrowing because a failing static initializer may otherwise surface
			// only as a bare class-initialization error later.
			t.printStackTrace();
			throw new RuntimeException("1) Exception initializing EBaySocketImpl.", t);
		}
	}

	private void _init() {
		this.log = SocketInterceptor.getLogger();
		// Must run before any use of dbg or log, which is why both constructors call it right
		// after super().
		this.dbg = testmode ? testmode : log.isDebugEnabled();
		if (dbg)
			SocketInterceptor.debug(4, "SOCKET", "In _init()");
	}

	/**
	 * Default constructor
	 */
	public EBaySocketImpl() {
		super();
		_init();
		try {
			// Failure to build the delegate is unrecoverable for this instance, so it is turned
			// into an unchecked exception rather than leaving m_si null.
			m_si = psiConstructor.newInstance();
		}
		catch (Throwable t) {
			throw new RuntimeException("Exception initializing EBaySocketImpl.", t);
		}
		if (dbg)
			SocketInterceptor.debug(4, "SOCKET", "Created plainsocketimpl");
		// Generated last so the label refers to the fully built object; it is not unique, since
		// identity hash codes can collide.
		m_id = generateId(this);
	}

	/**
	 * Apply the default socket options after connecting.
	 */
	private void setDefaultSocketOptions() throws SocketException {
		//TCP_NODELAY = true
		//SO_LINGER = false
		SocketException se = null;	
		// Both options are attempted even if the first fails, so one failure never prevents the
		// other setting.
		SocketException se1 = null;	//TCP_NODELAY
		SocketException se2 = null;	//SO_LINGER
		try {
			setOption(SocketOptions.TCP_NODELAY, true);
		} catch (SocketException e) {
			se1 = e;
		}
		try {
			setOption(SocketOptions.SO_LINGER, false);
		} catch (SocketException e) {
			se2 = e;
		}
		// One failure is rethrown as is; when both fail a new exception joins the messages with "
		// AND " and keeps the TCP_NODELAY stack trace.
		if (se1!=null || se2!=null) {
			if (se1 == null || se2 == null) {
				if (se1!=null) se = se1;
				if (se2!=null) se = se2;
			} else {
				se = new SocketException(se1.getMessage() + " AND " + se2
						.getMessage());
				se.setStackTrace(se1.getStackTrace());
			}
			throw se;
		}
	}
	/**
	 * Create an EBaySocketImpl with an associated fd (used primarily for
	 * accept)
	 *
	 * @param fd
	 */
	public EBaySocketImpl(FileDescriptor fd) {
		super();
		_init();
		try {
			// The given descriptor goes straight to the delegate; m_id is not assigned on this
			// path.
			m_si = psiConstructorFd.newInstance(new Object[] { fd });
		}
		catch (Throwable t) {
			throw new RuntimeException("Exception initializing EBaySocketImpl.", t);
		}
	}

	/**
	 * @return
	 */
	public boolean isNativeWriteTimeout() {
		return nativeWriteTimeout;
	}

	/**
	 * @param nativeWriteTimeout
	 */
	public void setNativeWriteTimeout(boolean nativeWriteTimeout) {
		this.nativeWriteTimeout = nativeWriteTimeout;
	}

	/**
	 * Get the level-3 SocketImpl delegated by this class
	 *
	 * @return delegated SocketImpl
	 */
	Object getPlainSocketImpl() {
		// Gives package code the raw delegate object; callers must not assume a public type.
		return m_si;
	}

	/**
	 * Full copy, including nulls and zeros, used by assignDelegatedSocketImplAttrs.
	 */
	private final void copyFieldsToDelegatedSocketImpl_REAL() {
		copyFieldsToDelegatedSocketImpl_REAL(false);
	}

	
	/*
	 * Using reflection here, can we do this in a different way ?
	 */
	private final void copyFieldsToDelegatedSocketImpl_REAL(boolean safecopy) {
		try {

			// All six values are read first so both copy modes below write from one consistent
			// snapshot.
			Socket lsock = (Socket)siSocketField.get(this);
			ServerSocket lssock = (ServerSocket)siServerSocketField.get(this);
			InetAddress laddress = (InetAddress)siAddressField.get(this);
			FileDescriptor lfd = (FileDescriptor)siFdField.get(this);
			int llocalport = siLocalportField.getInt(this);
			int lport = siPortField.getInt(this);
			
			// Safe mode skips null references and zero ports so the delegate keeps what it already
			// holds; for example local port 0 here and 8080 in the delegate leaves 8080, which
			// then flows back after the call.
			if(safecopy) {
				if(lsock!=null)siSocketField.set(m_si, lsock);
				if(lssock!=null)siServerSocketField.set(m_si, lssock);
				if(laddress!=null)siAddressField.set(m_si, laddress);
				if(lfd!=null)siFdField.set(m_si, lfd);
				// Zero is treated as unset, so a port can never be cleared to 0 through this path.
				if(llocalport!=0)siLocalportField.setInt(m_si, llocalport);
				if(lport!=0)siPortField.setInt(m_si, lport);

			} else {
				// Overwrites every delegate field, so nulls and zeros here erase the delegate's
				// values.
				siSocketField.set(m_si, lsock);
				siServerSocketField.set(m_si, lssock);
				siAddressField.set(m_si, laddress);
				siFdField.set(m_si, lfd);
				siLocalportField.setInt(m_si, llocalport);
				siPortField.setInt(m_si, lport);
			}
			
		}
		catch (Throwable t) {
			throw new RuntimeException("Copying fields from EBaySocketImpl to PlainSocketImpl failed.", t);
		}
	}

	/*
	 * Using reflection here, can we do this in a different way ?
	 */
	private final void copyFieldsFromPlainSocketImpl_REAL() {
		try {
			// Socket and serverSocket are private to SocketImpl and need the Field handles; the
			// four protected fields below are inherited and assigned directly.
			Socket sock = (Socket)siSocketField.get(m_si);
			ServerSocket ssock = (ServerSocket)siServerSocketField.get(m_si);

			siSocketField.set(this, sock);
			siServerSocketField.set(this, ssock);

			// Unlike the copy toward the delegate, this copies nulls and zeros too, so after each
			// call this object mirrors the delegate exactly.
			address = (InetAddress)siAddressField.get(m_si);
			fd = (FileDescriptor)siFdField.get(m_si);
			localport = siLocalportField.getInt(m_si);
			port = siPortField.getInt(m_si);
		}
		catch (Throwable t) {
			throw new RuntimeException("Copying fields from PlainSocketImpl to EBaySocketImpl failed.", t);
		}
	}

	/*
	 * Invokes the method on the PlainSocketImpl delegate, copying the
	 * SocketImpl fields to the delegate before the call and back afterwards.
	 */
	private final Object callPlainSocketImpl(Method method, Object[] args) throws IOException, SocketException {
		// The three flags are local and fixed, so every call copies fields both ways and saves a
		// snapshot.
		boolean copyFieldsFeature = true;		//move fields to|from PlainSocketImpl
		boolean debugSaveState = true;			//used when debugging field changes
		boolean copyfrom; 						//copy fields back from PlainSocketImpl after the call

		if(copyFieldsFeature) {
			//Prior to call, copy only the non-null fields of this to the PlainSocketImpl
			copyFieldsToDelegatedSocketImpl_REAL(true);
		}
		// The snapshot is taken after the copy toward the delegate, so a reported change is one
		// made by the invoked method itself.
		if(debugSaveState) saveFieldState();
		copyfrom=true;
		try {
			// Arguments must already be boxed to the reflected parameter types, which is why
			// callers wrap ints in Integer and booleans in Boolean.
			Object ret = method.invoke(m_si, args);	//CALL REAL SocketImpl()
			if(copyFieldsFeature){
				// The comparisons run only at FINER level, so the extra reflective reads cost
				// nothing in normal logging.
				if (SocketInterceptor.getLogger().isLogEnabled(LogLevel.FINER)) {
					String dbgMsg = "action: socket." + method.getName() + "(...) caused a XXXX state changed";
					if(checkFieldsChanged(EBAYSocketStateObject.StateChange.THIS_ONLY)) {
						SocketInterceptor.finer(dbgMsg.replaceAll("XXXX","THIS"));
					}
					if(checkFieldsChanged(EBAYSocketStateObject.StateChange.PSI_ONLY)) {
						SocketInterceptor.finer(dbgMsg.replaceAll("XXXX","PSI"));
					}
				}
				// Copy-back happens only on success; after an exception this object keeps the
				// values it had before the call.
				if(copyfrom) {
					//Prior to return, copy fields from PlainSocketImpl to this
					copyFieldsFromPlainSocketImpl_REAL();
				}
			}
			return ret;
		}
		catch (Exception e) {
			// The field dump and the error are logged at debug level only and the exception still
			// propagates.
			if(SocketInterceptor.getLogger()!= null &&
					SocketInterceptor.getLogger().isLogEnabled(LogLevel.DEBUG)) {
				SocketInterceptor.debug(printFieldState());
				SocketInterceptor.debug(e, "May not be a problem, since application can handle this socket error");				
			}
			// Reflection wraps the delegate's own exception; unwrapping restores the original
			// type, so a SocketTimeoutException reaches the caller as itself and not as a
			// RuntimeException.
			if (e instanceof InvocationTargetException) {
				Throwable t2 = ((InvocationTargetException)e).getCause();
				if (t2 != null) {
					if(SocketInterceptor.getLogger() != null &&
							SocketInterceptor.getLogger().isLogEnabled(LogLevel.DEBUG)) {
						SocketInterceptor.debug(t2,"Is the cause");
					}
					// SocketException is a subclass of IOException, so the first test already
					// catches it and the second is never reached.
					if (t2 instanceof IOException)
						throw (IOException)t2;
					if (t2 instanceof SocketException)
						throw (SocketException)t2;
					if (t2 instanceof RuntimeException)
						throw (RuntimeException)t2;
					if (t2 instanceof Error)
						throw (Error)t2;
					throw new RuntimeException("Calling method " + method + " of PlainSocketImpl failed.", t2);
				}
				// Access or argument errors from reflection itself are not I/O failures and become
				// unchecked.
				throw new RuntimeException("Calling method " + method + " of PlainSocketImpl failed.", e);
			}
			else {
				throw new RuntimeException("Calling method " + method + " of PlainSocketImpl failed.", e);
			}
		}
	}

		/*
		 * checkFieldsChanged() is used for debugging(logging) whether the fields
		 * of this instance (THIS_ONLY) or of the delegated PlainSocketImpl (PSI_ONLY)
		 * differ from the state saved before the last delegated call.
		 */

	private boolean checkFieldsChanged(EBAYSocketStateObject.StateChange target){
		// Starts from this object's current fields and, for PSI_ONLY, replaces them with the
		// delegate's, then compares each against the matching snapshot; it returns true if any
		// field differs, with null and non-null counting as a change and references compared by
		// equals, and it logs each difference only in verbose mode.
		boolean ret = false;
		Socket lsock = null;
		ServerSocket lssock = null;
		InetAddress laddress = null;
		FileDescriptor lfd = null;
		int llocalport = -1;
		int lport = -1;

		try {
			// Defaults to the snapshot of this object; the PSI branch switches both the snapshot
			// and the values read.
			SocketImplState socketImplobj = socketState.thisobj;
			lsock = (Socket)siSocketField.get(this);
			lssock = (ServerSocket)siServerSocketField.get(this);
			laddress = (InetAddress)siAddressField.get(this);
			lfd = (FileDescriptor)siFdField.get(this);
			llocalport = siLocalportField.getInt(this);
			lport = siPortField.getInt(this);
			

			if(target==EBAYSocketStateObject.StateChange.PSI_ONLY){
				socketImplobj = socketState.plainSocketImplobj;
				lsock = (Socket)siSocketField.get(m_si);
				lssock = (ServerSocket)siServerSocketField.get(m_si);
				laddress = (InetAddress)siAddressField.get(m_si);
				lfd = (FileDescriptor)siFdField.get(m_si);
				llocalport = siLocalportField.getInt(m_si);
				lport = siPortField.getInt(m_si);
			}
			// Each reference is checked in two steps: exactly one side null is a change, otherwise
			// both non-null but unequal is a change.
			if((socketImplobj.SocketField==null && lsock!=null) 
				|| (socketImplobj.SocketField!=null && lsock==null)){
				if(SocketInterceptor.isVerbose())
					SocketInterceptor.debug(6, new StringBuilder().append(" (").append(target).append(")").append(" saved SocketField changed").toString());
				ret=true;
			}
			else if(socketImplobj.SocketField!=null && lsock!=null && !socketImplobj.SocketField.equals(lsock)){
				if(SocketInterceptor.isVerbose())
					SocketInterceptor.debug(6, new StringBuilder().append(" (").append(target).append(")").append(" saved SocketField changed").toString());
				ret=true;
			}

			if(	(socketImplobj.ServerSocketField==null && lssock!=null) 
				|| (socketImplobj.ServerSocketField!=null && lssock==null)){
				if(SocketInterceptor.isVerbose())
					SocketInterceptor.debug(6, new StringBuilder().append(" (").append(target).append(")").append(" saved ServerSocketField=").append(socketImplobj.ServerSocketField).append(" new=").append(lssock).toString());
				ret=true;
			}
			else if(socketImplobj.ServerSocketField!=null && lssock!=null && !socketImplobj.ServerSocketField.equals(lssock)){
				if(SocketInterceptor.isVerbose())
					SocketInterceptor.debug(6, new StringBuilder().append(" (").append(target).append(")").append(" saved ServerSocketField=").append(socketImplobj.ServerSocketField).append(" new=").append(lssock).toString());
					ret=true;
			}

			if(	(socketImplobj.AddressField==null && laddress!=null) 
				|| (socketImplobj.AddressField!=null && laddress==null)){
				if(SocketInterceptor.isVerbose())
					SocketInterceptor.debug(6, new StringBuilder().append(" (").append(target).append(")").append(" saved AddressField=").append(socketImplobj.AddressField).append(" new=").append(laddress).toString());
				ret=true;
			}
			else if(socketImplobj.AddressField!=null && laddress!=null && !socketImplobj.AddressField.equals(laddress)){
				if(SocketInterceptor.isVerbose())
					SocketInterceptor.debug(6, new StringBuilder().append(" (").append(target).append(")").append(" saved AddressField=").append(socketImplobj.AddressField).append(" new=").append(laddress).toString());
				ret=true;
			}

			if(	(socketImplobj.FdField==null && lfd!=null) 
				|| (socketImplobj.FdField!=null && lfd==null)){
				if(SocketInterceptor.isVerbose())
					SocketInterceptor.debug(6, new StringBuilder().append(" (").append(target).append(")").append(" saved FdField=").append(socketImplobj.FdField).append(" new=").append(lfd).toString());
				ret=true;
			}
			else if(socketImplobj.FdField!=null && lfd!=null && !socketImplobj.FdField.equals(lfd)){
				if(SocketInterceptor.isVerbose())
					SocketInterceptor.debug(6, new StringBuilder().append(" (").append(target).append(")").append(" saved FdField=").append(socketImplobj.FdField).append(" new=").append(lfd).toString());
				ret=true;
			}

			// Ports are plain ints, so any numeric difference counts, including 0 versus a real
			// port.
			if( socketImplobj.LocalportField != llocalport){
				if(SocketInterceptor.isVerbose())
					SocketInterceptor.debug(6, new StringBuilder().append(" (").append(target).append(")").append(" saved LocalportField=").append(socketImplobj.LocalportField).append(" new=").append(llocalport).toString());
				ret=true;
			}

			if( socketImplobj.PortField != lport){
				if(SocketInterceptor.isVerbose())
					SocketInterceptor.debug(6, new StringBuilder().append(" (").append(target).append(")").append(" saved PortField=").append(socketImplobj.PortField).append(" new=").append(lport).toString());
				ret=true;
			}

		}catch (Throwable t) {
			t.printStackTrace();
			throw new RuntimeException("Copying fields from PlainSocketImpl to EBaySocketImpl failed.", t);
		}
		return ret;
	}

	/**
	 * Builds a one-line dump of both objects for debug logs, tolerating reflection errors field by
	 * field.
	 */
	public String printFieldState(){
		StringBuilder sb = new StringBuilder();

		Socket lsock = null;
		ServerSocket lssock = null;
		FileDescriptor lfd = null;
		InetAddress laddress = null;
		int llocalport = -1;
		int lport = -1;
		
		
		// Each read is guarded alone so one failing field cannot hide the others; a failed read
		// keeps the -1 or null default.
		try { lsock = (Socket)siSocketField.get(this);} catch (Exception e) {SocketInterceptor.finest(e.getMessage());}
		try { lssock = (ServerSocket)siServerSocketField.get(this);} catch (Exception e) {SocketInterceptor.finest(e.getMessage());}
		try { laddress = (InetAddress)siAddressField.get(this);} catch (Exception e) {SocketInterceptor.finest(e.getMessage());}
		try { lfd = (FileDescriptor)siFdField.get(this);} catch (Exception e) {SocketInterceptor.finest(e.getMessage());}
		try { llocalport = siLocalportField.getInt(this);} catch (Exception e) {SocketInterceptor.finest(e.getMessage());}
		try { lport = siPortField.getInt(this);} catch (Exception e) {SocketInterceptor.finest(e.getMessage());}
		
		sb.append("THIS{");
		if (lsock==null)	sb.append("no socket");else sb.append("socket=").append(lsock.toString());		
		if (lssock==null)	sb.append(",no server socket");else sb.append(",server socket=").append(lssock.toString());
		if (laddress==null)	sb.append(",no address");else sb.append(",address=").append(laddress.toString());
		// Ports default to 0 in SocketImpl, so "no" is printed only when the reflective read
		// failed and left -1.
		if (llocalport==-1)	sb.append(",no llocalport");else sb.append(",llocalport=").append(llocalport);						
		if (lport==-1)		sb.append(",no lport"); else sb.append(",lport=").append(lport);		
		sb.append("} ");
		
		// The delegate section lists fd, which the section for this object leaves out.
		if(m_si!=null){
			try { lsock = (Socket)siSocketField.get(m_si);} catch (Exception e) {SocketInterceptor.finest(e.getMessage());}
			try { lssock = (ServerSocket)siServerSocketField.get(m_si);} catch (Exception e) {SocketInterceptor.finest(e.getMessage());}
			try { laddress = (InetAddress)siAddressField.get(m_si);} catch (Exception e) {SocketInterceptor.finest(e.getMessage());}
			try { lfd = (FileDescriptor)siFdField.get(m_si);} catch (Exception e) {SocketInterceptor.finest(e.getMessage());}
			try { llocalport = siLocalportField.getInt(m_si);} catch (Exception e) {SocketInterceptor.finest(e.getMessage());}
			try { lport = siPortField.getInt(m_si);} catch (Exception e) {SocketInterceptor.finest(e.getMessage());}

			sb.append(" PSI{");
			if (lsock==null)	sb.append("no socket");else sb.append("socket=").append(lsock.toString());		
			if (lssock==null)	sb.append(",no server socket");else sb.append(",server socket=").append(lssock.toString());
			if (laddress==null)	sb.append(",no address");else sb.append(",address=").append(laddress.toString());
			if (lfd==null)		sb.append(",no fd");else sb.append(",fd=").append(lfd.toString());
			if (llocalport==-1)	sb.append(",no llocalport");else sb.append(",llocalport=").append(llocalport);						
			if (lport==-1)		sb.append(",no lport"); else sb.append(",lport=").append(lport);		
			sb.append("} ");
		}
		return sb.toString();
	}

	
	//Save the field state of this and of the delegated PlainSocketImpl
	private void saveFieldState() {
		// The values of this object are stored before the delegate's so each snapshot matches the
		// object it came from.
		try {
			Socket lsock = (Socket)siSocketField.get(this);
			ServerSocket lssock = (ServerSocket)siServerSocketField.get(this);
			InetAddress laddress = (InetAddress)siAddressField.get(this);
			FileDescriptor lfd = (FileDescriptor)siFdField.get(this);
			int llocalport = siLocalportField.getInt(this);
			int lport = siPortField.getInt(this);
			socketState.setObj(EBAYSocketStateObject.StateChange.THIS_ONLY, lsock, lssock, lfd, laddress, llocalport, lport);
			
			// The delegate is read after its fields were set by the copy in callPlainSocketImpl,
			// so the snapshot holds the pre-call state.
			lsock = (Socket)siSocketField.get(m_si);
			lssock = (ServerSocket)siServerSocketField.get(m_si);
			laddress = (InetAddress)siAddressField.get(m_si);
			lfd = (FileDescriptor)siFdField.get(m_si);
			llocalport = siLocalportField.getInt(m_si);
			lport = siPortField.getInt(m_si);
			socketState.setObj(EBAYSocketStateObject.StateChange.PSI_ONLY, lsock, lssock, lfd, laddress, llocalport, lport);

		}
		catch (Throwable t) {
			throw new RuntimeException("Copying fields from PlainSocketImpl to EBaySocketImpl failed.", t);
		}
	}
	
	/**
	 * Narrows the declared exceptions for SocketImpl methods that may only throw SocketException.
	 */
	private final Object callPlainSocketImpl_SE(Method method, Object[] args) throws SocketException {
		try {
			return callPlainSocketImpl(method, args);
		}
		catch (Exception e) {
			// Any other IOException, such as a timeout from getOption, is wrapped as unchecked
			// because the signature cannot declare it.
			if (e instanceof SocketException)
				throw (SocketException)e;
			throw new RuntimeException(e);
		}
	}

	private final void realAccept(SocketImpl s) throws IOException {
		callPlainSocketImpl(psiAcceptMethod, new Object[] { s });
	}

	private final int realAvailable() throws IOException {
		Object result = callPlainSocketImpl(psiAvailableMethod, new Object[] {  });

		// The delegate's int result arrives boxed through reflection and is unboxed here.
		return ((Integer)result).intValue();
	}

	private final void realBind(InetAddress address, int port) throws IOException {
		// Boxing is required because Method.invoke takes only objects; the int parameter still
		// matches the reflected int.class.
		callPlainSocketImpl(psiBindMethod, new Object[] { address, new Integer(port) });
	}

	private final void realClose() throws IOException {
		 if(dbg) SocketInterceptor.finer("In ESockImpl.realClose()");
		 // Fixed false, so the stack capture below never runs unless this line is changed.
		 boolean showStack = false;
		 if(showStack && dbg) {
			 StringWriter sw = new StringWriter();
			 new Exception().printStackTrace(new PrintWriter(sw));
			 String trace = sw.toString();
			 SocketInterceptor.finest("ESockImpl.realClose() stack:" + trace);
		 }
		 callPlainSocketImpl(psiCloseMethod, new Object[] {  });
	}

	// The host/port and address/port variants delegate to the SocketAddress variant
	/**
	 * @param host
	 * @param port
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	private void realConnect(String host, int port) throws UnknownHostException, IOException {
		if(SocketInterceptor.isVerbose()) SocketInterceptor.debug("CONNECT to=" + host + ",port="+port);
		// An unresolved address is built and timeout 0 is passed, so any thread-context timeout
		// still applies in _realConnect.
		realConnect(InetSocketAddress.createUnresolved(host, port), 0);
	}

	private void realConnect(InetAddress address, int port) throws IOException {
		if(SocketInterceptor.isVerbose()) SocketInterceptor.debug("CONNECT to=" + address.toString() + ",port="+port);
		// Routed through the SocketAddress variant so it also gets context timeouts and the
		// default options.
		realConnect(new InetSocketAddress(address, port), 0);
	}

	private void realConnect(SocketAddress address, int timeout) throws IOException {
		if(SocketInterceptor.isVerbose()) SocketInterceptor.debug("CONNECT to=" + address.toString() + ",port="+port);
		_realConnect(address, timeout);
		// Runs only after a successful connect, since _realConnect rethrows I/O and runtime
		// failures; a failure here surfaces as the connect's SocketException.
		setDefaultSocketOptions();
	}


	/**
	 * Blocks until the socket is closed or the block time elapses.
	 *
	 * @param timeout
	 *          operation timeout in ms; 0 means none
	 * @param blockTime
	 *          time to block in ms; throws if it reaches a non-zero timeout
	 * @throws SocketTimeoutException
	 * @throws IOException
	 */

	public void blockForUnitTesting(int timeout,int blockTime)
		throws SocketTimeoutException, IOException  {
	
		// Zero or negative block time returns at once, with no timeout even when one is set.
		if(blockTime <= 0) return;

		// Example: timeout 500 and blockTime 1000 gives willThrow true, waits at most 500 ms and
		// then throws; timeout 0 and blockTime 200 waits up to 200 ms and returns normally.
		boolean willThrow = (timeout != 0 && blockTime >= timeout );
		int maxBlockTime = willThrow ? timeout : blockTime;
		ClsTimeKeeper futureTimeout = new ClsTimeKeeper(maxBlockTime);
		// Also exits early when the socket is closed or closing, but willThrow was fixed
		// beforehand, so a due timeout is still thrown after an early close.
		while ((!isClosedOrPending()) && (!futureTimeout.IsTimedOut())) {
			try {
				Thread.sleep(BLOCKTIME_POLL_INTERVAL);
			}
			catch (InterruptedException e) {
				// just loop back up
			}
		}
		// The message reports the requested block time, not the shortened wait.
		if(willThrow) {
			throw new SocketTimeoutException(
				"Socket operation timed out after " + blockTime +
			" ms.  " + "Timeout had been set to " + timeout + " ms." );
		}
	}
	
	private final void _realConnect(SocketAddress address, int timeout) 
			throws IOException {
		
		// Read before the try so the catch block can record failure details in it.
		SocketThreadContext tlcontext = SocketInterceptor.getActiveThreadContext();
		try {

			// Context timeouts and simulated blocking apply only when the interceptor reports the
			// Java implementation; otherwise the caller's timeout goes unchanged to the delegate.
			if (SocketInterceptor.isJavaImpl()) {

			if(tlcontext != null) {
				int connectTimeout = tlcontext.getConnectTimeout();
				// A positive context timeout replaces the caller's; for example a caller timeout 0
				// with a context value of 3000 connects with 3000 ms.
				if (connectTimeout>0) timeout=connectTimeout;
				// The simulated block runs before the real connect and may itself throw
				// SocketTimeoutException, which the catch below records like a real failure.
				if(tlcontext.getConnectBlockTime()> 0)
					blockForUnitTesting(timeout,tlcontext.getConnectBlockTime());
			}
			if(dbg) SocketInterceptor.debug( 4, "SOCKET", "ESockImpl.realConnect() w/ timeout=" + timeout);
			}

			callPlainSocketImpl(psiConnectSAiMethod, new Object[] { address, new Integer(timeout) });
		}
		catch(Exception e) {
			// Only the first failure is recorded: an existing close operation is left alone, and
			// the reason defaults to TIMEOUT only when no reason was set.
			if (tlcontext!=null && tlcontext.getCloseOperation() ==null) {
				tlcontext.setCloseOperation(CloseOperationEnum.CONNECT);
				if (tlcontext.getCloseReason()==null)tlcontext.setCloseReason(CloseReasonEnum.TIMEOUT); 
				tlcontext.setExceptionReason(new Throwable(e));
			}
			// The instance context gets the same treatment, so a failure is visible both on the
			// calling thread and on the socket.
			if (context!=null && context.getCloseOperation() ==null) {
				context.setCloseOperation(CloseOperationEnum.CONNECT);
				if (context.getCloseReason()==null)context.setCloseReason(CloseReasonEnum.TIMEOUT); 
				context.setExceptionReason(new Throwable(e));
			}
			if (tlcontext!=null && SocketInterceptor.isVerbose()) {
				SocketInterceptor.debug("setting CONNECT CloseReasonEnum." + tlcontext.getCloseReason() + " in ctx=" + tlcontext);
			}
			
			// IOExceptions, including timeouts, and RuntimeExceptions are rethrown unchanged after
			// recording; Errors bypass this block entirely.
			if (e instanceof IOException) 
				throw (IOException)e;
			else if (e instanceof RuntimeException)
				throw (RuntimeException)e;
		}		
	}

	/**
	 * @param stream
	 * @throws IOException
	 */
	private final void realCreate(boolean stream) throws IOException {
		// The flag selects a stream socket when true and a datagram socket when false, as in the
		// SocketImpl contract.
		callPlainSocketImpl(psiCreateMethod, new Object[] { Boolean.valueOf(stream) });
	}

	/**
	 * @return
	 * @throws IOException
	 */
	private final InputStream realGetInputStream() throws IOException {
		return (InputStream)callPlainSocketImpl(psiGetInputStreamMethod, new Object[] {  });
	}

	/**
	 * @param option
	 * @return
	 * @throws SocketException
	 */
	private final Object realGetOption(int option) throws SocketException {
		// Goes through the SocketException-only path because the SocketImpl getOption signature
		// declares no other checked exception.
		return callPlainSocketImpl_SE(psiGetOptionMethod, new Object[] { new Integer(option) });
	}

	/**
	 * @return
	 * @throws IOException
	 */
	private final OutputStream realGetOutputStream() throws IOException {
		return (OutputStream)callPlainSocketImpl(psiGetOutputStreamMethod, new Object[] {  });
	}

	/**
	 * @param backlog
	 * @throws IOException
	 */
	private final void realListen(int backlog) throws IOException {
		callPlainSocketImpl(psiListenMethod, new Object[] { new Integer(backlog) });
	}

	/**
	 * @param data
	 * @throws IOException
	 */
	private final void realSendUrgentData(int data) throws IOException {
		callPlainSocketImpl(psiSendUrgentDataMethod, new Object[] { new Integer(data) });
	}

	/**
	 * @param option
	 * @param value
	 * @throws SocketException
	 */
	private final void realSetOption(int option, Object value) throws SocketException {
		// Values must be the boxed types the delegate expects, for example Boolean for TCP_NODELAY
		// as sent by setDefaultSocketOptions.
		callPlainSocketImpl_SE(psiSetOptionMethod, new Object[] { new Integer(option), value });
	}

	/**
	 * @return boolean
	 */
	private final boolean realIsClosedOrPending() {
		// Any IOException from the delegated call is reported as closed, so callers such as the
		// block loop stop waiting.
		try {
			Object result = callPlainSocketImpl(psiIsClosedOrPendingMethod, new Object[] {  });
			return ((Boolean)result).booleanValue();
		}
		catch (IOException notPossible) {
			// from realInvoke
			return true;
		}
	}

	private final void realSetInputStream(InputStream in) {
		try {
				callPlainSocketImpl(psiSetInputStreamMethod, new Object[] { in });
			}catch(IOException e) {
				// The error is logged and swallowed, so callers of setInputStream never see it.
				log.log(LogLevel.ERROR,"realSetInputStream IOException:"+e.getMessage());
		}
	}
	

	public synchronized InputStream getInputStream() throws IOException {
		InputStream is = realGetInputStream();
		// Without an attached context the delegate's stream is returned unwrapped.
		if (context !=null) {
			is = new EBayInputStream(this, is);
		}
		return is;
	}

	public synchronized OutputStream getOutputStream() throws IOException {
		OutputStream os = realGetOutputStream();
		// Wrapped in the same condition as the input stream so both directions are intercepted
		// together.
		if (context !=null) {
			os = new EBayOutputStream(this, os);
		}
		return os;
	}

	protected void accept(SocketImpl s) throws IOException {
		realAccept(s);
	}

	protected int available() throws IOException {
		return realAvailable();
	}

	/**
	 * Bind the socket to a local address and port
	 *
	 * @param host
	 *            local address to bind to
	 * @param port
	 *            local port to bind to
	 * @throws IOException
	 */
	protected void bind(InetAddress host, int port) throws IOException {
		realBind(host, port);
	}

	/**
	 * Close the socket
	 *
	 * @throws IOException
	 */
	protected void close() throws IOException {
		if(SocketInterceptor.isVerbose())SocketInterceptor.debug("closing EBaySocketImpl="+this);
		// The socket is unregistered before the delegate closes, so it is removed even if the
		// close then throws.
		EBaySocketImplFactory.removeAssociatedSocket(this);
		realClose();
	}

	protected void connect(String host, int port) throws IOException {
		realConnect(host, port);
	}

	protected void connect(InetAddress address, int port) throws IOException {
		realConnect(address, port);
	}

	protected void connect(SocketAddress address, int timeout) throws IOException {
		realConnect(address, timeout);
	}

	protected void create(boolean stream) throws IOException {
		realCreate(stream);
	}

	protected void listen(int backlog) throws IOException {
		realListen(backlog);
	}

	protected void sendUrgentData(int data) throws IOException {
		realSendUrgentData(data);
	}

	public Object getOption(int optID) throws SocketException {
		return realGetOption(optID);
	}

	public void setOption(int optID, Object value) throws SocketException {
		realSetOption(optID, value);

	}

	public void setInputStream(InputStream is) throws SocketException {
		realSetInputStream(is);
	}

	public boolean isClosedOrPending() {
		return realIsClosedOrPending();
	}

	/**
	 * Should not be used if we are to be able to throttle bandwidth since
	 * access to the
	 * <p>
	 * SocketInputStream/OutputStream is required for that to happen.
	 */
	public final FileDescriptor acquireFD() {
		FileDescriptor fd = null;
		// The IOException is wrapped because this public method declares no checked exceptions.
		try {
			fd = realAcquireFD();
			return fd;
		}
		catch (IOException e) {
			throw new RuntimeException("Calling method acquireFD of PlainSocketImpl failed.", e);
		}
	}

	private FileDescriptor realAcquireFD() throws IOException {
		Object result = callPlainSocketImpl(psiAcquireFDMethod, new Object[] {  });

		return (FileDescriptor)result;
	}

	protected void finalize() throws IOException {
		// Also forwards finalization to the delegate through the usual field copy.
		realFinalize();
	}

	private void realFinalize() throws IOException {
		callPlainSocketImpl(psiFinalizeMethod, new Object[] {  });
	}

	public boolean isConnectionReset() {
		return realIsConnectionReset();
	}

	private boolean realIsConnectionReset() {
		try {
			Object result = callPlainSocketImpl(psiIsConnectionResetMethod, new Object[] {  });

			return ((Boolean)result).booleanValue();
		}
		catch (IOException e) {
			throw new RuntimeException("Calling method realIsConnectionReset of PlainSocketImpl failed.", e);
		}
	}

	public boolean isConnectionResetPending() {
		return realIsConnectionResetPending();
	}

	private boolean realIsConnectionResetPending() {
		// The false default is never returned on failure, since the catch rethrows; it only
		// satisfies definite assignment.
		Object result = false;
		try {
			result = callPlainSocketImpl(psiIsConnectionResetPendingMethod, new Object[] {  });
		}
		catch (IOException e) {
			throw new RuntimeException("Calling method realIsConnectionResetPending of PlainSocketImpl failed.", e);
		}
		// Unboxing the reflected Boolean result; a null result would throw NullPointerException
		// here.
		return ((Boolean)result).booleanValue();
	}

	public final void releaseFD() {
		realReleaseFD();
	}

	private void realReleaseFD() {
		try {
			callPlainSocketImpl(psiReleaseFDMethod, new Object[] {  });
		}
		catch (IOException e) {
			throw new RuntimeException("Calling method realReleaseFD of PlainSocketImpl failed.", e);
		}
	}

	public void setConnectionReset() {
		realSetConnectionReset();
	}

	private void realSetConnectionReset() {
		try {
			callPlainSocketImpl(psiSetConnectionResetMethod, new Object[] {  });
		}
		catch (IOException e) {
			throw new RuntimeException("Calling method realSetConnectionReset of PlainSocketImpl failed.", e);
		}
	}

	public void setConnectionResetPending() {
		realSetConnectionResetPending();
	}

	private void realSetConnectionResetPending() {
		try {
			callPlainSocketImpl(psiSetConnectionResetPendingMethod, new Object[] {  });
		}
		catch (IOException e) {
			throw new RuntimeException("Calling method realSetConnectionResetPending of PlainSocketImpl failed.", e);
		}
	}

	protected void shutdownInput() throws IOException {
		realShutdownInput();
	}

	private void realShutdownInput() throws IOException {
		callPlainSocketImpl(psiShutdownInputMethod, new Object[] {  });
	}

	protected void shutdownOutput() throws IOException {
		realShutdownOutput();
	}

	private void realShutdownOutput() throws IOException {
		callPlainSocketImpl(psiShutdownOutputMethod, new Object[] {  });
	}

	protected boolean supportsUrgentData() {
		return realSupportsUrgentData();
	}

	private boolean realSupportsUrgentData() {
		// The true default is what is returned when the delegated call fails, after a warning is
		// logged.
		Object result = true;
		try {
			result = callPlainSocketImpl(psiSupportsUrgentDataMethod, new Object[] {  });
		}
		catch (IOException e) {
			SocketInterceptor.warn("Calling method " + "realSupportsUrgentData" + "  failed. e=" + e.getMessage());
		}
		// On success this is the delegate's answer; on IOException it is the true default.
		return ((Boolean)result).booleanValue();
	}

	protected FileDescriptor getFileDescriptor() {
		return realGetFileDescriptor();
	}

	private FileDescriptor realGetFileDescriptor() {
		Object result = null;
		try {
			// SocketImpl's own accessor invoked on the delegate, so the result reflects the
			// delegate's fd after the safe copy, not necessarily this object's.
			result = callPlainSocketImpl(siGetFileDescriptorMethod, new Object[] {  });
		}
		catch (IOException e) {
			throw new RuntimeException("Calling method realGetFileDescriptor of PlainSocketImpl failed.", e);
		}
		return (FileDescriptor)result;
	}

	protected InetAddress getInetAddress() {
		return realGetInetAddress();
	}

	private InetAddress realGetInetAddress() {
		Object result = null;
		try {
			result = callPlainSocketImpl(siGetInetAddressMethod, new Object[] {  });
		}
		catch (IOException e) {
			throw new RuntimeException("Calling method realGetInetAddress of PlainSocketImpl failed.", e);
		}
		return (InetAddress)result;
	}

	protected int getLocalPort() {
		return realGetLocalPort();
	}

	private int realGetLocalPort() {
		Object result = null;
		try {
			// The delegate's value wins; for example local port 0 here and 8080 in the delegate
			// returns 8080, since safe copy does not write zero.
			result = callPlainSocketImpl(siGetLocalPortMethod, new Object[] {  });
		}
		catch (IOException e) {
			throw new RuntimeException("Calling method realGetLocalPort of PlainSocketImpl failed.", e);
		}
		// The int comes back boxed as Integer through reflection.
		return ((Integer)result).intValue();
	}

	protected int getPort() {
		return realGetPort();
	}

	private int realGetPort() {
		Object result = null;
		try {
			result = callPlainSocketImpl(siGetPortMethod, new Object[] {  });
		}
		catch (IOException e) {
			throw new RuntimeException("Calling method realGetPort of PlainSocketImpl failed.", e);
		}
		return ((Integer)result).intValue();
	}

	ServerSocket getServerSocket() {
		return realGetServerSocket();
	}

	private ServerSocket realGetServerSocket() {
		Object result = null;
		try {
			result = callPlainSocketImpl(siGetServerSocketMethod, new Object[] {  });
		}
		catch (IOException e) {
			throw new RuntimeException("Calling method realGetServerSocket of PlainSocketImpl failed.", e);
		}
		return (ServerSocket)result;
	}

	public Socket getSocket() {
		return realGetSocket();
	}

	private Socket realGetSocket() {
		Object result = null;
		try {
			result = callPlainSocketImpl(siGetSocketMethod, new Object[] {  });
		}
		catch (IOException e) {
			throw new RuntimeException("Calling method realGetSocket of PlainSocketImpl failed.", e);
		}
		return (Socket)result;
	}

	void reset() throws IOException {
		realReset();
	}

	private void realReset() throws IOException {
		callPlainSocketImpl(siResetMethod, new Object[] {  });
	}

	protected void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		realSetPerformancePreferences(connectionTime, latency, bandwidth);
	}

	private void realSetPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		try {
			// Goes through the SocketException-only wrapper; the catch here turns that into an
			// unchecked exception since this method declares none.
			callPlainSocketImpl_SE(siSetPerformancePreferencesMethod, new Object[] { new Integer(connectionTime), new Integer(latency), new Integer(bandwidth) });
		}
		catch (IOException e) {
			throw new RuntimeException("Calling method realSetPerformancePreferences of PlainSocketImpl failed.", e);
		}
	}

	void setServerSocket(ServerSocket soc) {
		realSetServerSocket(soc);
	}

	private void realSetServerSocket(ServerSocket soc) {
		try {
			callPlainSocketImpl_SE(siSetServerSocketMethod, new Object[] { soc });
		}
		catch (IOException e) {
			throw new RuntimeException("Calling method realSetServerSocket of PlainSocketImpl failed.", e);
		}
	}

	void setSocket(Socket soc) {
		realSetSocket(soc);
	}

	private void realSetSocket(Socket soc) {
		try {
			callPlainSocketImpl_SE(siSetSocketMethod, new Object[] { soc });
		}
		catch (IOException e) {
			throw new RuntimeException("Calling method realSetSocket of PlainSocketImpl failed.", e);
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */

	public String toString() {
		// Reads the inherited fields directly, so it shows values from the last delegated call's
		// copy-back and not a live query of the delegate.
		return "EBaySocketImpl (" + m_id + ")" +
		       "[addr=" + address + ",port=" + port + ",localport=" + localport + "]";
	}

	/**
	 * Replace the delegated SocketImpl.
	 *
	 * @param si
	 */
	protected void setDelegateSocketImpl(SocketImpl si) {
		// The replacement must be an instance of the class the cached methods were looked up on,
		// because Method.invoke rejects other receivers.
		m_si = si;
	}

	/**
	 * Copy the fields of the given EBaySocketImpl to its own delegated SocketImpl.
	 *
	 * @param delegateAttrs
	 */
	public void assignDelegatedSocketImplAttrs(SocketImpl delegateAttrs) {
		// Copies the argument's fields into the argument's own delegate, in full mode including
		// nulls, and leaves this object untouched; other SocketImpl types are ignored.
		if (delegateAttrs instanceof EBaySocketImpl)
			((EBaySocketImpl)delegateAttrs).copyFieldsToDelegatedSocketImpl_REAL();
	}


	public static String generateId(EBaySocketImpl socketImpl){
		// Hex form of the identity hash code, for example 1a2b3c; equal objects by equals can
		// still get different labels.
		return	Integer.toHexString(System.identityHashCode(socketImpl));
	}
}
