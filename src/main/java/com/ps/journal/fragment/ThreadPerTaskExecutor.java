/*
 * Runs each submitted task on a newly started thread, with no pooling or queue.
 */
package com.ps.journal.fragment;

import java.util.concurrent.Executor;

class ThreadPerTaskExecutor implements Executor {
    public void execute(Runnable r) {
        new Thread(r).start();
    }
}
