package patternlock;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/** Receives a pattern as it is drawn on a PatternLockView. */
public interface PatternListener {
    /** A drawing began on a dot. */
    void onStarted();

    /** A dot was added; progressPattern holds the dots so far, in the order drawn. */
    void onProgress(List<PatternLockView.Dot> progressPattern);

    /** The drawing ended; pattern holds its dots in the order drawn. */
    void onComplete(List<PatternLockView.Dot> pattern);

    /** The pattern was cleared. */
    void onCleared();
}
