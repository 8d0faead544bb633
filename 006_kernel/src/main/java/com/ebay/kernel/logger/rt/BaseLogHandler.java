package com.ebay.kernel.logger.rt;

import java.util.logging.StreamHandler;

/**
 * Specify appropriate java.util.logging.Handler subclass to be used.
 * Prevent certain components of the system from getting hard-wired onto
 * specific logging implementations.
 */
public class BaseLogHandler
   extends StreamHandler
{
}
