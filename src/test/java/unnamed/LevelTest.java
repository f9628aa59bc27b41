/*
 * Plays levels through the same touch path as a player. Helpers open a level from the level
 * select, tap board cells, find a poppable group and give a level a known board. The board is 60
 * cells in 10 columns and 6 rows; a cell's value is its colour, 0 is empty, and balloons close up
 * toward row 0 after a pop. Several tests call Board and Puzzle methods directly, with no device
 * time passing, to pin down grouping, the order balloons rise and ten points per balloon. The
 * static pause, tutorial-phase and unlocked-level fields are shared by all tests, so each test
 * sets them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Level select and level play, driven as a player does (taps in 480x320 game space).
 * Board cell c (col c % 10, row c / 10) is centred at (60 + 40 col, 40 + 40 row).
 */
@RunWith(RobolectricTestRunner.class)
public class LevelTest
{
    @Rule
    public Device.ErrorWatch errors = new Device.ErrorWatch();

    @Before
    public void noPauseNorTutorialLeftOver()
    {
        // Statics survive between tests in one JVM. Phase 0 is the value play runs with once the
        // tutorial is over, as the tutorial test asserts.
        Puzzle.pauseRequested = false;
        Board.phase = 0;
    }

    /** Play row, then cell n of the level select: that level. */
    static Puzzle start(Device d, int n)
    {
        d.tapGame(210, 40);
        d.until(() -> d.screen().state == 8);
        // Level select cells are 41 px apart across and 40 down, unlike the board's 40 and 40; n =
        // 12 taps (142, 85).
        d.tapGame(60 + 41 * (n % 10), 45 + 40 * (n / 10));
        // screenState 1 is the level screen. The 500 ms lets it settle before the caller taps.
        d.until(() -> d.game().screenState == 1);
        d.waitMs(500);
        return d.game().levelScreen;
    }

    static void tapCell(Device d, int c)
    {
        d.tapGame(60 + c % 10 * 40, 40 + c / 10 * 40);
        // Waits until the touch has been taken and all pop and fall movement has stopped, so the
        // board read afterwards is final.
        d.until(() -> !d.game().levelTouched && !d.game().levelScreen.board.isAnimating() && !d.game().levelScreen.board.isMoving());
    }

    /** A cell with a same-coloured neighbour right or below, or -1. */
    static int group(byte[] b)
    {
        // col < 9 keeps the last cell of a row from matching the first cell of the next row, and c
        // < 50 keeps the bottom row from reading past the array. For "112" the answer is 0.
        for (int c = 0; c < 60; c++)
            if (b[c] != 0 && (c % 10 < 9 && b[c + 1] == b[c] || c < 50 && b[c + 10] == b[c]))
                return c;
        return -1;
    }

    /** Pops the first group until the level ends. */
    static void playOut(Device d, Puzzle p)
    {
        while (!p.levelEnding)
        {
            // Each pass pops the first group in reading order, then waits 200 ms more before
            // checking for the end.
            tapCell(d, group(p.board.cells));
            d.waitMs(200);
        }
    }

    /** Gives level p a board of these cells (the rest empty). */
    static Board board(Puzzle p, String rows)
    {
        byte[] cells = new byte[60];
        // Digit '0' gives an empty cell, and cells past the string stay 0, so "12" fills only the
        // first two cells of row 0.
        for (int c = 0; c < rows.length(); c++)
            cells[c] = (byte) (rows.charAt(c) - '0');
        // Puts a new Board on the same Puzzle and returns it.
        return p.board = new Board(p, cells);
    }

