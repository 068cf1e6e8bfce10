/*
 * Static helpers, each making one platform API call on its argument: building precomputed-text
 * params, marking a heading, and setting a notification action's semantics.
 */
package app.offers;

import android.app.Notification;
import android.text.PrecomputedText;
import android.text.TextPaint;
import android.widget.TextView;

/** Wrappers around newer platform APIs. */
public abstract class PlatformCompat {
    public static PrecomputedText.Params.Builder newPrecomputedParamsBuilder(TextPaint paint) { return new PrecomputedText.Params.Builder(paint); }
    public static void buildParams(PrecomputedText.Params.Builder builder) { builder.build(); }
    /**
     * Always passes true; this helper cannot clear the heading flag.
     */
    public static void setAccessibilityHeading(TextView view) { view.setAccessibilityHeading(true); }
    public static void setActionSemanticNone(Notification.Action.Builder builder) { builder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE); }
}
