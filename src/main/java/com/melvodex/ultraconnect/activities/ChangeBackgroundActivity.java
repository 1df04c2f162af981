package com.melvodex.ultraconnect.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.MemoryUtils;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Screen that writes a site's background choice. The adapter and the three view holder types are
 * inner classes so they can share site, tableSite and the check-mark state kept here.
 */
public class ChangeBackgroundActivity extends BaseActivity {

    private static final String TAG = ChangeBackgroundActivity.class.getSimpleName();

    private long siteId;
    private TableSite tableSite;
    private Activity activity;
    /**
     * Supplies the locale and the preloaded background list used below.
     */
    private GlobalData globalData = GlobalData.getGlobalData();
    private Site site;
    /**
     * The one check mark currently shown. Each new choice unchecks it and hides it (GONE), then
     * points it at the newly checked box, so at most one choice looks selected.
     */
    private CheckBox previouslyEnabledCheckBox;
    /**
     * Checkbox of the left header, recorded when that header is tapped so the crop result can mark
     * it.
     */
    private CheckBox leftHeaderCheckBox;
    /**
     * Grid data, where the type of each element decides its cell: Strings at positions 0 and 1 are
     * the headers, and Integer drawable resource ids from position 2 onward are the image cells.
     */
    private ArrayList<Object> bgImagesList;
    private RecyclerView recyclerView;
    private DisplayMetrics metrics;
    /**
     * Target URI handed to the camera app; the crop step reads it back once the capture result
     * arrives.
     */
    private Uri cameraPicUri;
    private Uri galleryImageUri;
    private ImageView previewImageView;
    /**
     * List index of the site, used to choose its default image. It stays 0 when the extra is
     * absent.
     */
    private int selectedSiteIndex;

    /**
     * Request codes used to tell apart the results that arrive in onActivityResult and
     * onRequestPermissionsResult.
     */
    private final int REQUEST_PICK_IMAGE = 100;
    private final int REQUEST_CAPTURE_IMAGE = 101;
    private final int REQUEST_CROP_IMAGE = 102;
    private final int REQUEST_CAMERA_PERMISSION = 103;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalData.setLocale(this);

        setContentView(R.layout.activity_change_background);
        activity = this;

        // The camera writes to cameraPicUri while this screen may be recreated; it is read back
        // here for the capture result.
        if (savedInstanceState != null) {
            cameraPicUri = savedInstanceState.getParcelable("cameraPicUri");
        }

        // Screen pixel metrics, used later as the target width for the preview and the crop aspect
        // ratio.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        bgImagesList = GlobalData.preLoadedBackgroundImages();

        Database db = Database.getDatabase(this);
        tableSite = db.openTableSite();

        Intent intent = getIntent();
        // -1 means no id was passed. The lookup below then yields no site and setup stops.
        siteId = intent.getLongExtra("id", -1);
        site = tableSite.getSiteInformation(siteId);

        // Stopping here leaves the layout shown without a back button handler, grid adapter or
        // preview, because all of these need a site.
        if (site == null) {
            Trace.e(TAG, "The site is invalid");
            return;
        }

        // An explicit index of -1 also stops setup before the grid is built. Without the extra,
        // index 0 is used.
        if (intent.hasExtra("KEY_SELECTED_SITE_INDEX")) {
            selectedSiteIndex = intent.getIntExtra("KEY_SELECTED_SITE_INDEX", -1);
            if (selectedSiteIndex == -1) {
                return;
            }
        }

        addListenerBackButton();

        previewImageView = (ImageView) findViewById(R.id.previewImageView);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        // The column count depends on screen width, so wider screens show more image cells per
        // row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, calculateNoOfColumns(activity));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        ComplexRecyclerViewAdapter rcAdapter = new ComplexRecyclerViewAdapter();
        recyclerView.setAdapter(rcAdapter);

