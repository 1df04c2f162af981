package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 * Stand-in for Android-Image-Cropper's CropImageView (not served by any registry): shows the image
 * filling a frame of the crop aspect ratio, centred, which is exactly the part CropImageActivity
 * keeps; with Guidelines.ON it draws the rule-of-thirds lines over it. No touch resizing.
 */
public class CropImageView extends ImageView {

    public enum Guidelines { OFF, ON_TOUCH, ON }

    private final Paint guidelinePaint = new Paint();
    private Guidelines guidelines = Guidelines.OFF;
    private int aspectRatioX;
    private int aspectRatioY;

    public CropImageView(Context context) {
        super(context);
        guidelinePaint.setColor(Color.WHITE);
        guidelinePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        setScaleType(ScaleType.FIT_CENTER);
    }

    void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    /** A fixed frame shows the centred crop; 0 shows the whole image (nothing is cut). */
    void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        setScaleType((aspectRatioX > 0 && aspectRatioY > 0) ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, (int) ((long) width * aspectRatioY / aspectRatioX));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && isPressed())) {
            for (int i = 1; i < 3; i++) {
                float x = getWidth() * i / 3f;
                float y = getHeight() * i / 3f;
                canvas.drawLine(x, 0, x, getHeight(), guidelinePaint);
                canvas.drawLine(0, y, getWidth(), y, guidelinePaint);
            }
        }
    }
}
