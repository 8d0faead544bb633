package com.ebay.kernel.util;

/**
 * A stream of strings that can be written to.
 */
public interface StringStream {

	/**
	 * Writes the given string to this stream.
	 */
	public StringStream write(String str);
	    
    /**
     * Adapter to RopeBuffer
     */
    public static class RopeBufferStringStreamAdapter implements StringStream {
    	
    	final RopeBuffer m_buffer;
    	
    	public RopeBufferStringStreamAdapter(RopeBuffer buffer) {
    		// Rejected here so write never meets a null buffer.
    		if (buffer == null) {
    			throw new RuntimeException("input buffer is null");
    		}
    		m_buffer = buffer;
    	}
    	
    	public StringStream write(String string) {
    		m_buffer.append(string);
    		// Returns this so writes chain, e.g. s.write("a").write("b").
    		return this;
    	}
    }

	/**
	 * create a new StringStream onto a RopeBuffer.
	 */
	static class RopeBufferStringStream extends RopeBuffer implements StringStream {
		/**
		 * The buffer is the stream itself, with no separate target to manage.
		 */
		public RopeBufferStringStream() {
			super();
		}
	    
		public StringStream write(String string) {
			this.append(string);
			return this;
		}
	}
}
