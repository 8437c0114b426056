/*
 * Displays one intruder image and lets the user delete it after confirming. onCreate reads the
 * index and path list sent by ImageListActivity, picks the path at that index, and loads it into
 * the image view with Glide. It also wires the delete button to a confirmation dialog. After a
 * confirmed, successful delete, showAdThenList starts a new ImageListActivity. It does this either
 * directly or after the interstitial requested by loadAd is dismissed or fails to show. imageFile
 * is the state that links the displayed image to the delete step.
 */
package com.alsatra.antitheft.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.alsatra.antitheft.R;
import com.bumptech.glide.Glide;

import ads.loader.AdLoader;
import ads.loader.LoadCallback;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;
import java.util.ArrayList;

public class ImagePreviewActivity extends AppCompatActivity {

    /**
     * Absolute path of the displayed image. It is set in onCreate only when both extras are
     * present, and the OK handler of the delete dialog reads it.
     */
    private String imageFile;

    /**
     * Null until loadAd succeeds and again after the ad is dismissed. While it is null, returning
     * to the list happens without an ad.
     */
    private AdLoader interstitialAd;

    /**
     * Starts the list screen anew instead of going back to it, because ImageListActivity finishes
     * itself when it opens the preview. Its onCreate then rescans the folder, so a deleted file no
     * longer appears. This activity finishes too, so it does not stay behind the list.
     */
    private void showAdThenList() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            startActivity(new Intent(ImagePreviewActivity.this, ImageListActivity.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        if (this.interstitialAd == null) {
            loadAd();
        }

        // Both extras are required. Without them no image is shown and the delete button gets no
        // listener.
        if (getIntent().hasExtra("imageIndex") && getIntent().hasExtra("imageArray")) {
            int index = getIntent().getIntExtra("imageIndex", -1);
            ArrayList<String> imagePaths = getIntent().getStringArrayListExtra("imageArray");
            // The index is the grid position ImageListActivity sent along with this list, so it
            // selects the path of the tapped item.
            imageFile = imagePaths.get(index);

            ImageView imageView = findViewById(R.id.singleIntruderPicView);
            Glide.with(this).load(imageFile).into(imageView);

            Button deleteButton = findViewById(R.id.deleterBtn);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });


            // The click only opens the confirmation dialog. The file is removed in the dialog's OK
            // handler.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String title = getString(R.string.del_file_title);
                    String message = getString(R.string.del_file_dsc);
                    showConfirmDialog(title, message);
                }
            });
        }
    }


    /**
     * Builds an alert dialog and uses the Material alert theme on API 21 and later. OK deletes
     * imageFile only if it still exists. A successful delete returns to the list through
     * showAdThenList; a failed delete only writes a log entry. Cancel just closes the dialog.
     */
    private void showConfirmDialog(String title, String message) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(ImagePreviewActivity.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(ImagePreviewActivity.this);
        }

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        File fdelete = new File(imageFile);
                        // If the file is already gone, confirming does nothing more and the user
                        // stays on the preview.
                        if (fdelete.exists()) {
                            if (fdelete.delete()) {
                                // deleted, so go back to the image list
                                Log.e("file is deleted", "");

                                // The list is left before the dialog is dismissed. Navigation
                                // happens either now or later in the ad's dismiss callback.
                                showAdThenList();

                                dialog.dismiss();


                            } else {
                                Log.e("file not deleted", "");
                            }
                        }
                    }

                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })

                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }


    /**
     * Requests an interstitial ad. If the load fails, the field stays null and a deletion goes
     * straight back to the list. If it succeeds, the ad is stored with callbacks. On dismissal
     * they start ImageListActivity, finish this screen and clear the field. A show failure runs
     * the same steps, so a broken ad never leaves the user stuck on a deleted image.
     */
    public void loadAd() {
        AdLoader.load(this, "ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build(), new LoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        interstitialAd = null;

                    }

                    @Override
                    public void onAdLoaded(AdLoader interstitialAds) {
                        interstitialAd = interstitialAds;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                startActivity(new Intent(ImagePreviewActivity.this, ImageListActivity.class));
                                finish();

                                interstitialAd = null;
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show: goes on as on dismiss.
                                onAdDismissedFullScreenContent();
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
                    }

                });
    }
}
