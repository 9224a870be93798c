/*
 * Static helpers used by activities, with no shared state between them. It applies the
 * keep-screen-on window flag from the app setting and decodes image bytes to fit a target width.
 * It also formats timestamps, builds a share intent with a text body and an app signature, loads
 * bitmaps from assets with a default image as fallback, and builds a progress dialog from a custom
 * layout.
 */
package com.talvito.news.newzealand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UIUtils {
    /**
     * Sets or clears the flag on every call, so the window follows the current setting even if it
     * changed since the last call.
     */
    public static void setKeepScreenOn(Activity activity) {
        if (NewsApplication.getInstance().isKeepScreenOn(activity)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Returns null for images smaller than 48 pixels on both sides. For example, with 2000x1000
     * and maxWidth 500, ratio is 0.25 and the target is 500x250; the width is larger, so
     * samplingRatio is round(1000/250) = 4, and the decoder subsamples by that factor. Images
     * narrower than maxWidth - 2 are decoded at full size and scaled up instead: 300 wide with
     * maxWidth 600 gives ratio 2.0 and a 600-wide result, while 599 wide is left as is.
     */
    public static Bitmap fixBitmap(byte[] byteArray, int maxWidth) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the width and height without allocating pixels, so sampling
        // can be chosen before the real decode.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
        int bitmapHeight = options.outHeight;
        int bitmapWidth = options.outWidth;
        if (bitmapHeight < 48 && bitmapWidth < 48) {
            return null;
        }

        boolean zoomOut = false;
        if (maxWidth < bitmapWidth) {

            zoomOut = true;

            float ratio = (float) maxWidth / bitmapWidth;
            int newWidth = Math.round(bitmapWidth * ratio);
            int newHeight = Math.round(bitmapHeight * ratio);
            int samplingRatio;
            if (bitmapWidth > bitmapHeight) {
                samplingRatio = Math.round((float) bitmapHeight / newHeight);
            } else {
                samplingRatio = Math.round((float) bitmapWidth / newWidth);
            }
            options.inSampleSize = samplingRatio;
        }
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);

        // Without sampling the decoded bitmap keeps the original size, so scaling by maxWidth /
        // bitmapWidth lands at about maxWidth.
        if (!zoomOut && bitmapWidth < maxWidth - 2) {
            float ratio = (float) maxWidth / bitmapWidth;
            bitmap = Bitmap.createScaledBitmap(bitmap
                    ,(int)(bitmap.getWidth() * ratio)
                    ,(int)(bitmap.getHeight() * ratio), true);
        }

        return bitmap;
    }

    @Deprecated
    private static Bitmap fixBitmap(Bitmap bitmap, int maxWidth) {

        int bitmapWidth = bitmap.getWidth();
        if (bitmapWidth > maxWidth) {
            float ratio = (float) maxWidth / bitmapWidth;
            float scaledImageViewHeight = bitmap.getHeight() * ratio;
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, (int)scaledImageViewHeight, true);
            return bitmap;
        }
        return bitmap;
    }

    public static String formatTime(long time) {
        // "hh" with "a" gives a 12-hour clock from 01 to 12 with an AM/PM marker, using the
        // default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm a");

        return dateFormat.format(new Date(time));
    }

    public static void shareLink(Activity context, String title, String content) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, title);
        Resources res = context.getResources();
        String appName = res.getString(R.string.app_name);

        // The body is the title, a colon and newline, the content, a blank line, then the share_by
        // string formatted with the app name.
        String textMessage = title + ":\n" + content + "\n\n" + res.getString(R.string.share_by, appName);
        i.putExtra(Intent.EXTRA_TEXT, textMessage);
        context.startActivity(Intent.createChooser(i, res.getString(R.string.share)));
    }


    /**
     * Falls back to the bundled ic_site_default.png when the named asset cannot be opened or
     * decoded.
     */
    public static Bitmap getSiteBitmap(AssetManager assetManager, String imageFileName) {
        Bitmap sitePhoto = getBitmapFromAssets(assetManager, imageFileName);
        if (sitePhoto == null) {
            sitePhoto = getBitmapFromAssets(assetManager, "ic_site_default.png");
        }
        return sitePhoto;
    }

    /**
     * Returns null when opening or decoding fails; the stream is closed in finally on every path
     * where it was opened.
     */
    private static Bitmap getBitmapFromAssets(AssetManager assetManager, String imageFileName) {
        Bitmap image = null;
        InputStream istr = null;
        try {
            istr = assetManager.open(imageFileName);
            if (istr != null) {
                image = BitmapFactory.decodeStream(istr);
            }
        }catch (Exception ex) {

        }finally {
            if (istr != null) {
                try {
                    istr.close();
                }catch (IOException ioEx) {}
            }
        }
        return image;
    }

    public static AlertDialog createProgressDialog(Context context, int messageId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup dialogView = (ViewGroup)inflater.inflate(R.layout.progress_dialog, null);
        TextView messageView = dialogView.findViewById(R.id.messageView);
        messageView.setText(context.getResources().getString(messageId));

        dialogBuilder.setView(dialogView);

        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
        // SRC_ATOP tints the indeterminate spinner drawable with the primary colour while keeping
        // its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(ResourcesCompat.getColor(context.getResources(),R.color.primary, null), PorterDuff.Mode.SRC_ATOP );

        return dialogBuilder.create();
    }
}
