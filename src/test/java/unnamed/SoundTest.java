/*
 * Robolectric tests of the program's music path. watchPlayers runs before every test and records
 * each MediaPlayer the program creates, so the tests can inspect them through their shadows. Each
 * test drives the program through Device, by taps, back, pause and resume, or calls the sound
 * player and clip classes directly. It then checks that at most one player is STARTED, that
 * player's looping flag and data source, and the MIDI files under the package's media cache
 * directory. Players are never removed from the list, so checks filter them by state.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The music through the media chain: the sound player, the cached MIDI files and the device's
 * MediaPlayers, driven through the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTest
{
    /**
     * Every player created during the current test, in creation order, including released ones; a
     * fresh instance per test keeps runs apart.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Device device;

    @Before
    public void watchPlayers()
    {
        // Every player made is kept, and any call the player's state does not allow fails the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(player);
        });
    }

    /**
     * Starts the program, picks English and answers the music question in the given corner.
     */
    private GameScreen answerMusicQuestion(boolean yes)
    {
        device = Device.question(0);
        device.tapGame(yes ? 50 : 430, 295);
        // Blocks until the screen state reads 6, so callers start from a settled screen after the
        // answer.
        device.until(() -> device.screen().state == 6);
        return device.screen();
    }

    private GameScreen mainMenuWithMusic()
    {
        device = Device.mainMenu(0, true);
        return device.screen();
    }

    /**
     * Returns the one player in STARTED state, or null when none plays; finding a second one fails
     * the test, so every caller also proves music never overlaps.
     */
    private MediaPlayer playing()
    {
        MediaPlayer found = null;
        for (MediaPlayer player : players)
        {
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED)
            {
                assertNull("two players at once", found);
                found = player;
            }
        }
        return found;
    }

    private File[] cachedFiles()
    {
        // listFiles returns null when the directory does not exist, so that case maps to an empty
        // array and the length checks still hold.
        File[] files = new File(device.activity.getCacheDir(), IoUtil.toPathName(device.activity.getPackageName()) + "/media").listFiles();
        return (files == null) ? new File[0] : files;
    }

    private void tapAndWait(int x, int y)
    {
        device.tapGame(x, y);
        device.waitMs(500);
    }

    @Test
    public void yesToTheMusicQuestionLoopsTheMusicEntry() throws Exception
    {
        answerMusicQuestion(true);
        device.waitMs(1000);
        MediaPlayer music = playing();
        assertTrue(music.isLooping());
        File played = null;
        for (File file : cachedFiles())
        {
            // Picks the cached file whose path is the player's data source, so the byte comparison
            // below shows resource 8198 reached the player unchanged.
            if (shadowOf(music).getDataSource().equals(DataSource.toDataSource(file.getPath())))
            {
                played = file;
            }
        }
        assertArrayEquals(ResourceLoader.loadData(8198), Files.readAllBytes(played.toPath()));
    }

    @Test
    public void noToTheMusicQuestionLeavesItSilent()
    {
        answerMusicQuestion(false);
        device.waitMs(1000);
        assertNull(playing());
    }

    @Test
    public void theMusicRowTurnsTheMusicOffAndOnAgain()
    {
        mainMenuWithMusic();
        MediaPlayer music = playing();
        // The row at y 90 switches music off; the second tap must resume the same player object
        // rather than create another.
        tapAndWait(210, 90);
        assertNull(playing());
        tapAndWait(210, 90);
        assertSame(music, playing());
    }

    @Test
    public void screensOffTheMainMenuAndHidingTheAppStopTheMusic()
    {
        GameScreen screen = mainMenuWithMusic();
        // Play, High scores, Help, About; back returns to the menu and its music.
        for (int row : new int[] { 0, 2, 3, 4 })
        {
            // Row r is tapped at y 40 + 50·r, e.g. row 2 at y 140; row 1 would be y 90, the music
            // row, so it is left out.
            tapAndWait(210, 40 + 50 * row);
            assertTrue(screen.state != GameScreen.STATE_MAIN_MENU);
            assertNull(playing());
            device.back();
            // Waiting for both the menu state and a started player keeps the next row from being
            // tapped before the menu music is back.
            device.until(() -> screen.state == GameScreen.STATE_MAIN_MENU && playing() != null);
        }
        // Pausing the activity must leave no player started; after resume and a short wait one
        // must play again.
        device.controller.pause();
        assertNull(playing());
        device.controller.resume();
        device.waitMs(300);
        assertTrue(playing() != null);
    }

    @Test
    public void endingTheProgramReleasesEveryPlayerAndDeletesTheCachedFiles()
    {
        mainMenuWithMusic();
        assertTrue(cachedFiles().length > 0);
        // Back on the main menu must finish the activity, leave every recorded player in END and
        // empty the cache directory.
        device.back();
        device.waitMs(300);
        assertTrue(device.activity.isFinishing());
        for (MediaPlayer player : players)
        {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
        assertEquals(0, cachedFiles().length);
    }

    @Test
    public void slotsPlayOnlyWhileEnabledAndKeepTheirPlayerWhenRegisteredAgain()
    {
        device = new Device();
        MidiSoundPlayer sounds = new MidiSoundPlayer(device.game(), 12);
        // Registering creates no player, and play is ignored while the player is disabled, so the
        // list stays empty until setEnabled(true).
        sounds.register(0, 8198, -1, 1);
        sounds.play(0, 0);
        assertTrue(players.isEmpty());
        sounds.setEnabled(true);
        sounds.play(0, 0);
        MediaPlayer music = playing();
        // Registering the same resource with the same arguments leaves the running player in
        // place.
        sounds.register(0, 8198, -1, 1);
        assertSame(music, playing());
        // Another sound in the slot closes the old player and its file.
        sounds.register(0, 8192, 1, 1);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        assertEquals(0, cachedFiles().length);
        sounds.play(0, 0);
        assertNotSame(music, playing());
        // Unlike the -1 registration, this sound plays without looping.
        assertTrue(!playing().isLooping());
        sounds.shutdown();
    }

    @Test
    public void aClipThatEndedPlaysAgain() throws Exception
    {
        device = new Device();
        File sound = new File(device.activity.getCacheDir(), "sound.mid");
        Files.write(sound.toPath(), ResourceLoader.loadData(8192));
        // The shadow gives this file a 200 ms length with no preparation delay, so the 300 ms wait
        // lets the clip play to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getPath()), new ShadowMediaPlayer.MediaInfo(200, 0));
        MediaSource clip = ImageLoader.loadFile("file://" + sound.getPath());
        clip.start();
        device.waitMs(300);
        // An ended clip reads 300 with no started player; starting it again must play anew and
        // read 400.
        assertEquals(300, clip.getState());
        assertNull(playing());
        clip.start();
        assertEquals(400, clip.getState());
        assertTrue(playing() != null);
        clip.close();
    }

    @Test
    public void clipsThatCannotOpenOrFailWhilePlayingStaySilentWithoutThrowing()
    {
        device = new Device();
        File missing = new File(device.activity.getCacheDir(), "missing.mid");
        // Setting this path as a data source throws, so the clip for the missing file cannot open.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing.getPath()), new FileNotFoundException());
        MediaSource failing = ImageLoader.load(new ByteArrayInputStream(new byte[0]), "audio/midi");
        failing.start();
        // The empty MIDI stream still starts a player; firing its error listener puts this clip
        // among the failed ones.
        shadowOf(playing()).invokeErrorListener(1, 0);
        for (MediaSource clip : new MediaSource[] { ImageLoader.loadFile("file://" + missing.getPath()), ImageLoader.loadFile("/res/raw/missing.mid"), failing })
        {
            // Each clip must read 200 before and after setLoopCount, start and stop, none of which
            // may throw, and read 0 once closed.
            assertEquals(200, clip.getState());
            clip.setLoopCount(-1);
            clip.start();
            clip.stop();
            assertEquals(200, clip.getState());
            clip.close();
            assertEquals(0, clip.getState());
        }
        assertNull(playing());
    }
}
