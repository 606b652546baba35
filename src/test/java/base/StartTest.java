package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import base.ui.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
   }

   @Test
   public void startReadsConfigTextsFontsAndRunsTheLoop() throws Exception {
      // cfg.d
      assertEquals(-6, GameScreen.leftKey1);
      assertEquals(-6, GameScreen.leftKey2);
      assertEquals(-7, GameScreen.rightKey1);
      assertEquals(-7, GameScreen.rightKey2);
      assertEquals(3, GameCanvas.layoutColumn);
      // t.txt
      assertEquals(33, GameScreen.texts.length);
      assertEquals(" in ", GameScreen.texts[13]);
      assertEquals("Complete", GameScreen.texts[32]);
      // fonts measure their glyphs: a space is narrower than a letter, and widths add up
      for (int i = 0; i < 3; i++) {
         int letter = GameScreen.fonts[i].getTextWidth("W");
         assertTrue(letter > GameScreen.fonts[i].getTextWidth(" "));
         // Two letters are exactly twice one, so no spacing is added between glyphs.
         assertEquals(2 * letter, GameScreen.fonts[i].getTextWidth("WW"));
      }
      // a first word wider than the line stands on a line of its own, the rest on the next
      Graphics g = Image.createImage(Phone.WIDTH, Phone.HEIGHT).getGraphics();
      assertEquals(2, Phone.screen.scene.drawWrappedText(g, "WWWWWWWWWW ab", 1, 0, 0, 20, 40, 20));
      // the saved record is read and the loop runs, with the menu music asked for
      assertEquals(1, GameScreen.settings[0]);
      assertTrue(GameScreen.running);
      // Sound id 3 is the menu music.
      assertEquals("3,", GameCanvas.debugLog);
   }
}
