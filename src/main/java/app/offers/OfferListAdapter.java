/*
 * Feeds the main activity's filtered offers to a list view, one ride card per row, and shows a
 * single placeholder row when no offer passes the filter. It reads filteredOffers on every call,
 * so the adapter must be notified after that list changes.
 */
package app.offers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import app.ride.RideCardBuilder;

import ui.LayoutFactory;
import ui.ViewFactory;

import com.lornerel.MainActivity;

import org.json.JSONObject;

    public final class OfferListAdapter extends BaseAdapter {
        public final MainActivity activity;

        public OfferListAdapter(MainActivity activity) {
            this.activity = activity;
        }
        /**
         * At least 1, so an empty list still yields the placeholder row at position 0.
         */
        public final int getCount() { return Math.max(1, activity.filteredOffers.size()); }
        public final Object getItem(int position) { return activity.filteredOffers.isEmpty() ? null : activity.filteredOffers.get(position); }
        public final long getItemId(int position) { return position; }
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            // A recycled row is reused only if it is a LinearLayout; its old children and padding
            // are replaced below.
            if (convertView instanceof LinearLayout) row = (LinearLayout) convertView;
            else row = LayoutFactory.createColumn(activity);
            row.removeAllViews();
            row.setPadding(0, 0, 0, LayoutFactory.dp(activity, 14f));
            View content;
            // A single placeholder row is shown when nothing matches
            if (activity.filteredOffers.isEmpty()) {
                LinearLayout empty = ViewFactory.createColumn(activity);
                // The placeholder wording tells an empty offer list apart from offers hidden by
                // the current filter.
                empty.addView(ViewFactory.createTextView(activity, activity.offers.isEmpty() ? "No offers yet" : "No matching offers", 18f, 0xff34382a, true));
                LayoutFactory.addSpacer(empty, 8);
                empty.addView(ViewFactory.createTextView(activity, activity.offers.isEmpty()
                                ? "Your analyzed offers will appear here."
                                : "Try another location or date range.",
                        14f, 0xff686b5d, false));
                content = empty;
            } else {
                content = RideCardBuilder.buildCard(activity, activity.filteredOffers.get(position), true);
            }
            row.addView(content);
            return row;
        }
        /**
         * Every row is disabled, so taps and selection on list rows do nothing.
         */
        public final boolean isEnabled(int position) {
            return false;
        }
    }
