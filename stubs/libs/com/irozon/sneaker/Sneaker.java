// Stand-in for Sneaker (com.irozon.sneaker): a small working replacement, only the members this app calls.
package com.irozon.sneaker;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A banner added on top of the activity's content: the icon and title, then the message. A tap
 * hides it, and so does the end of the duration when autoHide is on. Colours are resource ids;
 * the height (dp) is the banner's least height.
 */
public class Sneaker {
    private final Activity activity;
    private String title = "";
    private String message = "";
    private int titleColor = android.R.color.white;
    private int messageColor = android.R.color.white;
    private int icon;
    private int iconTint = android.R.color.white;
    private int duration = 3000;
    private int height;
    private boolean autoHide = true;

    private Sneaker(Activity activity) {
        this.activity = activity;
    }

    public static Sneaker with(Activity activity) {
        return new Sneaker(activity);
    }

    public Sneaker setTitle(String title, int color) {
        this.title = title;
        titleColor = color;
        return this;
    }

    public Sneaker setMessage(String message, int color) {
        this.message = message;
        messageColor = color;
        return this;
    }

    public Sneaker setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public Sneaker autoHide(boolean autoHide) {
        this.autoHide = autoHide;
        return this;
    }

    public Sneaker setHeight(int height) {
        this.height = height;
        return this;
    }

    /**
     * isCircular is ignored; the icon is drawn as it is.
     */
    public Sneaker setIcon(int icon, int tintColor, boolean isCircular) {
        this.icon = icon;
        iconTint = tintColor;
        return this;
    }

    public void sneak(int backgroundColor) {
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setMinimumHeight((int) (height * density));
        layout.setPadding((int) (16 * density), (int) (8 * density), (int) (16 * density), (int) (8 * density));
        layout.setBackgroundColor(ContextCompat.getColor(activity, backgroundColor));
        TextView titleView = text(title, titleColor);
        if (icon != 0) {
            Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(activity, icon).mutate());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(activity, iconTint));
            titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            titleView.setCompoundDrawablePadding((int) (8 * density));
        }
        layout.addView(titleView);
        layout.addView(text(message, messageColor));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner appears and goes with no slide animation, unlike the library.
        content.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        layout.setOnClickListener(v -> content.removeView(layout));
        if (autoHide) {
            layout.postDelayed(() -> content.removeView(layout), duration);
        }
    }

    private TextView text(String text, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(ContextCompat.getColor(activity, color));
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }
}
