/*
 * Runs the level-choice screen: a key-driven cursor that walks a gridCols by gridRows grid down
 * each column, plus a touch grid of 5 rows by 10 cells that can start a level. A touch only
 * records the hovered cell in hoverRow and hoverCol. draw then highlights that cell and counts its
 * own calls in pressFrames, and on the tenth call it loads the matching Puzzle if that level is
 * unlocked. The static unlockedLevels caps both which cells draw shows and which can start. The
 * static layout fields are shared by the touch tests in handleInput and the drawing in draw.
 */
package unnamed;

public class LevelSelect {

  /**
   * Number of unlocked levels. Cell n, counted row by row, can be chosen only while n <
   * unlockedLevels.
   */
  public static int unlockedLevels = 1;
  /**
   * Left edge of touch column x is gridX + (cellWidth + padX) * x, so column 2 spans 45 + 41 * 2 =
   * 127 to 157.
   */
  public static int gridX = 45;
  /**
   * Likewise the top of row y is gridY + (cellHeight + padY) * y, so row 1 spans 70 to 100.
   */
  public static int gridY = 30;
  public static int cellWidth = 30;
  public static int cellHeight = 30;
  public static int padX = 11;
  public static int padY = 10;

  private Sprite cursorSprite;
  private int originX;
  private int originY;
  private byte cellGap = 2;
  /**
   * Cursor grid size; the last column only ever holds row 0, because every move into it below row
   * 0 snaps back there.
   */
  private int gridCols = 8;
  private int gridRows = 7;
  private int cursorRow = 0;
  private int cursorCol = 0;
  private Sprite[] sprites;
  private Sprite[] numberSprites;
  private boolean blinkOn = false;
  private long lastBlinkMillis;
  private int blinkDelay = 200;
  /**
   * True while the cursor is on an extra end position outside the grid; left, up and right each
   * leave it to a fixed cell.
   */
  public boolean atEnd = false;
  public boolean marked = false;
  byte pressFrames = 0;
  /**
   * Touched cell, or -1 for none; 5,5 stands for the mark area, which lies outside the 5 by 10
   * range that draw acts on.
   */
  int hoverCol, hoverRow;
  private Game game;

  public LevelSelect(Game game) {
    hoverRow = -1;
    hoverCol = -1;
    this.game = game;
    init();
    reset();
  }

  private void init() {
    sprites = ResourceLoader.loadSprites( 4098 );
    numberSprites = ResourceLoader.loadSprites( 1026 );
    cursorSprite = sprites[ 4 ].copyWithFlags( 160 );
    // Centres gridRows sprite widths plus the gaps between them, where >> 1 halves the leftover
    // space.
    originX = ( Game.WIDTH
                - ( sprites[ 0 ].getWidthFor( 0 ) * gridRows + ( ( gridRows - 1 ) * cellGap ) ) )
              >> 1;
    originY = ( Game.HEIGHT
                - ( sprites[ 0 ].getHeightFor( 0 ) * gridCols + ( ( gridCols - 1 ) * cellGap ) ) )
              >> 1;
    ResourceLoader.cleanup();
    lastBlinkMillis = System.currentTimeMillis();
    blinkOn = true;
  }

