package com.ebay.kernel.service.invocation.client.http.nio;

import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.service.invocation.HttpConfig;

/**
 * HTTP settings of a service called through the non-blocking client: whether redirects are
 * followed, whether connections are kept alive for reuse, and whether the proxy is used.
 * A change of KEEP_ALIVE_ENABLED turns the client's connection cache on or off at once.
 */
public class NioHttpConfig extends HttpConfig {

    private static final long serialVersionUID = 1L;

    public NioHttpConfig(BeanConfigCategoryInfo category, boolean followHttpRedirect,
                         boolean keepAliveEnabled, boolean proxyEnabled) {
        // Adds nothing to HttpConfig; the three flags are passed on in the same order.
        super(category, followHttpRedirect, keepAliveEnabled, proxyEnabled);
    }
}
