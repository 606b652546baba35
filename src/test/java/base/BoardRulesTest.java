package base;

import static base.Phone.get;
import static base.Phone.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The board's rules, on a board of level 1-1 built by the game and driven here with the loop
 * stopped.
 */
public class BoardRulesTest {
   /**
    * Codes that handleInput takes directly, not the negative key codes that Phone presses.
    */
   private static final int RIGHT = 0, UP = 2, DOWN = 3, SELECT = 4, NONE = -1;
   private GameBoard board;
   private byte[][] cells;
   private final Graphics graphics = Image.createImage(Phone.WIDTH, Phone.HEIGHT).getGraphics();

   @BeforeClass
   public static void enterLevelAndStopTheLoop() throws Exception {
      Phone.start();
      Phone.waitForStage(2);
      Phone.enterLevel();
      // Stopped so that only the test's own calls render or feed input while these tests run.
      Phone.screen.stopLoop();
      Thread.sleep(300);
   }

   @Before
   public void newBoard() throws Exception {
      // A fresh board per test from levelSpecs[0], the first level, with nothing pending from the
      // previous test.
      board = new GameBoard(Phone.screen, GameScreen.levelSpecs[0], 3);
      set(board, "pendingScore", 0);
      set(board, "pendingMove", -1);
      // SELECT takes the new board to state 0, play, before its cells are replaced.
      board.handleInput(SELECT);
      assertEquals(0, (int) get(board, "state"));
      // Every cell follows the pattern with no moves, so each test sets only the tiles it needs.
      cells = Phone.fillWithoutMoves(board);
   }

   /** Selects the bands under x, y and slides them by cells in direction. */
   private boolean slide(int x, int y, int direction, int cellCount) throws Exception {
      set(board, "cursor", new int[] {x, y});
      board.handleInput(SELECT);
      board.handleInput(direction);
      set(board, "moveOffset", cellCount * GameBoard.cellSize);
      board.commitMove();
      // Read straight after commitMove: phase 2 is what a matching slide leaves here.
      boolean matched = (int) get(board, "phase") == 2;
      board.handleInput(NONE);
      return matched;
   }

   /** Draws frames until the move has played out. */
   private void settle() throws Exception {
      // At most ten frames; it stops early once phase is back to 0.
      for (int frame = 0; frame < 10 && (int) get(board, "phase") != 0; frame++) {
         board.render(graphics, 0, 0);
      }
   }

   private int points() throws Exception {
      // Counts points not yet moved from pendingScore into score.
      return (int) get(board, "score") + (int) get(board, "pendingScore");
   }

   private void placePiece(int x, int y, int tile) throws Exception {
      set(board, "pieceActive", true);
      set(board, "pieceState", new int[] {x, y, tile});
      // The piece covers the 2x2 block from x, y, so x and y must be at most 6.
      cells[x][y] = cells[x + 1][y] = cells[x][y + 1] = cells[x + 1][y + 1] = (byte) tile;
   }

   @Test
   public void threeInLineClearAndTheBandWraps() throws Exception {
      cells[0][0] = cells[1][7] = cells[2][7] = 6;
      // column 0 up by one: the top tile wraps to the bottom, beside the two others
      assertTrue(slide(0, 5, UP, 1));
      assertEquals(6, cells[0][7]);
      byte[][] cleared = get(board, "cleared");
      assertEquals(3, cleared[0][7] + cleared[1][7] + cleared[2][7]);
      assertEquals(3, points());
   }

   @Test
   public void moreThanThreeCellsScoreDouble() throws Exception {
      // Sliding row 4 right moves the 4 at 2,4 into column 3, making four in a line, rows 2-5, at
      // 2 points each: 8.
      cells[3][2] = cells[3][3] = cells[3][5] = cells[2][4] = 4;
      assertTrue(slide(6, 4, RIGHT, 1));
      assertEquals(8, points());
   }

   @Test
   public void aMoveThatMatchesNothingIsUndone() throws Exception {
      byte[][] before = new byte[8][];
      for (int x = 0; x < 8; x++) {
         before[x] = cells[x].clone();
      }
      assertFalse(slide(0, 5, UP, 1));
      // Checked straight after the commit: a slide with no match leaves the cells as they were.
      assertArrayEquals(before, cells);
      settle();
      assertEquals(0, (int) get(board, "phase"));
      assertEquals(0, points());
   }

   @Test
   public void aGroupHoldingThePieceNeedsSix() throws Exception {
      placePiece(2, 2, 4);
      // column 1 down by one brings one 4 beside the piece: five cells do not match
      assertFalse(slide(1, 6, DOWN, 1));
      assertEquals(0, points());
      settle();
      // with a 4 already beside the piece, the same slide makes six: the piece goes for 10 more
      cells[1][2] = 4;
      assertTrue(slide(1, 6, DOWN, 1));
      assertFalse((boolean) get(board, "pieceActive"));
      // 10 for the piece plus six cells at 2 each: 22.
      assertEquals(10 + 2 * 6, points());
   }

   @Test
   public void noMoveLeftEndsPlayAndAKeyBuildsANewBoard() throws Exception {
      set(board, "hintDelayMs", -1L);
      board.handleInput(NONE);
      assertEquals(-1, (int) get(board, "state"));
      board.handleInput(SELECT);
      assertEquals(2, (int) get(board, "state"));
      assertFalse(Phone.isFilledWithoutMoves(board));
   }

   /** Lets the hint's delay pass and returns the axis (0 row, 1 column) and lane of the hint. */
   private int[] hint() throws Exception {
      set(board, "hintDelayMs", -1L);
      board.handleInput(NONE);
      assertEquals(0, (int) get(board, "state"));
      int[] move = get(board, "hintMove");
      // Example: an axis of 0 (row) reads the lane from move[2], an axis of 1 (column) reads it
      // from move[1].
      return new int[] {move[0], move[2 - move[0]]};
   }

   @Test
   public void theHintFindsTheOnlySlideThatMatches() throws Exception {
      // column 7 down by two lines up three 4s beside column 6
      cells[5][1] = cells[7][0] = 4;
      assertArrayEquals(new int[] {1, 7}, hint());
      // with the piece in rows 0-1, row 2 right by one brings a 0 between two others
      newBoard();
      placePiece(0, 0, 0);
      cells[3][1] = cells[3][3] = 0;
      assertArrayEquals(new int[] {0, 2}, hint());
   }

   @Test
   public void aMarkedCellStopsItsBand() throws Exception {
      byte[][] marks = get(board, "marks");
      marks[5][4] = 1;
      set(board, "cursor", new int[] {1, 4});
      board.handleInput(SELECT);
      board.handleInput(RIGHT);
      board.render(graphics, 0, 0);
      // The mark at 5,4 lies in row 4, so sliding that row right ends the selection with no move
      // pending and reports event 1.
      assertFalse((boolean) get(board, "selecting"));
      assertEquals(-1, (int) get(board, "pendingMove"));
      assertEquals(1, board.takeEvents()[0]);
   }
}
