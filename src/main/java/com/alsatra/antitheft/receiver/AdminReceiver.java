/*
 * On each failed unlock reported to this device admin, finds the first front-facing camera, opens
 * it, runs a preview into an off-screen texture and takes one picture. The picture callback writes
 * the JPEG bytes to a new file named by the current time and then releases the camera. Without a
 * front camera, nothing is taken.
 */
package com.alsatra.antitheft.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Device admin that watches failed unlocks. Each failed attempt takes a photo with the front
 * camera and saves it as a JPEG in DCIM/AntiTheft_A_Intruder, where ImageListActivity lists it.
 */
public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // One CameraInfo is reused and refilled for each id; the loop ends at the first front
        // camera.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                takePhoto(id);
                return;
            }
        }
    }

    private void takePhoto(int cameraId) {
        try {
            final Camera camera = Camera.open(cameraId);
            // A picture needs a running preview; an off-screen texture takes its frames.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera unused) {
                    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "AntiTheft_A_Intruder");
                    // If the folder cannot be made, opening the file below fails and the
                    // IOException is printed.
                    folder.mkdirs();
                    // The millisecond time in the name keeps one picture from overwriting another
                    // unless two land in the same millisecond.
                    try (FileOutputStream out = new FileOutputStream(new File(folder, "intruder_" + System.currentTimeMillis() + ".jpg"))) {
                        out.write(data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    camera.release();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
