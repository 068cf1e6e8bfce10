// Compile-only stand-in for an outside library's search view (dead path in this app).
package androidx.appcompat.widget;

import android.view.View;
import android.widget.EditText;

public class SearchView {
    public CharSequence V;
    public EditText p;
    public boolean U, N;
    public View u, w;
    public OnQueryTextListener queryTextListener;
    public CharSequence oldQueryText;

    public interface OnQueryTextListener {
        boolean onQueryTextChange(String newText);
    }

    public void p() {
    }

    public void t(boolean b) {
    }

    public void s() {
    }

    public void m(int i) {
    }
}
