package com.ebay.kernel.cal.java.test;

import com.ebay.kernel.cal.ICalService;

/**
 * A simple interface that provides access to the delegate ICalService of the test CAL service being tested.
 */
public interface ITestCalDelegateService {

	/**
	 * Returns the ICalService that the test CAL service delegates to.
	 */
	ICalService getDelegateService();
}
