/*
 * Runs a full-screen camera screen that captures a photo or takes one from the gallery, lets the
 * user edit it, and returns the saved JPEG to the caller. onCreate calls initViews and then
 * handleParams, which chooses between the capture layout and the editor based on the "mode" extra.
 * A captured frame arrives in onCameraStopped and a gallery pick arrives in onActivityResult; both
 * write a working temp JPEG and switch to the editor, which opens the crop tool on its own after
 * 200 ms. Editor buttons dispatch by view tag to startEdit, doEdit, endEdit and submitEdit, which
 * share the snapshot in mCachedBitmap and the current filter task. Accelerometer motion triggers
 * refocusing while the activity is resumed.
 */
package com.prilafen.app.plugin;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.prilafen.app.plugin.camera.CameraPreview;
import com.prilafen.app.plugin.camera.FocusView;
import com.prilafen.app.plugin.camera.R;
import com.prilafen.app.plugin.imaging.core.IMGMode;
import com.prilafen.app.plugin.imaging.core.IMGText;
import com.prilafen.app.plugin.imaging.view.IMGView;
import com.prilafen.app.plugin.utils.CircleImageView;
import com.prilafen.app.plugin.utils.ImageFilter;
import com.prilafen.app.plugin.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the preview's listener for captured picture bytes and as the accelerometer listener; the
 * sensor is registered only between onResume and onPause.
 */
public class TakePhotoActivity extends Activity implements CameraPreview.OnCameraStatusListener,SensorEventListener {

    private static final String TAG = "TakePhotoActivity";

    /**
     * Request code passed to the gallery pick in showAlbum and matched in onActivityResult.
     */
    private static final int PHOTO_REQUEST_GALLERY = 100;
    /**
     * Working-copy name, rewritten inside mPhotoSavePath after each capture, pick or committed
     * edit; the final result uses a timestamped name instead.
     */
    private static final String PHOTO_TEMPFILE = "temp_photo_out.jpg";

    private RelativeLayout mTakePhotoLayout;
    private RelativeLayout mEditPhotoLayout;
    private CameraPreview mCameraPreview;
    private IMGView mImageDrawView;
    private CircleImageView mEraserInspector;

    /**
     * Panel of the tool opened by startEdit, slid in there and slid out by endEdit; it stays null
     * for rotate, so nothing slides.
     */
    private View mCurrEditSubMenu = null;
    /**
     * Snapshot of the image taken at each startEdit; filters read from it and the cancel paths
     * restore it.
     */
    private Bitmap mCachedBitmap = null;
    /**
     * Most recently started filter; a task delivers its result only while it is still this value,
     * and endEdit sets it to null so a pending result is dropped.
     */
    private AsyncTask mFilterTask = null;
    /**
     * Set after the portrait rotation animations run, so later onResume calls do not repeat them.
     */
    boolean isRotated = false;
    /**
     * Mirrors the state returned by the preview's flashlight toggle.
     */
    boolean isFlashOpen = false;

    /**
     * Compared with "crop" and "camera"; handleParams dereferences it and savePath, so the intent
     * must carry both extras.
     */
    private String mCameraMode;
    private String mPhotoSavePath;
    /**
     * maxSize defaults to 1024; a thumbnailSize of 0 or less means no thumbnail is written.
     */
    private int mPhotoMaxSize;
    private int mThumbnailSize;

