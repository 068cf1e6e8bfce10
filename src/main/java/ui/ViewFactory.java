/*
 * Static builders apply the app's text sizes, colours and rounded backgrounds to new widgets.
 * Sizes pass through LayoutFactory.dp, and text sizes are in sp so they follow the user's font
 * scale. addFaqItem combines several of these into a collapsible row, and labelColor maps a
 * decision label to its colour. badge and statChip build one-line pieces whose ids let later code
 * find and update them.
 */
package ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.offers.ToggleViewClickListener;

// Text, buttons, inputs, panels and the card pieces shared by the screens and the overlay.
public final class ViewFactory {
    /**
     * Text size is applied in sp; bold swaps in the default bold typeface, while non-bold keeps
     * the TextView's own default.
     */
    public static TextView createTextView(Context context, String text, float sp, int argb, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(argb);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    // A filled button is white text on argb; otherwise argb text on the light card colour, which
    // keeps it readable on the dark home card too.
    public static Button createButton(Context context, String text, int argb, boolean filled, View.OnClickListener click) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Removing the state list animator drops the default elevation and press lift, so only the
        // flat rounded background shows.
        button.setStateListAnimator(null);
        // The 48 dp minimum height matches the common touch-target size.
        button.setMinHeight(LayoutFactory.dp(context, 48));
        button.setPadding(LayoutFactory.dp(context, 16), LayoutFactory.dp(context, 10),
                LayoutFactory.dp(context, 16), LayoutFactory.dp(context, 10));
        button.setTextColor(filled ? Color.WHITE : argb);
        button.setBackground(LayoutFactory.roundedBackground(context, filled ? argb : 0xFFFFFDF8, 24));
        button.setOnClickListener(click);
        return button;
    }

    public static EditText createEditText(Context context, String text, String hint, int inputType) {
        EditText input = new EditText(context);
        input.setInputType(inputType);
        input.setText(text);
        input.setHint(hint);
        input.setTextColor(0xFF34382A);
        input.setHintTextColor(0xFF686B5D);
        int pad = LayoutFactory.dp(context, 14);
        input.setPadding(pad, pad, pad, pad);
        // The 14 dp corner radius matches the 14 dp padding, giving inputs tighter corners than
        // the 24 dp buttons and panels.
        input.setBackground(LayoutFactory.roundedBackground(context, Color.WHITE, 14));
        return input;
    }

    // The panel: a padded column on a white rounded card.
    public static LinearLayout createColumn(Context context) {
        LinearLayout panel = LayoutFactory.createColumn(context);
        int pad = LayoutFactory.dp(context, 18);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackground(LayoutFactory.roundedBackground(context, Color.WHITE, 24));
        return panel;
    }

    // The answer starts hidden; tapping the question row shows or hides it.
    public static void addFaqItem(LinearLayout parent, String question, String answer) {
        Context context = parent.getContext();
        LinearLayout row = LayoutFactory.createRow(context);
        // A 48 dp minimum height and focusability keep the question row tappable and reachable by
        // keyboard or accessibility focus.
        row.setMinimumHeight(LayoutFactory.dp(context, 48));
        row.setPadding(0, LayoutFactory.dp(context, 12), 0, LayoutFactory.dp(context, 12));
        row.setFocusable(true);
        // Weight 1 gives the question the width left after the toggle, so a long question wraps
        // instead of pushing the toggle off screen.
        row.addView(createTextView(context, question, 16, 0xFF34382A, true), LayoutFactory.defaultParams());
        TextView toggle = createTextView(context, "+", 22, 0xFF48583A, true);
        toggle.setPadding(LayoutFactory.dp(context, 12), 0, 0, 0);
        // The plus sign is hidden from accessibility services, so screen readers announce only the
        // question.
        toggle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(toggle);
        TextView detail = createTextView(context, answer, 15, 0xFF686B5D, false);
        detail.setPadding(0, 0, 0, LayoutFactory.dp(context, 12));
        detail.setVisibility(View.GONE);
        row.setOnClickListener(new ToggleViewClickListener(detail, toggle, row, 2));
        parent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The answer is added after its row and before the divider, so when shown it appears
        // directly under its question.
        parent.addView(detail);
        addDivider(parent);
    }

    public static void invalidateLayout(ViewGroup group) {
        // requestLayout remeasures and invalidate redraws; both are needed when a change in
        // visibility or content alters a child's size.
        group.requestLayout();
        group.invalidate();
    }

    public static int labelColor(String label) {
        // String.valueOf turns a null label into the text "null", so null falls through to the
        // default grey instead of throwing in the String switch.
        switch (String.valueOf(label)) {
            case "ACCEPT": return 0xFF48583A;
            case "BORDERLINE": return 0xFF8C5800;
            case "REJECT": return 0xFFBE2340;
            default: return 0xFF686B5D;
        }
    }

    // One bold line in a fixed box: spacing is the letter spacing in hundredths of an em, and the
    // text shrinks below sp rather than being cut.
    public static TextView badge(Context context, String text, int sp, int spacing, int id, int argb) {
        TextView badge = createTextView(context, text, sp, argb, true);
        badge.setId(id);
        badge.setSingleLine(true);
        // For example, spacing 8 gives 0.08 em.
        badge.setLetterSpacing(spacing / 100f);
        badge.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Autosize steps by 1 sp from 10 sp up to sp, so sp must be above 10 or this call throws
        // IllegalArgumentException.
        badge.setAutoSizeTextTypeUniformWithConfiguration(10, sp, 1, TypedValue.COMPLEX_UNIT_SP);
        return badge;
    }

    // A small title over a large value; with fit set, the value shrinks to stay on one line.
    public static View statChip(Context context, String title, String value, int valueSp, int id, boolean fit) {
        LinearLayout chip = LayoutFactory.createColumn(context);
        // A 6 dp right padding separates chips placed side by side in a row.
        chip.setPadding(0, 0, LayoutFactory.dp(context, 6), 0);
        TextView titleView = createTextView(context, title, 10, 0xFF686B5D, true);
        titleView.setSingleLine(true);
        chip.addView(titleView);
        TextView valueView = createTextView(context, value, valueSp, 0xFF34382A, true);
        // Only the value view carries the id, so a later lookup by that id can update the number
        // without touching the title.
        valueView.setId(id);
        valueView.setSingleLine(true);
        if (fit) {
            // With fit set, valueSp must be above 12 or this call throws IllegalArgumentException.
            valueView.setAutoSizeTextTypeUniformWithConfiguration(12, valueSp, 1, TypedValue.COMPLEX_UNIT_SP);
            // A fixed height of valueSp + 8 dp gives autosize a bounded box, for example 30 dp
            // when valueSp is 22; the MATCH_PARENT width lets the chip's width decide how far the
            // value shrinks.
            chip.addView(valueView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutFactory.dp(context, valueSp + 8)));
        } else {
            // Without fit, the value keeps valueSp and wraps its content.
            chip.addView(valueView);
        }
        return chip;
    }

    public static void addDivider(LinearLayout parent) {
        View line = new View(parent.getContext());
        line.setBackgroundColor(0xFFDDDCCF);
        // LayoutFactory.dp rounds the 1 dp height, so on a 2.75-density screen the line is 3 px
        // tall.
        parent.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutFactory.dp(parent.getContext(), 1)));
    }
}
