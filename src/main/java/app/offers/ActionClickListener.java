/*
 * Routes dialog button clicks by kind. Kind 0 copies a download link to the clipboard; 1 and 2
 * sign out and restart at AuthActivity; any other kind writes the clicked index into an int array.
 * target is cast according to kind, so callers must pair kinds 0 to 2 with a MainActivity and the
 * default with an int[] of length at least one.
 */
package app.offers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.lornerel.AuthActivity;
import com.lornerel.MainActivity;

import org.json.JSONObject;

public final class ActionClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object target;

    /**
     * Nothing ties kind to the type of target; a wrong pairing shows up as a ClassCastException on
     * click.
     */
    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        boolean foreground = MainActivity.inForeground;
        switch (this.kind) {
            case 0:
                final MainActivity activity = (MainActivity) this.target;
                ((ClipboardManager) activity.getSystemService("clipboard"))
                        .setPrimaryClip(ClipData.newPlainText("GigWisely APK", "https://downloads.example/releases/download/v0.12.8/DriveWisely.apk"));
                Toast.makeText(activity, "Download link copied", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                final MainActivity activity2 = (MainActivity) this.target;

                // Read before signOut deletes the session file, so the access token is still
                // available for the server logout.
                JSONObject session = AccountSession.readSession(activity2);
                AccountSwitcher.signOut(activity2);
                SyncManager.syncStatus = "Signed out";
                // The server is told only when a session existed; the request runs on its own
                // thread because it does network I/O.
                if (session != null) {
                    new Thread(new SignOutRequest(session, 1), "account-signout").start();
                }
                // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back cannot
                // return to signed-in screens.
                activity2.startActivity(new Intent(activity2, AuthActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                activity2.finish();
                break;
            case 2:
                final MainActivity activity3 = (MainActivity) this.target;

                JSONObject session2 = AccountSession.readSession(activity3);
                AccountSwitcher.signOut(activity3);
                SyncManager.syncStatus = "Signed out";
                if (session2 != null) {
                    // Differs from kind 1 only in the mode passed to SignOutRequest.
                    new Thread(new SignOutRequest(session2, 0), "account-signout").start();
                }
                activity3.startActivity(new Intent(activity3, AuthActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                activity3.finish();
                break;
            default:
                foreground = MainActivity.inForeground;
                int[] choice = (int[]) this.target;
                // Stores the clicked item's index in the array, so code holding the same array
                // sees the choice.
                choice[0] = which;
                break;
        }
    }
}
