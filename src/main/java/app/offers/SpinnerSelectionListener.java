/*
 * Routes a spinner or list selection by kind. Kind 0 sets the main activity's date filter and
 * refreshes its history list, kind 1 works on a popup owner, and any other kind passes the
 * position to a SearchView.
 */
package app.offers;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.SearchView;

import com.lornerel.MainActivity;

    public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
        public final int kind;
        public final Object target;

        public SpinnerSelectionListener(int kind, Object target) {
            this.kind = kind; this.target = target;
        }
        @Override
        public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (kind) {
                case 0:
                    MainActivity activity = (MainActivity) target;
                    // The date filter is the selected position itself, so it follows the order of
                    // the spinner's entries.
                    activity.dateFilter = position;
                    activity.refreshHistoryList();
                    break;
                case 1:
                    e.f0 popupOwner = (e.f0) target;
                    // INVALID_POSITION means no item, so nothing changes.
                    if (position != AdapterView.INVALID_POSITION) {
                        e.U popup = popupOwner.c;
                        if (popup != null) popup.setListSelectionHidden(false);
                    }
                    break;
                default:
                    ((SearchView) target).m(position);
                    break;
            }
        }

        /**
         * No selection leaves the current filter unchanged.
         */
        @Override
        public final void onNothingSelected(AdapterView parent) {

        }
    }
