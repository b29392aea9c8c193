// Stand-in for Toasty (es.dmoral.toasty): a small working replacement, only the members this app calls.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.TextView;
import android.widget.Toast;

/** Toasts shown as white text on a coloured background, with an optional icon before the text. */
public class Toasty {
    private static final int NORMAL_COLOR = Color.parseColor("#353A3E");
    private static final int INFO_COLOR = Color.parseColor("#3F51B5");
    private static final int SUCCESS_COLOR = Color.parseColor("#388E3C");
    private static final int ERROR_COLOR = Color.parseColor("#D50000");

    public static Toast normal(Context context, CharSequence message, int duration) {
        return custom(context, message, null, NORMAL_COLOR, duration);
    }

    public static Toast normal(Context context, CharSequence message, int duration, Drawable icon) {
        return custom(context, message, icon, NORMAL_COLOR, duration);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        // No icon is shown here, where Toasty's info, success and error toasts show a default icon
        // unless told not to.
        return custom(context, message, null, INFO_COLOR, duration);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return custom(context, message, null, SUCCESS_COLOR, duration);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return custom(context, message, null, ERROR_COLOR, duration);
    }

    private static Toast custom(Context context, CharSequence message, Drawable icon, int color, int duration) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        // A flat rectangle, where Toasty tints its own rounded toast frame.
        view.setBackgroundColor(color);
        view.setPadding((int) (24 * density), (int) (12 * density), (int) (24 * density), (int) (12 * density));
        view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        view.setCompoundDrawablePadding((int) (8 * density));
        Toast toast = Toast.makeText(context, message, duration);
        toast.setView(view);
        return toast;
    }
}
