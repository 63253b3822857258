/*
 * Turns the camera's torch on or off by reading the current parameters, changing only the flash
 * mode and writing them back; the camera must already be open.
 */
package com.zenvavo.helpers;

import android.content.Context;
import android.hardware.Camera;

/**
 * Switches the camera's torch.
 */
public class FlashManager {

    public FlashManager(Context context) {
    }

    public void setTorch(boolean on, Camera camera) {
        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
    }
}
