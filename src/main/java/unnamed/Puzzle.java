/*
 * Drives one level from load to exit. load parses the level entry into a Board and resets the
 * panel flags; update, called every tick, advances the slide and the shake and opens the pause
 * menu or the level-end panel; draw paints whatever the flags say is open. Touches arrive through
 * triggerAction and triggerTouchAction, and resetMenu acts on the pause row held in
 * GameScreen.subState. The flags panelOpen, quitPending, submitPending and levelEnding decide
 * which panel shows and what the corner presses do, and leave clears all of them on the way back
 * to the main menu.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * The level screen (Game.levelScreen): loads a level, draws the board with its labels and
 * panels, and runs the pause menu, the quit and submit confirmations and the level end. A level
 * is won when its popped balloons reach the pass mark (10 points a balloon).
 */
public class Puzzle
{
    /** Pause asked for (back key, left corner, app hidden); the pause menu opens on the next update. */
    public static boolean pauseRequested;
    public static int backgroundId;
    public static int backgroundAlt;
    public static int defaultBackgroundId;
    public static int defaultBackgroundAlt;
    public static int menuBackgroundId;
    public static int menuBackgroundAlt;
    /** Pause menu rows: gridCount rows from gridTop, pitch buttonSize + buttonGap, x gridLeft..gridRight. */
    public static int gridTop = 60;
    public static int gridCount = 4;
    public static int buttonSize = 40;
    public static int buttonGap = 10;
    public static int gridLeft = 140;
    public static int gridRight = 350;
    public static boolean solved;
    /** Balloon art (7171): [0..4] colours 1..5, [5..9] highlighted. */
    public static Sprite[] sprites;

    public Game game;
    public Board board;
    /** A panel is open over the board (pause menu, confirmation, level end). */
    public boolean panelOpen;
    public boolean levelEnding;
    public boolean submitPending;
    public boolean quitPending;
    /** x of the sliding tutorial panel. */
    public int slideX;
    public int slideFrame;
    /** Id of the loaded level, 5133..5182. */
    public int levelId;
    /** The last level's hint banner shows until the first press. */
    public boolean hintShown;
    public int exitCode;
    /** False when started from the level select: load then resets the score. */
    public boolean active;
    public boolean visible;
    public int score;
    public long lastActionTime;
    /** Points this level needs. */
    public int passMark;

    public Puzzle(Game game, int levelId)
    {
        this.game = game;
        load(levelId);
    }

    /**
     * Reads the level (its entry: a pass mark, then 6 rows of 10 colour digits) and starts it, the
     * first level with its tutorial while that has not been shown.
     */
    public void load(int levelId)
    {
        GameScreen gs = game.gameScreen;
        // Row 0 holds the pass mark; rows 1 to 6 hold the board.
        String[] rows = new String(ResourceLoader.loadData(levelId), StandardCharsets.UTF_8).split("\n");
        byte[] cells = new byte[60];
        for (int c = 0; c < 60; c++)
        {
            // Cell c is row c / 10, column c % 10: cell 23 is rows[3].charAt(3); each digit is
            // stored as its value.
            cells[c] = (byte) (rows[1 + c / 10].charAt(c % 10) - '0');
        }
        passMark = Integer.parseInt(rows[0].trim());
        board = new Board(this, cells);
        // A level reached by winning the previous one keeps the running score, because load sets
        // active to true just below.
        if (!active)
        {
            score = 0;
        }
        active = visible = LevelScreen.levelActive = true;
        panelOpen = false;
        this.levelId = levelId;
        // Only the last level, 5182, starts with its hint banner up.
        hintShown = levelId == 5182;
        sprites = gs.hudSprites;
        // The tutorial runs only on the first level and only while Game.tutorialShown is unset.
        if (levelId == 5133 && !game.tutorialShown)
        {
            Board.phase = 1;
            gs.prepareTransition();
            gs.messageBox.showText(47, Game.WIDTH - (gs.shadowOffset << 1), gs.slideSteps);
            // prepareTransition sets this only once Game holds the level screen.
            slideX = Game.WIDTH;
        }
    }

