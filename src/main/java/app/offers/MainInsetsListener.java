package app.offers;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.lornerel.MainActivity;

    public final class MainInsetsListener implements View.OnApplyWindowInsetsListener {
        public final MainActivity activity;
        public final LinearLayout container;

        public MainInsetsListener(MainActivity activity, LinearLayout container) {
            this.activity = activity;
            this.container = container;
        }
        @Override
        public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
            MainActivity activity = this.activity;
            LinearLayout container = this.container;
            int top = insets.getSystemWindowInsetTop();
            int bottom = insets.getSystemWindowInsetBottom();
            container.setPadding(0, top, 0, bottom);
            // WindowInsets.isVisible exists only from API 30; below that, keyboardShown is never
            // updated here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                boolean keyboardVisible = insets.isVisible(WindowInsets.Type.ime());
                // keyboardShown holds the previous keyboard state, so open edits are saved only
                // when the keyboard goes from shown to hidden.
                if (activity.keyboardShown && !keyboardVisible) activity.saveOpenEdits();
                activity.keyboardShown = keyboardVisible;
            }
            return insets;
        }
    }
