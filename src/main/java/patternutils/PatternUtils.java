/*
 * Static-only utility; the private constructor blocks instances.
 */
package patternutils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/** The one string form of a drawn pattern, used both to save and to check it. */
public final class PatternUtils {
    private PatternUtils() {
    }

    /**
     * Each dot as the digit row * 3 + column, in the order drawn: the first row left to right then
     * down gives "012". A pattern visits each dot at most once, so different patterns give
     * different strings. A null pattern gives "".
     */
    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        StringBuilder text = new StringBuilder();
        if (pattern != null) {
            for (PatternLockView.Dot dot : pattern) {
                // Row 1, column 2 gives 5; an L drawn down the left column and then along the
                // bottom row, (0,0) (1,0) (2,0) (2,1) (2,2), gives "03678". TestSupport.draw turns
                // these digits back into touch points.
                text.append(dot.getRow() * 3 + dot.getColumn());
            }
        }
        return text.toString();
    }
}
