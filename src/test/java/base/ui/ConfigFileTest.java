/*
 * Reads the resource /config-test.txt through ConfigFile and checks integers with their defaults,
 * values that keep their spaces and equal signs, and what the UTF-8 flag changes.
 */
package base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConfigFileTest {

   @Test
   public void missingOrMalformedKeysGiveTheDefault() throws Exception {
      ConfigFile config = new ConfigFile("/config-test.txt", false);
      assertEquals(3, config.getInt("STAGE", 1));
      assertEquals(-6, config.getInt("NEGATIVE", 0));
      assertEquals(7, config.getInt("MISSING", 7));
      // WORD holds text, so parseInt fails and the default 9 comes back.
      assertEquals(9, config.getInt("WORD", 9));
      assertNull(config.getString("MISSING"));
   }

   @Test
   public void valuesKeepTheirSpacesAndEqualSigns() throws Exception {
      ConfigFile config = new ConfigFile("/config-test.txt", false);
      assertEquals(" in ", config.getString("SPACED"));
      // Only the first '=' splits a line, so the rest stays in the value.
      assertEquals("a=b", config.getString("EQUALS"));
   }

   @Test
   public void theFlagDecodesUtf8() throws Exception {
      assertEquals("caf\u00e9", new ConfigFile("/config-test.txt", true).getString("WORD"));
      // Read as ISO-8859-1, the two UTF-8 bytes of é become two characters.
      assertEquals("caf\u00c3\u00a9", new ConfigFile("/config-test.txt", false).getString("WORD"));
   }
}
