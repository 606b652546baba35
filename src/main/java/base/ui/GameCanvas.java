/*
 * Full-screen canvas base class that stores the screen size in static fields, turns its two
 * soft-key commands into key presses and paints by calling drawContent, which subclasses override.
 */
package base.ui;

import base.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends Canvas implements CommandListener
{

    public static int layoutColumn = 3;
    /**
     * Defaults until a canvas is constructed, then the real full-screen size; other classes read
     * these statics for layout.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * When true, each soft-key command reports the other soft key's code.
     */
    public static boolean swapSoftKeys = false;
    public static Command leftCommand = new Command("", Command.OK, 1);
    public static Command rightCommand = new Command("", Command.SCREEN, 2);
    public static String debugLog = null;
    
    public GameCanvas() 
    {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public void initCommands() 
    {
        addCommand(leftCommand);
        addCommand(rightCommand);
        setCommandListener(this);
    }

    /**
     * Routes commands through keyPressed so soft keys reach the same handling as hardware keys.
     */
    public void commandAction(Command c, Displayable d)
    {
        if (c == leftCommand)
        {
            if (swapSoftKeys) keyPressed(GameScreen.rightKey1);
            else keyPressed(GameScreen.leftKey1);
        }
        else if (c == rightCommand)
        {
            if (swapSoftKeys) keyPressed(GameScreen.leftKey1);
            else keyPressed(GameScreen.rightKey1);
        }
    }

    public void refresh()
    {
        // serviceRepaints waits until the pending paint has run, so the frame is drawn before
        // refresh returns.
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g)
    {
        drawContent(g);
    }
    
    public static Image rotateImage(Image i) 
    {
        // Returns a new image rotated 90 degrees clockwise, so width and height swap.
        return Image.createImage(i, 0, 0, i.getWidth(), i.getHeight(), Sprite.TRANS_ROT90);
    }

    public void drawContent(Graphics g){}

    public static boolean isFeatureAvailable(String key) 
    {
        return false;
    }

}
