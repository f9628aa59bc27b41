/*
 * Runs the front-end screens of the game: a loading bar, splash, language list, music question,
 * title, main menu, level select, name entry, score table, help, about, link screens and quit. The
 * int field state picks what update, paintState and onKeyPressed do each frame, while subState
 * holds a language code or a main menu item code. Loading is spread over frames: paintProgress
 * calls init, which runs one advanceLoading stage per frame, and update then walks STATE_PROGRESS,
 * STATE_INIT, STATE_LOAD_PROGRESS and STATE_SPLASH until updateTransition opens the language menu.
 * Message boxes share slideOffset, which prepareTransition sets and the paint methods count down
 * to 0, and most confirm or back handlers wait for it to reach 0.
 */
package unnamed;

public class GameScreen
{

    //screens
    public static final int STATE_PROGRESS = 0;
    public static final int STATE_INIT = 1;
    public static final int STATE_SPLASH = 2;
    public static final int STATE_LOAD_PROGRESS = 3;
    public static final int STATE_LANGUAGE_MENU = 4;
    public static final int STATE_MUSIC_QUESTION = 5;
    public static final int STATE_TITLE = 6;
    public static final int STATE_MAIN_MENU = 7;
    public static final int STATE_LEVEL_SELECT = 8;
    public static final int STATE_ENTER_NAME = 9;
    public static final int STATE_SCORE_TABLE = 10;
    public static final int STATE_HELP = 11;
    public static final int STATE_MORE_GAMES = 12;
    public static final int STATE_ABOUT = 14;
    public static final int STATE_ONLINE_LINK = 16;
    public static final int STATE_QUIT_PROGRESS = 18;
    public static final int STATE_QUIT = 19;
    /**
     * Current screen. update, paintState, onKeyPressed, activate and handleSelect all switch on
     * it.
     */
    public int state = 0;
    /**
     * In the language menu this holds a POPUP_LANG_* code. In the main menu it holds an item code
     * from 12 to 17 (pickMenuItem maps rows 0 to 5 onto them) or POPUP_NONE. handleSelect also
     * writes the item code of the screen being left, for example 15 when leaving help.
     */
    public int subState = -100;
    private int pendingIndex = -1;

    //menu selections
    public static final int POPUP_NONE = -100;
    /**
     * The five codes are consecutive, so scrollMenu can step between them with ++ and -- and wrap.
     * paintLanguageMenu and pickLanguage also rely on code minus 9216 being the row index into
     * languageNames.
     */
    public static final int POPUP_LANG_EN = 9216;
    public static final int POPUP_LANG_FR = 9217;
    public static final int POPUP_LANG_IT = 9218;
    public static final int POPUP_LANG_GE = 9219;
    public static final int POPUP_LANG_SP = 9220;

    /**
     * Full-screen image filled with a vertical gradient in loadAssets.
     */
    public ByteBlock backBuffer;
    private Animation introAnim;
    private Animation menuAnim;
    private Animator animator;
    /**
     * Width in pixels of the red loading bar fill. advanceLoading raises it stage by stage up to
     * 80, after which paintProgress adds 2 per frame until update leaves STATE_PROGRESS.
     */
    private int timer = 0;
    /**
     * Loading step counter. paintProgress moves it from 0 to 1 on the first frame, and each
     * advanceLoading call adds one. Stages 2 to 9 do the loading work.
     */
    private int stage = 0;
    /**
     * Shared timestamp in milliseconds. The delays in update, the blinker in drawBlinker and the
     * title bob in updateTransition each compare against it and reset it.
     */
    public long lastTime = 0L;
    private Sprite loadingSprites[];
    private Sprite introSprites[];
    private Sprite waveSprites[];
    public Sprite menuSprites[];
    public Sprite languageSprites[];
    public Sprite fonts[];
    public Sprite hudSprites[];
    public Sprite buttonSprites[];
    private Sprite layerSprites[];
    public Sprite overlaySprites[];
    public Sprite bubbleSprites[];
    public MainMenu mainMenu;
    public LevelSelect levelSelect;
    public HighScoreScreen nameEntry;
    /**
     * Milliseconds spent in STATE_LOAD_PROGRESS (introDelay) and in STATE_INIT or STATE_QUIT
     * (menuDelay) before update moves on.
     */
    public int introDelay = 3500;
    public int menuDelay = 3500;
    /**
     * drawBlinker shows the second sprite for blinkPeriod / 10 ms, which is 200 ms at the default,
     * after every blinkPeriod ms of the first sprite.
     */
    private int blinkPeriod = 2000;
    private boolean blinkOn = false;
    /**
     * Sets the title bob step: one pixel every scrollSpeed * 4 ms.
     */
    public int scrollSpeed = 30;
    public MessageBox messageBox;
    public boolean retryFlag = false;
    public int unusedCount = 6;
    public int progressGoal = 80;
    public int cursorOffset = 15;
    /**
     * Score waiting for a name. Zero means there is none, and activate then opens the score table
     * instead of name entry.
     */
    public int pendingScore = 0;
    public int messageWidth = 0;
    private String languageNames[];
    private String languageButtons[];
    /**
     * Passed to messageBox.showText with every text this class shows through it.
     */
    public int slideSteps = 3;
    Game canvas;
    /**
     * How much narrower and shorter the inner white box is than the outer black one, which leaves
     * a thicker dark edge on the right and bottom.
     */
    public int shadowOffset = 4;
    /**
     * cheatActive shows the popup on the about screen and blocks other key handling. cheatInput
     * collects up to seven code keys, cheatIndex is the next free slot, and cheatTime is when the
     * last one was accepted, with 0 meaning none yet.
     */
    boolean cheatActive;
    short cheatInput[] = new short[7];
    short cheatIndex = 0;
    public boolean cheatUnlocked = false;
    /**
     * Matching cheatSequence sets cheatUnlocked, and matching cheatSequenceAlt while unlocked
     * clears it. The two differ only in their first entry.
     */
    short cheatSequence[] = {1, 4, 7, 4, 7, 6, 35};
    short cheatSequenceAlt[] = {3, 4, 7, 4, 7, 6, 35};
    long cheatTime = 0L;
    String cheatMessage = "";
    public int introWidth = 90;
    public int introHeight = 65;
    public boolean hasOverlay = false;
    /**
     * Set after the first confirm on the quit screen, so the second confirm starts the exit link
     * instead of showing the question again.
     */
    boolean confirmPending = false;
    /**
     * Evenly spaced wave start positions, built once by initWaves.
     */
    int waveXBase[] = null;
    int waveYBase[] = null;
    /**
     * Current wave positions. paintWaves moves them up every frame and sends each one back below
     * the screen once it has left the top.
     */
    public int waveX[];
    public int waveY[];
    public boolean canSkip = false;
    /**
     * Direction and current offset of the title bob on the title screen.
     */
    boolean bobUp = false;
    int titleY = 0;
    int bobOffset = 0;
    public int menuLeft = 20;
    public int listWidth = 140;
    public int listHeight = 250;
    public int itemHeight = 40;
    public int itemGap = 10;
    public boolean helpShown = false;
    /**
     * Horizontal offset of the sliding message box. prepareTransition sets it to Game.WIDTH, and
     * each paint of a box subtracts 20 and clamps at 0, so with a width of 480 the box arrives
     * after 24 frames. Option bubbles are only drawn at 0, and many handlers ignore input until
     * then.
     */
    public int slideOffset = 0;
    /**
     * Horizontal margin of drawMessageBox: the box is factor pixels narrower than the screen and
     * is shifted right by factor / 2.
     */
    public int factor = 120;
    public int highlightState = -100;
    /**
     * Per-layer positions of the parallax background. scrollBackground moves layerX, and
     * paintBackground draws at them.
     */
    public int layerY[];
    public int layerX[];
    /**
     * Geometry of the language list, shared by paintLanguageMenu for drawing and pickLanguage for
     * hit tests. With the defaults, rows are 40 px high every 50 px, starting at y 20.
     */
    public int listRight = 210;
    public int listX = 140;
    public int listY = 20;
    public int itemCount = 5;
    public int itemH = 40;
    public int itemSpacing = 10;
    boolean loadingStarted = false;
    boolean firstLoop = false;
    boolean menuTouched = false;
    int frameCounter = 0;
    /**
     * Row indices found by the hit tests. -1 means no row has been hit.
     */
    public byte hoverIndex = -1;
    public byte touchIndex = -1;
    public byte lastTouchIndex = -1;
    /**
     * Lets paintLanguageMenu load its sprites and animation on its first frame only.
     */
    boolean firstFrame = true;
    public boolean pauseFlag = false;
    public int menuX = 100;
    public int menuY = 50;
    public boolean touchActive = false;
    public boolean softKeysSwapped = false;

    /**
     * Only stores the canvas. Sprites, menus and the message box are created later by the loading
     * stages and update, so nothing is drawable before then.
     */
    public GameScreen(Game canvas)
    {
        timer = 0;
        this.canvas = canvas;
        state = 0;
    }

