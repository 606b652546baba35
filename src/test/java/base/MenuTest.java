/*
 * Drives the menu scenes with key presses and follows GameScreen.stage, the number of the scene
 * shown: 1 is the title and 2 to 6 are the main menu items. The checks read the selection bar's
 * colour at fixed pixels, texts drawn with the game's own fonts, and the saved record. Each test
 * starts from Play through Phone.home and sets any slot progress it changes back to 0.
 */
package base;

import static base.Phone.DOWN;
import static base.Phone.FIRE;
import static base.Phone.LEFT;
import static base.Phone.RIGHT;
import static base.Phone.RIGHT_SOFT;
import static base.Phone.UP;
import static base.Phone.press;
import static base.Phone.waitForStage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import base.ui.GameCanvas;
import base.ui.SoundPlayer;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
   /**
    * Colour of the selection bar without its alpha byte, as Phone.pixel returns it.
    */
   private static final int BAR = 0x3060a0;

   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
      // the title stays for its delay, then goes on to the main menu by itself
      assertEquals(1, GameScreen.stage);
      // Anchor 17 is TOP | HCENTER, so x 88 is the middle of the 176-pixel screen.
      assertTrue(Phone.shows(GameScreen.texts[0], 0, 88, 82, 17));
      // Still on the title 1.5 s in, so the move to the main menu waits on its delay, not on a
      // key.
      Thread.sleep(1500);
      assertEquals(1, GameScreen.stage);
      waitForStage(2);
   }

   @Test
   public void mainMenuMovesAndOpensEachItem() throws Exception {
      Phone.home();
      assertTrue(Phone.shows(GameScreen.texts[5], 0, 88, 135, 17));
      // Stages that FIRE opens from the items at stages 2, 3, 4 and 5.
      int[] opens = {14, 8, 20, 23};
      for (int item = 0; item < 4; item++) {
         waitForStage(2 + item);
         // The bar under item n covers y 59 + 25n, so row 109 for the third item.
         assertEquals(BAR, Phone.pixel(20, 59 + 25 * item));
         press(FIRE);
         waitForStage(opens[item]);
         press(RIGHT_SOFT);
         waitForStage(2 + item);
         press(DOWN);
      }
      waitForStage(6);
      // no item past the last or before the first: their params are 255
      press(DOWN);
      waitForStage(6);
      // Four presses reach stage 2 from 6; the fifth checks that the first item stays selected.
      press(UP, UP, UP, UP, UP);
      waitForStage(2);
      // The right soft key on the main menu itself goes nowhere.
      press(RIGHT_SOFT);
      waitForStage(2);
   }

   @Test
   public void slotsShowTheNextTargetThenComplete() throws Exception {
      Phone.home();
      press(FIRE);
      waitForStage(14);
      // LEFT cannot go before the first slot, and three RIGHT presses from 14 stop at 16, so one
      // is ignored.
      press(LEFT);
      waitForStage(14);
      press(RIGHT, RIGHT, RIGHT);
      waitForStage(16);
      press(LEFT);
      waitForStage(15);
      GameScreen.stageProgress[1] = 2;
      press(FIRE);
      waitForStage(18);
      assertFalse(GameScreen.holding);
      press(FIRE);
      // slot 2 at progress 2: row 1 * 8 + 2 of levelSpecs
      assertTrue(Phone.shows("$" + GameScreen.levelSpecs[10][1], 2, 88, 141, 17));
      press(RIGHT_SOFT);
      waitForStage(15);
      // At progress 7 the slot shows texts[32] instead of a target, and FIRE on it builds no
      // board.
      GameScreen.stageProgress[1] = 7;
      press(FIRE, FIRE);
      assertTrue(Phone.shows(GameScreen.texts[32], 2, 88, 141, 17));
      press(FIRE);
      // a complete slot enters no level
      waitForStage(18);
      assertEquals(null, Phone.screen.board);
      GameScreen.stageProgress[1] = 0;
   }

   @Test
   public void galleryStepsUpToTheProgressThenShowsComplete() throws Exception {
      Phone.home();
      press(DOWN, FIRE);
      waitForStage(8);
      // Two RIGHT presses step from stage 8 to 10.
      press(RIGHT, RIGHT);
      waitForStage(10);
      GameScreen.stageProgress[2] = 2;
      press(FIRE);
      waitForStage(13);
      assertEquals(0, GameScreen.level);
      // The gallery opens at level 0 and each FIRE steps up by one until it reaches the slot's
      // progress, 2 here; the next FIRE keeps level 2 and sets complete.
      press(FIRE, FIRE);
      assertEquals(2, GameScreen.level);
      assertFalse(GameScreen.complete);
      press(FIRE);
      assertEquals(2, GameScreen.level);
      assertTrue(GameScreen.complete);
      assertTrue(Phone.shows(GameScreen.texts[32], 2, 88, 141, 17));
      press(RIGHT_SOFT);
      waitForStage(10);
      press(RIGHT_SOFT);
      // Backing out of the gallery returns to its main menu item, stage 3.
      waitForStage(3);
      GameScreen.stageProgress[2] = 0;
   }

   @Test
   public void settingsToggleShowAndSave() throws Exception {
      Phone.home();
      press(DOWN, DOWN, FIRE);
      waitForStage(20);
      // This pixel shows the sound switch: the bar colour while on, black once off.
      assertEquals(BAR, Phone.pixel(155, 61));
      GameCanvas.debugLog = "";
      press(FIRE);
      assertEquals(0, GameScreen.settings[0]);
      assertEquals("", GameCanvas.debugLog);
      Phone.waitFor("sound off shown", new Phone.Check() {
         public boolean ok() {
            return Phone.pixel(155, 61) == 0;
         }
      });
      press(DOWN, FIRE);
      waitForStage(21);
      assertEquals(0, GameScreen.settings[1]);
      assertFalse(SoundPlayer.vibrateEnabled);
      // The record is saved at once: bytes 0 and 1 hold the two settings, 2 to 4 each slot's
      // progress, all 0 here.
      assertArrayEquals(new byte[] {0, 0, 0, 0, 0}, Phone.savedRecord());
      press(UP, FIRE);
      // sound on asks for the menu music again
      assertEquals("3,", GameCanvas.debugLog);
      press(DOWN, FIRE);
      assertTrue(SoundPlayer.vibrateEnabled);
      assertArrayEquals(new byte[] {1, 1, 0, 0, 0}, Phone.savedRecord());
      press(DOWN);
      waitForStage(22);
      press(FIRE);
      // FIRE on stage 22 goes back to the main menu's settings item, stage 4.
      waitForStage(4);
   }

   @Test
   public void resetClearsAndSavesProgressOnlyOnFire() throws Exception {
      Phone.home();
      GameScreen.stageProgress[0] = 3;
      GameScreen.stageProgress[2] = 5;
      press(DOWN, DOWN, DOWN, FIRE);
      waitForStage(23);
      // The right soft key leaves the reset question without touching progress.
      press(RIGHT_SOFT);
      waitForStage(5);
      assertEquals(3, GameScreen.stageProgress[0]);
      press(FIRE);
      waitForStage(23);
      press(FIRE);
      waitForStage(5);
      assertArrayEquals(new byte[] {0, 0, 0}, GameScreen.stageProgress);
      assertArrayEquals(new byte[] {0, 0, 0}, Arrays.copyOfRange(Phone.savedRecord(), 2, 5));
   }

   @Test
   public void sceneParamsForcedNothingAndNone() throws Exception {
      Phone.home();
      // 101 does nothing
      Phone.screen.scene.params[4] = 101;
      // With that param at 101, FIRE leaves stage 2 as it is.
      press(FIRE);
      waitForStage(2);
      // a forced stage wins over the key's own target
      Phone.screen.scene.params[7] = 4;
      // No key is pressed here: the forced param alone moves the menu to stage 4.
      waitForStage(4);
      press(FIRE);
      waitForStage(20);
      press(RIGHT_SOFT);
      waitForStage(4);
   }
}
