/*
 * Robolectric tests of FeedbackActivity. They fill its subject and message fields, tap send and
 * check the started intent or the toast shown instead. The send helper returns null when nothing
 * was started.
 */
package com.alsatra.antitheft.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.alsatra.antitheft.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The feedback form: both fields go to the mail chooser, an empty one gives a toast; Up leads to AntiTheft. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    /**
     * Built fresh for each test by the field initialiser.
     */
    private final FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();

    private Intent send(String subject, String message) {
        ((EditText) a.findViewById(R.id.feedbackSubject)).setText(subject);
        ((EditText) a.findViewById(R.id.feedbackMsg)).setText(message);
        a.findViewById(R.id.send_feedback).performClick();
        // Returns null when the tap started nothing, which is how the empty-field test detects a
        // refusal.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void sendsMailThroughChooser() {
        Intent chooser = send("Bug", "It rings");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The message/rfc822 type limits the chooser to mail apps. The subject and message map to
        // EXTRA_SUBJECT and EXTRA_TEXT.
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It rings", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Robolectric records no activity for navigateUpTo; a handled tap and the parent intent show the way up. */
    @Test
    public void upLeadsBackToMainScreen() {
        // clickMenuItem returns true only if the activity handled the Up item.
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        assertEquals(AntiTheft.class.getName(), a.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void emptyFieldShowsToast() {
        // Either field left empty blocks sending. Each attempt adds one toast, so two attempts
        // give two.
        assertNull(send("", "It rings"));
        assertNull(send("Bug", ""));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.feedback_error_toast), ShadowToast.getTextOfLatestToast());
    }
}
