/*
 * Dispatches clicks on menu and settings entries to MainActivity by the action number fixed at
 * construction. An entry either opens a screen, opens a system page or another app through an
 * Intent, or starts the strategy-creation or CSV-export flow. Any action outside 0 to 9 behaves
 * like the back button.
 */
package app.offers;

import android.view.View;

import com.lornerel.MainActivity;

/**
 * Click handlers for menu and settings entries; {@code action} selects which one runs.
 */
public final class MenuClickListener implements View.OnClickListener {
    private final int action;
    private final MainActivity activity;

    public MenuClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0 -> { var a = MainActivity.inForeground; activity.showHowItWorksScreen(); }
            case 1 -> { var a = MainActivity.inForeground; activity.showFAQsScreen(); }
            case 2 -> {
                var a = MainActivity.inForeground;
                // Opens a mail app addressed to support; if no app handles the mailto link, the
                // address is shown in a dialog instead.
                try { activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:support@mail.example"))); }
                catch (android.content.ActivityNotFoundException e) { new android.app.AlertDialog.Builder(activity).setTitle("Support").setMessage("support@mail.example").setPositiveButton("Close", null).show(); }
            }
            case 3 -> { var a = MainActivity.inForeground; activity.showPrivacyScreen(); }
            case 4 -> { var a = MainActivity.inForeground; activity.showAboutScreen(); }
            case 5 -> {
                var a = MainActivity.inForeground;
                // Opens the system overlay-permission page for this package, the permission that
                // MainClickListener case 11 checks with canDrawOverlays.
                activity.startActivity(new android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, android.net.Uri.parse("package:" + activity.getPackageName())));
            }
            // Pending edits are saved before the picker opens, as case 8 does before the strategy
            // list.
            case 6 -> { var a = MainActivity.inForeground; activity.saveOpenEdits(); activity.showStrategyPicker(); }
            // The name field starts empty; ResultCallback kind 1 then creates a profile under the
            // entered name.
            case 7 -> { var a = MainActivity.inForeground; activity.showTextInputDialog("Create strategy", "", new app.offers.ResultCallback(1, activity)); }
            case 8 -> { var a = MainActivity.inForeground; activity.saveOpenEdits(); activity.showStrategies(); }
            case 9 -> {
                var a = MainActivity.inForeground;
                // The request code identifies this result when it comes back. The user picks where
                // the CSV file is created.
                activity.startActivityForResult(new android.content.Intent(android.content.Intent.ACTION_CREATE_DOCUMENT).setType("text/csv").addCategory(android.content.Intent.CATEGORY_OPENABLE).putExtra(android.content.Intent.EXTRA_TITLE, "GigWisely-offers.csv"), MainActivity.REQUEST_EXPORT_CSV);
            }
            // Every unhandled action, negative ones included, acts as a back press.
            default -> { var a = MainActivity.inForeground; activity.onBackPressed(); }
        }
    }
}
