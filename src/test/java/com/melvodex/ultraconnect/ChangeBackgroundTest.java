/*
 * Robolectric tests for ChangeBackgroundActivity, opened from SiteAddEditActivity's
 * change-background button for a stored site, checking what it writes to the site's mode image and
 * to files/<id>.jpg. upload taps the grid's first cell and a dialog option, then returns the
 * picker intent the screen started. crop runs CropImageActivity on the next intent the screen
 * started and delivers the cropper's result back to the screen. recreated saves the screen's state
 * and builds a new started but unresumed instance from it, so a result arrives as it would after a
 * rotation or process death. Gallery and camera results are checked for their cropped size,
 * derived from dimension resources and the display width.
 */
package com.melvodex.ultraconnect;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.melvodex.ultraconnect.activities.ChangeBackgroundActivity;
import com.melvodex.ultraconnect.activities.SiteAddEditActivity;
import com.melvodex.ultraconnect.activities.SiteListActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultrasyncplus.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A site's background — preset pick, gallery pick and camera capture through the cropper; shown in the list. */
@RunWith(RobolectricTestRunner.class)
public class ChangeBackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every test inserts its own site row through this table and reads the stored mode image back
     * from it.
     */
    private final TableSite sites = Database.getDatabase(app).openTableSite();

    private ChangeBackgroundActivity openFromTheEditor(long id) {
        // The editor is opened in edit mode for the given id, and its change-background button
        // starts ChangeBackgroundActivity with an intent that is then built here.
        Intent edit = new Intent(app, SiteAddEditActivity.class).putExtra("action", "edit").putExtra("id", id)
                .putExtra("KEY_SELECTED_SITE_INDEX", 0);
        SiteAddEditActivity form = Robolectric.buildActivity(SiteAddEditActivity.class, edit).setup().get();
        form.findViewById(R.id.button_change_background).performClick();
        return Robolectric.buildActivity(ChangeBackgroundActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
    }

    @Test
    public void presetPickIsSavedAsTheSitesBackground() {
        long id = sites.insert("Home", "", "SN-1", "12345678", "User 1", "1234", 0, 1);
        ChangeBackgroundActivity change = openFromTheEditor(id);
        RecyclerView grid = change.findViewById(R.id.recyclerView);
        // Tapping the preset at grid position 3 saves the image file and records its path with a
        // "#3" suffix naming the preset.
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();

        File image = new File(app.getFilesDir(), id + ".jpg");
        assertEquals("preset://" + image.getAbsolutePath() + "#3", sites.getSiteInformation(id).getModeImage());
        assertTrue(image.length() > 0);
    }

    /**
     * Writes a blank JPEG of the given size; only its dimensions matter to the crop checks.
     */
    private static File picture(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * inJustDecodeBounds fills outWidth and outHeight without decoding the pixels.
     */
    private static BitmapFactory.Options size(File image) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getAbsolutePath(), size);
        return size;
    }

    /** Picks from the upload header's dialog; returns the picker intent the screen started. */
    private static Intent upload(ChangeBackgroundActivity change, int option) {
        RecyclerView grid = change.findViewById(R.id.recyclerView);
        // Grid position 0 is the upload header, and tapping it opens the dialog holding the
        // gallery and camera options.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return shadowOf(change).getNextStartedActivity();
    }

    /** The cropper stand-in crops what it was given and hands its result back. */
    private static void crop(ChangeBackgroundActivity change) {
        Intent cropIntent = shadowOf(change).getNextStartedActivity();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // crop() is skipped if the cropper already finished during setup; its result code and
        // intent are delivered back either way.
        if (!cropper.isFinishing()) {
            cropper.crop();
        }
        shadowOf(change).receiveResult(cropIntent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** The screen as Android recreates it (rotation, or the process killed) while the camera or cropper is in front. */
    private static ActivityController<ChangeBackgroundActivity> recreated(ChangeBackgroundActivity change) {
        Bundle state = new Bundle();
        // Saving through the instrumentation runs the activity's own onSaveInstanceState into the
        // bundle.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(change, state);
        // The new instance is created from the saved state and started but not resumed, so results
        // reach it before its grid is bound.
        return Robolectric.buildActivity(ChangeBackgroundActivity.class, change.getIntent()).create(state).start();
    }

    @Test
    public void galleryPickIsCroppedSavedAndShownInTheList() throws Exception {
        long id = sites.insert("Home", "", "SN-1", "12345678", "User 1", "1234", 0, 1);
        ChangeBackgroundActivity change = openFromTheEditor(id);
        Intent pick = upload(change, R.id.photoLibraryTextView);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = picture(new File(app.getCacheDir(), "photo.jpg"), 200, 200);
        // The gallery returns a file Uri for the picture it picked.
        shadowOf(change).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // the screen is recreated while the cropper is in front; its result comes before the grid is bound
        ActivityController<ChangeBackgroundActivity> again = recreated(change);
        change = again.get();
        crop(change);
        // The screen is resumed and shown only after the crop result was delivered.
        again.resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = change.findViewById(R.id.recyclerView);
        // After an upload, the checkbox in the upload header is checked.
        assertTrue(((CheckBox) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(androidx.appcompat.R.id.checkbox)).isChecked());

        File image = new File(app.getFilesDir(), id + ".jpg");
        // An uploaded image is stored without the "#n" preset suffix.
        assertEquals("preset://" + image.getAbsolutePath(), sites.getSiteInformation(id).getModeImage());
        // cropped to the list row's aspect ratio
        BitmapFactory.Options size = size(image);
        int rowHeight = change.getResources().getDimensionPixelSize(R.dimen.site_list_row_height);
        assertEquals(200, size.outWidth);
        // The width is kept and the height is scaled by row height over screen width, with integer
        // division; for example a 150 px row on a 320 px screen gives 200 * 150 / 320 = 93.
        assertEquals(200 * rowHeight / change.getResources().getDisplayMetrics().widthPixels, size.outHeight);

        // the list draws the row from the stored (cropped) image
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        ImageView background = ((ListView) list.findViewById(R.id.site_listview)).getChildAt(0).findViewById(R.id.siteBgImageView);
        // The row's image is loaded in the background, so the test polls with SiteListTest's
        // waitFor.
        SiteListTest.waitFor(() -> background.getDrawable() != null);
        // getCreatedFromBitmap gives the bitmap the drawable was built from, and its height
        // matching the stored file shows the row uses the cropped image.
        Bitmap shown = shadowOf(((BitmapDrawable) background.getDrawable()).getBitmap()).getCreatedFromBitmap();
        assertEquals(size.outHeight, shown.getHeight());
    }

    @Test
    public void cameraCaptureGoesThroughTheFileProviderAndTheCropper() throws Exception {
        // the host's part: Robolectric installs no manifest content provider
        ProviderInfo provider = app.getPackageManager().resolveContentProvider("com.melvodex.ultrasyncplus.provider", PackageManager.GET_META_DATA);
        // The cached roots are cleared before the provider is created, so they resolve against
        // this test's directories.
        CameraVideoTest.forgetFileProviderRoots();
        Robolectric.buildContentProvider(FileProvider.class).create(provider);
        // With the camera permission granted, the camera option starts the capture intent
        // directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        long id = sites.insert("Home", "", "SN-1", "12345678", "User 1", "1234", 0, 1);
        ChangeBackgroundActivity change = openFromTheEditor(id);
        Intent capture = upload(change, R.id.cameraTextView);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri uses the provider's external_cache root and is named after the site id.
        assertEquals("content://com.melvodex.ultrasyncplus.provider/external_cache/" + id + ".jpg", output.toString());

        // the camera writes its picture through the given Uri
        Bitmap photo = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        // The picture is written through the content resolver, so it goes through the FileProvider
        // into the file behind the Uri.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // the screen is recreated while the camera is in front
        change = recreated(change).get();
        // The capture result carries no data, so the recreated screen has to find the picture
        // without the Uri being returned to it.
        shadowOf(change).receiveResult(capture, Activity.RESULT_OK, null);
        crop(change);
        File image = new File(app.getFilesDir(), id + ".jpg");
        assertEquals("preset://" + image.getAbsolutePath(), sites.getSiteInformation(id).getModeImage());
        // the camera's picture, cropped to the preview's aspect ratio
        int previewHeight = change.getResources().getDimensionPixelSize(R.dimen.preview_img_height);
        assertEquals(100, size(image).outHeight);
        // The 100 px height is kept and the width is scaled by screen width over preview height;
        // for example a 320 px screen with a 200 px preview gives 100 * 320 / 200 = 160.
        assertEquals(100 * change.getResources().getDisplayMetrics().widthPixels / previewHeight, size(image).outWidth);
    }

    @Test
    public void aPictureThatCannotBeReadLeavesTheBackground() {
        long id = sites.insert("Home", "", "SN-1", "12345678", "User 1", "1234", 0, 1);
        ChangeBackgroundActivity change = openFromTheEditor(id);
        Intent pick = upload(change, R.id.photoLibraryTextView);
        // gone.jpg is never written, so the cropper has nothing to read.
        File gone = new File(app.getCacheDir(), "gone.jpg");
        shadowOf(change).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        crop(change);
        assertEquals("default://", sites.getSiteInformation(id).getModeImage());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(gone.getName()));
    }
}
