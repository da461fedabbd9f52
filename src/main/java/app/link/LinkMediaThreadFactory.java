/*
 * Creates threads named "link-media" and marks them as daemons, so they never keep the process
 * running on their own.
 */
package app.link;

import java.util.concurrent.ThreadFactory;

public final class LinkMediaThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "link-media");
        thread.setDaemon(true);
        return thread;
    }
}
