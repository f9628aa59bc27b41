/*
 * Drives the high score flow through the real screens. Helpers play a rigged level to get a known
 * score, accept the offer to submit it, type a name on the on-screen keypad and commit it, then
 * read the table back. Scores follow the rule LevelTest asserts, ten points per popped balloon, so
 * a row starting "112" yields 20. Statics that survive between tests in the same JVM are set
 * before each test. One test restarts the activity to check that the table is kept in storage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Name entry and the score table, driven as a player does (taps in 480x320 game space).
 * Keypad key i of "123456789*0#" is the 50x50 box from (X[i], Y[i]); the High scores row is at
 * (210, 140); the corners are left (50, 295) and right (430, 295).
 */
@RunWith(RobolectricTestRunner.class)
public class HighScoreTest
{
    /**
     * Top-left corners of the keypad boxes, indexed by the key's place in "123456789*0#". type()
     * taps their centres, so key 2 (index 1) is tapped at (170, 165).
     */
    private static final int[] X = {78, 145, 215, 280, 345, 80, 160, 250, 325, 105, 210, 290};
    private static final int[] Y = {135, 140, 140, 140, 140, 195, 195, 200, 200, 250, 250, 255};
    @Rule
    public Device.ErrorWatch errors = new Device.ErrorWatch();

    @Before
    public void levelTwoUnlockedAndNoPauseLeftOver()
    {
        Puzzle.pauseRequested = false;
        Board.phase = 0;
        LevelSelect.unlockedLevels = 2;
    }

    /** Level 2 with these balloons in its first row; the group at cell 0 is popped. */
    private static Puzzle play(Device d, String row)
    {
        Puzzle p = LevelTest.start(d, 1);
        LevelTest.board(p, row);
        // Set above anything these short rows can score, so the level is lost and its score is
        // offered for submission instead of winning.
        p.passMark = 600;
        // Game (60, 40) is board cell 0, the first balloon of the given row.
        d.tapGame(60, 40);
        d.waitMs(1000);
        return p;
    }

    /** Plays a level that fails with the popped score, then accepts the offer to submit it. */
    private static Puzzle submit(Device d, String row)
    {
        Puzzle p = play(d, row);
        d.until(() -> p.levelEnding);
        // The centre tap moves on from the end of the level to the offer to submit, which the
        // score above zero allows.
        d.tapGame(240, 160);
        assertTrue(p.submitPending);
        // The left corner accepts, and name entry runs in state 9.
        d.tapGame(50, 300);
        assertEquals(9, d.screen().state);
        return p;
    }

    /** Taps keypad keys; a space waits until the pending letter is committed. */
    private static void type(Device d, String keys)
    {
        for (char c : keys.toCharArray())
        {
            // A character outside the keypad string, such as a space, gives -1 and taps nothing.
            int i = "123456789*0#".indexOf(c);
            if (i >= 0)
                d.tapGame(X[i] + 25, Y[i] + 25);
            // 1100 ms lets the pending letter commit by itself, while 300 ms keeps the next tap of
            // the same key cycling that letter.
            d.waitMs(c == ' ' ? 1100 : 300);
        }
    }

    /** Left corner: commits the name, and the table shows. */
    private static HighScoreScreen commit(Device d)
    {
        d.tapGame(50, 295);
        // State 10 shows the table, held by the same HighScoreScreen that took the name.
        d.until(() -> d.screen().state == 10);
        return d.screen().nameEntry;
    }

    private static void assertTable(HighScoreScreen hs, String table)
    {
        StringBuilder s = new StringBuilder();
        for (ScoreEntry e : hs.entries)
            s.append(e == null ? "" : e.name + " " + e.score + ";");
        assertEquals(table, s.toString());
    }

    /** A score waiting for a name, as a level quit leaves it, and the High scores row. */
    private static HighScoreScreen entry(Device d, int score)
    {
        // Set directly, as quitting a level leaves it, so no level has to be played.
        d.screen().pendingScore = score;
        d.tapGame(210, 140);
        d.until(() -> d.screen().state == 9);
        return d.screen().nameEntry;
    }

    @Test
    public void theHighScoresRowWithNoScoresShowsAnEmptyTable()
    {
        Device d = Device.mainMenu(0, false);
        d.tapGame(210, 140);
        d.until(() -> d.screen().state == 10);
        assertNull(d.screen().nameEntry.entries[0]);
        // Text 66 must be non-empty even when there are no scores.
        assertFalse(d.game().getText(66).isEmpty());
        d.tapGame(430, 295);
        d.until(() -> d.screen().state == 7);
    }

    @Test
    public void submittedScoresAreNamedOnTheKeypadAndStaySortedAfterARestart()
    {
        Device d = Device.mainMenu(0, false);
        submit(d, "112");
        HighScoreScreen hs = d.screen().nameEntry;
        // "112" pops the two 1s at cells 0 and 1, ten points each: 20.
        assertEquals(20, hs.score);
        // An empty name starts the entry again.
        d.tapGame(50, 295);
        d.waitMs(500);
        // After the empty commit, state 9 and isActive still hold: entry simply started over.
        assertTrue(d.screen().state == 9 && hs.isActive());
        // Key 4 tapped twice gives "h" and the space commits it. 3 then starts a "d", which #
        // removes, leaving "h".
        type(d, "44 3#");
        assertEquals("h", hs.name);
        // After the pause, 2 tapped twice cycles to "b".
        type(d, " 22");
        assertEquals("hb", hs.name);
        assertTable(commit(d), "hb 20;");
        // Committing clears the pending score, so it is not offered again.
        assertEquals(0, d.screen().pendingScore);
        d.tapGame(430, 295);
        d.until(() -> d.screen().state == 7);
        // "1112" pops three 1s for 30, which sorts above the 20.
        submit(d, "1112");
        type(d, "6");
        assertTable(commit(d), "m 30;hb 20;");
        // Tears the activity down. The fresh Device below must find both scores in storage.
        d.controller.pause().stop().destroy();
        Device again = Device.mainMenu(0, false);
        again.tapGame(210, 140);
        again.until(() -> again.screen().state == 10);
        assertTable(again.screen().nameEntry, "m 30;hb 20;");
    }

