/*
 * Draws and steers the main menu: moveCursor changes a private row index, and only updateCursor
 * copies it into GameScreen.subState, which paint reads to pick the pressed row. Row geometry is
 * static so other screens can share it.
 */
package unnamed;

/**
 * The main menu: rows labelled with texts 12 and up (Play, Music, High scores, Help, About and,
 * with a more-games address, More games) over the sky backdrop. Row i is subState 12 + i.
 */
public class MainMenu
{
    public static int listX = 140;
    public static int listY = 20;
    public static int listWidth = 140;
    public static int itemHeight = 40;
    public static int itemGap = 10;
    public static int itemCount = 5;
    public static Sprite[] titleFont;
    private final Game game;
    private int cursor;

    public MainMenu(Game game)
    {
        this.game = game;
        // itemCount is static, so each new MainMenu sets it for every reader.
        itemCount = game.midlet.moreGamesEnabled ? 6 : 5;
        titleFont = game.gameScreen.menuSprites;
    }

    /**
     * The game's name in the title font, centred on x with its top at y; id is not used.
     */
    public void drawTitle(Graphics g, int id, int x, int y)
    {
        game.setFont(titleFont);
        game.drawString(g, game.midlet.appName, x, y, game.ANCHOR_TOP_CENTER);
    }

    /**
     * Moves the row cursor one row, wrapping at both ends.
     */
    public void moveCursor(boolean up)
    {
        // Adding itemCount - 1 steps back one row without going negative: with 5 rows, row 0 moved
        // up gives (0 + 4) % 5 = 4.
        cursor = (cursor + (up ? itemCount - 1 : 1)) % itemCount;
    }

    public void updateCursor()
    {
        game.gameScreen.subState = 12 + cursor;
    }

    /**
     * Backdrop, rising balloons with the title, then one row button per item, made of the
     * language rows' pieces; the row being touched shows its pressed pieces.
     */
    public void paint(Graphics g)
    {
        GameScreen screen = game.gameScreen;
        Sprite[] pieces = screen.buttonSprites;
        screen.paintBackground(g, screen.backBuffer);
        screen.paintWaves(g);
        // A row is as wide as its touch area (GameScreen.pickMenuItem): caps and as many middle
        // pieces as fit in listWidth.
        int middles = (listWidth - pieces[6].width - pieces[8].width) / pieces[7].width;
        game.setFont(screen.fonts);
        for (int i = 0; i < itemCount; i++)
        {
            int y = listY + (itemHeight + itemGap) * i;
            // Pressed pieces sit three indices after the plain ones and show only while a touch is
            // queued on this row.
            int pressed = (screen.subState == 12 + i && game.touchQueued) ? 3 : 0;
            int x = listX;
            pieces[6 + pressed].draw(g, x, y, 0);
            x += pieces[6].width;
            for (int segment = 0; segment < middles; segment++)
            {
                pieces[7 + pressed].draw(g, x, y, 0);
                x += pieces[7].width;
            }
            pieces[8 + pressed].draw(g, x, y, 0);
            x += pieces[8].width;
            // The label is centred between the row's left edge and its right end x, and vertically
            // within itemHeight.
            game.drawString(g, game.getText(12 + i), (listX + x) / 2, y + (itemHeight - game.getFontHeight()) / 2, game.ANCHOR_TOP_CENTER);
        }
    }

    public void update()
    {
    }
}
