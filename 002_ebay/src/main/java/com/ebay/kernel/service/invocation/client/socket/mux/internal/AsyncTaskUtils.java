package com.ebay.kernel.service.invocation.client.socket.mux.internal;

import java.nio.channels.SelectionKey;

/**
 * Helpers of the MUX/DEMUX selector loop.
 */
public final class AsyncTaskUtils {

    private AsyncTaskUtils() {
    }

    /**
     * Changes the interest of a key: the operations to remove, then the ones to add.
     */
    public static void updateKeyOps(SelectionKey key, int removeOps, int addOps) {
        // Removal is applied before addition, so an op named in both sets ends up set.
        key.interestOps((key.interestOps() & ~removeOps) | addOps);
    }
}