    private SensorManager mSensorManager;
    private Sensor mAccel;
    /**
     * Last accelerometer reading per axis; mInitialized makes the first event the baseline.
     */
    private float mLastX = 0;
    private float mLastY = 0;
    private float mLastZ = 0;
    private boolean mInitialized = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_take_photo);

        // handleParams reads views found by initViews, so initViews must run first.
        initViews();
        handleParams();
    }

    private void initViews() {
        mTakePhotoLayout = findViewById(R.id.take_photo_layout);
        mEditPhotoLayout = findViewById(R.id.editor_layout);
        mCameraPreview = findViewById(R.id.camera_preview);
        mImageDrawView = findViewById(R.id.image_drawview);
        mEraserInspector = findViewById(R.id.image_eraser_inspector);
        mEraserInspector.setVisibility(View.GONE);

        // switchFlash toggles the light through the preview and marks the flash button selected
        // according to the returned state.
        if (mCameraPreview.isFlashlightOn()) {
            switchFlash(findViewById(R.id.button_flash));
        }
        FocusView focusView = findViewById(R.id.view_focus);

        mCameraPreview.setFocusView(focusView);
        mCameraPreview.setOnCameraStatusListener(this);

        // Only looked up here; registration happens in onResume.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    }

    /**
     * Reads the launch extras, normalizes the save directory and opens the matching screen. In
     * crop mode without a "path" extra it opens the gallery; with a path it decodes the file,
     * rotates it by 90 degrees, writes the temp copy and shows the editor. Any other mode shows
     * the capture layout.
     */
    private void handleParams() {
        Intent intent = getIntent();
        mCameraMode = intent.getStringExtra("mode");
        mPhotoSavePath = intent.getStringExtra("savePath");
        if (mPhotoSavePath.startsWith("file://")) {
            mPhotoSavePath = mPhotoSavePath.substring(7);
        }
        // Guarantees a trailing slash so file names can be appended directly, giving
        // "/sdcard/pics/".
        if (!mPhotoSavePath.endsWith("/")) {
            mPhotoSavePath += "/";
        }

        mPhotoMaxSize = intent.getIntExtra("maxSize", 1024);
        mThumbnailSize = intent.getIntExtra("thumbnailSize", 0);

        if (mCameraMode.equals("crop")) {
            String path = intent.getStringExtra("path");
            if (path == null) {
                showAlbum(null);
            } else {
                if (path.startsWith("file://")) {
                    path = path.substring(7);
                }
                Bitmap bmp = BitmapFactory.decodeFile(path);
                // Uses the same 90-degree rotation as the gallery branch; saveAndReturnResult
                // rotates by -90 before writing the final file.
                bmp = Utils.rotate(bmp, 90);
                Utils.saveJpeg(mPhotoSavePath, PHOTO_TEMPFILE, bmp, 0, 100);
                mImageDrawView.setImageBitmap(bmp);

                switchEditLayout(true);
            }
        } else {
            switchEditLayout(false);
        }
    }

    private boolean isScreenPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In portrait, the four capture controls rotate 90 degrees over 1000 ms after an 800 ms
        // delay. The crop hint rotates and then shifts 50 px left, with each step lasting 10 ms.
        if (isScreenPortrait()) {
            if (!isRotated) {
                List<Animator> animators = new ArrayList<Animator>();

                int[] ids = new int[]{R.id.hint_camera, R.id.button_camera, R.id.button_flash, R.id.button_album};
                for (int id : ids) {
                    ObjectAnimator iconState = ObjectAnimator.ofFloat(
                            findViewById(id), "rotation", 0,90);
                    animators.add(iconState);
                    iconState.setStartDelay(800);
                    iconState.setDuration(1000);
                    iconState.setInterpolator(new LinearInterpolator());
                    iconState.start();
                }

                AnimatorSet set = new AnimatorSet();
                View cropHint = findViewById(R.id.crop_hint);
                ObjectAnimator iconState = ObjectAnimator.ofFloat(
                        cropHint, "rotation", 0,90);
                ObjectAnimator iconPos = ObjectAnimator.ofFloat(
                        cropHint, "translationX", 0,-50);
                set.play(iconState).before(iconPos);
                set.setDuration(10);
                set.start();
                isRotated = true;
            }
        }

        // Paired with the unregister in onPause so motion events, and the refocusing they cause,
        // stop while the activity is paused.
        mSensorManager.registerListener(this, mAccel, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause(){
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the gallery request is handled; a null data intent leaves the current layout
        // unchanged.
        switch (requestCode) {
            case PHOTO_REQUEST_GALLERY:
                if (data != null) {
                    Uri uri = data.getData();
                    // Resolves the picked Uri to a file path, then follows the same decode,
                    // rotate, save and edit steps as the crop-mode path extra.
                    String path = Utils.getPath(this, uri);
                    Bitmap bmp = BitmapFactory.decodeFile(path);
                    bmp = Utils.rotate(bmp, 90);
                    Utils.saveJpeg(mPhotoSavePath, PHOTO_TEMPFILE, bmp, 0, 100);
                    mImageDrawView.setImageBitmap(bmp);

                    switchEditLayout(true);
                }
                break;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        if (!mInitialized) {
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
        }
        float deltaX = Math.abs(mLastX - x);
        float deltaY = Math.abs(mLastY - y);
        float deltaZ = Math.abs(mLastZ - z);

        if (deltaX > 0.8 || deltaY > 0.8 || deltaZ > 0.8) {
            mCameraPreview.setFocus();
        }

        mLastX = x;
        mLastY = y;
        mLastZ = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onCameraStopped(byte[] data) {
        if (isFlashOpen) {
            switchFlash(findViewById(R.id.button_flash));
        }
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        Utils.saveJpeg(mPhotoSavePath, PHOTO_TEMPFILE, bmp, 0, 100);
        mImageDrawView.setImageBitmap(bmp);

        switchEditLayout(true);
    }

    /**
     * Editing hides the capture controls, shows the editor, and after 200 ms on the main thread
     * runs startEdit with the crop button, so crop is always the first tool shown. Passing false
     * returns to the capture layout.
     */
    private void switchEditLayout(boolean isEditing) {
        if (isEditing) {
            mTakePhotoLayout.setVisibility(View.GONE);
            mEditPhotoLayout.setVisibility(View.VISIBLE);
            mImageDrawView.setVisibility(View.VISIBLE);

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ImageView btnCrop = findViewById(R.id.btn_edit_crop);
                    if (btnCrop != null) {
                        startEdit(btnCrop);
                    }
                }
            }, 200);
        } else {
            mTakePhotoLayout.setVisibility(View.VISIBLE);
            mEditPhotoLayout.setVisibility(View.GONE);
        }
    }

    public void takePhoto(View button) {
        if (mCameraPreview != null) {
            mCameraPreview.takePicture();
        }
    }

    public void switchFlash(View button) {
        // switchFlashlight returns the new on/off state, which decides the button's selected look.
        isFlashOpen = mCameraPreview.switchFlashlight();
        if (isFlashOpen) {
            button.setSelected(true);
        } else {
            button.setSelected(false);
        }
    }

    public void showAlbum(View button) {
        // Picks any image type; the result comes back through onActivityResult with
        // PHOTO_REQUEST_GALLERY.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
    }

    public void close(View button) {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * Opens the editing tool named by the button tag after taking a snapshot, so cancelling can
     * restore it. Crop enters CLIP mode, blackwhite runs otsu on the snapshot, eraser sets up a
     * white doodle pen sized by the seekbar, rotate turns the image at once without a panel, and
     * text adds an empty black sticker, turned 90 degrees in portrait.
     */
    public void startEdit(View button) {
        // A button without a tag gives "", which matches no case, so only the snapshot is taken.
        String tag = button.getTag()!=null?button.getTag().toString():"";
        mCachedBitmap = mImageDrawView.saveBitmap();

        switch(tag) {
            case "crop":
                mCurrEditSubMenu = findViewById(R.id.menu_edit_crop);
                mImageDrawView.setMode(IMGMode.CLIP);
                break;
            case "blackwhite":
                mCurrEditSubMenu = findViewById(R.id.menu_edit_blackwhite);
                final OnFilterCallback otsuCallback = new OnFilterCallback() {
                    public void onResult(Bitmap bmp) {
                        mImageDrawView.setImageBitmap(bmp);
                    }
                };
                filterImage(mCachedBitmap, "otsu", otsuCallback);
                break;
            case "eraser":
                mCurrEditSubMenu = findViewById(R.id.menu_edit_eraser);
                final SeekBar seekbar = mCurrEditSubMenu.findViewById(R.id.image_eraser_seekbar);
                seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The inspector circle is shown while dragging, follows the pen size
                        // through onProgressChanged, and flashes once the thumb is released.
                        mEraserInspector.flash(6,200);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        mEraserInspector.show();
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        mImageDrawView.setPenSize(progress);
                        mEraserInspector.setRadius(progress);
                    }
                });
                mImageDrawView.setVisibility(View.VISIBLE);
                mImageDrawView.setMode(IMGMode.DOODLE);
                // The eraser is a white doodle pen, so erased areas are painted over in white
                // rather than made transparent.
                mImageDrawView.setPenColor(Color.WHITE);
                // Starts the pen and inspector at the seekbar's current value so they match before
                // the user drags.
                int penSize = seekbar.getProgress();
                mImageDrawView.setPenSize(penSize);

                mEraserInspector.setRadius(penSize);
                mEraserInspector.setColor(Color.parseColor("#5500FF00"));
                mEraserInspector.show();
                mEraserInspector.flash(6,200);
                break;
            case "rotate":
                mCurrEditSubMenu = null;
                mImageDrawView.doRotate();
                break;
            case "text":
                mCurrEditSubMenu = findViewById(R.id.menu_edit_text);
                IMGText text = new IMGText("", Color.BLACK);
                mImageDrawView.addStickerText(text, isScreenPortrait()?90.0f:0.0f);
                break;
        }

        // Panels slide to translation 0 along Y in portrait and along X in landscape; endEdit
        // slides them out by their height or width.
        if (mCurrEditSubMenu != null) {
            if (isScreenPortrait()) {
                mCurrEditSubMenu.animate().translationY(0);
            } else {
                mCurrEditSubMenu.animate().translationX(0);
            }
            mCurrEditSubMenu.setClickable(true);
        }
    }

    /**
     * Handles actions inside an open tool. The tag is read without a null check, so each button
     * wired to this needs one. Both black-white variants filter the snapshot rather than the shown
     * image, so switching between sauvola and otsu never stacks filters.
     */
    public void doEdit(View button) {
        String tag = button.getTag().toString();
        switch(tag) {
            case "rotate":
                mImageDrawView.doRotate();
                break;
            case "eraser.undo":
                mImageDrawView.undoDoodle();
                break;
            case "blackwhite.1":
                final OnFilterCallback bwCallback = new OnFilterCallback() {
                    public void onResult(Bitmap bmp) {
                        mImageDrawView.setImageBitmap(bmp);
                    }
                };
                filterImage(mCachedBitmap, "sauvola", bwCallback);
                break;
            case "blackwhite.2":
                final OnFilterCallback otsuCallback = new OnFilterCallback() {
                    public void onResult(Bitmap bmp) {
                        mImageDrawView.setImageBitmap(bmp);
                    }
                };
                filterImage(mCachedBitmap, "otsu", otsuCallback);
                break;
            case "text":
                IMGText text = new IMGText("", Color.BLACK);
                mImageDrawView.addStickerText(text, isScreenPortrait()?90.0f:0.0f);
                break;
        }
    }


    /**
     * Leaves the current tool. "main" leaves the editor: camera mode restarts the preview and
     * returns to capture, and other modes close without setting a result. The cancel tags undo the
     * tool, and every non-main path hides the panel, resets the view mode, hides the inspector and
     * drops any pending filter result.
     */
    public void endEdit(View button) {
        String tag = button.getTag()!=null?button.getTag().toString():"";
        switch(tag) {
            case "main":
                if (mCameraMode.equals("camera")) {
                    mCameraPreview.start();
                    switchEditLayout(false);
                } else {
                    close(button);
                }
                return;
            case "crop.cancel":
                mImageDrawView.cancelClip();
                break;
            case "eraser.cancel":
            case "blackwhite.cancel":
                mImageDrawView.setImageBitmap(mCachedBitmap);
                break;
            case "text.cancel":
                // Stickers are separate from the bitmap, so they are cleared before the snapshot
                // is restored.
                mImageDrawView.clearStickers();
                mImageDrawView.setImageBitmap(mCachedBitmap);
                break;
        }

        if (mCurrEditSubMenu != null) {
            if (isScreenPortrait()) {
                mCurrEditSubMenu.animate().translationY(mCurrEditSubMenu.getHeight());
            } else {
                mCurrEditSubMenu.animate().translationX(mCurrEditSubMenu.getWidth());
            }
        }
        mImageDrawView.setMode(IMGMode.NONE);
        mEraserInspector.hide();
        mFilterTask = null;
    }


    /**
     * Commits the current tool. "main" saves the final result and returns. "crop" applies the clip
     * first, and every non-main tag then renders the view into a new bitmap, reloads it and
     * rewrites the temp file. endEdit finishes by hiding the panel; committed tags such as "crop"
     * match none of its cancel cases, so nothing is restored.
     */
    public void submitEdit(View button) {
        String tag = button.getTag()!=null?button.getTag().toString():"";
        switch(tag) {
            case "main":
                saveAndReturnResult();
                return;
            case "crop":
                mImageDrawView.doClip();
                break;
        }

        Bitmap bmp = mImageDrawView.saveBitmap();
        mImageDrawView.setImageBitmap(bmp);
        Utils.saveJpeg(mPhotoSavePath, PHOTO_TEMPFILE, bmp, 0, 100);

        // The pre-edit snapshot is recycled once the edit is committed, unless a filter still reads
        // it. After this, mCachedBitmap must not be drawn again until the next startEdit replaces it.
        if (mCachedBitmap != null && (mFilterTask == null || mFilterTask.getStatus() != AsyncTask.Status.RUNNING)) {
            mCachedBitmap.recycle();
        }
        // Stickers are already rendered into the saved bitmap, so clearing them stops them from
        // being drawn twice.
        mImageDrawView.clearStickers();
        endEdit(button);
    }

    /**
     * Writes the final image under a name built from the current time with pattern
     * "yyyy-MM-dd-kk.mm.ss", limited by mPhotoMaxSize at quality 90. A thumbnail at quality 80 is
     * written only when mThumbnailSize is positive. Returns the extras photo, path, optional
     * thumbnail and size (the value from saveJpeg) with RESULT_OK, then closes.
     */
    private void saveAndReturnResult() {
        CharSequence timestamp = DateFormat.format("yyyy-MM-dd-kk.mm.ss", System.currentTimeMillis());
        String filename = timestamp.toString() + ".jpg";
        String thumbnailname = timestamp.toString() + "_thumbnail.jpg";
        Bitmap bmp = Utils.rotate(mImageDrawView.saveBitmap(), -90);
        long size = Utils.saveJpeg(mPhotoSavePath, filename, bmp, mPhotoMaxSize, 90);

        Intent intent = new Intent();
        intent.putExtra("photo", filename);
        intent.putExtra("path", mPhotoSavePath);
        if (mThumbnailSize > 0) {
            Utils.saveJpeg(mPhotoSavePath, thumbnailname, bmp, mThumbnailSize, 80);
            intent.putExtra("thumbnail", thumbnailname);
        }
        intent.putExtra("size", size);

        setResult(RESULT_OK, intent);
        // close ignores its view argument, so null is accepted here.
        close(null);
    }

    private void filterImage(final Bitmap bitmap, final String mode, final OnFilterCallback callback) {
        // In portrait the toast is centered and turned 90 degrees to match the rotated controls.
        final Toast toast = Toast.makeText(this, "正在处理...", Toast.LENGTH_LONG);
        if (isScreenPortrait()) {
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.getView().setRotation(90);
            toast.getView().setElevation(100);
        }
        toast.show();


        /*
         * 图片滤镜效果处理在另外一个线程中完成, 避免阻塞界面呈现.
         */
        AsyncTask task = new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] params) {
                // Copies every pixel into one int array; a 1000x800 image needs 800,000 ints.
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int [] pix = new int[width * height];
                bitmap.getPixels(pix, 0, width, 0, 0, width, height);

                // Every filter first converts to gray, then applies either a sauvola or an otsu
                // threshold. An unknown mode leaves the gray pixels as they are.
                pix = ImageFilter.gray(pix, width, height);
                switch (mode) {
                    case "sauvola":
                        pix = ImageFilter.sauvola(pix, width, height, 2, 20);
                        break;
                    case "otsu":
                        pix = ImageFilter.otsu(pix, width, height);
                        break;
                }
                // The output is a new ARGB_8888 bitmap, so the input bitmap is not modified.
                Bitmap outbmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                outbmp.setPixels(pix, 0, width, 0, 0, width, height);

                return outbmp;
            }

            @Override
            protected void onPostExecute(Object result) {
                Bitmap outbmp = (Bitmap) result;
                // A task that was replaced, or cleared by endEdit, still cancels its toast but
                // does not deliver its bitmap.
                if (callback != null && mFilterTask == this) {
                    callback.onResult(outbmp);
                }
                toast.cancel();
            }
        };
        // Stored before execute so that the task's own check in onPostExecute matches; starting a
        // newer filter replaces it, and the older task's result is then ignored.
        mFilterTask = task;
        task.execute(mode);
    }

    /**
     * Receives the filtered bitmap on the main thread from onPostExecute.
     */
    interface OnFilterCallback {
        public void onResult(Bitmap bmp);
    }
}