        setPreviewImage(site);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads, so a pending capture target survives recreation.
        outState.putParcelable("cameraPicUri", cameraPicUri);
    }

    /**
     * Integer division of screen width by the cell width, truncated. For example, 1080 px / 300 px
     * gives 3 columns.
     */
    private int calculateNoOfColumns(Activity context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidthPx = displayMetrics.widthPixels;
        int noOfColumns = (int) (screenWidthPx / getResources().getDimensionPixelSize(R.dimen.recycle_view_width));
        return noOfColumns;
    }

    /**
     * Builds the preview from the site's modeImage alone, so it can run again after every change.
     * An empty modeImage, or one with neither known prefix, leaves the preview unchanged.
     */
    private void setPreviewImage(Site site) {
        String modeImage = site.getModeImage();

        if (!TextUtils.isEmpty(modeImage)) {

            if (modeImage.startsWith("default://")) {
                // Default images ignore the stored path and are loaded straight from the bundled
                // list. The two header entries are skipped and the site index wraps around the
                // image count. For example, with 10 list entries (8 images) and index 11, 11 % 8 =
                // 3, which is element 5.
                int defaultImgIdx = selectedSiteIndex % (bgImagesList.size() - 2);
                Object customBgImage = bgImagesList.get(defaultImgIdx + 2);
                Picasso.with(getApplicationContext())
                        .load((Integer) customBgImage)
                        .resize(metrics.widthPixels, getResources().getDimensionPixelSize(R.dimen.preview_img_height))
                        .centerCrop()
                        .into(previewImageView);
            } else if (modeImage.startsWith("preset://")) {
                String presetImagePath = modeImage.replace("preset://", "");

                // Preset images carry their list position after '#'
                if (presetImagePath.contains("#")) {
                    String[] splitArr = presetImagePath.split("#");
                    if (splitArr != null && splitArr.length > 0) {
                        presetImagePath = splitArr[0];
                    }
                }

                // Drops Picasso's cached copy of this file, so a file rewritten at the same path
                // shows its new contents instead of an older bitmap.
                Picasso.with(getApplicationContext()).invalidate(new File(presetImagePath));

                Picasso.with(getApplicationContext())
                        .load(new File(presetImagePath))
                        .resize(metrics.widthPixels, getResources().getDimensionPixelSize(R.dimen.preview_img_height))
                        .centerCrop()
                        .into(previewImageView);
            }
        }
    }

    private void addListenerBackButton() {
        TextView buttonBack = (TextView)findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Chooser dialog for the left header. It can only be closed by one of its three options, never
     * by back or an outside tap.
     */
    private void displayImageOptions() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_image_picker);
        TextView photoLibraryTextView = (TextView) dialog.findViewById(R.id.photoLibraryTextView);
        TextView cameraTextView = (TextView) dialog.findViewById(R.id.cameraTextView);
        TextView cancelTextView = (TextView) dialog.findViewById(R.id.cancelTextView);

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        cameraTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Without the camera permission, the capture starts later from
                // onRequestPermissionsResult. If the permission is already granted, it starts at
                // once.
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                } else {
                    capturePicture();
                }
            }
        });

        photoLibraryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                try {
                    // Asks any gallery app for an image. Its URI comes back under
                    // REQUEST_PICK_IMAGE.
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(galleryIntent, REQUEST_PICK_IMAGE);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                    String errorMessage = "Whoops - your device doesn't support to pick the images!";
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Starts the camera app, which writes its photo to a cache file named after the site id.
     * onActivityResult passes that file to the cropper, and the file is deleted after a successful
     * crop.
     */
    private void capturePicture() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File dir = activity.getExternalCacheDir();
                // The name depends only on the site id, so each capture for a site reuses the same
                // cache file.
                File imageFile = new File(dir, site.getId() + ".jpg");
                cameraPicUri = FileProvider.getUriForFile(activity, "com.melvodex.ultrasyncplus.provider", imageFile);
            } else {
                File dir = activity.getExternalCacheDir();
                File imageFile = new File(dir, site.getId() + ".jpg");
                cameraPicUri = Uri.fromFile(imageFile);
            }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPicUri);
            startActivityForResult(cameraIntent, REQUEST_CAPTURE_IMAGE);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            String errorMessage = "Whoops - your device doesn't support capturing images!";
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CAMERA_PERMISSION) {

            // The capture starts only when the first (and only requested) permission was granted.
            // A denial or an empty result does nothing.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                capturePicture();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CAPTURE_IMAGE) {
            if (resultCode == RESULT_OK) {
                // The camera returns no URI of its own here, so the URI chosen in capturePicture,
                // which may have been restored after recreation, is passed to the cropper.
                Uri uriCapturedImage = cameraPicUri;
                // The crop frame is fixed to screen width by preview height, so the stored image
                // has the proportions of the preview.
                CropImage.activity(uriCapturedImage)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAspectRatio(metrics.widthPixels, getResources().getDimensionPixelSize(R.dimen.preview_img_height))
                        .setFixAspectRatio(true)
                        .setOutputCompressQuality(100)
                        .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setAutoZoomEnabled(true)
                        .start(this);
                Trace.d(TAG, "uriCapturedImage:" + uriCapturedImage.toString());
            } else {
                String errorMessage = "Whoops - Something went wrong while capturing image!";
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_PICK_IMAGE && data != null) {
            if (resultCode == RESULT_OK) {
                galleryImageUri = data.getData();
                CropImage.activity(galleryImageUri)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAspectRatio(metrics.widthPixels, getResources().getDimensionPixelSize(R.dimen.site_list_row_height))
                        .setFixAspectRatio(true)
                        .setOutputCompressQuality(100)
                        .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setAutoZoomEnabled(true)
                        .start(this);
                Trace.d(TAG, "uriGallery" + galleryImageUri.toString());
            } else {
                String errorMessage = "Whoops - Something went wrong while processing the selected image!";
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Crop results from both the camera and the gallery arrive here.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK && result != null) {
                Uri imageUri = result.getUri();
                // The cropped image is copied into internal storage under the site id. Its path,
                // without a "#position" suffix, marks a custom crop, which configureLeftViewHolder
                // looks for.
                String path = MemoryUtils.storeImageInInternalMemory(getApplicationContext(), imageUri, site.getId());
                site.setModeImage("preset://" + path);
                tableSite.update(site);

                setPreviewImage(site);

                // Clears whichever choice was marked before, which may be a header or an image
                // cell.
                if (previouslyEnabledCheckBox != null) {
                    previouslyEnabledCheckBox.setChecked(false);
                    previouslyEnabledCheckBox.setVisibility(View.GONE);
                }

                // leftHeaderCheckBox is set when the left header is clicked, before the picker
                // opens, so it refers to the header that started this crop. A screen recreated
                // meanwhile has not bound its grid yet; binding checks the left header from the
                // updated site.
                if (leftHeaderCheckBox != null) {
                    leftHeaderCheckBox.setChecked(true);
                    leftHeaderCheckBox.setVisibility(View.VISIBLE);
                    previouslyEnabledCheckBox = leftHeaderCheckBox;
                }

                // Once a capture has happened, cameraPicUri stays set, so the cached camera file
                // is removed after any later successful crop, whether it came from the camera or
                // the gallery.
                if (cameraPicUri != null) {
                    File cacheImageFile = new File(activity.getExternalCacheDir(), site.getId() + ".jpg");
                    if (cacheImageFile.exists()) {
                        cacheImageFile.delete();
                    }
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Maps the background list to cells: type 0 is the left header (custom image), type 1 the
     * right header (default image), and type 2 a drawable cell. Each bind resets its checkbox and
     * then rechecks it from the site's modeImage.
     */
    public class ComplexRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int LEFT_VIEW = 0;
        private final int RIGHT_VIEW = 1;
        private final int DEFAULT_VIEW = 2;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

            switch (viewType) {
                case LEFT_VIEW:
                    View leftHeaderView = inflater.inflate(R.layout.change_bg_left_header, viewGroup, false);
                    viewHolder = new LeftHeaderViewHolder(leftHeaderView);
                    break;

                case RIGHT_VIEW:
                    View rightHeaderView = inflater.inflate(R.layout.change_bg_right_header, viewGroup, false);
                    viewHolder = new RightHeaderViewHolder(rightHeaderView);
                    break;

                default:
                    View defaultView = inflater.inflate(R.layout.change_bg_row, viewGroup, false);
                    viewHolder = new CustomBgViewHolder(defaultView);
                    break;
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            bgImagesList.get(position);

            switch (viewHolder.getItemViewType()) {
                case LEFT_VIEW:
                    LeftHeaderViewHolder leftVH = (LeftHeaderViewHolder) viewHolder;
                    configureLeftViewHolder(leftVH);
                    break;

                case RIGHT_VIEW:
                    RightHeaderViewHolder rightVH = (RightHeaderViewHolder) viewHolder;
                    configureRightViewHolder(rightVH);
                    break;

                default:
                    CustomBgViewHolder customVH = (CustomBgViewHolder) viewHolder;
                    customVH.setPosition(position);
                    configureCustomViewHolder(customVH, position);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Shows no cells when the list is null or empty.
            return (bgImagesList != null && bgImagesList.size() > 0 ? bgImagesList.size() : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // The type needs both the element's class and its position. A String beyond position
            // 1, or an Integer before position 2, falls back to the adapter's default type.
            int viewType;
            Object rowObj = bgImagesList.get(position);

            if (rowObj instanceof String && position == 0) {
                viewType = LEFT_VIEW;
            } else if (rowObj instanceof String && position == 1) {
                viewType = RIGHT_VIEW;
            } else if (rowObj instanceof Integer && position >= 2) {
                viewType = DEFAULT_VIEW;
            } else {
                viewType = super.getItemViewType(position);
            }

            return viewType;
        }

        private void configureLeftViewHolder(LeftHeaderViewHolder leftVH) {
            String modeImage = site.getModeImage();
            leftVH.getCheckBox().setChecked(false);
            leftVH.getCheckBox().setVisibility(View.INVISIBLE);
            if (!TextUtils.isEmpty(modeImage) && modeImage.startsWith("preset://") && !modeImage.contains("#")) {
                leftVH.getCheckBox().setChecked(true);
                leftVH.getCheckBox().setVisibility(View.VISIBLE);
                previouslyEnabledCheckBox = leftVH.getCheckBox();
            }
        }

        private void configureRightViewHolder(RightHeaderViewHolder rightVH) {
            String modeImage = site.getModeImage();
            rightVH.getCheckBox().setChecked(false);
            rightVH.getCheckBox().setVisibility(View.INVISIBLE);
            if (!TextUtils.isEmpty(modeImage) && modeImage.startsWith("default://")) {
                rightVH.getCheckBox().setChecked(true);
                rightVH.getCheckBox().setVisibility(View.VISIBLE);
                previouslyEnabledCheckBox = rightVH.getCheckBox();
            }
        }

        /**
         * Binds one drawable cell: it loads the thumbnail and checks the box when this position
         * matches the one saved in modeImage.
         */
        private void configureCustomViewHolder(CustomBgViewHolder customVH, int position) {
            final Object rowObj = bgImagesList.get(position);
            String modeImage = site.getModeImage();
            customVH.getCheckBox().setChecked(false);
            customVH.getCheckBox().setVisibility(View.INVISIBLE);
            if (!TextUtils.isEmpty(modeImage) && modeImage.contains("#")) {
                String[] splitArray = modeImage.split("#");
                if (splitArray != null && splitArray.length > 1 && !TextUtils.isEmpty(splitArray[1])) {
                    int cachedPos = Integer.parseInt(splitArray[1]);
                    if (cachedPos == position) {
                        customVH.getCheckBox().setChecked(true);
                        customVH.getCheckBox().setVisibility(View.VISIBLE);
                        previouslyEnabledCheckBox = customVH.getCheckBox();
                    }
                }
            }

            // Thumbnails are scaled and cropped to 150 × 100 dp.
            if (rowObj instanceof Integer) {
                Picasso.with(getApplicationContext())
                        .load((Integer) rowObj)
                        .resize((int) GlobalData.convertDpToPixel(150, activity), (int) GlobalData.convertDpToPixel(100, activity))
                        .centerCrop()
                        .into(customVH.getDefaultBgImageView());
            }
        }
    }

    /**
     * Holder for a bundled image cell. A tap copies that drawable into internal storage and makes
     * it the site's background.
     */
    public class CustomBgViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * List position set on each bind by the adapter. The click handler uses it to read the
         * drawable and build the "#position" suffix.
         */
        private int position;
        private View defaultBgView;
        private CheckBox checkBox;
        private ImageView defaultBgImageView;

        public CustomBgViewHolder(View v) {
            super(v);
            defaultBgView = v;
            setDefaultBgImageView((ImageView) v.findViewById(R.id.defaultBgImageView));
            setCheckBox((CheckBox) v.findViewById(androidx.appcompat.R.id.checkbox));
            defaultBgView.setOnClickListener(this);
        }

        /**
         * The order is: save the site, refresh the preview, clear the old check mark, then mark
         * this cell as the current one.
         */
        @Override
        public void onClick(View v) {
            Object customBgImage = bgImagesList.get(position);
            if (customBgImage instanceof Integer) {
                String path = MemoryUtils.storeImageInInternalMemory(getApplicationContext(), (Integer) customBgImage, site.getId());
                // Appending "#position" separates a chosen bundled image from a cropped custom
                // one, which has the same prefix but no suffix.
                site.setModeImage("preset://" + path + "#" + position);
                tableSite.update(site);
                setPreviewImage(site);
                if (previouslyEnabledCheckBox != null) {
                    previouslyEnabledCheckBox.setChecked(false);
                    previouslyEnabledCheckBox.setVisibility(View.GONE);
                }
                checkBox.setChecked(true);
                checkBox.setVisibility(View.VISIBLE);
                previouslyEnabledCheckBox = getCheckBox();
            }
        }

        public ImageView getDefaultBgImageView() {
            return defaultBgImageView;
        }

        public void setDefaultBgImageView(ImageView defaultBgImageView) {
            this.defaultBgImageView = defaultBgImageView;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public void setCheckBox(CheckBox checkBox) {
            this.checkBox = checkBox;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Holder for the first header cell, which starts the custom image flow through the chooser
     * dialog.
     */
    public class LeftHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View leftHeaderView;
        private CheckBox checkBox;

        public LeftHeaderViewHolder(View v) {
            super(v);
            leftHeaderView = v;
            checkBox = (CheckBox) v.findViewById(androidx.appcompat.R.id.checkbox);
            leftHeaderView.setOnClickListener(this);
        }

        /**
         * The dialog is not modal for code flow, so show() returns at once. The checkbox is
         * recorded here, well before any crop result can arrive.
         */
        @Override
        public void onClick(View v) {
            displayImageOptions();
            leftHeaderCheckBox = checkBox;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }
    }

    /**
     * Holder for the second header cell, which applies the site's default image.
     */
    public class RightHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View rightHeaderView;
        private CheckBox checkBox;

        public RightHeaderViewHolder(View v) {
            super(v);
            rightHeaderView = v;
            checkBox = (CheckBox) v.findViewById(androidx.appcompat.R.id.checkbox);
            rightHeaderView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Uses the same wrap-around index as setPreviewImage, so the stored file and the
            // preview show the same drawable.
            int defaultImgIdx = selectedSiteIndex % (bgImagesList.size() - 2);
            Object customBgImage = bgImagesList.get(defaultImgIdx + 2);
            if (customBgImage instanceof Integer) {
                String path = MemoryUtils.storeImageInInternalMemory(getApplicationContext(), (Integer) customBgImage, site.getId());
                site.setModeImage("default://" + path);
                tableSite.update(site);

                setPreviewImage(site);
                if (previouslyEnabledCheckBox != null) {
                    previouslyEnabledCheckBox.setChecked(false);
                    previouslyEnabledCheckBox.setVisibility(View.GONE);
                }
                checkBox.setChecked(true);
                checkBox.setVisibility(View.VISIBLE);
                previouslyEnabledCheckBox = checkBox;
            }
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }
    }
}
