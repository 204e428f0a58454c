package com.prilafen.app.plugin.imaging.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.prilafen.app.plugin.imaging.core.IMGMode;
import com.prilafen.app.plugin.imaging.core.IMGText;
import com.prilafen.app.plugin.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * An image fitted to the view, with lines, a crop frame and text stickers in the image's pixels.
 */
public class IMGView extends View {

    /** Screen pixels within which a finger takes a crop frame side. */
    private static final float TOUCH_SLOP = 48;

    /**
     * Centre and size are in image pixels; degrees turn the text clockwise about its centre.
     */
    private static class Sticker {
        IMGText text;
        float[] center;
        float size;
        float degrees;
    }

    private Bitmap mImage;
    private IMGMode mMode = IMGMode.NONE;
    /**
     * Each line keeps its own paint, so a new pen colour or size touches only lines begun
     * afterwards.
     */
    private final List<Pair<Path, Paint>> mDoodles = new ArrayList<>();
    private final List<Sticker> mStickers = new ArrayList<>();
    private final RectF mClip = new RectF();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFramePaint = new Paint();
    private int mPenColor = Color.WHITE;
    private int mPenSize = 20;
    // The crop frame side a finger moves: 0 left, 1 top, 2 right, 3 bottom, -1 none.
    private int mClipSide;

    // Where the image shows: screen = image * mScale + offset.
    private float mScale = 1;
    private float mLeft;
    private float mTop;

