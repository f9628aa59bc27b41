/*
 * Walks the menus from a fresh start with Device, reading GameScreen's state and subState and the
 * game's text table to see where each tap leads. Rows are tapped at their centres and also between
 * them, where nothing may happen. The help and about screens are scrolled by drags and left by
 * back or the right corner. The last tests check leaving: opening the more-games address,
 * finishing the activity, and keeping the menu across a hide.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The menus as a player meets them: start, language, music question, title, main menu and its rows.
 * Taps are in game space (480x320); language and menu row i is centred at y 40 + 50 i.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
    @Rule
    public Device.ErrorWatch errors = new Device.ErrorWatch();

    @Test
    public void startFillsTheBarShowsTheLoadingImagesAndSplashThenTheLanguages()
    {
        Device d = new Device();
        // Starts with the state at construction, and only changes are appended, so one visit adds
        // one entry.
        List<Integer> seen = new ArrayList<>(List.of(d.screen().state));
        for (int t = 0; t < 40000 && d.screen().state != GameScreen.STATE_LANGUAGE_MENU; t += 100)
        {
            d.waitMs(100);
            if (seen.get(seen.size() - 1) != d.screen().state)
                seen.add(d.screen().state);
        }
        // The states run 0, 1, 3, 2, then 4, the language menu.
        assertEquals(Arrays.asList(0, 1, 3, 2, 4), seen);
        assertEquals(GameScreen.POPUP_LANG_EN, d.screen().subState);
    }

    @Test
    public void aLanguageRowPicksThatLanguageAndATapBetweenRowsNothing()
    {
        Device d = new Device();
        d.until(() -> d.screen().state == GameScreen.STATE_LANGUAGE_MENU);
        // y 65 is midway between row 0 at 40 and row 1 at 90.
        d.tapGame(240, 65);
        d.waitMs(500);
        assertEquals(GameScreen.STATE_LANGUAGE_MENU, d.screen().state);
        // Row 1 picks the second language, and the question then shows in it.
        d.tapGame(240, 90);
        d.until(() -> d.screen().state == GameScreen.STATE_MUSIC_QUESTION);
        assertEquals("fr_FR", d.game().midlet.locale);
        assertEquals("Activer la musique ?", d.game().getText(2));
    }

    @Test
    public void bothAnswersLeadToTheTitleWhoseTapOpensTheMainMenu()
    {
        Device d = Device.mainMenu(0, false);
        assertFalse(d.game().musicOn);
        assertEquals(6, MainMenu.itemCount);
        List<String> rows = new ArrayList<>();
        // Row texts start at 12, one per row.
        for (int i = 0; i < MainMenu.itemCount; i++)
            rows.add(d.game().getText(12 + i));
        assertEquals(Arrays.asList("Play", "Music", "High scores", "Help", "About", "More games"), rows);
        // A tap between two rows opens nothing.
        d.tapGame(210, 115);
        d.waitMs(500);
        assertEquals(GameScreen.STATE_MAIN_MENU, d.screen().state);
        assertEquals(GameScreen.POPUP_NONE, d.screen().subState);
        // The other answer, the left corner: music on.
        Device other = Device.question(0);
        // Any point in the left corner answers yes; mainMenu uses (50, 295).
        other.tapGame(40, 300);
        other.until(() -> other.screen().state == 6);
        assertTrue(other.game().musicOn);
    }

    @Test
    public void helpShowsTheTextScrolledByTheStripAndBackReturnsToItsRow()
    {
        Device d = Device.mainMenu(3, false);
        assertEquals("de_DE", d.game().midlet.locale);
        // Row 3, Help, at y 190.
        d.tapGame(210, 190);
        d.until(() -> d.screen().state == GameScreen.STATE_HELP);
        MessageBox box = d.screen().messageBox;
        assertEquals("Lass die Ballons platzen!", box.lines.text.get(0));
        assertTrue(box.lines.getLineCount() > box.visibleLines);
        // Down the strip at game x 410: the view shows game (x, y) at (320 - y, x).
        d.drag(260, 410, 60, 410);
        // The finger goes from game y 60 to 260, and that pushes scrollY below 0.
        assertTrue(box.scrollY < 0);
        d.waitMs(300);
        d.back();
        d.until(() -> d.screen().state == GameScreen.STATE_MAIN_MENU);
        // Back returns to the main menu with subState 15 rather than POPUP_NONE.
        assertEquals(15, d.screen().subState);
    }

    @Test
    public void helpScrollStopsAtTheTopAndAtTheLastPage()
    {
        Device d = Device.mainMenu(0, false);
        d.tapGame(210, 190);
        d.until(() -> d.screen().state == GameScreen.STATE_HELP);
        MessageBox box = d.screen().messageBox;
        // View x 60 to 260 is game y 260 to 60, the other way. At the top, scrollY stays 0.
        d.drag(60, 410, 260, 410);
        assertEquals(0, box.scrollY);
        // Enough drags to pass the end, where scrolling stops at the last page. With 20 lines, 8
        // visible and 16 px lines, it ends at -192.
        for (int i = 0; i < box.lines.getLineCount() / 3 + 1; i++)
            d.drag(260, 410, 60, 410);
        assertEquals(-box.lineHeight * (box.lines.getLineCount() - box.visibleLines), box.scrollY);
    }

    @Test
    public void aboutNamesTheProgramItsVersionAndVendorAndTheRightCornerReturns()
    {
        Device d = Device.mainMenu(0, false);
        // Row 4, About, at y 240.
        d.tapGame(210, 240);
        d.until(() -> d.screen().state == GameScreen.STATE_ABOUT);
        MessageBox box = d.screen().messageBox;
        // Joined with spaces because the text is wrapped over several lines.
        String about = String.join(" ", box.lines.text);
        assertTrue(about, about.startsWith("Sky Pop version 1.0.0 © Sample Studio."));
        assertTrue(box.lines.getLineCount() > box.visibleLines);
        d.tapGame(440, 300);
        d.until(() -> d.screen().state == GameScreen.STATE_MAIN_MENU);
    }

    @Test
    public void moreGamesOpensTheAddressAndEndsTheProgram() throws InterruptedException
    {
        Device d = Device.mainMenu(0, false);
        // Row 5 at y 290.
        d.tapGame(210, 290);
        d.until(d.activity::isFinishing);
        // The request comes from the link task's own thread through the main looper.
        for (int i = 0; i < 100 && shadowOf(d.activity).peekNextStartedActivity() == null; i++)
        {
            // Up to 100 rounds of 5 ms real sleep, which lets that thread run, and 10 ms of looper
            // time, which delivers what it posted.
            Thread.sleep(5);
            d.waitMs(10);
        }
        Intent intent = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:8080/more-games", intent.getDataString());
    }

    @Test
    public void hidingKeepsTheMenuAndBackThereEndsTheProgram()
    {
        Device d = Device.mainMenu(0, false);
        // The activity stays paused through 5 s of looper time.
        d.controller.pause();
        d.waitMs(5000);
        d.controller.resume();
        d.waitMs(500);
        assertEquals(GameScreen.STATE_MAIN_MENU, d.screen().state);
        assertFalse(d.activity.isFinishing());
        d.back();
        d.until(d.activity::isFinishing);
    }
}
