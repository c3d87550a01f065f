/*
 * Builds a toast that shows the given text for the given duration. The resource-id overload looks
 * up the text and hands it to the CharSequence overload.
 */
package com.alnoro.wrenda.commonlibrary.view;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

/**
 * A plain text toast.
 */
public class CustomToast extends Toast {

    public CustomToast(Context context) {
        super(context);
    }

    public static CustomToast makeText(Context context, CharSequence text, int duration) {
        CustomToast toast = new CustomToast(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Before Android 11 a text toast needs the platform's toast view to hold the text.
            toast.setView(Toast.makeText(context, text, duration).getView());
        }
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }

    public static CustomToast makeText(Context context, int resId, int duration) {
        // getText returns the resource as a CharSequence, so any styling in the string resource
        // reaches the toast.
        return makeText(context, context.getResources().getText(resId), duration);
    }
}
