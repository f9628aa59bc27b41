/*
 * Manages the high-score table of up to eight name and score entries. The table is persisted in
 * record 1 after LevelSelect.unlockedLevels. Name entry is built on TextInput: startEditing opens
 * an empty name, and update copies the typed text each frame. When editing ends, update calls
 * submitName, which calls addEntry; addEntry merges the entry, sorts the table with the highest
 * score first and saves it. paint draws the name-entry screen with a 12-button on-screen keypad,
 * and handleTouch turns touches on that keypad into game.pendingAction codes that TextInput reads.
 * drawScoreTable draws the stored table. The sprites are static, shared and loaded lazily.
 */
package unnamed;

public class HighScoreScreen extends TextInput
{
    /**
     * Fixed at maxEntries slots; a null slot is free, and addEntry fills the first free one.
     */
    public ScoreEntry[] entries;
    private Game game;
    public int score;
    /**
     * Also read by TextInput.handleKey, which ends editing once the text reaches this length.
     */
    public static int maxNameLength = 8;
    public String name;
    /**
     * Start of the current cursor blink cycle; set by startEditing and restarted each second by
     * update.
     */
    private long lastBlinkTime;

    /**
     * Indexes 0 to 5 are screen art; index i + 6 is the image for keypad button i.
     */
    public static Sprite[] sprites;

    int scrollOffset;
    int rowSpacing;
    private int maxEntries;
    /**
     * buttonX and buttonY are parallel arrays giving the top-left corners of the 12 keypad
     * buttons; handleTouch and paint both index them with the same i.
     */
    private int[] buttonX;
    private int[] buttonY;
    int keyCode;
    int selectedIndex;
    /**
     * True from a keypad touch until onTouchEnd; paint hides the held button, and
     * TextInput.matchesKey only accepts a touch key while this is true.
     */
    boolean keyPressed;

    /**
     * update resets this to false at the end of every call.
     */
    public boolean updated = false;

    public HighScoreScreen(Game game, int id)
    {
        super(game);
        this.maxEntries = 8;
        this.rowSpacing = 2;
        this.score = 0;
        this.scrollOffset = 0;
        this.buttonX = new int[] {
                78, 145, 215, 280, 345, 80, 160, 250, 325, 105, 210, 290
        };
        this.buttonY = new int[] {
                135, 140, 140, 140, 140, 195, 195, 200, 200, 250, 250, 255
        };
        this.keyCode = 0;
        this.selectedIndex = 0;
        this.keyPressed = false;
        this.game = game;
        // entries must exist before loadScores fills them.
        this.entries = new ScoreEntry[maxEntries];
        loadScores();
    }

    /**
     * Sprites load once, but cleanup is called on every call.
     */
    public static void loadSprites()
    {
        if (sprites == null)
        {
            sprites = ResourceLoader.loadSprites(6144);
        }
        ResourceLoader.cleanup();
    }

    /**
     * Walks the slots in order. At the first free slot the entry is stored and the walk stops. At
     * a slot with the same name, the higher score is kept (a tie takes the new one) and the walk
     * stops. If the last slot holds a different name, the table is full without this name, so the
     * new entry replaces that last, lowest entry only when it scores more. For example, with 8
     * scores from 900 down to 200, a new name scoring 950 overwrites the 200 and the sort then
     * moves it to the top. Every stored path loads sprites and switches gameScreen to the score
     * table.
     */
    public void addEntry(String name, int score)
    {
        boolean stored = false;
        for (int i = 0; i < this.entries.length; ++i)
        {
            if (this.entries[i] == null)
            {
                this.entries[i] = new ScoreEntry();
                this.entries[i].name = name;
                this.entries[i].score = score;
                loadSprites();
                this.game.gameScreen.state = GameScreen.STATE_SCORE_TABLE;
                stored = true;
                break;
            }

            if (!this.entries[i].name.equals(name))
            {
                if (i == this.entries.length - 1)
                {
                    if (this.entries[i].score < score)
                    {
                        this.entries[i].name = name;
                        this.entries[i].score = score;
                    }

                    loadSprites();
                    this.game.gameScreen.state = GameScreen.STATE_SCORE_TABLE;
                    stored = true;
                }
            } else
            {
                loadSprites();
                if (this.entries[i].score <= score)
                {
                    this.entries[i].name = name;
                    this.entries[i].score = score;
                    this.game.gameScreen.state = GameScreen.STATE_SCORE_TABLE;
                } else
                {
                    this.game.gameScreen.state = GameScreen.STATE_SCORE_TABLE;
                }

                stored = true;
                break;
            }
        }

        // The descending sort is what keeps the last slot the lowest for the next call.
        sortEntries(false);

        if (stored)
        {
            saveScores();
        }
    }

