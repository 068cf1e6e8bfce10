package app.loader;

// Thread that drops to the lowest priority and waits until it is interrupted.
public final class IdleThread extends Thread {

    public IdleThread(java.lang.ThreadGroup group, java.lang.String name) {
        super(group, name);
    }

    @Override
    public final void run() {
        // Lowest thread priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
        // Wait until interrupted.
        synchronized (this) {
            try {
                while (true) {
                    // wait() can wake spuriously, so it loops; only an interrupt ends the thread.
                    this.wait();
                }
            } catch (java.lang.InterruptedException e) {
            }
        }
    }
}
