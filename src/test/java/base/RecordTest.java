/*
 * Runs the game twice over MicroEmulator's file-backed record store to check that the record
 * written at exit is read at the next start. The first run changes progress and the sound setting,
 * then exits through the main menu's last item. The static fields are then set back to their start
 * values, so the second start can only get the changes from the file.
 */
package base;

import static base.Phone.DOWN;
import static base.Phone.FIRE;
import static base.Phone.press;
import static org.junit.Assert.assertArrayEquals;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RecordTest {

   @Test
   public void exitSavesAndTheNextStartReadsTheRecord() throws Exception {
      // the host keeps record stores in files under user.home
      System.setProperty("user.home", Files.createTempDirectory("home").toString());
      Phone.start("--rms", "file");
      Phone.waitForStage(2);
      GameScreen.stageProgress[0] = 4;
      GameScreen.stageProgress[2] = 1;
      press(DOWN, DOWN, FIRE);
      Phone.waitForStage(20);
      // FIRE on stage 20 switches sound off, so settings[0] must come back as 0.
      press(FIRE);
      Phone.home();
      press(DOWN, DOWN, DOWN, DOWN);
      Phone.waitForStage(6);
      press(FIRE);
      Phone.waitFor("the MIDlet to be destroyed", new Phone.Check() {
         public boolean ok() {
            return !(MIDletBridge.getCurrentMIDlet() instanceof gameMIDlet);
         }
      });

      // a new start in a fresh VM has the defaults in its static fields
      GameScreen.settings = new int[] {1, 1};
      GameScreen.stageProgress = new byte[3];
      GameScreen.screen = GameScreen.SCREEN_START;
      GameScreen.currentImageSet = -1;
      Phone.start("--rms", "file");
      assertArrayEquals(new int[] {0, 1}, GameScreen.settings);
      assertArrayEquals(new byte[] {4, 0, 1}, GameScreen.stageProgress);
   }
}