    @Test
    public void levelSelectStartsOnlyUnlockedCellsTogglesTheMarkAndReturns()
    {
        Device d = Device.mainMenu(0, false);
        LevelSelect.unlockedLevels = 3;
        d.tapGame(210, 40);
        d.until(() -> d.screen().state == 8);
        LevelSelect select = d.screen().levelSelect;
        // A locked cell (level 4), then the gap between cells 1 and 2: nothing starts.
        d.tapGame(60 + 41 * 3, 45);
        // x 122 lies between the centres of cells 1 and 2, at 101 and 142.
        d.tapGame(122, 45);
        d.waitMs(2000);
        // screenState is still 0 after 2 s, so no level began.
        assertEquals(0, d.game().screenState);
        // The mark's box (250..280, 236..266) widened by 10 and 5 px.
        d.tapGame(265, 233);
        d.waitMs(500);
        assertTrue(select.marked);
        d.tapGame(288, 250);
        d.waitMs(500);
        assertFalse(select.marked);
        // The right corner leaves the select for state 7, and back below does the same.
        d.tapGame(440, 300);
        d.until(() -> d.screen().state == 7);
        d.tapGame(210, 40);
        d.until(() -> d.screen().state == 8);
        d.back();
        d.until(() -> d.screen().state == 7);
        Puzzle p = start(d, 2);
        // Index 2 opens id 5135, as the winning test also expects.
        assertEquals(5135, p.levelId);
        assertTrue(LevelScreen.levelActive);
    }

    @Test
    public void pressPopsTheGroupSingleShakesDragReselectsAndColumnsCloseUp()
    {
        Device d = Device.mainMenu(0, false);
        LevelSelect.unlockedLevels = 2;
        Puzzle p = start(d, 1);
        Board b = p.board;
        tapCell(d, group(b.cells));
        // A group has at least two balloons, and each is worth ten points.
        assertTrue(b.popped >= 2);
        assertEquals(10 * b.popped, p.score);
        int left = 0;
        for (int c = 0; c < 60; c++)
        {
            left += b.cells[c] != 0 ? 1 : 0;
            // No balloon may sit below an empty cell, so after the pop every column is packed
            // toward row 0.
            assertFalse(c >= 10 && b.cells[c] != 0 && b.cells[c - 10] == 0);
        }
        assertEquals(60 - b.popped, left);
        byte[] c = b.cells;
        int single = 0;
        // Finds the first balloon with no same-coloured neighbour in any of the four directions.
        while (c[single] == 0 || single % 10 < 9 && c[single + 1] == c[single] || single % 10 > 0 && c[single - 1] == c[single]
                || single < 50 && c[single + 10] == c[single] || single >= 10 && c[single - 10] == c[single])
            single++;
        d.tapGame(60 + single % 10 * 40, 40 + single / 10 * 40);
        // A lone balloon shakes instead of popping, so the score stays the same.
        assertTrue(Board.shaking);
        assertEquals(10 * b.popped, p.score);
        // From the single balloon onto a group: the group under the finger at release pops.
        int popped = b.popped;
        int g = group(b.cells);
        // drag takes view coordinates. A cell at row r and column k is shown at (280 - 40 r, 60 +
        // 40 k), the game point (60 + 40 k, 40 + 40 r) turned. Releasing over the group pops it.
        d.drag(280 - single / 10 * 40, 60 + single % 10 * 40, 280 - g / 10 * 40, 60 + g % 10 * 40);
        assertTrue(b.popped > popped);
    }

    @Test
    public void firstLevelShowsTheTutorialPanelsThenPlaysOn()
    {
        Device d = Device.mainMenu(0, false);
        Puzzle p = start(d, 0);
        // Level index 0 starts the tutorial in phase 1.
        assertEquals(1, Board.phase);
        for (int i = 0; i < 3; i++)
        {
            d.until(() -> p.slideX == 0);
            // Each panel is tapped once it has slid in: the first and third by the right corner,
            // the second by the left.
            d.tapGame(i == 1 ? 50 : 440, 300);
        }
        assertEquals(0, Board.phase);
        assertTrue(d.game().tutorialShown);
        tapCell(d, group(p.board.cells));
        assertTrue(p.score > 0);
    }

