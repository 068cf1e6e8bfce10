/*
 * Handles the confirm button of two dialogs on the main screen: choosing the active market profile
 * from a list, or passing typed text to a callback. Each path dismisses the dialog only after its
 * action succeeds, then refreshes a screen. A RuntimeException leaves the dialog open and is shown
 * to the user instead.
 */
package app.offers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.lornerel.MainActivity;

    /**
     * Kind 0 expects data to be an ArrayList of MarketProfile and extra an int array. Any other kind
     * expects a String Consumer and an EditText.
     */
    public final class DialogActionListener implements View.OnClickListener {
        public final int kind;
        public final MainActivity activity;
        public final Object data;
        public final Object extra;
        public final AlertDialog dialog;

        public DialogActionListener(int kind, AlertDialog dialog, MainActivity activity, Object data, Object extra) {
            this.kind = kind; this.activity = activity; this.data = data; this.extra = extra; this.dialog = dialog;
        }
        @Override
        public final void onClick(View view) {
            switch (kind) {
                case 0:
                    selectProfile(view);
                    break;
                default:
                    submitInput(view);
                    break;
            }
        }

        private void submitInput(View v) {
            java.util.function.Consumer<String> onSubmit = (java.util.function.Consumer<String>) data;
            android.widget.EditText input = (android.widget.EditText) extra;
            MainActivity inst = activity;
            Dialog shownDialog = dialog;
            try {
                // The callback validates by throwing: its exception message becomes the field's
                // error, and the dialog stays open for correction. A null message clears the
                // error.
                onSubmit.accept(input.getText().toString());
                shownDialog.dismiss();
                inst.showStrategies();
            } catch (RuntimeException exception) {
                input.setError(exception.getMessage());
            }
        }
        private void selectProfile(View v) {
            java.util.ArrayList<MarketProfile> list = (java.util.ArrayList<MarketProfile>) data;
            int[] checked = (int[]) extra;
            Dialog shownDialog = dialog;
            MainActivity inst = activity;
            try {
                // checked[0] is the chosen index into list; an out-of-range index throws and is
                // reported through showError.
                ProfileStore.setActiveProfile(inst, list.get(checked[0]).profileId);
                shownDialog.dismiss();
                // Redraws whichever screen is current, Strategy or otherwise the home screen, so
                // it reflects the new active profile.
                if (inst.currentScreen.equals("Strategy")) inst.showStrategyScreen();
                else inst.showHomeScreen();
            } catch (RuntimeException exception) {
                inst.showError(exception);
            }
        }
    }
