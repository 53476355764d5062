/*
 * Static helpers for Android views and bitmaps: finding the activity behind a view, converting dp
 * to pixels, and drawing drawables into bitmaps. The resource-id overload of getBitmapFromDrawable
 * loads the drawable and passes it to the Drawable overload. generateShadow draws the same way
 * into a padded bitmap, and bitmapWithDensity only marks a bitmap's density.
 */
package eu.midetec.engine.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

public class ContextUtils {
    // Walks the context wrappers of the view up to the activity that shows it
    public static Activity getActivity(View view) {
        Context context = view.getContext();
        // Returns null when the chain of base contexts ends without reaching an activity, for
        // example for a view built on the application context.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static int calculatePixelsForDP(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5, which rounds to 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static Bitmap getBitmapFromDrawable(Context context, @DrawableRes int drawableId) {
        return getBitmapFromDrawable(ContextCompat.getDrawable(context, drawableId));
    }

    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null)
            return null;
        // Drawables with no intrinsic size report -1, and the floor of 1 keeps createBitmap from
        // getting a zero or negative size.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    // The drawable drawn elevation pixels inside a larger transparent square, as the puck's shadow
    public static Bitmap generateShadow(Drawable drawable, float elevation) {
        if (drawable == null)
            return null;
        int inset = Math.round(elevation);
        // With elevation 4.4 the inset is 4, so a 24 by 24 drawable gives a 32 by 32 bitmap, with
        // the drawable in 4 to 28 on each axis.
        int width = Math.max(1, drawable.getIntrinsicWidth()) + 2 * inset;
        int height = Math.max(1, drawable.getIntrinsicHeight()) + 2 * inset;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(inset, inset, width - inset, height - inset);
        drawable.draw(canvas);
        return bitmap;
    }

    // Tags a bitmap made for the given screen density, so that it is drawn at its size in dp
    public static Bitmap bitmapWithDensity(Context context, Bitmap bitmap, float density) {
        if (bitmap == null)
            return null;
        // DENSITY_DEFAULT is 160, so density 3 tags the bitmap with 480.
        bitmap.setDensity(Math.round(DisplayMetrics.DENSITY_DEFAULT * density));
        return bitmap;
    }
}
