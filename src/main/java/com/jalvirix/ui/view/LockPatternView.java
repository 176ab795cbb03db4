package com.jalvirix.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Gesture lock: a 3x3 grid of dots the user links with one stroke. The listener gets the cells in
 * the order they were touched; setDisplayMode(Wrong) paints the current stroke red until the next
 * touch starts a new one.
 */
public class LockPatternView extends View {

    private static final int COLOR_NORMAL = 0xFFCCCCCC;
    private static final int COLOR_CORRECT = 0xFF2DB7A4;
    private static final int COLOR_WRONG = 0xFFFF5A5A;

    /**
     * One dot of the grid. There is a single instance per position, so lists of cells compare with
     * equals.
     */
    public static final class Cell {
        /**
         * Cells are created once here and shared, which is why identity equals works.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    CELLS[i][j] = new Cell(i, j);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * row and column must be 0..2; other values throw ArrayIndexOutOfBoundsException.
         */
        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * No more than 9 cells, since each cell is added at most once.
     */
    private final ArrayList<Cell> pattern = new ArrayList<Cell>(9);
    /**
     * Mirrors which cells are in pattern; both must be cleared together, as clearPattern does.
     */
    private final boolean[][] drawn = new boolean[3][3];
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inputEnabled = true;
    private boolean inProgress;
    private float touchX = -1, touchY = -1;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Each cell is one digit, row * 3 + column, e.g. an L shape down the left and along the bottom
     * is "03678".
     */
    public static String patternToString(List<Cell> cells) {
        if (cells == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(cells.size());
        for (Cell cell : cells) {
            // For example, row 2, column 1 gives '7'.
            builder.append((char) ('0' + cell.getRow() * 3 + cell.getColumn()));
        }
        return builder.toString();
    }

    public static List<Cell> stringToPattern(String string) {
        List<Cell> result = new ArrayList<Cell>();
        if (string == null) {
            return result;
        }
        for (int i = 0; i < string.length(); i++) {
            // Characters outside '0'..'8' are skipped, so "0a3" gives two cells; repeats are kept.
            int index = string.charAt(i) - '0';
            if (index >= 0 && index < 9) {
                result.add(Cell.of(index / 3, index % 3));
            }
        }
        return result;
    }

    public static List<Cell> patternFromString(String string) {
        return stringToPattern(string);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                drawn[i][j] = false;
            }
        }
        displayMode = DisplayMode.Correct;
        inProgress = false;
        invalidate();
    }

    public void disableInput() {
        inputEnabled = false;
    }

    public void enableInput() {
        inputEnabled = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With no height bound the view is square on its width; a width of 600 gives 600x600.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = width;
        }
        int side = Math.min(width, height);
        setMeasuredDimension(side, side);
    }

    private float cellSize() {
        // The grid uses the shorter padded side. A 600-wide view with 20 padding each side gives
        // cells of 560/3, about 186.7.
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellSize() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellSize() * (row + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = cellSize();
        // Only Wrong paints red; Animate draws like Correct.
        int activeColor = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

        linePaint.setColor(activeColor);
        // Stroke and dot sizes scale with the cell, so the look is the same at any view size.
        linePaint.setStrokeWidth(size / 16f);
        for (int i = 1; i < pattern.size(); i++) {
            Cell a = pattern.get(i - 1), b = pattern.get(i);
            canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), linePaint);
        }
        // The trailing line to the finger shows only while a stroke is in progress.
        if (inProgress && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, linePaint);
        }

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                float cx = centerX(j), cy = centerY(i);
                if (drawn[i][j]) {
                    dotPaint.setStyle(Paint.Style.STROKE);
                    dotPaint.setStrokeWidth(size / 30f);
                    dotPaint.setColor(activeColor);
                    // The ring radius equals the hit radius in hitCell, so the ring marks the
                    // touch area.
                    canvas.drawCircle(cx, cy, size / 3f, dotPaint);
                    dotPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, size / 9f, dotPaint);
                } else {
                    dotPaint.setStyle(Paint.Style.FILL);
                    dotPaint.setColor(COLOR_NORMAL);
                    canvas.drawCircle(cx, cy, size / 9f, dotPaint);
                }
            }
        }
    }

    /**
     * The cell whose dot area (two thirds of the cell) holds the point, or null.
     */
    private Cell hitCell(float x, float y) {
        float size = cellSize();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                float dx = x - centerX(j), dy = y - centerY(i);
                // The hit radius is size/3, below half a cell, so the circles never overlap and at
                // most one cell matches; touches between dots give null.
                if (dx * dx + dy * dy <= (size / 3f) * (size / 3f)) {
                    return Cell.of(i, j);
                }
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        if (!pattern.isEmpty()) {
            // Crossing straight over an unused dot takes it too, as on the system lock screen.
            Cell last = pattern.get(pattern.size() - 1);
            int dRow = cell.row - last.row, dColumn = cell.column - last.column;
            // A midpoint exists only when both steps are even: (0,0) to (2,2) crosses (1,1), and
            // (0,0) to (0,2) crosses (0,1); (0,0) to (1,2) crosses none.
            if (dRow % 2 == 0 && dColumn % 2 == 0) {
                int midRow = last.row + dRow / 2, midColumn = last.column + dColumn / 2;
                if (!drawn[midRow][midColumn]) {
                    drawn[midRow][midColumn] = true;
                    // The crossed cell is added before the target, so the order follows the
                    // stroke.
                    pattern.add(Cell.of(midRow, midColumn));
                }
            }
        }
        drawn[cell.row][cell.column] = true;
        pattern.add(cell);
        if (listener != null) {
            // Listeners get a copy, so changing it does not affect the view.
            listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, no event is consumed, so the whole gesture is ignored.
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch drops the previous stroke and resets Wrong mode to Correct.
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                Cell first = hitCell(touchX, touchY);
                // Set after clearPattern, which resets inProgress to false.
                inProgress = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                if (first != null) {
                    addCell(first);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                Cell cell = hitCell(touchX, touchY);
                // Checking drawn keeps each cell in the pattern once.
                if (cell != null && !drawn[cell.row][cell.column]) {
                    addCell(cell);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                inProgress = false;
                invalidate();
                // A release that touched no dot reports nothing. The finished stroke stays on
                // screen until the next touch or clearPattern.
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected(new ArrayList<Cell>(pattern));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the stroke without reporting it.
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                return true;
            default:
                return false;
        }
    }
}