    public void submitName()
    {
        // original is the committed text, which TextInput sets when editing is confirmed.
        name = getOriginal();
        // An empty name or one starting with a space is refused, and editing restarts with a blank
        // field.
        if (!name.equals("") && !" ".equals("" + name.charAt(0)))
        {
            addEntry(name.trim(), score);
            // The pending score is zeroed once it has been handed to addEntry.
            game.gameScreen.pendingScore = 0;
        } else
        {
            beginEdit("");
        }
    }

    public void loadScores()
    {
        // The static read cursor must be reset before the record is parsed.
        Game.offset = 0;
        Game.buffer = game.loadRecord(1);
        
        if (Game.buffer != null)
        {
            // The leading int is the level select's unlocked-level count, read before any entry.
            LevelSelect.unlockedLevels = Game.nextInt();
            
            for (int i = 0; i < this.entries.length; ++i)
            {
                String name = Game.readString();
                
                if (!name.equals("") && this.entries[i] == null)
                {
                    this.entries[i] = new ScoreEntry();
                    this.entries[i].name = name;
                    this.entries[i].score = Game.nextInt();
                }
            }
        } else
        {
            // When no record exists, the existing entries are cleared in place, which leaves their
            // names null.
            for (int i = 0; i < this.entries.length; ++i)
            {
                if (this.entries[i] != null)
                {
                    this.entries[i].clear();
                }
            }
        }
    }

    public void saveScores()
    {
        // A fresh 512-byte buffer is used for each save, and the whole array is passed to
        // saveRecord, including the unused tail.
        Game.writePosition = 0;
        Game.writeBuffer = new byte[512];
        
        Game.writeInt(LevelSelect.unlockedLevels);
        
        for (int i = 0; i < this.entries.length; ++i)
        {
            // Null slots are skipped, so the record holds only as many name and score pairs as
            // there are filled slots.
            if (this.entries[i] != null)
            {
                Game.writeString(this.entries[i].name);
                Game.writeInt(this.entries[i].score);
            }
        }
        game.saveRecord(1, Game.writeBuffer);
    }

    /**
     * Empties the name, so the next entry starts blank.
     */
    public void clearName()
    {
        name = "";
    }

    /**
     * Dropping the static array makes the next loadSprites reload it; paint and drawScoreTable
     * need it loaded.
     */
    public void releaseSprites()
    {
        sprites = null;
    }

    /**
     * Loads the sprites, restarts the blink with the cursor visible, stores the score that
     * submitName will use and opens an empty name for editing.
     */
    public void startEditing(int scoreToAdd)
    {
        loadSprites();
        lastBlinkTime = System.currentTimeMillis();
        cursorVisible = true;
        score = scoreToAdd;
        beginEdit("");
    }

    public void onPaint(Graphics g)
    {
        paint(g);
    }

    /**
     * Centres sprites[3] as a panel. Headers, names and scores are inset 125 pixels from its left
     * and right edges, and row i is drawn at entriesStartY + i × the font height.
     */
    public void drawScoreTable(Graphics g)
    {
        game.gameScreen.drawCenteredText(g, 14, Game.CENTER_Y, 10);
        game.setFont(game.gameScreen.fonts);

        int itemHeight = game.getFontHeight();

        sprites[3].draw(g, Game.CENTER_Y - (sprites[3].getWidthFor(0) >> 1), Game.CENTER_X - (sprites[3].getHeightFor(0) >> 1), 0);
        int rectX = Game.CENTER_Y - (sprites[3].getWidthFor(0) >> 1);
        int rectY = Game.CENTER_X - (sprites[3].getHeightFor(0) >> 1);

        String text = game.getText(24);
        int headerY = rectY + 40;
        int marginLeft = rectX + 125;
        int rightX = Game.CENTER_Y + (sprites[3].getWidthFor(0) >> 1);
        String str = game.getText(25);
        // The last three characters are dropped before upper-casing; a 9-character text keeps its
        // first 6.
        String truncated = str.substring(0, str.length() - 3).toUpperCase();
        game.drawString(g, text, marginLeft, headerY, game.ANCHOR_TOP_LEFT);
        game.drawString(g, truncated, rightX - 125, headerY, game.ANCHOR_TOP_RIGHT);

        int entriesStartY = headerY + itemHeight + 10;
        
        // A null first slot is taken to mean the table is empty, and a single centred message is
        // drawn instead of rows.
        if (this.entries[0] == null)
        {
            text = game.getText(66);
            int centerX = Game.CENTER_Y;
            int centerY = Game.CENTER_X - itemHeight;
            game.drawString(g, text, centerX, centerY, game.ANCHOR_TOP_CENTER);
        } else
        {
            for (int i = 0; i < this.entries.length; ++i)
            {
                if (this.entries[i] != null)
                {
                    int x = Game.CENTER_Y - (sprites[3].getWidthFor(0) >> 1);
                    game.drawString(g, this.entries[i].name, x + 125, itemHeight * i + entriesStartY, game.ANCHOR_TOP_LEFT);
                    x = Game.CENTER_Y + (sprites[3].getWidthFor(0) >> 1);

                    text = "" + this.entries[i].score;
                    game.drawString(g, text, x - 125, itemHeight * i + entriesStartY, game.ANCHOR_TOP_RIGHT);
                }
            }
        }

        if (game.gameScreen.softKeysSwapped)
        {
            game.gameScreen.drawOptionPair(g, 75, 6);
        } else
        {
            game.gameScreen.drawOptionPair(g, 75, 7);
        }
    }