  public void handleInput( final int key ) {
    switch( key ) {
      case 1:
      case 18:
        // Left: the end position goes to column gridCols - 2 of the last row, column 0 of the last
        // row goes onto the end position, and column 0 of a middle row skips the last column,
        // which has only row 0.
        if( atEnd ) {
          cursorCol = gridCols - 2;
          cursorRow = gridRows - 1;
          atEnd = false;
        } else if( cursorCol == 0 && cursorRow == gridRows - 1 ) {
          atEnd = true;
        } else if( cursorCol == 0 && cursorRow > 0 && cursorRow < gridRows - 1 ) {
          cursorCol = gridCols - 2;
        } else {
          cursorCol--;
          if( cursorCol < 0 ) {
            cursorCol = gridCols - 1;
          }
        }
        break;
      case 2:
      case 20:
        // Up: the end position returns to row 0 of the last column; above row 0 the cursor moves
        // to the last row of the previous column, or stays put in column 0.
        if( atEnd ) {
          cursorRow = 0;
          cursorCol = gridCols - 1;
          atEnd = false;
        } else {
          cursorRow--;
          if( cursorRow < 0 ) {
            if( cursorCol > 0 ) {
              cursorRow = gridRows - 1;
              cursorCol--;
            } else {
              cursorRow = 0;
            }
          }
        }
        break;
      case 5:
      case 22:
        advanceCursor();
        break;
      case 6:
      case 24:
        // Right mirrors left: the end position leads to column 0 of the last row, and column
        // gridCols - 2 of the last row leads onto the end position.
        if( atEnd ) {
          cursorCol = 0;
          cursorRow = gridRows - 1;
          atEnd = false;
        } else if( cursorCol == gridCols - 2 && cursorRow == gridRows - 1 ) {
          atEnd = true;
        } else {
          cursorCol++;
          if( cursorCol > gridCols - 1 ) {
            cursorCol = 0;
          }
          if( cursorCol == gridCols - 1 && cursorRow > 0 ) {
            cursorRow = 0;
          }
        }
        break;
      case 8: {
        // Touch: either the mark toggle or one of the level cells
        hoverRow = -1;
        hoverCol = -1;
        boolean markTouched = false;
        // Mark area: cell (5, 5), moved down 6 pixels and widened by 10 at each side and 5 above
        // and below, so x 240 to 285 and y 231 to 271 with the defaults.
        if( game.pressX >= gridX + ( cellWidth + padX ) * 5 - 10
            && game.pressX <= gridX + ( cellWidth + padX ) * 5 + cellWidth + 10
            && game.pressY >= gridY + 6 + ( cellHeight + padY ) * 5 - 5
            && game.pressY <= gridY + 6 + ( cellHeight + padY ) * 5 + cellHeight + 5 )
        {
          hoverRow = 5;
          hoverCol = 5;
          markTouched = true;
          marked = !marked;
        }
        if( markTouched == false ) {
          for( int y = 0; y < 5; y++ ) {
            // The padding keeps cells apart, so at most one cell matches; break leaves only the
            // inner loop.
            for( byte x = 0; x < 10; x++ ) {
              if( game.pressX >= gridX + ( cellWidth + padX ) * x
                  && game.pressX <= gridX + ( cellWidth + padX ) * x + cellWidth
                  && game.pressY >= gridY + ( cellHeight + padY ) * y
                  && game.pressY <= gridY + ( cellHeight + padY ) * y + cellHeight )
              {
                hoverRow = y;
                hoverCol = x;
                if( game.levelScreen != null ) {
                  game.levelScreen.active = false;
                }
                game.ignoreTouch = false;
                break;
              }
            }
          }
        }
      }
        break;
    }
  }

  public int drawHeader( final Graphics g, final int x ) {
    // Draws the sprite 16 sprite widths right of x at the screen bottom and returns the x just
    // past it: a width of 10 with x 0 gives 160 and returns 170.
    int rightX = ( sprites[ 5 ].getWidthFor( 0 ) << 4 ) + x;
    if( !game.gameScreen.levelSelect.marked ) {
      sprites[ 5 ].draw( g, rightX, Game.HEIGHT - sprites[ 5 ].getHeightFor( 0 ), 0 );
    }
    return rightX + sprites[ 5 ].getWidthFor( 0 );
  }

  void reset() {
    int skipNum = 0;
    cursorRow = 0;
    cursorCol = 0;
    // Moves the cursor to the slot of the last unlocked level; unlockedLevels 1 leaves it at the
    // origin.
    while( skipNum < unlockedLevels - 1 ) {
      advanceCursor();
      skipNum++;
    }
  }

  /**
   * Steps down a row; past the last row it moves to row 0 of the next column, so with 7 rows row 6
   * of column 0 becomes row 0 of column 1, or stays on the last row in the last column. Any step
   * landing in the last column below row 0 snaps to row 0 and sets atEnd.
   */
  public void advanceCursor() {
    cursorRow++;
    if( cursorRow > gridRows - 1 ) {
      if( cursorCol < gridCols - 1 ) {
        cursorCol++;
        cursorRow = 0;
      } else {
        cursorRow = gridRows - 1;
      }
    }
    if( cursorCol == gridCols - 1 && cursorRow > 0 ) {
      cursorRow = 0;
      atEnd = true;
    }
  }

