package com.ebay.kernel.ratelimiter;

import java.nio.ByteBuffer;

/**
 * Interface for a RateLimiter Request.
 */
public interface IRequest {

	/**
	 * Returns the version number associated with a RateLimiter Request.
	 * @return int
	 */
	public int getVersion();
	
	/**
	 * Returns the request Id associated with this request.
	 * @return int
	 */
	public int getRequestId();
	
	/**
	 * Returns the size of the serialized request in bytes.
	 * @return int
	 */
	public int size();
	
	/**
	 * Writes this request into a ByteBuffer using the given request id.
	 */	
	public ByteBuffer toByteBuffer(ByteBuffer b, int requestId);
}
