/*
 * Loads the game's static data tables from resource files, builds the monsters of each wave, and
 * saves and restores progress in record stores. loadAll fills each public static table only if it
 * is still null, so repeated calls are cheap. loadWave reads a wave file, then builds each monster
 * either by copying an earlier identical one or by decoding its sprite file; unloadWave drops them
 * again. save writes the full game state to one of three slot stores, then always also writes a
 * small time-record table to a separate store, and load reverses either path. The byte layout
 * written by buildState must match readState field for field, and most readers silently swallow
 * IOException, leaving a table partly filled.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.enhance.MIDPHelper;

/**
 * Single shared instance reached through getInstance; instance fields hold per-wave monster data
 * and restored vitals, while the loaded tables are static and read directly by other classes.
 */
public final class Assets {
  public static int level;
  /**
   * Slot row 0 to 2, set by save when a slot store is written and reused as the timeRecords row
   * when the time-record store is written afterwards; it starts at 0 and keeps the value of the
   * last slot saved.
   */
  private byte saveSlot = 0;
  /**
   * Allocated at 128 bytes by clear; buildState writes no length for it, so readState fills
   * exactly the current length and both sides must agree.
   */
  public static byte[] flags;
  /**
   * Allocated at 120 by clear, but its length is saved as a short and readState reallocates it to
   * the stored size.
   */
  public static boolean[] boxOpened;
  public Sprite[] sprites;
  /**
   * Per-monster flag bytes from the wave file; byte 1 is a bit mask that picks the sprite class in
   * loadMonster and is part of the reuse key in reuseMonster, so an entry with no flags is padded
   * to {0, 0}.
   */
  private byte[][] monsterFlags;
  public static Animation faceImage;
  public static Animation flyImage;
  public static javax.microedition.lcdui.Image[] icons = new javax.microedition.lcdui.Image[4];
  public static short[][] heroStats = null;
  public static String[] heroNames = null;
  public static byte[][] memberSkills = null;
  public static byte[][] skillStates = null;
  public static byte[][] hsThird = null;
  public static String[] skillNames = null;
  public static short[][] skillData = null;
  public static byte[][] shopItems = null;
  public static byte[][] shopPrices = null;
  public static String[] enemyNames = null;
  public static short[][] enemyList = null;
  public static String[] equipNames = null;
  public static short[][] equipStats = null;
  // Hero data read in loadAll before it is published to heroNames / heroStats
  private String[] heroNameBuf = null;
  private short[][] heroStatsBuf = null;
  public static short[][] boxItems = null;
  private byte month;
  private byte day;
  private byte hour;
  private byte minute;
  public static String[] bagItemNames;
  public static String[] bagItemDescriptions;
  public static short[][] bagItemData;
  /**
   * Three-level table from the fp file: entries, then rows, then values.
   */
  public static short[][][] enemyGroups;
  private Calendar calendar;
  private static javax.microedition.rms.RecordStore recordStore;
  /**
   * Three rows of six bytes, one row per slot: level, lead member level, month, day, hour, minute;
   * the fixed 3x6 shape means exactly 18 bytes are written and read back.
   */
  public static byte[][] timeRecords = { { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 } };
  private byte[] monsterIds;
  private short[][] monsterPos;
  /**
   * Restored together with level by readState and reset to 0 by clear.
   */
  public int stage;
  /**
   * hp, maxHp and mp are filled here by readState, whereas buildState takes them from the active
   * party member, so a restore leaves them for other code to apply.
   */
  public int hp;
  public int maxHp;
  public int mp;
  /** Where the party leader stands and faces when the next map load places it. */
  public int startX;
  public int startY;
  public byte startDirection;
  private static Assets instance;

  private Assets() {
    clear();
  }

  private void loadEnemyNames() {
    // File layout is a short count followed by that many UTF strings; on a read error the array
    // keeps whatever names were read so far.
    DataInputStream stream = new DataInputStream(MIDPHelper.b(this.getClass(), "/d/enemyName.hy"));
    try {
      enemyNames = new String[stream.readShort()];
      for (int i = 0; i < enemyNames.length; i++) {
        enemyNames[i] = stream.readUTF();
      }
      stream.close();
    } catch (IOException e) {
    }
  }

  public static void loadFlyImage() {
    if (flyImage == null) flyImage = Animation.load("/u/fly");
  }

  /** Drops the flight sprite so that loadFlyImage builds it afresh. */
  public static void dropFlyImage() {
    flyImage = null;
  }