    /**
     * Exchange sort in place: false puts the highest score first, true the lowest first. Pairs
     * that involve a null slot are never swapped, so null slots stay where they are. For scores
     * [100, 300, 200] descending, i = 0 swaps in 300 to give [300, 100, 200], then i = 1 swaps to
     * give [300, 200, 100].
     */
    public void sortEntries(boolean ascending)
    {
        if (!ascending)
        {
            for (int i = 0; i < this.entries.length; ++i)
            {
                for (int j = i + 1; j < this.entries.length; ++j)
                {
                    if ((this.entries[i] != null) && (this.entries[j] != null) && (this.entries[i].score < this.entries[j].score))
                    {
                        ScoreEntry tmpEntry = this.entries[i];
                        this.entries[i] = this.entries[j];
                        this.entries[j] = tmpEntry;
                    }
                }
            }
        } else
        {
            for (int i = 0; i < this.entries.length; ++i)
            {
                for (int j = i + 1; j < this.entries.length; ++j)
                {
                    if ((this.entries[i] != null) && (this.entries[j] != null) && (this.entries[i].score > this.entries[j].score))
                    {
                        ScoreEntry tmpEntry = this.entries[i];
                        this.entries[i] = this.entries[j];
                        this.entries[j] = tmpEntry;
                    }
                }
            }
        }
    }

    /**
     * Uses 50x50 hit boxes, and the first matching button wins. Codes are the character codes of
     * '1'-'9', '*', '0' and '#', in button order. A press off the keys sends no key (-100).
     */
    public void handleTouch(int x, int y)
    {
        game.pendingAction = -100;
        // maps the touched keypad button to its key code
        for (int i = 0; i < this.buttonX.length; ++i)
        {
            if (game.isInRect(x, y, this.buttonX[i], this.buttonY[i], 50, 50))
            {
                keyPressed = true;
                switch (i)
                {
                case 0:
                    this.keyCode = 49;
                    break;
                case 1:
                    this.keyCode = 50;
                    break;
                case 2:
                    this.keyCode = 51;
                    break;
                case 3:
                    this.keyCode = 52;
                    break;
                case 4:
                    this.keyCode = 53;
                    break;
                case 5:
                    this.keyCode = 54;
                    break;
                case 6:
                    this.keyCode = 55;
                    break;
                case 7:
                    this.keyCode = 56;
                    break;
                case 8:
                    this.keyCode = 57;
                    break;
                case 9:
                    this.keyCode = 42;
                    break;
                case 10:
                    this.keyCode = 48;
                    break;
                case 11:
                    this.keyCode = 35;
                    break;
                default:
                    break;
                }
                // TextInput.matchesKey compares this value with the code it checks while
                // keyPressed stays true.
                game.pendingAction = this.keyCode;
                this.selectedIndex = i;
                break;
            }
        }
    }