    @Test
    public void pauseByBackCornerOrHidingAndItsRows()
    {
        Device d = Device.mainMenu(0, false);
        LevelSelect.unlockedLevels = 2;
        Puzzle p = start(d, 1);
        // Back opens the pause panel and sets the static pauseRequested, and the right corner
        // clears both.
        d.back();
        d.waitMs(300);
        assertTrue(p.panelOpen && Puzzle.pauseRequested);
        d.tapGame(440, 300);
        assertFalse(p.panelOpen || Puzzle.pauseRequested);
        d.tapGame(50, 300);
        d.waitMs(300);
        assertTrue(p.panelOpen);
        // The panel rows at game y 80, 130, 180 and 230 resume play, toggle music, open a message
        // screen and ask to quit.
        d.tapGame(245, 80);
        d.waitMs(500);
        assertFalse(p.panelOpen || Puzzle.pauseRequested);
        // Hiding and showing the activity reopens the panel by itself.
        d.controller.pause();
        d.controller.resume();
        d.waitMs(300);
        assertTrue(p.panelOpen);
        boolean music = d.game().musicOn;
        d.tapGame(245, 130);
        d.waitMs(500);
        assertNotEquals(music, d.game().musicOn);
        d.tapGame(245, 180);
        // State 11 shows a message box of several lines with screenState 0. Back returns to the
        // level with the panel still open.
        d.until(() -> d.screen().state == 11 && d.game().screenState == 0);
        assertTrue(d.screen().messageBox.lines.getLineCount() > 1);
        d.back();
        d.until(() -> d.game().screenState == 1);
        assertTrue(p.panelOpen);
        d.tapGame(245, 230);
        d.waitMs(500);
        assertTrue(p.quitPending);
        // The left corner confirms the quit: the main menu shows and the level's board is
        // released.
        d.tapGame(50, 300);
        assertEquals(0, d.game().screenState);
        assertEquals(7, d.screen().state);
        assertTrue(p.board == null);
    }

    @Test
    public void winningUnlocksAndSavesTheNextLevelAndATapPlaysItWithTheScore()
    {
        Device d = Device.mainMenu(0, false);
        LevelSelect.unlockedLevels = 2;
        Puzzle p = start(d, 1);
        playOut(d, p);
        // Winning index 1 unlocks a third level.
        assertEquals(3, LevelSelect.unlockedLevels);
        int score = p.score;
        // The centre tap goes straight into the next level, id 5135, keeping the running score.
        d.tapGame(240, 160);
        assertEquals(5135, p.levelId);
        assertEquals(score, p.score);
        assertFalse(p.panelOpen || p.levelEnding);
        d.controller.pause().stop().destroy();
        // Lowered before the restart, so a 3 after it can only come from storage.
        LevelSelect.unlockedLevels = 1;
        d = Device.mainMenu(0, false);
        assertEquals(3, LevelSelect.unlockedLevels);
        assertEquals(5135, start(d, 2).levelId);
    }

    @Test
    public void aScoreIsSubmittedAtTheEndOrWaitsForANameAfterQuitting()
    {
        Device d = Device.mainMenu(0, false);
        LevelSelect.unlockedLevels = 50;
        Puzzle p = start(d, 49);
        // Index 49 is the last of the fifty levels. It shows a hint that the first pop removes.
        assertTrue(p.hintShown);
        tapCell(d, group(p.board.cells));
        assertFalse(p.hintShown);
        for (int i = 0; i < 3; i++)
        {
            d.back();
            d.waitMs(300);
        }
        assertEquals(7, d.screen().state);
        // After quitting, pendingScore must equal the level's score.
        assertTrue(p.score > 0 && d.screen().pendingScore == p.score);
        start(d, 49);
        playOut(d, p);
        d.tapGame(240, 160);
        assertTrue(p.submitPending);
        d.tapGame(50, 300);
        assertEquals(9, d.screen().state);
        assertTrue(p.score > 0 && d.screen().pendingScore == p.score);
    }

