/*
 * Drives a touch-screen game canvas. Each tick, onTick latches keys and runs updateGame, which
 * handles key 15, finishes deferred setup, steps a staged pause-row cycle and a staged
 * pending-touch sequence, then updates the active screen, the board and the effects. screenState
 * picks gameScreen (0) or levelScreen (1) for both updating and painting. The pointer callbacks
 * map device coordinates into a 480x320 landscape space and route each press to the level board,
 * the corner controls or a queued menu action. They often leave flags that updateGame consumes
 * over the following ticks. onStateChange reacts to lifecycle codes by creating the back buffer
 * and screens, pausing an idle level, or stopping sound.
 */
package unnamed;

import game.BloonsMIDlet;

/**
 * Extends ByteReader: it overrides that class's callbacks (onTick, paint, the pointer events,
 * onStateChange) and calls its helpers such as isKeyHeld, latchKeys and setState.
 */
public class Game extends ByteReader {
   /**
    * Logical landscape size. renderGame and the pointer handlers compare it with the real canvas
    * size, so changing it changes which drawing path and which coordinate mapping run.
    */
   public static int WIDTH = 480;
   public static int HEIGHT = 320;
   /**
    * The static block sets this to 240 and CENTER_X to 160; in this file they only place the text
    * that paint draws while gameLoaded is false.
    */
   public static int CENTER_Y;
   public static int CENTER_X;
   /**
    * True only while updateGame handles key 15, and cleared before the rest of that tick runs.
    */
   public static boolean inputBusy;
   public static boolean exitConfirmed;
   boolean tutorialShown;
   boolean buttonsPressed;
   /**
    * Game-space point of the latest press. detectPauseRow and the corner test at the end of
    * updateGame read this rather than a press argument, and no release clears it.
    */
   private int lastTouchX;
   private int lastTouchY;
   private SoundPlayer soundPlayer;
   public GameScreen gameScreen;
   public Puzzle levelScreen;
   /**
    * Last id passed to playSound other than 9; state 5 replays it on the main menu when soundOn is
    * set.
    */
   public int pendingSound;
   /**
    * Kept within 0..100 by the 30-step changes in increaseVolume and decreaseVolume.
    */
   public int volume;
   Graphics backGraphics;
   /**
    * Off-screen buffer of WIDTH x HEIGHT, created once in onStateChange(0). renderGame draws into
    * it whenever neither canvas dimension matches the logical size.
    */
   ByteBlock backImage;
   public Effect[] effects;
   /**
    * Number of paints left for the full-screen white fill in renderGame; state 4 sets it to 5.
    */
   int flashFrames;
   int touchX;
   int touchY;
   private final int FRAME_COUNT = 12;
   public final int STATE_MAIN = 0;
   public final int BUTTON_SOUND = 9;
   public final int BUTTON_MUSIC = 10;
   public final int BUTTON_HELP = 11;
   public final int BUTTON_NONE = 0;
   public int ANCHOR_TOP_CENTER = 17;
   public int ANCHOR_TOP_LEFT = 20;
   public int ANCHOR_TOP_RIGHT = 24;
   public int ANCHOR_BOTTOM_LEFT = 36;
   public int ANCHOR_BOTTOM_RIGHT = 40;
   public int ANCHOR_BOTTOM_CENTER = 33;
   /**
    * 0 routes updates, painting and presses to gameScreen and 1 routes them to levelScreen. Any
    * other value makes update and renderGame skip both screens.
    */
   public byte screenState;
   public boolean musicOn;
   public boolean soundOn;
   public boolean clearBackground;
   public final int LEFT;
   public final int RIGHT;
   public final int BUTTON_UP;
   public final int BUTTON_DOWN;
   public final int BUTTON_CENTER;
   public final int BUTTON_LEFT;
   public final int BUTTON_RIGHT;
   public final int NONE;
   /**
    * Control under the current press (0..6), set back to NONE (7) by every release and drag.
    */
   public int activeButton;
   public boolean soundEnabled;
   /**
    * Key code queued by a press outside a level. On the third tick of a pending-touch sequence,
    * updateGame passes it to gameScreen.onKeyPressed if screenState is 0.
    */
   public int pendingAction;
   public boolean touchActive;
   public boolean paused;
   public final int MODE_ONE;
   public final int MODE_TWO;
   public final int MODE_THREE;
   public int speedIndex;
   public boolean debugFlag;
   private final int SOUND_MUTE;
   private final int SOUND_ON;
   private final int SOUND_LOOP;
   private int menuIndex;
   private int renderWidth;
   public boolean renderFlag;
   private long lastSoundTime;
   public final int MAX_LIVES;
   private int frameCounter;
   long lastTickMillis;
   /**
    * Deferred-setup flag, checked near the start of every updateGame.
    */
   boolean needsInit;
   /**
    * Starts a sequence counted by pendingPhase: the first tick picks a menu item or language, the
    * third delivers pendingAction, and then both reset.
    */
   boolean pendingTouch;
   public int pendingPhase;
   /**
    * Step of the four-tick cycle that runs while levelTouched is set.
    */
   public int phaseIndex;
   /**
    * Copy of gameScreen.subState taken after each pause-row pass; it starts at -100.
    */
   public int selectedSpeed;
   public int pendingSpeed;
   final int MAX_TOUCHES;
   /**
    * The constructor sets this true at its end. While it is false, onTick only watches key 15 and
    * paint shows a fixed message instead of the game.
    */
   private boolean gameLoaded;
   /**
    * One-shot trigger that shows the message box when Board.phase leaves 0; renderGame arms and
    * fires it.
    */
   boolean pendingRelease;
   public boolean menuOpen;
   public boolean helpOpen;
   /**
    * Set by every press and cleared at step 3 of the phase cycle. While it is set, the board does
    * not tick.
    */
   public boolean levelTouched;
   public boolean inPlayState;
   /**
    * Set on each press and cleared when the pending-touch sequence ends.
    */
   public boolean touchQueued;
   public boolean rightSideActive;
   /**
    * Pause-grid row hit by the last press, or -1. detectPauseRow writes it only on a hit, so
    * callers reset it first.
    */
   byte pauseRow;
   /**
    * Previous drag position, starting at -100. onPointerDragged compares the new y with dragY to
    * pick the scroll direction.
    */
   int dragX;
   int dragY;
   /**
    * subState saved while dragging over a scrollable message box; state 2 writes it back into
    * gameScreen.subState.
    */
   int lastLevelState;
   /**
    * Set when key 15 opens the confirm dialog. The next press skips board handling and the
    * no-control branch, and handleTouchPress then clears it, so only that one press is affected.
    */
   public boolean ignoreTouch;
   public int pressX;
   public int pressY;
   boolean flagF;
   public int scoreOffset;
   public int buttonX1;
   public int buttonY1;
   public int buttonW1;
   public int buttonX2;
   public int buttonY2;
   public int buttonW2;
   public int buttonH2;
   public int buttonBase;
   public int buttonX3;
   public int buttonY3;
   public int buttonOffX;
   public int buttonX4;
   public int buttonOffY;
   public int buttonY4;
   public int buttonOffset;
   public boolean shownOnce;
   public BloonsMIDlet midlet;
   public BloonsMIDlet mainMidlet;

