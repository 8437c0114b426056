/*
 * Blinks the camera flash on a worker thread until stopRequested is set, then posts the settings
 * screen's toast runnable. One shared instance holds volatile durations, the settings activity and
 * error text, which other threads change while run loops. On API 23 and above it first toggles the
 * torch of the first camera id, and the Camera API path then runs in the same call.
 */
package antitheft.core;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.alsatra.antitheft.activities.AntiTheftSettings;

public class CameraFlashTask implements Runnable {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static CameraFlashTask instance;
    public volatile boolean stopRequested = false;
    public volatile AntiTheftSettings settings;
    /**
     * Both durations are in milliseconds and rounded before sleeping; a value of 0 or less skips
     * that phase, so 40 and 40 give an 80 ms cycle.
     */
    public volatile double onDuration = 40;
    public volatile double offDuration = 40;
    public volatile boolean running = false;
    public volatile String errorMessage = "";

    public static CameraFlashTask getInstance() {
        if (instance == null) {
            instance = new CameraFlashTask();
        }
        return instance;
    }

    @Override
    public void run() {
        // A second run while one is looping returns at once instead of starting another loop.
        if (running) {
            return;
        }

        // Clears any stop request left over from before, so the loop can start.
        stopRequested = false;
        running = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                final CameraManager cameraManager = (CameraManager) settings.getSystemService(Context.CAMERA_SERVICE);
                // Uses the first camera id; an empty list throws an
                // ArrayIndexOutOfBoundsException, which the RuntimeException handler below
                // catches.
                final String cameraId = cameraManager.getCameraIdList()[0];

                while (!stopRequested) {
                    if (onDuration > 0) {
                        cameraManager.setTorchMode(cameraId, true);
                        // Math.round turns the double into whole milliseconds, so 40.6 sleeps 41
                        // ms.
                        Thread.sleep(Math.round(onDuration));
                    }

                    if (offDuration > 0) {
                        cameraManager.setTorchMode(cameraId, false);
                        Thread.sleep(Math.round(offDuration));
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                // Ends the loop and leaves a message for the settings screen to show.
                stopRequested = true;
                errorMessage = "Error setting camera flash status. Your device may be unsupported.";
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        try{
            final Camera camera = Camera.open();
            Camera.Parameters paramsOn = camera.getParameters();
            Camera.Parameters paramsOff = camera.getParameters();

            if (paramsOn != null && paramsOff != null) {
                paramsOn.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                paramsOff.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                while (!stopRequested) {
                    try {
                        if (onDuration > 0) {
                            camera.setParameters(paramsOn);
                            Thread.sleep(Math.round(onDuration));
                        }

                        if (offDuration > 0) {
                            camera.setParameters(paramsOff);
                            Thread.sleep(Math.round(offDuration));
                        }
                    } catch (InterruptedException e) {
                        // An interrupted sleep is only printed, and the loop keeps running.
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        stopRequested = true;
                        errorMessage = "Error setting camera flash status. Your device may be unsupported.";
                    }
                }

                // Leaves the flash off and frees the camera once the loop ends.
                camera.setParameters(paramsOff);
                camera.release();
            } else {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both flags are cleared so a later run can start again.
        running = false;
        stopRequested = false;

        try{
            // Runs the toast runnable on the settings activity's handler.
            settings.handler.post(settings.toastRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
