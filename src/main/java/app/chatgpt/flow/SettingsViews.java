/*
 * Builds the plain Android widgets of the settings screen in code: a dark or a light palette, and
 * the pieces that MainActivity lays out on each page (headings, rounded groups, links, choices,
 * switches, sliders and buttons). No layouts or resources are used.
 */
package app.chatgpt.flow;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Holds one palette, fixed when constructed, and the context. Each builder creates views, adds
 * them to the given parent with explicit layout params, and returns only what callers must fill or
 * place.
 */
final class SettingsViews {
    final Context context;
    final int background;
    final int text;
    final int surface;
    private final int secondary;
    private final int accent;
    private final int line;

    /**
     * The dark flag picks each colour from the first set, otherwise from the second. None can
     * change afterwards, so a palette switch needs a new instance.
     */
    SettingsViews(Context context, boolean dark) {
        this.context = context;
        background = dark ? 0xFF101114 : 0xFFF3F4F7;
        text = dark ? 0xFFF2F2F5 : 0xFF17181C;
        surface = dark ? 0xFF1E2026 : 0xFFFFFFFF;
        secondary = dark ? 0xFFA3A6AE : 0xFF62656D;
        accent = dark ? 0xFF8EA2FF : 0xFF3F5BD8;
        line = dark ? 0xFF2E3038 : 0xFFE4E5EA;
    }

    /**
     * Scales by display density and rounds: at xhdpi (density 2) dp(20) is 40 pixels, and at
     * density 1.5 dp(1) rounds to 2.
     */
    int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Centres the children vertically, so the title block and the trailing mark, switch or
        // arrow line up.
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    TextView label(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * A new drawable on each call, so two views never share and change one background.
     */
    Drawable round(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    void heading(LinearLayout parent, String title) {
        TextView view = label(title, 28, text, true);
        view.setPadding(dp(4), dp(8), dp(4), dp(4));
        parent.addView(view);
    }

    void gap(LinearLayout parent, int heightDp) {
        // -1 is MATCH_PARENT; an empty view of the given height serves as the spacer.
        parent.addView(new View(context), new LinearLayout.LayoutParams(-1, dp(heightDp)));
    }

    void section(LinearLayout parent, String title) {
        TextView view = label(title, 13, secondary, true);
        view.setPadding(dp(6), dp(22), dp(6), dp(8));
        parent.addView(view);
    }

    /**
     * A rounded card in the surface colour, full width and wrap-content height, returned so
     * callers add rows into it.
     */
    LinearLayout group(LinearLayout parent) {
        LinearLayout group = column();
        group.setBackground(round(surface, 20));
        group.setPadding(0, dp(4), 0, dp(4));
        parent.addView(group, new LinearLayout.LayoutParams(-1, -2));
        return group;
    }

    void divider(LinearLayout group) {
        View view = new View(context);
        view.setBackgroundColor(line);
        // Half a dp in integer division, at least one pixel: at density 1, dp(1)/2 is 0 and max
        // raises it to 1; at density 2 or 3 it is 1.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Math.max(1, dp(1) / 2));
        params.leftMargin = dp(16);
        params.rightMargin = dp(16);
        group.addView(view, params);
    }

    /**
     * Shared row: the title with an optional description under it (null leaves it out). The text
     * column has width 0 and weight 1, so it takes the free space and any trailing widget sits at
     * the right edge.
     */
    private LinearLayout item(LinearLayout parent, String title, String description) {
        LinearLayout row = row();
        row.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout texts = column();
        texts.addView(label(title, 16, text, false));
        if (description != null) texts.addView(label(description, 13, secondary, false));
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    void link(LinearLayout parent, String title, String value, Runnable action) {
        LinearLayout row = item(parent, title, value);
        row.addView(label("›", 20, secondary, false));
        // The listener is on the whole row, which makes it the clickable ancestor that
        // SettingsStart.click climbs to.
        row.setOnClickListener(view -> action.run());
    }

    void info(LinearLayout parent, String title, String value) {
        // The same row as link but with no listener, so it is not clickable.
        item(parent, title, value);
    }

    void action(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextColor(0xFFFFFFFF);
        button.setBackground(round(accent, 24));
        button.setOnClickListener(view -> action.run());
        // Full width, fixed 52 dp height, white text on an accent pill.
        parent.addView(button, new LinearLayout.LayoutParams(-1, dp(52)));
    }

    void footnote(LinearLayout parent, String value) {
        TextView view = label(value, 12, secondary, false);
        view.setPadding(dp(6), dp(8), dp(6), 0);
        parent.addView(view);
    }

    void choice(LinearLayout parent, String title, String description, boolean selected,
            boolean enabled, Runnable action) {
        LinearLayout row = item(parent, title, description);
        // Selection shows as a filled or hollow mark in the accent or secondary colour. A disabled
        // row is dimmed to 40% alpha and gets no listener, so clicks on it do nothing.
        row.addView(label(selected ? "●" : "○", 18, selected ? accent : secondary, false));
        row.setEnabled(enabled);
        row.setAlpha(enabled ? 1f : .4f);
        if (enabled) row.setOnClickListener(view -> action.run());
    }

    void toggle(LinearLayout parent, String title, String description, boolean checked,
            Consumer<Boolean> listener) {
        LinearLayout row = item(parent, title, description);
        Switch view = new Switch(context);
        view.setChecked(checked);
        // The row click toggles the switch, which fires this same listener, so tapping the row or
        // the switch reports the change the same way.
        view.setOnCheckedChangeListener((button, value) -> listener.accept(value));
        row.addView(view);
        row.setOnClickListener(clicked -> view.toggle());
    }

    void slider(LinearLayout parent, String title, int value, int min, int max, String suffix,
            IntConsumer listener) {
        LinearLayout group = column();
        group.setPadding(dp(16), dp(12), dp(16), dp(12));
        LinearLayout header = row();
        header.addView(label(title, 16, text, false), new LinearLayout.LayoutParams(0, -2, 1));
        TextView shown = label(value + suffix, 14, secondary, false);
        header.addView(shown);
        group.addView(header);
        SeekBar bar = new SeekBar(context);
        // Minimum first, then maximum, then progress, so the progress is kept inside the final
        // range. It is set before the listener is attached, so the starting value is not reported.
        bar.setMin(min);
        bar.setMax(max);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Runs for user and programmatic changes alike, since the user flag is ignored. It
            // updates the shown value, then notifies.
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                shown.setText(progress + suffix);
                listener.accept(progress);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        group.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        parent.addView(group, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Returned unattached for the caller to place; the content description gives the bare glyph a
     * spoken label.
     */
    View backButton(Runnable action) {
        TextView view = label("‹", 28, text, false);
        view.setGravity(Gravity.CENTER);
        view.setContentDescription("返回");
        view.setOnClickListener(clicked -> action.run());
        return view;
    }
}
