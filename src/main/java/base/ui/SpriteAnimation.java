/*
 * Plays scenes described by a binary resource: load reads it into a shared byte buffer, loads the
 * images it lists and reads seven tables of offsets into that buffer. Each drawing method moves
 * dataPos to a record through those tables, reads it and restores dataPos, so calls nest:
 * drawScene draws sprite groups and animations that end in drawFrameSized, then text blocks
 * through drawWrappedText. drawScene also reads and writes GameScreen state to pick frames for
 * particular scene numbers, and keeps per-layer frame counters that reset when the scene changes.
 * The buffer is static, so a load by any instance replaces the data all instances read.
 */
package base.ui;

import base.GameBoard;
import base.GameScreen;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation
{

    /**
     * Size of the buffer readResource fills; a shorter resource fills only the front of it.
     */
    private static final int DATA_SIZE = 8500;
    /**
     * Shared by all instances; every read goes through readByte at dataPos.
     */
    private static byte[] data;
    private int dataPos;
    /**
     * Offset tables into data: drawFrameSized indexes table 0 by image, drawSprites reads table 1,
     * drawAnimationFrame table 2 and drawScene table 4.
     */
    public int[][] frameOffsets = new int[7][];
    public Image[] images;
    /**
     * Set to one past each image as load reaches it.
     */
    public int imageIndex = 0;
    /**
     * When nonzero, frames are cut off at this y and nothing starting at or below it is drawn.
     */
    public static int clipHeight = 0;
    /**
     * Frame index of each animation layer that drawScene advances itself; reset to 0 on load and
     * on a scene change.
     */
    private int[] counters = new int[16];
    private int currentScene = -1;
    /**
     * True until drawScene reads the scene's ten trailing parameter bytes after a scene change.
     */
    private boolean needsInit = true;
    /**
     * Scene parameters; drawScene uses params[8] and params[9] on every draw.
     */
    public int[] params = new int[10];

    public SpriteAnimation(String fileName)
    {
        load(fileName);
    }

    /**
     * Layout: screen byte, image count, one byte per image naming /img/ plus a letter (byte 2
     * gives /img/c.png), then seven tables, each a count byte followed by that many two-byte
     * offsets.
     */
    public void load(String fileName)
    {
        unload();
        data = readResource(fileName);
        dataPos = 0;
        GameScreen.screen = (byte) readByte();
        this.images = new Image[readByte()];
        for (int i = 0; i < this.images.length; i++)
        {
            try
            {
                this.imageIndex = i + 1;
                String imagePath = "/img/" + (char)('a' + readByte()) + ".png";
                // On the menu screen images are not loaded; those slots stay null and
                // drawFrameSized skips them.
                if (GameScreen.screen != GameScreen.SCREEN_MENU)
                {
                    this.images[i] = Image.createImage(imagePath);
                }
            }
            catch (Exception ex) {}
        }

        for (int i = 0; i < this.frameOffsets.length; i++)
        {
            this.frameOffsets[i] = new int[readByte()];
            for (int j = 0; j < this.frameOffsets[i].length; j++)
            {
                this.frameOffsets[i][j] = readShort();
            }
        }

        for (int i = 0; i < counters.length; i++)
        {
            counters[i] = 0;
        }
    }

    public void unload()
    {
        // Drops the references first so the old images and buffer can be collected before the new
        // ones are allocated.
        this.images = null;
        data = null;
        System.gc();
    }

    private byte[] readResource(String fileName)
    {
        byte[] data = new byte[DATA_SIZE];
        DataInputStream dis = null;
        try
        {
            // The name is resolved from the classpath root.
            dis = new DataInputStream(getClass().getResourceAsStream("/" + fileName));
            dis.readFully(data);
            dis.close();
            dis = null;
        }
        catch (Exception ex){}
        finally
        {
            if (dis != null)
            {
                try
                {
                    dis.close();
                }
                catch (IOException ioe){}
            }
        }        
        return data;
    }
    
    private int readByte()
    {
        // Masking with 0xff reads bytes as unsigned, 0 to 255.
        return data[dataPos++] & 0xff;
    }
    
    private int readShort()
    {
        // Big-endian unsigned 16-bit: bytes 0x01 0x2C give 256 + 44 = 300.
        return (readByte() << 8) + readByte();
    }

    /**
     * Reads an 8-byte header (record index, bottom flag, height, x, y) and returns {index, x, y}.
     */
    private int[] readFrameHeader()
    {
        int[] frameParams = new int[3];
        frameParams[0] = readByte();
        int fromBottom = readByte();
        int height = readShort();
        frameParams[1] = readShort();
        frameParams[2] = readShort();
        // y measured from the bottom of the screen
        if (fromBottom == 1)
        {
            // Screen 208, height 40 and y 10 give 208 - 40 - 10 = 158, putting the bottom edge 10
            // pixels above the screen's.
            frameParams[2] = GameCanvas.screenHeight - height - frameParams[2];
        }         
        return frameParams;
    }
    
    public void drawFrame(Graphics g, int imageIndex, int frameIndex, int x, int y)
    {
        drawFrameSized(g, imageIndex, frameIndex, x, y, -1, -1);
    }
    
    /**
     * A w or h of -1 keeps the frame's stored size; 0 or more replaces it. The frame is drawn by
     * clipping to its rectangle at x,y and drawing the whole image shifted back by the frame's
     * offset inside it.
     */
    public void drawFrameSized(Graphics g, int imageIndex, int frameIndex, int x, int y, int w, int h)
    {
        int oldPos = dataPos;
        // each frame record is 9 bytes; the first byte is skipped
        dataPos = frameOffsets[0][imageIndex] + frameIndex * 9;
        readByte();
        int offx = readShort();
        int offy = readShort();
        int fw = readShort();
        int fh = readShort();
        if (w >= 0)
        {
            fw = w;
        }
        if (h >= 0)
        {
            fh = h;
        }
        // dataPos is restored before drawing so the caller's read position is unchanged.
        dataPos = oldPos;
        // Frames wholly off screen are skipped, tested with the full frame size before any
        // clipHeight trimming.
        if (x + fw < 0 || y + fh < 0 || x > GameCanvas.screenWidth || y > GameCanvas.screenHeight)
        {
            return;
        }        
        if (clipHeight != 0)
        {
            if (y >= clipHeight)
            {
                return;
            }
            if (y + fh > clipHeight)
            {
                // With clipHeight 150, y 140 and height 20, only the top 10 rows are drawn.
                fh = clipHeight - y;
            }
        }
        // setClip replaces the clip and is not restored, so later drawing keeps this clip unless
        // it sets its own.
        g.setClip(x, y, fw, fh);
        if (this.images[imageIndex] != null)
        {
            g.drawImage(this.images[imageIndex], x - offx, y - offy, Graphics.TOP | Graphics.LEFT);
        }        
    }
    
    /**
     * Group record: a sprite count byte, then 6 bytes per sprite (image, frame, dx, dy), each
     * drawn at its offset from x,y at the frame's own size.
     */
    public void drawSprites(Graphics g, int groupIndex, int x, int y)
    {
        int oldPos = dataPos;
        dataPos = frameOffsets[1][groupIndex];
        int spriteCount = readByte();
        for (int i = 0; i < spriteCount; i++)
        {
            int image = readByte();
            int frame = readByte();
            int dx = readShort();
            int dy = readShort();
            drawFrame(g, image, frame, dx + x, dy + y);
        }
        dataPos = oldPos;
    }

    public int drawAnimation(Graphics g, int animationIndex, int frameIndex, int x, int y)
    {
        return drawAnimationFrame(g, animationIndex, frameIndex, x, y, -1, -1);
    }

    /**
     * Animation record: frame count byte, one skipped byte, two bytes per frame, then 6-byte
     * sprite records. With 3 frames, frame 1's entry sits at start+4 and its sprites begin at
     * start + 8 + firstSprite * 6. An out-of-range frame restarts at 0.
     */
    public int drawAnimationFrame(Graphics g, int animationIndex, int frameIndex, int x, int y, int w, int h)
    {
        int oldPos = dataPos;
        dataPos = frameOffsets[2][animationIndex];
        int frameCount = readByte();
        if (frameIndex >= frameCount)
        {
            frameIndex = 0;
        }
        // per frame: a start index into the 6-byte sprite records and a sprite count
        int frameOffset = dataPos + (frameIndex << 1) + 1;
        byte spriteCount = data[frameOffset + 1];
        int firstSprite = data[frameOffset] & 0xff;
        dataPos = frameOffsets[2][animationIndex] + 2 + (frameCount << 1) + firstSprite * 6;
        for (int i = 0; i < spriteCount; i++)
        {
            int image = readByte();
            int frame = readByte();
            int dx = readShort();
            int dy = readShort();            
            drawFrameSized(g, image, frame, dx + x, dy + y, w, h);
        }
        dataPos = oldPos;
        // returns the next frame index, wrapping to 0
        if (--frameCount > frameIndex)
        {
            // With 4 frames, index 2 returns 3 and index 3 returns 0.
            return frameIndex + 1;
        }
        return 0;
    }

    /**
     * Draws text in lines no wider than maxWidth, breaking only at spaces, each line lower by
     * lineHeight plus font height and gap, and returns a line count. Text that fits, or has no
     * space, is drawn as one line and returns 1.
     */
    public int drawWrappedText(Graphics g, String text, int fontIndex, int x, int y, int align, int maxWidth, int lineHeight)
    {
        int curPos;
        int startPos;
        boolean noSpace;
        // Resets the clip to the whole screen, since drawFrameSized leaves its own clip set.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (GameScreen.fonts[fontIndex].getTextWidth(text) >= maxWidth && text.indexOf(" ", 0) != -1)
        {         
            int i = 0;
            int newY = 0;
            noSpace = false;
            curPos = 0;
            startPos = 0;
            while(true)
            {
                startPos = curPos;
                curPos = text.indexOf(" ", curPos);
                if (curPos == -1)
                {
                    curPos = text.length();
                    noSpace = true;
                    i++;
                }
                // line holds every word so far; once it grows past maxWidth, the text before the
                // last space is drawn and the rest starts the next line.
                String line = text.substring(0, curPos);
                // A line is only broken before a later word, so a first word wider than maxWidth
                // stays on its line.
                if (startPos > 0 && GameScreen.fonts[fontIndex].getTextWidth(line) > maxWidth)
                {
                    // startPos - 1 drops the space before the word that overflowed.
                    String word = text.substring(0, startPos - 1);                  
                    GameScreen.fonts[fontIndex].drawText(g, word, x, y + newY, align);
                    text = text.substring(startPos, text.length());
                    newY += lineHeight + (GameScreen.fonts[fontIndex].getFontHeight() + GameScreen.fonts[fontIndex].lineGap);
                    i++;
                    // Becomes 0 after the increment below, so the search restarts at the front of
                    // the shortened text.
                    curPos = -1;
                }
                else if (noSpace)
                {
                    break;
                }
                curPos++;
            }
            // After the loop curPos is the text length, so the remainder is drawn as the last
            // line.
            String line = text.substring(0, curPos);
            GameScreen.fonts[fontIndex].drawText(g, line, x, y + newY, align);
            if (line.indexOf(" ") == -1)
            {
                i--;
            }
            return i;
        }
        else
        {
            GameScreen.fonts[fontIndex].drawText(g, text, x, y, align);
            return 1;
        }
    }

    /**
     * Scene record: a group count and 8-byte headers for sprite groups, an animation count and
     * headers, a text count with 10-byte entries, then ten parameter bytes. Scenes 8 to 22 take
     * some layers' frames from GameScreen state; other layers advance through counters.
     */
    public void drawScene(Graphics g, int sceneIndex)
    {
        int oldPos = dataPos;
        dataPos = frameOffsets[4][sceneIndex];
        int groupCount = readByte();
        int[] frameParams;
        for (int i = 0; i < groupCount; i++)
        {
            frameParams = readFrameHeader();
            drawSprites(g, frameParams[0], frameParams[1], frameParams[2]);
        }
        int animationCount = readByte();
        // A new scene index resets the layer counters and has its parameters read again.
        if (currentScene != sceneIndex)
        {
            for (int i = 0; i < counters.length; i++)
            {
                counters[i] = 0;
            }
            currentScene = sceneIndex;
            needsInit = true;
        }
        for (int i = 0; i < animationCount; i++)
        {
            frameParams = readFrameHeader();
            if (i == 0 && (sceneIndex == 8 || sceneIndex == 9 || sceneIndex == 10 || sceneIndex == 14 ||
                    sceneIndex == 15 || sceneIndex == 16))
            {
                // Scenes 8-10 and 14-16 take the first layer's frame from carouselStops[0..2]:
                // scene 15 uses carouselStops[1].
                int frame = GameScreen.carouselStops[sceneIndex - (sceneIndex >= 14 ? 14 : 8)];
                if (GameScreen.carouselStep > 0)
                {
                    // While a spin runs, the frame comes from the current turn's frame list at
                    // carouselStep instead of the stop position.
                    frame = GameScreen.carouselFrames[GameScreen.carouselTurn][GameScreen.carouselStep];
                    // carouselStep counts down one step per draw while it stays above 0.
                    GameScreen.carouselStep--;
                }
                drawAnimation(g, frameParams[0], frame, frameParams[1], frameParams[2]);
            }
            else if ((i != 0 && i != 1) || (sceneIndex != 11 && sceneIndex != 12 && sceneIndex != 13))
            {
                // Reached by every layer except 0 and 1 of scenes 11 to 13, which take the
                // branches at the end.
                if (i <= 1 && (sceneIndex == 17 || sceneIndex == 18 || sceneIndex == 19))
                {
                    // Drawing scenes 17 to 19 sets the selected slot to 0 to 2.
                    GameScreen.selectedSlot = sceneIndex - 17;
                    if (i == 1 && GameScreen.holding)
                    {
                        // holdTimer advances one frame per draw and is held at 4; from then on the
                        // text is drawn on every draw.
                        drawAnimation(g, frameParams[0], GameScreen.holdTimer++, frameParams[1], frameParams[2]);
                        if (GameScreen.holdTimer > 4)
                        {
                            GameScreen.holdTimer = 4;
                            // Each slot has 8 levelSpecs rows: slot 1 at progress 3 uses row 11.
                            int index = GameScreen.selectedSlot * 8 + GameScreen.stageProgress[GameScreen.selectedSlot];
                            String text = GameScreen.texts[GameBoard.TEXT_COMPLETE];
                            // Progress 7 shows the completion text; below it, a "$"-prefixed value
                            // from column 1 of the slot's levelSpecs row.
                            if (GameScreen.stageProgress[GameScreen.selectedSlot] < 7)
                            {
                                text = "$" + GameScreen.levelSpecs[index][1];
                            }
                            // Font 2, centred at the layer position plus the score offset,
                            // wrapping at 176 pixels.
                            drawWrappedText(g, text, 2, frameParams[1] + GameBoard.scoreX, frameParams[2] + GameBoard.scoreY, Graphics.TOP | Graphics.HCENTER, 176, 20);
                        }
                    }
                    else if (i == 0)
                    {
                        int frame = GameScreen.stageProgress[sceneIndex - 17];
                        // timer counts down to 0 and stops there; values with remainder 2 or 3 mod
                        // 4, such as 6 and 7, show the previous frame.
                        if (GameScreen.timer > 0)
                        {
                            GameScreen.timer--;
                        }
                        // blink by stepping one frame back
                        if (GameScreen.timer % 4 >= 2)
                        {
                            frame--;
                        }
                        drawAnimation(g, frameParams[0], frame, frameParams[1], frameParams[2]);
                    }
                }
                else if (i >= 0 && i < 2 && (sceneIndex == 20 || sceneIndex == 21 || sceneIndex == 22))
                {
                    // Layers 0 and 1 show settings[0] and settings[1] as their frame.
                    int frame = GameScreen.settings[i];
                    drawAnimation(g, frameParams[0], frame, frameParams[1], frameParams[2]);
                }
                else
                {
                    // Stores the returned next frame, so this layer advances one frame per draw
                    // and wraps.
                    counters[i] = drawAnimation(g, frameParams[0], counters[i], frameParams[1], frameParams[2]);
                }
            }
            else if (i == 0)
            {
                // Layer 0 of scenes 11 to 13 shows the current level as its frame.
                int frame = GameScreen.level;
                drawAnimation(g, frameParams[0], frame, frameParams[1], frameParams[2]);
            }
            else if (i == 1 && GameScreen.complete)
            {
                // Plays only once complete is set, holding at frame 4 as the slot scenes do.
                drawAnimation(g, frameParams[0], GameScreen.holdTimer++, frameParams[1], frameParams[2]);
                if (GameScreen.holdTimer > 4)
                {
                    GameScreen.holdTimer = 4;
                    drawWrappedText(g, GameScreen.texts[GameBoard.TEXT_COMPLETE], 2, frameParams[1] + GameBoard.scoreX, frameParams[2] + GameBoard.scoreY, Graphics.TOP | Graphics.HCENTER, 176, 20);
                }
            }
        }
        int textCount = readByte();
        for (int i = 0; i < textCount; i++)
        {
            int fontIndex = readByte();
            int stringIndex = readByte();
            int dx = readShort();
            int dy = readShort();
            int align = readByte();
            int pos = readByte();
            int width = readByte();
            int lineHeight = readByte();
            int x, y;
            g.setClip(0, 0, 352, 416);
            // pos: 0-2 from the top, 3-5 from the bottom; left, centre, right
            if (pos < 3)
            {
                y = dy;
            }
            else
            {
                y = GameCanvas.screenHeight - dy;
            }
            if (pos == 1 || pos == 4)
            {
                // With width 176, dx 10 and pos 4: x = 88 + 10 = 98 and y = screenHeight - dy.
                x = dx + (GameCanvas.screenWidth >> 1);
            }
            else
            {
                if (pos == 2 || pos == 5)
                {
                    x = GameCanvas.screenWidth - dx;
                }
                else
                {
                    x = dx;
                }
            }
            drawWrappedText(g, GameScreen.texts[stringIndex], fontIndex, x, y, align, width, lineHeight);
        }
        if (needsInit)
        {
            // Read only on the first draw after a scene change, so later draws keep counting
            // params[9] down.
            for (int i = 0; i < 10; i++)
            {
                params[i] = readByte();
            }
            needsInit = false;
        }
        // params[8]: next stage (0xff for none), params[9]: delay before switching
        if (params[8] != 0xff)
        {
            // A delay of 30 switches the stage on the 30th draw, and GameScreen.stage is set again
            // on each draw after that until the scene changes.
            params[9]--;
            if (params[9] <= 0)
            {
                GameScreen.stage = params[8];
            }
        }
        // Restores the caller's read position, as every drawing method here does.
        dataPos = oldPos;
    }

}
