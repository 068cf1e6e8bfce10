/*
 * Installs the positive-button handler once an AlertDialog is shown, since the dialog's buttons
 * exist only after show. Kind 0 wires a choice list with its selected-index array, and any other
 * kind wires a text callback with its input field. Both pass the same dialog and activity to a
 * DialogActionListener with a matching mode, so kind and the payload and extra types must agree.
 */
package app.offers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.lornerel.MainActivity;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final int kind;
    public final Object payload;
    public final Object extra;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogShowListener(int kind, AlertDialog dialog, MainActivity activity, Object payload, Object extra) {
        this.kind = kind;
        this.payload = payload;
        this.extra = extra;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialog) {

        boolean foreground = MainActivity.inForeground;
        switch (this.kind) {
            case 0:
                final AlertDialog alertDialog = this.dialog;
                MainActivity activity = this.activity;
                ArrayList choices = (ArrayList) this.payload;
                int[] selected = (int[]) this.extra;

                // Throws NullPointerException if activity is null; the returned class is not used.
                activity.getClass();
                // Setting the button's own click listener replaces the dialog's default handler,
                // so the dialog no longer dismisses itself and DialogActionListener decides when
                // to close it.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogActionListener(0, alertDialog, activity, choices, selected));
                break;
            default:
                activity = this.activity;
                Consumer callback = (Consumer) this.payload;
                EditText input = (EditText) this.extra;
                final AlertDialog shownDialog = this.dialog;
                activity.getClass();

                // Same replacement as kind 0, passing the callback and input instead of the list
                // and array.
                shownDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogActionListener(1, shownDialog, activity, callback, input));
                break;
        }
    }
}
