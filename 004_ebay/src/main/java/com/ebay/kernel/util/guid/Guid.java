package com.ebay.kernel.util.guid;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;

/**
 * Generator of globally unique ids. Each id is 128 bits written as 32 lower-case hex digits:
 * <ul>
 * <li>64 bits: the time in milliseconds shifted left by 16 bits plus a 16-bit sequence; the value
 * only grows, so ids of one generator never repeat, even for many ids within one millisecond,</li>
 * <li>32 bits: the IPv4 address of this host (the last four bytes of its address),</li>
 * <li>32 bits: a random number drawn when the generator is created, which keeps generators in
 * different processes on the same host apart.</li>
 * </ul>
 */
public class Guid {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private final int m_hostBits;
	private final int m_instanceBits;

	/** Last time-and-sequence value handed out. */
	private long m_lastTimeSeq;

	/**
	 * @throws UnknownHostException if the local host address cannot be found
	 */
	public Guid() throws UnknownHostException {
		byte[] addr = InetAddress.getLocalHost().getAddress();
		int host = 0;
		// An IPv4 address gives all four of its bytes; a 16-byte IPv6 address gives its last four.
		for (int i = Math.max(0, addr.length - 4); i < addr.length; i++) {
			// The mask stops a negative byte from filling the upper bits with ones.
			host = (host << 8) | (addr[i] & 0xFF);
		}
		m_hostBits = host;
		m_instanceBits = new SecureRandom().nextInt();
	}

	/**
	 * @return the next id, 32 lower-case hex digits
	 */
	public String nextISOGUID() {
		long timeSeq;
		synchronized (this) {
			// With millis 1000, the first id gets 65536000 and the next one in that millisecond
			// gets 65536001. The max also keeps the values growing if the clock goes back.
			timeSeq = Math.max(System.currentTimeMillis() << 16, m_lastTimeSeq + 1);
			m_lastTimeSeq = timeSeq;
		}
		char[] out = new char[32];
		putHex(out, 0, timeSeq, 16);
		putHex(out, 16, m_hostBits & 0xFFFFFFFFL, 8);
		putHex(out, 24, m_instanceBits & 0xFFFFFFFFL, 8);
		return new String(out);
	}

	private static void putHex(char[] out, int offset, long value, int digits) {
		for (int i = digits - 1; i >= 0; i--) {
			// Digits are filled from the right, so 0x2a with 4 digits gives "002a". Only the low
			// digits*4 bits are written.
			out[offset + i] = HEX[(int) (value & 0xF)];
			value >>>= 4;
		}
	}
}
