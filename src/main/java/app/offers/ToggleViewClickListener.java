/*
 * Handles three click behaviours, with the fields cast differently for each kind: kind 0 opens a
 * rename, duplicate and delete popup for a strategy, kind 1 shows help text for a metric, and any
 * other kind expands or collapses a detail row. The view field holds MainActivity for kinds 0 and
 * 1 but the detail TextView otherwise, so callers must pass matching types.
 */
package app.offers;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lornerel.MainActivity;

public final class ToggleViewClickListener implements View.OnClickListener {
    private final int kind; private final KeyEvent.Callback view; private final Object first; private final Object second;
    public ToggleViewClickListener(KeyEvent.Callback view, Object first, Object second, int kind) {
        this.kind = kind; this.view = view; this.first = first; this.second = second;
    }
    @Override public void onClick(View item) {
        switch (kind) {
            case 0 -> {
                var foreground = MainActivity.inForeground;
                var activity = (MainActivity) view;
                Button button = (Button) first; MarketProfile profile = (MarketProfile) second;
                var menu = new PopupMenu(activity, button);
                menu.getMenu().add("Rename"); menu.getMenu().add("Duplicate"); menu.getMenu().add("Delete");
                menu.setOnMenuItemClickListener(new StrategyMenuListener(activity, profile));
                menu.show();
            }
            case 1 -> {
                var foreground = MainActivity.inForeground;
                var activity = (MainActivity) view;
                var title = (String) first;
                var field = (String) second;
                new android.app.AlertDialog.Builder(activity).setTitle(title)
                        .setMessage(HelpTexts.getMetricHelp(field)).setPositiveButton("Got it", null).show();
            }
            // The state comes from the detail's visibility: a visible detail becomes GONE, the
            // toggle shows plus and the row is deselected, and the reverse otherwise; the state
            // description is set only on API 30 (R) and above.
            default -> { TextView detail = (TextView) view; TextView toggle = (TextView) first; LinearLayout row = (LinearLayout) second; var expanded = detail.getVisibility() == View.VISIBLE; detail.setVisibility(expanded ? View.GONE : View.VISIBLE); toggle.setText(expanded ? "+" : "−"); row.setSelected(!expanded); if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) row.setStateDescription(expanded ? "Collapsed" : "Expanded"); }
        }
    }
}
