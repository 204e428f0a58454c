/*
 * Shows the live camera preview on this surface. The camera is opened and previewed when the
 * surface is created and released when it is destroyed, so the public methods check mCamera for
 * null first. takePicture asks only for a JPEG; onPictureTaken stops the preview and hands the
 * bytes to the listener, and start resumes it. setFocus shows the FocusView until the autofocus
 * callback hides it, so setFocusView must be called before setFocus, and a listener must be set
 * before a picture arrives.
 */
package com.prilafen.app.plugin.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The camera is open while the surface exists; a picture stops the preview and goes to the listener.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback, Camera.AutoFocusCallback {

    public interface OnCameraStatusListener {
        void onCameraStopped(byte[] data);
    }

    private Camera mCamera;
    private FocusView mFocusView;
    private OnCameraStatusListener mListener;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setFocusView(FocusView focusView) {
        mFocusView = focusView;
    }

    public void setOnCameraStatusListener(OnCameraStatusListener listener) {
        mListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(holder);
            start();
        } catch (Exception e) {
            // A failure is only logged, so the other methods may find mCamera null or the preview
            // not running.
            Log.e("CameraPreview", "Opening the camera failed", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.release();
            // Cleared so that start, takePicture and the flash methods leave the released camera
            // alone.
            mCamera = null;
        }
    }

    public void start() {
        if (mCamera != null) {
            mCamera.startPreview();
        }
    }

    public void takePicture() {
        if (mCamera != null) {
            mCamera.takePicture(null, null, this);
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        camera.stopPreview();
        mListener.onCameraStopped(data);
    }

    public void setFocus() {
        if (mCamera != null) {
            mFocusView.setVisibility(VISIBLE);
            mCamera.autoFocus(this);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        mFocusView.setVisibility(INVISIBLE);
    }

    public boolean switchFlashlight() {
        if (mCamera == null) {
            return false;
        }
        Camera.Parameters params = mCamera.getParameters();
        // Toggles between torch and off; any mode other than torch, such as auto, counts as off
        // and goes to torch.
        params.setFlashMode(isFlashlightOn() ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
        mCamera.setParameters(params);
        // Reads the mode back from the camera rather than assuming the new one was taken.
        return isFlashlightOn();
    }

    public boolean isFlashlightOn() {
        return mCamera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(mCamera.getParameters().getFlashMode());
    }
}
