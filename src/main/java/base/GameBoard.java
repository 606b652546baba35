/*
 * Holds an 8x8 tile-sliding puzzle with an optional 2x2 piece and draws it each frame on a MIDP
 * Graphics. Input moves a cursor; fire selects a row band and a column band, and a direction
 * slides them with wraparound. commitMove keeps a shift only if markMatches finds a group, and
 * otherwise restores the board so it slides back. handleInput then runs updateState, a phase
 * machine of clear, collapse, refill and cascade check that only advances once no cell is locked.
 * render plays the effects that unlock those cells, so the two calls must alternate. Timers add
 * marks and hints, and takeEvents hands pending event codes to the caller.
 */
package base;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Board model and renderer for an 8x8 tile puzzle with one optional 2x2 piece; cells, marks,
 * cleared, savedCells and lockedCells are all indexed [x][y].
 */
public class GameBoard {
   private static final byte TILE_0 = 0;
   private static final byte ANIM_TILES = 1;
   private static final byte ANIM_PIECE = 2;
   private static final byte ANIM_PIECE_CURSOR = 3;
   private static final byte ANIM_CLEAR = 4;
   /**
    * Animation indexes passed to the scene's drawAnimation. ANIM_ARROW is a base: render adds
    * pendingMove (0-3) to it to pick one of four arrow animations.
    */
   private static final byte ANIM_ARROW = 5;
   private static final byte ANIM_HINT = 10;
   private static final byte ANIM_MARK = 11;
   private static final byte ANIM_BANNER = 12;
   /**
    * These codes serve both as setEvent values and as spawnEffect types (effects[i][5]). As
    * effects: 0 is a clear burst, 1 and 6 a falling tile (6 with its mark), 2 a refilled tile, 3
    * the piece falling, 4 a tile slid down under the piece, and 5 a new piece dropping in.
    */
   private static final byte EVENT_LAND = 0;
   private static final byte EVENT_MOVE = 1;
   private static final byte EVENT_DROP = 2;
   private static final byte EVENT_CLEAR = 3;
   private static final byte EVENT_SLIDE = 4;
   private static final byte EVENT_FLASH = 5;
   private static final byte EVENT_SHIFT = 6;
   /**
    * Indexes into canvas.texts for the banner messages.
    */
   private static final byte TEXT_NO_MOVES = 24;
   private static final byte TEXT_WON = 27;
   private static final byte TEXT_BEFORE_TIME = 13;
   private static final byte TEXT_LEVEL = 31;
   public static final byte TEXT_COMPLETE = 32;
   private static final byte FIRST_TILE_ROW = 10;
   private static final byte FIRST_TILE_COL = 2;
   /**
    * stackPiece leaves the piece alone once its top row is past this. At row 6 its lower half
    * already sits on the last row, 7.
    */
   private static final byte LAST_TILE_ROW = 5;
   private static final byte STATE_PLAY = 0;
   private static final byte STATE_WON = 1;
   private static final byte STATE_INTRO = 2;
   /**
    * Lower than every event code, so setEvent's keep-the-highest comparison accepts any real event
    * over it.
    */
   private static final byte EVENT_IDLE = -56;
   private byte eventFlags = EVENT_IDLE;
   private byte extraEvent = EVENT_IDLE;
   private final int gameMode;
   /**
    * Shared by every board and seeded once from the clock, so each run deals different tiles.
    */
   private static Random rng = new Random(System.currentTimeMillis());
   /**
    * A grey ramp going out and back: white, down to 0x777777, then back to white. drawLines steps
    * through it one entry per frame to pulse the selection grid.
    */
   private static final int[] PALETTE = {0xffffff, 0xdddddd, 0xbbbbbb, 0x999999, 0x777777, 0x999999, 0xbbbbbb, 0xdddddd, 0xffffff};
   private int paletteIndex = 0;
   private GameScreen canvas;
   /**
    * Both are set to 8 by resetGame, and the loops use them together with literal 8s.
    */
   public static int gridCols;
   public static int gridRows;
   private int shadowOffset = 0;
   private int pieceShadowOffset = 0;
   private int hudOffsetX = 0;
   private int hudOffsetY = 0;
   private static int backgroundTile;
   /**
    * Points waiting to be added to score. handleInput pays them out in steps of two.
    */
   private static int pendingScore = 0;
   /**
    * Cursor cell as {x, y}. While it sits on the piece, render snaps it to the piece's top-left
    * cell.
    */
   private int[] cursor = {5, 5};
   private int cursorFrame = 0;
   /**
    * True while the row and column bands chosen with fire are shown as slideable images rather
    * than as single tiles.
    */
   private boolean selecting = false;
   /**
    * Set in render when the cursor is on the piece. A right or down step then moves two cells,
    * which clears the two-cell-wide piece.
    */
   private boolean blocked = false;
   /**
    * Entries [0] and [1] are the selected columns and [2] and [3] the selected rows. A second
    * entry stays -1 unless the piece widens that band to two.
    */
   private int[] pieceCells = new int[4];
   /**
    * True while a rejected slide is animating back to where it started.
    */
   private boolean clearing = false;
   private int hintFrame = 0;
   private boolean paused = false;
   private Image boardImage = null;
   /** 0 idle, 1 slide back, 2 clear matches, 3 collapse, 4 check cascade, 5 refill */
   private int phase;
   /**
    * Entry [0] is the column band drawn as one tall image and [1] the row band as one wide image.
    * drawSlide moves these images.
    */
   private Image[] pieceImages = new Image[2];
   /**
    * Pixel offset of each cell index, i * cellSize. Index 8 is the full board size, which is why
    * the array holds more than 8 entries.
    */
   private static int[] cellOffsets = new int[10];
   public static int cellSize = 21;
   public static int labelY = 0;
   public static int labelX = 0;
   public static int titleX = 0;
   public static int titleY = 0;
   public static int scoreX = 0;
   public static int scoreY = 0;
   private static int titleOffset = 0;
   private static int messageOffset = 0;
   private static int timeOffset = 0;
   private static int bannerWidth = 0;
   private static int boardCols = 8;
   /**
    * Slide direction: 0 right, 1 left, 2 up, 3 down, -1 none. It is static, so it is shared across
    * boards.
    */
   private static int pendingMove = -1;
   /**
    * Flips between 0 and 1 on each render, so slides alternate between the two speeds in
    * slideFrames.
    */
   private static int frameParity = 0;
   /**
    * Pixels moved per frame on even and odd frames. Both values come from LAYOUT_TABLE rows 1 and
    * 2.
    */
   private int[] slideFrames = new int[]{10, 11};
   /** -1 no moves left, 0 playing, 1 level complete, 2 level intro */
   private int state = STATE_PLAY;
   /**
    * Maps each direction code to its opposite, which is used to draw a rejected slide moving back.
    */
   private static final int[] REVERSE_DIR = {1, 0, 3, 2};
   private int[] pieceOrigin = new int[]{-1, -1};
   private byte[][] cells = new byte[8][8];
   private byte[][] marks = new byte[8][8];
   private byte[][] cleared = new byte[8][8];
   private byte[][] savedCells = new byte[8][8];
   private byte[][] lockedCells = new byte[8][8];
   /** x, y and tile of the 2x2 piece */
   private int[] pieceState = new int[]{5, 0, 0};
   private int[] savedPieceState = new int[3];
   private boolean pieceActive = false;
   /**
    * Width of the selected column band and height of the selected row band, each 1 or 2. They are
    * set by buildPieceImages and read by the shifts, getMoveLimit and hasMarkedCells.
    */
   private int pieceCols;
   private int pieceRows;
   /** per effect: x, y, progress, length, tile, type, piece flag */
   private int[][] effects = new int[64][7];
   private int effectCount;
   /**
    * Grid lines as four parallel arrays x1, y1, x2, y2 in cell units. computeLines adds at most
    * two lines for each of 9 horizontal and 9 vertical positions, so 36 entries at most, which
    * fits within 40.
    */
   private int[][] lines = new int[4][40];
   private int lineCount = 0;
   /**
    * Either {0, column, row} for a row shift or {1, column, row} for a column shift. findHint
    * fills in the axis and the lane; pickTarget picks the other coordinate.
    */
   private int[] hintMove = null;
   private int score;
   private int targetScore;
   /**
    * How many rows the piece fell in the latest stackPiece. settleColumn also reads it to match
    * old rows against the piece's new position.
    */
   private int removedCount = 0;
   /**
    * Pixel distance slid so far. Dividing it by cellSize gives whole cells; for example, 45 with
    * cellSize 21 gives 2.
    */
   private int moveOffset = 0;
   private boolean moving = false;
   private int animFrame = 0;
   /**
    * Set when the piece is cleared as part of a match. It stops a new piece from spawning during
    * that same refill.
    */
   private boolean merged = false;
   private long dropIntervalMs = 0L;
   private long lastDropTime = 0L;
   private long hintDelayMs = 0L;
   private long lastHintTime = 0L;
   /**
    * True while the scramble-in animation runs after a restart from the no-moves screen. It holds
    * updateState back.
    */
   private boolean flashing = false;
   private long startTime = 0L;
   private int minutes = 0;
   private int seconds = 0;
   public static boolean exitRequested = false;
   /**
    * Rows are settings and columns are layouts. Row 0 is cellSize and rows 1-2 are slide speeds.
    * Rows 4-5 are the cursor shadow offsets, rows 6-12 label, title and banner text positions, and
    * rows 13-14 arrow offsets. Row 15 is the banner width and rows 16-17 the score position.
    */
   private static final int[][] LAYOUT_TABLE = {
      {0, 15, 15, 21, 21, 29, 29, 42},
      {0, 7, 7, 10, 10, 14, 14, 21},
      {0, 8, 8, 11, 11, 15, 15, 21},
      {0, 10, 10, 10, 10, 10, 4, 10},
      {0, 4, 4, 2, 2, 2, 2, 2},
      {0, 4, 4, 3, 3, 0, 0, 0},
      {0, 4, 4, 10, 10, 20, 2, 10},
      {0, 10, 10, 15, 15, 20, 20, 30},
      {0, 12, 12, 14, 14, 19, 19, 26},
      {0, 8, 8, 9, 9, 12, 12, 15},
      {0, 20, 20, 40, 40, 48, 48, 48},
      {0, 17, 17, 37, 37, 46, 46, 44},
      {0, 6, 6, 26, 26, 32, 32, 25},
      {0, 0, 0, 4, 4, -5, -5, 0},
      {0, 80, 80, 126, 126, 180, 180, 255},
      {0, 108, 108, 108, 108, 174, 174, 245},
      {0, 36, 36, 36, 36, 45, 45, 45},
      {0, 21, 21, 21, 21, 22, 22, 22}};
   /**
    * Row offset for each column during flashing. Each render counts every offset down by one until
    * all reach zero.
    */
   private int[] flashOffsets;
   private boolean blinkPhase = true;
   /**
    * Step vectors for right, left, up and down. They are in the same order as the direction codes
    * 0-3.
    */
   private static final byte[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, -1}, {0, 1}};
   /**
    * Flood-fill work list of three bytes per cell: x, y and a visited flag. 2000 bytes hold 666
    * entries, more than the 64 cells a group can reach.
    */
   private byte[] groupBuf = new byte[2000];
   private int groupLen = 0;
   /**
    * Set by markMatches when a group holding the piece reaches six cells. updateState then awards
    * the bonus and drops the piece.
    */
   private boolean hasBonus = false;

   public GameBoard(GameScreen screen, int[] config, int layout) {
      this.gameMode = STATE_INTRO;
      this.canvas = screen;
      // layout picks a column of LAYOUT_TABLE. For example, with a cellSize of 21 the board is 168
      // pixels wide, so a 176-pixel-wide screen gives boardX = (176 - 168) >> 1 = 4.
      cellSize = LAYOUT_TABLE[0][layout];
      this.slideFrames[0] = LAYOUT_TABLE[1][layout];
      this.slideFrames[1] = LAYOUT_TABLE[2][layout];
      // Centres the 8-cell board. Vertically, it also subtracts LAYOUT_TABLE[0][3] for the area
      // below the board. Screens 116 pixels high or less get a fixed offset of -2.
      screen.boardX = (screen.screenWidth - LAYOUT_TABLE[0][layout] * 8) >> 1;
      screen.boardY = ((screen.screenHeight - LAYOUT_TABLE[0][layout] * 8) - LAYOUT_TABLE[0][3]) >> 1;
      if (screen.boardY < 0) {
         screen.boardY = 0;
      }
      if (screen.screenHeight <= 116) {
         screen.boardY = -2;
      }
      this.shadowOffset = LAYOUT_TABLE[4][layout];
      this.pieceShadowOffset = LAYOUT_TABLE[5][layout];
      labelX = LAYOUT_TABLE[6][layout];
      labelY = LAYOUT_TABLE[7][layout];
      titleX = LAYOUT_TABLE[8][layout];
      titleY = LAYOUT_TABLE[9][layout];
      titleOffset = LAYOUT_TABLE[10][layout];
      messageOffset = LAYOUT_TABLE[11][layout];
      timeOffset = LAYOUT_TABLE[12][layout];
      this.hudOffsetX = LAYOUT_TABLE[13][layout];
      this.hudOffsetY = LAYOUT_TABLE[14][layout];
      bannerWidth = LAYOUT_TABLE[15][layout];
      applyLayout(layout);
      // config[0] is the number of tile kinds, [1] the target score, [2] the seconds between new
      // marks and [3] the seconds of idle before a hint.
      boardCols = config[0];
      this.targetScore = config[1];
      this.dropIntervalMs = config[2] * 1000;
      this.hintDelayMs = config[3] * 1000;
      // cellOffsets is static, so each new board rewrites it to match its own cellSize before
      // anything is drawn.
      for (int i = 0; i < cellOffsets.length; i++) {
         cellOffsets[i] = i * cellSize;
      }
      this.flashing = false;
      this.state = STATE_INTRO;
      this.resetGame();
   }

   /**
    * Caps the score at the target, because pendingScore payouts can carry the real score past it.
    */
   public int clampedScore() {
      if (this.score > this.targetScore) {
         return this.targetScore;
      }
      return this.score;
   }

   /**
    * Sets only the score position. It is static, so other code can reposition the score without a
    * board.
    */
   public static void applyLayout(final int layout) {
      scoreX = LAYOUT_TABLE[16][layout];
      scoreY = LAYOUT_TABLE[17][layout];
   }

   /**
    * The order matters. buildBackground needs gridCols, gridRows and backgroundTile set first, and
    * fillInitialBoard needs cleared and the piece state as they are. Marks are wiped last.
    */
   private void resetGame() {
      exitRequested = false;
      backgroundTile = 0;
      gridCols = 8;
      gridRows = 8;
      this.cursor[0] = 3;
      this.cursor[1] = 3;
      this.score = 0;
      this.phase = 0;
      this.lastDropTime = System.currentTimeMillis();
      this.lastHintTime = System.currentTimeMillis();
      this.startTime = System.currentTimeMillis();
      this.buildBackground();
      this.fillInitialBoard();
      this.clearMarks();
   }

   /**
    * Draws backgroundTile under every cell into one off-screen image, only on the first call.
    * Later resets reuse it, and render blits it each frame.
    */
   private void buildBackground() {
      int y;
      int x;
      if (this.boardImage == null) {
         this.boardImage = Image.createImage(cellOffsets[gridCols], cellOffsets[gridRows]);
      } else {
         return;
      }
      Graphics g = this.boardImage.getGraphics();
      g.setColor(GameScreen.BLACK);
      g.fillRect(0, 0, cellOffsets[gridCols], cellOffsets[gridRows]);
      for (y = 0; y < gridRows; y++) {
         for (x = 0; x < gridCols; x++) {
            this.canvas.scene.drawFrame(g, backgroundTile, 0, cellOffsets[x], cellOffsets[y]);
         }
      }
   }

   /**
    * Turns the slide distance into whole cells, applies the shift, and keeps it only if
    * markMatches finds a group, which starts the clear in phase 2. Otherwise cells and piece are
    * restored and phase 1 slides the bands back. Nothing happens unless the board is idle,
    * selecting and a direction is pending.
    */
   public void commitMove() {
      if (this.phase == 0 && this.selecting && pendingMove != -1) {
         saveState();
         applyMove(pendingMove, this.moveOffset / cellSize);
         if (markMatches()) {
            this.phase = 2;
         } else {
            restoreState();
            this.phase = 1;
         }
      }
   }

   /**
    * State screens consume any key other than -1. A call with -1 still runs updateState and the
    * score payout, and during play a non-direction key only toggles selection.
    */
   public void handleInput(final int action) {
      int newX;
      int newY;
      if (this.state == -1 && action != -1) {
         // Stagger columns for the scramble-in: (i + 2) << 3 gives 16 for column 0 up to 72 for
         // column 7, so columns settle left to right one frame apart.
         this.flashOffsets = new int[gridCols];
         for (int i = 0; i < gridCols; i++) {
            this.flashOffsets[i] = (i + 2 << 3);
         }
         this.resetGame();
         this.state = STATE_INTRO;
         this.flashing = true;
         pendingMove = -1;
         this.moveOffset = 0;
         return;
      }
      if (this.state == STATE_WON && action != -1) {
         exitRequested = true;
         return;
      }
      if (this.state == STATE_INTRO && action != -1) {
         this.state = STATE_PLAY;
         this.lastDropTime = System.currentTimeMillis();
         this.lastHintTime = System.currentTimeMillis();
         this.startTime = System.currentTimeMillis();
         return;
      }
      newX = this.cursor[0];
      newY = this.cursor[1];
      // Direction keys are ignored while a slide is pending or sliding back. When selecting, they
      // only set the direction; otherwise they also move the cursor.
      if (pendingMove == -1 && !this.clearing) {
         if (action == GameScreen.ACTION_LEFT) {
            if (!this.selecting) {
               newX--;
            }
            pendingMove = 1;
         } else if (action == GameScreen.ACTION_RIGHT) {
            if (!this.selecting) {
               newX++;
               if (this.blocked) {
                  newX++;
               }
            }
            pendingMove = 0;
         } else if (action == GameScreen.ACTION_UP) {
            if (!this.selecting) {
               newY--;
            }
            pendingMove = 2;
         } else if (action == GameScreen.ACTION_DOWN) {
            if (!this.selecting) {
               newY++;
               if (this.blocked) {
                  newY++;
               }
            }
            pendingMove = 3;
         }
      }
      // Fire only toggles selection while the board is idle. Entering selection draws the band
      // images and grid lines for the current cursor cell.
      if (this.phase == 0 && action == GameScreen.ACTION_FIRE) {
         this.selecting = !this.selecting;
         if (this.selecting) {
            this.buildPieceImages(this.cursor[0], this.cursor[1]);
            this.computeLines();
            pendingMove = -1;
            this.moveOffset = 0;
         }
      }
      // A step off the board cancels the direction. A cursor that actually moved also cancels it,
      // since that key press meant a move, not a slide. While selecting the cursor does not
      // change, so the direction stays and the slide begins.
      if (newX < 0 || newX >= 8 || newY < 0 || newY >= 8) {
         pendingMove = -1;
      } else {
         if (this.cursor[0] != newX || this.cursor[1] != newY) {
            pendingMove = -1;
         }
         this.cursor[0] = newX;
         this.cursor[1] = newY;
      }
      this.updateState();
      // pending points are added to the score two at a time
      if (pendingScore > 2) {
         this.score += 2;
         pendingScore -= 2;
      } else {
         this.score += pendingScore;
         pendingScore = 0;
      }
   }

   /**
    * Advances at most one phase per call, apart from the phase 4 to 2 shortcut. It is gated so
    * render can finish every effect that locked a cell first.
    */
   private void updateState() {
      int newScore = 0;
      // Nothing advances while any cell is still animating.
      if (hasActiveCells() || this.state != STATE_PLAY || this.flashing) {
         return;
      }
      this.effectCount = 0;
      if (this.phase == 0) {
         // A new mark appears every dropIntervalMs. The band images are redrawn because they show
         // marks. The hint timer restarts, so hints wait for a quiet board.
         if (System.currentTimeMillis() - this.lastDropTime > this.dropIntervalMs) {
            this.lastDropTime = System.currentTimeMillis();
            this.spawnMark();
            if (this.selecting) {
               this.buildPieceImages(this.cursor[0], this.cursor[1]);
            }
            this.lastHintTime = System.currentTimeMillis();
            this.hintMove = null;
         }
         // If no shift anywhere can match, state -1 shows the no-moves banner and play stops.
         if (this.hintMove == null && System.currentTimeMillis() - this.lastHintTime > this.hintDelayMs) {
            this.hintMove = findHint();
            if (this.hintMove != null) {
               this.pickTarget();
            } else {
               this.state = -1;
            }
         }
         if (this.score >= this.targetScore) {
            this.state = STATE_WON;
            // The elapsed seconds are split for the win banner; for example, 135 seconds gives 2
            // minutes and 15 seconds.
            int elapsed = (int) ((System.currentTimeMillis() - this.startTime) / 1000L);
            this.minutes = elapsed / 60;
            this.seconds = elapsed - this.minutes * 60;
         }
         return;
      }
      this.lastHintTime = System.currentTimeMillis();
      this.hintMove = null;
      // Phase 1 only starts the slide back. render's clearing branch runs the animation and
      // returns phase to 0 when it ends.
      if (this.phase == 1) {
         this.selecting = false;
         this.clearing = true;
      } else if (this.phase == 2) {
         // A piece cleared in a group of six or more is consumed for a 10-point bonus. merged
         // keeps phase 5 from spawning a replacement at once.
         if (this.pieceActive && this.hasBonus) {
            this.pieceActive = false;
            this.merged = true;
            pendingScore += 10;
         }
         for (int y = 0; y < gridRows; y++) {
            for (int x = 0; x < gridCols; x++) {
               // Each cleared cell gets a burst effect. A cleared marked cell also earns 5 points
               // and restarts the mark timer.
               if (this.cleared[x][y] == 1) {
                  this.spawnEffect(EVENT_LAND, x, y, TILE_0, 0);
                  if (this.marks[x][y] == 1) {
                     pendingScore += 5;
                     this.lastDropTime = System.currentTimeMillis();
                  }
                  newScore++;
               }
            }
         }
         // Groups of more than three cells score double: 3 cells give 3 points and 4 cells give 8.
         if (newScore > 3) {
            newScore *= 2;
         }
         if (newScore != 0) {
            this.setEvent(EVENT_DROP);
         }
         pendingScore += newScore;
         this.phase = 3;
         pendingMove = -1;
         this.moveOffset = 0;
         this.selecting = false;
      } else if (this.phase == 3) {
         // stackPiece runs first because it adds cleared cells to the piece's shorter column and
         // sets removedCount. settleColumn relies on both when collapsing each column.
         this.stackPiece();
         for (int x = 0; x < gridCols; x++) {
            this.settleColumn(x);
         }
         this.phase = 5;
      } else if (this.phase == 4) {
         // Re-stamps the piece, since the refill may have written random tiles into its cells. A
         // new match goes straight to phase 2 in this same call without waiting a frame.
         this.stampPiece();
         if (this.markMatches()) {
            this.phase = 2;
            this.updateState();
         } else {
            this.phase = 0;
         }
      } else if (this.phase == 5) {
         // maxY is one past the lowest row holding a cleared cell. For example, if row 3 is the
         // lowest, maxY is 4, and every new tile starts cellOffsets[4] pixels above its target so
         // it falls in from above the board.
         int maxY = 0;
         for (int y = 7; y >= 0; y--) {
            for (int x = 0; x < gridCols; x++) {
               if (this.cleared[x][y] == 1) {
                  maxY = y + 1;
                  y = -1;
                  break;
               }
            }
         }
         if (!this.pieceActive && !this.merged) {
            int[] candidates = this.findSquares();
            if (candidates.length > 0) {
               // A new piece needs a cleared 2x2 at rows 0-1. Those four cells are unset from
               // cleared so the refill below does not overwrite them.
               this.pieceState[0] = candidates[randomBelow(candidates.length)];
               this.pieceState[1] = 0;
               this.pieceState[2] = randomBelow(boardCols);
               for (int y = 0; y < 2; y++) {
                  this.cleared[this.pieceState[0]][y] = 0;
                  this.cleared[this.pieceState[0] + 1][y] = 0;
               }
               this.spawnEffect(EVENT_FLASH, this.pieceState[0], this.pieceState[1], (byte) this.pieceState[2], maxY);
               this.pieceActive = true;
            }
         }
         this.merged = false;
         for (int y = 0; y < gridRows; y++) {
            for (int x = 0; x < gridCols; x++) {
               // Every cell is unlocked here, so only the refill effects spawned just below lock
               // cells again.
               this.lockedCells[x][y] = 0;
               if (this.cleared[x][y] == 1) {
                  this.cells[x][y] = (byte) randomBelow(boardCols);
                  this.cleared[x][y] = 0;
                  this.spawnEffect(EVENT_DROP, x, y, this.cells[x][y], maxY);
               }
            }
         }
         this.phase = 4;
      }
   }

   /**
    * Scans bottom to top, counting cleared cells and moving each kept cell down by that count. For
    * example, with rows 6 and 7 cleared, row 5 moves to 7 and row 4 to 6. Marks travel with their
    * tiles.
    */
   private void settleColumn(int xIndex) {
      int movedCount = 0;
      for (int localY = 7; localY >= 0; --localY) {
         if (this.cleared[xIndex][localY] == 1) {
            movedCount++;
         } else if (movedCount > 0) {
            // Cells whose row plus removedCount lands on the piece, which stackPiece has already
            // moved, get no effect of their own. The piece's own effect draws that part.
            if (!this.isPieceCell(xIndex, localY + this.removedCount)) {
               if (this.marks[xIndex][localY] == 0) {
                  this.spawnEffect(EVENT_MOVE, xIndex, localY + movedCount, this.cells[xIndex][localY], movedCount);
               } else {
                  this.spawnEffect(EVENT_SHIFT, xIndex, localY + movedCount, this.cells[xIndex][localY], movedCount);
               }
            }
            this.cells[xIndex][localY + movedCount] = this.cells[xIndex][localY];
            this.marks[xIndex][localY + movedCount] = this.marks[xIndex][localY];
            this.marks[xIndex][localY] = 0;
         }
      }
      // The top movedCount rows end up cleared and unmarked, ready for the refill in phase 5.
      // Every row below is settled.
      for (int localY = movedCount; localY < gridRows; ++localY) {
         this.cleared[xIndex][localY] = 0;
      }
      for (int localY = 0; localY < movedCount; ++localY) {
         this.cleared[xIndex][localY] = 1;
         this.marks[xIndex][localY] = 0;
      }
   }

   /**
    * Lets the piece fall by the cleared cells below it and evens out the two columns under it.
    */
   private void stackPiece() {
      // Returns early without a piece, when it is being consumed (hasBonus), or when it is too low
      // to fall.
      if (!this.pieceActive || this.hasBonus || this.pieceState[1] > LAST_TILE_ROW) {
         return;
      }
      // Counts the cleared cells below the piece in each of its two columns.
      int[] columnDepth = {0, 0};
      for (int pieceX = 0; pieceX < 2; pieceX++) {
         for (int localY = this.pieceState[1] + 2; localY < gridRows; localY++) {
            if (this.cleared[this.pieceState[0] + pieceX][localY] == 1) {
               columnDepth[pieceX]++;
            }
         }
      }
      this.removedCount = columnDepth[0];
      if (columnDepth[0] == columnDepth[1] && columnDepth[0] == 0) {
         return;
      }
      int maxDepth = columnDepth[0];
      // The piece falls as far as its deeper column allows. The shallower column has extra cells
      // cleared from the bottom up until both sink equally. For example, depths 2 and 1 clear one
      // more cell under the right column, and the piece falls 2 rows.
      if (columnDepth[0] > columnDepth[1]) {
         int diff = columnDepth[0] - columnDepth[1];
         this.removedCount = columnDepth[0];
         for (int n = 0; n < diff; n++) {
            int row = this.findEmptyRow(this.pieceState[0] + 1);
            if (row != -1) {
               this.cleared[this.pieceState[0] + 1][row] = 1;
               this.marks[this.pieceState[0] + 1][row] = 0;
               this.spawnEffect(EVENT_SLIDE, this.pieceState[0] + 1, row, this.cells[this.pieceState[0] + 1][row], diff);
            }
         }
      } else if (columnDepth[1] > columnDepth[0]) {
         int diff = columnDepth[1] - columnDepth[0];
         this.removedCount = columnDepth[1];
         for (int n = 0; n < diff; n++) {
            int row = this.findEmptyRow(this.pieceState[0]);
            if (row != -1) {
               this.cleared[this.pieceState[0]][row] = 1;
               this.marks[this.pieceState[0]][row] = 0;
               this.spawnEffect(EVENT_SLIDE, this.pieceState[0], row, this.cells[this.pieceState[0]][row], diff);
            }
         }
      }
      this.pieceState[1] += this.removedCount;
      this.spawnEffect(EVENT_CLEAR, this.pieceState[0], this.pieceState[1], (byte) this.pieceState[2], this.removedCount);
   }

   /**
    * Returns the lowest row below the piece's top row that is not yet cleared, or -1 if there is
    * none.
    */
   private int findEmptyRow(int pieceX) {
      for (int localY = 7; localY >= this.pieceState[1] + 1; localY--) {
         if (this.cleared[pieceX][localY] == 0) {
            return localY;
         }
      }
      return -1;
   }

   /**
    * Negates draws that are not positive, then takes the remainder mod n. n must not be zero.
    */
   private static int randomBelow(int n) {
      int next = rng.nextInt();
      return (next > 0 ? next : -next) % n;
   }

   private void clearMarks() {
      for (int y = 0; y < gridRows; y++) {
         for (int x = 0; x < gridCols; x++) {
            this.marks[x][y] = 0;
         }
      }
   }

   /**
    * Turns the direction code into a signed shift: right and down are positive, left and up
    * negative. The piece is re-stamped so its cells hold its tile after the shift.
    */
   private void applyMove(int direction, int slotCount) {
      if (direction == 0) {
         this.shiftColumns(slotCount);
      } else if (direction == 1) {
         this.shiftColumns(-slotCount);
      } else if (direction == 2) {
         this.shiftRows(-slotCount);
      } else if (direction == 3) {
         this.shiftRows(slotCount);
      }
      this.stampPiece();
   }

   /**
    * Rotates the selected row band horizontally, wrapping around the board.
    */
   private void shiftColumns(int delta) {
      // A two-row band starts at the piece's row and carries the piece, which wraps around too.
      // For example, x 7 plus 2 becomes 1.
      int rowStart = this.cursor[1];
      if (this.pieceRows == 2) {
         rowStart = this.pieceState[1];
         this.pieceState[0] += delta;
         if (this.pieceState[0] > 7) {
            this.pieceState[0] -= 8;
         }
         if (this.pieceState[0] < 0) {
            this.pieceState[0] = 8 + this.pieceState[0];
         }
      }
      byte[][] buf = new byte[8][this.pieceRows];
      for (int localY = 0; localY < this.pieceRows; localY++) {
         for (int localX = 0; localX < gridCols; localX++) {
            // Wraps the destination column. For example, column 6 shifted by 3 lands in column 1.
            // Shifts stay within ±7, because moveOffset resets before a full board length.
            int rawX = localX + delta;
            if (rawX > 7) {
               rawX -= 8;
            }
            if (rawX < 0) {
               rawX = 8 + rawX;
            }
            buf[rawX][localY] = this.cells[localX][localY + rowStart];
         }
      }
      for (int localY = 0; localY < this.pieceRows; localY++) {
         for (int localX = 0; localX < gridCols; localX++) {
            this.cells[localX][localY + rowStart] = buf[localX][localY];
         }
      }
   }

   /**
    * Rotates the selected column band vertically, wrapping around the board.
    */
   private void shiftRows(int delta) {
      // A two-column band starts at the piece's column and moves the piece vertically with the
      // same wraparound.
      int colStart = this.cursor[0];
      if (this.pieceCols == 2) {
         colStart = this.pieceState[0];
         this.pieceState[1] += delta;
         if (this.pieceState[1] > 7) {
            this.pieceState[1] -= 8;
         }
         if (this.pieceState[1] < 0) {
            this.pieceState[1] = 8 + this.pieceState[1];
         }
      }
      byte[][] buf = new byte[this.pieceCols][8];
      for (int localX = 0; localX < this.pieceCols; localX++) {
         for (int localY = 0; localY < gridRows; localY++) {
            int rawY = localY + delta;
            if (rawY > 7) {
               rawY -= 8;
            }
            if (rawY < 0) {
               rawY = 8 + rawY;
            }
            buf[localX][rawY] = this.cells[localX + colStart][localY];
         }
      }
      for (int localX = 0; localX < this.pieceCols; localX++) {
         for (int localY = 0; localY < gridRows; localY++) {
            this.cells[localX + colStart][localY] = buf[localX][localY];
         }
      }
   }

   /**
    * Fills the board with random tiles until no group is matched.
    */
   private void fillInitialBoard() {
      // The first pass fills every cell. Later passes refill only the cells that the last
      // markMatches marked, until markMatches finds no group.
      boolean retry = true;
      int pass = 1;
      while (retry) {
         for (int y = 0; y < gridRows; y++) {
            for (int x = 0; x < gridCols; x++) {
               if (this.cleared[x][y] == 1 || pass != 0) {
                  this.cells[x][y] = (byte) randomBelow(boardCols);
               }
            }
         }
         // The piece is stamped before matching so its tile takes part in the checks, just as
         // during play.
         stampPiece();
         retry = markMatches();
         pass = 0;
      }
   }

   /**
    * Tests the four cells of the 2x2 square whose top-left is pieceState. It is always false while
    * no piece is active.
    */
   private boolean isPieceCell(int x, int y) {
      if (!this.pieceActive) {
         return false;
      }
      return this.pieceState[0] == x && this.pieceState[1] == y || this.pieceState[0] + 1 == x && this.pieceState[1] == y || this.pieceState[0] + 1 == x && this.pieceState[1] + 1 == y || this.pieceState[0] == x && this.pieceState[1] + 1 == y;
   }

   /**
    * Draws the board and also advances its animations, unlocking cells as effects end. It must
    * therefore be called each frame for updateState to progress.
    */
   public void render(Graphics g, int boardX, int boardY) {
      frameParity = 1 - frameParity;
      g.drawImage(this.boardImage, boardX, boardY, 0);
      // During the scramble-in, each column is drawn rotated by its offset. For example, an offset
      // of 13 shows row 5 at the top. Normal drawing resumes once every offset reaches zero.
      if (this.flashing) {
         int sourceRow = 0;
         int settled = 1;
         for (int x = 0; x < gridCols; x++) {
            if (this.flashOffsets[x] > 0) {
               this.flashOffsets[x]--;
               settled = 0;
            }
            for (int y = 0; y < gridRows; y++) {
               sourceRow = (y + this.flashOffsets[x]) % 8;
               this.canvas.scene.drawAnimation(g, ANIM_TILES, this.cells[x][sourceRow], boardX + cellOffsets[x], boardY + cellOffsets[y]);
            }
         }
         if (settled != 0) {
            this.flashing = false;
         }
         return;
      }
      if (this.clearing) {
         this.moving = false;
         // The band is drawn in the reverse direction at the board length minus the remaining
         // offset, so it appears to travel back. An offset under 5 snaps to 0, which ends the
         // slide and returns to phase 0.
         this.moveOffset -= this.slideFrames[frameParity];
         if (this.moveOffset < 5) {
            this.selecting = false;
            this.moveOffset = 0;
         }
         this.drawSlide(g, boardX, boardY, cellOffsets[8] - this.moveOffset, REVERSE_DIR[pendingMove]);
         if (this.moveOffset == 0) {
            pendingMove = -1;
            this.clearing = false;
            this.phase = 0;
         }
      }
      if (this.selecting) {
         // A band holding the piece can only move until the piece meets the board edge. A band
         // that holds marks is refused outright, and a refusal event is raised.
         int currentStep = this.moveOffset / cellSize;
         int maxSteps = getMoveLimit(pendingMove);
         if (pendingMove != -1 && hasMarkedCells(pendingMove)) {
            this.setEvent(EVENT_MOVE);
            this.selecting = false;
            pendingMove = -1;
            maxSteps = 0;
         }
         // With no direction, both band images are drawn at rest over the board.
         if (pendingMove == -1) {
            g.drawImage(this.pieceImages[0], boardX + cellOffsets[this.pieceCells[0]], boardY, 0);
            g.drawImage(this.pieceImages[1], boardX, boardY + cellOffsets[this.pieceCells[2]], 0);
         } else {
            this.drawSlide(g, boardX, boardY, this.moveOffset, pendingMove);
            // The slide keeps moving while under the limit, and a full board length wraps back to
            // 0. At the limit the land event is raised once (moving guards it), and the arrow is
            // shown.
            if (currentStep < maxSteps) {
               this.moveOffset += this.slideFrames[frameParity];
               if (this.moveOffset >= cellSize << 3) {
                  this.moveOffset = 0;
               }
               this.animFrame = 0;
               this.moving = false;
            } else if (pendingMove != -1) {
               if (!this.moving) {
                  this.setEvent(EVENT_LAND);
               }
               this.moving = true;
            }
         }
      }
      this.blinkPhase = !this.blinkPhase;
      for (int y = 0; y < gridRows; y++) {
         for (int x = 0; x < gridCols; x++) {
            // Skipped here are cells that an effect draws (cleared or locked), piece cells, and
            // cells inside the selected bands, which the band images draw.
            if (this.cleared[x][y] != 0 || this.lockedCells[x][y] != 0 || this.isPieceCell(x, y) || this.isCellCovered(x, y)) {
               continue;
            }
            if (this.marks[x][y] == 1) {
               this.canvas.scene.drawAnimation(g, ANIM_MARK, 0, boardX + cellOffsets[x], boardY + cellOffsets[y]);
            }
            this.canvas.scene.drawAnimation(g, ANIM_TILES, this.cells[x][y], boardX + cellOffsets[x], boardY + cellOffsets[y]);
         }
      }
      // While a piece-drop effect is running, the piece is not also drawn in place.
      boolean fxActive = false;
      for (int i = 0; i < this.effectCount; i++) {
         if (this.effects[i][6] == 1 && (this.effects[i][5] == 3 || this.effects[i][5] == 5)) {
            fxActive = true;
            break;
         }
      }
      if (!fxActive && this.pieceActive && !this.isCellCovered(this.pieceState[0], this.pieceState[1])) {
         this.canvas.scene.drawAnimation(g, ANIM_PIECE, this.pieceState[2], boardX + cellOffsets[this.pieceState[0]], boardY + cellOffsets[this.pieceState[1]]);
      }
      // Effects run while progress is below length. Bursts step one frame at a time, 5 pixels up
      // and left of the cell. Falling types draw the tile above its target by the remaining
      // distance and gain slideFrames pixels per frame. When an effect finishes, its cell is
      // unlocked.
      for (int i = 0; i < this.effectCount; i++) {
         if (this.effects[i][2] < this.effects[i][3]) {
            if (this.effects[i][5] == 0) {
               this.effects[i][2]++;
               this.canvas.scene.drawAnimation(g, ANIM_CLEAR, this.effects[i][2], boardX + cellOffsets[this.effects[i][0]] - 5, boardY + cellOffsets[this.effects[i][1]] - 5);
               if (this.effects[i][2] == this.effects[i][3]) {
                  this.lockedCells[this.effects[i][0]][this.effects[i][1]] = 0;
               }
            } else if (this.effects[i][5] == 1 || this.effects[i][5] == 6) {
               if (this.effects[i][5] == 6) {
                  this.canvas.scene.drawAnimation(g, ANIM_MARK, 0, boardX + cellOffsets[this.effects[i][0]], boardY + cellOffsets[this.effects[i][1]] - (this.effects[i][3] - this.effects[i][2]));
               }
               this.canvas.scene.drawAnimation(g, ANIM_TILES, this.effects[i][4], boardX + cellOffsets[this.effects[i][0]], boardY + cellOffsets[this.effects[i][1]] - (this.effects[i][3] - this.effects[i][2]));
               this.effects[i][2] += this.slideFrames[frameParity];
               if (this.effects[i][3] <= this.effects[i][2]) {
                  this.lockedCells[this.effects[i][0]][this.effects[i][1]] = 0;
               }
            } else if (this.effects[i][5] == 4) {
               // Type 4 tiles move downward from their cell. The scene's clipHeight is set to the
               // board's bottom edge and cleared after the draw, so they vanish past the last row.
               int baseY = cellOffsets[this.effects[i][1]] + this.effects[i][2];
               this.canvas.scene.clipHeight = boardY + cellOffsets[8];
               this.canvas.scene.drawAnimation(g, ANIM_TILES, this.effects[i][4], boardX + cellOffsets[this.effects[i][0]], boardY + baseY);
               this.canvas.scene.clipHeight = 0;
               this.effects[i][2] += this.slideFrames[frameParity];
               if (this.effects[i][3] <= this.effects[i][2]) {
                  this.lockedCells[this.effects[i][0]][this.effects[i][1]] = 0;
               }
            } else if (this.effects[i][5] == 2) {
               this.canvas.scene.drawAnimation(g, ANIM_TILES, this.effects[i][4], boardX + cellOffsets[this.effects[i][0]], boardY + cellOffsets[this.effects[i][1]] - (this.effects[i][3] - this.effects[i][2]));
               this.effects[i][2] += this.slideFrames[frameParity];
               if (this.effects[i][3] <= this.effects[i][2]) {
                  this.lockedCells[this.effects[i][0]][this.effects[i][1]] = 0;
               }
            } else if (this.effects[i][5] == 5 || this.effects[i][5] == 3) {
               this.canvas.scene.drawAnimation(g, ANIM_PIECE, this.pieceState[2], boardX + cellOffsets[this.effects[i][0]], boardY + cellOffsets[this.effects[i][1]] - (this.effects[i][3] - this.effects[i][2]));
               this.effects[i][2] += this.slideFrames[frameParity];
               if (this.effects[i][3] <= this.effects[i][2]) {
                  this.lockedCells[this.effects[i][0]][this.effects[i][1]] = 0;
                  this.effects[i][6] = 0;
               }
            }
         }
      }
      // Checked after drawing, so the next handleInput uses the blocked value from this frame.
      this.blocked = this.isPieceCell(this.cursor[0], this.cursor[1]);
      if (this.moving && pendingMove != -1) {
         int animX = boardX;
         int animY = boardY;
         if (pendingMove == 0) {
            animX += this.hudOffsetY;
            animY += cellOffsets[this.pieceState[1]] - this.hudOffsetX;
         } else if (pendingMove == 1) {
            animY += cellOffsets[this.pieceState[1]] - this.hudOffsetX;
         } else if (pendingMove == 2) {
            animX += cellOffsets[this.pieceState[0]] - this.hudOffsetX;
         } else if (pendingMove == 3) {
            animX += cellOffsets[this.pieceState[0]] - this.hudOffsetX;
            animY += this.hudOffsetY;
         }
         this.animFrame = this.canvas.scene.drawAnimation(g, ANIM_ARROW + pendingMove, this.animFrame, animX, animY);
      }
      // The plain cursor is drawn on an ordinary cell. On the piece, the piece cursor is drawn and
      // the cursor jumps to the piece's top-left, which is why a blocked right or down step moves
      // two cells.
      if (this.state == STATE_PLAY) {
         if (!this.selecting && !this.clearing) {
            if (!this.blocked) {
               this.cursorFrame = this.canvas.scene.drawAnimation(g, 0, this.cursorFrame, boardX + cellOffsets[this.cursor[0]] - this.shadowOffset, boardY + cellOffsets[this.cursor[1]] - this.shadowOffset);
            } else {
               this.cursorFrame = this.canvas.scene.drawAnimation(g, ANIM_PIECE_CURSOR, this.cursorFrame, boardX + cellOffsets[this.pieceState[0]] - this.pieceShadowOffset, boardY + cellOffsets[this.pieceState[1]] - this.pieceShadowOffset);
               this.cursor[0] = this.pieceState[0];
               this.cursor[1] = this.pieceState[1];
            }
         }
         // The hint only shows while the board is idle and no slide is pending.
         if (this.hintMove != null && this.phase == 0 && pendingMove == -1) {
            this.hintFrame = this.canvas.scene.drawAnimation(g, ANIM_HINT, this.hintFrame, boardX + cellOffsets[this.hintMove[1]], boardY + cellOffsets[this.hintMove[2]]);
         }
         if (this.selecting && pendingMove == -1) {
            this.drawLines(g, boardX, boardY);
         }
      }
      if (this.state == -1) {
         this.canvas.scene.drawAnimation(g, ANIM_BANNER, 1, (this.canvas.screenWidth - bannerWidth) >> 1, (this.canvas.screenHeight >> 1) - titleOffset);
         this.canvas.scene.drawWrappedText(g, this.canvas.texts[TEXT_NO_MOVES], 1, (this.canvas.screenWidth - this.canvas.fonts[1].getTextWidth(this.canvas.texts[TEXT_NO_MOVES])) >> 1, (this.canvas.screenHeight >> 1) - messageOffset, Graphics.TOP | Graphics.LEFT, 176, 20);
      } else if (this.state == STATE_WON) {
         this.canvas.scene.drawAnimation(g, ANIM_BANNER, 0, (this.canvas.screenWidth - bannerWidth) >> 1, (this.canvas.screenHeight >> 1) - titleOffset);
         this.canvas.scene.drawWrappedText(g, this.canvas.texts[TEXT_WON], 1, (this.canvas.screenWidth - this.canvas.fonts[1].getTextWidth(this.canvas.texts[TEXT_WON])) >> 1, (this.canvas.screenHeight >> 1) - messageOffset, Graphics.TOP | Graphics.LEFT, 176, 20);
         // Builds the win line from the target score and the zero-padded time, for example "$" +
         // target + text + "02:15".
         String statusText = "$" + this.targetScore + this.canvas.texts[TEXT_BEFORE_TIME] + this.canvas.padNumber(this.minutes, 2) + ":" + this.canvas.padNumber(this.seconds, 2);
         this.canvas.scene.drawWrappedText(g, statusText, 1, (this.canvas.screenWidth - this.canvas.fonts[1].getTextWidth(statusText)) >> 1, (this.canvas.screenHeight >> 1) - timeOffset, Graphics.TOP | Graphics.LEFT, 176, 20);
      } else if (this.state == STATE_INTRO) {
         this.canvas.scene.drawAnimation(g, ANIM_BANNER, 1, (this.canvas.screenWidth - bannerWidth) >> 1, (this.canvas.screenHeight >> 1) - titleOffset);
         // Slot and stage are shown counting from 1, not 0.
         String levelText = this.canvas.texts[TEXT_LEVEL] + (this.canvas.selectedSlot + 1) + "-" + (this.canvas.stageProgress[this.canvas.selectedSlot] + 1);
         this.canvas.scene.drawWrappedText(g, levelText, 1, (this.canvas.screenWidth - this.canvas.fonts[1].getTextWidth(levelText)) >> 1, (this.canvas.screenHeight >> 1) - messageOffset, Graphics.TOP | Graphics.LEFT, 176, 20);
      }
   }

   /**
    * Returns how many cells a band holding the piece can slide before the piece hits the edge. For
    * example, with the piece at x 5, right gives 8 - 5 - 2 = 1 and left gives 5. Bands without the
    * piece can go 8.
    */
   private int getMoveLimit(int direction) {
      if (direction == 0 && this.pieceRows == 2) {
         return gridCols - this.pieceState[0] - 2;
      }
      if (direction == 1 && this.pieceRows == 2) {
         return this.pieceState[0];
      }
      if (direction == 2 && this.pieceCols == 2) {
         return this.pieceState[1];
      }
      if (direction == 3 && this.pieceCols == 2) {
         return gridRows - this.pieceState[1] - 2;
      }
      return 8;
   }

   /**
    * Left and right check the selected row band and up and down the column band. Each band starts
    * at the piece when the piece widens it.
    */
   private boolean hasMarkedCells(int direction) {
      int baseRow;
      int i;
      int j;
      if (direction <= 1) {
         baseRow = this.cursor[1];
         if (this.pieceRows == 2) {
            baseRow = this.pieceState[1];
         }
         for (j = 0; j < gridCols; j++) {
            for (i = 0; i < this.pieceRows; i++) {
               if (this.marks[j][i + baseRow] == 1) {
                  return true;
               }
            }
         }
         return false;
      }
      baseRow = this.cursor[0];
      if (this.pieceCols == 2) {
         baseRow = this.pieceState[0];
      }
      for (j = 0; j < gridRows; j++) {
         for (i = 0; i < this.pieceCols; i++) {
            if (this.marks[i + baseRow][j] == 1) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Only while selecting or sliding back: true for any cell in a selected row or column. Unused
    * entries of -1 never match a board coordinate.
    */
   private boolean isCellCovered(int x, int y) {
      if (!this.selecting && !this.clearing) {
         return false;
      }
      for (int i = 2; i < 4; i++) {
         if (this.pieceCells[i] == y) {
            return true;
         }
      }
      for (int i = 0; i < 2; i++) {
         if (this.pieceCells[i] == x) {
            return true;
         }
      }
      return false;
   }

   /**
    * Renders the selected column band and row band into separate images for sliding.
    */
   private void buildPieceImages(int x, int y) {
      // The grid pulse restarts at the darkest grey.
      this.paletteIndex = 4;
      for (int i = 0; i < this.pieceCells.length; i++) {
         this.pieceCells[i] = -1;
      }
      this.pieceCells[0] = x;
      // If any cell of column x belongs to the piece, the column band widens to the piece's two
      // columns.
      for (int i = 0; i < gridRows; i++) {
         if (this.isPieceCell(x, i)) {
            this.pieceCells[0] = this.pieceState[0];
            this.pieceCells[1] = this.pieceState[0] + 1;
            break;
         }
      }
      this.pieceCols = 1;
      if (this.pieceCells[1] != -1) {
         this.pieceCols = 2;
      }
      this.pieceImages[0] = Image.createImage(this.pieceCols * cellSize, cellSize << 3);
      Graphics g = this.pieceImages[0].getGraphics();
      boolean needOverlay = false;
      for (int i = 0; i < this.pieceCols; i++) {
         for (int j = 0; j < gridRows; j++) {
            this.canvas.scene.drawFrame(g, backgroundTile, 0, cellOffsets[i], cellOffsets[j]);
            if (!this.isPieceCell(this.pieceCells[i], j)) {
               if (this.marks[this.pieceCells[i]][j] == 1) {
                  this.canvas.scene.drawAnimation(g, ANIM_MARK, 0, cellOffsets[i], cellOffsets[j]);
               }
               this.canvas.scene.drawAnimation(g, ANIM_TILES, this.cells[this.pieceCells[i]][j], cellOffsets[i], cellOffsets[j]);
            } else {
               needOverlay = true;
            }
            // Once a piece cell has been seen, the piece is drawn again after each later cell.
            // This keeps later background frames from painting over its lower half.
            if (needOverlay) {
               this.canvas.scene.drawAnimation(g, ANIM_PIECE, this.pieceState[2], cellOffsets[this.pieceState[0] - this.pieceCells[0]], cellOffsets[this.pieceState[1]]);
            }
         }
      }
      this.pieceCells[2] = y;
      for (int i = 0; i < gridCols; i++) {
         if (this.isPieceCell(i, y)) {
            this.pieceCells[2] = this.pieceState[1];
            this.pieceCells[3] = this.pieceState[1] + 1;
            break;
         }
      }
      this.pieceRows = 1;
      if (this.pieceCells[3] != -1) {
         this.pieceRows = 2;
      }
      this.pieceImages[1] = Image.createImage(cellSize << 3, cellSize * this.pieceRows);
      Graphics g2 = this.pieceImages[1].getGraphics();
      needOverlay = false;
      for (int i = 0; i < this.pieceRows; i++) {
         for (int j = 0; j < gridCols; j++) {
            this.canvas.scene.drawFrame(g2, backgroundTile, 0, cellOffsets[j], cellOffsets[i]);
            if (!this.isPieceCell(j, this.pieceCells[i + 2])) {
               if (this.marks[j][this.pieceCells[i + 2]] == 1) {
                  this.canvas.scene.drawAnimation(g2, ANIM_MARK, 0, cellOffsets[j], cellOffsets[i]);
               }
               this.canvas.scene.drawAnimation(g2, ANIM_TILES, this.cells[j][this.pieceCells[i + 2]], cellOffsets[j], cellOffsets[i]);
            } else {
               needOverlay = true;
            }
         }
      }
      // The row band's cells are all drawn before the piece overlay, so drawing it once at the end
      // is enough.
      if (needOverlay) {
         this.canvas.scene.drawAnimation(g2, ANIM_PIECE, this.pieceState[2], cellOffsets[this.pieceState[0]], cellOffsets[this.pieceState[1] - this.pieceCells[2]]);
      }
   }

   /**
    * The band image is drawn twice under two clips: once at its offset, and once for the part that
    * wrapped, placed one board length back. For up or left, the offset is turned into board length
    * minus offset. For example, with cellSize 21, moving up by 21 is drawn as down by 147. The
    * clip stays narrowed on return.
    */
   private void drawSlide(Graphics g, int boardX, int boardY, int offset, int direction) {
      if (direction == 3 || direction == 2) {
         if (direction == 2) {
            offset = (cellSize << 3) - offset;
         }
         g.drawImage(this.pieceImages[1], boardX, boardY + cellOffsets[this.pieceCells[2]], 0);
         int clipX = boardX + cellOffsets[this.pieceCells[0]];
         int remHeight = this.pieceImages[0].getHeight() - offset;
         int clipW = this.pieceImages[0].getWidth();
         g.setClip(clipX, boardY + offset, clipW, remHeight);
         g.drawImage(this.pieceImages[0], clipX, boardY + offset, Graphics.TOP | Graphics.LEFT);
         g.setClip(clipX, boardY, clipW, offset);
         g.drawImage(this.pieceImages[0], clipX, boardY - remHeight, Graphics.TOP | Graphics.LEFT);
      } else if (direction == 0 || direction == 1) {
         if (direction == 1) {
            offset = (cellSize << 3) - offset;
         }
         g.drawImage(this.pieceImages[0], boardX + cellOffsets[this.pieceCells[0]], boardY, 0);
         int clipY = boardY + cellOffsets[this.pieceCells[2]];
         int clipH = this.pieceImages[1].getHeight();
         int remWidth = this.pieceImages[1].getWidth() - offset;
         g.setClip(boardX + offset, clipY, remWidth, clipH);
         g.drawImage(this.pieceImages[1], boardX + offset, clipY, Graphics.TOP | Graphics.LEFT);
         g.setClip(boardX, clipY, offset, clipH);
         g.drawImage(this.pieceImages[1], boardX - remWidth, clipY, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Marks every group of three or more equal tiles in cleared; a group holding the piece needs six.
    */
   private boolean markMatches() {
      // hasBonus is recomputed on every call, so a bonus from an earlier match cannot leak into
      // this one.
      boolean resolved = false;
      this.hasBonus = false;
      for (int y = 0; y < 8; y++) {
         for (int x = 0; x < 8; x++) {
            // Indexes are written as [y][x] here, but the loops cover the whole 8x8 square, so
            // every cleared entry is still cleared before the search.
            this.cleared[y][x] = 0;
         }
      }
      // Each group grows from an unvisited entry until all its entries are visited. Starts are
      // skipped only for cells already cleared, so a group smaller than three is searched again
      // from each of its members.
      for (int y = 0; y < 8; y++) {
         for (int x = 0; x < 8; x++) {
            if (this.cleared[x][y] == 0) {
               this.groupLen = 0;
               byte tile = this.cells[x][y];
               this.addToGroup(x, y);
               int sweepIdx = 0;
               boolean expanding = true;
               while (expanding) {
                  int entryOffset = this.groupOffset(sweepIdx);
                  for (int dir = 0; dir < 4; dir++) {
                     int nx = this.groupBuf[entryOffset] + DIRECTIONS[dir][0];
                     int ny = this.groupBuf[entryOffset + 1] + DIRECTIONS[dir][1];
                     if (this.groupBuf[entryOffset + 2] == 0 && this.isSameBlock(tile, nx, ny) && this.isNewCell(nx, ny)) {
                        this.addToGroup(nx, ny);
                     }
                  }
                  this.groupBuf[entryOffset + 2] = 1;
                  boolean allVisited = true;
                  for (int m = 0; m < this.groupSize(); m++) {
                     int memberOffset = this.groupOffset(m);
                     if (this.groupBuf[memberOffset + 2] == 0) {
                        sweepIdx = m;
                        allVisited = false;
                        break;
                     }
                  }
                  if (allVisited) {
                     expanding = false;
                  }
               }
               if (this.groupSize() >= 3) {
                  // A group holding the piece is cleared only at six or more cells. A smaller one
                  // is left as it is.
                  if (this.isPieceInGroup() && this.groupSize() >= 6) {
                     this.hasBonus = true;
                  }
                  if (!this.isPieceInGroup() || this.hasBonus) {
                     for (int m = 0; m < this.groupSize(); m++) {
                        int memberOffset = this.groupOffset(m);
                        this.cleared[this.groupBuf[memberOffset]][this.groupBuf[memberOffset + 1]] = 1;
                     }
                     resolved = true;
                  }
               }
            }
         }
      }
      return resolved;
   }

   /**
    * Bounds-checks the coordinates, so off-board neighbours never join a group.
    */
   private boolean isSameBlock(byte tile, int x, int y) {
      if (x >= 0 && x < 8 && y >= 0 && y < 8) {
         return this.cells[x][y] == tile;
      }
      return false;
   }

   /** Appends a group entry of x, y and a visited flag. */
   private void addToGroup(int x, int y) {
      this.groupBuf[this.groupLen++] = (byte) x;
      this.groupBuf[this.groupLen++] = (byte) y;
      this.groupBuf[this.groupLen++] = 0;
   }

   private int groupOffset(int index) {
      return index * 3;
   }

   private int groupSize() {
      return this.groupLen / 3;
   }

   private boolean isNewCell(int x, int y) {
      int size = groupSize();
      for (int i = 0; i < size; i++) {
         int offset = groupOffset(i);
         if (this.groupBuf[offset] == x && this.groupBuf[offset + 1] == y) {
            return false;
         }
      }
      return true;
   }

   /**
    * Checking only the piece's top-left cell is enough. Its four cells share one tile and touch,
    * so a group holding any of them holds all.
    */
   private boolean isPieceInGroup() {
      if (!this.pieceActive) {
         return false;
      }
      int size = groupSize();
      for (int i = 0; i < size; i++) {
         int offset = groupOffset(i);
         if (this.groupBuf[offset] == this.pieceState[0] && this.groupBuf[offset + 1] == this.pieceState[1]) {
            return true;
         }
      }
      return false;
   }

   /**
    * Saves only cells and pieceState. Marks and cleared stay as they are in both callers.
    */
   private void saveState() {
      for (int i = 0; i < 3; i++) {
         this.savedPieceState[i] = this.pieceState[i];
      }
      for (int y = 0; y < gridRows; y++) {
         for (int x = 0; x < gridCols; x++) {
            this.savedCells[x][y] = this.cells[x][y];
         }
      }
   }

   private void restoreState() {
      for (int i = 0; i < 3; i++) {
         this.pieceState[i] = this.savedPieceState[i];
      }
      for (int y = 0; y < gridRows; y++) {
         for (int x = 0; x < gridCols; x++) {
            this.cells[x][y] = this.savedCells[x][y];
         }
      }
   }

   /**
    * Locks the target cell until render finishes the effect. A burst lasts 3 frames; the other
    * types last cellOffsets[distance] pixels, for example 42 for distance 2 at cellSize 21. Only
    * the piece types set the flag that hides the static piece.
    */
   private int spawnEffect(byte type, int x, int y, byte tile, int distance) {
      int slot = allocateEffectSlot();
      if (x < 8 && y < 8) {
         this.lockedCells[x][y] = 1;
      }
      this.effects[slot][0] = x;
      this.effects[slot][1] = y;
      this.effects[slot][2] = 0;
      this.effects[slot][5] = type;
      if (type == 0) {
         this.effects[slot][3] = 3;
         this.effects[slot][4] = 4;
      } else if (type != 1 && type != 4 && type != 2 && type != 6) {
         if (type == 3) {
            this.effects[slot][3] = cellOffsets[distance];
            this.effects[slot][4] = tile;
            this.effects[slot][6] = 1;
         } else if (type == 5) {
            this.effects[slot][3] = cellOffsets[distance];
            this.effects[slot][4] = tile;
            this.effects[slot][6] = 1;
         }
      } else {
         this.effects[slot][3] = cellOffsets[distance];
         this.effects[slot][4] = tile;
      }
      return slot;
   }

   /** Reuses a finished effect slot or appends a new one. */
   private int allocateEffectSlot() {
      // updateState resets effectCount to 0 on every advance, so slots only pile up while one
      // phase spawns effects.
      if (this.effectCount == 0) {
         this.effectCount++;
         return 0;
      }
      for (int i = 0; i < this.effectCount; i++) {
         if (this.effects[i][2] >= this.effects[i][3]) {
            return i;
         }
      }
      this.effectCount++;
      return this.effectCount - 1;
   }

   /**
    * True while any effect still holds a cell. updateState waits for this to become false.
    */
   private boolean hasActiveCells() {
      for (int x = 0; x < gridCols; x++) {
         for (int y = 0; y < gridRows; y++) {
            if (this.lockedCells[x][y] == 1) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Writes the piece's tile into all four of its cells, so matching and shifting treat them as
    * ordinary tiles of that kind.
    */
   private void stampPiece() {
      if (this.pieceActive) {
         this.cells[this.pieceState[0]][this.pieceState[1]] = (byte) this.pieceState[2];
         this.cells[this.pieceState[0] + 1][this.pieceState[1]] = (byte) this.pieceState[2];
         this.cells[this.pieceState[0]][this.pieceState[1] + 1] = (byte) this.pieceState[2];
         this.cells[this.pieceState[0] + 1][this.pieceState[1] + 1] = (byte) this.pieceState[2];
      }
   }

   private void addLine(int x1, int y1, int x2, int y2) {
      this.lines[0][this.lineCount] = x1;
      this.lines[1][this.lineCount] = y1;
      this.lines[2][this.lineCount] = x2;
      this.lines[3][this.lineCount++] = y2;
   }

   /**
    * Builds the grid lines around the selected bands, leaving gaps at the piece.
    */
   private void computeLines() {
      // The edges of the row band get full-width lines. The line between the two rows of a two-row
      // band runs full width except across the piece. Other horizontal lines are short segments
      // across the column band, left out at the piece's middle. Vertical lines mirror this.
      this.lineCount = 0;
      for (int y = 0; y <= gridRows; y++) {
         int startX = this.pieceCells[0];
         int endX = this.pieceCells[0] + 1;
         if (this.pieceCells[1] != -1) {
            endX = this.pieceCells[0] + 2;
         }
         if (this.pieceCells[2] != y && (this.pieceCells[3] == -1 || this.pieceCells[3] + 1 != y) && (this.pieceCells[3] != -1 || this.pieceCells[2] + 1 != y)) {
            if (this.pieceCells[2] + 1 == y && this.pieceCells[3] != -1 && this.pieceState[1] + 1 == y) {
               addLine(0, y, this.pieceState[0], y);
               addLine(this.pieceState[0] + 2, y, 8, y);
            } else if (this.pieceState[1] + 1 != y || this.pieceCells[1] == -1) {
               addLine(startX, y, endX, y);
            }
         } else {
            addLine(0, y, 8, y);
         }
      }
      for (int x = 0; x <= gridCols; x++) {
         int startY = this.pieceCells[2];
         int endY = this.pieceCells[2] + 1;
         if (this.pieceCells[3] != -1) {
            endY = this.pieceCells[2] + 2;
         }
         if (this.pieceCells[0] != x && (this.pieceCells[1] == -1 || this.pieceCells[1] + 1 != x) && (this.pieceCells[1] != -1 || this.pieceCells[0] + 1 != x)) {
            if (this.pieceCells[0] + 1 == x && this.pieceCells[1] != -1 && this.pieceState[0] + 1 == x) {
               addLine(x, 0, x, this.pieceState[1]);
               addLine(x, this.pieceState[1] + 2, x, 8);
            } else if (this.pieceState[0] + 1 != x || this.pieceCells[3] == -1) {
               addLine(x, startY, x, endY);
            }
         } else {
            addLine(x, 0, x, 8);
         }
      }
   }

   private void drawLines(Graphics g, int boardX, int boardY) {
      // Resets the clip, which drawSlide leaves narrowed, before drawing. The colour advances one
      // palette step per frame, mod 9.
      g.setClip(0, 0, 352, 416);
      g.setColor(PALETTE[this.paletteIndex++ % 9]);
      for (int i = 0; i < this.lineCount; i++) {
         g.drawLine(boardX + cellOffsets[this.lines[0][i]], boardY + cellOffsets[this.lines[1][i]], boardX + cellOffsets[this.lines[2][i]], boardY + cellOffsets[this.lines[3][i]]);
      }
   }

   /** Columns where a cleared 2x2 square at the top leaves room for a new piece. */
   private int[] findSquares() {
      // Returns each x where rows 0 and 1 of columns x and x + 1 are all cleared. That gives up to
      // 7 candidates.
      int[] found = new int[8];
      int count = 0;
      for (int x = 0; x < gridCols - 1; x++) {
         if (this.cleared[x][0] == 1 && this.cleared[x][1] == 1 && this.cleared[x + 1][0] == 1 && this.cleared[x + 1][1] == 1) {
            found[count++] = x;
         }
      }
      int[] result = new int[count];
      for (int i = 0; i < count; i++) {
         result[i] = found[i];
      }
      return result;
   }

   private void spawnMark() {
      // Tries up to 12 random cells that are neither marked nor on the piece. If all 12 tries
      // fail, no mark is added this time.
      int attempts = 0;
      do {
         int x = randomBelow(gridCols);
         int y = randomBelow(gridRows);
         if (!isPieceCell(x, y) && this.marks[x][y] != 1) {
            this.marks[x][y] = 1;
            return;
         }
      } while (attempts++ <= 10);
   }

   /** 1 if the lane is the piece's first row or column, 2 if its second, else 0. */
   private int pieceLaneOffset(int direction, int lane) {
      if (!this.pieceActive) {
         return 0;
      }
      if (direction <= 1) {
         if (this.pieceState[1] == lane) {
            return 1;
         }
         if (this.pieceState[1] + 1 == lane) {
            return 2;
         }
      } else {
         if (this.pieceState[0] == lane) {
            return 1;
         }
         if (this.pieceState[0] + 1 == lane) {
            return 2;
         }
      }
      return 0;
   }

   private boolean laneHasMark(int direction, int lane) {
      if (direction <= 1) {
         for (int x = 0; x < gridCols; x++) {
            if (this.marks[x][lane] == 1) {
               return true;
            }
         }
         return false;
      }
      for (int y = 0; y < gridRows; y++) {
         if (this.marks[lane][y] == 1) {
            return true;
         }
      }
      return false;
   }

   /** Chooses the cell within the hinted lane where the hint marker is shown. */
   private void pickTarget() {
      // For a row hint, picks a column in that row, and for a column hint a row, trying up to 10
      // random cells that are neither marked nor on the piece. If every try fails, the coordinate
      // stays 0.
      if (this.hintMove[0] == 0) {
         int attempts = 0;
         do {
            int x = randomBelow(gridRows);
            if (!isPieceCell(x, this.hintMove[2]) && this.marks[x][this.hintMove[2]] != 1) {
               this.hintMove[1] = x;
               return;
            }
         } while (attempts++ <= 8);
         return;
      }
      int attempts = 0;
      do {
         int y = randomBelow(gridCols);
         if (!isPieceCell(this.hintMove[1], y) && this.marks[this.hintMove[1]][y] != 1) {
            this.hintMove[2] = y;
            return;
         }
      } while (attempts++ <= 8);
   }

   /**
    * Looks for a row or column shift that produces a match; returns {axis, column, row} or null.
    */
   private int[] findHint() {
      // Rows are tested before columns. Lanes with marks are skipped, since render refuses to
      // slide them. A plain lane tries shifts 1 to 7.
      for (int row = 0; row < gridRows; row++) {
         if (!laneHasMark(0, row)) {
            int laneOffset = pieceLaneOffset(0, row);
            if (laneOffset == 0) {
               for (int shift = 1; shift < gridCols; shift++) {
                  if (testMove(0, shift, row, 1)) {
                     return new int[]{0, 0, row};
                  }
               }
               continue;
            }
            // The piece's first row tries the two-row band; its second row (laneOffset 2) has
            // nothing of its own to try.
            if (laneOffset == 1) {
               if (!laneHasMark(0, row + 1)) {
                  // Shifts for the two-lane band are limited so the piece stays on the board. For
                  // example, with the piece at x 4, i = 6 and 7 give right shifts of 2 and 1, and
                  // the left shifts run from -1 to -4.
                  for (int i = this.pieceState[0] + 2; i < 8; i++) {
                     if (testMove(0, gridCols - i, row, 2)) {
                        return new int[]{0, 0, row};
                     }
                  }
                  for (int i = 0; i < this.pieceState[0]; i++) {
                     if (testMove(0, -(i + 1), row, 2)) {
                        return new int[]{0, 0, row};
                     }
                  }
               }
            }
         }
      }
      for (int column = 0; column < gridCols; column++) {
         if (!laneHasMark(3, column)) {
            int laneOffset = pieceLaneOffset(3, column);
            if (laneOffset == 0) {
               for (int shift = 1; shift < gridRows; shift++) {
                  if (testMove(3, shift, column, 1)) {
                     return new int[]{1, column, 0};
                  }
               }
               continue;
            }
            if (laneOffset == 1) {
               if (!laneHasMark(3, column + 1)) {
                  for (int i = this.pieceState[1] + 2; i < 8; i++) {
                     if (testMove(3, gridRows - i, column, 2)) {
                        return new int[]{1, column, 0};
                     }
                  }
                  for (int i = 0; i < this.pieceState[1]; i++) {
                     if (testMove(3, -(i + 1), column, 2)) {
                        return new int[]{1, column, 0};
                     }
                  }
               }
            }
         }
      }
      return null;
   }

   /**
    * Same rotation as shiftColumns, but it leaves the piece and cursor alone, so findHint can
    * reuse it.
    */
   private void shiftRowBand(int rowStart, int rowCount, int delta) {
      byte[][] buf = new byte[8][rowCount];
      for (int localY = 0; localY < rowCount; localY++) {
         for (int localX = 0; localX < gridCols; localX++) {
            int rawX = localX + delta;
            if (rawX > 7) {
               rawX -= 8;
            }
            if (rawX < 0) {
               rawX = 8 + rawX;
            }
            buf[rawX][localY] = this.cells[localX][localY + rowStart];
         }
      }
      for (int localY = 0; localY < rowCount; localY++) {
         for (int localX = 0; localX < gridCols; localX++) {
            this.cells[localX][localY + rowStart] = buf[localX][localY];
         }
      }
   }

   private void shiftColumnBand(int colStart, int colCount, int delta) {
      byte[][] buf = new byte[colCount][8];
      for (int localX = 0; localX < colCount; localX++) {
         for (int localY = 0; localY < gridRows; localY++) {
            int rawY = localY + delta;
            if (rawY > 7) {
               rawY -= 8;
            }
            if (rawY < 0) {
               rawY = 8 + rawY;
            }
            buf[localX][rawY] = this.cells[localX + colStart][localY];
         }
      }
      for (int localX = 0; localX < colCount; localX++) {
         for (int localY = 0; localY < gridRows; localY++) {
            this.cells[localX + colStart][localY] = buf[localX][localY];
         }
      }
   }

   /** Tries a shift on a copy of the board and reports whether it would match. */
   private boolean testMove(int direction, int delta, int start, int count) {
      // The board and piece are restored afterwards, so a probe leaves no trace. The piece is
      // stamped first so it takes part in the match test.
      saveState();
      stampPiece();
      // A two-lane band holds the piece, which moves with it as in shiftColumns and shiftRows.
      if (direction == 0) {
         shiftRowBand(start, count, delta);
         if (count == 2) {
            this.pieceState[0] += delta;
         }
      } else {
         shiftColumnBand(start, count, delta);
         if (count == 2) {
            this.pieceState[1] += delta;
         }
      }
      boolean matched = hasAnyMatch();
      restoreState();
      return matched;
   }

   /**
    * Same flood fill as markMatches, but it runs from every cell without the cleared filter and
    * returns on the first group of three or more. A group holding the piece must reach six;
    * a smaller one is passed over.
    */
   private boolean hasAnyMatch() {
      for (int y = 0; y < 8; y++) {
         for (int x = 0; x < 8; x++) {
            this.groupLen = 0;
            byte tile = this.cells[x][y];
            this.addToGroup(x, y);
            int sweepIdx = 0;
            boolean expanding = true;
            while (expanding) {
               int entryOffset = this.groupOffset(sweepIdx);
               for (int dir = 0; dir < 4; dir++) {
                  int nx = this.groupBuf[entryOffset] + DIRECTIONS[dir][0];
                  int ny = this.groupBuf[entryOffset + 1] + DIRECTIONS[dir][1];
                  if (this.groupBuf[entryOffset + 2] == 0 && this.isSameBlock(tile, nx, ny) && this.isNewCell(nx, ny)) {
                     this.addToGroup(nx, ny);
                  }
               }
               this.groupBuf[entryOffset + 2] = 1;
               boolean allVisited = true;
               for (int m = 0; m < this.groupSize(); m++) {
                  int memberOffset = this.groupOffset(m);
                  if (this.groupBuf[memberOffset + 2] == 0) {
                     sweepIdx = m;
                     allVisited = false;
                     break;
                  }
               }
               if (allVisited) {
                  expanding = false;
               }
            }
            if (this.groupSize() >= 3) {
               if (!this.isPieceInGroup() || this.groupSize() >= 6) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * The highest event value pending is kept. EVENT_LAND also sets extraEvent, and takeEvents
    * resets both to EVENT_IDLE.
    */
   private void setEvent(byte event) {
      if (this.eventFlags < event) {
         this.eventFlags = event;
      }
      if (event == 0) {
         this.extraEvent = 1;
      }
   }

   /**
    * Returns {highest event, extraEvent}, then resets both. Both come back as EVENT_IDLE when
    * nothing happened since the last call.
    */
   public byte[] takeEvents() {
      byte[] events = {this.eventFlags, this.extraEvent};
      this.eventFlags = EVENT_IDLE;
      this.extraEvent = EVENT_IDLE;
      return events;
   }
}
