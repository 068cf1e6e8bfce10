// Compile-only stand-in for an outside library's upload job (dead path in this app).
package upload;

import core.UploadTarget;

public class UploadJob {
    public Scheduler scheduler;

    public static class Scheduler {
        public void schedule(UploadTarget target, int attempt, boolean force) {
        }
    }
}
