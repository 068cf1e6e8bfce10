/*
 * Packs six small jobs into one Runnable, picked by kind and fed an untyped target and payload
 * that each branch casts. Kinds 0 to 2 serve the auth screen: kind 2 runs a ThrowingTask and turns
 * any failure into a kind 0 status message. Kinds 3 and 4 run a sync and finish a scheduled job,
 * using SyncManager's shared status.
 */
package app.offers;

import android.content.Context;

import com.lornerel.AuthActivity;
import com.lornerel.SyncJobService;

    public final class UiTaskRunnable implements Runnable {
        public final int kind;
        public final Object target;
        public final Object payload;

        public UiTaskRunnable(int kind, Object target, Object payload) {
            this.kind = kind; this.target = target; this.payload = payload;
        }
        @Override
        public final void run() {
            switch (kind) {
                case 0:
                    showStatus();
                    break;
                case 1:
                    runIfActive();
                    break;
                case 2:
                    runAuthTask();
                    break;
                case 3:
                    runSync();
                    break;
                case 4:
                    finishJob();
                    break;
                default:
                    applyTypeface();
                    break;
            }
        }

        private void applyTypeface() {
            ((e.u_2) target).b((android.graphics.Typeface) payload);
        }
        private void finishJob() {
            SyncJobService service = (SyncJobService) this.target;
            android.app.job.JobParameters params = (android.app.job.JobParameters) payload;
            // Reschedule only while signed in and the last sync did not succeed
            service.jobFinished(params, !AccountSession.hasSession(service) || SyncManager.syncStatus.startsWith("Synced") ? false : true);
        }
        private void runSync() {
            Context context = (Context) target;
            Runnable callback = (Runnable) payload;
            try {
                SyncManager.performSync(context);
            } catch (CaptureException exception) {
                // && binds before ||, so code 401 alone, or code 400 whose detail mentions
                // refresh, asks for a new sign-in. A 500, for example, gives 'Sync pending. ' plus
                // the message.
                SyncManager.syncStatus = exception.code == 401 || exception.code == 400 && exception.detail.contains("refresh")
                        ? "Sign in again to resume sync"
                        : "Sync pending. " + exception.getMessage();
            } catch (Exception exception) {
                SyncManager.syncStatus = "Offline or service unavailable. Offers remain saved on this device.";
            } finally {
                // The running flag is cleared before the callback runs, and both happen on success
                // or failure.
                SyncManager.syncRunning.set(false);
                callback.run();
            }
        }
        private void runAuthTask() {
            final ThrowingTask task = (ThrowingTask) payload;
            AuthActivity activity = (AuthActivity) target;
            try {
                task.run();
            } catch (Exception exception) {
                // Only a CaptureException's own message reaches the user; any other exception
                // becomes the generic advice.
                final String message = exception instanceof CaptureException ? exception.getMessage() : "Could not complete this request. Check your connection or request a fresh email link on this phone.";
                activity.postToMainThread(new UiTaskRunnable(0, activity, message));
            }
        }
        private void runIfActive() {
            AuthActivity activity = (AuthActivity) target;
            Runnable task = (Runnable) payload;
            // Skips the task once the activity is finishing or destroyed.
            if (!activity.isFinishing() && !activity.isDestroyed()) task.run();
        }
        private void showStatus() {
            AuthActivity activity = (AuthActivity) target;
            String message = (String) payload;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.primaryButton.setEnabled(true); activity.statusText.setTextColor(0xffbe2340); activity.statusText.setText(message);
            }
        }
    }
