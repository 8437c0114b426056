/*
 * Text view that reveals a string one character at a time, with typeRunnable reposting itself on a
 * Handler every characterDelay milliseconds.
 */
package com.alsatra.antitheft.utils;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TypeWriterTextView extends AppCompatTextView {
    private CharSequence fullText;
    private int charIndex;
    private long characterDelay = 100L;
    private Handler handler = new Handler();
    private Runnable typeRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: for "abc" four runs show "", "a", "ab" and "abc"; after the last one
            // charIndex is 4, beyond the length, so posting stops.
            setText(fullText.subSequence(0, charIndex++));
            if (charIndex <= fullText.length()) {
                handler.postDelayed(typeRunnable, characterDelay);
            }
        }
    };

    public TypeWriterTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Read at each repost, so a change also applies to typing already under way.
     */
    public void setCharacterDelay(long millis) {
        characterDelay = millis;
    }

    public void startTyping(CharSequence text) {
        fullText = text;
        charIndex = 0;
        setText("");
        // Dropping any pending step means a restart never runs two typing loops over the same
        // view.
        handler.removeCallbacks(typeRunnable);
        handler.postDelayed(typeRunnable, characterDelay);
    }
}
