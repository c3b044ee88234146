import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {
   public final static int screenWidth = 240;
   public final static int screenHeight = 320;
   private static GameCanvas instance;
   private static Canvas canvas;
   private static MIDlet midlet;
   private static Display display;
   private GameThread gameThread;
   public static GameController currentScene = null;
   public static boolean inactive = false;
   public static boolean shown = false;
   private static boolean pendingRedraw = false;
   public static boolean notShown = false;
   private static boolean detached = false;
   private static boolean suspended = false;
   private static boolean resumePending = false;
   public static long lastTime = 0;
   public static int counter = 0;
   private static boolean soundReady = false;
   private static boolean soundBusy = false;
   private static boolean soundPaused = false;
   private static boolean extendedKeys = false;
   private static boolean fullKeys = false;
   private static String message = null;
   private static RecordStore recordStore;
   private static int keyState;
   private static int[] keyCodes;
   private static int lastKeyCode;
   private static int lastKeyAction;
   private static int releasedAction;
   private static boolean dirty = true;
   private static String[] soundFiles;
   private static int[] soundTypes;
   private static boolean soundPlaying = false;
   private static int currentSound = -1;
   private static boolean soundLoop;
   private static int volume = 0;
   private static Player player;
   private static boolean vibrationEnabled = true;
   public GameCanvas(MIDlet midlet) {
      instance = this;
      this.setFullScreenMode(true);
      GameCanvas.canvas = this;
      GameCanvas.midlet = midlet;
      GameCanvas.display = null;
   }
   public final void startGame(Display d) {
      String fileText = "", token = "";
      DataInputStream resourceIn;
      Vector parts = new Vector();
      int resourceId = 0;
      boolean readComplete = false;
      GameCanvas.display = d;
      soundReady = false;
      soundBusy = false;
      soundPaused = false;
      extendedKeys = true;
      fullKeys = true;
      GameCanvas.keyCodes = new int[22];
      GameCanvas.keyCodes[16] = '\u0006';
      GameCanvas.keyCodes[17] = '\u0007';
      GameCanvas.keyCodes[1] = '\u0002';
      GameCanvas.keyCodes[2] = '\u0005';
      GameCanvas.keyCodes[3] = '\u0001';
      GameCanvas.keyCodes[4] = '\u0006';
      GameCanvas.keyCodes[5] = '\b';
      GameCanvas.keyCodes[6] = '1';
      GameCanvas.keyCodes[7] = '2';
      GameCanvas.keyCodes[8] = '3';
      GameCanvas.keyCodes[9] = '4';
      GameCanvas.keyCodes[10] = '5';
      GameCanvas.keyCodes[11] = '6';
      GameCanvas.keyCodes[12] = '7';
      GameCanvas.keyCodes[13] = '8';
      GameCanvas.keyCodes[14] = '9';
      GameCanvas.keyCodes[15] = '0';
      GameCanvas.keyCodes[18] = '#';
      GameCanvas.keyCodes[19] = '*';
      GameCanvas.keyCodes[20] = 0;
      GameCanvas.keyCodes[21] = -8;
      // Key overrides from k.txt, one whitespace-separated token per entry
      resourceIn = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream("k.txt"));
      try {
         while (true)
            fileText += (char)resourceIn.readByte();
      } catch (EOFException e) {
         readComplete = true;
      } catch (Exception e) {
      } finally {
         try {
            resourceIn.close();
         } catch (Exception ex) {
            readComplete = false;
         }
      }
      if (readComplete) {
         while (resourceId < fileText.length())
            if (fileText.charAt(resourceId) == 13)
               resourceId++;
            else if (fileText.charAt(resourceId) == 10 || fileText
                     .charAt(resourceId) == ' ') {
               if (token.length() > 0)
                  parts.addElement(token);
               token = new String();
               resourceId++;
            } else {
               token += fileText.charAt(resourceId);
               resourceId++;
            }
         if (token.length() > 0)
            parts.addElement(token);
         resourceId = 0;
         try {
            if (((String)parts.elementAt(resourceId)).charAt(0) == 'n')
               GameCanvas.keyCodes[16] = '*';
            else
               GameCanvas.keyCodes[16] = Integer.parseInt(
                                            (String)parts.elementAt(resourceId));
            resourceId++;
            if (((String)parts.elementAt(resourceId)).charAt(0) == 'n')
               GameCanvas.keyCodes[17] = '#';
            else
               GameCanvas.keyCodes[17] = Integer.parseInt(
                                            (String)parts.elementAt(resourceId));
            resourceId++;
            if (((String)parts.elementAt(resourceId)).charAt(0) == 'c')
               GameCanvas.keyCodes[1] = 2;
            else
               GameCanvas.keyCodes[1] = Integer.parseInt(
                                           (String)parts.elementAt(resourceId));
            resourceId++;
            if (((String)parts.elementAt(resourceId)).charAt(0) == 'c')
               GameCanvas.keyCodes[2] = 5;
            else
               GameCanvas.keyCodes[2] = Integer.parseInt(
                                           (String)parts.elementAt(resourceId));
            resourceId++;
            if (((String)parts.elementAt(resourceId)).charAt(0) == 'c')
               GameCanvas.keyCodes[3] = 1;
            else
               GameCanvas.keyCodes[3] = Integer.parseInt(
                                           (String)parts.elementAt(resourceId));
            resourceId++;
            if (((String)parts.elementAt(resourceId)).charAt(0) == 'c')
               GameCanvas.keyCodes[4] = 6;
            else
               GameCanvas.keyCodes[4] = Integer.parseInt(
                                           (String)parts.elementAt(resourceId));
            resourceId++;
            if (((String)parts.elementAt(resourceId)).charAt(0) == 'c')
               GameCanvas.keyCodes[5] = 8;
            else
               GameCanvas.keyCodes[5] = Integer.parseInt(
                                           (String)parts.elementAt(resourceId));
            resourceId++;
            if (parts.size() > resourceId) {
               GameCanvas.keyCodes[20] = Integer.parseInt((String)parts.elementAt(
                                            resourceId));
               resourceId++;
            }
            if (parts.size() > resourceId)
               GameCanvas.keyCodes[21] = Integer.parseInt((String)parts.elementAt(
                                            resourceId));
         } catch (Exception e) {
         }
      }
      gameThread = new GameThread(this);
      gameThread.start();
   }
   public final void paint(Graphics g) {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if (currentScene != null) {
         GameController.render(g);
      }
   }
   protected final void showNotify() {
      if (GameCanvas.display != null)
         GameCanvas.resumeGame();
   }
   protected final void hideNotify() {
      GameCanvas.pauseGame();
   }
   public static void pauseGame() {
      if (shown == true && suspended == false) {
         shown = false;
         pendingRedraw = true;
         stopSoundKeepIndex();
         if (currentScene != null)
            GameController.enterPause();
         GameCanvas.resetKeys();
      }
   }
   public static void updateShownState() {
      if (GameCanvas.canvas == null || !GameCanvas.canvas.isShown())
         GameCanvas.notShown = true;
      else {
         GameCanvas.notShown = false;
         GameCanvas.suspended = false;
      }
   }
   public static void markSuspended() {
      GameCanvas.suspended = true;
   }
   public static void resumeGame() {
      GameCanvas.resetKeys();
      if (shown)
         return;
      shown = true;
      if (!suspended) {
         stopSoundKeepIndex();
         resumePending = true;
      }
   }
   public static boolean isLocked() {
      return false;
   }
   public static void collectGarbage() {
      System.gc();
   }
   public static MIDlet getMidlet() {
      return GameCanvas.midlet;
   }
   public static void setMessage(String s) {
      message = s;
   }
   public static String getMessage() {
      return message;
   }
   public static int getKeyState() {
      return GameCanvas.keyState;
   }
   public static boolean isKeyDown(int key) {
      if ((GameCanvas.keyState & key) == key)
         return true;
      else
         return false;
   }
   // Maps a raw key code to its game action bit
   private static int keyToAction(int keyCode) {
      if (Math.abs(keyCode) == Math.abs(
             GameCanvas.keyCodes[16]))
         return 64;
      if (Math.abs(keyCode) == Math.abs(
             GameCanvas.keyCodes[17]))
         return 128;
      if (extendedKeys) {
         if (Math.abs(keyCode) == Math.abs(
                GameCanvas.keyCodes[5])
                || Math.abs(keyCode) == Math.abs(
                   GameCanvas.keyCodes[10])
                || keyCode == 53)
            return 16;
         if (Math.abs(keyCode) == Math.abs(
                GameCanvas.keyCodes[3])
                || Math.abs(keyCode) == Math.abs(
                   GameCanvas.keyCodes[7])
                || keyCode == 50)
            return 1;
         if (Math.abs(keyCode) == Math.abs(
                GameCanvas.keyCodes[4])
                || Math.abs(keyCode) == Math.abs(
                   GameCanvas.keyCodes[13])
                || keyCode == 56)
            return 2;
         if (Math.abs(keyCode) == Math.abs(
                GameCanvas.keyCodes[1])
                || Math.abs(keyCode) == Math.abs(
                   GameCanvas.keyCodes[9])
                || keyCode == 52)
            return 4;
         if (Math.abs(keyCode) == Math.abs(
                GameCanvas.keyCodes[2])
                || Math.abs(keyCode) == Math.abs(
                   GameCanvas.keyCodes[11])
                || keyCode == 54)
            return 8;
         if (fullKeys) {
            if (Math.abs(keyCode) == Math.abs(
                   GameCanvas.keyCodes[6])
                   || keyCode == 49)
               return 5;
            if (Math.abs(keyCode) == Math.abs(
                   GameCanvas.keyCodes[9])
                   || keyCode == 51)
               return 9;
            if (Math.abs(keyCode) == Math.abs(
                   GameCanvas.keyCodes[12])
                   || keyCode == 55)
               return 6;
            if (Math.abs(keyCode) == Math.abs(
                   GameCanvas.keyCodes[14])
                   || keyCode == 57)
               return 10;
         }
      } else {
         if (Math.abs(keyCode) == Math.abs(
                GameCanvas.keyCodes[5]))
            return 16;
         if (Math.abs(keyCode) == Math.abs(
                GameCanvas.keyCodes[3]))
            return 1;
         if (Math.abs(keyCode) == Math.abs(
                GameCanvas.keyCodes[4]))
            return 2;
         if (Math.abs(keyCode) == Math.abs(
                GameCanvas.keyCodes[1]))
            return 4;
         if (Math.abs(keyCode) == Math.abs(
                GameCanvas.keyCodes[2]))
            return 8;
      }
      if (Math.abs(keyCode) == Math.abs(
             GameCanvas.keyCodes[19])
             || keyCode == 42)
         return 2048;
      if (Math.abs(keyCode) == Math.abs(
             GameCanvas.keyCodes[15])
             || keyCode == 48)
         return 4096;
      if (Math.abs(keyCode) == Math.abs(
             GameCanvas.keyCodes[18])
             || keyCode == 35)
         return 1024;
      if (Math.abs(keyCode) == Math.abs(
             GameCanvas.keyCodes[21]))
         return 256;
      if (Math.abs(keyCode) == Math.abs(
             GameCanvas.keyCodes[20]))
         return 512;
      return 0;
   }
   public static int getMappedKeyCode(int act) {
      return GameCanvas.keyCodes[act];
   }
   public final void keyPressed(int keyCode) {
      GameCanvas.lastKeyCode = keyCode;
      GameCanvas.lastKeyAction = keyToAction(keyCode);
      GameCanvas.keyState |= GameCanvas.lastKeyAction;
      dirty = true;
      if (resumePending) {
         resumePending = false;
         if (currentSound > -1)
            playSound(currentSound, soundLoop);
      }
   }
   public final void keyReleased(int keyCode) {
      releasedAction = keyToAction(keyCode);
      keyState &= (-1 - releasedAction);
      dirty = true;
   }
   public static void resetKeys() {
      GameCanvas.lastKeyCode = GameCanvas.keyCodes[0];
      releasedAction = 0;
      lastKeyAction = 0;
      GameCanvas.keyState = 0;
      dirty = true;
   }
   public static int getLastKey() {
      return GameCanvas.lastKeyCode;
   }
   public static boolean isDirty() {
      return dirty;
   }
   private static void stopSoundKeepIndex() {
      int saved = currentSound;
      stopSound();
      currentSound = saved;
   }
   static boolean canAutoPause() {
      return false;
   }
   public static int getVolume() {
      return GameCanvas.volume;
   }
   public static int increaseVolume() {
      if (GameCanvas.volume + 20 < 100)
         setVolume(GameCanvas.volume + 20);
      else
         setVolume(100);
      return GameCanvas.volume;
   }
   public static int decreaseVolume() {
      if (GameCanvas.volume - 20 > 0)
         setVolume(GameCanvas.volume - 20);
      else
         setVolume(0);
      return GameCanvas.volume;
   }
   public static boolean isPlaying() {
      if (player != null) {
         if (player.getState() == Player.STARTED)
            return true;
      }
      return false;
   }
    static boolean isPaused()
   {
       return false;
   }
   public static void setSoundTable(String[] names, int[] types) {
      soundFiles = names;
      soundTypes = types;
   }
   public static void playSound(int idx, boolean loop) {
      try {
         stopSound();
         currentSound = idx;
         soundLoop = loop;
         if (GameCanvas.volume <= 0)
            return;
         player = null;
         InputStream is = GameCanvas.midlet.getClass()
                          .getResourceAsStream(
                                          "/" + soundFiles[idx]);
         switch (soundTypes[idx]) {
            case 1:
               player = Manager.createPlayer(is, "audio/midi");
               break;
            case 3:
               player = Manager.createPlayer(is, "audio/x-wav");
               break;
            case 2:
               player = Manager.createPlayer(is, "audio/mpeg");
               break;
            case 4:
               player = Manager.createPlayer(is, "audio/amr");
               break;
         }
         if (loop)
            player.setLoopCount(-1);
         else
            player.setLoopCount(1);
         player.realize();
         player.prefetch();
         VolumeControl vc = (VolumeControl)player.getControl(
                               "VolumeControl");
         if (vc != null)
            vc.setLevel(GameCanvas.volume);
         player.start();
         soundPlaying = true;
      } catch (Exception e) {
      }
   }
    static boolean hasPendingKeys()
   {
       return false;
   }
   public static void stopSound() {
      if (player == null)
         return;
      try {
         player.stop();
         player.deallocate();
         player.close();
         player = null;
      } catch (MediaException e) {
      }
      soundPlaying = false;
      currentSound = -1;
   }
   public static void setVolume(int vol) {
      GameCanvas.volume = vol;
      if (soundPlaying && player != null) {
         if (vol <= 0) {
            stopSoundKeepIndex();
         } else {
            VolumeControl vc = (VolumeControl)player.getControl(
                                  "VolumeControl");
            if (vc != null)
               vc.setLevel(GameCanvas.volume);
         }
      } else {
         if (currentSound > -1)
            playSound(currentSound, soundLoop);
      }
   }
   public static void vibrateShort() {
      vibrate(300);
   }
   public static void setVibrationEnabled(boolean enabled) {
      vibrationEnabled = enabled;
   }
   public static boolean isVibrationEnabled() {
      return vibrationEnabled;
   }
   public static void vibrate(int ms) {
      if (!vibrationEnabled)
         return;
      try {
         display.vibrate(ms);
      } catch (Exception e) {
      }
   }
   public static void saveRecord(String name,
                                 ByteArrayOutputStream stream) {
      recordStore = null;
      try {
         recordStore = RecordStore.openRecordStore(
                          getAppName() + name, true);
         if (recordStore.getNumRecords() > 0)
            recordStore.deleteRecord(
               recordStore.getNextRecordID() - 1);
         byte[] data = stream.toByteArray();
         recordStore.addRecord(data, 0, data.length);
         recordStore.closeRecordStore();
      } catch (Exception ex) {
      } finally {
         if (recordStore != null) {
            try {
               recordStore.closeRecordStore();
            } catch (Exception e) {
            }
         }
      }
   }
   // The record store stays open while the returned stream is in use
   public static DataInputStream loadRecord(String name) {
      try {
         recordStore = RecordStore.openRecordStore(
                          getAppName() + name, true);
         ByteArrayInputStream bais = null;
         DataInputStream dis = null;
         if (recordStore != null) {
            if (recordStore.getNumRecords() > 0) {
               byte[] data = recordStore.getRecord(
                                recordStore.getNextRecordID() - 1);
               bais = new ByteArrayInputStream(data);
               dis = new DataInputStream(bais);
               return dis;
            } else {
               recordStore.closeRecordStore();
               return null;
            }
         } else
            return null;
      } catch (Exception ex) {
      }
      return null;
   }
   public static void closeRecordStore() {
      try {
         if (recordStore != null)
            recordStore.closeRecordStore();
      } catch (Exception ex) {
      }
   }
   public static String getAppName() {
      return GameCanvas.midlet.getAppProperty("MIDlet-Name");
   }
   public static String getAppVersion() {
      return GameCanvas.midlet.getAppProperty("MIDlet-Version");
   }
   public static String getModelName() {
      return "se_s700";
   }
   static MIDlet getMidletRef() {
      return GameCanvas.midlet;
   }
   static boolean isPendingRedraw() {
      return pendingRedraw;
   }
   static boolean clearPending(boolean v) {
      pendingRedraw = false;
      return false;
   }
   static boolean wasDirty() {
      return dirty;
   }
   static boolean clearDirty(boolean v) {
      dirty = false;
      return false;
   }
    static int clearKeyBits(int mask)
   {
       GameCanvas.keyState &= (-1 - 64 - 128);
       return GameCanvas.keyState;
   }
}
