/*
 * Renders text from per-page glyph strip images, or hands it to the platform default font when
 * useSystemFont is set. load reads each page's PNG strip and binary metrics file into arrays
 * indexed by page. drawText and getTextWidth then walk a string, look each character up page by
 * page and apply the same widths, spacing and space width, so a measured width matches what is
 * drawn. In bitmap mode load must run before drawing or measuring, and getFontHeight reads the
 * first page's image, so that page must have loaded.
 */
package base.ui;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont
{

    /**
     * One strip image per page, with its glyphs placed side by side along its width.
     */
    private Image[] glyphImages;
    /**
     * Per page, the x position of each glyph inside the strip: entry j+1 is entry j plus glyph j's
     * width, so entry 0 is 0 and there is one more slot than glyphs.
     */
    private int[][] glyphOffsets;
    /**
     * Per page, each glyph's width in pixels as read from the metrics file.
     */
    private byte[][] glyphWidths;
    /**
     * Per page, the characters in strip order; a character's index here is its index into
     * glyphOffsets and glyphWidths.
     */
    public String[] glyphChars;
    /**
     * Pixels added after every drawn glyph; each page loaded overwrites it.
     */
    private int charSpacing = 0;
    /**
     * Count of pages whose metrics file parsed to the end; lookups search only page indexes below
     * this count.
     */
    private int pageCount = 0;
    public boolean useSystemFont = false;
    /**
     * Advance for a space character, which has no glyph.
     */
    private int spaceWidth = 2;
    /**
     * Read from the metrics file; drawText subtracts it for BASELINE anchoring and wrapped text
     * adds it to the line step.
     */
    public int lineGap = 2;
    /**
     * When true, glyphs are drawn with x and y swapped and the font height comes from the strip
     * width.
     */
    private boolean vertical = false;

    /**
     * Loads page i from prefix + "font_" + i, using .png for the strip and .dat for the metrics;
     * failures on a page are swallowed and that page is simply not counted.
     */
    public void load(MIDlet midlet, String prefix, boolean vertical)
    {
        this.vertical = vertical;

        if (!this.useSystemFont)
        {
            this.pageCount = 0;
            this.glyphChars = new String[1];
            this.glyphImages = new Image[this.glyphChars.length];
            this.glyphOffsets = new int[this.glyphChars.length][];
            this.glyphWidths = new byte[this.glyphChars.length][];

            for (int i = 0; i < glyphImages.length; i++)
            {                
                try
                {
                    this.glyphImages[i] = Image.createImage(prefix + "font_" + i + ".png");
                    StringBuffer charList = new StringBuffer();
                    DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(prefix + "font_" + i + ".dat"));

                    try
                    {
                        // Header is four bytes (glyph count read unsigned, spacing, space width,
                        // line gap), then per glyph a UTF string and a width byte.
                        int charCount = stream.readByte() & 0xFF;
                        this.charSpacing = stream.readByte();
                        this.spaceWidth = stream.readByte();
                        this.lineGap = stream.readByte();
                        this.glyphOffsets[i] = new int[charCount + 1];
                        this.glyphWidths[i] = new byte[charCount + 1];

                        for (int j = 0; j < charCount; j++)
                        {
                            charList.append(stream.readUTF());
                            this.glyphWidths[i][j] = stream.readByte();
                            // Running sum gives each glyph's left edge: widths 5, 3, 4 give
                            // offsets 0, 5, 8, 12.
                            this.glyphOffsets[i][j + 1] = this.glyphOffsets[i][j] + this.glyphWidths[i][j];
                        }

                        stream.close();
                        // Incremented only after the whole file parsed, so a page whose metrics
                        // stop partway is not counted.
                        this.pageCount++;
                    }
                    catch (Exception ex)
                    {
                    }

                    // Set even when the metrics read failed partway, holding the characters read
                    // before the failure.
                    this.glyphChars[i] = charList.toString();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Anchors by shifting x and y, then draws each glyph by clipping to its cell and drawing the
     * whole strip shifted so that glyph lands at pos.
     */
    public void drawText(Graphics g, String str, int x, int y, int anchor)
    {
       if (!this.useSystemFont)
       {
           int clipX = g.getClipX();
           int clipY = g.getClipY();
           int clipW = g.getClipWidth();
           int clipH = g.getClipHeight();
           // HCENTER moves left by half the measured width: a width of 41 moves it 41 >> 1 = 20
           // pixels.
           if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
           {
               x -= getTextWidth(str) >> 1;
           }
           if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
           {
               x -= getTextWidth(str);
           }
           // BASELINE moves up by the height minus lineGap and BOTTOM by the full height; TOP and
           // LEFT need no shift.
           if ((anchor & Graphics.BASELINE) == Graphics.BASELINE)
           {
               y -= getFontHeight() - this.lineGap;
           }
           if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
           {
               y -= getFontHeight();
           }

           int pos = x;
           int j = -1;
           for (int i = 0; i < str.length(); i++)
           {
               if (str.charAt(i) != ' ')
               {
                   for (int k = 0; k < this.pageCount; k++)
                   {
                       // The first page holding the character wins; a character found on no page
                       // is skipped without advancing pos.
                       j = this.glyphChars[k].indexOf(str.charAt(i));
                       if (j != -1)
                       {
                            // clip to the glyph and draw the font strip shifted to it
                            if (!vertical)
                            {
                               g.clipRect(pos, y, this.glyphWidths[k][j], this.glyphImages[k].getHeight());
                               // Drawing at pos minus the glyph's offset puts its left edge at
                               // pos: offset 8 at pos 20 draws the strip from 12.
                               g.drawImage(this.glyphImages[k], pos - this.glyphOffsets[k][j], y, Graphics.TOP | Graphics.LEFT);
                            }
                            else
                            {
                               // Vertical mode swaps the axes, so y becomes the screen x and pos
                               // runs down the screen.
                               g.clipRect(y, pos, this.glyphImages[k].getHeight(), this.glyphWidths[k][j]);
                               g.drawImage(this.glyphImages[k], y, pos - this.glyphOffsets[k][j], Graphics.TOP | Graphics.LEFT);
                            }
                            // clipRect only narrows the clip, so without restoring it each glyph
                            // would be cut to the previous glyph's cell.
                            g.setClip(clipX, clipY, clipW, clipH);
                            pos = pos + this.glyphWidths[k][j] + this.charSpacing;
                            break;
                       }
                   }
               }
               else
               {
                    pos += this.spaceWidth;
               }
           }
        }
        else
        {
            // Exceptions from drawString, such as an invalid anchor combination, are swallowed.
            try
            {
                g.drawString(str, x, y, anchor);
            }
            catch (Exception ex){}
        }
    }

    /**
     * In bitmap mode, the first page's strip height, or its width in vertical mode.
     */
    public int getFontHeight()
    {
        if (this.useSystemFont)
        {
            return Font.getDefaultFont().getHeight();
        }
        else
        {
            return this.vertical ? this.glyphImages[0].getWidth() : this.glyphImages[0].getHeight();
        }
    }

    /**
     * Adds each found glyph's width plus charSpacing, so spacing after the last glyph is included;
     * spaces add spaceWidth and unknown characters add nothing. Glyphs 5 and 3 wide with spacing 1
     * give 10.
     */
    public int getTextWidth(String str)
    {
        if (this.useSystemFont)
        {
            return Font.getDefaultFont().stringWidth(str);
        }
        else
        {
            int width = 0;
            int i, j, index = 0;
            for (i = 0; i < str.length(); i++)
            {
                if (str.charAt(i) != ' ')
                {
                    index = 0;
                    for (j = 0; j < this.pageCount; j++)
                    {
                        index = this.glyphChars[j].indexOf(str.charAt(i));
                        if (index != -1)
                        {
                            width += this.glyphWidths[j][index] + this.charSpacing;
                            break;
                        }
                    }
                }
                else
                {
                    width += this.spaceWidth;
                }
            }
            return width;
        }
    }
    
}