    private void fillBackground(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, Game.WIDTH, Game.HEIGHT);
    }

    /**
     * Draws one bottom HUD button for a button code, or none when the code is 0. Codes 2, 3 and 4
     * are first swapped for a sprite index that depends on canvas.activeButton: for example, code
     * 3 becomes sprite 11 while button 4 is active and 3 otherwise. highlightState keeps the
     * resolved index, or POPUP_NONE for no button.
     */
    private void drawHudButton(Graphics g, int button, boolean left)
    {
        switch (button) {
            case 2:
                button = canvas.activeButton == 5 ? 15
                        : 7;
                break;
            case 3:
                button = canvas.activeButton == 4 ? 11
                        : 3;
                break;
            case 4:
                button = canvas.activeButton == 4 ? 17
                        : 16;
                break;
        }

        if (button == 0) {
            highlightState = POPUP_NONE;
            return;
        } else {
            highlightState = button;
        }

        int buttonX;
        if (left) {
            buttonX = LevelScreen.hudButtonX[0];
            // The left button sits 20 px right of hudButtonX[0] and 2 px above the bottom edge.
            // The right button is drawn at a fixed inset from the bottom right corner.
            int y = Game.HEIGHT - (LevelScreen.hudButtons[button].getHeightFor(0) + 2);
            LevelScreen.hudButtons[button].draw(g, buttonX + 20, y, 0);
        } else {
            buttonX = LevelScreen.hudButtonX[1];
            LevelScreen.hudButtons[button].draw(g, Game.WIDTH - 55 - 20, Game.HEIGHT - 50, 0);
        }
    }

    /**
     * Runs one loading stage per call and then advances stage. Each stage sets timer to the new
     * bar width (30, 40, ... 80) so the bar grows between frames. Stage 0, stage 1 apart from its
     * flag, and every stage above 9 do nothing but count.
     */
    private void advanceLoading()
    {
        switch (stage) {
            case 0:
            default:
                break;

            case 1:
                canvas.clearBackground = false;
                break;

            case 2:
                // Background assets are loaded here only while canvas.screenState is 1. Otherwise
                // update loads them later in STATE_INIT.
                if(canvas.screenState == 1)
                    loadAssets();
                timer = 30;
                ResourceLoader.cleanup();
                break;

            case 3:
                timer = 40;
                ResourceLoader.cleanup();
                break;

            case 4:
                canvas.setFont(menuSprites);
                timer = 50;
                ResourceLoader.cleanup();
                break;

            case 5:
                canvas.setFont(fonts);
                timer = 55;
                ResourceLoader.cleanup();
                break;

            case 6:
                pendingScore = 0;
                timer = 60;
                ResourceLoader.cleanup();
                break;

            case 7:
                timer = 65;
                ResourceLoader.cleanup();
                break;

            case 8:
                timer = 70;
                ResourceLoader.cleanup();
                break;
            case 9:
                // Last stage: loads the button, HUD and hint sprites and creates the message box
                // once. Setting timer to 80 starts the per-frame growth in paintProgress.
                if(buttonSprites == null)
                    buttonSprites = ResourceLoader.loadSprites(2054);
                hudSprites = ResourceLoader.loadSprites(7171);
                resetAnim();
                if(messageBox == null)
                {
                    messageBox = new MessageBox(canvas);
                }
                if(LevelScreen.hintSprites == null) {
                    LevelScreen.hintSprites = ResourceLoader.loadSprites(4097);
                }
                ResourceLoader.cleanup();
                timer = 80;
                messageWidth = 15;
                break;
        }
        stage++;
    }

    /**
     * Only the level select reacts to the previous and next keys, passing 2 or 5 to its
     * handleInput.
     */
    private void selectPrevItem()
    {
        switch(state)
        {
            //level select
            case STATE_LEVEL_SELECT:
                levelSelect.handleInput(2);
                break;
        }
    }

    private void selectNextItem()
    {
        switch(state)
        {
            //level select
            case STATE_LEVEL_SELECT:
                levelSelect.handleInput(5);
                break;
        }
    }

    /**
     * Back action for key 29. Most screens return to the main menu and write into subState the
     * item code of the screen being left (12 level select, 14 scores, 15 help, 16 about, 17 more
     * games). Screens with a sliding box ignore it until slideOffset is 0.
     */
    private void handleSelect()
    {
        switch (state) {

            // Declining the music question turns music off, drops the intro assets and starts the
            // title screen.
            case STATE_MUSIC_QUESTION:
                if (slideOffset == 0) {
                    canvas.musicOn = false;
                    loadingSprites = null;
                    state = STATE_TITLE;
                    lastTime = System.currentTimeMillis();

                    // Clear resources
                    introAnim = null;
                    introSprites = null;
                    ResourceLoader.cleanup();
                    resetAnim();
                }
                break;

            case STATE_MAIN_MENU:
                // Only acts once Game.exitConfirmed is set. It then saves the high scores, stops
                // sound and leaves the game.
                if (Game.exitConfirmed) {
                    if (pauseFlag) {
                        pauseFlag = !pauseFlag;
                    }
                    if (nameEntry != null) {
                        nameEntry.saveScores();
                    }
                    canvas.stopSound();
                    prepareTransition();
                    canvas.exitGame();
                }
                break;

            case STATE_LEVEL_SELECT:
                state = STATE_MAIN_MENU;
                canvas.playSound(0);
                subState = 12;
                break;

            case STATE_SCORE_TABLE:
                state = STATE_MAIN_MENU;
                canvas.playSound(0);
                // retryFlag picks whether the menu comes back on the play item (12) or the scores
                // item (14), and is then cleared.
                if (retryFlag) {
                    subState = 12;
                } else {
                    subState = 14;
                }
                nameEntry.clearName();
                retryFlag = false;
                break;

            case STATE_HELP:
                // Help opened from a running level goes back to the level through
                // canvas.screenState 1 instead of the menu, and state is left as it is.
                if (LevelScreen.levelActive) {
                    helpShown = false;
                    canvas.screenState = 1;
                    subState = 42;
                    break;
                }
                state = STATE_MAIN_MENU;
                canvas.playSound(0);
                subState = 15;
                break;

            case STATE_MORE_GAMES:
                if (slideOffset == 0) {
                    state = STATE_MAIN_MENU;
                    canvas.playSound(0);
                    subState = 17;
                }
                break;

            case STATE_ABOUT:
                state = STATE_MAIN_MENU;
                canvas.playSound(0);
                subState = 16;
                break;

            case STATE_ONLINE_LINK:
                if (slideOffset == 0) {
                    state = STATE_MAIN_MENU;
                    canvas.playSound(0);
                }
                break;

            // While the exit question is open, back drops it and shows text 59 again in a new
            // sliding box. Otherwise back frees the front-end assets and returns to the main menu.
            case STATE_QUIT_PROGRESS:
                if (confirmPending) {
                    if (slideOffset == 0) {
                        confirmPending = false;
                        state = STATE_QUIT_PROGRESS;
                        prepareTransition();
                        // The text box is two thirds of the screen width: for a width of 480, (480
                        // << 1) / 3 = 320.
                        messageBox.showText(59, (Game.WIDTH << 1) / 3, slideSteps);
                    }
                    break;
                }
                if (slideOffset == 0) {
                    clearResources();
                    canvas.playSound(0);
                    state = STATE_MAIN_MENU;
                    subState = 12;
                }
                break;
        }
    }

    /**
     * Maps the language code in subState to a locale string on the midlet. Any other value leaves
     * the locale unchanged.
     */
    private void applyLanguage()
    {
        switch (subState) {
            case 9216:
                canvas.midlet.locale = "en_US";
                break;

            case 9217:
                canvas.midlet.locale = "fr_FR";
                break;

            case 9218:
                canvas.midlet.locale = "it_IT";
                break;

            case 9219:
                canvas.midlet.locale = "de_DE";
                break;

            case 9220:
                canvas.midlet.locale = "es_ES";
                break;
        }
    }

    /**
     * Drops references to the intro and language menu assets and the animator so their memory can
     * be reclaimed. Callers that paint with animator afterwards check it for null, as paintTitle
     * does.
     */
    private void clearResources()
    {
        clearTransient();
        languageSprites = null;
        menuAnim = null;
    }

    private void clearTransient()
    {
        loadingSprites = null;
        introAnim = null;
        introSprites = null;
        animator = null;
    }

    /**
     * Loads the loading screen sprites on first use only.
     */
    private void loadMenuSprites()
    {
        if(loadingSprites == null)
            loadingSprites = ResourceLoader.loadSprites(7170);
    }

    /**
     * Quit screen: background, waves and animation, then a two-layer rounded box that slides in
     * from the right and ends just above the option row.
     */
    private void paintSummary(Graphics g)
    {
        paintBackground(g, backBuffer);
        paintWaves(g);
        slideOffset -= 20;
        if(slideOffset < 0)
            slideOffset = 0;
        animator.paint(g);
        canvas.setFont(fonts);
        int lineHeight = canvas.getFontHeight();
        // Room for three text lines plus two lines with 2 px gaps. With a font height of 20 this
        // is 60 + 44 = 104. It is rounded up to an even number so the halving for textY below is
        // exact.
        int boxHeight = lineHeight * 3 + (lineHeight + 2) * 2;
        if(boxHeight % 2 != 0)
            boxHeight++;
        int boxY = Game.HEIGHT - (lineHeight + 4 + boxHeight);
        g.setColor(0);
        g.fillRoundRect(slideOffset + 1, boxY, Game.WIDTH - 2, boxHeight, 10, 10);
        g.setColor(0xffffff);
        g.fillRoundRect(slideOffset + 2 + 1, boxY + 2, (Game.WIDTH - 2) - shadowOffset, boxHeight - shadowOffset, 5, 5);
        // Centres the message horizontally: Game.CENTER_Y serves as the horizontal centre here and
        // throughout, and Game.CENTER_X as the vertical one.
        int textX = slideOffset + (Game.CENTER_Y - (messageBox.getWidth() >> 1));
        int textY = Game.HEIGHT - (boxHeight / 2 + lineHeight + 2);
        messageBox.paint(g, textX, textY, Game.WIDTH, lineHeight * 3, 5, 3);
        g.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
        canvas.setFont(fonts);
        int optionHeight = canvas.getFontHeight();
        int optionY = Game.HEIGHT - (optionHeight + 4);
        // Options appear only after the slide ends. With the exit link enabled the labels depend
        // on confirmPending (texts 3 and 4 during the question, 61 and 6 otherwise). Without it
        // only the right option, text 6, is shown.
        if(slideOffset == 0)
            if(canvas.midlet.exitLinkEnabled)
            {
                if(confirmPending)
                    drawOptions(g, canvas.getText(3), canvas.getText(4));
                else
                    drawOptions(g, canvas.getText(61), canvas.getText(6));
            } else
            {
                drawOptions(g, null, canvas.getText(6));
            }
    }

    /**
     * Needs animator, which update creates in STATE_LOAD_PROGRESS before switching to the splash.
     */
    private void paintSplash(Graphics g)
    {
        paintBackground(g, backBuffer);
        animator.paint(g);
    }

    /**
     * Title screen. Animator may be null here after clearResources, hence the check. The prompt
     * text 57 is drawn a quarter of Game.CENTER_X above the bottom and moved by bobOffset.
     */
    private void paintTitle(Graphics g)
    {
        paintBackground(g, backBuffer);
        paintWaves(g);
        if(animator != null)
            animator.paint(g);
        if(state == STATE_TITLE)
        {
            canvas.setFont(fonts);
            titleY = bobOffset + (Game.HEIGHT - (Game.CENTER_X >> 2));
            canvas.drawString(g, canvas.getText(57), Game.CENTER_Y, titleY, canvas.ANCHOR_TOP_CENTER);
        }
    }

    /**
     * The first frame only clears the screen and moves stage from 0 to 1, so a black frame is
     * shown before any loading. Later frames draw the outlined bar and its red fill of width
     * timer, then run one loading stage while stage is at most 9.
     */
    private void paintProgress(Graphics g)
    {
        if(stage == 0)
        {
            fillBackground(g, 0);
            stage++;
        } else
        {
            fillBackground(g, 0);
            g.setColor(0xffffff);
            g.drawRect(130, Game.CENTER_X - 10, Game.WIDTH - 262, 8);
            g.setColor(0xff0000);
            g.fillRect(132, Game.CENTER_X - 10 + 2, timer, 4);
            // After stage 9 sets timer to 80, the fill grows 2 px per frame. With a screen width
            // of 480, update's limit is 215, reached after 68 frames (80 + 136 = 216).
            if(timer >= 80) {
                timer += 2;
            }
            if(stage <= 9)
                init();
        }
    }

    /**
     * Up and down keys. The language menu wraps: from 9216 up gives 9215, which becomes 9220, and
     * from 9220 down gives 9221, which becomes 9216. The level select gets 1 or 6, the main menu
     * moves its cursor, and help and about scroll their text.
     */
    private void scrollMenu(boolean up)
    {
        if(up)
            switch(state)
            {
            default:
                break;
            case STATE_LANGUAGE_MENU:
                subState--;
                if(subState < POPUP_LANG_EN)
                    subState = POPUP_LANG_SP;
                break;
            case STATE_LEVEL_SELECT:
                levelSelect.handleInput(1);
                break;
            case STATE_MAIN_MENU:
                mainMenu.moveCursor(up);
                mainMenu.updateCursor();
                break;
            case STATE_HELP:
            case STATE_ABOUT:
                messageBox.scroll(up);
                break;
            }
        else
            switch(state)
            {
            default:
                break;
            case STATE_LANGUAGE_MENU:
                subState++;
                if(subState > POPUP_LANG_SP)
                    subState = POPUP_LANG_EN;
                break;
            case STATE_LEVEL_SELECT:
                levelSelect.handleInput(6);
                break;
            case STATE_MAIN_MENU:
                mainMenu.moveCursor(up);
                mainMenu.updateCursor();
                break;
            case STATE_HELP:
            case STATE_ABOUT:
                messageBox.scroll(up);
                break;
            }
    }

    /**
     * Language list. Each row is a button made of sprite pieces, drawn in the pressed set (9, 10,
     * 11) only for the selected row while canvas.touchQueued is set. The label is centred at listX
     * * 2 - itemH, which is 240 with the defaults.
     */
    private void paintLanguageMenu(Graphics graphics)
    {
        if(firstFrame)
        {
            firstFrame = false;
            languageSprites = ResourceLoader.loadSprites(2055);
            menuAnim = ResourceLoader.loadAnimation(2048);
            animator = null;
            menuAnim.setSprites(languageSprites);
            animator = new Animator(menuAnim);
        }

        paintBackground(graphics, backBuffer);
        canvas.setFont(fonts);
        int popupIndex = 0;
        for(int code = 9216; code < 9221; code++) {
            // left cap, ten middle pieces and right cap of the row button
            if(subState == code && canvas.touchQueued) {
                buttonSprites[9].draw(graphics, listX, listY + (itemH + itemSpacing) * popupIndex, 0);
            } else {
                buttonSprites[6].draw(graphics, listX, listY + (itemH + itemSpacing) * popupIndex, 0);
            }
            // offsetX moves right past each piece, so the right cap lands after the left cap and
            // ten middle pieces.
            int offsetX = buttonSprites[6].width;
            for(int segment = 0; segment < 10; segment++) {
                if(subState == code && canvas.touchQueued) {
                    buttonSprites[10].draw(graphics, listX + offsetX, listY + (itemH + itemSpacing) * popupIndex, 0);
                } else {
                    buttonSprites[7].draw(graphics, listX + offsetX, listY + (itemH + itemSpacing) * popupIndex, 0);
                }
                offsetX += buttonSprites[7].width;
            }
            if(subState == code && canvas.touchQueued) {
                buttonSprites[11].draw(graphics, listX + offsetX, listY + (itemH + itemSpacing) * popupIndex, 0);
            } else {
                buttonSprites[8].draw(graphics, listX + offsetX, listY + (itemH + itemSpacing) * popupIndex, 0);
            }
            offsetX += buttonSprites[8].width;
            if(subState == code) {
                canvas.drawString(graphics, languageNames[popupIndex], listX * 2 - itemH, listY + (itemH + itemSpacing)
                        * popupIndex + 12, canvas.ANCHOR_TOP_CENTER);
            } else {
                canvas.setFont(fonts);
                canvas.drawString(graphics, languageNames[popupIndex], listX * 2 - itemH, listY + (itemH + itemSpacing)
                        * popupIndex + 12, canvas.ANCHOR_TOP_CENTER);
            }
            popupIndex++;
        }

        paintHud(graphics);
    }

    /**
     * Help screen: heading text 15, a frame sprite centred on screen, the scrolled text and a
     * scroll indicator.
     */
    private void paintHelp(Graphics g)
    {
        paintBackground(g, backBuffer);
        paintWaves(g);
        drawCenteredText(g, 15, Game.CENTER_Y, 10);
        // Maps the text's scroll position into a 0 to 170 px range. For example, scrollY 60 with
        // 20 px lines, 10 lines and 7 visible gives 60 * 170 / 60 = 170, the end of the range.
        int scrollPos = (messageBox.scrollY * 170) / (messageBox.lineHeight * (messageBox.lines.getLineCount() - messageBox.visibleLines));
        HighScoreScreen.loadSprites();
        HighScoreScreen.sprites[3].draw(g, Game.CENTER_Y - HighScoreScreen.sprites[3].getWidthFor(0) / 2, Game.CENTER_X - HighScoreScreen.sprites[3].getHeightFor(0) / 2 + 10, 0);
        // Sprite 1 is drawn at a fixed place, and sprite 2 is drawn with its y reduced by
        // scrollPos.
        HighScoreScreen.sprites[1].draw(g, 355, 55, 0);
        HighScoreScreen.sprites[2].draw(g, 335, 60 - scrollPos, 0);
        messageBox.paintText(g);
        g.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
        drawOptionPair(g, 75, 7);  //75: no label

        paintHud(g);
        // HandleSelect clears this flag when it goes back to the level, so it marks that the
        // help screen has been painted at least once.
        helpShown = true;
    }

    /**
     * Same layout as the help screen with heading text 16, plus the code popup while cheatActive
     * is set.
     */
    private void paintAbout(Graphics g)
    {
        paintBackground(g, backBuffer);
        paintWaves(g);
        drawCenteredText(g, 16, Game.CENTER_Y, 10);
        int scrollPos = (messageBox.scrollY * 170) / (messageBox.lineHeight * (messageBox.lines.getLineCount() - messageBox.visibleLines));
        HighScoreScreen.loadSprites();
        HighScoreScreen.sprites[3].draw(g, Game.CENTER_Y - HighScoreScreen.sprites[3].getWidthFor(0) / 2, Game.CENTER_X - HighScoreScreen.sprites[3].getHeightFor(0) / 2 + 10, 0);
        HighScoreScreen.sprites[1].draw(g, 355, 55, 0);
        HighScoreScreen.sprites[2].draw(g, 335, 60 - scrollPos, 0);
        messageBox.paintText(g);
        g.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
        drawOptionPair(g, 75, 7);  //75: no label

        if(cheatActive)
        {
            canvas.setFont(fonts);
            // The popup is three nested boxes, each 3 px inside the last, around the message. With
            // a 100 px text, the light box is 106 px wide at x = (WIDTH - 100) / 2 - 3, and the
            // dark and grey borders extend 3 and 6 px beyond it.
            int textWidth = canvas.stringWidth(cheatMessage);
            int width = textWidth + 6;
            int height = canvas.getFontHeight() + 6;
            int x = (Game.WIDTH - textWidth) / 2 - 3;
            int y = (Game.HEIGHT - canvas.getFontHeight()) / 2 - 3;
            g.setColor(79, 79, 79);
            g.fillRoundRect(x - 6, y - 6, width + 12, height + 12, 0, 0);
            g.setColor(33, 33, 33);
            g.fillRoundRect(x - 3, y - 3, width + 6, height + 6, 0, 0);
            g.setColor(200, 200, 200);
            g.fillRoundRect(x, y, width, height, 0, 0);
            canvas.drawString(g, cheatMessage, x + 3, y + 3, canvas.ANCHOR_TOP_LEFT);
            canvas.drawString(g, canvas.getText(57), Game.CENTER_Y, Game.HEIGHT, canvas.ANCHOR_BOTTOM_CENTER);
        }
        paintHud(g);
    }

    /**
     * Two-phase blink on the shared lastTime: after blinkPeriod ms of sprite 1 it switches to
     * sprite 2, and after blinkPeriod / 10 ms it switches back.
     */
    public void drawBlinker(Graphics graphics, int x, int y)
    {
        if(System.currentTimeMillis() - lastTime > blinkPeriod && blinkOn == false)
        {
            lastTime = System.currentTimeMillis();
            blinkOn = true;
        } else if(System.currentTimeMillis() - lastTime > blinkPeriod / 10 && blinkOn == true)
        {
            lastTime = System.currentTimeMillis();
            blinkOn = false;
        }
        if(!blinkOn) {
            buttonSprites[1].draw(graphics, x, y, 0);
        } else {
            buttonSprites[2].draw(graphics, x, y, 0);
        }
    }

    /**
     * Sliding box used by the music question, more games and online link screens. The background
     * and waves are repainted only for boxType 0 with no open overlay. centerMsg 75 selects the
     * two-bubble layout built from leftMsg and rightMsg, and any other centerMsg is drawn as one
     * line at the bottom centre.
     */
    public void drawMessageBox(Graphics g, int leftMsg, int rightMsg, int centerMsg, int boxType, int bgStyle)
    {
        int maxWidth;
        if((boxType == 0) && (Overlay.depth == 0))
        {
            paintBackground(g, backBuffer);
            paintWaves(g);
        }
        slideOffset -= 20;
        if(slideOffset < 0)
            slideOffset = 0;
        canvas.setFont(fonts);
        int lineHeight = canvas.getFontHeight();
        // Five text lines plus two lines with 2 px gaps, rounded to even. The box is centred
        // vertically on Game.CENTER_X.
        int sumHeight = lineHeight * 5 + (lineHeight + 2) * 2;
        if(sumHeight % 2 != 0)
            sumHeight++;
        int y = Game.CENTER_X - sumHeight / 2;
        g.setColor(0);
        g.fillRoundRect((slideOffset + 1) + factor / 2, y, Game.WIDTH - 2 - factor, sumHeight, 1, 1);
        g.setColor(0xffffff);
        g.fillRoundRect(slideOffset + 2 + 1 + factor / 2, (y + 2), (Game.WIDTH - 2 - shadowOffset - factor), sumHeight - shadowOffset, 0, 0);
        int textX = slideOffset + (Game.CENTER_Y - (messageBox.getWidth() >> 1));
        int textY = Game.CENTER_X;
        messageBox.paint(g, textX + 2, textY, Game.WIDTH - factor, lineHeight * 5, bgStyle, 5);
        g.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
        y = Game.CENTER_X - sumHeight / 2;
        // The blinker sits at the box's top right, 20 px above the half-height of sprite 1, and
        // moves with the slide.
        drawBlinker(g, Game.WIDTH - buttonSprites[1].getWidthFor(0) - factor / 2 + slideOffset, (y - buttonSprites[1].getHeightFor(0) / 2) - 20);
        if(boxType != 0)
            buttonSprites[boxType].draw(g, 2, Game.CENTER_X - buttonSprites[boxType].getHeightFor(0) / 2, 0);
        canvas.setFont(fonts);
        int bottomY = Game.HEIGHT;
        if(slideOffset == 0)
            if(centerMsg == 75)
            {
                String leftText = canvas.getText(leftMsg);
                String rightText = canvas.getText(rightMsg);
                // When both labels exist, both bubbles are sized from the wider text so they
                // match. Otherwise each bubble is sized from its own text.
                if(leftMsg != 75 && rightMsg != 75)
                {
                    if(canvas.stringWidth(leftText) > canvas.stringWidth(rightText))
                        maxWidth = canvas.stringWidth(leftText);
                    else
                        maxWidth = canvas.stringWidth(rightText);
                } else
                {
                    maxWidth = 0;
                }
                if(leftMsg != 75)
                {
                    int textWidth = canvas.stringWidth(leftText);
                    int fontHeight = canvas.getFontHeight();
                    int textTop = Game.HEIGHT - 15 - fontHeight;
                    int pieces;
                    if(maxWidth == 0)
                        pieces = textWidth / bubbleSprites[1].width + 6;
                    else
                        pieces = maxWidth / bubbleSprites[1].width + 6;
                    int buttonX = 37 - (bubbleSprites[1].width * pieces + bubbleSprites[0].width * 2 - textWidth) / 2;
                    int buttonY = textTop - (bubbleSprites[1].height - fontHeight) / 2;
                    // The pressed sprites 3, 4 and 5 replace 0, 1 and 2 only when touch input is
                    // active and the left button (4) is the active one.
                    if(canvas.touchActive)
                    {
                        if(canvas.activeButton == 4)
                            bubbleSprites[3].draw(g, buttonX, buttonY, 0);
                        else
                            bubbleSprites[0].draw(g, buttonX, buttonY, 0);
                    } else
                    {
                        bubbleSprites[0].draw(g, buttonX, buttonY, 0);
                    }
                    int offsetX = bubbleSprites[0].width;
                    for(int piece = 0; piece < pieces; piece++)
                    {
                        if(canvas.touchActive)
                        {
                            if(canvas.activeButton == 4)
                                bubbleSprites[4].draw(g, buttonX + offsetX, buttonY, 0);
                            else
                                bubbleSprites[1].draw(g, buttonX + offsetX, buttonY, 0);
                        } else
                        {
                            bubbleSprites[1].draw(g, buttonX + offsetX, buttonY, 0);
                        }
                        offsetX += bubbleSprites[1].width;
                    }

                    if(canvas.touchActive)
                    {
                        if(canvas.activeButton == 4)
                            bubbleSprites[5].draw(g, buttonX + offsetX, buttonY, 0);
                        else
                            bubbleSprites[2].draw(g, buttonX + offsetX, buttonY, 0);
                    } else
                    {
                        bubbleSprites[2].draw(g, buttonX + offsetX, buttonY, 0);
                    }
                    canvas.drawString(g, leftText, 37, textTop + 10, canvas.ANCHOR_TOP_LEFT);
                }
                if(rightMsg != 75)
                {
                    int textWidth = canvas.stringWidth(rightText);
                    int fontHeight = canvas.getFontHeight();
                    // The right label ends 37 px from the right edge. Its bubble uses the pressed
                    // set when button 5 is active.
                    int textX2 = Game.WIDTH - 37 - textWidth;
                    int textTop = Game.HEIGHT - 15 - fontHeight;
                    int pieces;
                    if(maxWidth == 0)
                        pieces = textWidth / bubbleSprites[1].width + 6;
                    else
                        pieces = maxWidth / bubbleSprites[1].width + 6;
                    int buttonX = textX2 - (bubbleSprites[1].width * pieces + bubbleSprites[0].width * 2 - textWidth) / 2;
                    int buttonY = textTop - (bubbleSprites[1].height - fontHeight) / 2;
                    if(canvas.touchActive)
                    {
                        if(canvas.activeButton == 5)
                            bubbleSprites[3].draw(g, buttonX, buttonY, 0);
                        else
                            bubbleSprites[0].draw(g, buttonX, buttonY, 0);
                    } else
                    {
                        bubbleSprites[0].draw(g, buttonX, buttonY, 0);
                    }
                    int offsetX = bubbleSprites[0].width;
                    for(int piece = 0; piece < pieces; piece++)
                    {
                        if(canvas.touchActive)
                        {
                            if(canvas.activeButton == 5)
                                bubbleSprites[4].draw(g, buttonX + offsetX, buttonY, 0);
                            else
                                bubbleSprites[1].draw(g, buttonX + offsetX, buttonY, 0);
                        } else
                        {
                            bubbleSprites[1].draw(g, buttonX + offsetX, buttonY, 0);
                        }
                        offsetX += bubbleSprites[1].width;
                    }

                    if(canvas.touchActive)
                    {
                        if(canvas.activeButton == 5)
                            bubbleSprites[5].draw(g, buttonX + offsetX, buttonY, 0);
                        else
                            bubbleSprites[2].draw(g, buttonX + offsetX, buttonY, 0);
                    } else
                    {
                        bubbleSprites[2].draw(g, buttonX + offsetX, buttonY, 0);
                    }
                    canvas.drawString(g, rightText, textX2, textTop + 10, canvas.ANCHOR_TOP_LEFT);
                    return;
                }
            } else
            {
                canvas.drawString(g, canvas.getText(centerMsg), Game.CENTER_Y, bottomY, canvas.ANCHOR_BOTTOM_CENTER);
            }
    }

    /**
     * Draws the shared menu background from back to front: a full-screen sprite, the parallax
     * layers from the last down to index 1 (index 0 is not drawn by this loop), the canvas
     * effects, a second full-screen sprite, then the two corner sprites. hasOverlay is set true at
     * the start, so the corners are drawn on every call.
     */
    public void paintBackground(Graphics g, ByteBlock backBuffer)
    {
        hasOverlay = true;
        overlaySprites[1].draw(g, 0, 0, 0);
        for(byte layer = (byte)(layerSprites.length - 1); layer > 0; layer--)
            layerSprites[layer].draw(g, layerX[layer], layerY[layer], 0);

        for(int i = 0; i < canvas.effects.length; i++)
            canvas.effects[i].paint(g);

        overlaySprites[0].draw(g, 0, 0, 0);
        if(hasOverlay)
        {
            overlaySprites[2].draw(g, 0, 0, 0);
            overlaySprites[3].draw(g, Game.WIDTH - overlaySprites[3].width, 0, 0);
        }
    }

    /**
     * Draws the left and right option bubbles at the bottom. A null label is skipped. Sizing works
     * as in drawMessageBox but with 3 extra middle pieces, 5 on the quit screen. In name entry
     * both bubbles are sized from text 8, whatever the labels are.
     */
    public void drawOptions(Graphics g, String leftText, String rightText)
    {
        canvas.setFont(fonts);
        int maxWidth = 0;
        if(leftText != null && rightText != null)
        {
            if(canvas.stringWidth(leftText) > canvas.stringWidth(rightText))
                maxWidth = canvas.stringWidth(leftText);
            else
                maxWidth = canvas.stringWidth(rightText);
        }
        int extraPieces;
        if(state == STATE_QUIT_PROGRESS) {
            extraPieces = 2;
        } else {
            extraPieces = 0;
        }
        if(state == STATE_ENTER_NAME)
            maxWidth = canvas.stringWidth(canvas.getText(8));
        // No left bubble is drawn while a level is active or in the level select and main menu;
        // only the right option shows there.
        if(leftText != null && !LevelScreen.levelActive && state != STATE_LEVEL_SELECT && state != STATE_MAIN_MENU)
        {
            int textWidth = canvas.stringWidth(leftText);
            int fontHeight = canvas.getFontHeight();
            int textTop = Game.HEIGHT - 15 - fontHeight;
            int pieces;
            if(maxWidth == 0)
                pieces = textWidth / bubbleSprites[1].width + 3 + extraPieces;
            else
                pieces = maxWidth / bubbleSprites[1].width + 3 + extraPieces;
            // Centres the bubble on text that starts at x 37, widening it by pieces * middle width
            // plus two caps.
            int buttonX = 37 - (bubbleSprites[1].width * pieces + bubbleSprites[0].width * 2 - textWidth) / 2;
            int buttonY = textTop - (bubbleSprites[1].height - fontHeight) / 2;
            if(canvas.touchActive)
            {
                if(canvas.activeButton == 4)
                    bubbleSprites[3].draw(g, buttonX, buttonY, 0);
                else
                    bubbleSprites[0].draw(g, buttonX, buttonY, 0);
            } else
            {
                bubbleSprites[0].draw(g, buttonX, buttonY, 0);
            }
            int offsetX = bubbleSprites[0].width;
            for(int piece = 0; piece < pieces; piece++)
            {
                if(canvas.touchActive)
                {
                    if(canvas.activeButton == 4)
                        bubbleSprites[4].draw(g, buttonX + offsetX, buttonY, 0);
                    else
                        bubbleSprites[1].draw(g, buttonX + offsetX, buttonY, 0);
                } else
                {
                    bubbleSprites[1].draw(g, buttonX + offsetX, buttonY, 0);
                }
                offsetX += bubbleSprites[1].width;
            }

            if(canvas.touchActive)
            {
                if(canvas.activeButton == 4)
                    bubbleSprites[5].draw(g, buttonX + offsetX, buttonY, 0);
                else
                    bubbleSprites[2].draw(g, buttonX + offsetX, buttonY, 0);
            } else
            {
                bubbleSprites[2].draw(g, buttonX + offsetX, buttonY, 0);
            }
            canvas.drawString(g, leftText, 37, textTop + 10, canvas.ANCHOR_TOP_LEFT);
        }
        if(rightText != null)
        {
            int textWidth = canvas.stringWidth(rightText);
            int fontHeight = canvas.getFontHeight();
            // The right label ends 37 px from the right edge. The pressed sprite set is used while
            // button 5 is active.
            int textX = Game.WIDTH - 37 - textWidth;
            int textTop = Game.HEIGHT - 15 - fontHeight;
            int pieces;
            if(maxWidth == 0)
                pieces = textWidth / bubbleSprites[1].width + 3 + extraPieces;
            else
                pieces = maxWidth / bubbleSprites[1].width + 3 + extraPieces;
            int buttonX = textX - (bubbleSprites[1].width * pieces + bubbleSprites[0].width * 2 - textWidth) / 2;
            int buttonY = textTop - (bubbleSprites[1].height - fontHeight) / 2;
            if(canvas.touchActive)
            {
                if(canvas.activeButton == 5)
                    bubbleSprites[3].draw(g, buttonX, buttonY, 0);
                else
                    bubbleSprites[0].draw(g, buttonX, buttonY, 0);
            } else
            {
                bubbleSprites[0].draw(g, buttonX, buttonY, 0);
            }
            int offsetX = bubbleSprites[0].width;
            for(int piece = 0; piece < pieces; piece++)
            {
                if(canvas.touchActive)
                {
                    if(canvas.activeButton == 5)
                        bubbleSprites[4].draw(g, buttonX + offsetX, buttonY, 0);
                    else
                        bubbleSprites[1].draw(g, buttonX + offsetX, buttonY, 0);
                } else
                {
                    bubbleSprites[1].draw(g, buttonX + offsetX, buttonY, 0);
                }
                offsetX += bubbleSprites[1].width;
            }

            if(canvas.touchActive)
            {
                if(canvas.activeButton == 5)
                    bubbleSprites[5].draw(g, buttonX + offsetX, buttonY, 0);
                else
                    bubbleSprites[2].draw(g, buttonX + offsetX, buttonY, 0);
            } else
            {
                bubbleSprites[2].draw(g, buttonX + offsetX, buttonY, 0);
            }
            canvas.drawString(g, rightText, textX, textTop + 10, canvas.ANCHOR_TOP_LEFT);
            return;
        }
    }

    /**
     * Restarts the current animation sequence from 0. Does nothing before an animator exists.
     */
    public void resetAnim()
    {
        if(animator != null) {
            animator.resetSequence(0);
        }
    }

    /**
     * Empties the code buffer and timestamp so the next key starts a new sequence. update calls it
     * after a second without input on the about screen.
     */
    protected void resetCheatCode()
    {
        cheatTime = 0L;
        cheatIndex = 0;
        for(int i = 0; i < cheatInput.length; i++)
            cheatInput[i] = 0;

    }

    /**
     * Restarts the message box and sets every slide to the full screen width, so the next box, and
     * the level screen if there is one, slides in from the right.
     */
    public void prepareTransition()
    {
        messageBox.reset();
        slideOffset = Game.WIDTH;
        if(canvas.levelScreen != null)
            canvas.levelScreen.slideX = Game.WIDTH;
        if(canvas.levelScreen != null)
            canvas.levelScreen.slideFrame = 0;
    }

    /**
     * Opens the main menu on the play item (12), creating the menu once, and frees the intro and
     * language assets.
     */
    public void enterHub()
    {
        if(mainMenu == null)
            mainMenu = new MainMenu(canvas);
        state = STATE_MAIN_MENU;
        subState = 12;
        clearResources();
    }

    /**
     * Confirm action for the current screen, reached from onKeyPressed. Touch-driven screens first
     * turn the press position into a choice, and screens with sliding boxes act only once
     * slideOffset is 0.
     */
    public void activate()
    {
        switch(state) {
            default:
                break;

            case STATE_LANGUAGE_MENU: {
                // pickLanguage stores the tapped row in subState. The language is applied only
                // when touchIndex holds a row, after which the music question slides in with text
                // 2.
                pickLanguage();
                if (touchIndex >= 0) {
                    canvas.setLanguage(subState);
                    applyLanguage();
                    ResourceLoader.cleanup();
                    state = STATE_MUSIC_QUESTION;
                    prepareTransition();
                    messageBox.showText(2, (Game.WIDTH << 1) / 3, slideSteps);
                }
                break;
            }

            case STATE_MUSIC_QUESTION: {
                // Set before the slide check, so from now on the STATE_INIT and STATE_QUIT screens
                // use the later loading layout.
                loadingStarted = true;
                if(slideOffset == 0)
                {
                    canvas.musicOn = true;
                    canvas.playSound(0);
                    state = STATE_TITLE;
                    lastTime = System.currentTimeMillis();
                    ResourceLoader.cleanup();
                    resetAnim();
                }
            }
            break;

            case STATE_TITLE: {
                enterHub();
            }
            break;

            case STATE_MAIN_MENU: {
                // If the press hit no item, subState becomes POPUP_NONE and no case below matches.
                pickMenuItem();
                switch(subState)
                {
                case 12:
                    LevelScreen.levelActive = false;
                    // Play: reuses an existing LevelSelect through reset and clears its two flags
                    // before switching.
                    canvas.setFont(menuSprites);
                    if(levelSelect == null)
                        levelSelect = new LevelSelect(canvas);
                    else
                        levelSelect.reset();
                    state = STATE_LEVEL_SELECT;
                    canvas.stopSound();
                    levelSelect.marked = false;
                    levelSelect.atEnd = false;
                    break;

                // Toggles music and starts or stops sound to match.
                case 13:
                    canvas.musicOn = !canvas.musicOn;
                    if(canvas.musicOn)
                        canvas.playSound(0);
                    else
                        canvas.stopSound();
                    break;

                case 14:
                    // A nonzero pendingScore means a score is waiting for a name. Without one, the
                    // score table opens directly.
                    if(pendingScore != 0)
                    {
                        canvas.setFont(menuSprites);
                        nameEntry.startEditing(pendingScore);
                        state = STATE_ENTER_NAME;
                    } else
                    {
                        HighScoreScreen.loadSprites();
                        state = STATE_SCORE_TABLE;
                    }
                    canvas.stopSound();
                    break;

                case 15: {
                    state = STATE_HELP;
                    canvas.stopSound();
                    prepareTransition();
                    String helpText = canvas.getText(0);
                    // Help and about share the message box in manual scroll mode, wrapped at
                    // messageWidth.
                    MessageBox.scrollable = true;
                    MessageBox.autoScroll = false;
                    messageBox.setText(helpText, messageWidth);
                    break;
                }

                case 16: {
                    state = STATE_ABOUT;
                    canvas.stopSound();
                    prepareTransition();
                    // The about text joins the midlet's name, version and vendor with texts 36, 37
                    // and 38 between them.
                    String aboutText = canvas.midlet.appName + " " + canvas.getText(36) + canvas.midlet.appVersion + canvas.getText(37) + canvas.midlet.vendorName + canvas.getText(38);
                    MessageBox.scrollable = true;
                    MessageBox.autoScroll = false;
                    messageBox.setText(aboutText, messageWidth);
                    break;
                }

                // With more games enabled, a MenuLinkTask thread is started and the game exits
                // straight away. Otherwise only the state changes.
                case 17:
                    state = STATE_MORE_GAMES;
                    canvas.stopSound();
                    if(canvas.midlet.moreGamesEnabled)
                    {
                        (new Thread(new MenuLinkTask(this))).start();
                        canvas.exitGame();
                    }
                    break;
                }
                break;
            }

            case STATE_LEVEL_SELECT: {
                canvas.stopSound();
                // Confirm in the level select goes to the list as input 8 and clears any
                // half-typed code.
                levelSelect.handleInput(8);
                for(int i = 0; i < cheatInput.length; i++)
                    cheatInput[i] = 0;

                cheatActive = false;
                break;
            }

            case STATE_MORE_GAMES: {
                if(slideOffset == 0)
                {
                    if(canvas.midlet.moreGamesEnabled)
                    {
                        (new Thread(new HelpLinkTask(this))).start();
                        canvas.exitGame();
                    }
                }
            }
            break;

            case STATE_ONLINE_LINK: {
                if(slideOffset == 0)
                    canvas.exitGame();
            }
            break;

            case STATE_QUIT_PROGRESS: {
                // Acts only after the slide and with the exit link enabled. The first confirm
                // shows question text 20 and sets confirmPending, and the second starts an
                // ExitLinkTask thread and exits.
                if(slideOffset == 0 && canvas.midlet.exitLinkEnabled)
                {
                    if(!confirmPending)
                    {
                        confirmPending = true;
                        state = STATE_QUIT_PROGRESS;
                        canvas.stopSound();
                        prepareTransition();
                        messageBox.showText(20, (Game.WIDTH << 1) / 3, slideSteps);
                    } else
                    {
                        confirmPending = false;
                        if(canvas.midlet.exitLinkEnabled)
                        {
                            (new Thread(new ExitLinkTask(this))).start();
                            canvas.exitGame();
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Hit test for a press on the language list. With the defaults the area spans x 140 to 350 and
     * y 20 to 270, and row i covers y 20 + 50i to 60 + 50i, so the 10 px gaps hit nothing. A press
     * at y 95 gives row 1, which selects POPUP_LANG_FR.
     */
    public void pickLanguage() {
        if(canvas.pressX >= listX && canvas.pressX <= listX + listRight && canvas.pressY >= listY && canvas.pressY <= listY + itemCount * (itemH + itemSpacing))
            for(byte i = 0; i < itemCount; i++)
            {
                if(canvas.pressY >= listY + (itemH + itemSpacing) * i && canvas.pressY <= listY + (itemH + itemSpacing) * i + itemH) {
                    touchIndex = i;
                    lastTouchIndex = touchIndex;
                    break;
                }
            }

        // A row found by an earlier press is still in touchIndex here if this press hit nothing.
        if(touchIndex >= 0) {
            switch (touchIndex) {
                case 0:
                    subState = POPUP_LANG_EN;
                    break;

                case 1:
                    subState = POPUP_LANG_FR;
                    break;

                case 2:
                    subState = POPUP_LANG_IT;
                    break;

                case 3:
                    subState = POPUP_LANG_GE;
                    break;

                case 4:
                    subState = POPUP_LANG_SP;
                    break;
            }
        }
    }

    /**
     * Hit test for the main menu using MainMenu's layout. Rows 0 to 5 map to item codes 12 to 17,
     * and no hit sets POPUP_NONE.
     */
    public void pickMenuItem() {
        if(canvas.pressX >= MainMenu.listX && canvas.pressX <= MainMenu.listX + MainMenu.listWidth && canvas.pressY >= MainMenu.listY && canvas.pressY <= MainMenu.listY + MainMenu.itemCount * (MainMenu.itemHeight + MainMenu.listWidth))
            for(byte i = 0; i < MainMenu.itemCount; i++)
            {
                if(canvas.pressY >= MainMenu.listY + (MainMenu.itemHeight + MainMenu.itemGap) * i && canvas.pressY <= MainMenu.listY + (MainMenu.itemHeight + MainMenu.itemGap) * i + MainMenu.itemHeight) {
                    hoverIndex = i;
                    break;
                }
            }
        if(hoverIndex < 0) {
            subState = POPUP_NONE;
        } else {
            menuTouched = false;

            switch (hoverIndex) {
                case 0:
                    subState = 12;
                    break;

                case 1:
                    subState = 13;
                    break;

                case 2:
                    subState = 14;
                    break;

                case 3:
                    subState = 15;
                    break;

                case 4:
                    subState = 16;
                    break;

                case 5:
                    subState = 17;
                    break;
            }
        }
    }

    /**
     * Moves the background layers right at different speeds for a parallax effect: 3 px per update
     * for layers 0 and 1, 2 px for 2 and 3, and 1 px for 4 and 5. Any further layers stay still. A
     * layer past the right edge restarts one sprite width left of the screen.
     */
    public void scrollBackground()
    {
        for(int i = 0; i < layerSprites.length; i++)
        {
            switch(i)
            {
            default:
                break;

            case 0:
            case 1:
                layerX[i] += 3;
                break;

            case 2:
            case 3:
                layerX[i] += 2;
                break;

            case 4:
            case 5:
                layerX[i]++;
                break;
            }
            if(layerX[i] > Game.WIDTH)
                layerX[i] = -layerSprites[i].getWidthFor(0);
        }
    }

    /**
     * The parameter shadows the field, so this.state is written explicitly when the splash hands
     * over to the language menu.
     */
    void updateTransition(int state)
    {
        // When the animation runs out, the title and quit screens loop it. The splash instead
        // moves on to the language menu with English preselected.
        if(animator.remaining() == 0)
        {
            if(state == STATE_TITLE || state == STATE_QUIT_PROGRESS)
            {
                resetAnim();
            } else
            {
                this.state = STATE_LANGUAGE_MENU;
                subState = POPUP_LANG_EN;
            }
        } else
        {
            // Advances the animation by 30 each update while frames remain.
            animator.advance(30);
        }
        // On the title screen the title bobs between 0 and minus half a font height. It moves one
        // pixel every scrollSpeed * 4 ms, which is 120 ms at the default of 30.
        if(state == STATE_TITLE)
        {
            if(bobUp)
            {
                // The direction flips after the limit is crossed, so the offset overshoots by one
                // pixel: with a 20 px font it runs from 1 down to -11 and back.
                if(bobOffset < -(canvas.getFontHeight() / 2))
                    bobUp = false;
                if(System.currentTimeMillis() - lastTime > (scrollSpeed << 2))
                {
                    bobOffset--;
                    lastTime = System.currentTimeMillis();
                }
            } else
            {
                if(bobOffset > 0)
                    bobUp = true;
                if(System.currentTimeMillis() - lastTime > (scrollSpeed << 2))
                {
                    bobOffset++;
                    lastTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Creates the level select and main menu if they do not exist yet.
     */
    public void initScreens() {
        if(levelSelect == null)
            levelSelect = new LevelSelect(canvas);
        if(mainMenu == null)
            mainMenu = new MainMenu(canvas);
    }

    /**
     * Loads the background layers, gradient buffer and wave positions once, guarded by
     * layerSprites, plus the overlay and bubble sprites if missing. It is called from loading
     * stage 2 and again in STATE_INIT, and the null checks stop a second load.
     */
    public void loadAssets() {
        if(layerSprites == null)
        {
            layerSprites = ResourceLoader.loadSprites(2052);
            // Layers start at spread-out x positions so they do not overlap at first.
            layerX = new int[] {
                0, Game.CENTER_Y, Game.CENTER_Y >> 1, 0, Game.CENTER_Y, Game.CENTER_Y >> 1
            };
            layerY = new int[] {
                0, 30, 40, 100, 0, 20
            };
            backBuffer = ByteBlock.createImage(Game.WIDTH, Game.HEIGHT);
            canvas.fillGradient(backBuffer.getGraphics(), 0, 0, Game.WIDTH, Game.HEIGHT, 0x2eabff, 0xc9e9ff);
            waveSprites = ResourceLoader.loadSprites(2050);
            int waveHeight = waveSprites[0].getHeightFor(0);
            int waveWidth = waveSprites[0].getWidthFor(0) << 1;
            // Every wave starts below the bottom edge at HEIGHT plus an increasing multiple of the
            // wave height, so they rise into view one after another. With a 10 px wave the offsets
            // are 20, 40, 80, 160, 10, 320, 5, 640, 1280 and 2560.
            waveX = (new int[] {
                Game.CENTER_Y + (Game.CENTER_Y >> 1), Game.WIDTH - waveWidth, Game.CENTER_Y >> 2, Game.CENTER_Y - (Game.CENTER_Y >> 1), Game.CENTER_Y - waveWidth, Game.CENTER_Y + (Game.CENTER_Y >> 1) - waveWidth, Game.WIDTH - (waveWidth >> 1), (Game.CENTER_Y >> 2) - waveWidth, Game.CENTER_Y - (Game.CENTER_Y >> 1) - waveWidth, Game.CENTER_Y - waveWidth
            });
            waveY = (new int[] {
                Game.HEIGHT + (waveHeight << 1), Game.HEIGHT + (waveHeight << 2), Game.HEIGHT + (waveHeight << 3), Game.HEIGHT + (waveHeight << 4), Game.HEIGHT + waveHeight, Game.HEIGHT + (waveHeight << 5), Game.HEIGHT + (waveHeight >> 1), Game.HEIGHT + (waveHeight << 6), Game.HEIGHT + (waveHeight << 7), (waveHeight << 8) + Game.HEIGHT
            });
        }
        if(overlaySprites == null)
            overlaySprites = ResourceLoader.loadSprites(3073);
        if(bubbleSprites == null)
            bubbleSprites = ResourceLoader.loadSprites(7172);
        ResourceLoader.cleanup();
    }

    /**
     * Replaces the wave positions with a grid of ten waves one doubled sprite width apart, each a
     * further wave height below the bottom. waveX and waveY alias the base arrays, so paintWaves
     * moves the stored positions and later calls do not restore the starting grid.
     */
    public void initWaves()
    {
        int waveHeight = waveSprites[0].getHeightFor(0);
        int waveWidth = waveSprites[0].getWidthFor(0) << 1;
        waveX = null;
        waveY = null;
        if(waveXBase == null)
        {
            waveXBase = new int[10];
            waveYBase = new int[10];
            waveX = new int[10];
            waveY = new int[10];
            for(int i = 0; i < 10; i++)
            {
                waveXBase[i] = waveWidth * i;
                waveYBase[i] = Game.HEIGHT + waveHeight * i;
            }

        }
        waveX = waveXBase;
        waveY = waveYBase;
    }

    /**
     * Draws the left and right HUD buttons for two button codes, where code 0 draws none.
     */
    public void drawHudLabels(Graphics g, int leftBtn, int rightBtn)
    {
        drawHudButton(g, leftBtn, true);
        drawHudButton(g, rightBtn, false);
    }

    /**
     * Draws a text from the string table centred on centerX in the title font. The font is left
     * set, so callers reset it before drawing other text.
     */
    public void drawCenteredText(Graphics g, int textId, int centerX, int y)
    {
        String text = canvas.getText(textId);
        canvas.setFont(MainMenu.titleFont);
        canvas.drawString(g, text, centerX - (canvas.stringWidth(text) >> 1), y, canvas.ANCHOR_TOP_LEFT);
    }

    /**
     * Text id 75 means no label and becomes null, so drawOptions skips that bubble.
     */
    public void drawOptionPair(Graphics g, int leftId, int rightId)
    {
        String leftText = null;
        if(leftId != 75)
            leftText = canvas.getText(leftId);
        String rightText = null;
        if(rightId != 75)
            rightText = canvas.getText(rightId);
        drawOptions(g, leftText, rightText);
    }

    /**
     * Key handling. On the about screen, keys first feed the code buffer. Everything else runs
     * only while the code popup is not showing.
     */
    public void onKeyPressed(byte keyCode)
    {
        if(state == STATE_ABOUT)
        {
            // Keys 53 and 8 close the popup. Key 53 then also counts below as the digit 5.
            if((keyCode == 53 || keyCode == 8) && cheatActive == true)
                cheatActive = false;
            short digit = 100;
            // Keys 48 to 57 become the digits 0 to 9 and key 35 is kept as 35, matching the last
            // entry of both sequences. 100 marks a key that is not part of a code.
            if(keyCode >= 48 && keyCode <= 57)
                digit = (short)(keyCode - 48);
            else
            if(keyCode == 35)
                digit = (short)keyCode;
            // A key counts only if it is the first one or comes within 1000 ms of the previous
            // one, and only while fewer than seven are stored. A full buffer that matched nothing
            // ignores further keys until update clears it.
            if(digit != 100 && (System.currentTimeMillis() - cheatTime <= 1000L || cheatTime == 0L) && cheatIndex < cheatInput.length)
            {
                cheatInput[cheatIndex] = digit;
                cheatTime = System.currentTimeMillis();
                cheatIndex++;
                if(cheatIndex == cheatInput.length)
                {
                    // The unlock sequence shows text 67, and the second sequence, checked only
                    // while unlocked, locks again and shows text 63.
                    if(!cheatUnlocked)
                    {
                        int i;
                        for(i = 0; i < cheatInput.length && cheatInput[i] == cheatSequence[i]; i++);
                        if(i == cheatInput.length)
                        {
                            cheatUnlocked = true;
                            cheatActive = true;
                            cheatMessage = canvas.getText(67);
                            return;
                        }
                    }
                    if(cheatUnlocked)
                    {
                        int i;
                        for(i = 0; i < cheatInput.length && cheatInput[i] == cheatSequenceAlt[i]; i++);
                        if(i == cheatInput.length)
                        {
                            cheatUnlocked = false;
                            cheatActive = true;
                            cheatMessage = canvas.getText(63);
                            return;
                        }
                    }
                }
            }
        }
        if(!cheatActive)
            if(state == STATE_ENTER_NAME)
            {
                // Key 29 with canSkip set discards the pending score, clears the name and returns
                // to the main menu on the play item.
                if(keyCode == 29 && canSkip)
                {
                    pendingScore = 0;
                    canvas.levelScreen.score = 0;
                    state = STATE_MAIN_MENU;
                    System.out.println("MMMMMMMMMMMMMMMMM:  " + keyCode);
                    subState = 12;
                    nameEntry.clearName();
                    canvas.playSound(0);
                    retryFlag = false;
                } else
                if(nameEntry.name != null)
                {
                    // Keys go to the name editor while the name has at most 8 characters. At
                    // exactly 8, unless canvas.rightSideActive is set, the entry is stored and
                    // saved and the score table opens.
                    if(nameEntry.name.length() <= 8)
                        nameEntry.handleKey(keyCode);
                    if(nameEntry.name.length() == 8 && !canvas.rightSideActive)
                    {
                        state = STATE_SCORE_TABLE;
                        nameEntry.addEntry(nameEntry.name, nameEntry.score);
                        nameEntry.saveScores();
                        pendingScore = 0;
                    }
                }
            } else
            {
                // Keys 1 and 50 scroll up, 2 and 52 select the previous item, 5 and 54 the next
                // item, and 6 and 56 scroll down. 29 is back. Keys not listed return without any
                // action.
                switch(keyCode)
                {
                default:
                    return;
                case 1:
                case 50:
                    scrollMenu(true);
                    return;

                case 2:
                case 52:
                    selectPrevItem();
                    return;

                case 5:
                case 54:
                    selectNextItem();
                    return;

                case 6:
                case 56:
                    scrollMenu(false);
                    return;

                // Key 8 activates the screen, except on the music question, more games, online link
                // and quit screens, where it is ignored.
                case 8:
                    if(state != STATE_MUSIC_QUESTION && state != STATE_ONLINE_LINK && state != STATE_MORE_GAMES && state != STATE_QUIT_PROGRESS)
                        break;
                    return;

                case 27:
                    break;

                case 29:
                    subState = POPUP_NONE;
                    // Back is ignored for 2000 ms after the level screen's last action. For
                    // example, 1500 ms later nothing happens, while 2500 ms later handleSelect
                    // runs.
                    if(canvas.levelScreen != null && canvas.levelScreen.lastActionTime != 0L && System.currentTimeMillis() - canvas.levelScreen.lastActionTime <= 2000L)
                        return;
                    handleSelect();
                    return;
                }
                // Key 27 does nothing on the title screen. Every other key that reaches here
                // activates the current screen.
                if(state != STATE_TITLE || keyCode != 27)
                {
                    // In the main menu the hover index is cleared first, so activate acts only if
                    // the current press position hits an item.
                    if(state == STATE_MAIN_MENU)
                    {
                        hoverIndex = -1;
                        subState = POPUP_NONE;
                    }
                    activate();
                    // Pending keys are dropped after an activation so the same press does not act
                    // again on the next screen.
                    canvas.clearKeys();
                }
            }
    }

    /**
     * Paints the current screen. softKeysVisible is cleared first and set again only by paintHud
     * or paintButtons, so it is true only for screens that drew those buttons this frame.
     */
    public void paintState(Graphics graphics) {
        canvas.softKeysVisible = false;
        switch(state) {
            case STATE_PROGRESS:
                paintProgress(graphics);
                break;

            case STATE_INIT:
            case STATE_QUIT:
                fillBackground(graphics, 0);
                // STATE_INIT and STATE_QUIT share this view. Once loadingStarted is set, the
                // centre sprite is drawn 11 px lower with two full-screen sprites over it.
                if(loadingStarted) {
                    loadingSprites[1].draw(graphics, Game.CENTER_Y - loadingSprites[1].getWidthFor(0) / 2, Game.CENTER_X - loadingSprites[1].getHeightFor(0) / 2 + 11, 0);
                    loadingSprites[2].draw(graphics, 0, 0, 0);
                    loadingSprites[3].draw(graphics, 0, 0, 0);
                    break;
                }
                loadingSprites[1].draw(graphics, Game.CENTER_Y - loadingSprites[1].getWidthFor(0) / 2, Game.CENTER_X - loadingSprites[1].getHeightFor(0) / 2, 0);
                break;

            case STATE_SPLASH:
                paintSplash(graphics);
                break;

            case STATE_LOAD_PROGRESS:
                fillBackground(graphics, 0);
                loadingSprites[0].draw(graphics, Game.CENTER_Y - loadingSprites[0].getWidthFor(0) / 2, Game.CENTER_X - loadingSprites[0].getHeightFor(0) / 2, 0);
                break;

            case STATE_LANGUAGE_MENU:
                loadingStarted = true;
                paintLanguageMenu(graphics);
                break;

            case STATE_MUSIC_QUESTION:
                // The music, more games and online link screens share the box with labels 3 and 4
                // and no centre text.
                drawMessageBox(graphics, 3, 4, 75, 0, 5);
                canvas.paintOverlay(graphics, Game.CENTER_Y, Game.HEIGHT);
                break;

            case STATE_TITLE:
                paintTitle(graphics);
                canvas.paintOverlay(graphics, Game.CENTER_Y, Game.HEIGHT);
                break;

            case STATE_MAIN_MENU:
                mainMenu.paint(graphics);
                canvas.paintOverlay(graphics, Game.CENTER_Y, Game.HEIGHT);
                break;

            case STATE_LEVEL_SELECT:
                if(state != STATE_ENTER_NAME)
                    levelSelect.draw(graphics);
                canvas.paintOverlay(graphics, Game.CENTER_Y, Game.HEIGHT);
                break;

            case STATE_ENTER_NAME:
                paintBackground(graphics, backBuffer);
                paintWaves(graphics);
                nameEntry.paint(graphics);
                canvas.paintOverlay(graphics, Game.CENTER_Y, Game.HEIGHT);
                break;

            case STATE_SCORE_TABLE:
                paintBackground(graphics, backBuffer);
                paintWaves(graphics);
                nameEntry.drawScoreTable(graphics);
                canvas.paintOverlay(graphics, Game.CENTER_Y, Game.HEIGHT);
                break;

            case STATE_HELP:
                paintHelp(graphics);
                canvas.paintOverlay(graphics, Game.CENTER_Y, Game.HEIGHT);
                break;

            case STATE_MORE_GAMES:
                drawMessageBox(graphics, 3, 4, 75, 0, 5);
                canvas.paintOverlay(graphics, Game.CENTER_Y, Game.HEIGHT);
                break;

            case STATE_ABOUT:
                paintAbout(graphics);
                canvas.paintOverlay(graphics, Game.CENTER_Y, Game.HEIGHT);
                break;

            case STATE_ONLINE_LINK:
                drawMessageBox(graphics, 3, 4, 75, 0, 5);
                canvas.paintOverlay(graphics, Game.CENTER_Y, Game.HEIGHT);
                break;

            case STATE_QUIT_PROGRESS:
                paintSummary(graphics);
                canvas.paintOverlay(graphics, Game.CENTER_Y, Game.HEIGHT);
                break;

            default:
                break;
        }
    }

    /**
     * Moves every wave up 2 px per paint, so their speed follows the frame rate. The ten waves
     * cycle through five sprites. A wave fully above the top returns below the bottom at HEIGHT
     * plus its index times the wave height.
     */
    public void paintWaves(Graphics graphics) {
        for(int wave = 0; wave < 10; wave++)
        {
            waveY[wave] -= 2;
            waveSprites[wave % 5].draw(graphics, waveX[wave], waveY[wave], 0);
            if(waveY[wave] < -waveSprites[0].getHeightFor(0)) {
                waveY[wave] = Game.HEIGHT + waveSprites[0].getHeightFor(0) * wave;
            }
        }

        if(canvas.screenState == 1) {
            if(canvas.levelScreen != null && !canvas.levelScreen.visible) {}
        } else {
            // The menu title is drawn over the waves on the remaining screens, and only outside a
            // level (screenState other than 1).
            switch(state) {
                case STATE_LEVEL_SELECT:
                case STATE_SCORE_TABLE:
                case STATE_HELP:
                case STATE_ABOUT:
                case STATE_QUIT_PROGRESS:
                    break;

                default:
                    if(mainMenu != null)
                        mainMenu.drawTitle(graphics, 3, Game.CENTER_Y, 5);
                    break;
            }
        }
    }

    /**
     * Runs the next loading stage. The timer is set to 10 first, so stage 1, which sets no width,
     * shows a 10 px bar.
     */
    public void init() {
        timer = 10;
        advanceLoading();
    }

    /**
     * Draws the HUD buttons in slots 4 and 5, using sprites 12 and 13 while button 2 or 3 is
     * active.
     */
    public void paintHud(Graphics graphics)
    {
        canvas.softKeysVisible = true;
        if(canvas.activeButton == 2)
            LevelScreen.hudButtons[12].draw(graphics, LevelScreen.hudButtonX[4], LevelScreen.hudButtonY[4], 0);
        else
            LevelScreen.hudButtons[4].draw(graphics, LevelScreen.hudButtonX[4], LevelScreen.hudButtonY[4], 0);
        if(canvas.activeButton == 3)
            LevelScreen.hudButtons[13].draw(graphics, LevelScreen.hudButtonX[5], LevelScreen.hudButtonY[5], 0);
        else
            LevelScreen.hudButtons[5].draw(graphics, LevelScreen.hudButtonX[5], LevelScreen.hudButtonY[5], 0);
    }

    /**
     * Draws the HUD buttons in slots 0 and 1, using sprites 10 and 11 while button 0 or 1 is
     * active.
     */
    public void paintButtons(Graphics graphics)
    {
        canvas.softKeysVisible = true;
        if(canvas.activeButton == 0)
            LevelScreen.hudButtons[10].draw(graphics, LevelScreen.hudButtonX[0], LevelScreen.hudButtonY[0], 0);
        else
            LevelScreen.hudButtons[2].draw(graphics, LevelScreen.hudButtonX[0], LevelScreen.hudButtonY[0], 0);
        if(canvas.activeButton == 1)
            LevelScreen.hudButtons[11].draw(graphics, LevelScreen.hudButtonX[1], LevelScreen.hudButtonY[1], 0);
        else
            LevelScreen.hudButtons[3].draw(graphics, LevelScreen.hudButtonX[1], LevelScreen.hudButtonY[1], 0);
    }

    /**
     * Per-frame logic. The loading states advance on timers and stage counts, and the other
     * screens scroll the background and update their own objects.
     */
    public void update(int simFrames)
    {
        switch (state) {

            case STATE_PROGRESS:
                // Leaves the loading bar once all stages have run and the fill passed Game.WIDTH -
                // 265, loading the fonts, menu and HUD sprites the next screens draw with.
                if(timer > Game.WIDTH - 265 && stage > 9)
                {
                    loadMenuSprites();
                    if(menuSprites == null)
                        menuSprites = ResourceLoader.loadSprites(4096);
                    if(LevelScreen.hudButtons == null)
                        LevelScreen.hudButtons = ResourceLoader.loadSprites(3072);
                    if(fonts == null)
                        fonts = ResourceLoader.loadSprites(2053);
                    ResourceLoader.cleanup();
                    state = STATE_INIT;
                    lastTime = System.currentTimeMillis();
                }
                break;

            case STATE_INIT: {
                // After menuDelay ms, fills the language labels once and loads the background
                // assets before showing the loading sprite.
                if(System.currentTimeMillis() - lastTime > menuDelay) {
                    if(languageNames == null)
                        languageNames = (new String[] {
                        "ENGLISH", "FRAN\u00c7AIS", "ITALIANO", "DEUTSCH", "ESPA\u00d1OL"
                    });
                    if(languageButtons == null)
                        languageButtons = (new String[] {
                        "Select", "S\u00e9lectionnez", "Seleziona", "W\u00e4hlen Sie", "Seleccione"
                    });
                    if(loadingSprites == null)
                        loadingSprites = ResourceLoader.loadSprites(7170);
                    loadAssets();
                    state = STATE_LOAD_PROGRESS;
                    lastTime = System.currentTimeMillis();
                }
            }
            break;

            case STATE_SPLASH:
                scrollBackground();
                updateTransition(state);
                break;

            case STATE_LOAD_PROGRESS: {
                // After introDelay ms, creates the high score screen, sounds and the intro
                // animation, then restarts it for the splash.
                if(System.currentTimeMillis() - lastTime > introDelay) {
                    if(nameEntry == null)
                        nameEntry = new HighScoreScreen(canvas, pendingScore);
                    canvas.initSounds();
                    if(animator == null)
                        animator = new Animator();
                    if(introSprites == null)
                    {
                        introSprites = ResourceLoader.loadSprites(1025);
                        introAnim = ResourceLoader.loadAnimation(1024);
                        introAnim.setSprites(introSprites);
                        animator.setAnimation(introAnim);
                    }
                    resetAnim();
                    state = STATE_SPLASH;
                    lastTime = System.currentTimeMillis();
                }
            }
            break;

            // There is no break here on purpose: the level select runs its own update and then
            // falls into the shared background scroll below.
            case STATE_LEVEL_SELECT:
                levelSelect.update();

            case STATE_LANGUAGE_MENU:
            case STATE_MUSIC_QUESTION:
            case STATE_SCORE_TABLE:
            case STATE_HELP:
            case STATE_MORE_GAMES:
            case STATE_ONLINE_LINK:
                scrollBackground();
                break;

            case STATE_TITLE:
            case STATE_QUIT_PROGRESS:
                scrollBackground();
                updateTransition(state);
                break;

            case STATE_MAIN_MENU:
                scrollBackground();
                mainMenu.update();
                break;

            case STATE_ENTER_NAME:
                scrollBackground();
                nameEntry.update();
                break;

            case STATE_ABOUT:
                scrollBackground();
                // A code left unfinished for over a second is discarded.
                if(System.currentTimeMillis() - cheatTime > 1000L && cheatTime != 0L)
                    resetCheatCode();
                break;

            case STATE_QUIT:
                // The quit screen stays up for menuDelay ms before the game exits.
                if(System.currentTimeMillis() - lastTime > menuDelay)
                    canvas.exitGame();
                break;

            default:
                break;
        }
    }
}
