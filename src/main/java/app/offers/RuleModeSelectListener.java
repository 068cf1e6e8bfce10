/*
 * Handles taps on a group of three buttons that set the hourly, mileage or rating mode. Open edits
 * are flushed first, then the change is refused while capture runs. Otherwise the strategy is
 * reloaded, one field is set, and it is written back before activity.activeStrategy is replaced.
 * The three buttons are then restyled. Every RuntimeException, including the capture refusal, goes
 * to activity.showError instead of propagating.
 */
package app.offers;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import app.util.EnumValues;

import com.lornerel.CaptureService;
import com.lornerel.MainActivity;

import ui.LayoutFactory;

/**
 * Stores one of three preset values for a strategy field and highlights the chosen button.
 */
public final class RuleModeSelectListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;
    public final String field;
    public final Button[] buttons;

    public RuleModeSelectListener(MainActivity activity, int index, String field, Button[] buttons) {
        this.activity = activity;
        this.index = index;
        this.field = field;
        this.buttons = buttons;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        final int index = this.index;
        String field = this.field;

        final Button[] buttons = this.buttons;
        boolean foreground = MainActivity.inForeground;
        // Called before the capture check, so it runs even when the mode change is refused.
        activity.saveOpenEdits();
        try {
            if (CaptureService.running) {
                throw new IllegalStateException("Stop monitoring before editing your strategy.");
            }
            // Reloaded by id rather than edited through activeStrategy, so the write starts from
            // what the store holds.
            MarketProfile strategy = ProfileStore.getProfile(activity, activity.activeStrategy.profileId);
            int[] modes = new int[3];
            // Only the three modes are copied; index must be 0 to 2 or this throws.
            System.arraycopy(EnumValues.MODES, 0, modes, 0, 3);
            int value = modes[index];
            // Any field other than "hourly" or "mileage" sets ratingMode.
            if (field.equals("hourly")) {
                strategy.passengerRules.hourlyMode = value;
            } else if (field.equals("mileage")) {
                strategy.passengerRules.mileageMode = value;
            } else {
                strategy.passengerRules.ratingMode = value;
            }
            // Stored before activeStrategy is replaced, so a failed update leaves the activity's
            // copy unchanged and is reported by the catch.
            ProfileStore.updateProfile(activity, strategy);
            activity.activeStrategy = strategy;
            int i = 0;
            // buttons must have at least three entries; the tapped button takes the others' text
            // color as its background and shows white text.
            while (i < 3) {
                buttons[i].setSelected(i == index);
                buttons[i].setTextColor(i == index ? Color.WHITE : -12036038);
                Button button = buttons[i];
                int color = i == index ? -12036038 : -520;
                button.setBackground(LayoutFactory.roundedBackground(activity, color, 24));
                i++;
            }
        } catch (RuntimeException error) {
            activity.showError(error);
        }
    }
}
