package com.alsatra.antitheft.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import antitheft.core.BannerAdHelper;

import com.alsatra.antitheft.R;

/**
 * Activity that allows users to send feedback or suggestions to the developer.
 * Displays a simple form with a subject field and a message field, both required.
 * On submit, it opens the device's email client pre-filled with the feedback content
 * and sent to the developer's email address.
 */
public class FeedbackActivity extends AppCompatActivity {

    private Button sendButton;
    private EditText subjectField;
    private EditText messageField;

    /**
     * Finds and assigns references to all UI components from the layout.
     */
    private void bindViews() {
        sendButton = findViewById(R.id.send_feedback);
        subjectField = findViewById(R.id.feedbackSubject);
        messageField = findViewById(R.id.feedbackMsg);
    }

    /**
     * Creates an email intent with the given subject and message,
     * addressed to the developer's email, and launches the system email chooser.
     *
     * @param subject The email subject line
     * @param message The email body text
     */
    private void sendFeedbackEmail(String subject, String message) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL expects an array of addresses. A plain String is not read as a recipient.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        // The message/rfc822 type narrows the chooser mostly to email apps.
        emailIntent.setType("message/rfc822");
        // The chooser shows the app picker every time instead of using a remembered default.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_app_to_send_mail)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        new BannerAdHelper().loadBannerAd(this);
        bindViews();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String subject = subjectField.getText().toString();
                String message = messageField.getText().toString();
                // Both fields are required. Text made only of spaces is not empty and passes this
                // check.
                if (!subject.isEmpty() && !message.isEmpty()) {
                    sendFeedbackEmail(subject, message);
                } else {
                    Toast.makeText(FeedbackActivity.this, getString(R.string.feedback_error_toast), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