    /**
     * Every tick on screen 1: slides the panel, moves the sky and the shake, opens the pause menu
     * when asked, and ends the level once the board is finished (a win unlocks the next level and
     * saves it).
     */
    public void update()
    {
        GameScreen gs = game.gameScreen;
        // The panel moves 20 px a tick toward 0 and then stays there.
        slideX = Math.max(0, slideX - 20);
        slideFrame++;
        gs.scrollBackground();
        // shakeStep counts only while shaking, because && skips the increment otherwise.
        if (Board.shaking && ++Board.shakeStep >= Board.shakeFrames)
        {
            Board.shaking = false;
        }
        if (pauseRequested && !panelOpen)
        {
            panelOpen = true;
            Board.shaking = false;
            // A pause row already highlighted stays so; anything else starts at Resume (40).
            if (gs.subState < 40 || gs.subState > 43)
            {
                gs.subState = 40;
            }
        }
        // levelEnding keeps this from running again on later ticks while the board stays finished.
        if (!panelOpen && !levelEnding && board.isFinished())
        {
            levelEnding = panelOpen = true;
            if (won())
            {
                // Level ids start at 5133, so winning 5133 gives 2 unlocked levels; winning 5182
                // gives 51, capped at 50.
                LevelSelect.unlockedLevels = Math.max(LevelSelect.unlockedLevels, Math.min(50, levelId - 5131));
                gs.nameEntry.saveScores();
            }
            // Text 44 for a win, 45 for a loss.
            showPanel(won() ? 44 : 45);
        }
    }

    /**
     * Backdrop, board, score and level labels, the hint, then the open panel and the corner labels.
     */
    public void draw(Graphics g)
    {
        GameScreen gs = game.gameScreen;
        gs.paintBackground(g, gs.backBuffer);
        board.draw(g);
        game.setFont(gs.fonts);
        game.drawString(g, game.getText(54) + " " + score, 40, 2, game.ANCHOR_TOP_LEFT);
        // The level number counts from 1 (5133 gives 1); progress is points so far over the pass
        // mark, e.g. 7 balloons against a mark of 100 show 70/100.
        game.drawString(g, game.getText(55) + " " + (levelId - 5132) + "  " + board.popped * 10 + "/" + passMark, 440, 2, game.ANCHOR_TOP_RIGHT);
        if (hintShown)
        {
            LevelScreen.hintSprites[0].draw(g, 80, 275, 0);
            game.drawString(g, game.getText(53), Game.CENTER_Y, 275 + (40 - game.getFontHeight()) / 2, game.ANCHOR_TOP_CENTER);
        }
        // Corner labels default to the right one only (2), which the tutorial and the pause menu
        // keep.
        int left = 0;
        int right = 2;
        if (Board.phase > 0)
        {
            // The tutorial box is five font lines high, slid in from slideX, white inside a 2 px
            // black border.
            int h = game.getFontHeight() * 5;
            g.setColor(0);
            g.fillRoundRect(slideX, Game.CENTER_X - h / 2 - 2, Game.WIDTH, h + 4, 10, 10);
            g.setColor(0xffffff);
            g.fillRoundRect(slideX + 2, Game.CENTER_X - h / 2, Game.WIDTH - 4, h, 5, 5);
            gs.messageBox.paint(g, slideX + Game.CENTER_Y - (gs.messageBox.getWidth() >> 1), Game.CENTER_X, Game.WIDTH, h, 5, 5);
            g.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
        } else if (quitPending || submitPending || levelEnding)
        {
            // Depth 1 keeps drawMessageBox from painting the backdrop over the board.
            Overlay.depth = 1;
            gs.drawMessageBox(g, 75, 75, levelEnding ? 57 : 75, 0, 5);
            Overlay.depth = 0;
            // Confirmations show both corner labels (4 and 2); the level-end panel shows none.
            left = levelEnding ? 0 : 4;
            right = levelEnding ? 0 : 2;
        } else if (panelOpen)
        {
            Sprite[] b = gs.buttonSprites;
            for (int r = 0; r < gridCount; r++)
            {
                // Drawn like the language rows: cap, ten middles, cap; pressed pieces 3 further.
                int y = gridTop + (buttonSize + buttonGap) * r;
                int p = gs.subState == 40 + r ? 3 : 0;
                int x = gridLeft + b[6].width;
                b[6 + p].draw(g, gridLeft, y, 0);
                for (int i = 0; i < 10; i++, x += b[7].width)
                {
                    b[7 + p].draw(g, x, y, 0);
                }
                b[8 + p].draw(g, x, y, 0);
                // Labels are texts 40 to 43, centred between gridLeft and gridRight.
                game.drawString(g, game.getText(40 + r), (gridLeft + gridRight) / 2, y + 12, game.ANCHOR_TOP_CENTER);
            }
        } else
        {
            // Plain play shows only the left corner label (3).
            left = 3;
            right = 0;
        }
        gs.drawHudLabels(g, left, right);
    }

