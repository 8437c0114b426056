/*
 * Dialog that asks for a star rating and acts on the static action: "simple", "force" or "exit".
 * Ratings of 4 or more open the store page when a network is up; lower ratings thank the user,
 * record a flag and close the host activity. Flags go into the "sharedTrack" preferences. action
 * must be set before a button is tapped, or equals is called on null.
 */
package antitheft.core;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.fragment.app.DialogFragment;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.activities.AntiTheft;

public class RatingDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Static, so one value is shared by every instance of the dialog.
     */
    public static String action;
    private AppCompatRatingBar ratingBar;

    private void openStorePage() {
        // Tries the store app first and falls back to the web page when nothing handles the market
        // link.
        Uri uri = Uri.parse("market://details?id=com.example.antitheft");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        // Opens the store in its own task and keeps it out of history.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.antitheft")));
        }
    }

    /**
     * Writes true under the given key; apply saves asynchronously.
     */
    private void markRated(String key) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("sharedTrack", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, true).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rating, container, false);
        ratingBar = view.findViewById(R.id.rating_bar_form_rating);
        view.findViewById(R.id.rating_form_button).setOnClickListener(this);
        view.findViewById(R.id.rating_form_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = requireDialog();
        Window window = dialog.getWindow();
        // Set in onStart because the window exists by then; the dialog spans the full width.
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void onCancelClicked(View view) {
        // Any action besides these three does nothing, and the dialog stays open.
        if (action.equals("simple") || action.equals("force")) {
            dismiss();
        }

        if (action.equals("exit")) {
            try {
                getActivity().finish();
                // Any exception from this call is caught and printed, and dismiss still runs.
                new AntiTheft().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dismiss();
        }
    }

    public void onRateClicked() {
        float rating = ratingBar.getRating();
        // For example, 3.5 stars takes the thank-you branch and 4.0 goes to the store.
        if (rating >= 4) {
            NetworkChecker networkChecker = new NetworkChecker(getActivity());
            if (networkChecker.isNetworkAvailable()) {
                if (action.equals("force")) {
                    // Force mode writes "hadRated", while the other branches write "hasRated".
                    markRated("hadRated");
                    openStorePage();
                }
                if (action.equals("simple")) {
                    // Simple mode opens the store without recording anything.
                    openStorePage();
                }
                if (action.equals("exit")) {
                    markRated("hasRated");
                    openStorePage();
                    getActivity().finish();
                    try {
                        new AntiTheft().finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Offline, exit mode still records and closes the host activity; every mode shows
                // the no-connection toast.
                if (action.equals("exit")) {
                    markRated("hasRated");
                    getActivity().finish();
                    try {
                        new AntiTheft().finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Toast.makeText(getActivity(), R.string.no_internet_connexion, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Below 4 stars, every mode records "hasRated" and finishes the host activity.
            Toast.makeText(getActivity(), R.string.thank_rating, Toast.LENGTH_SHORT).show();
            markRated("hasRated");
            getActivity().finish();
            try {
                new AntiTheft().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Every branch ends by dismissing the dialog.
        dismiss();
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Taps on any other view id are ignored.
        switch (id) {
            case R.id.rating_form_button:
                onRateClicked();
                break;
            case R.id.rating_form_cancel:
                onCancelClicked(view);
                break;
        }
    }
}
