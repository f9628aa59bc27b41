/*
 * Stores the board as 60 colour bytes indexed col + 10 * row, with row 0 at the top, plus a
 * selection and a draw offset per cell. A press selects a group by flood fill. A release on that
 * group starts a pop, which tick completes by packing each column's remaining balloons upward. The
 * offsets then let the moved balloons slide into place.
 */
package unnamed;

/**
 * The level's 10 x 6 balloons, 40 px cells from (40, 20): a press or drag selects the
 * same-coloured group under the finger, a release on a group of two or more pops it (10 points a
 * balloon), a release on a single balloon shakes the screen, and the balloons below a gap rise to
 * close it. The board is finished when no group of two is left.
 */
public class Board
{
    /** Tutorial panel counter, 0 = no tutorial. */
    public static int phase;
    /** 0..5 clock that Game advances while the board is live; blinks the popping group. */
    public static int animFrame;
    /** Screen shake: Game moves the frame by shakeFrames - shakeStep, sign alternating. */
    public static boolean shaking;
    public static int shakeFrames;
    public static int shakeStep;
    public static boolean locked;
    public boolean resetPending;
    public boolean wasAnimating;
    /** A group is popping. */
    public boolean animating;
    /** Colour 1..5 of each cell (col + 10 * row), 0 = empty. */
    byte[] cells;
    /** Pixels a risen balloon is still drawn below its cell. */
    int[] offsets = new int[60];
    boolean[] selected = new boolean[60];
    int selectedCount;
    int popFrames;
    /** Balloons popped on this board. */
    int popped;
    boolean finished;
    Puzzle puzzle;

    public Board(Puzzle puzzle, byte[] cells)
    {
        this.puzzle = puzzle;
        this.cells = cells;
    }

    /**
     * Ends a pop after 3 ticks (the group goes, the columns close up) and moves risen balloons
     * 20 px a tick; once all is still, the board is finished if no group of two is left. Nothing
     * moves while a pause is requested.
     */
    public void tick()
    {
        if (Puzzle.pauseRequested)
        {
            return;
        }
        // The pop lasts until popFrames reaches 3, so the group goes on the third tick after the
        // release.
        if (animating && ++popFrames >= 3)
        {
            animating = false;
            for (int col = 0; col < 10; col++)
            {
                // top is the next free cell from the column's top, and kept balloons are copied
                // into it in order, so the balloons below the popped ones rise without changing
                // their order.
                int top = col;
                for (int c = col; c < 60; c += 10)
                {
                    if (cells[c] != 0 && !selected[c])
                    {
                        cells[top] = cells[c];
                        // (c - top) * 4 turns a rise of k rows (10k in index terms) into 40k px,
                        // so a balloon moving from row 3 to row 1 starts 80 px low.
                        offsets[top] = (c - top) * 4;
                        top += 10;
                    }
                }
                for (; top < 60; top += 10)
                {
                    cells[top] = 0;
                }
            }
            clearSelection();
        }
        for (int c = 0; c < 60; c++)
        {
            // Every offset shrinks by 20 px a tick, never below 0, so 80 px settles in four ticks.
            offsets[c] = Math.max(0, offsets[c] - 20);
        }
        finished = !animating && !isMoving() && !hasGroup();
    }

    public boolean isMoving()
    {
        for (int c = 0; c < 60; c++)
        {
            if (offsets[c] > 0)
            {
                return true;
            }
        }
        return false;
    }

    public boolean isAnimating()
    {
        return animating;
    }

    public boolean isFinished()
    {
        return finished;
    }

    /**
     * Ends the tutorial.
     */
    public void finish()
    {
        phase = 0;
        MessageBox.showing = false;
        MessageBox.dismissed = true;
        puzzle.game.tutorialShown = true;
    }

    /**
     * Selects the group under (x, y), or nothing off the balloons.
     */
    public void handleTouch(int x, int y)
    {
        if (animating)
        {
            return;
        }
        clearSelection();
        int c = cellAt(x, y);
        if (c >= 0 && cells[c] != 0)
        {
            // Each cell is marked before it is pushed, so it enters the stack once and 60 slots
            // always suffice; selectedCount ends as the group's size.
            int[] stack = new int[60];
            int n = 1;
            stack[0] = c;
            selected[c] = true;
            while (n > 0)
            {
                int s = stack[--n];
                selectedCount++;
                for (int d = 0; d < 4; d++)
                {
                    // Neighbours come in the order left, right, up, down. Left and right give -1
                    // at the column edges so a group never wraps between rows, and up or down off
                    // the board fail the range test.
                    int t = d == 0 ? (s % 10 > 0 ? s - 1 : -1) : d == 1 ? (s % 10 < 9 ? s + 1 : -1) : d == 2 ? s - 10 : s + 10;
                    if (t >= 0 && t < 60 && !selected[t] && cells[t] == cells[c])
                    {
                        selected[t] = true;
                        stack[n++] = t;
                    }
                }
            }
        }
    }

    /**
     * A release on the selected group pops it (two or more) or shakes the screen (one). Ignored
     * without a selection or while the board moves, pops or is finished.
     */
    public void handleRelease(int x, int y)
    {
        int c = cellAt(x, y);
        // The release must land on a cell of the current group; a release anywhere else only
        // clears the selection.
        if (selectedCount > 0 && !animating && !isMoving() && !finished && c >= 0 && selected[c])
        {
            if (selectedCount > 1)
            {
                animating = true;
                popFrames = 0;
                popped += selectedCount;
                puzzle.score += 10 * selectedCount;
                // Returning before clearSelection keeps the group selected, which tick needs in
                // order to know which cells to drop.
                return;
            }
            shaking = true;
            shakeFrames = 6;
            shakeStep = 0;
        }
        clearSelection();
    }

    /**
     * Draws the balloons, the selected group highlighted (blinking while it pops).
     */
    void draw(Graphics g)
    {
        for (int c = 0; c < 60; c++)
        {
            if (cells[c] != 0)
            {
                boolean lit = selected[c] && (!animating || animFrame % 2 == 0);
                // Colours 1..5 use sprites 0..4, and their highlighted forms are 5..9; each
                // balloon is drawn 2 px inside its 40 px cell and pushed down by its offset.
                Puzzle.sprites[cells[c] - 1 + (lit ? 5 : 0)].draw(g, 42 + c % 10 * 40, 22 + c / 10 * 40 + offsets[c], 0);
            }
        }
    }

    private void clearSelection()
    {
        java.util.Arrays.fill(selected, false);
        selectedCount = 0;
    }

    private int cellAt(int x, int y)
    {
        // (125, 95) gives column 85 / 40 = 2 and row 75 / 40 = 1, so cell 12; points outside x
        // 40..439 or y 20..259 give -1.
        return x < 40 || x >= 440 || y < 20 || y >= 260 ? -1 : (x - 40) / 40 + (y - 20) / 40 * 10;
    }

    private boolean hasGroup()
    {
        for (int c = 0; c < 60; c++)
        {
            // Checking only the right and lower neighbours is enough, because every adjacent pair
            // is seen from its left or upper cell; c < 50 excludes the bottom row.
            if (cells[c] != 0 && (c % 10 < 9 && cells[c + 1] == cells[c] || c < 50 && cells[c + 10] == cells[c]))
            {
                return true;
            }
        }
        return false;
    }
}
