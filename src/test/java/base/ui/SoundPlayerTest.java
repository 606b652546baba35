/*
 * Checks that SoundPlayer, when a second track starts while another plays, starts the new player
 * with the loop count given for it.
 */
package base.ui;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundPlayerTest {

   @Test
   public void switchingTracksKeepsTheNewTracksLoopCount() throws Exception {
      SoundPlayer.soundEnabled = true;
      SoundPlayer.logDisabled = true;
      SoundPlayer sound = new SoundPlayer(new String[] {"/s/0", "/s/1"}, SoundPlayer.MODE_LOOP, true);
      sound.playTrack(0, 1);
      assertEquals(1, sound.playTrack(1, 3));
      assertEquals(Player.STARTED, sound.players[1].getState());
      // loopCount is private, so it is read by reflection; it must hold track 1's count of 3, not
      // track 0's 1.
      Field loopCount = SoundPlayer.class.getDeclaredField("loopCount");
      loopCount.setAccessible(true);
      assertEquals(3, loopCount.get(sound));
      sound.dispose();
   }
}
