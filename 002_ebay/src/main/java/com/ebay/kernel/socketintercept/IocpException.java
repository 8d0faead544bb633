package com.ebay.kernel.socketintercept;

import java.io.IOException;

/**
 * IOException carrying a native error code.
 */
public class IocpException extends IOException {

	
	
	/**
	 * The wait operation timed out.
	 */
	public static final  int ERR_TIMEOUT  = 258;
	/**
	 * An overlapped I/O operation is in progress
	 */
	public static final  int ERR_IO_PENDING  = 997;

	

	/**
	 * The I/O (reading/writing) operation was aborted because of either a thread exit or an
	 * application request.
	 */
	public static final  int ERR_ABORTED = 995;

	/**
	 * The network name is no longer available.
	 */
	public static final int ERR_NETNAME_DELETED = 0x40;
	
	private final int m_errorCode;
	

	/**
	 * The code is kept as given and also appended to the message, for example "connect failed.
	 * ErrorCode: 997".
	 */
	IocpException(String msg, int errorCode) {
		 super(buildMsg(msg, errorCode)); 
		 m_errorCode = errorCode;
    }
	
	
	private static String buildMsg(String msg, int errorCode) {
		StringBuilder sb = new StringBuilder();
		sb.append(msg);
		sb.append(". ErrorCode: ");
		getErrorCodeStr(sb, errorCode);
		return( sb.toString());
	}
	
	/**
	 * Appends the number only; no symbolic name is added for known codes.
	 */
	private static final void getErrorCodeStr(StringBuilder sb, int errorCode)
	{
		sb.append(errorCode);	
	}

	public int getErrorCode() {
		return m_errorCode;
	}
	
		

}
