package com.ebay.kernel.calwrapper.trafficlimiter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job "traffic limiter client address": an IPv4 address becomes its 32-bit value; text that is
 * no address gives 0.
 */
public class TrafficLimiterServiceHelperTest {

	@Test
	public void convertsDottedQuad() {
		assertEquals(0x0A010203, TrafficLimiterServiceHelper.convertIpAddress("10.1.2.3"));
		assertEquals(0xC0A800FF, TrafficLimiterServiceHelper.convertIpAddress("192.168.0.255"));
	}

	@Test
	public void wirelessAddressWithHighMallIdIsByteReversed() {
		// 913.2048.0.1 packs to 0x80000001, whose top bit is set.
		assertEquals(0x01000080, TrafficLimiterServiceHelper.convertIpAddress("913.2048.0.1"));
	}

	@Test
	public void invalidOrEmptyGivesZero() {
		// An octet above 255 gives 0.
		assertEquals(0, TrafficLimiterServiceHelper.convertIpAddress("10.1.2.300"));
		// Fewer than four parts gives 0.
		assertEquals(0, TrafficLimiterServiceHelper.convertIpAddress("10.1.2"));
		assertEquals(0, TrafficLimiterServiceHelper.convertIpAddress(""));
	}
}