  public void draw( final Graphics g ) {
    if( Puzzle.solved )
    {
      return;
    }
    game.gameScreen.paintBackground( g, game.gameScreen.backBuffer );
    game.gameScreen.paintWaves( g );
    game.gameScreen.drawCenteredText( g, 35, Game.CENTER_Y, 10 );
    game.setFont( game.gameScreen.fonts );
    // Sprite 50 fills cell 0 for level 1, and each later level n draws numberSprites[n - 2], so
    // level 2 in column 1 draws sprite 0 at (86, 30).
    numberSprites[ 50 ].draw( g, gridX, gridY, 0 );
    int level = 0;
    for( byte y = 0; y < 5; y++ ) {
      for( byte x = 0; x < 10; x++ ) {
        // Stops once all unlocked cells are drawn; the outer loop keeps running but draws nothing
        // more.
        if( level > unlockedLevels - 1 ) {
          break;
        }
        level++;
        if( level > 1 ) {
          numberSprites[ level - 2 ].draw( g,
                                           gridX + ( cellWidth + padX ) * x,
                                           gridY + ( cellHeight + padY ) * y,
                                           0 );
        }
      }
    }
    if( marked ) {
      numberSprites[ 49 ].draw( g,
                                gridX + ( cellWidth + padX ) * 5,
                                gridY + ( cellHeight + padY ) * 5,
                                0 );
      g.setColor( 0, 255, 0 );
      g.drawRect( gridX + ( cellWidth + padX ) * 5,
                  gridY + 6 + ( cellHeight + padY ) * 5,
                  cellWidth,
                  cellHeight );
    }
    game.setFont( game.gameScreen.fonts );
    // Both branches draw texts 50 and 51 at y 240, with text 50 ending at x 370 for the de_DE
    // locale and at 332 otherwise.
    if( game.midlet.locale.equals( "de_DE" ) ) {
      game.drawString( g,
                     game.getText( 50 ) + " " + game.getText( 51 ),
                     370 - game.stringWidth( game.getText( 50 ) ),
                     240,
                     game.ANCHOR_TOP_LEFT );
    } else {
      game.drawString( g,
                     game.getText( 50 ) + " " + game.getText( 51 ),
                     332 - game.stringWidth( game.getText( 50 ) ),
                     240,
                     game.ANCHOR_TOP_LEFT );
    }
    game.gameScreen.drawOptionPair( g, 5, 7 );
    game.gameScreen.paintButtons( g );
    game.gameScreen.paintHud( g );
    // With no hovered cell in the 5 by 10 range, the mark's 5,5 included, both the highlight and
    // the level start are skipped.
    if( hoverCol < 0 || hoverCol >= 10 || hoverRow < 0 || hoverRow >= 5 ) {
      return;
    }
    pressFrames++;
    g.setColor( 255, 0, 0 );
    for( int y = 0; y < 5; y++ ) {
      for( int x = 0; x < 10; x++ ) {
        if( hoverCol == x && hoverRow == y ) {
          g.drawRect( gridX + ( cellWidth + padX ) * x,
                      gridY + ( cellHeight + padY ) * y,
                      cellWidth,
                      cellHeight );
        }
      }
    }
    // Example: row 1, column 3 is level 5133 + 13, which starts only when unlockedLevels is at
    // least 14.
    int chosen = 5133 + hoverCol + hoverRow * 10;
    // The level starts after the highlight has been shown for 10 frames
    if( pressFrames == 10 ) {
      if( hoverCol >= 0 && hoverCol < 10 && hoverRow >= 0 && hoverRow < 5 ) {
        if( chosen < unlockedLevels + 5133 ) {
          game.screenState = 1;
          if( game.levelScreen == null ) {
            game.levelScreen = new Puzzle( game, chosen );
          } else {
            game.levelScreen.load( chosen );
          }
        }
      }
      // A press is used only once: the count and the hover reset whether or not a level started.
      pressFrames = 0;
      hoverCol = -1;
      hoverRow = -1;
    }
  }

  public void update() {
    final long current = System.currentTimeMillis();
    // Flips blinkOn once more than blinkDelay milliseconds (200 by default) have passed since the
    // last flip.
    if( current - lastBlinkMillis > blinkDelay ) {
      if( blinkOn ) {
        blinkOn = false;
      } else {
        blinkOn = true;
      }
      lastBlinkMillis = current;
    }
  }

}