   /**
    * Bottom-left corner box, menuX wide and menuY tall. For example, with menuX 80, menuY 60 and
    * HEIGHT 320, the point (40, 300) hits because 40 <= 80 and 300 >= 260.
    */
   private boolean isInBottomLeft(int x, int y) {
      return x <= this.gameScreen.menuX && y >= HEIGHT - this.gameScreen.menuY;
   }

   private boolean isInLeftZone(int x, int y) {
      return false;
   }

   private boolean isInMiddleZone(int x, int y) {
      return false;
   }

   private boolean isInRightZone(int x, int y) {
      return false;
   }

   /**
    * Mirror of the bottom-left box: with menuX 80 and WIDTH 480 it starts at x 400.
    */
   private boolean isInBottomRight(int x, int y) {
      return x >= WIDTH - this.gameScreen.menuX && y >= HEIGHT - this.gameScreen.menuY;
   }

   private boolean isInTopRight(int x, int y) {
      return false;
   }

   /**
    * Runs once per midlet because needsPropertyLoad is cleared before anything is read, so later
    * state-0 calls skip the block. A missing or empty more_games_url clears moreGamesEnabled, and
    * a missing name or version falls back to a fixed string.
    */
   private void loadMidletProperties() {
      if(this.midlet.needsPropertyLoad) {
         this.midlet.needsPropertyLoad = false;
         this.midlet.getProperty("Subscription-URL");
         this.midlet.loadSettings();
         this.midlet.moreGamesUrl = this.midlet.getProperty("more_games_url");
         if(this.midlet.moreGamesUrl != null && !this.midlet.moreGamesUrl.equals("")) {
            this.midlet.moreGamesEnabled = true;
         } else {
            this.midlet.moreGamesEnabled = false;
         }

         this.midlet.appName = this.midlet.getProperty("MIDlet-Name");
         if(this.midlet.appName == null) {
            this.midlet.appName = "Bloons";
         }

         this.midlet.vendorName = "Sample Studio";
         this.midlet.appVersion = this.midlet.getProperty("MIDlet-Version");
         if(this.midlet.appVersion == null) {
            this.midlet.appVersion = "1.0.0";
         }

         this.midlet.forcedLocale = this.midlet.getProperty("Force-Locale");
         this.midlet.getProperty("Demo-Mode");
      }

   }

