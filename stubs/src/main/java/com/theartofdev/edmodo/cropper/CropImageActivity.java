package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Android-Image-Cropper's CropImageActivity (not served by any registry): a plain screen
 * built in code, the picked image in a CropImageView and a "Crop" button. Crop keeps the largest
 * centred rectangle of the requested aspect ratio (the whole image when the ratio is not fixed),
 * writes it to the cache dir in the requested format and quality and returns RESULT_OK with its Uri;
 * a failure returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the exception (see CropImage).
 */
public class CropImageActivity extends Activity {

    // longest side the source is decoded at; larger images are subsampled
    private static final int MAX_DECODE_SIZE = 2048;

    private Bitmap source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        CropImageView cropImageView = new CropImageView(this);
        if (intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false)) {
            cropImageView.setAspectRatio(intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0), intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0));
        }
        String guidelines = intent.getStringExtra(CropImage.EXTRA_GUIDELINES);
        cropImageView.setGuidelines(guidelines != null ? CropImageView.Guidelines.valueOf(guidelines) : CropImageView.Guidelines.ON_TOUCH);

        Button cropButton = new Button(this);
        cropButton.setText("Crop");
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(cropImageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(cropButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        try {
            source = decodeSource((Uri) intent.getParcelableExtra(CropImage.EXTRA_SOURCE));
            cropImageView.setImageBitmap(source);
        } catch (Exception e) {
            finishWith(null, e);
        }
    }

    /** The Crop button: crops and returns the file, or the error. */
    public void crop() {
        try {
            finishWith(cropToFile(), null);
        } catch (Exception e) {
            finishWith(null, e);
        }
    }

    /** Crops the loaded image to the requested aspect ratio and writes it; returns the file's Uri. */
    public Uri cropToFile() throws IOException {
        Intent intent = getIntent();
        int width = source.getWidth();
        int height = source.getHeight();
        int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        if (intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false) && aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = Math.max(1, (int) ((long) height * aspectX / aspectY)); // too wide: cut the sides
            } else {
                height = Math.max(1, (int) ((long) width * aspectY / aspectX)); // too tall: cut top and bottom
            }
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);

        String formatName = intent.getStringExtra(CropImage.EXTRA_FORMAT);
        Bitmap.CompressFormat format = (formatName != null) ? Bitmap.CompressFormat.valueOf(formatName) : Bitmap.CompressFormat.JPEG;
        String extension = format.name().startsWith("WEBP") ? "webp" : (format == Bitmap.CompressFormat.PNG ? "png" : "jpg");
        File file = new File(getCacheDir(), "cropped." + extension);
        OutputStream out = new FileOutputStream(file);
        try {
            if (!cropped.compress(format, intent.getIntExtra(CropImage.EXTRA_QUALITY, 90), out)) {
                throw new IOException("could not write the cropped image to " + file);
            }
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }

    private Bitmap decodeSource(Uri uri) throws IOException {
        if (uri == null) {
            throw new FileNotFoundException("no image to crop");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(uri, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(uri, options);
        if (bitmap == null) {
            throw new IOException("could not decode the image " + uri);
        }
        return bitmap;
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("could not open " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private void finishWith(Uri croppedUri, Exception error) {
        Intent data = new Intent();
        if (error == null) {
            data.putExtra(CropImage.EXTRA_RESULT_URI, croppedUri);
            setResult(RESULT_OK, data);
        } else {
            data.putExtra(CropImage.EXTRA_ERROR, error);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data);
        }
        finish();
    }
}