    /**
     * Draws the panel art, the title and score in the menu font, the prompt, the typed name
     * followed by a blinking cursor, the keypad, and the soft-key labels.
     */
    public void paint(Graphics g)
    {
        game.setFont(game.gameScreen.fonts);

        int space = game.getFontHeight();
        sprites[5].draw(g, Game.CENTER_Y - (sprites[3].getWidthFor(0) >> 1), Game.CENTER_X - (sprites[5].getHeightFor(0) >> 1) - 80, 0);

        sprites[0].draw(g, Game.CENTER_Y - (sprites[0].getWidthFor(0) >> 1), Game.CENTER_X - sprites[0].getHeightFor(0) - 80, 0);

        g.setColor(0x000000);
        game.setFont(game.gameScreen.menuSprites);
        String text = game.getText(22);
        // Shift binds looser than +, so the value is (2 × font height + sprite height) >> 1; a
        // font height of 10 with a sprite height of 60 gives 40.
        game.drawString(g, text, Game.CENTER_Y - (game.stringWidth(text) >> 1), Game.CENTER_X - ((game.getFontHeight() << 1) + sprites[0].getHeightFor(0) >> 1) - 80 - 10, game.ANCHOR_TOP_LEFT);
        text = "" + this.score;
        game.drawString(g, text, Game.CENTER_Y - (game.stringWidth(text) >> 1), Game.CENTER_X - (sprites[0].getHeightFor(0) >> 1) - 80 - 10, game.ANCHOR_TOP_LEFT);
        game.setFont(game.gameScreen.fonts);

        g.setColor(0x808080);
        text = game.getText(23);
        game.drawString(g, text, Game.CENTER_Y, Game.CENTER_X + 8 - 80 - 10, game.ANCHOR_TOP_CENTER);
        // One and a half font heights: a font height of 10 gives 15, and inputPadding >> 3 is then
        // 1.
        int inputPadding = space + (space >> 1);
        int inputX = (Game.CENTER_Y >> 1) + 65;
        int inputY = Game.CENTER_X + space + 8 + (inputPadding >> 3) - 80;
        if ((game != null) && (name != null))
        {
            game.drawString(g, name, inputX + 4, inputY + (inputPadding >> 3) - 5, game.ANCHOR_TOP_LEFT);
        }

        if (cursorVisible)
        {
            // The cursor is placed just after the drawn width of the name.
            Game.drawCursor(g, inputX + 4 + game.stringWidth(name), inputY + (inputPadding >> 3) - 5, 2, game.getFontHeight());
        }

        text = game.getText(58);
        game.drawString(g, text, Game.CENTER_Y, inputY + inputPadding + 2 - 10, game.ANCHOR_TOP_CENTER);
        sprites[4].draw(g, Game.CENTER_Y - (sprites[4].getWidthFor(0) >> 1) - 2, Game.CENTER_X - (sprites[5].getHeightFor(0) >> 1) - 80 + sprites[5].getHeightFor(0) - 9, 0);

        for (int i = 0; i < this.buttonX.length; ++i)
        {
            // The held button is left undrawn, which shows it as pressed.
            if (!keyPressed || (i != this.selectedIndex))
            {
                sprites[i + 6].draw(g, this.buttonX[i] - 1, this.buttonY[i] + 1, 0);
            }
        }

        if (game.gameScreen.softKeysSwapped)
        {
            // The first option label is 8 once a name has been typed and 75 while the field is
            // empty; the second label is 6 or 7 depending on softKeysSwapped.
            if (name.length() > 0)
            {
                game.gameScreen.drawOptionPair(g, 8, 6);
            } else
            {
                game.gameScreen.drawOptionPair(g, 75, 6);
            }
        } else
        {
            if (name.length() > 0)
            {
                game.gameScreen.drawOptionPair(g, 8, 7);
            } else
            {
                game.gameScreen.drawOptionPair(g, 75, 7);
            }
        }

        g.setColor(0);
        // The name-field outline uses fixed screen coordinates, unlike the centre-relative layout
        // above.
        g.drawRect(175, 95, 115, 18);
    }

    /**
     * Releasing the touch clears keyPressed, so the button is drawn again and matchesKey stops
     * accepting its code.
     */
    public void onTouchEnd(int x, int y)
    {
        keyPressed = false;
    }

    public void update()
    {
        // updateInput returns true only while editing was on at the start of this frame.
        if (updateInput())
        {
            name = getCurrent();
            // scrollOffset records an over-long length. Once the text shrinks below it, editing
            // restarts with the shortened text; for example a 9-character name sets it to 9, and
            // deleting back to 8 triggers the restart.
            if (name.length() > maxNameLength)
            {
                scrollOffset = name.length();
            } else
            {
                if (scrollOffset > name.length())
                {
                    scrollOffset = 0;
                    beginEdit(name);
                }
            }

            // Editing ended during this frame's updateInput, so the name is submitted.
            if (!isActive())
            {
                submitName();
            }

            // The cursor hides after 500 ms and reappears at 1000 ms, which also starts the next
            // cycle, giving a one-second blink.
            if (((System.currentTimeMillis() - lastBlinkTime) > 500L) && cursorVisible)
            {
                cursorVisible = false;
            } else if ((System.currentTimeMillis() - lastBlinkTime) > 1000L)
            {
                lastBlinkTime = System.currentTimeMillis();
                cursorVisible = true;
            }
        }
        updated = false;
    }
}
