/*
 * Shared static state for the level screen: sprite arrays filled elsewhere, fixed button positions
 * and the flag telling that a level is under way.
 */
package unnamed;

/**
 * Level-screen art and the "a level is in progress" flag, kept for GameScreen.
 */
public class LevelScreen
{
    /** Corner and HUD buttons (3072). */
    public static Sprite[] hudButtons;
    /** Where the level select draws buttons 2, 3 (indices 0, 1) and 4, 5: clear of its cells. */
    public static int[] hudButtonX = {0, 425, 0, 0, 448, 448};
    /**
     * Entry i pairs with hudButtonX[i].
     */
    public static int[] hudButtonY = {135, 224, 0, 0, 60, 150};
    /** [0]: the banner of the last level's hint (4097). */
    public static Sprite[] hintSprites;
    /** Set by Puzzle.load, cleared when the level is left or the level select opens. */
    public static boolean levelActive;
}