    /**
     * Leaves for name entry with the score.
     */
    public void submitScore()
    {
        GameScreen gs = game.gameScreen;
        // leave comes first, starting the menu music and setting the main-menu state; the lines
        // after it stop the sound again and replace the state with name entry, so the order
        // matters.
        leave();
        game.stopSound();
        gs.pendingScore = score;
        gs.retryFlag = gs.canSkip = true;
        gs.nameEntry.clearName();
        game.setFont(gs.menuSprites);
        gs.nameEntry.startEditing(score);
        gs.state = GameScreen.STATE_ENTER_NAME;
    }

    /**
     * Leaves the level; a score waits for a name (main menu item 14).
     */
    public void confirmQuit()
    {
        // A zero score leaves any earlier pendingScore as it was.
        if (score > 0)
        {
            game.gameScreen.pendingScore = score;
        }
        leave();
    }

    /**
     * Asks whether to quit the level.
     */
    public void showConfirm()
    {
        quitPending = true;
        showPanel(46);
    }

    /**
     * Runs the pause row just picked (subState 40..43): resume, music on/off, help (Game has
     * switched to the help screen), quit after a confirmation. Under a confirmation only help acts.
     */
    public void resetMenu()
    {
        GameScreen gs = game.gameScreen;
        // While the quit question is up only help (42) goes through; resume, music and quit are
        // ignored.
        if (quitPending && gs.subState != 42)
        {
            return;
        }
        switch (gs.subState)
        {
            case 40:
                pauseRequested = panelOpen = false;
                break;
            case 41:
                // The flag flips and the music (sound 0) starts or stops to match it.
                game.musicOn = !game.musicOn;
                if (game.musicOn)
                    game.playSound(0);
                else
                    game.stopSound();
                break;
            case 42:
                gs.prepareTransition();
                MessageBox.scrollable = true;
                MessageBox.autoScroll = false;
                // Help shows text 0 on the scrolling page.
                gs.messageBox.setText(game.getText(0), gs.messageWidth);
                break;
            case 43:
                showConfirm();
        }
    }

    /**
     * Action 21, a tap: after the level end it goes on to the next level (won, not the last; the
     * score is kept), else offers to submit a score, else leaves; otherwise it hides the hint.
     */
    public void triggerAction(byte action)
    {
        if (action != 21)
        {
            return;
        }
        if (!levelEnding)
        {
            hintShown = false;
            return;
        }
        levelEnding = false;
        // load keeps the score here because active is still true; 5182 is the last level, so there
        // is no next one.
        if (won() && levelId < 5182)
        {
            load(levelId + 1);
        } else if (score > 0)
        {
            submitPending = true;
            // Not finished any more, so the back key (which Game blocks on a finished board) submits.
            board.finished = false;
            showPanel(52);
        } else
        {
            leave();
        }
    }

    /**
     * Corner presses. Left (27): confirm quit or submit, or pause. Right (29): decline the submit,
     * cancel the quit, or resume.
     */
    public void triggerTouchAction(byte action)
    {
        if (action == 27)
        {
            // Left corner order: a pending quit, then a pending submit, then pausing when no panel
            // is open.
            if (quitPending)
                confirmQuit();
            else if (submitPending)
                submitScore();
            else if (!panelOpen)
                pauseRequested = true;
        } else if (action == 29)
        {
            // Declining a submit leaves without keeping the score; a pause ends here only while
            // pauseRequested is set.
            if (submitPending)
                leave();
            else if (quitPending)
                quitPending = false;
            else if (pauseRequested)
                pauseRequested = panelOpen = false;
        }
    }

    private boolean won()
    {
        // For example 9 popped balloons make 90 points, which meets a pass mark of 90.
        return board.popped * 10 >= passMark;
    }

    /**
     * Slides in a panel with text id.
     */
    private void showPanel(int id)
    {
        game.gameScreen.prepareTransition();
        // Panels wrap to two thirds of the screen width.
        game.gameScreen.messageBox.showText(id, (Game.WIDTH << 1) / 3, game.gameScreen.slideSteps);
        lastActionTime = System.currentTimeMillis();
    }

    /**
     * Back to the main menu with Play highlighted.
     */
    private void leave()
    {
        GameScreen gs = game.gameScreen;
        pauseRequested = panelOpen = quitPending = submitPending = levelEnding = LevelScreen.levelActive = false;
        Board.phase = 0;
        Board.shaking = false;
        // board stays null until the next load.
        board = null;
        game.screenState = 0;
        gs.state = GameScreen.STATE_MAIN_MENU;
        // 12 is the Play row, since MainMenu row i is subState 12 + i.
        gs.subState = 12;
        game.playSound(0);
        lastActionTime = System.currentTimeMillis();
        // The press's queued touch key then does nothing on the menu.
        game.pendingAction = -100;
    }
}
