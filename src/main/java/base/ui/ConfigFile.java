package base.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads a resource of KEY=VALUE lines. The texts are decoded as UTF-8 when utf8 is set, otherwise
 * one byte gives one character.
 */
public class ConfigFile
{

    private Hashtable values = new Hashtable();

    public ConfigFile(String fileName, boolean utf8) throws Exception
    {
        InputStream in = getClass().getResourceAsStream(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1)
        {
            bytes.write(b);
        }
        in.close();
        // ISO-8859-1 maps each byte to exactly one character, so with utf8 off a two-byte UTF-8
        // letter comes back as two characters.
        String text = new String(bytes.toByteArray(), utf8 ? "UTF-8" : "ISO-8859-1");
        int start = 0;
        while (start < text.length())
        {
            int end = text.indexOf('\n', start);
            if (end == -1)
            {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Strips the carriage return of CRLF lines, so a value never ends in '\r'.
            if (line.endsWith("\r"))
            {
                line = line.substring(0, line.length() - 1);
            }
            int eq = line.indexOf('=');
            // Lines without '=' or with it first, an empty key, are skipped. A key seen twice
            // keeps its last value.
            if (eq > 0)
            {
                // Splits at the first '='. Only the key is trimmed; the value keeps its spaces and
                // any later '='.
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1));
            }
            start = end + 1;
        }
    }

    /**
     * Returns null for a missing key.
     */
    public String getString(String key)
    {
        return (String) values.get(key);
    }

    /**
     * A missing key, or a value that is not a whole number, gives defaultValue.
     */
    public int getInt(String key, int defaultValue)
    {
        try
        {
            // A missing key makes getString return null, and the exception this throws is caught
            // below like a NumberFormatException.
            return Integer.parseInt(getString(key).trim());
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
    }
}