    @Test
    public void theRightCornerSkipsNameEntryAndDropsTheScore()
    {
        Device d = Device.mainMenu(0, false);
        Puzzle p = submit(d, "112");
        // The right corner declines: the score is cleared both as pending and on the level, and
        // the table stays empty.
        d.tapGame(430, 295);
        d.until(() -> d.screen().state == 7);
        assertEquals(0, d.screen().pendingScore);
        assertEquals(0, p.score);
        d.tapGame(210, 140);
        d.until(() -> d.screen().state == 10);
        assertNull(d.screen().nameEntry.entries[0]);
    }

    @Test
    public void aQuitLevelsScoreOpensNameEntryFromTheHighScoresRow()
    {
        Device d = Device.mainMenu(0, false);
        // "1122" pops the 1s at cells 0 and 1 for 20 and leaves the 2s.
        play(d, "1122");
        // Three back presses leave the level for state 7 with the score still pending.
        for (int i = 0; i < 3; i++)
        {
            d.back();
            d.waitMs(300);
        }
        assertEquals(7, d.screen().state);
        assertEquals(20, d.screen().pendingScore);
        d.tapGame(210, 140);
        d.until(() -> d.screen().state == 9);
        // One tap of 2 gives "a".
        type(d, "2");
        assertTable(commit(d), "a 20;");
        // The corner is ignored for 2 s after the level is left.
        d.waitMs(2000);
        d.tapGame(430, 295);
        d.until(() -> d.screen().state == 7);
        d.tapGame(210, 140);
        d.until(() -> d.screen().state == 10);
    }

    /** Each # tap deletes one letter whatever the tick phase; a tap off the keys types nothing. */
    @Test
    public void hashDeletesOneLetterAndATapOffTheKeysNone()
    {
        Device d = Device.mainMenu(0, false);
        HighScoreScreen hs = entry(d, 50);
        type(d, "23456");
        // Game (240, 100) lies above the keypad boxes, which start at y 135, so it types nothing.
        // The wait lets "m" commit.
        d.tapGame(240, 100);
        d.waitMs(400);
        assertEquals("adgjm", hs.name);
        for (int n = 4; n > 0; n--)
        {
            // The 20 ms wait shifts each # tap to a different point of the tick cycle. Each must
            // still delete exactly one letter, leaving 4, 3, 2, then 1.
            d.waitMs(20);
            type(d, "#");
            assertEquals(n, hs.name.length());
        }
    }

    /** '*' capitalises one letter; the eighth letter still cycles, and a ninth key ends the name. */
    @Test
    public void theEighthLetterStillCyclesAndANinthKeyEndsTheName()
    {
        Device d = Device.mainMenu(0, false);
        HighScoreScreen hs = entry(d, 50);
        // '*' capitalises the next letter to "A". Keys 3 to 9 add d, g, j, m, p, t and w, and the
        // second 9 cycles w to x, making eight letters.
        type(d, "*234567899");
        assertEquals("Adgjmptx", hs.name);
        // A ninth key ends entry instead of adding a letter.
        type(d, "2");
        assertFalse(hs.isActive());
        assertTable(commit(d), "Adgjmptx 50;");
        assertEquals(0, d.screen().pendingScore);
    }

    /** A name keeps its higher score, the table runs high to low, a full one drops the lowest. */
    @Test
    public void addEntryRulesAndTheRecordLayout()
    {
        Device d = new Device();
        // State 4 is the language menu, the last state MenuTest sees at start-up. By then
        // nameEntry exists without going through the menus.
        d.until(() -> d.screen().state == 4);
        HighScoreScreen hs = d.screen().nameEntry;
        hs.addEntry("ann", 50);
        hs.addEntry("bob", 70);
        // A lower score for a name already in the table is ignored.
        hs.addEntry("ann", 40);
        assertTable(hs, "bob 70;ann 50;");
        // A higher one replaces the old entry, so ann moves to the top with 90.
        hs.addEntry("ann", 90);
        for (int i = 0; i < 6; i++)
            hs.addEntry("p" + i, 10 + i);
        // After p0 to p5 the table holds eight entries, and p0 at 10 is the lowest. 5 is below
        // that and is not taken.
        hs.addEntry("low", 5);
        // 60 goes in between bob and p5, and p0 drops off the full table.
        hs.addEntry("new", 60);
        String table = "ann 90;bob 70;new 60;p5 15;p4 14;p3 13;p2 12;p1 11;";
        assertTable(hs, table);
        LevelSelect.unlockedLevels = 7;
        // The stored record holds unlockedLevels along with the scores. A new HighScoreScreen
        // reads back both the table and the 7 set before saving.
        hs.saveScores();
        LevelSelect.unlockedLevels = 1;
        assertTable(new HighScoreScreen(d.game(), 0), table);
        assertEquals(7, LevelSelect.unlockedLevels);
    }
}