    public IMGView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.GREEN);
    }

    /** Shows a new image; the lines drawn and the crop frame go, the text stickers stay. */
    public void setImageBitmap(Bitmap bitmap) {
        mImage = bitmap;
        mDoodles.clear();
        // Must come after mImage is set, as it resets the frame to the new image's bounds.
        cancelClip();
    }

    public void setMode(IMGMode mode) {
        mMode = mode;
        // Any frame not yet applied is dropped when the mode changes.
        cancelClip();
    }

    public void setPenColor(int color) {
        mPenColor = color;
    }

    public void setPenSize(int size) {
        mPenSize = size;
    }

    public void undoDoodle() {
        if (!mDoodles.isEmpty()) {
            mDoodles.remove(mDoodles.size() - 1);
            invalidate();
        }
    }

    public void clearStickers() {
        mStickers.clear();
        invalidate();
    }

    public void cancelClip() {
        if (mImage != null) {
            // The frame is in image pixels; with no image it keeps its old bounds.
            mClip.set(0, 0, mImage.getWidth(), mImage.getHeight());
        }
        invalidate();
    }

    /** Turns the image 90 degrees clockwise; the lines and stickers on it become part of it. */
    public void doRotate() {
        Bitmap marked = saveBitmap();
        // The stickers are already in the marked bitmap, and setImageBitmap keeps stickers, so
        // they are cleared to avoid drawing them twice.
        mStickers.clear();
        // Width and height swap: a 20 x 80 image becomes 80 x 20.
        setImageBitmap(Utils.rotate(marked, 90));
    }

    /** Crops the image, with the lines and stickers on it, to the crop frame. */
    public void doClip() {
        Bitmap marked = saveBitmap();
        mStickers.clear();
        // The frame always lies inside the image, as onTouchEvent clips it, and truncating left
        // and width keeps the rectangle inside too.
        setImageBitmap(Bitmap.createBitmap(marked, (int) mClip.left, (int) mClip.top, (int) mClip.width(), (int) mClip.height()));
    }

    /** Puts a text sticker in the middle, turned by the degrees, and asks for its words. */
    public void addStickerText(final IMGText text, float degrees) {
        Sticker sticker = new Sticker();
        sticker.text = text;
        // Needs an image. The size is a tenth of the longer side: 8 pixels of text on a 40 x 80
        // image.
        sticker.center = new float[]{mImage.getWidth() / 2f, mImage.getHeight() / 2f};
        sticker.size = Math.max(mImage.getWidth(), mImage.getHeight()) / 10f;
        sticker.degrees = degrees;
        // Added before the dialog, so a cancel keeps the sticker with its old words.
        mStickers.add(sticker);
        final EditText input = new EditText(getContext());
        input.setText(text.getText());
        new AlertDialog.Builder(getContext())
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The IMGText is shared, so the new words show wherever it is used.
                        text.setText(input.getText().toString());
                        invalidate();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** A new bitmap at the image's own size, with the lines and the text stickers drawn on it. */
    public Bitmap saveBitmap() {
        // At image size rather than view size, since lines and stickers are stored in image
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(mImage.getWidth(), mImage.getHeight(), Bitmap.Config.ARGB_8888);
        drawMarked(new Canvas(bitmap));
        return bitmap;
    }

    private void drawMarked(Canvas canvas) {
        // Image, then lines, then stickers, so text always sits above the lines.
        canvas.drawBitmap(mImage, 0, 0, null);
        for (Pair<Path, Paint> doodle : mDoodles) {
            canvas.drawPath(doodle.first, doodle.second);
        }
        for (Sticker sticker : mStickers) {
            mTextPaint.setColor(sticker.text.getColor());
            mTextPaint.setTextSize(sticker.size);
            canvas.save();
            canvas.rotate(sticker.degrees, sticker.center[0], sticker.center[1]);
            // The baseline goes down a third of the text size so the letters sit about the centre:
            // 2.7 pixels for size 8.
            canvas.drawText(sticker.text.getText(), sticker.center[0], sticker.center[1] + sticker.size / 3, mTextPaint);
            canvas.restore();
        }
    }

    private void fit() {
        // Fits the whole image and centres it: 40 x 80 in a 400 x 400 view gives scale 5, an image
        // 200 x 400, mLeft 100, mTop 0. Redone on each draw and touch, so a resized view is
        // followed.
        mScale = Math.min((float) getWidth() / mImage.getWidth(), (float) getHeight() / mImage.getHeight());
        mLeft = (getWidth() - mImage.getWidth() * mScale) / 2;
        mTop = (getHeight() - mImage.getHeight() * mScale) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mImage == null) {
            return;
        }
        fit();
        canvas.translate(mLeft, mTop);
        canvas.scale(mScale, mScale);
        drawMarked(canvas);
        if (mMode == IMGMode.CLIP) {
            // Divided by the scale so the frame is 3 screen pixels wide after canvas.scale.
            mFramePaint.setStrokeWidth(3 / mScale);
            canvas.drawRect(mClip, mFramePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mImage == null) {
            // Without an image the touch is not taken, so it goes on to the views behind.
            return false;
        }
        fit();
        // The inverse of screen = image * mScale + offset.
        float x = (event.getX() - mLeft) / mScale;
        float y = (event.getY() - mTop) / mScale;
        boolean down = event.getActionMasked() == MotionEvent.ACTION_DOWN;
        if (mMode == IMGMode.DOODLE && down) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(mPenColor);
            // The pen size is in screen pixels, so a line looks equally wide whatever the fit.
            paint.setStrokeWidth(mPenSize / mScale);
            Path path = new Path();
            path.moveTo(x, y);
            mDoodles.add(new Pair<>(path, paint));
        } else if (mMode == IMGMode.DOODLE && !mDoodles.isEmpty()) {
            // Every event after the down, the up included, extends the last line, even outside the
            // image.
            mDoodles.get(mDoodles.size() - 1).first.lineTo(x, y);
        } else if (mMode == IMGMode.CLIP && down) {
            // The nearest side within reach.
            float[] distances = {Math.abs(x - mClip.left), Math.abs(y - mClip.top),
                    Math.abs(x - mClip.right), Math.abs(y - mClip.bottom)};
            // Reach is 48 screen pixels, 48 / mScale image pixels. Each distance is along one axis
            // only, and strict less-than gives a tie to the lower-numbered side.
            float nearest = TOUCH_SLOP / mScale;
            mClipSide = -1;
            for (int side = 0; side < 4; side++) {
                if (distances[side] < nearest) {
                    nearest = distances[side];
                    mClipSide = side;
                }
            }
        } else if (mMode == IMGMode.CLIP && mClipSide >= 0) {
            // The side follows the finger while the frame stays in the image and a slop wide.
            float[] sides = {mClip.left, mClip.top, mClip.right, mClip.bottom};
            // Even sides, left and right, take x; odd ones take y.
            sides[mClipSide] = mClipSide % 2 == 0 ? x : y;
            // A side dragged past its opposite gives a negative width or height, which the size
            // check rejects.
            RectF clip = new RectF(sides[0], sides[1], sides[2], sides[3]);
            // A move is kept only if the frame is at least a slop wide on screen and meets the
            // image; intersect then clips it to the image, so it may end up narrower.
            if (Math.min(clip.width(), clip.height()) * mScale >= TOUCH_SLOP && clip.intersect(0, 0, mImage.getWidth(), mImage.getHeight())) {
                mClip.set(clip);
            }
        }
        invalidate();
        // Every event is taken while there is an image, so the moves after a down reach this view.
        return true;
    }
}
