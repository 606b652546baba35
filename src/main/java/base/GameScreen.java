/*
 * Drives a MIDP game from a canvas. A background thread repeats refresh about every 100 ms, and
 * drawContent runs either the menu scene or a GameBoard level, depending on screen. Key callbacks
 * only record the last key and the soft-key flags; each frame maps that key to an action and then
 * clears it, so input is used once. Menu actions move a stage number whose scene params choose the
 * next stage, toggle settings or enter a level. Finishing or abandoning a level is flagged in
 * transition and handled on the next draw, which reloads the menu scene and restarts the loop
 * thread; settings and per-slot progress persist as a five-byte record.
 */
package base;

import base.ui.BitmapFont;
import base.ui.ConfigFile;
import base.ui.GameCanvas;
import base.ui.SoundPlayer;
import base.ui.SpriteAnimation;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable {

   private gameMIDlet midlet;
   /**
    * Identity of the live loop thread; run keeps looping only while this still refers to its own
    * thread, which is how stopLoop and startLoop end an older loop.
    */
   private volatile Thread thread = null;
   private SoundPlayer sound;
   public static final boolean enabled = true;
   public static BitmapFont[] fonts = new BitmapFont[3];
   public SpriteAnimation scene;
   public GameBoard board;
   public static final int DEFAULT_DELAY = 100;
   public static int leftKey1;
   public static int leftKey2;
   public static int rightKey1;
   public static int rightKey2;
   public static final byte ACTION_RIGHT = 0;
   public static final byte ACTION_LEFT = 1;
   public static final byte ACTION_UP = 2;
   public static final byte ACTION_DOWN = 3;
   public static final byte ACTION_FIRE = 4;
   public static final byte ACTION_SOFT_RIGHT = 6;
   private static final byte ACTION_BACK = 9;
   public static boolean soundEnabled = true;
   public static boolean softKey1Held = false;
   public static boolean softKey2Held = false;
   public static boolean paused = false;
   public static final byte SCREEN_START = 2;
   public static final byte SCREEN_MENU = 0;
   public static final byte SCREEN_GAME = 1;
   public static int screen = SCREEN_START;
   public static boolean running;
   public static int timer = 0;
   public static final int BLACK = 0;
   public static final int WHITE = 16777215;
   /**
    * Index 0 enables sound and index 1 vibration; 1 means on, and toggling computes 1 - value.
    */
   public static int[] settings = {1, 1};
   public static final int[] carouselStops = {0, 5, 10};
   public static int boardX = 0;
   public static int boardY = 0;
   public static int carouselTurn = 0;
   public static int carouselStep = 0;
   /**
    * Rows are picked by carouselTurn in handleAction; rows 0 and 3 hold frames 0 to 4 and rows 1
    * and 2 hold frames 5 to 9, each pair in opposite orders.
    */
   public static final int[][] carouselFrames = {{4, 3, 2, 1, 0}, {9, 8, 7, 6, 5}, {5, 6, 7, 8, 9}, {0, 1, 2, 3, 4}};
   public static int level = 0;
   public static int worldIndex = 0;
   public static String[] texts;
   public static final String RECORD_STORE_NAME = "agn";
   public static int stage = 1;
   /**
    * Most recent key code from keyPressed; it is cleared on release and after each frame uses it.
    */
   private int lastKey = 0;
   /**
    * Completed-level count per slot, capped at 7 in finishLevel and stored in the record.
    */
   public static byte[] stageProgress = new byte[3];
   public static int selectedSlot = 0;
   public static boolean holding = false;
   public static int holdTimer = 0;
   public static boolean complete = false;
   
   /**
    * Eight rows per slot, each passed whole to GameBoard; the row used is slot * 8 + that slot's
    * progress.
    */
   public static final int[][] levelSpecs = {
      {7,100,40,20},{7,200,30,20},{7,300,20,10},
      {8,400,20,15},{8,500,15,10},{8,600,12,10},{8,800,12,10},{8,1000,20,15},
      {8,100,30,10},{8,200,20,10},{8,300,20,10},{8,400,15,10},{8,500,15,10},{8,600,10,5},{8,800,10,5},{8,1000,20,25},
      {8,100,15,10},{8,200,15,10},{8,300,15,10},{8,400,15,10},{8,500,15,10},{8,600,10,5},{8,800,8,5},{8,1000,20,25}
   };
   /**
    * Frames left before another board sound may start; since a frame lasts at least 100 ms, 10
    * frames last at least about a second.
    */
   private int soundCooldown = 0;

   /**
    * 0 while nothing is pending, 1 when the board requests exit and -1 when the right soft key
    * abandons the level; drawContent acts on it at the next frame.
    */
   private int transition = 0;

   /**
    * Indexed by stage, giving the image to load for that menu stage; sets 2, 4 and 5 also need
    * image 3.
    */
   public static final int[] imageSets = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 4, 5, 1, 1, 1, 2, 4, 5, 0, 0, 0, 0, 6, 6, 0, 6, 0, 0};
   /**
    * -1 matches no set, so the next selectImageSet call always reloads.
    */
   public static int currentImageSet = -1;
   public static final int SLOT_COUNT = 3;
   
   private String[] soundPaths = {"/s/0", "/s/1", "/s/2", "/s/3"};
   /**
    * The last track is asked for 1000 plays, the others for one.
    */
   private int[] soundLoopCounts = {1, 1, 1, 1000};

   public GameScreen(gameMIDlet midlet) {
      this.midlet = midlet;
   }

   /**
    * Runs once from the start screen: reads keys, layout and texts, then loads fonts and the
    * saved record before starting the loop, so saved settings decide sound and vibration.
    */
   private void loadConfig() {
      // Any exception stops reading at that point and keeps the values already set; fonts, record
      // and loop below still load.
      try {
         ConfigFile config = new ConfigFile("/cfg.d", false);
         // Soft-key codes default to -6/-7 on the left and -7/-5 on the right; left keys are
         // checked first everywhere, so a code set on both sides acts as left.
         leftKey1 = config.getInt("LSK1", -6);
         leftKey2 = config.getInt("LSK2", -7);
         rightKey1 = config.getInt("RSK1", -7);
         rightKey2 = config.getInt("RSK2", -5);
         // Creates the SoundPlayer that applySound uses, so it has to run before any applySound
         // call.
         initSound("SOUND_PRIORITY");
         GameCanvas.layoutColumn = config.getInt("STAGE", 1);
         GameBoard.applyLayout(GameCanvas.layoutColumn);
         // -1 means the canvas height already set is kept.
         int height = config.getInt("HEIGHT", -1);
         if (height != -1) {
            GameCanvas.screenHeight = height;
         }

         ConfigFile textFile = new ConfigFile("/t.txt", true);
         // Texts are read from keys T0 to T(n-1); with no LEN_TEXT the array is empty.
         int textCount = textFile.getInt("LEN_TEXT", 0);
         texts = new String[textCount];

         for (int i = 0; i < textCount; i++) {
            texts[i] = textFile.getString("T" + i);
         }
      } catch (Exception e) {
      }

      loadFonts();
      // Overwrites settings and progress when a valid record exists; otherwise the defaults stay.
      loadRecord();
      SoundPlayer.vibrateEnabled = settings[1] == 1;
      scene = new SpriteAnimation("m.n");
      stage = 1;
      startLoop();
      applySound(3, settings[0] == 1);
   }

   @Override
   public void drawContent(Graphics graphics) {
      // A pending transition replaces this frame: the board is dropped and the menu scene reloaded
      // before anything is drawn.
      if (transition != 0) {
         board = null;
         if (transition == 1) {
            finishLevel();
         } else {
            restartLevel();
         }

         // Restarts menu track 3, which startLevel released, if sound is on.
         applySound(3, settings[0] == 1);
      } else {
         try {
            graphics.setColor(BLACK);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // loadConfig's scene load sets screen from the first byte of m.n, so this branch runs
            // once.
            if (screen == SCREEN_START) {
               loadConfig();
            } else if (running) {
               if (screen == SCREEN_MENU) {
                  // Images are reloaded only when this stage uses a different set.
                  selectImageSet(stage);
                  scene.drawScene(graphics, stage);
                  // Input is handled after drawing, so a newly chosen stage appears from the next
                  // frame.
                  handleAction(mapKeyToAction(lastKey));
                  lastKey = 0;
               } else {
                  updateBoard(mapKeyToAction(lastKey));
                  board.render(graphics, boardX, boardY);
                  // The score counter and frame are drawn only on screens taller than 116 pixels.
                  if (GameCanvas.screenHeight > 116) {
                     drawCounter(graphics, GameBoard.labelX, GameCanvas.screenHeight - GameBoard.labelY);
                     scene.drawFrame(graphics, 0, 30, GameCanvas.screenWidth - GameBoard.titleX,
                           GameCanvas.screenHeight - GameBoard.titleY);
                  }
               }
            }
         } catch (Exception e) {
         }
      }
   }

   private void drawCounter(Graphics graphics, int x, int y) {
      // The score is padded to three digits behind a dollar sign.
      String text = "$" + this.padNumber(this.board.clampedScore(), 3);
      scene.drawWrappedText(graphics, text, 1, x, y, Graphics.TOP | Graphics.LEFT, 176, 20);
   }

   @Override
   public void keyPressed(int keyCode) {
      lastKey = keyCode;
      // Other keys only set lastKey; the flags mark the left or right soft key, with left checked
      // first.
      if (keyCode != leftKey1 && keyCode != leftKey2) {
         if (keyCode != rightKey1 && keyCode != rightKey2) {
            return;
         }

         softKey2Held = true;
      } else {
         softKey1Held = true;
      }
   }

   @Override
   public void keyReleased(int keyCode) {
      // Releasing any key clears all held state and lets the board complete its move.
      lastKey = 0;
      softKey1Held = false;
      softKey2Held = false;
      if (board != null) {
         board.commitMove();
      }
   }

   /**
    * Soft keys come first: left maps to FIRE and right to SOFT_RIGHT. Other non-zero keys go
    * through the canvas game actions, and anything unmatched, including 0, gives -1.
    */
   private int mapKeyToAction(int keyCode) {
      int action = -1;
      if (keyCode != leftKey1 && keyCode != leftKey2) {
         if (keyCode == rightKey1 || keyCode == rightKey2) {
            action = ACTION_SOFT_RIGHT;
         }
      } else {
         action = ACTION_FIRE;
      }

      if (action == -1 && keyCode != 0) {
         int gameAction = getGameAction(keyCode);
         if (gameAction == UP) {
            action = ACTION_UP;
         } else if (gameAction == LEFT) {
            action = ACTION_LEFT;
         } else if (gameAction == RIGHT) {
            action = ACTION_RIGHT;
         } else if (gameAction == DOWN) {
            action = ACTION_DOWN;
         } else if (gameAction == FIRE) {
            action = ACTION_FIRE;
         }
      }

      return action;
   }

   private void loadFonts() {
      for (int i = 0; i < fonts.length; i++) {
         fonts[i] = new BitmapFont();
         // Font i loads from the folder /f<i>/, for each of the three entries.
         fonts[i].load(midlet, "/f" + i + "/", false);
         fonts[i].useSystemFont = false;
      }
   }

   private void handleAction(int action) {
      // Leaving the level-list and slot stages cancels a pending slot press and the complete flag.
      if (stage != 11 && stage != 12 && stage != 13 && stage != 17 && stage != 18 && stage != 19) {
         holding = false;
         complete = false;
         holdTimer = 0;
      }

      if (action == ACTION_SOFT_RIGHT && (stage == 17 || stage == 18 || stage == 19)) {
         timer = 0;
      }

      // Turning the carousel picks one row of carouselFrames and sets step 4; the stage itself
      // changes later through the scene params.
      if ((stage == 8 || stage == 14) && action == ACTION_RIGHT) {
         carouselTurn = 0;
         carouselStep = 4;
      } else if ((stage == 9 || stage == 15) && action == ACTION_RIGHT) {
         carouselTurn = 1;
         carouselStep = 4;
      } else if ((stage == 10 || stage == 16) && action == ACTION_LEFT) {
         carouselTurn = 2;
         carouselStep = 4;
      } else if ((stage == 9 || stage == 15) && action == ACTION_LEFT) {
         carouselTurn = 3;
         carouselStep = 4;
      } else if ((stage == 8 || stage == 9 || stage == 10) && action == ACTION_FIRE) {
         // Fire on stages 8 to 10 picks world 0 to 2 and resets its level counter.
         level = 0;
         worldIndex = stage - 8;
         holdTimer = 0;
      } else if ((stage == 11 || stage == 12 || stage == 13) && action == ACTION_FIRE) {
         // level rises while it is below the slot's stored progress; with progress 2 it goes from
         // 0 to 1, then to 2, then complete is set.
         int progressIndex = stage - 11;
         complete = false;
         if (stageProgress[progressIndex] > level) {
            ++level;
         } else {
            complete = true;
         }
      } else if ((stage == 17 || stage == 18 || stage == 19) && action == ACTION_FIRE) {
         // first press selects the slot, second press enters its next level
         if (holding) {
            selectedSlot = stage - 17;
            // For example, slot 1 with progress 3 gives index 11, the row {8,400,15,10}.
            int levelIndex = selectedSlot * 8 + stageProgress[selectedSlot];
            timer = 0;
            currentImageSet = -1;
            // A slot with all 7 levels done only clears the hold.
            if (stageProgress[selectedSlot] < 7) {
               enterLevel(levelIndex);
            }

            holding = false;
            holdTimer = 0;
         } else {
            holding = true;
            holdTimer = 0;
            timer = 0;
         }
      } else if (stage == 23 && action == ACTION_FIRE) {
         // Fire on stage 23 clears the progress of every slot and saves it at once.
         for (int j = 0; j < stageProgress.length; j++) {
            stageProgress[j] = 0;
         }

         saveRecord();
      }

      // params[7], when not 255, forces the next stage whatever the key; otherwise the action's
      // own param decides, and 255 means no effect.
      if (action != -1 && scene.params[action] != 255 || scene.params[7] != 255) {
         if (scene.params[7] != 255) {
            stage = scene.params[7];
         } else {
            // 101 consumes the key and changes nothing.
            if (scene.params[action] == 101) {
               return;
            }
            // 102 and 103 toggle the matching setting
            if (scene.params[action] == 102 || scene.params[action] == 103) {
               // 102 toggles sound and 103 vibration; the record holds no third setting.
               settings[scene.params[action] - 102] = 1 - settings[scene.params[action] - 102];
               // For example, param 103 flips settings[1] from 1 to 0 and turns vibration off;
               // sound is reapplied and the record saved right away.
               applySound(3, settings[0] == 1);
               SoundPlayer.vibrateEnabled = settings[1] == 1;
               saveRecord();
               return;
            }
            if (scene.params[action] == 105) {
               quit();
               return;
            }
            // Values of 100 or more that are not handled above leave the stage unchanged.
            if (scene.params[action] < 100) {
               stage = scene.params[action];
            }
         }
      }
   }

   /**
    * Abandoning a level returns to slot stage 17 + slot and leaves progress unchanged.
    */
   private void restartLevel() {
      // The loop stops before the scene is replaced and restarts afterwards, with transition
      // cleared so the next frame draws normally.
      stopLoop();
      scene = new SpriteAnimation("m.n");
      stage = 17 + selectedSlot;
      transition = 0;
      startLoop();
   }

   private void finishLevel() {
      stopLoop();
      scene = new SpriteAnimation("m.n");
      stage = 17 + selectedSlot;
      timer = 30;
      // Progress never passes 7 and is saved before the menu returns.
      if (stageProgress[selectedSlot] < 7) {
         ++stageProgress[selectedSlot];
      }

      saveRecord();
      transition = 0;
      startLoop();
   }

   private void updateBoard(int action) {
      board.handleInput(action);
      // flags[0] is a track index and flags[1] a vibration request; -56 means no event.
      byte[] flags = board.takeEvents();
      if (settings[1] == 1 && flags[1] != -56) {
         SoundPlayer.vibrate(200);
      }

      // A new board sound starts only once the 10-frame cooldown has run out.
      if (settings[0] == 1 && flags[0] != -56 && soundCooldown == 0) {
         applySound(flags[0], settings[0] == 1);
         soundCooldown = 10;
      }

      if (soundCooldown > 0) {
         --soundCooldown;
      }

      // Exit takes priority over the right soft key when both happen in one frame.
      if (GameBoard.exitRequested) {
         transition = 1;
      } else if (softKey2Held) {
         transition = -1;
      }

      // Input is consumed, so a held key acts once per press.
      lastKey = 0;
      softKey1Held = false;
      softKey2Held = false;
   }

   private void quit() {
      // Progress and settings are saved before the MIDlet is destroyed.
      saveRecord();
      midlet.notifyDestroyed();
   }

   public void startLoop() {
      running = true;
      // Each start makes a new thread; an older thread still running exits because it no longer
      // matches thread.
      thread = new Thread(this);
      thread.start();
   }

   public void stopLoop() {
      running = false;
      // The running thread finishes its current frame and then leaves its loop.
      thread = null;
   }

   @Override
   public void run() {
      Thread current = Thread.currentThread();

      try {
         while(current == thread) {
            long startTime = System.currentTimeMillis();
            refresh();
            long elapsed = System.currentTimeMillis() - startTime;
            // Frames take at least 100 ms: a refresh of 30 ms is followed by a 70 ms sleep, and
            // one over 100 ms gets no sleep.
            if (elapsed < DEFAULT_DELAY) {
               try {
                  Thread.sleep(DEFAULT_DELAY - elapsed);
               } catch (InterruptedException e) {
               }
            }
         }
      } catch (Exception e) {
         // Any exception from refresh ends this loop thread silently.
         return;
      }
   }

   // record layout: settings followed by the progress of each slot
   private void saveRecord() {
      int index = 0;
      // Five bytes: settings[0], settings[1], then the progress of slots 0 to 2, the same order
      // loadRecord reads.
      byte[] bs = new byte[5];

      for (int j = 0; j < settings.length; j++) {
         bs[index++] = (byte) settings[j];
      }

      for (int j = 0; j < stageProgress.length; j++) {
         bs[index++] = stageProgress[j];
      }

      try {
         RecordStore store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
         // A fresh store gets an empty first record so that setRecord(1) has a record to replace.
         if (store.getNumRecords() == 0) {
            store.addRecord(null, 0, 0);
         }

         store.setRecord(1, bs, 0, bs.length);
         store.closeRecordStore();
      } catch (RecordStoreException e) {
      }

   }

   private boolean loadRecord() {
      byte[] bs = null;
      int index = 0;

      try {
         RecordStore store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
         // A new, empty store has no record 1 yet.
         if (store.getNumRecords() > 0) {
            bs = store.getRecord(1);
         }
         store.closeRecordStore();
      } catch (RecordStoreException e) {
      }

      // A missing or shorter record leaves the defaults in place and returns false.
      if (bs != null && bs.length >= 5) {
         for (int j = 0; j < settings.length; j++) {
            settings[j] = bs[index++];
         }

         for (int j = 0; j < stageProgress.length; j++) {
            stageProgress[j] = bs[index++];
         }

         return true;
      } else {
         return false;
      }
   }

   private void enterLevel(int index) {
      // The loop stays stopped while screen and board change and restarts only once the board
      // exists.
      stopLoop();
      screen = SCREEN_GAME;
      scene.unload();
      // Starts level slot * 8 + progress, the same index handleAction computed.
      startLevel(selectedSlot * 8 + stageProgress[selectedSlot]);
      startLoop();
   }

   private void loadImage(int index) {
      try {
         // Image n loads from /img/ under the n-th lowercase letter, so 3 gives /img/d.png; a
         // failed load leaves that image null.
         String imagePath = "/img/" + (char)('a' + index) + ".png";
         scene.images[index] = Image.createImage(imagePath);
      } catch (Exception e) {
      }
   }

   private void selectImageSet(int index) {
      if (imageSets[index] != currentImageSet) {
         // All images are dropped first so that only the new set's images are held.
         for (int j = 0; j < scene.images.length; j++) {
            scene.images[j] = null;
         }

         currentImageSet = imageSets[index];
         loadImage(imageSets[index]);
         // For example, stage 12 maps to set 4, which loads /img/e.png and then /img/d.png.
         if (currentImageSet == 2 || currentImageSet == 4 || currentImageSet == 5) {
            loadImage(3);
         }

      }
   }

   private void startLevel(int index) {
      transition = 0;
      scene.load("a.l");
      // The menu track is released when a level starts.
      applySound(3, false);
      board = new GameBoard(this, levelSpecs[index], GameCanvas.layoutColumn);
   }

   /**
    * Pads on the left with zeros up to width; longer values stay as they are, so (7,3) gives 007
    * and (1234,3) gives 1234.
    */
   public String padNumber(int value, int width) {
      String text = Integer.toString(value);
      String padding = "";
      if (text.length() < width) {
         for (int j = 0; j < width - text.length(); j++) {
            padding += "0";
         }
      }

      return padding + text;
   }

   private void initSound(String priority) {
      SoundPlayer.soundEnabled = true;
      sound = new SoundPlayer(midlet, this, soundPaths);
      sound.setThreadPriority(priority);
   }

   /**
    * Disabling releases the player; enabling plays the track with its loop count from
    * soundLoopCounts.
    */
   private void applySound(int index, boolean enabled) {
      if (!enabled) {
         sound.releasePlayer();
      } else {
         sound.playTrack(index, soundLoopCounts[index]);
      }
   }

}