   /**
    * Tick body in a fixed order: key 15, deferred setup, the pause-row cycle, the pending-touch
    * sequence, then screen, board and effect updates. Because input is handled first, a key or
    * touch can change state before update and board.tick see this tick.
    */
   private void updateGame() {
      // Key 15 on a menu state above 3 either returns to the main menu or exits. In a running
      // level it acts only when the board is idle at phase 0 and the level is not ending.
      if(this.gameScreen != null && this.isKeyHeld((byte)15)) {
         inputBusy = true;
         if(this.screenState == 0 && this.gameScreen.state > 3) {
            // About, level select, score table and name entry go back to the main menu. Help
            // forwards key 29, and also returns to the main menu unless a pause is pending. Any
            // other state exits the game.
            if(this.gameScreen.state != GameScreen.STATE_ABOUT && this.gameScreen.state != GameScreen.STATE_LEVEL_SELECT && this.gameScreen.state != GameScreen.STATE_SCORE_TABLE && this.gameScreen.state != GameScreen.STATE_ENTER_NAME) {
               if(this.gameScreen.state == GameScreen.STATE_HELP) {
                  if(Puzzle.pauseRequested) {
                     this.gameScreen.onKeyPressed((byte)29);
                  } else {
                     this.gameScreen.onKeyPressed((byte)29);
                     this.gameScreen.state = GameScreen.STATE_MAIN_MENU;
                  }
               } else {
                  this.exitGame();
               }
            } else {
               this.gameScreen.onKeyPressed((byte)29);
               this.gameScreen.state = GameScreen.STATE_MAIN_MENU;
            }
         } else if(this.levelScreen != null && this.screenState == 1 && this.levelScreen.board != null && !this.levelScreen.levelEnding) {
            if(Board.phase == 0 && !this.levelScreen.board.isMoving() && !this.levelScreen.board.isAnimating() && !this.levelScreen.board.isFinished()) {
               // With the panel open, a pending submit or quit is confirmed; otherwise the confirm
               // dialog is shown and the next press is ignored. With the panel closed, the key
               // only requests a pause.
               if(this.levelScreen.panelOpen) {
                  if(this.levelScreen.submitPending) {
                     this.levelScreen.submitScore();
                     System.out.println("oIngame.submitScoreConfirmation:  " + this.levelScreen.submitPending);
                  } else if(this.levelScreen.quitPending) {
                     this.levelScreen.confirmQuit();
                     System.out.println("oIngame.quitConfirmation:  " + this.levelScreen.quitPending);
                  } else {
                     this.levelScreen.showConfirm();
                     this.ignoreTouch = true;
                  }
               } else {
                  Puzzle.pauseRequested = true;
               }
            }
         }

         inputBusy = false;
      }

      // Repeats every tick until gameScreen exists. If screenState is still 0 at that moment,
      // needsInit is cleared anyway and the screen and level setup inside is skipped.
      if(this.needsInit) {
         if(this.screenState != 0 && this.gameScreen != null) {
            for(int i = 0; i < 10; ++i) {
               this.gameScreen.init();
            }

            this.gameScreen.initScreens();
            this.setLanguage(9216);
            this.levelScreen = new Puzzle(this, 5133);
         }

         if(this.gameScreen != null) {
            this.needsInit = false;
         }
      }

      // Step 0 reads the pause row into subState, steps 1 and 2 wait, and step 3 applies the
      // choice through handlePauseSelect and ends the cycle.
      if(this.levelTouched && this.screenState == 1 && this.gameScreen != null && this.levelScreen != null) {
         if(this.phaseIndex == 3) {
            if(this.levelScreen.panelOpen) {
               this.handlePauseSelect();
            }

            this.levelTouched = false;
         } else if(this.phaseIndex == 0) {
            // As in handlePauseSelect, a press that hits no row leaves pauseRow at -1.
            this.pauseRow = -1;
            if(this.levelScreen.panelOpen) {
               this.detectPauseRow();
            }

            // Rows 0..3 map to subStates 40..43, and any other pauseRow leaves subState as it
            // was.
            switch(this.pauseRow) {
            case 0:
               this.gameScreen.subState = 40;
               break;
            case 1:
               this.gameScreen.subState = 41;
               break;
            case 2:
               this.gameScreen.subState = 42;
               break;
            case 3:
               this.gameScreen.subState = 43;
            }

            this.selectedSpeed = this.gameScreen.subState;
         }

         // Wraps 3 back to 0, so each level press takes four ticks to process.
         if(this.phaseIndex < 3) {
            ++this.phaseIndex;
         } else {
            this.phaseIndex = 0;
         }
      }

      // The menu pick happens on the first tick and the key on the third, which leaves gameScreen
      // two updates in between. touchIndex is reset to -1 when the sequence ends.
      if(this.pendingTouch && this.gameScreen != null) {
         if(this.pendingPhase == 0) {
            if(this.gameScreen.state == GameScreen.STATE_MAIN_MENU) {
               this.gameScreen.pickMenuItem();
            } else if(this.gameScreen.state == GameScreen.STATE_LANGUAGE_MENU) {
               this.gameScreen.pickLanguage();
            }
         }

         ++this.pendingPhase;
         if(this.pendingPhase == 3) {
            if(this.screenState == 0) {
               this.gameScreen.onKeyPressed((byte)this.pendingAction);
            }

            this.touchQueued = false;
            this.pendingPhase = 0;
            this.pendingTouch = false;
            this.gameScreen.touchIndex = -1;
         }
      }

      // The screen update runs only after all input handling for the tick.
      this.update();
      // Board.animFrame cycles 0..5 only while a board exists and the panel is closed, so opening
      // the panel freezes it.
      if(this.levelScreen != null && this.levelScreen.board != null && !this.levelScreen.panelOpen) {
         ++Board.animFrame;
         if(Board.animFrame >= 6) {
            Board.animFrame = 0;
         }
      }

      // inPlayState is true exactly when gameScreen is on the main menu.
      if(this.gameScreen != null) {
         if(this.gameScreen.state == GameScreen.STATE_MAIN_MENU) {
            this.inPlayState = true;
         } else {
            this.inPlayState = false;
         }
      }

      // The board ticks only when no press is in its four-tick cycle and the panel is closed, so
      // the board holds still while a press is processed.
      if(this.levelScreen != null && this.levelScreen.board != null && !this.levelTouched) {
         if(!this.levelScreen.panelOpen) {
            this.levelScreen.board.tick();
         }
      }

      // lastTouchX/Y are not cleared on release, so after a press in either bottom corner this
      // sets subState to -100 on every tick until a press lands elsewhere.
      if(this.isInBottomRight(this.lastTouchX, this.lastTouchY) || this.isInBottomLeft(this.lastTouchX, this.lastTouchY)) {
         this.gameScreen.subState = -100;
      }

   }

   /**
    * Resets the background ids to their defaults each tick before the active screen updates, so
    * the menu background applies only on ticks when gameScreen is in level select.
    */
   private void update() {
      Puzzle.backgroundId = Puzzle.defaultBackgroundId;
      Puzzle.backgroundAlt = Puzzle.defaultBackgroundAlt;
      if(this.screenState == 0) {
         this.gameScreen.update(0);
         if(this.gameScreen.state == GameScreen.STATE_LEVEL_SELECT) {
            Puzzle.backgroundId = Puzzle.menuBackgroundId;
            Puzzle.backgroundAlt = Puzzle.menuBackgroundAlt;
         }
      } else if(this.screenState == 1) {
         this.levelScreen.update();
      }

      // Active effects advance. An idle effect restarts only on a tick when Dice.roll(500) returns
      // 99.
      if(this.effects != null) {
         for(int i = 0; i < this.effects.length; ++i) {
            if(this.effects[i].isActive()) {
               this.effects[i].update();
            } else if(Dice.roll(500) == 99) {
               this.effects[i].restart();
            }
         }
      }

   }

