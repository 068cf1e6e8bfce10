/*
 * Reacts to text edits in one of two ways. Kind 0 turns the text into the main activity's search
 * filter and refreshes the history list; any other kind updates a SearchView's query state and
 * views. Only onTextChanged does work; the other two callbacks are empty.
 */
package app.offers;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.lornerel.MainActivity;

import java.util.Locale;

    public final class SearchTextWatcher implements TextWatcher {
        public final int kind;
        public final KeyEvent.Callback target;

        public SearchTextWatcher(KeyEvent.Callback target, int kind) {
            this.kind = kind; this.target = target;
        }
        public final void afterTextChanged(Editable editable) {
        }

        public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        public final void onTextChanged(CharSequence text, int start, int before, int count) {
            switch (kind) {
                case 0:
                    updateSearchText(text, start, before, count);
                    break;
                default:
                    updateSearchView(text, start, before, count);
                    break;
            }
        }

        private void updateSearchText(CharSequence s, int start, int before, int count) {
            MainActivity activity = (MainActivity) target;
            // Trimmed and lowercased with Locale.ROOT, so '  Airport ' becomes 'airport' whatever
            // the device language.
            activity.searchText = s.toString().trim().toLowerCase(Locale.ROOT);
            activity.refreshHistoryList();
        }

        private void updateSearchView(CharSequence s, int start, int before, int count) {
            SearchView searchView = (SearchView) target;
            searchView.V = searchView.p.getText();
            // TextUtils.isEmpty treats null and a zero-length text alike.
            boolean isEmpty = TextUtils.isEmpty(searchView.V);
            searchView.t(!isEmpty);
            int visibility = View.GONE;
            if (searchView.U && !searchView.N && isEmpty) {
                searchView.u.setVisibility(View.GONE);
                visibility = View.VISIBLE;
            }
            searchView.w.setVisibility(visibility);
            searchView.p();
            searchView.s();
            // The listener is told only when the text differs from the last text seen.
            // oldQueryText is updated afterwards either way, so repeated identical text triggers
            // one notification.
            if (searchView.queryTextListener != null && !TextUtils.equals(s, searchView.oldQueryText)) {
                searchView.queryTextListener.onQueryTextChange(s.toString());
            }
            searchView.oldQueryText = s.toString();
        }
    }
