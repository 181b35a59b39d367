/*
 * A cached pool reuses idle threads and adds new ones without limit, so a blocked task never holds
 * up later ones.
 */
package com.nearme.game.sdk.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Runs the SDK's requests on background threads; a sender may block while it waits for the service or init.
public class GCExecutor {
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public void execute(Runnable task) {
        pool.execute(task);
    }
}
