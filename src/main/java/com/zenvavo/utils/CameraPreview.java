/*
 * Shows a camera's preview on this surface. The preview starts once both a camera and a ready
 * surface exist, whichever arrives last: setCamera starts it if the surface is already up, and
 * surfaceCreated starts it if a camera was already set.
 */
package com.zenvavo.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zenvavo.helpers.LoggerHelper;

import java.io.IOException;

/**
 * The camera's live preview surface.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    /** Records as 3GPP (old devices only). */
    public boolean mGPP = false;
    public Camera.Size mSize;
    private Camera mCamera;
    private boolean mSurfaceReady = false;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        getHolder().addCallback(this);
        setCamera(camera);
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
        if (camera != null) {
            // mSize is taken from the camera's current preview size and is kept when a null camera
            // is later set.
            mSize = camera.getParameters().getPreviewSize();
            if (mSurfaceReady) {
                startPreview(getHolder());
            }
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            // Preview failures, such as a camera that has been released, are logged rather than
            // thrown, so the view keeps running.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            LoggerHelper.e(this, "preview failed: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
    }
}
