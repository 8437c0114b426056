/*
 * Shows the image files saved in the app's intruder folder under the public DCIM directory as a
 * grid, newest first, and opens a tapped image in ImagePreviewActivity. onCreate starts an
 * interstitial ad load, fills the static imagePaths list through loadImages, and then binds that
 * same list to the grid adapter. A tap stores the position in selectedIndex and calls
 * showAdThenPreview. If an ad is loaded, the ad's dismiss or show-failure callback launches the
 * preview; if not, the preview starts at once. In both cases the preview gets the index and the
 * whole path list, and this activity finishes.
 */
package com.alsatra.antitheft.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alsatra.antitheft.R;

import adapters.IntruderImageAdapter;

import ads.loader.AdLoader;
import ads.loader.LoadCallback;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ImageListActivity extends AppCompatActivity {
    /**
     * Static, so the list outlives any one instance of the activity. loadImages clears it before
     * refilling, so entries never build up across launches.
     */
    public static ArrayList<String> imagePaths = new ArrayList<>();

    GridView gridView;
    IntruderImageAdapter adapter;
    /**
     * Position of the last tapped grid item. It is set before the ad is shown because the ad's
     * dismiss callback reads it later to build the preview intent.
     */
    private int selectedIndex = 0;
    /**
     * Null until loadAd's success callback stores an ad, and reset to null after dismissal. While
     * it is null, taps open the preview directly.
     */
    private AdLoader interstitialAd;


    /**
     * When an ad is present, navigation waits for the full-screen callbacks set in loadAd.
     * Otherwise a toast is shown and the preview starts right away with the same two extras the
     * callback would send.
     */
    private void showAdThenPreview() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            Toast.makeText(this, "Ad did not load", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, ImagePreviewActivity.class)
                    .putExtra("imageIndex", selectedIndex)
                    .putExtra("imageArray", imagePaths));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_list);

        // Starts the ad request early so it can complete while the user looks through the grid.
        if (this.interstitialAd == null) {
            loadAd();
        }

        // The images must be listed before the adapter is built, because the adapter receives this
        // same list instance.
        loadImages();

        gridView = findViewById(R.id.gv_folder);
        adapter = new IntruderImageAdapter(this, imagePaths);
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                showAdThenPreview();
            }
        });
    }


    /**
     * Clears imagePaths and lists the intruder folder. It sorts the entries by modification time,
     * newest first, and keeps only regular files as absolute paths. If the folder is missing or
     * can't be read, listFiles returns null, so the list stays empty and a "No image available"
     * toast appears.
     */
    public void loadImages() {
        imagePaths.clear();
        String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()
                + File.separator + "AntiTheft_A_Intruder";
        File folder = new File(folderPath);
        File[] listFile = folder.listFiles();

        // newest first
        if (listFile != null)
            Arrays.sort(listFile, new Comparator() {
                // Returns -1 when o1 was modified later, so larger timestamps come first. For
                // example, files with times 100, 300 and 200 end up ordered 300, 200, 100. Equal
                // times compare as 0.
                public int compare(Object o1, Object o2) {

                    File f1 = (File) o1;
                    File f2 = (File) o2;

                    return f1.lastModified() > f2.lastModified() ? -1 :
                            (f1.lastModified() < f2.lastModified()) ? 1 : 0;
                }

            });


        if (folder.exists() && listFile != null) {
            for (File file : listFile) {
                // Skips subfolders and anything that is not a plain file. The stored absolute
                // paths let the preview load and delete a file without rebuilding its path.
                if (!file.isDirectory() && file.isFile()) {
                    imagePaths.add(file.getAbsolutePath());
                }
            }
        } else {
            Toast.makeText(this, "No image available", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Requests an interstitial ad. If the load fails, the field stays null, so taps fall back to
     * direct navigation. If it succeeds, the ad is kept and given callbacks. On dismissal they
     * start the preview with the current selectedIndex and imagePaths, finish this activity and
     * clear the field. A show failure takes the same path, so the user still reaches the preview.
     */
    public void loadAd() {
        AdLoader.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(),
                new LoadCallback() {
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
                                startActivity(new Intent(ImageListActivity.this, ImagePreviewActivity.class)
                                        .putExtra("imageIndex", selectedIndex)
                                        .putExtra("imageArray", imagePaths));
                                // Finishing removes the grid from the back stack. After a
                                // deletion, the preview therefore starts a new list screen, which
                                // rescans the folder.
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
