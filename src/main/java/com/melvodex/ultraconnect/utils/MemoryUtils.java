package com.melvodex.ultraconnect.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.melvodex.ultraconnect.global.UltraApp;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files and cached values kept in the app's private storage: the per-site background image
 * (files/<siteId>.jpg, removed again by SiteListActivity.deleteSite), the dealer logo, and the
 * per-panel services map in the "default" preferences.
 */
public class MemoryUtils {

    private static final String TAG = MemoryUtils.class.getSimpleName();
    private static final String DEALER_LOGO_NAME = "dealer_logo";

    private MemoryUtils() {
    }

    /**
     * Stores a drawable as the site's background image.
     *
     * @return absolute path of the stored file, or null if it could not be written
     */
    public static String storeImageInInternalMemory(Context context, int drawableResId, long siteId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableResId);
        if (bitmap == null) {
            Trace.e(TAG, "storeImageInInternalMemory: cannot decode drawable " + drawableResId);
            return null;
        }
        File file = siteImageFile(context, siteId);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                Trace.e(TAG, "storeImageInInternalMemory: compress failed for site " + siteId);
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Trace.e(TAG, "storeImageInInternalMemory: " + e);
            return null;
        } finally {
            close(out);
        }
    }

    /**
     * Copies the image behind imageUri (e.g. the cropper's output) as the site's background image.
     *
     * @return absolute path of the stored file, or null if it could not be copied
     */
    public static String storeImageInInternalMemory(Context context, Uri imageUri, long siteId) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(imageUri);
            if (in == null) {
                Trace.e(TAG, "storeImageInInternalMemory: cannot open " + imageUri);
                return null;
            }
            File file = siteImageFile(context, siteId);
            copy(in, file);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Trace.e(TAG, "storeImageInInternalMemory: " + e);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * @return the cached services map (panel serial number to {ts, hash}); empty if none stored
     */
    public static JSONObject getServices() {
        SharedPreferences spSettings = UltraApp.getAppInstance().getSharedPreferences("default", Context.MODE_PRIVATE);
        String services = spSettings.getString("services", null);
        if (!TextUtils.isEmpty(services)) {
            try {
                return new JSONObject(services);
            } catch (Exception e) {
                Trace.e(TAG, "getServices: stored value is not JSON: " + e);
            }
        }
        return new JSONObject();
    }

    public static void setServices(JSONObject services) {
        SharedPreferences spSettings = UltraApp.getAppInstance().getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spSettings.edit();
        if (services == null) {
            editor.remove("services");
        } else {
            editor.putString("services", services.toString());
        }
        editor.commit();
    }

    /**
     * Writes the downloaded dealer logo to files/dealer_logo.<type>, replacing the previous one.
     *
     * @param logoType image type from the dealer info, e.g. "png" or "image/png"
     * @return the logo file, or null if it could not be written
     */
    public static File cacheDealerLogo(Activity activity, InputStream inputStream, String logoType) {
        String extension = TextUtils.isEmpty(logoType) ? "png" : logoType.trim().toLowerCase();
        extension = extension.substring(extension.lastIndexOf('/') + 1);
        extension = extension.substring(extension.lastIndexOf('.') + 1);
        if (TextUtils.isEmpty(extension)) {
            extension = "png";
        }
        File file = new File(activity.getFilesDir(), DEALER_LOGO_NAME + "." + extension);
        try {
            copy(inputStream, file);
            return file;
        } catch (IOException e) {
            Trace.e(TAG, "cacheDealerLogo: " + e);
            file.delete();
            return null;
        }
    }

    private static File siteImageFile(Context context, long siteId) {
        return new File(context.getFilesDir(), siteId + ".jpg");
    }

    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Trace.e(TAG, "close: " + e);
            }
        }
    }
}