   private void renderGame(Graphics g) {
      // The offset flips sign on odd steps, e.g. shakeFrames 10 gives +6 at step 4 and -5 at
      // step 5.
      if(Board.shaking) {
         // The shake axis follows the drawing path: y when drawing straight to g, x when drawing
         // rotated through backImage.
         if(WIDTH == this.getWidth() || HEIGHT == this.getHeight()) {
            if(Board.shakeStep % 2 == 0) {
               g.translate(0, Board.shakeFrames - Board.shakeStep);
            } else {
               g.translate(0, (Board.shakeFrames - Board.shakeStep) * -1);
            }
         } else if(Board.shakeStep % 2 == 0) {
            g.translate(Board.shakeFrames - Board.shakeStep, 0);
         } else {
            g.translate((Board.shakeFrames - Board.shakeStep) * -1, 0);
         }
      }

      try {
         // renderFlag stays true after a direct draw and drops to false only after a rotated blit.
         this.renderFlag = true;
         this.renderWidth = this.getWidth();
         if(this.gameScreen != null) {
            this.gameScreen.hasOverlay = false;
         }

         if(this.clearBackground) {
            g.setColor(0);
            g.fillRect(0, 0, WIDTH, HEIGHT);
         }

         // Either matching dimension is enough to draw straight to g; for example, a 480x854
         // canvas still takes the direct path.
         if(WIDTH == this.getWidth() || HEIGHT == this.getHeight()) {
            if(this.screenState == 0) {
               this.gameScreen.paintState(g);
            } else if(this.screenState == 1) {
               this.levelScreen.draw(g);
            }
         } else {
            // draw off-screen, then blit rotated onto the real canvas
            if(this.screenState == 0) {
               this.gameScreen.paintState(this.backGraphics);
            } else if(this.screenState == 1) {
               this.levelScreen.draw(this.backGraphics);
            }

            // The anchor argument is ANCHOR_TOP_LEFT (20), so changing that field also changes
            // this blit.
            g.drawRegion(this.backImage, 0, 0, WIDTH, HEIGHT, 5, 0, 0, this.ANCHOR_TOP_LEFT);
            this.renderFlag = false;
         }
      } catch (Exception e) {
         // A failure in either screen's draw is printed and the frame continues, so the
         // message-box and flash steps below still run.
         e.printStackTrace();
      }

      // Outside help and about, this arms pendingRelease at phase 0 and fires it once when the
      // phase moves on. Inside help and about, it fires only if already armed and gameScreen has a
      // message box.
      if(this.gameScreen.state != GameScreen.STATE_HELP && this.gameScreen.state != GameScreen.STATE_ABOUT) {
         if(Board.phase != 0) {
            if(this.pendingRelease) {
               MessageBox.showing = true;
               MessageBox.dismissed = false;
               this.pendingRelease = false;
            }
         } else {
            this.pendingRelease = true;
         }
      } else if(this.pendingRelease && this.gameScreen != null && this.gameScreen.messageBox != null) {
         MessageBox.showing = true;
         MessageBox.dismissed = false;
         this.pendingRelease = false;
      }

      // The flash fill covers 640x640 whatever WIDTH and HEIGHT are, and lasts as many paints as
      // flashFrames holds.
      if(this.flashFrames != 0) {
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, 640, 640);
         --this.flashFrames;
      }

   }

   /**
    * Routes a press that is already in game coordinates. In a level, presses on the corner
    * controls, during a pause or with the panel open go to control handling, and the rest go to
    * the board. Outside a level, presses become pendingAction codes that updateGame delivers
    * later.
    */
   public void handleTouchPress(int x, int y) {
      this.pressX = x;
      this.pressY = y;
      this.levelTouched = true;
      if(this.levelScreen != null && this.levelScreen.board != null) {
         // While Board.phase is above 0 and slideX is positive, the press is dropped after
         // pressX/Y and levelTouched are recorded.
         if(Board.phase > 0 && this.levelScreen.slideX > 0) {
            System.out.println("oIngame.currentX:  " + this.levelScreen.slideX);
            return;
         }
      }

      if(this.screenState == 1 && this.levelScreen != null && this.levelScreen.board != null) {
         boolean inButton = false;
         if(this.isInBottomLeft(x, y) || this.isInBottomRight(x, y) || this.isInLeftZone(x, y) || this.isInTopRight(x, y)) {
            inButton = true;
         }

         if(inButton || Puzzle.pauseRequested || this.levelScreen.panelOpen) {
            // Acts only when no pause is requested or a quit or submit is pending. At phase 0 it
            // sends action 27 to the level. At later phases each press shows message phase + 47
            // and advances Board.phase: a press at phase 3 shows 50, moves to 4 and finishes the
            // board.
            if(this.isInBottomLeft(x, y) && (!Puzzle.pauseRequested || this.levelScreen.quitPending || this.levelScreen.submitPending)) {
               this.activeButton = 4;
               if(Board.phase == 0) {
                  this.levelScreen.triggerTouchAction((byte)27);
               } else {
                  this.gameScreen.prepareTransition();
                  // The text width is WIDTH minus twice shadowOffset; for example, 480 - 2*10
                  // gives 460.
                  this.gameScreen.messageBox.showText(Board.phase + 47, WIDTH - (this.gameScreen.shadowOffset << 1), this.gameScreen.slideSteps);
                  ++Board.phase;
                  if(Board.phase > 3) {
                     this.levelScreen.board.finish();
                  }
               }
            } else if(this.isInBottomRight(x, y)) {
               this.activeButton = 5;
               if(Board.phase == 0) {
                  this.levelScreen.triggerTouchAction((byte)29);
               } else {
                  this.gameScreen.prepareTransition();
                  this.gameScreen.messageBox.showText(Board.phase + 47, WIDTH - (this.gameScreen.shadowOffset << 1), this.gameScreen.slideSteps);
                  ++Board.phase;
                  if(Board.phase > 3) {
                     this.levelScreen.board.finish();
                  }
               }
            } else if((Puzzle.pauseRequested || Board.locked) && this.isInMiddleZone(x, y)) {
               this.activeButton = 2;
               this.levelScreen.triggerTouchAction((byte)1);
            } else if((Puzzle.pauseRequested || Board.locked) && this.isInRightZone(x, y)) {
               this.activeButton = 3;
               this.levelScreen.triggerTouchAction((byte)6);
            } else if(this.isInLeftZone(x, y)) {
               this.activeButton = 0;
               this.levelScreen.triggerTouchAction((byte)2);
            } else if(this.isInTopRight(x, y)) {
               this.activeButton = 1;
               this.levelScreen.triggerTouchAction((byte)5);
            } else if(this.levelScreen != null && !Puzzle.pauseRequested && !this.ignoreTouch) {
               this.activeButton = 6;
            }
         } else {
            if(!this.ignoreTouch) {
               this.levelScreen.board.handleTouch(x, y);
            }

            // For level 5182 with its hint shown, a board press also fires action 21.
            if(this.levelScreen.levelId == 5182 && this.levelScreen.hintShown) {
               this.levelScreen.triggerAction((byte)21);
            }
         }
      } else {
         // Any press outside the level screen clears the level screen's panelOpen.
         if(this.levelScreen != null) {
            // Every press outside a level clears panelOpen on levelScreen.
            this.levelScreen.panelOpen = false;
         }

         // On the title screen this enters the hub and queues no key. On the main or language menu
         // it queues nothing and sets subState to -100. Elsewhere it queues key 27.
         if(this.isInBottomLeft(x, y)) {
            if(this.gameScreen != null) {
               if(this.gameScreen.state == GameScreen.STATE_TITLE) {
                  this.gameScreen.enterHub();
                  this.pendingAction = -100;
               } else if(this.gameScreen.state == GameScreen.STATE_MAIN_MENU || this.gameScreen.state == GameScreen.STATE_LANGUAGE_MENU) {
                  this.pendingAction = -100;
                  this.gameScreen.subState = -100;
               } else {
                  this.activeButton = 4;
                  this.pendingAction = 27;
               }
            }
         } else if(this.isInBottomRight(x, y)) {
            if(this.gameScreen != null) {
               if(this.gameScreen.state == GameScreen.STATE_TITLE) {
                  this.gameScreen.enterHub();
                  this.pendingAction = -100;
                  this.gameScreen.subState = -100;
               } else {
                  this.activeButton = 5;
                  this.pendingAction = 29;
               }
            }
         } else if(this.isInMiddleZone(x, y)) {
            this.activeButton = 2;
            this.pendingAction = 1;
         } else if(this.isInRightZone(x, y)) {
            this.activeButton = 3;
            this.pendingAction = 6;
         } else if(this.gameScreen.state == GameScreen.STATE_LEVEL_SELECT && this.isInLeftZone(x, y)) {
            this.activeButton = 0;
            this.pendingAction = 2;
         } else if(this.gameScreen.state == GameScreen.STATE_LEVEL_SELECT && this.isInTopRight(x, y)) {
            this.activeButton = 1;
            this.pendingAction = 5;
         } else if(this.gameScreen.state == GameScreen.STATE_ENTER_NAME && this.gameScreen.nameEntry != null) {
            this.gameScreen.nameEntry.handleTouch(x, y);
         } else {
            this.pendingAction = 8;
         }
      }

      // Clearing here limits ignoreTouch to a single press.
      this.ignoreTouch = false;
   }

   /**
    * Edges are inclusive, so the box spans w+1 by h+1 points; for example, left 10 and w 5 accept
    * x from 10 through 15.
    */
   public boolean isInRect(int x, int y, int left, int top, int w, int h) {
      return x >= left && x <= left + w && y >= top && y <= top + h;
   }

   /**
    * Handles each lifecycle code before passing it to the base class. 0 sets up the buffer,
    * properties, effects and menu screen; 1 pauses an idle level and silences sound; 2 restores
    * the saved subState. 5 replays music or sets soundOn, 3 stops sound, and 4 starts a white
    * flash.
    */
   @Override
   public void onStateChange(int state) {
      if(state == 0) {
         // The back buffer is created once and reused on later state-0 calls, but the three
         // effects are rebuilt every time.
         if(this.backImage == null) {
            this.backImage = ByteBlock.createImage(WIDTH, HEIGHT);
            this.backGraphics = this.backImage.getGraphics();
         }

         this.loadMidletProperties();
         this.effects = new Effect[3];

         for(int i = 0; i < 3; ++i) {
            this.effects[i] = new Effect();
         }

         this.tutorialShown = false;
         this.buttonsPressed = false;
         this.setTickRate(100);
         this.setRepeatRate(40);
         // gameScreen is created only when screenState is 0, and the deferred setup in updateGame
         // waits for it.
         if(this.screenState == 0) {
            this.gameScreen = new GameScreen(this);
         }

         this.setActive(true);
         this.flashFrames = 0;
      } else if(state == 1) {
         if(this.screenState == 1) {
            // A pending board reset is cleared, and the board's current animating flag is saved
            // into wasAnimating.
            if(this.levelScreen != null && this.levelScreen.board != null && this.levelScreen.board.resetPending) {
               this.levelScreen.board.resetPending = false;
               this.levelScreen.board.wasAnimating = this.levelScreen.board.animating;
            }

            // Auto-pauses only when the board is fully idle at phase 0 and no pause or lock is
            // active. It stops sound, requests a pause, sets exitCode to -221 and selects subState
            // 40.
            if(this.levelScreen != null && this.levelScreen.board != null && this.gameScreen != null && !this.levelScreen.board.isAnimating() && !this.levelScreen.board.isFinished() && Board.phase == 0 && !this.levelScreen.board.isMoving() && !Puzzle.pauseRequested && !Board.locked) {
               this.stopSound();
               Puzzle.pauseRequested = true;
               this.levelScreen.exitCode = -221;
               this.levelScreen.game.gameScreen.subState = 40;
            }
         }
         // lastTickMillis is stamped on every state-1 call, whether or not a level is showing.
         this.lastTickMillis = System.currentTimeMillis();
         if(this.soundPlayer != null) {
            this.soundPlayer.stop(-1);
            this.soundPlayer.setEnabled(false);
         }
      } else if(state == 2) {
         this.gameScreen.subState = this.lastLevelState;
      } else if(state == 5) {
         if(this.screenState == 0 && (this.gameScreen.state == GameScreen.STATE_INIT || this.gameScreen.state == GameScreen.STATE_LOAD_PROGRESS)) {
            this.gameScreen.lastTime = System.currentTimeMillis();
         }

         if(this.screenState == 0 && this.gameScreen != null && this.gameScreen.state == GameScreen.STATE_MAIN_MENU) {
            if(this.soundOn) {
               System.out.println("inside play sound =========== " + this.screenState + "," + this.gameScreen.state);
               this.playSound(this.pendingSound);
            }
         } else if(this.screenState == 1 && this.levelScreen != null) {
            if(this.levelScreen.panelOpen) {
               this.soundOn = false;
            } else {
               this.soundOn = true;
            }
         }
      } else if(state == 3) {
         if(this.midlet != null && this.soundPlayer != null) {
            this.soundPlayer.stop(-1);
         }
      } else if(state == 4) {
         this.flashFrames = 5;
      }

      super.onStateChange(state);
   }

   /**
    * Id 9 plays without replacing pendingSound, so a later state 5 replays the earlier id. When
    * musicOn is false nothing plays, though pendingSound is still updated. stopSound runs first
    * and clears soundOn and the player's enabled flag, so both are set again before play.
    */
   public void playSound(int sound) {
      if(sound != 9) {
         this.pendingSound = sound;
      }

      if(this.musicOn) {
         this.stopSound();
         this.soundOn = true;
         this.soundPlayer.setEnabled(true);
         this.soundPlayer.play(0, sound);
      }

   }

   /**
    * Acts only while a pause is requested, and pauseRow is reset first so that a miss changes
    * nothing.
    */
   public void handlePauseSelect() {
      if(Puzzle.pauseRequested) {
         this.pauseRow = -1;
         this.detectPauseRow();
         if(this.pauseRow >= 0) {
            // Row 2 also switches gameScreen to help and screenState to 0, and row 3 sets
            // pauseFlag. After any hit, resetMenu is called if the panel is open.
            switch(this.pauseRow) {
            case 0:
               this.gameScreen.subState = 40;
               break;
            case 1:
               this.gameScreen.subState = 41;
               break;
            case 2:
               this.gameScreen.subState = 42;
               this.gameScreen.state = GameScreen.STATE_HELP;
               this.screenState = 0;
               break;
            case 3:
               this.gameScreen.subState = 43;
               this.gameScreen.pauseFlag = true;
            }

            this.selectedSpeed = this.gameScreen.subState;
            if(this.levelScreen.panelOpen) {
               this.levelScreen.resetMenu();
            }
         }
      }

   }

   /**
    * Reads the stored lastTouchX/Y, rejects points outside the grid, then tests each row i from
    * gridTop + i*(buttonSize+buttonGap) to buttonSize below that. With gridTop 100, size 40 and
    * gap 10, y 155 falls in row 1 (150..190) and y 145 in a gap.
    */
   public void detectPauseRow() {
      if(this.lastTouchY >= Puzzle.gridTop && this.lastTouchY <= Puzzle.gridTop + Puzzle.gridCount * (Puzzle.buttonSize + Puzzle.buttonGap) && this.lastTouchX >= Puzzle.gridLeft && this.lastTouchX <= Puzzle.gridRight) {
         byte index = 0;

         while(index < Puzzle.gridCount) {
            // Taps in a gap between rows match nothing and leave pauseRow as it was.
            if(this.lastTouchY >= Puzzle.gridTop + (Puzzle.buttonSize + Puzzle.buttonGap) * index && this.lastTouchY <= Puzzle.gridTop + (Puzzle.buttonSize + Puzzle.buttonGap) * index + Puzzle.buttonSize) {
               this.pauseRow = index;
               return;
            }

            ++index;
         }

      }
   }

   /**
    * Creates the player once, with argument 12 to match the twelve slots, but registers slots
    * 0..11 on every call. Slot 0 alone passes -1 instead of 1 as its third argument.
    */
   public void initSounds() {
      if(this.soundPlayer == null) {
         this.soundPlayer = new MidiSoundPlayer(this, 12);
      }

      this.soundPlayer.register(0, 8198, -1, 1);
      this.soundPlayer.register(1, 8192, 1, 1);
      this.soundPlayer.register(2, 8193, 1, 1);
      this.soundPlayer.register(3, 8194, 1, 1);
      this.soundPlayer.register(4, 8195, 1, 1);
      this.soundPlayer.register(5, 8196, 1, 1);
      this.soundPlayer.register(6, 8199, 1, 1);
      this.soundPlayer.register(7, 8201, 1, 1);
      this.soundPlayer.register(8, 8202, 1, 1);
      this.soundPlayer.register(9, 8200, 1, 1);
      this.soundPlayer.register(10, 8197, 1, 1);
      this.soundPlayer.register(11, 8203, 1, 1);
      this.soundPlayer.setEnabled(true);
   }

   /**
    * Needs soundPlayer, which exists only after initSounds has run. The player is stopped and shut
    * down before setState(3).
    */
   public void exitGame() {
      this.soundPlayer.stop(-1);
      this.soundPlayer.shutdown();
      System.gc();
      this.setState(3);
   }

   /**
    * latchKeys runs before any isKeyHeld check in the tick, and gameLoaded decides whether the
    * full update runs.
    */
   @Override
   public void onTick() {
      this.latchKeys();
      if(this.gameLoaded) {
         this.updateGame();
      } else if(this.isKeyHeld((byte)15)) {
         this.exitGame();
      }

   }

   /**
    * Needs soundPlayer, as exitGame does. It clears soundOn so that state 5 does not replay.
    */
   public void stopSound() {
      this.soundOn = false;
      this.soundPlayer.stop(-1);
      this.soundPlayer.setEnabled(false);
   }

   /**
    * From 0, presses give 30, 60 and 90, and a fourth clamps to 100 instead of 120; decreaseVolume
    * mirrors this down to 0.
    */
   public void increaseVolume() {
      this.volume += 30;
      if(this.volume > 100) {
         this.volume = 100;
      }

      this.soundPlayer.setChannelVolume(0, this.volume);
   }

   public void decreaseVolume() {
      this.volume -= 30;
      if(this.volume < 0) {
         this.volume = 0;
      }

      this.soundPlayer.setChannelVolume(0, this.volume);
   }

   /**
    * Ignores its size arguments and only advances frameCounter.
    */
   public void paintOverlay(Graphics g, int viewW, int viewH) {
      this.tickAnimation(g);
   }

   @Override
   public void onPointerPressed(int viewX, int viewY) {
      // map device coordinates to the landscape game coordinates
      int x = viewY;
      int y;
      // With a canvas that is not 480 wide, game x is the second argument and y is HEIGHT minus
      // the first, e.g. (100, 50) gives x 50, y 220; otherwise the two are x and y as they are.
      // The release and drag handlers repeat this mapping and must stay in step with it.
      if(this.getWidth() != WIDTH) {
         y = HEIGHT - viewX;
      } else {
         y = viewY;
         x = viewX;
      }

      // Stores the point and raises the flags that updateGame reads before routing the press, so
      // the phase cycle and the pending-touch sequence both begin on the next tick.
      this.touchX = x;
      this.touchY = y;
      this.touchQueued = true;
      this.lastTouchX = x;
      this.lastTouchY = y;
      this.levelTouched = true;
      this.pendingTouch = true;
      // gameScreen.touchActive is true only while the name entry screen takes the press.
      if(this.gameScreen != null) {
         if(this.gameScreen.state == GameScreen.STATE_ENTER_NAME) {
            this.gameScreen.touchActive = true;
         } else {
            this.gameScreen.touchActive = false;
         }
      }

      this.lastTouchX = x;
      this.lastTouchY = y;
      this.handleTouchPress(x, y);
      this.touchActive = true;
      // With a full 8-character name, a press in the bottom-right (x > 360, y > 260) or
      // bottom-left (0 < x < 120, y > 260) area clears rightSideActive, and any other press sets
      // it.
      if(this.gameScreen != null && this.gameScreen.nameEntry != null && this.gameScreen.state == GameScreen.STATE_ENTER_NAME && this.gameScreen.nameEntry.name.length() == 8) {
         if(x > 360 && y > 260) {
            this.rightSideActive = false;
         } else if(x > 0 && x < 120 && y > 260) {
            this.rightSideActive = false;
         } else {
            this.rightSideActive = true;
         }
      }

   }

   /**
    * Uses the same mapping as the press. In a level, a release off the controls with the panel
    * closed goes to board.handleRelease; otherwise the hit control's action goes through
    * triggerAction, pairing with the triggerTouchAction sent on press.
    */
   @Override
   protected void onPointerReleased(int viewX, int viewY) {
      int x = viewY;
      int y;
      if(this.getWidth() != WIDTH) {
         y = HEIGHT - viewX;
      } else {
         y = viewY;
         x = viewX;
      }

      this.dragX = x;
      this.touchActive = false;
      this.activeButton = this.NONE;
      if(this.screenState == 1 && this.levelScreen != null && this.levelScreen.board != null) {
         boolean inButton = false;
         if(this.isInBottomLeft(x, y) || this.isInBottomRight(x, y) || this.isInLeftZone(x, y) || this.isInTopRight(x, y)) {
            inButton = true;
         }

         if(!this.levelScreen.panelOpen && !inButton && this.levelScreen != null && this.levelScreen.board != null) {
            if(!this.ignoreTouch) {
               this.levelScreen.board.handleRelease(x, y);
            }
         } else if(this.isInBottomLeft(x, y) && (!Puzzle.pauseRequested || this.levelScreen.quitPending || this.levelScreen.submitPending)) {
            this.levelScreen.triggerAction((byte)27);
         } else if(this.isInBottomRight(x, y)) {
            this.levelScreen.triggerAction((byte)29);
         } else if((Puzzle.pauseRequested || Board.locked) && this.isInMiddleZone(x, y)) {
            this.levelScreen.triggerAction((byte)1);
         } else if((Puzzle.pauseRequested || Board.locked) && this.isInRightZone(x, y)) {
            this.levelScreen.triggerAction((byte)6);
         } else if(this.isInLeftZone(x, y)) {
            this.levelScreen.triggerAction((byte)2);
         } else if(this.isInTopRight(x, y)) {
            this.levelScreen.triggerAction((byte)5);
         } else if(!Puzzle.pauseRequested) {
            if(this.levelScreen.levelEnding) {
               this.levelScreen.triggerAction((byte)21);
            }

            if(this.levelScreen != null && this.levelScreen.board != null && !this.ignoreTouch) {
               this.levelScreen.board.handleRelease(x, y);
            }
         }
      } else if(this.gameScreen != null) {
         if(this.isInBottomLeft(x, y)) {
            if(this.gameScreen.state == GameScreen.STATE_MAIN_MENU || this.gameScreen.state == GameScreen.STATE_LANGUAGE_MENU) {
               this.gameScreen.subState = -100;
            }
         } else if(!this.isInBottomRight(x, y) && !this.isInMiddleZone(x, y) && !this.isInRightZone(x, y) && (this.gameScreen.state != GameScreen.STATE_LEVEL_SELECT || !this.isInLeftZone(x, y)) && (this.gameScreen.state != GameScreen.STATE_LEVEL_SELECT || !this.isInTopRight(x, y))) {
            if(this.gameScreen.state == GameScreen.STATE_ENTER_NAME && this.gameScreen.nameEntry != null) {
               this.gameScreen.nameEntry.onTouchEnd(x, y);
            }
         }
      }

   }

   /**
    * Scrolls the message box for subStates 15, 16 and 42, then forwards the drag to the board when
    * a level is running unpaused and the point is off the controls.
    */
   @Override
   protected void onPointerDragged(int viewX, int viewY) {
      int x = viewY;
      int y;
      if(this.getWidth() != WIDTH) {
         y = HEIGHT - viewX;
      } else {
         y = viewY;
         x = viewX;
      }

      this.activeButton = this.NONE;
      if(this.gameScreen != null && this.gameScreen.messageBox != null && (this.gameScreen.subState == 15 || this.gameScreen.subState == 16 || this.gameScreen.subState == 42)) {
         this.lastLevelState = this.gameScreen.subState;
         // dragging along the scroll bar strip scrolls the message box
         if(x > 390 && x < 430 && y > 0 && y < HEIGHT) {
            this.gameScreen.messageBox.scrolling = true;
            // The direction comes from the change since the last drag event: after dragY 100, y
            // 103 scrolls with false and y 97 with true, while a 1-pixel move does nothing.
            if(y - this.dragY > 1) {
               this.gameScreen.messageBox.scroll(false);
            }

            if(y - this.dragY < -1) {
               this.gameScreen.messageBox.scroll(true);
            }
         } else {
            this.gameScreen.messageBox.scrolling = false;
         }
      }

      // dragY is updated on every drag, even outside the strip, so the next change is measured
      // from here.
      this.dragY = y;
      this.dragX = x;
      if(this.levelScreen == null || !Puzzle.pauseRequested) {
         boolean inButton = false;
         if(this.levelScreen != null && this.levelScreen.board != null) {
            if(this.isInBottomLeft(x, y) || this.isInBottomRight(x, y) || this.isInLeftZone(x, y) || this.isInTopRight(x, y)) {
               inButton = true;
            }
         }

         if(this.levelScreen != null && this.levelScreen.board != null && !this.levelScreen.panelOpen && !inButton && this.screenState == 1 && !Puzzle.pauseRequested && !this.ignoreTouch) {
            this.levelScreen.board.handleTouch(x, y);
         }
      }

   }

   /**
    * Shows a fixed full-screen text message when gameLoaded is false, and otherwise delegates to
    * renderGame.
    */
   @Override
   public void paint(Graphics g) {
      if(!this.gameLoaded) {
         g.setColor(0);
         this.fillScreenRect(g, 0, 0, 480, 640);
         g.setColor(16777215);
         this.setFont(2);
         this.drawString(g, "Sorry! This build is meant ", CENTER_X, CENTER_Y - this.getFontHeight() * 2, this.ANCHOR_TOP_CENTER);
         this.drawString(g, "for G1 device.", CENTER_X, CENTER_Y - this.getFontHeight(), this.ANCHOR_TOP_CENTER);
         this.drawString(g, "Please download the", CENTER_X, CENTER_Y, this.ANCHOR_TOP_CENTER);
         this.drawString(g, "Droid build.", CENTER_X, CENTER_Y + this.getFontHeight(), this.ANCHOR_TOP_CENTER);
         this.drawString(g, "Press back key to exit", CENTER_X, CENTER_Y + this.getFontHeight() * 2, this.ANCHOR_TOP_CENTER);
      } else {
         this.renderGame(g);
      }

   }

   /**
    * Keeps frameCounter cycling 0..5.
    */
   public void tickAnimation(Graphics g) {
      ++this.frameCounter;
      if(this.frameCounter >= 6) {
         this.frameCounter = 0;
      }
   }

   static {
      CENTER_Y = 240;
      CENTER_X = 160;
      inputBusy = false;
   }

   /**
    * Sets the control constants 0..7, with NONE (7) as the idle activeButton, and marks unset
    * positions with -100. It ends with gameLoaded true, so onTick runs updateGame from the first
    * tick.
    */
   public Game(BloonsMIDlet midlet) {
      super(midlet);
      this.clearBackground = true;
      this.LEFT = 0;
      this.RIGHT = 1;
      this.BUTTON_UP = 2;
      this.BUTTON_DOWN = 3;
      this.BUTTON_CENTER = 4;
      this.BUTTON_LEFT = 5;
      this.BUTTON_RIGHT = 6;
      this.NONE = 7;
      this.activeButton = this.NONE;
      this.soundEnabled = false;
      this.pendingAction = 0;
      this.touchActive = false;
      this.paused = false;
      this.MODE_ONE = 1;
      this.MODE_TWO = 2;
      this.MODE_THREE = 3;
      this.speedIndex = 1;
      this.debugFlag = false;
      this.SOUND_MUTE = 0;
      this.SOUND_ON = 1;
      this.SOUND_LOOP = 2;
      this.menuIndex = 0;
      this.renderWidth = 0;
      this.renderFlag = true;
      this.lastSoundTime = 0L;
      this.MAX_LIVES = 3;
      this.frameCounter = 0;
      this.lastTickMillis = 0L;
      this.needsInit = true;
      this.pendingTouch = false;
      this.pendingPhase = 0;
      this.phaseIndex = 0;
      this.selectedSpeed = -100;
      this.pendingSpeed = 0;
      this.MAX_TOUCHES = 3;
      this.gameLoaded = false;
      this.pendingRelease = false;
      this.menuOpen = false;
      this.helpOpen = false;
      this.levelTouched = false;
      this.inPlayState = false;
      this.touchQueued = false;
      this.rightSideActive = false;
      this.pauseRow = -1;
      this.dragX = -100;
      this.dragY = -100;
      this.lastLevelState = -100;
      this.ignoreTouch = false;
      this.pressX = -100;
      this.pressY = -100;
      this.flagF = false;
      this.scoreOffset = 0;
      this.buttonX1 = 270;
      this.buttonY1 = 100;
      this.buttonW1 = 50;
      this.buttonX2 = 380;
      this.buttonY2 = 270;
      this.buttonW2 = 100;
      this.buttonH2 = 50;
      this.buttonBase = 0;
      this.buttonX3 = 270;
      this.buttonY3 = 50;
      this.buttonOffX = -50;
      this.buttonX4 = 380;
      this.buttonOffY = -110;
      this.buttonY4 = 50;
      this.buttonOffset = -50;
      this.shownOnce = false;
      this.midlet = midlet;
      this.setRunning(true);
      this.mainMidlet = midlet;
      this.menuIndex = 0;
      this.paused = true;
      this.gameLoaded = true;
   }
}
