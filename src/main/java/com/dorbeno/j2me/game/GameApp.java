/*
 * Boots the game's MIDlet, moves the app between its menu, in-game and purchase states, and stores
 * settings, high scores, save slots and replays in RMS record stores. The constructor builds the
 * shared stage, so it must run before initGame, which reads settings and high scores and creates
 * the game session. setState releases the current state's assets and then loads the next state's.
 * Each save deletes the store and re-creates it before writing one record, so that record gets id
 * 1, which is the id the loaders read. The replay stores instead keep fixed placeholder records
 * and are rewritten in place with setRecord.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.VersusScreen;
import unnamed.MainMenuCanvas;
import unnamed.Metrics;
import unnamed.MusicPlayer;
import unnamed.PurchaseDialog;
import unnamed.ItemTable;
import unnamed.FixedMath;
import unnamed.PoolGame;
import unnamed.ScreenManager;
import unnamed.ScreenBase;

public class GameApp
  extends Application
{
  /**
   * Indexed by game mode. Each entry is also the name of that mode's save-slot record store.
   * deleteSlot and loadSlot treat -1 as "no slot".
   */
  public static final String[] modeNames = { "career", "quick", "multi", "survival", "practice" };
  /**
   * Null until initGame creates it. setState(2) installs it as the root screen, and resumeMusic
   * compares the current screen against it.
   */
  public static PoolGame session = null;
  /**
   * Assigned in the constructor, so everything after construction can assume it is non-null.
   */
  public static MainMenuCanvas stage = null;
  /**
   * Created in initGame before loadHiscores runs, so that load always has a table to fill.
   */
  public static ItemTable hiscoreTable = null;
  /**
   * The value sets what setState tears down and loads: 1 loads menu assets, 2 installs the game
   * session, 4 resets the purchase dialog, and 0 loads nothing.
   */
  public static int state = 0;
  /**
   * Music track index saved by refresh at pause time. -1 means nothing to restore, and resumeMusic
   * sets it back to -1 after use.
   */
  public static int savedSelection = -1;
  /**
   * Passed to MusicPlayer.setTracks both in initGame and on resume; the first two entries name the
   * same file.
   */
  public static final String[] soundFiles = new String[] { "/back.mid", "/back.mid", "/alleffects.amr" };
  
  /**
   * Opens the store and creates it if it is missing. Any RecordStoreException gives null, so every
   * caller checks for null before use.
   */
  public static synchronized RecordStore openStore(String name)
  {
    try
    {
      return RecordStore.openRecordStore(name, true);
    }
    catch (RecordStoreException e) {}
    return null;
  }
  
  /**
   * Ignores a missing store, so callers can delete before re-creating without checking first.
   */
  public static synchronized void deleteStore(String name)
  {
    try
    {
      RecordStore.deleteRecordStore(name);
    }
    catch (RecordStoreNotFoundException e) {}catch (RecordStoreException e) {}
  }
  
  /**
   * Accepts null and swallows close failures, so it is usable in finally blocks after a partial
   * open.
   */
  private static void closeStore(RecordStore store)
  {
    try
    {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Opens without creating. A missing store makes openRecordStore throw, which yields false, and a
   * found store is closed again at once.
   */
  public static synchronized boolean storeExists(String name)
  {
    RecordStore recordstore = null;
    try
    {
      if ((recordstore = RecordStore.openRecordStore(name, false)) == null) {
        return false;
      }
      recordstore.closeRecordStore();
    }
    catch (Exception exception)
    {
      return false;
    }
    return true;
  }
  
  /**
   * Sets up the math tables, a fixed 240x320 screen size and the stage with its background, then
   * starts the thread; lastSleepTime is set just before startThread.
   */
  public GameApp()
  {
    FixedMath.loadTables();
    Metrics.setScreenSize(240, 320);
    stage = new MainMenuCanvas();
    stage.backgroundColor = 0xffffff;
    Metrics.setScreenManager(stage);
    stage.setBackground("/dangle.png");
    Application.lastSleepTime = System.currentTimeMillis();
    startThread();
  }
  
  /**
   * Default high-score names, paired with the score rows below when the table is filled with
   * defaults.
   */
  private static final String[] defaultNames = { "LYNCH", "DAWSON", "HARPER", "KEMPY", "RANA" };
  
  /**
   * Two rows of five scores each, in descending order, passed to fill together with the names
   * above.
   */
  private static final int[][] defaultScores = { { 60000, 50000, 40000, 30000, 20000 }, { 20000, 15000, 10000, 7500, 5000 } };
  
  /**
   * Each setup step sits in its own try, so one failure does not skip the rest. A failure calls
   * setColorScheme with a step-specific value: 2 for the table or music, 1 for menus, 3 for the
   * game session.
   */
  public final void initGame()
  {
    try
    {
      hiscoreTable = new ItemTable(3);
      hiscoreTable.fill(2, defaultNames, defaultScores);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      Application.setColorScheme(2);
    }
    try
    {
      MusicPlayer.setTracks(0, soundFiles);
      Application.printMemoryStatus();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      Application.setColorScheme(2);
    }
    try
    {
      stage.initMenus();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      Application.setColorScheme(1);
    }
    try
    {
      RecordStore recordstore;
      // On the first run the store is created empty, so getRecord(1) throws and loadSettings is
      // skipped. Any failure here is absorbed by the outer catch.
      if ((recordstore = openStore("frontEnd")) != null)
      {
        ByteArrayInputStream bytearrayinputstream = null;
        DataInputStream datainputstream = null;
        try
        {
          byte[] abyte0 = recordstore.getRecord(1);
          bytearrayinputstream = new ByteArrayInputStream(abyte0);
          MainMenuCanvas.loadSettings(datainputstream = new DataInputStream(bytearrayinputstream));
        }
        catch (Exception exception)
        {
          recordstore.closeRecordStore();
        }
        finally
        {
          // Stream closes sit in their own try because the streams are still null when getRecord
          // fails.
          try
          {
            bytearrayinputstream.close();datainputstream.close();
          }
          catch (Exception exception1) {}
        }
        recordstore.closeRecordStore();
      }
    }
    catch (Exception exception) {}
    Application.printMemoryStatus();
    stage.showTitle();
    try
    {
      session = new PoolGame();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      Application.setColorScheme(3);
    }
    // Needs hiscoreTable from the first step; if that step failed, the call ends up in
    // loadHiscores' catch paths.
    loadHiscores();
    MainMenuCanvas.drawSplashImages();
    // Purchase state is loaded last, after the session and high scores.
    PurchaseDialog.loadState();
  }
  
  /**
   * Enters the menu state, then starts the stage's first screen.
   */
  public static void resetGame()
  {
    setState(1);
    stage.startScreen();
  }
  
  /**
   * Switches to the menu state first, so menu assets are loaded before the given screen becomes
   * root.
   */
  public static void setScreen(ScreenBase s)
  {
    setState(1);
    stage.setRootScreen(s);
  }
  
  /**
   * Pauses the loop, releases the old state's resources, collects garbage, and only then loads the
   * new state's. For example, going from 1 to 2 releases the menu images, then resets ballCount,
   * builds the game menus, installs the session and stops the music. Calling it with the current
   * state releases and reloads that state.
   */
  public static void setState(int s)
  {
    Application.pauseLoop();
    switch (state)
    {
    case 1: 
      stage.releaseMenuImages();
      break;
    case 2: 
      session.stopGame();
    }
    Application.collectGarbage();
    
    state = s;
    switch (state)
    {
    case 0: 
      break;
    case 1: 
      MusicPlayer.setEnabled(MainMenuCanvas.musicOn);
      stage.loadMenuAssets();
      break;
    case 2: 
      PoolGame.ballCount = 0;
      VersusScreen.redrawPortraits();
      PoolGame.initMenuItems();
      PoolGame.initTrainingMenu();
      PoolGame.initReplayMenu();
      PoolGame.initPurchaseMenu();
      stage.setRootScreen(session);
      PoolGame.stopMusic();
      break;
    // Sets the purchase dialog back to state 0 and page 1 with wrapping flagged, after reset().
    case 4: 
      PurchaseDialog.reset();
      
      PurchaseDialog.state = 0;
      PurchaseDialog.page = 1;
      PurchaseDialog.needsWrap = true;
    }
  }
  
  /**
   * Forwards each update to the stage.
   */
  public final void update()
  {
    stage.tick();
  }
  
  /**
   * Resumes only if a pause left waiting set.
   */
  public final void startApp()
    throws MIDletStateChangeException
  {
    if (Application.waiting) {
      prepare();
    }
  }
  
  /**
   * Pausing and refresh share one path.
   */
  public final void pauseApp()
  {
    refresh();
  }
  
  /**
   * Only the first call of a pause saves the track index and shuts the player down. A second call
   * leaves savedSelection alone rather than overwriting it.
   */
  public final void refresh()
  {
    if (!Application.waiting)
    {
      savedSelection = MusicPlayer.currentIndex;
      MusicPlayer.shutdown();
    }
    Application.waiting = true;
  }
  
  /**
   * Clears waiting before resuming. In state 4 it restarts playback with playTrack instead of
   * calling resumeScreen.
   */
  public final void prepare()
  {
    if (Application.waiting)
    {
      Application.waiting = false;
      Metrics.resumeDisplay();
      if (state != 4) {
        Metrics.resumeScreen();
      } else {
        MusicPlayer.playTrack(0, 0, true);
      }
    }
  }
  
  /**
   * Reloads the tracks, since refresh shut the player down. During the game session the music
   * stays stopped. Otherwise a saved track is replayed after the player is disabled and enabled
   * again.
   */
  public final void resumeMusic()
  {
    MusicPlayer.setTracks(0, soundFiles);
    if (ScreenManager.currentScreen == session)
    {
      PoolGame.stopMusic();
    }
    else if (savedSelection != -1)
    {
      MusicPlayer.setEnabled(false);
      MusicPlayer.setEnabled(true);
      MusicPlayer.playTrack(0, savedSelection, true);
    }
    savedSelection = -1;
  }
  
  /**
   * Settings and high scores are saved only if the app finished initializing. Exceptions are
   * printed rather than thrown.
   */
  public final void destroyApp(boolean flag)
  {
    try
    {
      if (Application.initialized)
      {
        MusicPlayer.shutdown();
        saveFrontEnd();
      }
      super.destroyApp(flag);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  /**
   * The record holds an int game mode followed by replay data. Modes 1 and 4 stop after the int,
   * while writeState always writes the replay data, so for those modes the trailing bytes are left
   * unread.
   */
  public static void readState(DataInputStream dis)
  {
    try
    {
      MainMenuCanvas.gameMode = dis.readInt();
      if (MainMenuCanvas.gameMode == 1) {
        return;
      }
      if (MainMenuCanvas.gameMode == 4) {
        return;
      }
      PoolGame.loadReplay(dis);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  /**
   * Writes the counterpart of readState: the mode int, then the replay data.
   */
  public static void writeState(DataOutputStream dos)
  {
    try
    {
      dos.writeInt(MainMenuCanvas.gameMode);
      PoolGame.saveReplay(dos);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  /**
   * Same check as storeExists, keyed by mode. An out-of-range mode throws inside the try and gives
   * false.
   */
  public static boolean slotExists(int mode)
  {
    try
    {
      RecordStore recordstore;
      if ((recordstore = RecordStore.openRecordStore(modeNames[mode], false)) == null) {
        return false;
      }
      recordstore.closeRecordStore();
      return true;
    }
    catch (Exception exception) {}
    return false;
  }
  
  public static void deleteSlot(int mode)
  {
    if (mode != -1) {
      deleteStore(modeNames[mode]);
    }
  }
  
  /**
   * Reads record 1 of the mode's store, the single record written by saveSlot or saveAll. Any
   * failure is silent and leaves the current state unchanged.
   */
  public static void loadSlot(int mode)
  {
    if (mode != -1)
    {
      RecordStore recordstore = null;
      try
      {
        if ((recordstore = openStore(modeNames[mode])) == null) {
          return;
        }
        ByteArrayInputStream bytearrayinputstream = null;
        DataInputStream datainputstream = null;
        try
        {
          byte[] abyte0 = recordstore.getRecord(1);
          bytearrayinputstream = new ByteArrayInputStream(abyte0);
          datainputstream = new DataInputStream(bytearrayinputstream);
          readState(datainputstream);
        }
        catch (Exception exception)
        {
          recordstore.closeRecordStore();
        }
        finally
        {
          try
          {
            bytearrayinputstream.close();datainputstream.close();
          }
          catch (Exception exception1) {}
        }
        recordstore.closeRecordStore();
      }
      catch (Exception exception) {}
    }
  }
  
  /**
   * A failed read in the inner try keeps whatever the table already holds, which is the defaults
   * from initGame. Only a failure outside it refills the defaults here. The replay stores are then
   * rebuilt if either one is missing.
   */
  public static void loadHiscores()
  {
    try
    {
      Object obj = null;
      RecordStore recordstore;
      if ((recordstore = openStore("hiscore")) != null)
      {
        ByteArrayInputStream bytearrayinputstream = null;
        DataInputStream datainputstream = null;
        try
        {
          byte[] abyte0 = recordstore.getRecord(1);
          bytearrayinputstream = new ByteArrayInputStream(abyte0);
          datainputstream = new DataInputStream(bytearrayinputstream);
          hiscoreTable.load(datainputstream);
        }
        catch (Exception exception)
        {
        }
        finally
        {
          try
          {
            bytearrayinputstream.close();datainputstream.close();
          }
          catch (Exception exception1) {}
        }
        recordstore.closeRecordStore();
      }
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      hiscoreTable.fill(2, defaultNames, defaultScores);
    }
    if ((!storeExists("replay")) || (!storeExists("replay_names"))) {
      initReplayStores();
    }
  }
  
  /**
   * Deletes both replay stores and re-creates them with placeholders: 5 UTF-encoded "EMPTY" names
   * and 12 replay records, with ids 1..5 and 1..12. saveReplay depends on these, because setRecord
   * can only overwrite records that already exist.
   */
  public static void initReplayStores()
  {
    try
    {
      deleteStore("replay");
      deleteStore("replay_names");
    }
    catch (Exception localException1) {}
    RecordStore localRecordStore1 = null;
    RecordStore localRecordStore2 = null;
    try
    {
      localRecordStore1 = openStore("replay");
      localRecordStore2 = openStore("replay_names");
      String str = "EMPTY";
      for (int i = 0; i < 5; i++)
      {
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream localDataOutputStream;
        (localDataOutputStream = new DataOutputStream(localByteArrayOutputStream)).writeUTF(str);
        byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
        localRecordStore2.addRecord(arrayOfByte, 0, arrayOfByte.length);
        localDataOutputStream.close();
        localByteArrayOutputStream.close();
      }
      for (int j = 0; j < 12; j++) {
        // The placeholder is raw bytes with no UTF length prefix, unlike the name records;
        // getBytes length matches length() for this ASCII text.
        localRecordStore1.addRecord(str.getBytes(), 0, str.length());
      }
    }
    catch (Exception localException2) {}
    finally
    {
      closeStore(localRecordStore1);
      closeStore(localRecordStore2);
    }
  }
  
  /**
   * Returns 0 on success, 1 when the store is full, 2 when a store fails to open or any other
   * error occurs, and 3 when there is no snapshot to save. The id is zero-based: id 3 writes
   * record 4. Only ids below 5 also write a name, so ids 5 to 11 store a replay with no name.
   */
  public static int saveReplay(String name, int id)
  {
    if (PoolGame.currentSnapshot != null)
    {
      RecordStore localRecordStore1 = openStore("replay");
      RecordStore localRecordStore2 = openStore("replay_names");
      if ((localRecordStore1 == null) || (localRecordStore2 == null)) {
        closeStore(localRecordStore1);
        closeStore(localRecordStore2);
        return 2;
      }
      try
      {
        byte[] arrayOfByte = PoolGame.serializeHistory();
        localRecordStore1.setRecord(id + 1, arrayOfByte, 0, arrayOfByte.length);
        if (id < 5)
        {
          ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
          DataOutputStream localDataOutputStream;
          (localDataOutputStream = new DataOutputStream(localByteArrayOutputStream)).writeUTF(name);
          System.out.println("savename: " + name);
          byte[] nameBytes = localByteArrayOutputStream.toByteArray();
          localRecordStore2.setRecord(id + 1, nameBytes, 0, nameBytes.length);
          localDataOutputStream.close();
          localByteArrayOutputStream.close();
        }
      }
      catch (RecordStoreFullException localRecordStoreFullException)
      {
        return 1;
      }
      catch (Exception localException)
      {
        return 2;
      }
      finally
      {
        // Runs on every exit from the try, including the early returns, so both stores are always
        // closed there.
        closeStore(localRecordStore1);
        closeStore(localRecordStore2);
      }
      return 0;
    }
    return 3;
  }
  
  /**
   * Reads record id+1. If the read fails, the inner catch already closes the store, so the later
   * close throws and the method returns false. A null store fails the same way and also returns
   * false.
   */
  public static boolean loadReplay(int id)
  {
    RecordStore recordstore = openStore("replay");
    try
    {
      Object obj = null;
      ByteArrayInputStream bytearrayinputstream = null;
      DataInputStream datainputstream = null;
      try
      {
        byte[] abyte0 = recordstore.getRecord(id + 1);
        bytearrayinputstream = new ByteArrayInputStream(abyte0);
        PoolGame.loadHistory(datainputstream = new DataInputStream(bytearrayinputstream));
      }
      catch (Exception exception1)
      {
        recordstore.closeRecordStore();
      }
      finally
      {
        try
        {
          bytearrayinputstream.close();datainputstream.close();
        }
        catch (Exception exception6) {}
      }
      recordstore.closeRecordStore();
      return true;
    }
    catch (Exception exception)
    {
      return false;
    }
  }
  
  /**
   * Assumes record ids run from 1 to the count with no gaps, which initReplayStores ensures. Gives
   * null when the store is missing or empty, or when any record fails to decode.
   */
  public static String[] loadReplayNames()
  {
    RecordStore localRecordStore;
    if ((localRecordStore = openStore("replay_names")) != null) {
      try
      {
        if (localRecordStore.getNumRecords() > 0)
        {
          String[] arrayOfString = new String[localRecordStore.getNumRecords()];
          for (int i = 1; i <= localRecordStore.getNumRecords(); i++)
          {
            byte[] arrayOfByte = localRecordStore.getRecord(i);
            ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
            DataInputStream localDataInputStream1 = new DataInputStream(localByteArrayInputStream);
            arrayOfString[(i - 1)] = localDataInputStream1.readUTF();
            localDataInputStream1.close();
            localByteArrayInputStream.close();
          }
          localRecordStore.closeRecordStore();
          return arrayOfString;
        }
        localRecordStore.closeRecordStore();
        return null;
      }
      catch (Exception localException)
      {
        closeStore(localRecordStore);
      }
    }
    return null;
  }
  
  /**
   * Saves the current mode's slot only if a mode is selected and a game is running, and the high
   * scores only if the table is marked dirty. Settings are always saved. Each store is deleted and
   * re-created, so its single record lands at id 1 for the loaders.
   */
  public static void saveAll()
  {
    if ((MainMenuCanvas.selectedMode != -1) && (PoolGame.isRunning()))
    {
      deleteStore(modeNames[MainMenuCanvas.selectedMode]);
      try
      {
        RecordStore localRecordStore;
        if ((localRecordStore = openStore(modeNames[MainMenuCanvas.selectedMode])) != null)
        {
          ByteArrayOutputStream localByteArrayOutputStream = null;
          DataOutputStream localDataOutputStream = null;
          try
          {
            localByteArrayOutputStream = new ByteArrayOutputStream();
            writeState(localDataOutputStream = new DataOutputStream(localByteArrayOutputStream));
            // size() is the full count of bytes written, so the whole buffer is stored.
            localRecordStore.addRecord(localByteArrayOutputStream.toByteArray(), 0, localByteArrayOutputStream.size());
          }
          finally
          {
            try
            {
              localByteArrayOutputStream.close();localDataOutputStream.close();
            }
            catch (Exception localException1) {}
            localRecordStore.closeRecordStore();
          }
        }
      }
      catch (Exception localException2) {}
    }
    if (ItemTable.dirty)
    {
      deleteStore("hiscore");
      try
      {
        RecordStore localRecordStore;
        if ((localRecordStore = openStore("hiscore")) != null)
        {
          ByteArrayOutputStream localByteArrayOutputStream = null;
          DataOutputStream localDataOutputStream = null;
          try
          {
            localByteArrayOutputStream = new ByteArrayOutputStream();
            localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
            hiscoreTable.save(localDataOutputStream);
            localRecordStore.addRecord(localByteArrayOutputStream.toByteArray(), 0, localByteArrayOutputStream.size());
          }
          finally
          {
            try
            {
              localByteArrayOutputStream.close();localDataOutputStream.close();
            }
            catch (Exception localException3) {}
            localRecordStore.closeRecordStore();
          }
        }
      }
      catch (Exception localException4) {}
    }
    deleteStore("frontEnd");
    try
    {
      RecordStore localRecordStore;
      if ((localRecordStore = openStore("frontEnd")) != null)
      {
        ByteArrayOutputStream localByteArrayOutputStream = null;
        DataOutputStream localDataOutputStream = null;
        try
        {
          localByteArrayOutputStream = new ByteArrayOutputStream();
          MainMenuCanvas.saveSettings(localDataOutputStream = new DataOutputStream(localByteArrayOutputStream));
          localRecordStore.addRecord(localByteArrayOutputStream.toByteArray(), 0, localByteArrayOutputStream.size());
        }
        finally
        {
          try
          {
            localByteArrayOutputStream.close();localDataOutputStream.close();
          }
          catch (Exception localException5) {}
          localRecordStore.closeRecordStore();
        }
      }
    }
    catch (Exception localException6) {}
  }
  
  /**
   * Same slot write as in saveAll, but with no running-game check. selectedMode must be a valid
   * index into modeNames.
   */
  public static void saveSlot()
  {
    deleteStore(modeNames[MainMenuCanvas.selectedMode]);
    try
    {
      RecordStore recordstore;
      if ((recordstore = openStore(modeNames[MainMenuCanvas.selectedMode])) == null) {
        return;
      }
      ByteArrayOutputStream bytearrayoutputstream = null;
      DataOutputStream dataoutputstream = null;
      try
      {
        bytearrayoutputstream = new ByteArrayOutputStream();
        writeState(dataoutputstream = new DataOutputStream(bytearrayoutputstream));
        recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
      }
      finally
      {
        try
        {
          bytearrayoutputstream.close();dataoutputstream.close();
        }
        catch (Exception exception1) {}
        recordstore.closeRecordStore();
      }
    }
    catch (Exception exception) {}
  }
  
  /**
   * Saves settings and, if dirty, the high scores. Unlike saveAll it never writes a slot;
   * destroyApp calls it.
   */
  public static void saveFrontEnd()
  {
    deleteStore("frontEnd");
    try
    {
      RecordStore recordstore;
      if ((recordstore = openStore("frontEnd")) != null)
      {
        ByteArrayOutputStream bytearrayoutputstream = null;
        DataOutputStream dataoutputstream = null;
        try
        {
          bytearrayoutputstream = new ByteArrayOutputStream();
          MainMenuCanvas.saveSettings(dataoutputstream = new DataOutputStream(bytearrayoutputstream));
          recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
        }
        finally
        {
          try
          {
            bytearrayoutputstream.close();dataoutputstream.close();
          }
          catch (Exception exception1) {}
          recordstore.closeRecordStore();
        }
      }
    }
    catch (Exception exception) {}
    if (ItemTable.dirty)
    {
      deleteStore("hiscore");
      try
      {
        RecordStore recordstore;
        if ((recordstore = openStore("hiscore")) != null)
        {
          ByteArrayOutputStream bytearrayoutputstream2 = null;
          DataOutputStream dataoutputstream = null;
          try
          {
            bytearrayoutputstream2 = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(bytearrayoutputstream2);
            hiscoreTable.save(dataoutputstream);
            recordstore.addRecord(bytearrayoutputstream2.toByteArray(), 0, bytearrayoutputstream2.size());
          }
          finally
          {
            try
            {
              bytearrayoutputstream2.close();dataoutputstream.close();
            }
            catch (Exception exception3) {}
            recordstore.closeRecordStore();
          }
        }
      }
      catch (Exception exception2) {}
    }
  }
}
