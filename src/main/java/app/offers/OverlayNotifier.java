/*
 * Shows one tap-to-dismiss panel at a time at the top of the screen as an overlay window, removing
 * it after twelve seconds. Each message is identified by a key built from its status and text.
 * showMessage first asks extendIfCurrent whether that key is already visible, or was dismissed up
 * to a later expiry, and builds a new panel for show only when neither holds. All timeouts run on
 * one main-looper handler, and show, dismiss and the extension path clear its pending callbacks
 * before acting.
 */
package app.offers;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lornerel.CaptureService;

import ui.LayoutFactory;
import ui.ViewFactory;

public final class OverlayNotifier {
    private static final int DURATION_MS = 12_000;

    public final CaptureService service;
    public final WindowManager windowManager;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public LinearLayout overlayView;
    public String currentKey = "";
    public long expiresAt;
    /**
     * Starts at -1 so that no expiry of zero or more counts as already dismissed before any
     * dismissal happens.
     */
    public long dismissedUntil = -1;

    public OverlayNotifier(CaptureService service) {
        this.service = service;
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
    }

    public final void show(LinearLayout view, String key, long expiry) {
        // Clears the previous panel's timeout so it cannot fire later, dismiss the new panel, and
        // overwrite dismissedUntil.
        handler.removeCallbacksAndMessages(null);
        if (overlayView != null) {
            windowManager.removeView(overlayView);
            overlayView = null;
        }
        currentKey = key;
        expiresAt = expiry;
        overlayView = view;
        // Uses window metrics on API 30 and later and display metrics on older versions.
        int screenWidth = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? windowManager.getCurrentWindowMetrics().getBounds().width()
                : service.getResources().getDisplayMetrics().widthPixels;
        // Leaves an 8 dp margin on each side; Math.max keeps the width at least 1 pixel on a
        // screen narrower than 16 dp.
        int panelWidth = Math.max(1, screenWidth - LayoutFactory.dp(service, 16.0F));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                panelWidth,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SECURE,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.y = 0;
        view.setOnClickListener(v -> dismiss());
        windowManager.addView(view, params);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::dismiss, DURATION_MS);
    }

    public final void dismiss() {
        // Remembers the expiry of the message being closed. For example, after a dismissal with
        // expiresAt 5000, the same key with expiry 4000 is suppressed, while 6000 is shown again.
        dismissedUntil = expiresAt;
        handler.removeCallbacksAndMessages(null);
        if (overlayView != null) {
            windowManager.removeView(overlayView);
            overlayView = null;
        }
    }

    // Returns true when the same message is already visible (its timeout is then restarted)
    // or was dismissed for a time at least as late as the given one.
    public final boolean extendIfCurrent(String key, long expiry) {
        if (!key.equals(currentKey)) {
            return false;
        }
        if (overlayView != null) {
            // Keeps the later of the two expiries, so a repeat with an older expiry does not
            // shorten what dismissedUntil will record.
            expiresAt = Math.max(expiresAt, expiry);
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(this::dismiss, DURATION_MS);
            return true;
        }
        return expiry <= dismissedUntil;
    }

    public final boolean showMessage(long expiry, String message, String status) {
        String key = status + ":" + message;
        if (extendIfCurrent(key, expiry)) {
            // A false return means no new panel was shown.
            return false;
        }
        LinearLayout layout = LayoutFactory.createColumn(service);
        layout.setPadding(LayoutFactory.dp(service, 16.0F), LayoutFactory.dp(service, 16.0F),
                LayoutFactory.dp(service, 16.0F), LayoutFactory.dp(service, 16.0F));
        GradientDrawable background = LayoutFactory.roundedBackground(service, 0xffffffff, 18);
        background.setStroke(LayoutFactory.dp(service, 1.0F), 0xffdddccf);
        layout.setBackground(background);
        int backgroundColor = "UNREAD".equals(status) ? 0xff8c5800 : 0xff48583a;
        // Replaces the white fill set just above while keeping the stroke, giving UNREAD messages
        // a different fill from every other status.
        background.setColor(backgroundColor);
        // The limit of 2 splits only at the first newline, so "A\nB\nC" becomes the title "A" and
        // the body "B\nC".
        String[] lines = message.split("\\n", 2);
        layout.addView(ViewFactory.createTextView(service, lines[0], 20.0F, 0xffffffff, true));
        if (lines.length > 1) {
            LayoutFactory.addSpacer(layout, 6);
            layout.addView(ViewFactory.createTextView(service, lines[1], 14.0F, 0xeeffffff, false));
        }
        LayoutFactory.addSpacer(layout, 8);
        layout.addView(ViewFactory.createTextView(service, "Tap to dismiss", 11.0F, 0xddffffff, false));
        show(layout, key, expiry);
        return true;
    }
}
