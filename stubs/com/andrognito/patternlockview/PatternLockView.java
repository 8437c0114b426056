package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import patternlock.PatternListener;

/**
 * Stand-in for the PatternLockView library: a 3x3 grid of dots filling the view. A touch drawn
 * across the dots makes a pattern, each dot taken once, in the order drawn.
 */
public class PatternLockView extends View {
    private static final Dot[] DOTS = new Dot[9];

    static {
        for (int i = 0; i < 9; i++) {
            DOTS[i] = new Dot(i / 3, i % 3);
        }
    }

    private final List<PatternListener> listeners = new ArrayList<>();
    private final List<Dot> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean stealth;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(0xFF888888);
        linePaint.setColor(0xFF3F51B5);
        linePaint.setStrokeWidth(8f);
    }

    public void addPatternLockListener(PatternListener listener) {
        listeners.add(listener);
    }

    /** Empties the pattern and tells the listeners. */
    public void clearPattern() {
        pattern.clear();
        for (PatternListener listener : listeners) {
            listener.onCleared();
        }
        invalidate();
    }

    /** In stealth mode the path between the drawn dots is not shown. */
    public void setInStealthMode(boolean inStealthMode) {
        stealth = inStealthMode;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                addDotAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addDotAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addDotAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                addDotAt(event.getX(), event.getY());
                if (!pattern.isEmpty()) {
                    for (PatternListener listener : listeners) {
                        listener.onComplete(new ArrayList<>(pattern));
                    }
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /** Adds the dot within 0.35 of a cell of (x, y), if any and not yet drawn. */
    private void addDotAt(float x, float y) {
        float cellW = getWidth() / 3f;
        float cellH = getHeight() / 3f;
        if (cellW <= 0 || cellH <= 0 || x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
            return;
        }
        int col = (int) (x / cellW);
        int row = (int) (y / cellH);
        // The PatternLockView library also adds a dot that a stroke skips over between two picked
        // dots, such as the top-middle dot on a stroke from top-left to top-right. This stub adds
        // only the dots actually touched near their centre.
        if (Math.abs(x - (col + 0.5f) * cellW) > 0.35f * cellW
                || Math.abs(y - (row + 0.5f) * cellH) > 0.35f * cellH) {
            return;
        }
        Dot dot = DOTS[row * 3 + col];
        if (pattern.contains(dot)) {
            return;
        }
        pattern.add(dot);
        for (PatternListener listener : listeners) {
            if (pattern.size() == 1) {
                listener.onStarted();
            } else {
                listener.onProgress(new ArrayList<>(pattern));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellW = getWidth() / 3f;
        float cellH = getHeight() / 3f;
        for (Dot dot : DOTS) {
            canvas.drawCircle((dot.column + 0.5f) * cellW, (dot.row + 0.5f) * cellH,
                    Math.min(cellW, cellH) * 0.1f, dotPaint);
        }
        for (int i = 1; !stealth && i < pattern.size(); i++) {
            Dot a = pattern.get(i - 1);
            Dot b = pattern.get(i);
            canvas.drawLine((a.column + 0.5f) * cellW, (a.row + 0.5f) * cellH,
                    (b.column + 0.5f) * cellW, (b.row + 0.5f) * cellH, linePaint);
        }
    }

    /** One dot of the grid; there is a single instance per cell. */
    public static class Dot {
        private final int row;
        private final int column;

        private Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }
}