    @Test
    public void aGroupIsFourConnectedAndDoesNotWrapAcrossRows()
    {
        Device d = new Device();
        // handleTouch takes game coordinates directly. The 1s are at cells 0, 9, 10, 11, 14 and
        // 22.
        Board b = board(new Puzzle(d.game(), 5134), "1000000001" + "1100100000" + "0010000000");
        b.handleTouch(60, 40);
        // Cell 0 joins 10 below it and 11 beside that: 3.
        assertEquals(3, b.selectedCount);
        b.handleTouch(420, 40);
        // (420, 40) is cell 9. Cell 10 follows it in the array but starts the next row, so 9
        // stands alone.
        assertEquals(1, b.selectedCount);
        b.handleTouch(140, 120);
        // (140, 120) is cell 22, which touches 11 only diagonally, so it is alone.
        assertEquals(1, b.selectedCount);
    }

    @Test
    public void poppingRaisesTheBalloonsBelowInOrderAndTheEndComesWhenAllIsStill()
    {
        Device d = new Device();
        Board b = board(new Puzzle(d.game(), 5134), "1200000000" + "1100000000" + "3000000000" + "2000000000");
        // Touch at cell 10 and release at cell 0, both in the group {0, 10, 11}; the release pops
        // it.
        b.handleTouch(60, 80);
        b.handleRelease(60, 40);
        for (int i = 0; i < 3; i++)
            b.tick();
        byte[] c = b.cells;
        // Column 0 held 1, 1, 3, 2 and column 1 held 2, 1. With the 1s gone, 3 and 2 rise to rows
        // 0 and 1 of column 0, and the 2 at cell 1 stays, giving 3, 2, 2 and empties.
        assertEquals("[3, 2, 2, 0, 0, 0]", java.util.Arrays.toString(new byte[] {c[0], c[1], c[10], c[11], c[20], c[30]}));
        // The cells already hold their final values after three ticks while the rise is still
        // moving. The board only reports finished once it stops.
        assertTrue(b.isMoving());
        assertFalse(b.isFinished());
        for (int i = 0; i < 3; i++)
            b.tick();
        assertFalse(b.isMoving());
        // No group remains, since the 2s at cells 1 and 10 touch only diagonally. Three balloons
        // give 30.
        assertTrue(b.isFinished());
        assertEquals(30, b.puzzle.score);
    }

    @Test
    public void everyLevelStartsWithAGroupOfTwo()
    {
        Device d = new Device();
        d.game().tutorialShown = true;
        // Ids 5133 to 5182 are fifty levels. Each must have a first move and a pass mark from 1 to
        // 600.
        for (int id = 5133; id <= 5182; id++)
        {
            Puzzle p = new Puzzle(d.game(), id);
            assertTrue(group(p.board.cells) >= 0 && p.passMark > 0 && p.passMark <= 600);
        }
    }

    @Test
    public void aLevelIsWonAtThePassMarkAndAFailWithoutScoreLeaves()
    {
        Device d = Device.mainMenu(0, false);
        LevelSelect.unlockedLevels = 2;
        Puzzle p = start(d, 1);
        board(p, "12");
        // "12" has no group, so the level ends at once below its pass mark, and the unlocked count
        // stays 2.
        d.until(() -> p.levelEnding);
        assertEquals(2, LevelSelect.unlockedLevels);
        d.tapGame(240, 160);
        // With a score of 0, the centre tap goes straight back to state 7 with no offer to submit.
        assertEquals(7, d.screen().state);
        start(d, 1);
        board(p, "1120000000");
        // Popping the two 1s scores exactly 20, which meets the mark and wins.
        p.passMark = 20;
        tapCell(d, 0);
        d.until(() -> p.levelEnding);
        assertEquals(3, LevelSelect.unlockedLevels);
    }
}
