/*
 * Cancels a LoadThread from another thread: holding the worker's lock, it marks the load
 * cancelled, disconnects any open connection and interrupts the worker, so run drops the response
 * or ends without an error page.
 */
package jp.norvemex.mb.dmb;

import java.net.HttpURLConnection;

final class ThreadStopper extends Thread {
    ThreadStopper(LoadThread loadthread) {
        this.worker = loadthread;
    }

    @Override
    public final void run() {
        synchronized (this.worker.lock) {
            this.worker.cancelled = true;
            if (this.worker.connection != null)
                this.worker.connection.disconnect();
            this.worker.interrupt();
        }
    }

    final LoadThread worker;
}
