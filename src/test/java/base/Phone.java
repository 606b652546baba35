package base;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Starts the MIDlet in MicroEmulator's Headless host, presses its keys and reads its display.
 */
public final class Phone {
   /**
    * Raw key codes passed to the screen's keyPressed and keyReleased.
    */
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
   /**
    * Screen size in pixels; each frame holds WIDTH * HEIGHT pixels.
    */
   public static final int WIDTH = 176, HEIGHT = 220;

   public static GameScreen screen;
   /**
    * Volatile because the repaint listener writes it on the emulator's thread.
    */
   private static volatile int[] frame;

   /** Starts the game as the host does; extra host arguments go before the MIDlet class. */
   public static GameScreen start(String... hostArgs) throws Exception {
      // Two places for the class loader option, one for the MIDlet class; start("--rms", "file")
      // gives 5 arguments.
      String[] args = new String[hostArgs.length + 3];
      args[0] = "--appclassloader";
      args[1] = "system";
      System.arraycopy(hostArgs, 0, args, 2, hostArgs.length);
      args[args.length - 1] = "base.gameMIDlet";
      // Cleared so the wait below needs a frame from this start; RecordTest starts twice in one
      // VM.
      frame = null;
      Headless.main(args);
      waitFor("the game screen", new Check() {
         public boolean ok() {
            Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            // Waits until the MIDlet has made its GameScreen the current display.
            screen = current instanceof GameScreen ? (GameScreen) current : null;
            return screen != null;
         }
      });
      Object display = DeviceFactory.getDevice().getDeviceDisplay();
      // The private field context of the device display leads to the component that reports
      // repaints.
      Field context = display.getClass().getDeclaredField("context");
      context.setAccessible(true);
      ((EmulatorContext) context.get(display)).getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
         public void repaintInvoked(MutableImage image) {
            // A new array for each repaint, so a reader holding the old one never sees it half
            // overwritten.
            int[] pixels = new int[WIDTH * HEIGHT];
            image.getRGB(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
            frame = pixels;
         }
      });
      waitFor("the game loop", new Check() {
         public boolean ok() {
            // Needs the game past SCREEN_START, its loop running, and at least one frame painted.
            return GameScreen.screen != GameScreen.SCREEN_START && GameScreen.running && frame != null;
         }
      });
      return screen;
   }

   /** Holds each key across a frame, then releases it and lets a frame pass. */
   public static void press(int... keyCodes) throws InterruptedException {
      for (int keyCode : keyCodes) {
         screen.keyPressed(keyCode);
         Thread.sleep(250);
         screen.keyReleased(keyCode);
         Thread.sleep(150);
      }
   }

   public interface Check {
      boolean ok() throws Exception;
   }

   public static void waitFor(String what, Check check) throws Exception {
      // Fails after 8 s, checking every 20 ms.
      long end = System.currentTimeMillis() + 8000;
      while (!check.ok()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(20);
      }
   }

   public static void waitForStage(final int stage) throws Exception {
      // The message is built once, so it shows the stage at the start of the wait.
      waitFor("stage " + stage + " (at " + GameScreen.stage + ")", new Check() {
         public boolean ok() {
            // The stage alone is not enough; it must also be on the menu screen.
            return GameScreen.stage == stage && GameScreen.screen == GameScreen.SCREEN_MENU;
         }
      });
   }

   /** From Play in the main menu, into slot 1's next level. */
   public static GameBoard enterLevel() throws Exception {
      // Four presses from Play, the first main menu item, reach the level.
      press(FIRE, FIRE, FIRE, FIRE);
      waitFor("the level", new Check() {
         public boolean ok() {
            return GameScreen.screen == GameScreen.SCREEN_GAME && screen.board != null;
         }
      });
      return screen.board;
   }

   /** The record that the game saved in its record store "agn". */
   public static byte[] savedRecord() throws Exception {
      // false opens the store without creating it, so this throws if the game has not saved yet.
      RecordStore store = RecordStore.openRecordStore("agn", false);
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      return record;
   }

   /** Reads a field of the board, static or not. */
   @SuppressWarnings("unchecked")
   public static <T> T get(GameBoard board, String name) throws Exception {
      Field field = GameBoard.class.getDeclaredField(name);
      field.setAccessible(true);
      return (T) field.get(board);
   }

   public static void set(GameBoard board, String name, Object value) throws Exception {
      Field field = GameBoard.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(board, value);
   }

   /**
    * Fills the board with (x + 3y) % 8: no two neighbours are equal, and no slide lines up three.
    */
   public static byte[][] fillWithoutMoves(GameBoard board) throws Exception {
      byte[][] cells = get(board, "cells");
      for (int x = 0; x < 8; x++) {
         for (int y = 0; y < 8; y++) {
            // Neighbours differ by 1 across and by 3 down, mod 8; e.g. row 1 reads 3, 4, 5, 6, 7,
            // 0, 1, 2.
            cells[x][y] = (byte) ((x + 3 * y) % 8);
         }
      }
      return cells;
   }

   public static boolean isFilledWithoutMoves(GameBoard board) throws Exception {
      byte[][] cells = get(board, "cells");
      boolean same = true;
      for (int x = 0; x < 8; x++) {
         for (int y = 0; y < 8; y++) {
            same &= cells[x][y] == (x + 3 * y) % 8;
         }
      }
      return same;
   }

   /** The colour last displayed at x, y. */
   public static int pixel(int x, int y) {
      // Drops the alpha byte, so colours compare as plain RGB.
      return frame[y * WIDTH + x] & 0xffffff;
   }

   /** Presses the right soft key until the main menu shows, then goes up to Play. */
   public static void home() throws Exception {
      // Stages 2 to 6 are the main menu items.
      while (GameScreen.stage < 2 || GameScreen.stage > 6) {
         press(RIGHT_SOFT);
      }
      while (GameScreen.stage != 2) {
         press(UP);
      }
   }

   /**
    * True when a displayed frame holds every fully drawn pixel of the text as the game's own font
    * draws it at that place.
    */
   public static boolean shows(String text, int font, int x, int y, int anchor) throws Exception {
      Image expected = Image.createImage(WIDTH, HEIGHT);
      Graphics g = expected.getGraphics();
      g.setColor(0);
      // The text is drawn alone on black, so its brightest pixel is its full ink.
      g.fillRect(0, 0, WIDTH, HEIGHT);
      GameScreen.fonts[font].drawText(g, text, x, y, anchor);
      int[] glyphs = new int[WIDTH * HEIGHT];
      expected.getRGB(glyphs, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
      // Fainter edge pixels are below ink and are not checked.
      int ink = 0;
      for (int pixel : glyphs) {
         ink = Math.max(ink, pixel & 0xffffff);
      }
      long end = System.currentTimeMillis() + 3000;
      do {
         // One reference per try, so a new frame arriving during the loop is not mixed in.
         int[] shown = frame;
         boolean all = true;
         for (int i = 0; i < glyphs.length && all; i++) {
            // Only pixels at full ink must match; every other pixel of the frame may hold
            // anything.
            all = (glyphs[i] & 0xffffff) != ink || (shown[i] & 0xffffff) == ink;
         }
         if (all) {
            return true;
         }
         Thread.sleep(50);
      } while (System.currentTimeMillis() < end);
      return false;
   }
}