  public static void loadIcons() {
    for (byte i = 0; i < icons.length; i++) {
      if (icons[i] == null) {
        icons[i] = RandomUtil.loadImage("/u/n" + i);
      }
    }
  }

  /**
   * Searches earlier indices from the nearest backwards for the same monster id and the same flag
   * byte 1, and copies that sprite so the file decode and image load are skipped. The copy still
   * gets its own position and flags. For example, with ids {5, 7, 5} and equal flag bytes, index 2
   * copies index 0 and returns true; with no match it returns false and loadWave decodes the file.
   */
  private boolean reuseMonster(int index) {
    for (int other = index - 1; other >= 0; other--) {
      if (monsterIds[index] == monsterIds[other] && monsterFlags[index][1] == monsterFlags[other][1]) {
        sprites[index] = Sprite.create(sprites[other]);
        sprites[index].load(index, monsterPos[index], monsterFlags[index]);
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the 18 bytes row by row in the same order buildTimeRecord writes them, overwriting the
   * default table in place.
   */
  private static void readTimeRecords(DataInputStream stream) {
    try {
      for (byte row = 0; row < Assets.timeRecords.length; row++) {
        for (int col = 0; col < Assets.timeRecords[row].length; col++) {
          timeRecords[row][col] = stream.readByte();
        }
      }
    } catch (IOException e) {
    }
  }

  /**
   * Stamps the given slot's row with the current level, the lead member's level and the current
   * time at a fixed UTC+8 offset, then serialises all three rows, so the store always holds the
   * whole table. It returns null if writing fails.
   */
  private byte[] buildTimeRecord(int slot) {
    this.calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
    // Calendar months are zero-based, so March gives 2 and is stored as 3; fields 5, 11 and 12 are
    // day of month, 24-hour hour and minute.
    this.month = (byte) (this.calendar.get(2) + 1);
    this.day = (byte) this.calendar.get(5);
    this.hour = (byte) this.calendar.get(11);
    this.minute = (byte) this.calendar.get(12);
    timeRecords[slot][0] = (byte) level;
    // The lead member is partyIndices[0], and the level is truncated to a byte.
    timeRecords[slot][1] = (byte) GameProgress.memberLevels[GameProgress.partyIndices[0]];
    timeRecords[slot][2] = this.month;
    timeRecords[slot][3] = this.day;
    timeRecords[slot][4] = this.hour;
    timeRecords[slot][5] = this.minute;
    byte[] data = null;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      for (byte row = 0; row < Assets.timeRecords.length; row++) {
        for (int col = 0; col < Assets.timeRecords[row].length; col++) {
          out.writeByte(timeRecords[row][col]);
        }
      }
      // The array is taken before the streams are closed and holds 3 x 6 = 18 bytes.
      data = bytes.toByteArray();
      out.close();
      bytes.close();
    } catch (IOException e) {
    }
    return data;
  }

  /**
   * Layout is a short count, then count key/value UTF pairs, then for each entry a short length
   * followed by that many shorts; bagItemNames, bagItemDescriptions and bagItemData share the same
   * index.
   */
  private void loadBagItems() {
    try {
      DataInputStream stream = new DataInputStream(MIDPHelper.b(this.getClass(), "/d/pr.hy"));
      short count = stream.readShort();
      bagItemNames = new String[count];
      bagItemDescriptions = new String[count];
      bagItemData = new short[count][];
      for (int i = 0; i < count; i++) {
        Assets.bagItemNames[i] = stream.readUTF();
        Assets.bagItemDescriptions[i] = stream.readUTF();
      }
      for (int i = 0; i < count; i++) {
        short size = stream.readShort();
        bagItemData[i] = new short[size];
        for (int j = 0; j < size; j++) {
          Assets.bagItemData[i][j] = stream.readShort();
        }
      }
      stream.close();
    } catch (IOException e) {
    }
    System.gc();
  }

  /**
   * Mirrors buildState exactly; reordering or adding a field on one side without the other shifts
   * every later read. Counts are stored as single signed bytes, so each list must stay within 0 to
   * 127 entries to read back; a larger count reads as negative and the resulting array error
   * reaches load's catch, which then reports failure.
   */
  private void readState(DataInputStream stream) {
    GameProgress.getInstance();
    try {
      // The saved level also becomes the current stage.
      stage = level = stream.readByte();
      ScriptRunner.activeSlot = stream.readByte();
      GameProgress.flying = stream.readBoolean();
      // Fills the existing flags array; its size comes from clear, not from the save.
      for (int i = 0; i < flags.length; i++) {
        flags[i] = stream.readByte();
      }
      boxOpened = new boolean[stream.readShort()];
      for (int i = 0; i < boxOpened.length; i++) {
        boxOpened[i] = stream.readBoolean();
      }
      byte partySize = stream.readByte();
      GameProgress.partyIndices = new byte[partySize];
      for (int i = 0; i < partySize; i++) {
        GameProgress.partyIndices[i] = stream.readByte();
      }
      // The first party entry becomes the active member, matching the lead member used in
      // buildTimeRecord.
      GameProgress.activeMember = GameProgress.partyIndices[0];
      hp = stream.readShort();
      maxHp = stream.readShort();
      mp = stream.readByte();
      GameProgress.gold = stream.readInt();
      // slotTable is rebuilt ragged: group count, then per group a row count, then per row an
      // entry count and the bytes.
      ScriptRunner.slotTable = new byte[stream.readByte()][][];
      for (int i = 0; i < ScriptRunner.slotTable.length; i++) {
        byte rowCount = stream.readByte();
        ScriptRunner.slotTable[i] = new byte[rowCount][];
        for (int j = 0; j < rowCount; j++) {
          byte entryCount = stream.readByte();
          ScriptRunner.slotTable[i][j] = new byte[entryCount];
          for (int k = 0; k < entryCount; k++) {
            ScriptRunner.slotTable[i][j][k] = stream.readByte();
          }
        }
      }
      // Replaces the skillStates table that loadSkills allocated empty, so saved progress
      // overrides the blank shape.
      byte hsCount = stream.readByte();
      skillStates = new byte[hsCount][];
      for (int i = 0; i < hsCount; i++) {
        byte size = stream.readByte();
        skillStates[i] = new byte[size];
        for (int j = 0; j < size; j++) {
          skillStates[i][j] = stream.readByte();
        }
      }
      byte slotGroupCount = stream.readByte();
      GameProgress.slotCounts = new short[slotGroupCount][][];
      for (int i = 0; i < slotGroupCount; i++) {
        byte rowCount = stream.readByte();
        GameProgress.slotCounts[i] = new short[rowCount][];
        for (int j = 0; j < rowCount; j++) {
          GameProgress.slotCounts[i][j] = new short[stream.readByte()];
          for (int k = 0; k < GameProgress.slotCounts[i][j].length; k++) {
            // Values are stored as single bytes and widened back to short, so each count must fit
            // in a byte to survive a save and load.
            GameProgress.slotCounts[i][j][k] = stream.readByte();
          }
        }
      }
      // Per-member arrays have a fixed size of three, written and read in the same order:
      // experience, level, attack, defence, morale.
      for (int i = 0; i < 3; i++) {
        GameProgress.memberExp[i] = stream.readInt();
      }
      for (int i = 0; i < 3; i++) {
        GameProgress.memberLevels[i] = stream.readByte();
      }
      for (int i = 0; i < 3; i++) {
        GameProgress.memberHp[i] = stream.readShort();
      }
      for (int i = 0; i < 3; i++) {
        GameProgress.memberMp[i] = stream.readShort();
      }
      for (int i = 0; i < 3; i++) {
        GameProgress.morale[i] = stream.readShort();
      }
      // Equipment is a fixed 3 members x 3 slots x 2 bytes block, so it needs no length prefix.
      for (byte member = 0; member < 3; member++) {
        for (byte slot = 0; slot < 3; slot++) {
          for (int k = 0; k < 2; k++) {
            GameProgress.equipSlots[member][slot][k] = stream.readByte();
          }
        }
      }
      byte itemRowCount = stream.readByte();
      GameProgress.itemSlots = new short[itemRowCount][];
      for (int i = 0; i < itemRowCount; i++) {
        byte size = stream.readByte();
        GameProgress.itemSlots[i] = new short[size];
        for (int j = 0; j < size; j++) {
          GameProgress.itemSlots[i][j] = stream.readShort();
        }
      }
      byte bagRowCount = stream.readByte();
      GameProgress.bagItems = new short[bagRowCount][];
      for (int i = 0; i < bagRowCount; i++) {
        byte size = stream.readByte();
        GameProgress.bagItems[i] = new short[size];
        for (int j = 0; j < size; j++) {
          GameProgress.bagItems[i][j] = stream.readShort();
        }
      }
      // Difficulty is the final byte; no field may be read after it unless buildState writes it
      // too.
      BattleScene.getInstance().difficulty = stream.readByte();
    } catch (IOException e) {
    }
  }

  public static void loadFaceImage() {
    if (faceImage == null) faceImage = Animation.load("/u/face");
  }

  /**
   * Delegates stage loading to ScriptRunner.
   */
  public static void selectStage(int stageId) {
    ScriptRunner.getInstance().loadStage(stageId);
  }

  /**
   * Counts at every level are shorts, but each leaf value is stored as one byte and widened to
   * short.
   */
  private void loadEnemyGroups() {
    try {
      DataInputStream stream = new DataInputStream(MIDPHelper.b(this.getClass(), "/d/fp.hy"));
      short count = stream.readShort();
      enemyGroups = new short[count][][];
      for (int i = 0; i < count; i++) {
        short rowCount = stream.readShort();
        enemyGroups[i] = new short[rowCount][];
        for (int j = 0; j < rowCount; j++) {
          short size = stream.readShort();
          enemyGroups[i][j] = new short[size];
          for (int k = 0; k < size; k++) {
            enemyGroups[i][j][k] = stream.readByte();
          }
        }
      }
      stream.close();
    } catch (IOException e) {
    }
    System.gc();
  }

  /**
   * Copies PurchaseMenu.sentCounts byte by byte into a new array and hands it to the settings
   * store, choosing the call by recordCount; any exception, including a null sentCounts, makes it
   * return false.
   */
  public static boolean saveSettings() {
    boolean saved = true;
    try {
      recordStore = javax.microedition.rms.RecordStore.openRecordStore("xiaoyao_s", true);
      int recordCount = recordStore.getNumRecords();
      byte[] data = new byte[PurchaseMenu.sentCounts.length];
      for (int i = 0; i < PurchaseMenu.sentCounts.length; i++) {
        data[i] = PurchaseMenu.sentCounts[i];
      }
      if (recordCount < 1) {
        recordStore.addRecord(data, 0, data.length);
      } else {
        recordStore.setRecord(1, data, 0, data.length);
      }
      recordStore.closeRecordStore();
    } catch (Exception e) {
      saved = false;
    }
    return saved;
  }

  /**
   * On success PurchaseMenu.sentCounts is replaced by the returned array as a whole, so its length
   * follows what was stored; if the store has no usable record, false is returned and sentCounts
   * is left unchanged.
   */
  public static boolean loadSettings() {
    boolean loaded = false;
    try {
      recordStore = javax.microedition.rms.RecordStore.openRecordStore("xiaoyao_s", true);
      if (recordStore.getNumRecords() >= 1 && recordStore.getRecordSize(1) != 0) {
        byte[] data = recordStore.getRecord(1);
        PurchaseMenu.sentCounts = data;
        System.gc();
        loaded = true;
      }
      recordStore.closeRecordStore();
    } catch (Exception e) {
    }
    return loaded;
  }

  /** Lets go of the settings store after saveSettings, as load does with a slot store. */
  public static void flush() {
    recordStore = null;
    System.gc();
  }

  /**
   * Sprite file layout: an unsigned frame count with 4 bytes per frame, an unsigned part-group
   * count with per group an unsigned count of 4-byte parts, then run-length encoded sequences. Any
   * exception is caught and leaves the slot null.
   */
  private void loadMonster(int index) {
    try {
      int[] frameDims = new int[2];
      DataInputStream stream = new DataInputStream(MIDPHelper.b(this.getClass(), "/n/" + monsterIds[index] + ".hy"));
      int frameCount = frameDims[0] = stream.readUnsignedByte();
      frameDims[1] = 4;
      byte[][] frames;
      // Array.newInstance with {frameCount, 4} builds a rectangular byte[frameCount][4] in one
      // call.
      frames = (byte[][]) Array.newInstance(Byte.TYPE, frameDims);
      for (int i = 0; i < frameCount; i++) {
        for (byte j = 0; j < 4; j++) {
          frames[i][j] = stream.readByte();
        }
      }
      int partGroupCount = stream.readUnsignedByte();
      byte[][][] parts = new byte[partGroupCount][][];
      for (int i = 0; i < parts.length; i++) {
        int[] partDims = new int[2];
        int partCount = partDims[0] = stream.readUnsignedByte();
        partDims[1] = 4;
        parts[i] = (byte[][]) Array.newInstance(Byte.TYPE, partDims);
        for (int j = 0; j < partCount; j++) {
          for (int k = 0; k < 4; k++) {
            parts[i][j][k] = stream.readByte();
          }
        }
      }
      int sequenceCount = stream.readUnsignedByte();
      byte[][] sequences = new byte[sequenceCount][];
      for (int i = 0; i < sequenceCount; i++) {
        // run-length encoded: first half holds repeat counts, second half the values
        int encodedLength = stream.readUnsignedByte();
        byte[] encoded = new byte[encodedLength];
        // total sums the repeat counts to size the decoded array; for example encodedLength 4 with
        // bytes {2, 3, 9, 4} gives total 5 and decodes to {9, 9, 4, 4, 4}.
        int total = 0;
        for (int j = 0; j < encodedLength; j++) {
          encoded[j] = stream.readByte();
          if (j < (encodedLength >> 1)) {
            total += encoded[j];
          }
        }
        sequences[i] = new byte[total];
        int pos = 0;
        for (int j = 0; j < (encodedLength >> 1); j++) {
          for (int k = 0; k < encoded[j]; k++) {
            sequences[i][pos] = encoded[(encodedLength >> 1) + j];
            pos++;
          }
        }
      }
      stream.close();
      javax.microedition.lcdui.Image image = RandomUtil.loadImage("/n/" + monsterIds[index]);
      // Bits are tested in a fixed order, so the first match wins: flags 0x22 give WalkerEnemy,
      // not StaticEnemy. With none of these bits set the slot stays null, the following load call
      // throws, and the catch leaves the slot null.
      if ((monsterFlags[index][1] & 32) != 0) {
        sprites[index] = new WalkerEnemy(image, frames, parts, sequences);
      } else if ((monsterFlags[index][1] & 2) != 0) {
        sprites[index] = new StaticEnemy(image, frames, parts, sequences);
      } else if ((monsterFlags[index][1] & 4) != 0) {
        sprites[index] = new ChaserEnemy(image, frames, parts, sequences);
      } else if ((monsterFlags[index][1] & 16) != 0) {
        sprites[index] = new Player2(image, frames, parts, sequences);
      } else if ((monsterFlags[index][1] & 8) != 0) {
        sprites[index] = new Pickup(image, frames, parts, sequences);
      } else if ((monsterFlags[index][1] & 64) != 0) {
        sprites[index] = new Trigger(image, frames, parts, sequences);
      }
      sprites[index].load(index, monsterPos[index], monsterFlags[index]);
    } catch (Exception e) {
    }
  }

  /**
   * Layout is a short row count, then each row as a short length followed by shorts.
   */
  private void loadEnemyList() {
    DataInputStream stream = new DataInputStream(MIDPHelper.b(this.getClass(), "/d/enemyList.hy"));
    try {
      enemyList = new short[stream.readShort()][];
      for (short s = 0; s < enemyList.length; s++) {
        enemyList[s] = new short[stream.readShort()];
        for (int i = 0; i < enemyList[s].length; i++) {
          enemyList[s][i] = stream.readShort();
        }
      }
      stream.close();
    } catch (IOException e) {
    }
  }

  /**
   * Created lazily on first call; the constructor runs clear.
   */
  public static Assets getInstance() {
    if (instance == null) {
      instance = new Assets();
    }
    return instance;
  }

  /**
   * Serialises level, script slot, battle flag, all flags, party, the active member's vitals,
   * gold, script table, skillStates, slot counts, member stats, equipment, item and bag rows, and
   * difficulty, in exactly the order readState reads them. It returns null on IOException.
   */
  private static byte[] buildState() {
    byte[] data = null;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeByte(level);
      out.writeByte(ScriptRunner.activeSlot);
      out.writeBoolean(GameProgress.flying);
      for (int i = 0; i < flags.length; i++) {
        out.writeByte(flags[i]);
      }
      out.writeShort(boxOpened.length);
      for (int i = 0; i < boxOpened.length; i++) {
        out.writeBoolean(boxOpened[i]);
      }
      out.writeByte(GameProgress.partyIndices.length);
      for (int i = 0; i < GameProgress.partyIndices.length; i++) {
        out.writeByte(GameProgress.partyIndices[i]);
      }
      // The active member's live values are saved here; readState restores them into this
      // instance's hp, maxHp and mp.
      out.writeShort(GameProgress.members[GameProgress.activeMember].hp);
      out.writeShort(GameProgress.members[GameProgress.activeMember].maxHp);
      out.writeByte(GameProgress.members[GameProgress.activeMember].mp);
      out.writeInt(GameProgress.gold);
      // Each outer and inner length is written as a single byte, which caps every count at 127 for
      // a correct read back.
      out.writeByte(ScriptRunner.slotTable.length);
      for (int i = 0; i < ScriptRunner.slotTable.length; i++) {
        int rowCount = ScriptRunner.slotTable[i].length;
        out.writeByte(rowCount);
        for (int j = 0; j < rowCount; j++) {
          int entryCount = ScriptRunner.slotTable[i][j].length;
          out.writeByte(entryCount);
          for (int k = 0; k < entryCount; k++) {
            out.writeByte(ScriptRunner.slotTable[i][j][k]);
          }
        }
      }
      out.writeByte(skillStates.length);
      for (int i = 0; i < skillStates.length; i++) {
        int size = skillStates[i].length;
        out.writeByte(size);
        for (int j = 0; j < size; j++) {
          out.writeByte(skillStates[i][j]);
        }
      }
      out.writeByte(GameProgress.slotCounts.length);
      for (int i = 0; i < GameProgress.slotCounts.length; i++) {
        out.writeByte(GameProgress.slotCounts[i].length);
        for (int j = 0; j < GameProgress.slotCounts[i].length; j++) {
          out.writeByte(GameProgress.slotCounts[i][j].length);
          for (int k = 0; k < GameProgress.slotCounts[i][j].length; k++) {
            out.writeByte(GameProgress.slotCounts[i][j][k]);
          }
        }
      }
      for (int i = 0; i < 3; i++) {
        out.writeInt(GameProgress.memberExp[i]);
      }
      for (int i = 0; i < 3; i++) {
        out.writeByte(GameProgress.memberLevels[i]);
      }
      for (int i = 0; i < 3; i++) {
        out.writeShort(GameProgress.memberHp[i]);
      }
      for (int i = 0; i < 3; i++) {
        out.writeShort(GameProgress.memberMp[i]);
      }
      for (int i = 0; i < 3; i++) {
        out.writeShort(GameProgress.morale[i]);
      }
      for (byte member = 0; member < 3; member++) {
        for (byte slot = 0; slot < 3; slot++) {
          for (int k = 0; k < 2; k++) {
            out.writeByte(GameProgress.equipSlots[member][slot][k]);
          }
        }
      }
      out.writeByte(GameProgress.itemSlots.length);
      for (int i = 0; i < GameProgress.itemSlots.length; i++) {
        out.writeByte(GameProgress.itemSlots[i].length);
        for (int j = 0; j < GameProgress.itemSlots[i].length; j++) {
          out.writeShort(GameProgress.itemSlots[i][j]);
        }
      }
      out.writeByte(GameProgress.bagItems.length);
      for (int i = 0; i < GameProgress.bagItems.length; i++) {
        out.writeByte(GameProgress.bagItems[i].length);
        for (int j = 0; j < GameProgress.bagItems[i].length; j++) {
          out.writeShort(GameProgress.bagItems[i][j]);
        }
      }
      out.writeByte(BattleScene.getInstance().difficulty);
      data = bytes.toByteArray();
      out.close();
      bytes.close();
    } catch (IOException e) {
    }
    return data;
  }

  /**
   * Two ragged byte tables, items then prices, each with a byte row count and a byte length per
   * row.
   */
  private void loadShop() {
    DataInputStream stream = new DataInputStream(MIDPHelper.b(this.getClass(), "/d/shop.hy"));
    try {
      shopItems = new byte[stream.readByte()][];
      for (byte row = 0; row < shopItems.length; row++) {
        shopItems[row] = new byte[stream.readByte()];
        for (int i = 0; i < shopItems[row].length; i++) {
          shopItems[row][i] = stream.readByte();
        }
      }
      shopPrices = new byte[stream.readByte()][];
      for (byte row = 0; row < shopPrices.length; row++) {
        shopPrices[row] = new byte[stream.readByte()];
        for (int i = 0; i < shopPrices[row].length; i++) {
          shopPrices[row][i] = stream.readByte();
        }
      }
      stream.close();
    }
    catch (IOException e) {
    }
  }

  /**
   * Names come first as a block of UTF strings, then one short-length stats array per name, so
   * equipNames[i] pairs with equipStats[i].
   */
  private void loadEquipment() {
    DataInputStream stream = new DataInputStream(MIDPHelper.b(this.getClass(), "/d/eq.hy"));
    try {
      short count = stream.readShort();
      equipNames = new String[count];
      equipStats = new short[count][];
      for (int i = 0; i < count; i++) {
        equipNames[i] = stream.readUTF();
      }
      for (short s = 0; s < count; s++) {
        short size = stream.readShort();
        equipStats[s] = new short[size];
        for (int i = 0; i < size; i++) {
          equipStats[s][i] = stream.readShort();
        }
      }
      stream.close();
    } catch (IOException e) {
    }
  }

  /**
   * Layout is a short row count, then each row as a short length followed by shorts.
   */
  private void loadBox() {
    DataInputStream stream = new DataInputStream(MIDPHelper.b(this.getClass(), "/d/box.hy"));
    try {
      boxItems = new short[stream.readShort()][];
      for (int i = 0; i < boxItems.length; i++) {
        boxItems[i] = new short[stream.readShort()];
        for (int j = 0; j < boxItems[i].length; j++) {
          boxItems[i][j] = stream.readShort();
        }
      }
      stream.close();
    } catch (IOException e) {
    }
  }

  /**
   * skillStates gets the same row shapes as memberSkills but stays all zero until readState
   * replaces it. hsThird always has firstCount rows but only thirdCount are read, so thirdCount
   * must not exceed firstCount, and any later rows remain null.
   */
  private void loadSkills() {
    DataInputStream stream = new DataInputStream(MIDPHelper.b(this.getClass(), "/d/hs.hy"));
    try {
      byte firstCount = stream.readByte();
      memberSkills = new byte[firstCount][];
      skillStates = new byte[firstCount][];
      for (int i = 0; i < firstCount; i++) {
        byte size = stream.readByte();
        memberSkills[i] = new byte[size];
        skillStates[i] = new byte[size];
        for (int j = 0; j < size; j++) {
          memberSkills[i][j] = stream.readByte();
        }
      }

      byte thirdCount = stream.readByte();
      hsThird = new byte[firstCount][];
      for (int i = 0; i < thirdCount; i++) {
        byte size = stream.readByte();
        hsThird[i] = new byte[size];
        for (int j = 0; j < size; j++) {
          hsThird[i][j] = stream.readByte();
        }
      }

      // skillNames and skillData share an index: all names come first, then one byte-length array
      // of shorts per name.
      byte nameCount = stream.readByte();
      skillNames = new String[nameCount];
      skillData = new short[nameCount][];
      for (int i = 0; i < nameCount; i++) {
        skillNames[i] = stream.readUTF();
      }
      for (int i = 0; i < nameCount; i++) {
        byte size = stream.readByte();
        skillData[i] = new short[size];
        for (int j = 0; j < size; j++) {
          skillData[i][j] = stream.readShort();
        }
      }
      stream.close();
    } catch (IOException e) {
    }
  }

  /**
   * Sets the shared level and loads any icon still missing, which only hits the resource files on
   * the first call.
   */
  public final void setLevel(int level) {
    Assets.level = level;
    loadIcons();
  }

  /**
   * Replaces the flag arrays with fresh zeroed ones and resets stage; level and the loaded tables
   * are kept.
   */
  public final void clear() {
    flags = new byte[128];
    boxOpened = new boolean[120];
    stage = 0;
  }

  /**
   * The wave header gives the map id and two sheet names built from a byte plus a suffix, and the
   * map is loaded before any monsters. Each monster entry is an id byte, two short coordinates,
   * and a flag count followed by the flags. Monsters are then built in index order so reuseMonster
   * can copy from any earlier index.
   */
  public final void loadWave(int waveId) {
    try {
      int[] posDims = new int[2];
      DataInputStream stream = new DataInputStream(MIDPHelper.b(this.getClass(), "/w/" + waveId + ".hy"));
      TileMap.getInstance().mapId = stream.readByte();
      TileMap.getInstance().sheetNameA = stream.readByte() + "m";
      TileMap.getInstance().sheetNameB = stream.readByte() + "c";
      TileMap.getInstance().loadMap();
      int count = stream.readUnsignedByte();
      monsterIds = new byte[count];
      posDims[0] = count;
      posDims[1] = 2;
      // Builds a rectangular short[count][2] holding x and y for each monster.
      monsterPos = (short[][]) Array.newInstance(Short.TYPE, posDims);
      monsterFlags = new byte[count][];
      for (int i = 0; i < count; i++) {
        monsterIds[i] = stream.readByte();
        monsterPos[i][0] = stream.readShort();
        monsterPos[i][1] = stream.readShort();
        byte flagCount = stream.readByte();
        if (flagCount == 0) {
          monsterFlags[i] = new byte[] { 0, 0 };
        } else {
          monsterFlags[i] = new byte[flagCount];
          for (int j = 0; j < flagCount; j++) {
            monsterFlags[i][j] = stream.readByte();
          }
        }
      }
      stream.close();
    } catch (Exception e) {
    }
  }

  /**
   * The actor half of a wave load: builds the monsters whose ids, positions and flags loadWave
   * read.
   */
  public static void loadActors(int waveId) {
    Assets assets = getInstance();
    assets.sprites = new Sprite[assets.monsterIds.length];
    int index;
    try {
      for (index = 0; index < assets.monsterFlags.length; index++) {
        // Reuse is tried first; a full decode runs only for the first occurrence of each id and
        // flag combination.
        if (!assets.reuseMonster(index)) {
          assets.loadMonster(index);
        }
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
  }

  /**
   * The three slot store names set saveSlot to 0, 1 or 2 and write the full state; any other name
   * writes the time-record table with the current saveSlot's row updated. After a slot write it
   * calls itself for the time-record store, and the name check there ends the recursion. For
   * example, saving the second slot sets saveSlot 1, writes the state, then updates timeRecords row
   * 1; true is returned only if both writes succeed.
   */
  public final boolean save(String storeName) {
    boolean saved = false;
    try {
      recordStore = javax.microedition.rms.RecordStore.openRecordStore(storeName, true);
      int recordCount = recordStore.getNumRecords();
      byte[] data = null;
      if (storeName.equals("xiaoyao_l1")) {
        saveSlot = 0;
        data = buildState();
      } else if (storeName.equals("xiaoyao_l2")) {
        saveSlot = 1;
        data = buildState();
      } else if (storeName.equals("xiaoyao_l3")) {
        saveSlot = 2;
        data = buildState();
      } else {
        data = buildTimeRecord(saveSlot);
      }
      if (recordCount < 1) {
        recordStore.addRecord(data, 0, data.length);
      } else {
        recordStore.setRecord(1, data, 0, data.length);
      }
      recordStore.closeRecordStore();
      if (storeName.equals("xiaoyao_llv")) {
        saved = true;
      } else if (save("xiaoyao_llv")) {
        saved = true;
      }

    } catch (Exception e) {
    }
    return saved;
  }

  /**
   * The time-record store is decoded by readTimeRecords and any other store by readState; true
   * means a record was found and read, even if readState stopped early on its swallowed
   * IOException.
   */
  public final boolean load(String storeName) {
    boolean loaded = false;
    try {
      recordStore = javax.microedition.rms.RecordStore.openRecordStore(storeName, true);
      if (recordStore.getNumRecords() >= 1 && recordStore.getRecordSize(1) != 0) {
        byte[] data = recordStore.getRecord(1);
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(bytes);
        if (storeName.equals("xiaoyao_llv")) readTimeRecords(stream);
        else readState(stream);
        loaded = true;
      }
      recordStore.closeRecordStore();
      recordStore = null;
      System.gc();
    } catch (Exception e) {
    }
    return loaded;
  }

  /**
   * Nulls each sprite but keeps the monsters array itself, and clears the wave tables so the next
   * loadWave starts fresh.
   */
  public final void unloadWave() {
    if (sprites != null) {
      for (int i = 0; i < sprites.length; i++) {
        if (sprites[i] != null) {
          sprites[i] = null;
        }
      }
    }
    monsterIds = null;
    monsterPos = null;
    monsterFlags = null;
    ScriptRunner.getInstance().unload();
  }

  /**
   * Each table is loaded only while it is still null, so calling this again after a successful
   * load reads nothing. The hero file holds a byte count, that many UTF names, then a byte stats
   * width and a rectangular count x width block of shorts.
   */
  public final void loadAll() {
    if (heroStats == null || heroNames == null) {
      DataInputStream stream = new DataInputStream(MIDPHelper.b(this.getClass(), "/d/" + "hero" + ".hy"));
      try {
        int[] statDims = new int[2];
        byte count = stream.readByte();
        heroNameBuf = new String[count];
        for (int i = 0; i < count; i++) {
          heroNameBuf[i] = stream.readUTF();
        }
        statDims[0] = count;
        statDims[1] = stream.readByte();
        heroStatsBuf = (short[][]) Array.newInstance(Short.TYPE, statDims);
        for (int i = 0; i < count; i++) {
          for (int j = 0; j < statDims[1]; j++) {
            heroStatsBuf[i][j] = stream.readShort();
          }
        }
        stream.close();

      } catch (IOException e) {
      }
      // Buffers are published even after a read error, so heroNames or heroStats may be partly
      // filled or null.
      heroNames = heroNameBuf;
      heroStats = heroStatsBuf;
    }
    if (memberSkills == null || skillNames == null) loadSkills();
    if (enemyNames == null) loadEnemyNames();
    if (enemyList == null) loadEnemyList();
    // loadBagItems and loadEnemyGroups are instance methods and are called through the singleton.
    if (bagItemNames == null) getInstance().loadBagItems();
    if (enemyGroups == null) getInstance().loadEnemyGroups();
    if (equipNames == null) loadEquipment();
    if (shopItems == null) loadShop();
    if (boxItems == null) loadBox();
  }
}
