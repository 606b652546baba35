/*
 * Plays levels in the running MIDlet with key presses. Results are checked against the board's
 * private fields, read with Phone.get, and against the pixels of the displayed frame. Each test
 * reaches its level through play, which sets slot 1's progress, enters the level and leaves its
 * intro. Each test then returns to stage 17 with a key. GameScreen.stageProgress and
 * GameScreen.settings are static and shared by every test in the class, so any test that changes
 * them puts them back. The device is swapped once for a proxy that counts vibrations.
 */
package base;

import static base.Phone.FIRE;
import static base.Phone.LEFT;
import static base.Phone.RIGHT;
import static base.Phone.RIGHT_SOFT;
import static base.Phone.UP;
import static base.Phone.get;
import static base.Phone.press;
import static base.Phone.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import base.ui.GameCanvas;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The level jobs, played with the keys in the running MIDlet. */
public class LevelTest {
   /**
    * 110 on the 220-pixel screen; the intro and end headings sit 37 pixels above it, at y 73, and
    * the win time 26 above it, at y 84.
    */
   private static final int MIDDLE = Phone.HEIGHT >> 1;
   /**
    * Raised on whichever thread the game vibrates from and read on the test thread, hence
    * volatile; the event test sets it to 0 before counting.
    */
   private static volatile int vibrations = 0;
   private GameBoard board;

   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
      final Device device = DeviceFactory.getDevice();
      // The real device is kept so the proxy can forward every call, vibrate included, after
      // counting it; the game still vibrates while the test watches.
      DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
            new InvocationHandler() {
               public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                  if (method.getName().equals("vibrate")) {
                     vibrations++;
                  }
                  return method.invoke(device, args);
               }
            }));
      Phone.waitForStage(2);
   }

   /** From the main menu into slot 1's next level, then past its intro. */
   private void play(int progress) throws Exception {
      Phone.home();
      // Slot 1's progress picks the level entered: progress 1 gives level 1-2, which the intro
      // heading must name.
      GameScreen.stageProgress[0] = (byte) progress;
      board = Phone.enterLevel();
      assertTrue(showsCentred(GameScreen.texts[31] + "1-" + (progress + 1), MIDDLE - 37));
      // LEFT leaves the intro; state 0 is the board taking input.
      press(LEFT);
      assertEquals(0, (int) get(board, "state"));
   }

   private boolean showsCentred(String text, int y) throws Exception {
      // Centres by hand: a text 40 pixels wide starts at (176 - 40) >> 1 = 68, and anchor 20 is
      // TOP | LEFT, so y is the top of the glyphs.
      return Phone.shows(text, 1, (Phone.WIDTH - GameScreen.fonts[1].getTextWidth(text)) >> 1, y, 20);
   }

   private boolean showsCounter(String digits) throws Exception {
      // The score counter is drawn in font 1 behind a dollar sign, at x 10 and 15 pixels above the
      // bottom edge.
      return Phone.shows("$" + digits, 1, 10, Phone.HEIGHT - 15, 20);
   }

   private void waitForIdle() throws Exception {
      Phone.waitFor("the move to play out", new Phone.Check() {
         public boolean ok() throws Exception {
            // Idle needs all three: the slide or match animation over, no band selected, and no
            // score still waiting to be added to the total.
            return (int) get(board, "phase") == 0 && !(boolean) get(board, "selecting")
                  && (int) get(board, "pendingScore") == 0;
         }
      });
   }

   /** Holds a direction until the band has slid one cell, then releases it. */
   private void slideOneCell(int keyCode) throws Exception {
      // The key stays down while the game loop grows moveOffset; releasing it once a full cell has
      // passed makes a one-cell slide.
      Phone.screen.keyPressed(keyCode);
      Phone.waitFor("the band to slide", new Phone.Check() {
         public boolean ok() throws Exception {
            return (int) get(board, "moveOffset") >= GameBoard.cellSize;
         }
      });
      Phone.screen.keyReleased(keyCode);
   }

   @Test
   public void enterAndLeaveALevel() throws Exception {
      play(1);
      // The level's target is the second entry of its levelSpecs row.
      assertEquals(GameScreen.levelSpecs[1][1], (int) get(board, "targetScore"));
      press(RIGHT_SOFT);
      Phone.waitForStage(17);
      // Leaving without winning keeps the slot's progress; it is then reset so later tests start
      // at level 1-1.
      assertEquals(1, GameScreen.stageProgress[0]);
      GameScreen.stageProgress[0] = 0;
   }

   @Test
   public void playSlidesClearsScoresAndSlidesBack() throws Exception {
      play(0);
      // The presses must end in column 0, so that FIRE selects the band holding cells[0][0].
      press(LEFT, LEFT, LEFT);
      assertArrayEquals(new int[] {0, 3}, (int[]) get(board, "cursor"));
      byte[][] cells = Phone.fillWithoutMoves(board);
      // Column 0 up by one wraps its top 6 to row 7, beside the 6s in columns 1 and 2.
      cells[0][0] = cells[1][7] = cells[2][7] = 6;
      press(FIRE);
      assertTrue((boolean) get(board, "selecting"));
      slideOneCell(UP);
      waitForIdle();
      int score = board.clampedScore();
      assertTrue(score >= 3);
      // The displayed counter must equal the clamped score as padNumber formats it.
      assertTrue(showsCounter(Phone.screen.padNumber(score, 3)));

      // a slide that lines up nothing slides back
      Phone.fillWithoutMoves(board);
      press(FIRE);
      slideOneCell(UP);
      waitForIdle();
      // (0 + 3 * 2) % 8 = 6 is the fill value of row 2, so column 0 stands as filled and has not
      // kept the shift.
      assertEquals(6, cells[0][2]);
      assertEquals(score, board.clampedScore());
      press(RIGHT_SOFT);
      Phone.waitForStage(17);
   }

   @Test
   public void noMoveLeftShowsItAndAKeyBuildsANewBoard() throws Exception {
      play(0);
      Phone.fillWithoutMoves(board);
      set(board, "hintDelayMs", -1L);
      // With no slide able to match and the hint delay already past, the board reports no move
      // left and shows texts[24].
      assertTrue(showsCentred(GameScreen.texts[24], MIDDLE - 37));
      press(FIRE);
      // a new board flashes in, then shows the intro
      assertEquals(2, (int) get(board, "state"));
      assertTrue((boolean) get(board, "flashing"));
      assertFalse(Phone.isFilledWithoutMoves(board));
      press(RIGHT_SOFT);
      Phone.waitForStage(17);
   }

   @Test
   public void winShowsTheTimeThenRaisesTheSlotsProgress() throws Exception {
      play(0);
      int target = GameScreen.levelSpecs[0][1];
      set(board, "score", target + 7);
      assertTrue(showsCentred(GameScreen.texts[27], MIDDLE - 37));
      // The counter shows the target, not target + 7.
      assertTrue(showsCounter("" + target));
      // The time line joins the target, texts[13] and the board's minutes and seconds, each padded
      // to width 2.
      String time = "$" + target + GameScreen.texts[13] + Phone.screen.padNumber((int) get(board, "minutes"), 2) + ":"
            + Phone.screen.padNumber((int) get(board, "seconds"), 2);
      assertTrue(showsCentred(time, MIDDLE - 26));
      press(FIRE);
      Phone.waitForStage(17);
      // Winning level 1-1 raises slot 1 to progress 1, leaves GameScreen.timer above 0 and saves
      // it: byte 2 of the record holds slot 1's progress, after the two settings bytes.
      assertEquals(1, GameScreen.stageProgress[0]);
      assertTrue(GameScreen.timer > 0);
      assertEquals(1, Phone.savedRecord()[2]);
      GameScreen.stageProgress[0] = 0;
   }

   /** Selects the piece's row at the right edge and pushes it right, where it lands at once. */
   private void land() throws Exception {
      set(board, "pieceActive", true);
      set(board, "pieceState", new int[] {6, 3, 0});
      set(board, "cursor", new int[] {6, 3});
      // Pushing the right-edge row right lands the piece in columns 6-7 at once, raising one
      // event, logged as 0.
      press(FIRE, RIGHT);
      waitForIdle();
   }

   @Test
   public void boardEventsPlayAndVibrateOnlyWhileSwitchedOn() throws Exception {
      play(0);
      // setEvent is private and takes a byte, so it is opened by reflection to raise events
      // directly.
      Method setEvent = GameBoard.class.getDeclaredMethod("setEvent", byte.class);
      setEvent.setAccessible(true);
      GameCanvas.debugLog = "";
      vibrations = 0;
      land();
      assertEquals("0,", GameCanvas.debugLog);
      assertEquals(1, vibrations);
      // after a sound, ten frames pass before the next one
      Thread.sleep(1200);
      setEvent.invoke(board, (byte) 2);
      Thread.sleep(300);
      setEvent.invoke(board, (byte) 1);
      Thread.sleep(300);
      assertEquals("0,2,", GameCanvas.debugLog);
      Thread.sleep(1000);
      setEvent.invoke(board, (byte) 1);
      Thread.sleep(300);
      assertEquals("0,2,1,", GameCanvas.debugLog);

      // With sound and vibration off, a landing logs nothing and adds no vibration; settings go
      // back to 1, 1 for later tests.
      GameScreen.settings = new int[] {0, 0};
      land();
      assertEquals("0,2,1,", GameCanvas.debugLog);
      assertEquals(1, vibrations);
      GameScreen.settings = new int[] {1, 1};
      press(RIGHT_SOFT);
      Phone.waitForStage(17);
      assertFalse(GameScreen.holding);
   }
}
