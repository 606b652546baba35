/*
 * Loads sound resources as media players and plays one at a time, with behaviour set by a static
 * mode. MODE_OFF and MODE_ALWAYS prefetch every player at load, MODE_ONCE releases the previous
 * sound before each play, and MODE_PREFETCH and MODE_LOOP prefetch when switching tracks.
 * playTrack records a request in nextPlayer and playerEnded; below MODE_LOOP a low-priority thread
 * polls those fields and calls startPlayer, while higher modes start at once. Mode, reuse flag,
 * MIDlet and canvas are static, so the latest constructor sets them for every instance.
 */
package base.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class SoundPlayer implements Runnable, PlayerListener
{

    /**
     * Modes are ordered so range checks work: modes below MODE_LOOP start players from the polling
     * thread, higher ones start them directly.
     */
    public static int MODE_OFF = 0;
    public static int MODE_ONCE = 1;
    public static int MODE_PREFETCH = 2;
    public static int MODE_LOOP = 3;
    public static int MODE_ALWAYS = 4;
    /**
     * Shared by all instances; each constructor overwrites it.
     */
    private static int playMode = MODE_OFF;
    /**
     * When false, a new start is refused while the active player is still playing.
     */
    private static boolean reuseEnabled = false;
    private Thread thread;
    /**
     * Together with nextPlayer, marks a start request; the polling thread clears both only once
     * startPlayer succeeds.
     */
    private volatile boolean playerEnded = false;
    public Player[] players;
    private Player activePlayer;
    private volatile Player nextPlayer;
    /**
     * Plays remaining, with -1 meaning loop forever; releasePlayer resets it to 1.
     */
    private int loopCount = 1;
    private volatile boolean running;
    private static MIDlet midlet;
    private static Canvas canvas;
    public static boolean soundEnabled = false;
    public static boolean vibrateEnabled = false;
    /**
     * Set when a prefetch fails in startPlayer, which stops playTrack appending to the debug log.
     */
    public static boolean logDisabled = false;

    public SoundPlayer(String[] files)
    {
        this(null, null, files, MODE_OFF, false);
    }

    public SoundPlayer(MIDlet midlet, Canvas canvas, String[] files)
    {
        this(midlet, canvas, files, MODE_OFF, false);
    }

    public SoundPlayer(String[] files, int mode, boolean reuse)
    {
        this(null, null, files, mode, reuse);
    }

    public SoundPlayer(String[] files, int mode)
    {
        this(null, null, files, mode, false);
    }

    /**
     * Out-of-range modes fall back to MODE_OFF. File names are given without extension, and a slot
     * stays null when no format loads.
     */
    public SoundPlayer(MIDlet midlet, Canvas canvas, String[] files, int mode, boolean reuse)
    {
        SoundPlayer.midlet = midlet;
        SoundPlayer.canvas = canvas;
        playMode = mode;
        if (playMode < MODE_OFF || playMode > MODE_ALWAYS)
        {
            playMode = MODE_OFF;
        }
        reuseEnabled = reuse;
        this.players = new Player[files.length];
        for (int i = 0; i < files.length; i++)
        {
            this.players[i] = loadPlayer(files[i]);
        }
        // Only modes that start players from the polling loop get a thread.
        if (playMode < MODE_LOOP)
        {
            this.running = true;
            this.thread = new Thread(this);
            this.thread.setPriority(Thread.MIN_PRIORITY);
            this.thread.start();
        }
    }

    /**
     * Polls every 10 ms; a start refused because another sound is still playing stays pending and
     * is retried on the next pass.
     */
    public void run()
    {
        while (this.running)
        {
            if (this.playerEnded)
            {
                if (startPlayer(this.nextPlayer))
                {
                    this.playerEnded = false;
                    this.nextPlayer = null;
                }
            }
            Thread.yield();
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Each stop or end of media uses up one play and queues the same player again while plays
     * remain: loopCount 3 requeues after the first and second ends and stops after the third.
     */
    public void playerUpdate(Player player, String event, Object eventData)
    {
        if (event.equals(PlayerListener.END_OF_MEDIA) ||
                event.equals(PlayerListener.STOPPED))
        {
            if (this.loopCount == -1 || --this.loopCount > 0)
            {
                try
                {
                    this.nextPlayer = player;
                    this.playerEnded = true;
                    if (playMode > MODE_PREFETCH)
                    {
                        startPlayer(this.nextPlayer);
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Tries MIDI, AMR, WAV and MMF in that order, appending each extension to the name, and stops
     * at the first format createPlayer accepts; errors from prefetch or realize are ignored.
     */
    public Player loadPlayer(String file)
    {
        String[] types = new String[]{"audio/midi", "audio/amr", "audio/x-wav", "audio/mmf"};
        String[] exts = new String[]{".mid", ".amr", ".wav", ".mmf"};
        Player p = null;
        for (int i = 0; p == null && i < types.length; i++)
        {
            try
            {
                p = Manager.createPlayer(getClass().getResourceAsStream(file + exts[i]), types[i]);
                // Modes OFF and ALWAYS prefetch at load, so later starts skip that step.
                if (playMode == MODE_OFF || playMode == MODE_ALWAYS)
                {
                    p.prefetch();
                }
                p.realize();
            }
            catch (Exception ex)
            {
            }
        }
        if (p == null)
        {
            System.out.println("Didn't load: " + file);
        }
        return p;
    }

    public boolean isStarted()
    {
        // With endless looping the sound counts as started even between plays.
        if (this.activePlayer != null)
        {
            if (this.loopCount == -1)
            {
                return true;
            }
            else if (this.activePlayer.getState() == Player.STARTED)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns index when the play was queued or started, -1 when sound is off, the slot is empty
     * or a direct start is refused. In modes up to MODE_PREFETCH the return only means the request
     * was queued.
     */
    public int playTrack(int index, int loopCount)
    {
        if (!logDisabled)
        {
            if (GameCanvas.debugLog == null)
            {
                GameCanvas.debugLog = "";
            }
            // The log is cleared once it exceeds 30 characters, keeping a short trail of recent
            // indices such as "3,0,5,".
            if (GameCanvas.debugLog.length() > 30)
            {
                GameCanvas.debugLog = "";
            }
            GameCanvas.debugLog += index + ",";
        }
        if (soundEnabled && this.players[index] != null)
        {
            // MODE_ONCE stops and releases the previous sound before queuing the new one.
            if (playMode == MODE_ONCE)
            {
                releasePlayer();
            }
            this.loopCount = loopCount;
            this.nextPlayer = this.players[index];
            this.playerEnded = true;
            if (playMode <= MODE_PREFETCH || startPlayer(this.nextPlayer))
            {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns false with nothing changed while another player is still playing and reuse is off;
     * every other failure releases the given player and returns false.
     */
    private boolean startPlayer(Player player)
    {
        if (!reuseEnabled && this.activePlayer != null)
        {
            if (this.activePlayer.getState() == Player.STARTED)
            {
                return false;
            }
        }
        // MODE_ONCE prefetches on every start, since releasePlayer deallocates the previous
        // player.
        if (playMode == MODE_ONCE)
        {
            try
            {
                player.prefetch();
            }
            catch (Exception e)
            {
                this.activePlayer = player;
                releasePlayer();
                return false;
            }
        }
        else if (playMode == MODE_PREFETCH || playMode == MODE_LOOP)
        {
            // Switching tracks releases the old player first, keeping the new track's loop count.
            // Replaying the same track that is already playing rewinds it instead.
            if (player != this.activePlayer)
            {
                int count = this.loopCount;
                releasePlayer();
                this.loopCount = count;
                try
                {
                    player.prefetch();
                }
                catch (Exception e)
                {
                    logDisabled = true;
                    this.activePlayer = player;
                    releasePlayer();
                    return false;
                }
            }
            else if (player.getState() == Player.STARTED)
            {
                try
                {
                    player.stop();
                    player.setMediaTime(0);
                }
                catch (Exception e)
                {
                    this.activePlayer = player;
                    releasePlayer();
                    return false;
                }
            }
        }
        try
        {
            // Modes ONCE and PREFETCH repeat through the listener, added only when more than one
            // play is wanted; the other modes hand the count to the player itself.
            if (playMode == MODE_ONCE || playMode == MODE_PREFETCH)
            {
                try
                {
                    if (this.loopCount == -1 || this.loopCount > 1)
                    {
                        player.addPlayerListener(this);
                    }
                }
                catch (Exception e)
                {
                }                    
            }
            else
            {
                player.setLoopCount(this.loopCount);
            }
            player.start();
            this.activePlayer = player;
            return true;
        }
        catch (Exception e)
        {
        }
        this.activePlayer = player;
        releasePlayer();
        return false;
    }

    /**
     * Clears any pending start and stops the active player; outside MODE_OFF and MODE_ALWAYS,
     * which prefetched every player at load, it also deallocates a prefetched player to free its
     * resources.
     */
    public void releasePlayer()
    {
        this.playerEnded = false;
        if (this.activePlayer != null)
        {
            this.loopCount = 1;
            if (playMode == MODE_ONCE || playMode == MODE_PREFETCH)
            {
                this.activePlayer.removePlayerListener(this);
            }
            // Stopping leaves the player in the PREFETCHED state, which the deallocate check below
            // then sees.
            if (this.activePlayer.getState() == Player.STARTED)
            {
                try
                {
                    this.activePlayer.stop();
                }
                catch (MediaException ex)
                {
                }
            }
            if (playMode == MODE_ONCE || playMode == MODE_PREFETCH || playMode == MODE_LOOP)
            {
                if (this.activePlayer.getState() == Player.PREFETCHED)
                {
                    this.activePlayer.deallocate();
                }
            }
            this.activePlayer = null;
        }
    }

    public void dispose()
    {
        releasePlayer();
        // running must be false before join, or join would wait forever on the polling loop.
        this.running = false;
        if (this.thread != null)
        {
            try
            {
                this.thread.join();
            }
            catch (Exception ex)
            {
            }
            this.thread = null;
        }
        // With the polling thread gone, every loaded player is closed.
        for (int i = 0; i < this.players.length; i++)
        {
            if (this.players[i] != null)
            {
                this.players[i].close();
            }
        }
        this.players = null;
    }

    /**
     * Accepts the three priority constant names as strings; any other value is ignored, as is a
     * call when no thread exists.
     */
    public void setThreadPriority(String priority)
    {
        int threadPriority;
        if (priority.equals("NORM_PRIORITY"))
        {
            threadPriority = Thread.NORM_PRIORITY;
        }
        else if (priority.equals("MIN_PRIORITY"))
        {
            threadPriority = Thread.MIN_PRIORITY;
        }
        else if (priority.equals("MAX_PRIORITY"))
        {
            threadPriority = Thread.MAX_PRIORITY;
        }
        else
        {
            return;
        }
        if (this.thread != null)
        {
            this.thread.setPriority(threadPriority);
        }
    }

    /**
     * Does nothing unless vibration is on and a constructor was given a MIDlet; errors from the
     * display are ignored.
     */
    public static void vibrate(int duration)
    {
        if (vibrateEnabled)
        {
            if (midlet == null)
            {
                return;
            }
            try
            {
                Display.getDisplay(midlet).vibrate(duration);
            }
            catch (Exception ex)
            {
            }
        }
    }
    
}
