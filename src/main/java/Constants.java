/*
 * Runs an in-game menu and a shop: six tabs lead to a status page, a skill list with paid
 * upgrades, equipment swapping, a bag, a text page and settings for saving, volume, an info screen
 * and quitting. One instance from getInstance keeps a state byte set by setMode; update reads
 * released keys for the current state and pageType, and render draws the same pair. The list pages
 * share static cursors (entryIds, entryCounts, selected, listRow, scrollTop, cursorIndex) that the
 * load methods rebuild before use. loadAllImages and open must run before drawing, since the draw
 * code reads their images and sprites without null checks.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.enhance.MIDPHelper;

public final class Constants {
    /**
     * The single shared instance. getInstance creates it on first use, and the private constructor
     * keeps any other code from making a second one.
     */
    private static Constants instance;
    /**
     * Party position chosen as the target when a bag item is used. update wraps it between 0 and
     * the last party position, drawItemDetail highlights that row, and evaluateEffect and
     * applyEffect receive it.
     */
    private static byte memberCursor;
    /**
     * Small shared selector whose meaning depends on the screen: 0 or 1 for the two-option box on
     * the bag page, the quantity to buy or sell in the shop, and 1 to mark a pending overwrite
     * question on the save page.
     */
    public static short choice;
    /**
     * Row of the highlight inside the visible window, from 0 to visibleRows - 1. It is kept apart
     * from selected because handleSelection lets it move onto placeholder rows below the last
     * entry when a skill list is shorter than three rows.
     */
    public static short listRow;
    /**
     * Number of a bag item to discard. The left and right keys in update keep it between 1 and the
     * selected entry's count, and confirming passes it to removeBagItem.
     */
    private static short quantity;
    /**
     * Index of the highlighted main tab, from 0 to menuCount - 1 and wrapping at both ends.
     * Opening a page copies it into pageType, so tab order and page numbers are the same.
     */
    static byte menuCursor;
    /**
     * Set by initEntries. In drawItemList, 0 draws two sub-tab buttons and shows the highlight
     * only from state 2, and 1 draws a single button with the highlight always on.
     */
    private static byte pageMode;
    /**
     * Rows the list window shows at once: loadSkillList and loadEntries set 3, initEntries and
     * loadShopEntries set 4. moveCursorDown scrolls once the cursor passes this many rows, and the
     * draw loops stop after it.
     */
    public static byte visibleRows;
    /**
     * Length of entryIds as a byte, set again by every loader. The draw loops stop at entryCount -
     * 1, and the skill page uses it to decide how many placeholder rows it needs.
     */
    public static byte entryCount;
    /**
     * Three portraits indexed by character index (the value held in partyIndices, not the party
     * position), loaded once by loadAllImages.
     */
    public static Image[] portraits;
    /**
     * Bottom corner images for drawFooter and the settings screens, three of them, indexed 0 to 2.
     */
    private static Image[] footerImages;
    private static Image[] statusImages;
    /**
     * Tab button images: index 0 is the raised button, 1 the plain one, and 2 a strip of 11-pixel
     * label rows cut out by row number.
     */
    public static Image[] buttonImages;
    private static Image[] tabImages;
    public static Image[] extraImages;
    public static Image[] borderImages;
    /**
     * Ids of the current page's list: skill ids, equipment ids, bag ids or shop ids. Each loader
     * replaces the whole array; on the shop's buy tab for items and equipment it is the shop table
     * array itself, since it is assigned directly.
     */
    public static byte[] entryIds;
    /**
     * Count for each entry at the same index as entryIds. A count of 0 marks an empty slot, which
     * the lists draw as a placeholder label and the confirm and info code skip.
     */
    public static short[] entryCounts;
    /**
     * Id of the selected entry, reloaded whenever selected moves. loadFilteredEntries sets it to
     * -1 for an empty equipment slot, and the equip step in update then knows no item is given
     * back.
     */
    public static short selectedId;
    public static byte effectMinor;
    /**
     * Bag item column 3 for the chosen item. Zero lets the item be used; any other value sends
     * update to resultType 22 and state 5 without touching any stat.
     */
    private static byte effectKind;
    /**
     * Bag item column 1, which picks the effect: 1 and 2 raise memberHp or memberMp, 3 refills
     * every member, 4 adds a level and 5 clears status effects and sets memberHp to a fifth.
     * evaluateEffect checks it and applyEffect carries it out.
     */
    public static byte effectType;
    /**
     * Bag item column 5 for the selected item. A value of -1 keeps the bag page from opening the
     * two-option box for that item.
     */
    public static byte slotFlag;
    /**
     * Party position shown on the status, skill and equipment pages; updateTab cycles it. The shop
     * reuses it as its tab, 0 for buying and 1 for selling, so entering the shop resets it through
     * setDataType.
     */
    public static byte memberIndex;
    /**
     * Shop price for each entry of entryIds, buy or sell prices depending on memberIndex. The
     * amount charged or paid is amounts[selected] * choice.
     */
    public static short[] amounts;
    /**
     * Index into entryIds of the chosen entry. listRow shows it on screen and cursorIndex drives
     * scrolling; the move code changes all three together.
     */
    public static byte selected;
    /**
     * Sub-screen selector reused by several pages: on the bag page 0 is items and 1 equipment, in
     * the equipment action box 0 swaps and 1 removes, and the later states branch on it to pick
     * their screen.
     */
    public static byte subMode;
    /**
     * Number of main tabs. pageType is copied from menuCursor, so the pages are numbered 0 to 5.
     */
    private static byte menuCount=6;
    /**
     * Index of the first entry in the visible window. moveCursorUp and moveCursorDown move it so
     * that cursorIndex stays inside the window.
     */
    public static byte scrollTop=0;
    /**
     * Entry index that drives scrolling through moveCursorUp and moveCursorDown. Code that
     * rebuilds a list saves it with scrollTop and puts both back afterwards.
     */
    public static byte cursorIndex=0;
    /**
     * Rows of {entry id, price} for the skill shop (dataType 3). costColumn splits them into
     * entryIds and amounts in row order.
     */
    private static short[][] levelCosts;
    /**
     * Current menu mode, changed only through setMode or resetCursors. 0 is the tab bar, 1
     * browsing a page, and 2 to 6 deeper steps such as action boxes, confirmations and timed
     * result messages.
     */
    private byte state;
    /**
     * Glyph bitmaps read once by loadFont, 18 bytes per 12x12 glyph; drawBitmap indexes them by
     * glyph number taken from iconTable.
     */
    private byte[] fontData;
    /**
     * One sprite per tab, built by open and set to null when the tab bar is left with key 768, so
     * open has to run again before render draws state 0.
     */
    private Sprite[] sprites;
    /**
     * Strip of 16x16 arrows; the source x of 0, 16 or 32 picks which arrow a box shows beside it.
     */
    public Image arrowImage;
    public Image arrowMoveImage;
    /**
     * Vertical strip of name plates, one 13-pixel row per character index, cut out by
     * drawMemberHeader.
     */
    private Image nameImage;
    private Image equipImage;
    /**
     * Drawn behind the portrait on the status page.
     */
    private Image backImage;
    private Image levelImage;
    /**
     * Strips for drawProgressBar style 0: 5-pixel rows, with row 3 (y 15) the empty background and
     * rows 0 to 2 the coloured fills.
     */
    private Image bookImage;
    /**
     * Corner images for drawPanel styles 0, 2, 3 and 4; drawBoxList also uses listCorners. Any
     * that is still null leaves its corners undrawn while the rest of the panel is drawn.
     */
    private Image windowCorners;
    private Image plateCorners;
    private Image listCorners;
    private Image highlightCorners;
    private Image moneyImage;
    /**
     * menuSprite and noteSprite are loaded by loadImages; tabSprite is the template that open
     * copies once per tab.
     */
    public Sprite menuSprite;
    private Sprite tabSprite;
    public Sprite noteSprite;
    /**
     * Amount that evaluateEffect takes from bag item column 2 (or 1 for a level) and applyEffect
     * adds to the stat. renderDetail also prints it in the message.
     */
    private short effectAmount;
    /**
     * Count of the equipment in the highlighted slot. 0 means the slot is empty, which makes
     * loadFilteredEntries and drawDetail take the slot type from listRow instead of attrType.
     */
    private int selectedCount;
    /**
     * Attribute type passed to filterItemsByOwner and later to equipItem, so the chosen item goes
     * into the same slot type the candidate list was filtered for.
     */
    private int filterType;
    /**
     * Page opened from the tab bar: 0 status, 1 skills, 2 equipment, 3 bag, 4 a text page from
     * ScriptRunner, 5 settings. update and render both switch on it inside each state.
     */
    public byte pageType;
    /**
     * Upgrade price set while render draws the upgrade prompt (state 3, page 1) and read by update
     * when the upgrade is confirmed. update therefore charges the price from the last drawn frame.
     */
    private short price;
    /**
     * Outcome code. Equipment steps use 1 to 7, shown by showResult; shop steps use 1 to 5, shown
     * by drawShop.
     */
    private byte resultCode;
    /**
     * Frame counter for timed messages. Each waiting branch increments it and moves on once it
     * exceeds 25, that is on the 26th update, then sets it back to 0.
     */
    private short timer;
    /**
     * Party position of the hero picked on the bag page for equipping, and the member whose
     * equipment drawDetail shows on the left.
     */
    private byte heroIndex;
    /**
     * Replacement candidates from filterItemsByOwner, each row {equipment id, count}; null when
     * none match, and several branches test for null before indexing.
     */
    private short[][] candidates;
    /**
     * Step counter for handleListInput that moves with each up or down press. Going below 0 or
     * past the last index is what triggers the jump to the other end of the list.
     */
    private byte scrollCount;
    /**
     * listScroll to listSubRow form a second cursor set for the candidate list: window start,
     * cursor, visible rows (3), total rows, selected row and highlight row within the window.
     * update moves them in state 3 of the equipment page.
     */
    private byte listScroll;
    private byte listCursor;
    private byte listVisible;
    private byte listTotal;
    private short listSelected;
    /**
     * Equipment id of the highlighted candidate. drawItemDetail sets it to -1 when the hero has
     * nothing of that type equipped, and the bag equip check in update accepts that case.
     */
    private short selectedItem;
    private short listSubRow;
    /**
     * Shop step: 0 picking the tab, 1 browsing the list, 2 choosing a quantity or target member, 3
     * showing the timed result message.
     */
    private byte subStep;
    /**
     * Shop content: 1 bag items, 2 equipment, 3 skills from levelCosts. Skills have no sell tab,
     * open with the list already focused and ask for a party member instead of a quantity.
     */
    private byte dataType;
    /**
     * Index into the shop tables Assets.shopItems and Assets.shopPrices, set by setDataSet.
     */
    private byte dataSet;
    /**
     * charId, useLevel, attrType and attrValue are filled by loadEntryInfo from the selected
     * equipment's equipStats row: owner character from column 2, use level from column 3,
     * attribute type from column 1 and value from column 4 or 6.
     */
    private byte charId;
    private short useLevel;
    private short attrType;
    private short attrValue;
    /**
     * Party position that receives a skill bought in the skill shop; up and down in subStep 2 wrap
     * it over the party.
     */
    private byte targetMember;
    /**
     * Set when quitting is confirmed on the settings page; open clears it.
     */
    public boolean quitRequested;
    /**
     * Outcome code for effects and upgrades. Below 10 means an effect will be applied, 11 to 15
     * mean the target needs nothing, 20 to 22 refuse the use, and on the skill page 1 to 3 report
     * an upgrade attempt.
     */
    public byte resultType;
    /**
     * Lists of glyph numbers grouped for drawIconRow; each entry holds the glyphs of one label in
     * fontData, drawn one after another.
     */
    private short[][][] iconTable;
    /**
     * Stats compared in the equipment screens, taken from equipStats columns 3, 4 and 6, the same
     * columns loadEntryInfo reads as use level and the two attribute values.
     */
    private short[] equipStats;
    private short[] candidateStats;
    
    static{
        // Fixed skill-shop rows of {entry id, price}, read only through costColumn.
        Constants.levelCosts = new short[][] { { 17, 1000 }, { 18, 2000 }, { 19, 3000 }, { 20, 4000 }, { 24, 5000 } };
    }
    
    /**
     * Builds the glyph table and the two three-element comparison arrays; the font and images are
     * loaded by getInstance and loadAllImages.
     */
    private Constants() {
        this.iconTable = new short[][][] { { { 61, 62 }, { 28, 94 }, { 4, 5 }, { 16, 34 }, { 8, 9 }, { 10, 11 } }, { { 102, 103 }, { 104, 107 }, { 105, 106 } }, { { 37, 38 }, { 39, 40 }, { 41, 42 }, { 43, 44 } }, { { 12, 13 }, { 17, 23 }, { 19, 98 }, { 95, 96 }, { 97, 96 }, { 93, 27 }, { 24, 25 }, { 14, 15 }, { 22, 23 }, { 20, 21 } }, { { 99, 13 }, { 100, 46 }, { 47, 101 }, { 49, 50 }, { 51, 52 }, { 16, 34 }, { 4, 5 } }, { { 56, 57 }, { 58, 44 }, { 77, 78 }, { 55, 79 } } };
        this.equipStats = new short[3];
        this.candidateStats = new short[3];
    }
    
    /**
     * Returns a grey copy in which each pixel takes its brightest channel and full alpha.
     * Transparent pixels therefore come out opaque. If reading the pixels, the array or
     * createRGBImage fails, the trace is printed and the original image is returned unchanged.
     */
    public static Image grayscale(final Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        try {
            final int[] pixels = new int[width * height];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            for (int length = pixels.length, i = 0; i < length; ++i) {
                final int pixel = pixels[i];
                // Red and green are compared first, then blue. Example: R 0x33, G 0x66, B 0x99
                // gives grey 0x99 and the pixel 0xFF999999.
                final int red = pixel >> 16 & 0xFF;
                final int green = pixel >> 8 & 0xFF;
                int grey = pixel & 0xFF;
                final int maxRedGreen = (red > green) ? red : green;
                if (maxRedGreen > grey) {
                    grey = maxRedGreen;
                }
                // opaque grey taken from the brightest channel
                pixels[i] = grey + (-16777216 + (grey << 16) + (grey << 8));
            }
            return Image.createRGBImage(pixels, width, height, true);
        }
        catch (Error error) {
            // An Error, such as running out of memory for the width * height array, is caught as
            // well, so a large image falls back to the original instead of stopping the program.
            error.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }
    
    /**
     * Builds the skill list for the given party member. It takes the leading entries of the
     * member's item group whose required level (column 3) is at or below the member's current
     * level, then appends any script-granted extra skills. It also resets every list cursor and
     * sets three visible rows.
     */
    public static void loadSkillList(final int member) {
        int i = 0;
        Constants.cursorIndex = 0;
        Constants.scrollTop = 0;
        Constants.selected = 0;
        Constants.listRow = 0;
        Constants.choice = 0;
        Constants.visibleRows = 3;
        // memberLevels and memberSkills are indexed by the character index passed in, not by a
        // party position; callers pass partyIndices[memberIndex].
        final short level = GameProgress.memberLevels[member];
        final byte[] group = Assets.memberSkills[member];
        byte count = 0;
        // The loop stops at the first skill above the member's level. A skill placed after a
        // higher-level one is never counted, so each group has to be sorted by required level.
        // Example: requirements {1, 5, 12} at level 6 give count = 2.
        for (int j = 0; j < group.length && Assets.skillData[group[j]][3] <= level; j++) {
            count = (byte) (j + 1);
        }
        ScriptRunner.getInstance();
        // Extra skills come from ScriptRunner slot values for this member. Without an active slot
        // only the level-filtered part of the group is listed.
        if (ScriptRunner.hasActiveSlot(member)) {
            ScriptRunner.getInstance();
            final byte[] extra = ScriptRunner.slotValues(member);
            // The result holds the level-filtered group entries first, then the extra skills. With
            // count = 2 and three extras, entryIds has 5 entries and the extras sit at indices 2 to
            // 4.
            Constants.entryIds = new byte[extra.length + count];
            for (; i < Constants.entryIds.length; ++i) {
                if (i < count) {
                    Constants.entryIds[i] = group[i];
                }
                else {
                    Constants.entryIds[i] = extra[i - count];
                }
            }
        }
        else {
            Constants.entryIds = new byte[count];
            for (; i < Constants.entryIds.length; ++i) {
                Constants.entryIds[i] = group[i];
            }
        }
        // The cursor was reset to 0 above, so the first entry is selected. The list must hold at
        // least one entry for index 0 to exist.
        Constants.selectedId = Constants.entryIds[Constants.cursorIndex];
        Constants.entryCount =(byte) Constants.entryIds.length;
        // loadSkillStats fills GameProgress.skillStats for the chosen skill; drawCharStats reads
        // its columns 3, 6 and 7 for the description box.
        GameProgress.loadSkillStats(member, Constants.selectedId);
    }
    
    /**
     * Draws two lines for the equipment loaded by loadEntryInfo: the owner and use level, then the
     * attribute and its bonus. Only charId 0 to 2 and attrType 1 to 3 get a label. Any other value
     * leaves the label null, and string concatenation prints it as "null". The x parameter is not
     * read; the text is centred at x 120 and only y places it.
     */
    private void drawMemberInfo(final Graphics canvas, final int x, final int y) {
        String owner = null;
        String attrName = null;
        final String[] lines = new String[2];
        switch (this.charId) {
            case 0: {
                owner = "\u6797\u806a";
                break;
            }
            case 1: {
                owner = "\u6c88\u6708";
                break;
            }
            case 2: {
                owner = "\u96ea\u7476";
                break;
            }
        }
        switch (this.attrType) {
            case 1: {
                attrName = "\u653b\u51fb";
                break;
            }
            case 2:
            case 3: {
                attrName = "\u9632\u5fa1";
                break;
            }
        }
        lines[0] = owner + "\u4e13\u5c5e," + "\u4f7f\u7528\u7b49\u7ea7" + this.useLevel;
        lines[1] = attrName + "+" + this.attrValue;
        canvas.setColor(14605268);
        for (int i = 0; i < 2; ++i) {
            canvas.drawString(lines[i], 120, Fonts.fontHeight * i + y, 33);
        }
    }
    
    /**
     * Draws the given glyph from fontData as a 12x12 one-bit bitmap. Each glyph takes 18 bytes (144
     * bits), read most significant bit first. Bit index b = j*8 + k lands at column b % 12 and row
     * b / 12. For example, glyph 2 starts at byte 36, and its bit 13 is drawn at (x+1, y+1).
     */
    private void drawBitmap(final Graphics canvas, final int glyph, final int x, final int y) {
        for (int i = glyph * 18, j = 0; j < 18; ++j) {
            for (int k = 0; k < 8; ++k) {
                if ((this.fontData[i + j] & 1 << 7 - k) != 0x0) {
                    canvas.drawLine((j * 8 + k) % 12 + x, (j * 8 + k) / 12 + y, (j * 8 + k) % 12 + x, (j * 8 + k) / 12 + y);
                }
            }
        }
    }
    
    /**
     * Draws a member name plate: the name strip has a 13-pixel row per character index, so index 2
     * is cut from y 26. With style 0 and more than one member, two arrows flank the plate and bob
     * by ((frame >> 2) % 2) << 1, which is 0 for frames 0 to 3 and 2 for frames 4 to 7.
     */
    private void drawMemberHeader(final Graphics canvas, final int position, final int x, final int y, final int style) {
        if (style == 0 && GameProgress.partyIndices.length > 1) {
            Hud.drawImageRegion(canvas, this.arrowImage, 0, 0, 16, 16, 0, x - 1 + ((GameLoop.frame >> 2) % 2 << 1), y);
            Hud.drawImageRegion(canvas, this.arrowImage, 0, 0, 16, 16, 1, x + 66 - ((GameLoop.frame >> 2) % 2 << 1), y);
        }
        Hud.drawImageRegion(canvas, this.nameImage, 0, GameProgress.partyIndices[position] * 13, 28, 13, 0, x + 26, y + 2);
    }
    
    /**
     * Fills the rectangle with color, then outlines it with borderColor. drawRect covers width+1 by
     * height+1 pixels, so the outline reaches one pixel past the fill on the right and bottom
     * edges.
     */
    public static void drawBox(final Graphics canvas, final int borderColor, final int color, final int x, final int y, final int width, final int height) {
        canvas.setColor(color);
        canvas.fillRect(x, y, width, height);
        canvas.setColor(borderColor);
        canvas.drawRect(x, y, width, height);
    }
    
    /**
     * Lays text out on a fixed grid. Each character advances by the width of one sample wide
     * character, whatever its own width. A new line starts once the next column would pass width
     * pixels. Example: with a 12-pixel advance and width = 150, a line holds 13 characters (13*12 =
     * 156 > 150). Lines are spaced at font height + 2. The unused parameter is not read.
     */
    public static void drawWrappedText(final Graphics canvas, final int color, final String text, final int x, final int y, final int width, final int unused) {
        canvas.setColor(color);
        final char[] charArray = text.toCharArray();
        final Font font = Font.getFont(0, 0, 8);
        int column = 0;
        int lineY = 0;
        for (int i = 0; i < charArray.length; ++i) {
            canvas.drawChar(charArray[i], column * font.stringWidth("\u54e6") + x, y + lineY, 0);
            ++column;
            if (column * font.stringWidth("\u54e6") > width) {
                column = 0;
                lineY += font.getHeight() + 2;
            }
        }
    }
    
    /**
     * Reads the glyph data once: an int byte count, then that many bytes. If fontData is already
     * set nothing is read. On IOException the trace is printed and fontData keeps whatever was
     * assigned before the failure.
     */
    private void loadFont(final String name) {
        if (this.fontData == null) {
            final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.b(this.getClass(), name));
            try {
                this.fontData = new byte[dataInputStream.readInt()];
                dataInputStream.readFully(this.fontData);
                dataInputStream.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Creates the instance on first call, loads the glyph data from /u/font.hy and resets all
     * cursors. Images are not loaded here, so loadAllImages must be called before anything is
     * drawn.
     */
    public static Constants getInstance() {
        if (Constants.instance == null) {
            final Constants instance = new Constants();
            Constants.instance = instance;
            instance.loadFont("/u/font.hy");
            instance.resetCursors();
            System.gc();
        }
        return Constants.instance;
    }
    
    /**
     * Copies the selected equipment's fields from its equipStats row. For attribute types other
     * than 1 to 3, attrValue keeps the value from the previous call. selectedId must be a valid
     * equipment id, since it indexes equipStats directly.
     */
    private void loadEntryInfo() {
        this.charId =(byte) Assets.equipStats[Constants.selectedId][2];
        this.useLevel = Assets.equipStats[Constants.selectedId][3];
        this.attrType = Assets.equipStats[Constants.selectedId][1];
        switch (this.attrType) {
            case 1: {
                this.attrValue = Assets.equipStats[Constants.selectedId][4];
                break;
            }
            case 2:
            case 3: {
                this.attrValue = Assets.equipStats[Constants.selectedId][6];
                break;
            }
        }
    }
    
    /**
     * Key 1 raises the volume up to 6 and key 2 lowers it down to 0. A change that leaves it above
     * 0 restarts the current track through changeTrack; dropping to 0 stops the player instead.
     * Example: volume 1 and key 2 give 0 and a stop; volume 0 and key 1 give 1 and a restart. Keys
     * at the limits change nothing.
     */
    public static void adjustVolume() {
        if (GameLoop.releaseKey(1)) {
            if (Music.volume >= 6) {
                return;
            }
            ++Music.volume;
        }
        else {
            if (!GameLoop.releaseKey(2) || Music.volume <= 0) {
                return;
            }
            if (--Music.volume <= 0) {
                Music.stopPlayer();
                return;
            }
        }
        Music.changeTrack(Music.trackId);
    }
    
    /**
     * True when the member's current value has already reached the cap for that requirement.
     * Requirement 0 compares memberHp with memberStats column 4, requirement 1 compares
     * memberMp with column 3. Any other requirement returns false. The member's stats are reloaded
     * first so the cap is current.
     */
    private static boolean meetsRequirement(final int position, final int requirement) {
        // position is a party position; partyIndices turns it into the character index used by the
        // stat arrays.
        final byte index = GameProgress.partyIndices[position];
        GameProgress.getInstance();
        GameProgress.loadMemberStats(index);
        switch (requirement) {
            case 0: {
                if (GameProgress.memberHp[index] >= GameProgress.memberStats[index][4]) {
                    return true;
                }
                break;
            }
            case 1: {
                if (GameProgress.memberMp[index] >= GameProgress.memberStats[index][3]) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * Loads the tab sprite, page images, two sprites and the two volume strips on first call; the
     * null checks make repeat calls load nothing. statusImages is static, so it is shared with any
     * other instance.
     */
    private void loadImages() {
        if (tabSprite == null) {
            tabSprite = Animation.load("/u/caiDan");
        }
        if (backImage == null) {
            backImage = RandomUtil.loadImage("/u/uiBack");
        }
        if (levelImage == null) {
            levelImage = RandomUtil.loadImage("/u/lv");
        }
        if (equipImage == null) {
            equipImage = RandomUtil.loadImage("/u/equip");
        }
        if (menuSprite == null) {
            menuSprite = Animation.load("/u/yb");
        }
        if (noteSprite == null) {
            noteSprite = Animation.load("/u/caidanNote");
        }
        if (Constants.statusImages == null) {
            Constants.statusImages = new Image[2];
            for (byte b =0; b < 2; ++b) {
                Constants.statusImages[b] = RandomUtil.loadImage("/u/y" + b);
            }
        }
    }
    
    /**
     * Animation 1 marks the selected tab and animation 0 every other tab. Exactly one sprite is
     * highlighted as long as tab is within range.
     */
    private void selectTab(final int tab) {
        for (int i = 0; i < this.sprites.length; ++i) {
            if (i != tab) {
                this.sprites[i].setAnimation(0);
            }
            else {
                this.sprites[i].setAnimation(1);
            }
        }
    }
    
    /**
     * Equipment page: portrait and name plate on the left, the slot list on the right with a fixed
     * icon per slot, and an info box for the selected slot. render draws it under the equipment
     * action box, comparison and result screens as well.
     */
    private void drawEquipPage(final Graphics canvas) {
        this.drawFooter(canvas, 0);
        this.drawPanel(canvas, 2, 14534801, 28, 60, 75, 95);
        Hud.drawImageTransformed(canvas, Constants.portraits[GameProgress.partyIndices[Constants.memberIndex]], 0, 23, 67, 0);
        this.drawPanel(canvas, 2, 13227903, 38, 156, 55, 20);
        this.drawMemberHeader(canvas, Constants.memberIndex, 26, 158, 0);
        this.drawPanel(canvas, 3, 9010247, 103, 60, 108, 115);
        this.drawBoxList(canvas, 14139263, 6970685, 3, Constants.listRow, 104, 62, 100, 34);
        // Three slot icons from a 19-pixel-high strip, row i drawn at y = i * 36 + 72, in step
        // with the 35-pixel list rows.
        for (int i = 0; i < 3; ++i) {
            Hud.drawImageRegion(canvas, this.equipImage, 0, i * 19, 19, 19, 0, 187, i * 36 + 72);
        }
        // Draws at most visibleRows rows from scrollTop onward, stopping at the last entry. Row y
        // is (entry - scrollTop) * 35 + 95. Example: scrollTop 1 puts entry 2 in screen row 1, at
        // y = 130.
        for (int entry = Constants.scrollTop; entry < Constants.scrollTop + Constants.visibleRows && entry <= Constants.entryCount - 1; ++entry) {
            int color;
            if (entry == Constants.selected) {
                color = 5653809;
            }
            else {
                color = 16252852;
            }
            // A count of 0 draws a placeholder label instead of a name, and the info box below is
            // skipped for such a slot.
            if (Constants.entryCounts[entry] != 0) {
                Hud.drawText(canvas, Assets.equipNames[Constants.entryIds[entry]], 146, (entry - Constants.scrollTop) * 35 + 95, 33, color);
            }
            else {
                Hud.drawText(canvas, "[\u7a7a]", 146, (entry - Constants.scrollTop) * 35 + 95, 33, color);
            }
        }
        this.drawPanel(canvas, 1, 5588521, 30, 178, 178, 68);
        if (Constants.entryCounts[Constants.selected] != 0) {
            this.drawMemberInfo(canvas, 120, 205);
        }
    }
    
    /**
     * Builds the equipment list for the member at memberIndex: each slot row gives an id and a
     * count, and a count of 0 means the slot is empty. Cursor fields are left as they are.
     */
    private void loadEntries() {
        Constants.visibleRows = 3;
        final short slotCount = (short)GameProgress.equipSlots[GameProgress.partyIndices[Constants.memberIndex]].length;
        Constants.entryIds = new byte[slotCount];
        Constants.entryCounts = new short[slotCount];
        for (int i = 0; i < Constants.entryIds.length; ++i) {
            Constants.entryIds[i] = GameProgress.equipSlots[GameProgress.partyIndices[Constants.memberIndex]][i][0];
            Constants.entryCounts[i] = GameProgress.equipSlots[GameProgress.partyIndices[Constants.memberIndex]][i][1];
        }
        // The first slot's id is loaded, not the one at selected; the equip step in update sets
        // selectedId from selected right after calling this.
        Constants.selectedId = Constants.entryIds[0];
        this.loadEntryInfo();
        // listRow stands in for the entry index here and in update. It matches selected while
        // scrollTop is 0 and the list has at least visibleRows entries.
        this.selectedCount = Constants.entryCounts[Constants.listRow];
        Constants.entryCount =(byte) Constants.entryIds.length;
    }
    
    /**
     * Builds the list of replacement candidates. For an occupied slot, it filters by the equipped
     * item's owner and attribute type. For an empty slot, listRow 0, 1 and 2 map to types 1, 2 and
     * 3, and the filter uses the given member's own character index. With candidates it moves to
     * state 3. With none it shows result 5 in state 5.
     */
    private void loadFilteredEntries(final int member) {
        if (this.selectedCount != 0) {
            this.filterType = this.attrType;
            this.candidates = GameProgress.filterItemsByOwner(this.charId, this.filterType);
        }
        else {
            switch (Constants.listRow) {
                case 0: {
                    this.filterType = 1;
                    break;
                }
                case 1: {
                    this.filterType = 2;
                    break;
                }
                case 2: {
                    this.filterType = 3;
                    break;
                }
            }
            Constants.selectedId = -1;
            this.candidates = GameProgress.filterItemsByOwner(GameProgress.partyIndices[member], this.filterType);
        }
        if (this.candidates != null) {
            this.listVisible = 3;
            this.selectedItem = this.candidates[0][0];
            this.listTotal =(byte) this.candidates.length;
            this.setMode(3);
        }
        else {
            this.resultCode = 5;
            this.setMode(5);
        }
    }
    
    /**
     * Draws the body of the current page; render calls it under most overlays. Page 0 shows stats
     * and experience, 1 the skill list, 2 equipment, 3 the bag, 4 the text page and 5 the settings
     * list.
     */
    private void drawPage(final Graphics canvas) {
        switch (this.pageType) {
            case 0: {
                this.drawFooter(canvas, 1);
                Hud.drawImageTransformed(canvas, this.levelImage, 0, 30, 59, 0);
                Hud.drawDigits(canvas, GameProgress.memberLevels[GameProgress.partyIndices[Constants.memberIndex]], 65, 62, 1, 0);
                for (int i = 0; i < 3; ++i) {
                    this.drawPanel(canvas, 1, 6970685, 30, i * 35 + 74, 80, 30);
                }
                final byte hero = GameProgress.partyIndices[Constants.memberIndex];
                for (byte row = 0; row < 3; ++row) {
                    this.drawIconRow(canvas, 16317367, 3, row + 3, 32, row * 35 + 76);
                }
                // For each of three stats the current and maximum values come from getMemberStat
                // and are drawn as digits and a bar. Bar width is current * 51 / maximum, e.g. 30
                // of 120 gives 12 of 51 pixels, so maximum must not be 0.
                for (int j = 0; j < 3; ++j) {
                    final int current = GameProgress.getInstance().getMemberStat(hero, 0, j);
                    final int maximum = GameProgress.getInstance().getMemberStat(hero, 1, j);
                    Hud.drawImageRegion(canvas, Assets.icons[2], 60, 0, 5, 7, 0, 67, j * 35 + 91);
                    Hud.drawDigits(canvas, current, 67, j * 35 + 91, 2, 24);
                    Hud.drawDigits(canvas, maximum, 72, j * 35 + 91, 2, 20);
                    this.drawProgressBar(canvas, 47, j * 35 + 98, j, current * 51 / maximum, 0, 0);
                }
                Hud.drawImageTransformed(canvas, this.backImage, 0, 125, 66, 0);
                Hud.drawImageTransformed(canvas, Constants.portraits[GameProgress.partyIndices[Constants.memberIndex]], 0, 125, 67, 0);
                this.drawPanel(canvas, 2, 13227903, 135, 156, 55, 20);
                this.drawMemberHeader(canvas, Constants.memberIndex, 122, 158, 0);
                this.drawPanel(canvas, 1, 5588521, 40, 180, 155, 68);
                this.drawIconRow(canvas, 11183994, 3, 7, 45, 190);
                final byte expHero = GameProgress.partyIndices[Constants.memberIndex];
                final int memberExp = GameProgress.memberExp[expHero];
                GameProgress.getInstance();
                // Experience bar: width memberExp * 105 / levelCost, e.g. 400 of 1000 gives 42
                // pixels. levelCost must be above 0.
                final int levelCost = GameProgress.computeLevelCost(expHero);
                Hud.drawImageRegion(canvas, Assets.icons[2], 60, 0, 5, 7, 0, 132, 190);
                Hud.drawDigits(canvas, memberExp, 132, 190, 2, 24);
                Hud.drawDigits(canvas, levelCost, 137, 190, 2, 20);
                final int barWidth = memberExp * 105 / levelCost;
                canvas.setColor(3611441);
                canvas.fillRect(80, 198, 104, 3);
                canvas.setColor(9091962);
                canvas.fillRect(81, 199, barWidth, 2);
                // Icons 1 and 2 each show a total made from a base column in memberStats plus
                // bonuses from BattleScene.getUnitStat.
                for (byte icon = 1; icon < 3; ++icon) {
                    this.drawIconRow(canvas, 11183994, 3, icon, 45, (icon - 1) * 20 + 210);
                    int extraBonus = 0;
                    int bonus;
                    short base;
                    switch (icon) {
                        case 1: {
                            BattleScene.getInstance();
                            bonus = BattleScene.getUnitStat(Constants.memberIndex, 0, 0, 1);
                            base = GameProgress.memberStats[GameProgress.partyIndices[Constants.memberIndex]][5];
                            break;
                        }
                        default: {
                            BattleScene.getInstance();
                            bonus = BattleScene.getUnitStat(Constants.memberIndex, 1, 0, 2);
                            BattleScene.getInstance();
                            extraBonus = BattleScene.getUnitStat(Constants.memberIndex, 1, 0, 3);
                            base = GameProgress.memberStats[GameProgress.partyIndices[Constants.memberIndex]][6];
                            break;
                        }
                    }
                    // The figure shown is the base stat from memberStats plus the battle-unit
                    // bonuses fetched above. For row 1, extraBonus stays 0, so only one bonus is
                    // added.
                    Hud.drawDigits(canvas, base + bonus + extraBonus, 75, (icon - 1) * 20 + 213, 1, 0);
                }
                // Icon 8 shows memberStats column 2 alone; icon 9 adds two BattleScene values and
                // takes nothing from memberStats.
                for (byte icon = 8; icon < 10; ++icon) {
                    this.drawIconRow(canvas, 11183994, 3, icon, 135, (icon - 8) * 20 + 210);
                    int bonus = 0;
                    int base;
                    switch (icon) {
                        case 8: {
                            base = GameProgress.memberStats[GameProgress.partyIndices[Constants.memberIndex]][2];
                            break;
                        }
                        default: {
                            BattleScene.getInstance();
                            base = BattleScene.getUnitStat(Constants.memberIndex, 2, 0, 2);
                            BattleScene.getInstance();
                            bonus = BattleScene.getUnitStat(Constants.memberIndex, 2, 0, 3);
                            break;
                        }
                    }
                    Hud.drawDigits(canvas, base + bonus, 165, (icon - 8) * 20 + 213, 1, 0);
                }
                this.drawMoney(canvas);
                break;
            }
            case 1: {
                this.drawCharStats(canvas, Constants.memberIndex,  Constants.entryIds.length, 0);
                break;
            }
            case 2: {
                this.drawEquipPage(canvas);
                break;
            }
            case 3: {
                this.drawItemList(canvas);
                break;
            }
            case 4: {
                this.drawConfirm(canvas);
                break;
            }
            case 5: {
                // Settings list: nested boxes form the frame, the selected option gets a filled
                // row at selected * 21 + 121, and three dividers sit 21 pixels apart between the
                // four option labels.
                drawBox(canvas, 3284787, 3284787, 89, 115, 61, 96);
                drawBox(canvas, 3618102, 3618102, 92, 120, 54, 86);
                drawBox(canvas, 14205056, 14205056, 94, 121, 51, 83);
                drawBox(canvas, 10586961, 10586961, 94,  Constants.selected * 21 + 121, 51, 20);
                for (int i = 0; i < 3; ++i) {
                    canvas.setColor(3487031);
                    canvas.fillRect(94, i * 21 + 140, 52, 2);
                }
                Hud.drawImageTransformed(canvas, Constants.tabImages[0], 0, 90, 115, 0);
                Hud.drawImageTransformed(canvas, Constants.tabImages[0], 2, 90, 205, 0);
                canvas.setColor(16776979);
                canvas.drawLine(91, 118, 91, 206);
                canvas.drawLine(Constants.tabImages[0].getWidth() + 88, 118, Constants.tabImages[0].getWidth() + 88, 206);
                for (byte option = 0; option < 4; ++option) {
                    this.drawIconRow(canvas, Constants.selected == option ? 16777215 : 5783103, 2, option, 108, option * 21 + 125);
                }
                Hud.drawImageTransformed(canvas, Constants.tabImages[1], 0, 87, 164, 0);
                Hud.drawImageTransformed(canvas, Constants.tabImages[1], 1, 149, 164, 0);
                // Resets the clip to the full 240x320 screen before returning, so no narrower clip
                // carries into later drawing.
                canvas.setClip(0, 0, 240, 320);
                break;
            }
        }
    }
    
    /**
     * Side-by-side comparison: the equipped item on the left, entries from candidates on the
     * right. The slot type follows the same rule as loadFilteredEntries, so both screens agree
     * on which slot is shown.
     */
    private void drawDetail(final Graphics canvas) {
        this.drawPanel(canvas, 0, 13227903, 28, 60, 184, 188);
        canvas.setColor(7755858);
        canvas.drawLine(116, 61, 116, 248);
        this.drawIconRow(canvas, 2168359, 1, GameProgress.partyIndices[this.heroIndex], 62, 80);
        this.drawIconRow(canvas, 2168359, 4, 6, 152, 80);
        short slotType;
        if (this.selectedCount != 0) {
            slotType = this.attrType;
        }
        else {
            switch (Constants.listRow) {
                case 0: {
                    slotType = 1;
                    break;
                }
                case 1: {
                    slotType = 2;
                    break;
                }
                case 2: {
                    slotType = 3;
                    break;
                }
                default: {
                    slotType = 0;
                    break;
                }
            }
        }
        // -1 means the member has nothing equipped for slotType. The left-hand stats are then
        // left as they were and not drawn.
        final byte equipIndex = GameProgress.getEquipIndex(GameProgress.partyIndices[Constants.memberIndex], slotType);
        String equippedName;
        if (equipIndex != -1) {
            equippedName = Assets.equipNames[equipIndex];
            this.equipStats[0] = Assets.equipStats[equipIndex][3];
            this.equipStats[1] = Assets.equipStats[equipIndex][4];
            this.equipStats[2] = Assets.equipStats[equipIndex][6];
        }
        else {
            equippedName = "\u65e0";
        }
        canvas.setColor(2168359);
        canvas.drawString(equippedName, 72, 124, 33);
        if (this.candidates != null) {
            canvas.setColor(6970685);
            canvas.fillRect(120, this.listSubRow * (Fonts.fontHeight + 2) + 100, 90, 24);
            // Draws up to listVisible candidate rows from listScroll, each as the name, an X and
            // the count; the filled bar above marks listSubRow.
            for (int entry = this.listScroll; entry < this.listScroll + this.listVisible && entry <= this.listTotal - 1; ++entry) {
                int color;
                if (entry == this.listSelected) {
                    color = 16318386;
                }
                else {
                    color = 5719604;
                }
                Hud.drawText(canvas, Assets.equipNames[this.candidates[entry][0]] + "X" + this.candidates[entry][1], 165, (entry - this.listScroll) * (Fonts.fontHeight + 2) + 124, 33, color);
            }
            // The right column shows the highlighted candidate's equipStats columns 3, 4 and 6;
            // the left column shows those of the current equipment loaded above.
            this.candidateStats[0] = Assets.equipStats[this.selectedItem][3];
            this.candidateStats[1] = Assets.equipStats[this.selectedItem][4];
            this.candidateStats[2] = Assets.equipStats[this.selectedItem][6];
        }
        else {
            canvas.drawString("\u65e0", 152, 115, 33);
        }
        // Type 1 shows stat rows 0 and 1, types 2 and 3 show rows 0 and 2, so each kind lists the
        // use level and its own attribute value.
        switch (slotType) {
            case 1: {
                for (int i = 0; i < 2; ++i) {
                    if (equipIndex != -1) {
                        this.drawIconRow(canvas, 2168359, 3, i, 55, Fonts.fontHeight * i + 190);
                        Hud.drawDigits(canvas, this.equipStats[i], 85, Fonts.fontHeight * i + 192, 2, 0);
                    }
                    if (this.candidates != null) {
                        this.drawIconRow(canvas, 2168359, 3, i, 145, Fonts.fontHeight * i + 190);
                        Hud.drawDigits(canvas, this.candidateStats[i], 175, Fonts.fontHeight * i + 192, 2, 0);
                    }
                }
                break;
            }
            case 2:
            case 3: {
                if (equipIndex != -1) {
                    this.drawIconRow(canvas, 2168359, 3, 0, 55, 190);
                    Hud.drawDigits(canvas, this.equipStats[0], 85, 192, 2, 0);
                    this.drawIconRow(canvas, 2168359, 3, 2, 55, Fonts.fontHeight + 190);
                    Hud.drawDigits(canvas, this.equipStats[2], 85, Fonts.fontHeight + 192, 2, 0);
                }
                if (this.candidates != null) {
                    this.drawIconRow(canvas, 2168359, 3, 0, 145, 190);
                    Hud.drawDigits(canvas, this.candidateStats[0], 175, 192, 2, 0);
                    this.drawIconRow(canvas, 2168359, 3, 2, 145, Fonts.fontHeight + 190);
                    Hud.drawDigits(canvas, this.candidateStats[2], 175, Fonts.fontHeight + 192, 2, 0);
                }
                break;
            }
        }
    }
    
    /**
     * Copies one column of levelCosts into a new array in row order: column 0 gives entry ids,
     * column 1 prices.
     */
    private static short[] costColumn(final int column) {
        final short[] values = new short[Constants.levelCosts.length];
        for (int i = 0; i < Constants.levelCosts.length; ++i) {
            values[i] = Constants.levelCosts[i][column];
        }
        return values;
    }
    
    /**
     * Overlay for the bag page in state 3: on the item sub-page a two-option box whose highlight
     * follows choice, on the equipment sub-page the party list with heroIndex highlighted.
     */
    private void drawCount(final Graphics canvas) {
        switch (Constants.subMode) {
            case 0: {
                drawBox(canvas, 5652020, 13227903, 85, 140, 75, 50);
                canvas.setColor(6970685);
                canvas.fillRect(96, Constants.choice * 20 + 146, 43, 20);
                // Entries 3 and 4 of iconTable group 4 label the two options, and the filled bar
                // moves 20 pixels per choice.
                for (byte option = 0; option < 2; ++option) {
                    this.drawIconRow(canvas, option == Constants.choice ? 16318386 : 5719604, 4, option + 3, 105, option * 20 + 150);
                }
                Hud.drawImageRegion(canvas, getInstance().arrowImage, 32, 0, 16, 16, 0, 142, ((GameLoop.frame >> 2) % 2 << 1) + 142);
                Hud.drawImageRegion(canvas, getInstance().arrowImage, 32, 0, 16, 16, 2, 142, 174 - ((GameLoop.frame >> 2) % 2 << 1));
                break;
            }
            case 1: {
                this.drawPanel(canvas, 0, 9010247, 70, 125, 100, 75);
                this.drawBoxList(canvas, 6970685, 14139263, 3, this.heroIndex, 72, 128, 70, 20);
                for (byte member = 0; member < GameProgress.partyIndices.length; ++member) {
                    this.drawIconRow(canvas, member == this.heroIndex ? 16383409 : 90460956, 1, GameProgress.partyIndices[member], 95, member * 21 + 136);
                }
                if (GameProgress.partyIndices.length > 1) {
                    Hud.drawImageRegion(canvas, this.arrowImage, 32, 0, 16, 16, 0, 150, ((GameLoop.frame >> 2) % 2 << 1) + 135);
                    Hud.drawImageRegion(canvas, this.arrowImage, 32, 0, 16, 16, 2, 150, 180 - ((GameLoop.frame >> 2) % 2 << 1));
                }
                break;
            }
        }
    }
    
    /**
     * With more than one member, keys 2 and 1 move memberIndex back or forward with wrap-around,
     * e.g. 0 back to 2 in a party of three. Row and selection go to 0 and the page list is rebuilt
     * for the new member.
     */
    private void updateTab() {
        if (GameProgress.partyIndices.length > 1) {
            if (GameLoop.releaseKey(2)) {
                Constants.memberIndex = --Constants.memberIndex < 0 ? (byte)(GameProgress.partyIndices.length - 1) : Constants.memberIndex;
                Constants.listRow = 0;
                Constants.selected = 0;
                this.reloadEntries();
            }
            else if (GameLoop.releaseKey(1)) {
                Constants.memberIndex = ++Constants.memberIndex > GameProgress.partyIndices.length - 1 ? (byte) 0 : Constants.memberIndex;
                Constants.listRow = 0;
                Constants.selected = 0;
                this.reloadEntries();
            }
        }
    }
    
    /**
     * Overlay for the bag page in state 4. On the item sub-page, choice 0 lists the party as
     * targets, laid out by the item's type (bagItemData column 1), and choice 1 shows the discard
     * quantity. On the equipment sub-page it compares the hero's current equipment with the
     * selected item.
     */
    private void drawItemDetail(final Graphics canvas) {
        switch (Constants.subMode) {
            case 0: {
                switch (Constants.choice) {
                    case 0: {
                        final short itemType = Assets.bagItemData[Constants.selectedId][1];
                        switch (itemType) {
                            case 1:
                            case 2:
                            case 4: {
                                this.drawPanel(canvas, 0, 9010247, 65, 125, 110, 75);
                                this.drawBoxList(canvas, 6970685, 14139263, 3, Constants.memberCursor, 67, 128, 88, 20);
                                if (GameProgress.partyIndices.length > 1) {
                                    Hud.drawImageRegion(canvas, this.arrowImage, 32, 0, 16, 16, 0, 158, ((GameLoop.frame >> 2) % 2 << 1) + 135);
                                    Hud.drawImageRegion(canvas, this.arrowImage, 32, 0, 16, 16, 2, 158, 180 - ((GameLoop.frame >> 2) % 2 << 1));
                                }
                                break;
                            }
                            case 3: {
                                this.drawPanel(canvas, 0, 9010247, 65, 115, 110, GameProgress.partyIndices.length * 40);
                                break;
                            }
                            case 5: {
                                this.drawPanel(canvas, 0, 9010247, 75, 125, 90, 75);
                                this.drawBoxList(canvas, 6970685, 14139263, 3, Constants.memberCursor, 77, 128, 63, 20);
                                if (GameProgress.partyIndices.length > 1) {
                                    Hud.drawImageRegion(canvas, this.arrowImage, 32, 0, 16, 16, 0, 146, ((GameLoop.frame >> 2) % 2 << 1) + 135);
                                    Hud.drawImageRegion(canvas, this.arrowImage, 32, 0, 16, 16, 2, 146, 180 - ((GameLoop.frame >> 2) % 2 << 1));
                                }
                                break;
                            }
                        }
                        final byte cursor = Constants.memberCursor;
                        for (byte member = 0; member < GameProgress.partyIndices.length; ++member) {
                            int color;
                            if (member == cursor) {
                                color = 16383409;
                            }
                            else {
                                color = 5653809;
                            }
                            switch (itemType) {
                                case 1:
                                case 2: {
                                    // Types 1 and 2 draw one bar per member, 22 pixels apart.
                                    this.drawIconRow(canvas, color, 1, member, 75, member * 22 + 136);
                                    final int stat = itemType - 1;
                                    final int current = GameProgress.getInstance().getMemberStat(GameProgress.partyIndices[member], 0, stat);
                                    final int maximum = GameProgress.getInstance().getMemberStat(GameProgress.partyIndices[member], 1, stat);
                                    Hud.drawImageRegion(canvas, Assets.icons[2], 60, 0, 5, 7, 0, 123, member * 22 + 135);
                                    Hud.drawDigits(canvas, current, 123, member * 22 + 135, 2, 24);
                                    Hud.drawDigits(canvas, maximum, 127, member * 22 + 135, 2, 20);
                                    // itemType - 1 maps item type 1 to stat 0 and type 2 to stat 1,
                                    // so each item shows the bar it affects.
                                    this.drawProgressBar(canvas, 105, member * 22 + 144, stat, current * 51 / maximum, 0, 0);
                                    break;
                                }
                                case 3: {
                                    // Type 3 acts on every member, so each gets both bars in a
                                    // 40-pixel block and the name colour does not follow
                                    // memberCursor.
                                    this.drawIconRow(canvas, 16383409, 1, member, 75, member * 41 + 130);
                                    for (int i = 0; i < 2; ++i) {
                                        final int current = GameProgress.getInstance().getMemberStat(GameProgress.partyIndices[member], 0, i);
                                        final int maximum = GameProgress.getInstance().getMemberStat(GameProgress.partyIndices[member], 1, i);
                                        Hud.drawImageRegion(canvas, Assets.icons[2], 60, 0, 5, 7, 0, 125, member * 40 + 120 + i * 15);
                                        Hud.drawDigits(canvas, current, 125, member * 40 + 120 + i * 15, 2, 24);
                                        Hud.drawDigits(canvas, maximum, 129, member * 40 + 120 + i * 15, 2, 20);
                                        this.drawProgressBar(canvas, 105, member * 40 + 128 + i * 15, i, current * 51 / maximum, 0, 0);
                                    }
                                    break;
                                }
                                case 4: {
                                    this.drawIconRow(canvas, color, 1, member, 75, member * 22 + 136);
                                    // Type 4 shows each member's level; type 5 only the name.
                                    Hud.drawImageTransformed(canvas, this.levelImage, 0, 105, member * 22 + 135, 0);
                                    Hud.drawDigits(canvas, GameProgress.memberLevels[GameProgress.partyIndices[member]], 138, member * 22 + 139, 1, 0);
                                    break;
                                }
                                case 5: {
                                    this.drawIconRow(canvas, color, 1, member, 96, member * 22 + 136);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        drawBox(canvas, 5652020, 13227903, 70, 150, 100, 48);
                        Hud.drawImageRegion(canvas, this.arrowImage, 0, 0, 16, 16, 0, ((GameLoop.frame >> 2) % 2 << 1) + 72, 167);
                        Hud.drawImageRegion(canvas, this.arrowImage, 0, 0, 16, 16, 1, 153 - ((GameLoop.frame >> 2) % 2 << 1), 167);
                        Hud.drawText(canvas, Assets.bagItemNames[Constants.entryIds[Constants.selected]], 120, 175, 33, 2299174);
                        Hud.drawText(canvas, String.valueOf(Constants.quantity), 120, Fonts.fontHeight + 175, 33, 2299174);
                        break;
                    }
                }
                break;
            }
            case 1: {
                this.drawPanel(canvas, 0, 13227904, 30, 80, 180, 168);
                canvas.setColor(7755858);
                canvas.drawLine(120, 82, 120, 246);
                this.drawIconRow(canvas, 5849662, 1, GameProgress.partyIndices[this.heroIndex], 62, 92);
                this.drawIconRow(canvas, 5849662, 4, 6, 152, 92);
                // The hero's current equipment of the selected item's attribute type fills the
                // left column.
                final byte equipIndex = GameProgress.getEquipIndex(GameProgress.partyIndices[this.heroIndex], this.attrType);
                String equippedName;
                if (equipIndex != -1) {
                    equippedName = Assets.equipNames[equipIndex];
                    this.equipStats[0] = Assets.equipStats[equipIndex][3];
                    this.equipStats[1] = Assets.equipStats[equipIndex][4];
                    this.equipStats[2] = Assets.equipStats[equipIndex][6];
                }
                else {
                    equippedName = "\u65e0";
                    // -1 records that the hero has nothing of this type equipped; the equip step
                    // in update (state 5) then skips its hasEquip check.
                    this.selectedItem = -1;
                }
                this.candidateStats[0] = Assets.equipStats[Constants.selectedId][3];
                this.candidateStats[1] = Assets.equipStats[Constants.selectedId][4];
                this.candidateStats[2] = Assets.equipStats[Constants.selectedId][6];
                canvas.drawString(equippedName, 75, 127, 33);
                canvas.drawString(Assets.equipNames[Constants.selectedId], 165, 127, 33);
                switch (this.attrType) {
                    case 1: {
                        for (int j = 0; j < 2; ++j) {
                            if (equipIndex != -1) {
                                this.drawIconRow(canvas, 2168359, 3, j, 55, Fonts.fontHeight * j + 168);
                                Hud.drawDigits(canvas, this.equipStats[j], 85, Fonts.fontHeight * j + 170, 2, 0);
                            }
                            this.drawIconRow(canvas, 2168359, 3, j, 145, Fonts.fontHeight * j + 168);
                            Hud.drawDigits(canvas, this.candidateStats[j], 175, Fonts.fontHeight * j + 170, 2, 0);
                        }
                        break;
                    }
                    case 2:
                    case 3: {
                        if (equipIndex != -1) {
                            this.drawIconRow(canvas, 2168359, 3, 0, 55, 168);
                            Hud.drawDigits(canvas, this.equipStats[0], 85, 170, 2, 0);
                            this.drawIconRow(canvas, 2168359, 3, 2, 55, Fonts.fontHeight + 168);
                            Hud.drawDigits(canvas, this.equipStats[2], 85, Fonts.fontHeight + 170, 2, 0);
                        }
                        this.drawIconRow(canvas, 2168359, 3, 0, 145, 168);
                        Hud.drawDigits(canvas, this.candidateStats[0], 175, 170, 2, 0);
                        this.drawIconRow(canvas, 2168359, 3, 2, 145, Fonts.fontHeight + 168);
                        Hud.drawDigits(canvas, this.candidateStats[2], 175, Fonts.fontHeight + 170, 2, 0);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Moves the cursor one entry down unless it is on the last entry, and scrolls when it would
     * leave the window. Example: visibleRows 4, scrollTop 0, cursorIndex 3 becomes 4, and 4 - 0 >
     * 3, so scrollTop becomes 1.
     */
    public static void moveCursorDown() {
        if (Constants.cursorIndex < Constants.entryCount - 1 && ++Constants.cursorIndex - Constants.scrollTop > Constants.visibleRows - 1) {
            ++Constants.scrollTop;
        }
    }
    
    /**
     * Result overlay for the equipment page and the bag page. Codes 5, 2 and 7, set when no
     * candidates exist and by the remove action, hide the comparison and show only the message.
     */
    private void drawResultPage(final Graphics canvas) {
        switch (this.pageType) {
            case 2: {
                if (this.resultCode != 5 && this.resultCode != 2 && this.resultCode != 7) {
                    this.drawDetail(canvas);
                }
                this.showResult();
                break;
            }
            case 3: {
                // The bag page passes memberCursor, the target chosen for the item.
                this.renderDetail(canvas, Constants.memberCursor);
                break;
            }
        }
    }
    
    /**
     * Moves the cursor one entry up unless it is at 0, and pulls scrollTop up to it when it leaves
     * the top. Example: scrollTop 2 and cursorIndex 2 give cursorIndex 1 and scrollTop 1.
     */
    public static void moveCursorUp() {
        if (Constants.cursorIndex > 0 && --Constants.cursorIndex < Constants.scrollTop) {
            Constants.scrollTop = Constants.cursorIndex;
        }
    }
    
    /**
     * Rebuilds the current page's list after the member or the contents change. It resets
     * cursorIndex and scrollTop and reloads the member's stats, but leaves listRow and selected to
     * the caller; pages 0, 4 and 5 build no list.
     */
    private void reloadEntries() {
        Constants.cursorIndex = 0;
        Constants.scrollTop = 0;
        GameProgress.getInstance();
        GameProgress.loadMemberStats(GameProgress.partyIndices[Constants.memberIndex]);
        switch (this.pageType) {
            case 1: {
                loadSkillList(GameProgress.partyIndices[Constants.memberIndex]);
                break;
            }
            case 2: {
                this.loadEntries();
                break;
            }
            case 3: {
                this.initEntries(0);
                break;
            }
        }
    }
    
    /**
     * Shop list page: tabs at the top (one button for skills, buy and sell for other data), the
     * money, a list of up to four rows, a scroll bar and a description of the selected entry.
     */
    private void drawListPage(final Graphics canvas) {
        this.drawFooter(canvas, 0);
        this.drawMoney(canvas);
        if (this.dataType == 3) {
            Hud.drawImageTransformed(canvas, Constants.buttonImages[0], 0, 100, 60, 0);
            Hud.drawImageRegion(canvas, Constants.buttonImages[2], 0, 22, 24, 11, 0, 107, 62);
        }
        else {
            for (int i = 0; i < 2; ++i) {
                Hud.drawImageTransformed(canvas, Constants.buttonImages[1], 0, i * 65 + 70, 60, 0);
                Hud.drawImageRegion(canvas, Constants.buttonImages[2], 0, (i + 6) * 11, 24, 11, 0, i * 65 + 77, 62);
                if (i == Constants.memberIndex) {
                    Hud.drawImageTransformed(canvas, Constants.buttonImages[0], 0, Constants.memberIndex * 65 + 70, 58, 0);
                    Hud.drawImageRegion(canvas, Constants.buttonImages[2], 0, (Constants.memberIndex + 2) * 11, 24, 11, 0, i * 65 + 77, 61);
                }
            }
        }
        int boxColor;
        // Before subStep 1 the highlight colour equals the box colour, so no row looks selected
        // until the list has focus.
        if (this.subStep < 1) {
            boxColor = 6970685;
        }
        else {
            boxColor = 14139263;
        }
        this.drawPanel(canvas, 3, 9010247, 40, 80, 156, 115);
        this.drawBoxList(canvas, boxColor, 6970685, 4, Constants.listRow, 43, 82, 144, 25);
        for (int entry = Constants.scrollTop; entry < Constants.scrollTop + Constants.visibleRows && entry <= Constants.entryCount - 1; ++entry) {
            int color;
            if (this.subStep > 0) {
                if (Constants.selected == entry) {
                    color = 5588531;
                }
                else {
                    color = 16318132;
                }
            }
            else {
                color = 16318132;
            }
            final byte id = Constants.entryIds[entry];
            String name = null;
            // memberIndex is the shop tab here: buying (0) shows name and price, selling (1) adds
            // the held count after the name.
            switch (Constants.memberIndex) {
                case 0: {
                    if (Constants.amounts[entry] == 0) {
                        Hud.drawText(canvas, "\u7a7a", 116, (entry - Constants.scrollTop) * 27 + 110, 33, color);
                        break;
                    }
                    switch (this.dataType) {
                        case 1: {
                            name = Assets.bagItemNames[id];
                            break;
                        }
                        case 2: {
                            name = Assets.equipNames[id];
                            break;
                        }
                        case 3: {
                            name = Assets.skillNames[id];
                            break;
                        }
                    }
                    Hud.drawText(canvas, name, 90, (entry - Constants.scrollTop) * 27 + 110, 33, color);
                    Hud.drawText(canvas, String.valueOf(Constants.amounts[entry]), 150, (entry - Constants.scrollTop) * 27 + 112, 33, color);
                    break;
                }
                case 1: {
                    if (Constants.entryCounts[entry] == 0) {
                        Hud.drawText(canvas, "\u7a7a", 116, (entry - Constants.scrollTop) * 27 + 110, 33, color);
                        break;
                    }
                    switch (this.dataType) {
                        case 1: {
                            name = Assets.bagItemNames[id];
                            break;
                        }
                        case 2: {
                            name = Assets.equipNames[id];
                            break;
                        }
                    }
                    Hud.drawText(canvas, name + "X" + String.valueOf(Constants.entryCounts[entry]), 90, (entry - Constants.scrollTop) * 27 + 110, 33, color);
                    Hud.drawText(canvas, String.valueOf(Constants.amounts[entry]), 162, (entry - Constants.scrollTop) * 27 + 112, 33, color);
                    break;
                }
            }
        }
        // More than four entries scale the bar to the whole list and follow selected; otherwise a
        // fixed four-step bar follows listRow.
        if (Constants.entryCount >  4) {
            GameInfoScreen.drawScrollBar(canvas, 202, 92, 90, Constants.entryCount, Constants.selected, 0);
        }
        else {
            GameInfoScreen.drawScrollBar(canvas, 202, 92, 90,  4, Constants.listRow, 0);
        }
        this.drawPanel(canvas, 1, 5588521, 32, 198, 172, 55);
        switch (Constants.memberIndex) {
            case 0: {
                switch (this.dataType) {
                    case 1: {
                        drawWrappedText(canvas, 14539475, Assets.bagItemDescriptions[Constants.selectedId], 40, 200, 150, 0);
                        break;
                    }
                    case 2: {
                        this.drawMemberInfo(canvas, 120, 220);
                        break;
                    }
                    case 3: {
                        if (Constants.amounts[Constants.selected] != 0) {
                            // Skill description: column 4 picks one of two scope labels (0 or
                            // anything else), column 12 is the percent value and column 8 the
                            // cost.
                            final short targetMode = Assets.skillData[Constants.selectedId][4];
                            final short cost = Assets.skillData[Constants.selectedId][8];
                            String scope;
                            if (targetMode == 0) {
                                scope = "\u5355\u4f53";
                            }
                            else {
                                scope = "\u5168\u4f53";
                            }
                            final short damage = Assets.skillData[Constants.selectedId][12];
                            final String damageLine = scope + damage + "%" + "\u4f24\u5bb3";
                            final String costLine = "\u6d88\u8017\u5185\u529b" + cost;
                            canvas.setColor(14605268);
                            canvas.drawString(damageLine, 120, 225, 33);
                            canvas.drawString(costLine, 120, Fonts.fontHeight + 225, 33);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (this.dataType) {
                    case 1: {
                        if (Constants.entryCounts[Constants.selected] != 0) {
                            drawWrappedText(canvas, 14539475, Assets.bagItemDescriptions[Constants.selectedId], 42, 200, 150, 0);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (Constants.entryCounts[Constants.selected] != 0) {
                            this.drawMemberInfo(canvas, 120, 220);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Shows the message for resultCode 1 to 7 through Battle.showLine; any other code shows
     * nothing. render calls it in state 6 and through drawResultPage.
     */
    private void showResult() {
        String message = null;
        switch (this.resultCode) {
            case 1: {
                message = "\u88c5\u5907\u6210\u529f";
                break;
            }
            case 2: {
                message = "\u5378\u8f7d\u6210\u529f";
                break;
            }
            case 3: {
                message = "\u7b49\u7ea7\u4e0d\u591f";
                break;
            }
            case 4: {
                message = "\u5df2\u7ecf\u88c5\u5907";
                break;
            }
            case 5: {
                message = "\u6ca1\u6709\u53ef\u6362\u88c5\u5907";
                break;
            }
            case 6: {
                message = "\u4e0d\u662f\u4e13\u5c5e\u88c5\u5907";
                break;
            }
            case 7: {
                message = "\u6ca1\u88c5\u5907\u53ef\u5378\u8f7d";
                break;
            }
        }
        if (message != null) {
            Battle.getInstance().showLine(-7, message.toCharArray());
        }
    }
    
    /**
     * Moves the skill-list selection. lastIndex is the highest valid index and member is the
     * character whose stats are reloaded for the selected skill. Key 8 moves up and key 4 moves
     * down.
     */
    public final void handleSelection(final int lastIndex, final int member) {
        if (GameLoop.releaseKey(8)) {
            // With fewer than 3 entries listRow can sit on a placeholder row below the last entry,
            // so selected only moves once listRow is back on an entry. Example: entryCount 2,
            // selected 1, listRow 2: key 8 moves listRow to 1 and leaves selected at 1.
            if (Constants.entryCount < 3) {
                if (Constants.listRow <= Constants.selected) {
                    Constants.selected = --Constants.selected < 0 ? (byte) 0 : Constants.selected;
                    Constants.selectedId = Constants.entryIds[Constants.selected];
                }
                Constants.listRow = --Constants.listRow >= 0 ? Constants.listRow : (short) 0;
                moveCursorUp();
            }
            else {
                Constants.selected = --Constants.selected < 0 ? (byte) 0 : Constants.selected;
                Constants.selectedId = Constants.entryIds[Constants.selected];
                Constants.listRow = --Constants.listRow >= 0 ? Constants.listRow : (short) 0;
                moveCursorUp();
            }
            GameProgress.loadSkillStats(member, Constants.selectedId);
        }
        else if (GameLoop.releaseKey(4)) {
            // The selection stops at lastIndex, but listRow may still move on into the placeholder
            // rows, up to visibleRows - 1.
            Constants.selected = ++Constants.selected > (byte) lastIndex ? (byte) lastIndex : Constants.selected;
            Constants.selectedId = Constants.entryIds[Constants.selected];
            GameProgress.loadSkillStats(member, Constants.selectedId);
            if (Constants.visibleRows > 0) {
                Constants.listRow = ++Constants.listRow > (short)(Constants.visibleRows - 1) ? (short)(Constants.visibleRows - 1) : Constants.listRow;
                moveCursorDown();
            }
        }
    }
    
    /**
     * Draws the frame for the current state and pageType, mostly the page body from drawPage plus
     * the overlay for the step in progress. The timing of message states is handled in update.
     */
    public final void render(final Graphics canvas) {
        switch (this.state) {
            case 0: {
                if (GameProgress.flying) {
                    Assets.flyImage.draw(canvas);
                }
                // Tab sprites sit 28 pixels apart and advance one frame per draw; the label of the
                // tab at menuCursor gets its own colour and is lifted by one pixel.
                for (int i = 0; i < this.sprites.length; ++i) {
                    this.sprites[i].setLocation(i * 28 + 48, 305);
                    this.sprites[i].drawIfVisible(canvas);
                    this.sprites[i].nextFrame();
                }
                for (byte tab = 0; tab < Constants.menuCount; ++tab) {
                    int color;
                    int lift;
                    if (tab == Constants.menuCursor) {
                        color = 16777215;
                        lift = 1;
                    }
                    else {
                        color = 65279;
                        lift = 0;
                    }
                    this.drawIconRow(canvas, color, 0, tab, tab * 28 + 43, 263 - lift);
                }
                break;
            }
            case 1: {
                this.drawPage(canvas);
                break;
            }
            case 2: {
                // Page 5 in state 2 draws only its sub-screen, so the settings list is not drawn
                // beneath it.
                if (this.pageType != 5) {
                    this.drawPage(canvas);
                }
                switch (this.pageType) {
                    case 1: {
                        drawBox(canvas, 5652020, 13227903, 85, 148, 75, 30);
                        this.drawIconRow(canvas, 2299174, 4, 0, 110, 160);
                        break;
                    }
                    case 2: {
                        this.drawEquipPage(canvas);
                        drawBox(canvas, 5652020, 13227903, 85, 150, 75, 50);
                        canvas.setColor(6970685);
                        canvas.fillRect(100, Constants.subMode * 24 + 154, 43, 20);
                        for (int j = 0; j < 2; ++j) {
                            this.drawIconRow(canvas, j == Constants.subMode ? 16318386 : 5719604, 4, j + 1, 110, j * 25 + 158);
                        }
                        Hud.drawImageRegion(canvas, getInstance().arrowImage, 32, 0, 16, 16, 0, 142, ((GameLoop.frame >> 2) % 2 << 1) + 152);
                        Hud.drawImageRegion(canvas, getInstance().arrowImage, 32, 0, 16, 16, 2, 142, 184 - ((GameLoop.frame >> 2) % 2 << 1));
                        break;
                    }
                    case 3: {
                        this.drawItemList(canvas);
                        break;
                    }
                    case 5: {
                        // On the settings page selected picks the sub-screen: 0 save slots, 1
                        // volume, 2 info text with a scroll bar, 3 only the footer images while
                        // the quit question is up.
                        switch (Constants.selected) {
                            case 0: {
                                this.drawFooter(canvas, 0);
                                this.drawSaveSlots(canvas, Constants.listRow);
                                break;
                            }
                            case 1: {
                                this.drawVolume(canvas);
                                Hud.drawImageTransformed(canvas, Constants.footerImages[1], 0, 240 - Constants.footerImages[1].getWidth() - 4, 320 - Constants.footerImages[1].getHeight(), 0);
                                break;
                            }
                            case 2: {
                                this.drawFooter(canvas, 1);
                                GameInfoScreen.getInstance().drawLines(canvas, 16252850, 120, Fonts.fontHeight + 75, 33);
                                GameInfoScreen.drawScrollBar(canvas, 200, 80, 152, GameInfoScreen.getInstance().lineTotal - GameInfoScreen.getInstance().visibleLines, GameInfoScreen.getInstance().scrollOffset, 1);
                                break;
                            }
                            case 3: {
                                for (int k = 0; k < 2; ++k) {
                                    Hud.drawImageTransformed(canvas, Constants.footerImages[k], 0, (240 - Constants.footerImages[k].getWidth() - 4) * k + 2, 320 - Constants.footerImages[k].getHeight(), 0);
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                // Page 1 in state 3 replaces the skill list with its own footer and the upgrade
                // prompt.
                if (this.pageType != 1) {
                    this.drawPage(canvas);
                }
                switch (this.pageType) {
                    case 1: {
                        this.drawFooter(canvas, 0);
                        final byte hero = GameProgress.partyIndices[Constants.memberIndex];
                        final byte skillId = Constants.entryIds[Constants.selected];
                        // The skill's slot in slotCounts gives its current level (row 0). The
                        // value shown is skillData column 12 plus column 10 per level, e.g. 100 +
                        // 15 * 3 = 145.
                        final int slotIndex = GameProgress.findSlotIndex(hero, skillId);
                        final int skillLevel = GameProgress.slotCounts[hero][0][slotIndex];
                        final int damage = Assets.skillData[skillId][12] + Assets.skillData[skillId][10] * skillLevel;
                        // Price by current level: 0 to 3 cost 2000, 4 to 6 cost 3000, 7 to 9 cost
                        // 4000. update only opens this prompt for a level below 10.
                        if (skillLevel < 4) {
                            this.price = 2000;
                        }
                        else if (skillLevel < 7) {
                            this.price = 3000;
                        }
                        else if (skillLevel < 10) {
                            this.price = 4000;
                        }
                        // The prompt joins the skill name, current and next level, the computed
                        // value and price; drawScrollText wraps it in a 160-pixel column.
                        final String prompt = "\u6280\u80fd\u201c" + Assets.skillNames[skillId] + "\u201d\u4ece" + skillLevel + "\u7ea7\u5347\u5230" + (skillLevel + 1) + "\u7ea7\u653b\u51fb\u529b\u63d0\u5347\u4e3a" + damage + "%" + "\uff0c\u9700\u8981\u91d1\u94b1" + this.price + "\uff0c\u662f\u5426\u5347\u7ea7\uff1f";
                        canvas.setColor(2299174);
                        Hud.drawScrollText(canvas, 40, 70, prompt.toCharArray(), 0, 15, 160, 2299174, 0);
                        break;
                    }
                    case 2: {
                        this.drawEquipPage(canvas);
                        switch (Constants.subMode) {
                            case 0: {
                                this.drawDetail(canvas);
                                break;
                            }
                            case 1: {
                                this.drawResultPage(canvas);
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        this.drawCount(canvas);
                        break;
                    }
                    // Page 5 in state 3 blanks the screen while update hands control to the info
                    // screen after quitting.
                    case 5: {
                        canvas.setColor(0);
                        canvas.fillRect(0, 0, 240, 320);
                        break;
                    }
                }
                break;
            }
            case 4: {
                this.drawPage(canvas);
                switch (this.pageType) {
                    case 1: {
                        String message = null;
                        // Skill upgrade results 1 to 3, set by update in state 3 and held for 26
                        // updates.
                        switch (this.resultType) {
                            case 1: {
                                message = "\u63d0\u5347\u4e00\u7ea7";
                                break;
                            }
                            case 2: {
                                message = "\u91d1\u94b1\u4e0d\u591f";
                                break;
                            }
                            case 3: {
                                message = "\u5df2\u662f\u6700\u9ad8\u7ea7";
                                break;
                            }
                        }
                        if (message != null) {
                            Battle.getInstance().showLine(-7, message.toCharArray());
                            break;
                        }
                        break;
                    }
                    case 2: {
                        this.drawDetail(canvas);
                        drawBox(canvas, 9664062, 14139263, 85, 140, 75, 30);
                        this.drawIconRow(canvas, 5719091, 4, 3, 110, 150);
                        break;
                    }
                    case 3: {
                        this.drawItemDetail(canvas);
                        break;
                    }
                }
                break;
            }
            case 5: {
                this.drawPage(canvas);
                this.drawResultPage(canvas);
                break;
            }
            case 6: {
                this.drawPage(canvas);
                this.showResult();
                break;
            }
        }
    }
    
    /**
     * With subMode 0 shows the effect message for resultType, naming the member at party position
     * member; codes without a message show nothing. With subMode 1 draws the equipment comparison
     * with a confirm box on top.
     */
    public final void renderDetail(final Graphics canvas, final byte member) {
        switch (Constants.subMode) {
            case 0: {
                String message = null;
                switch (this.resultType) {
                    case 1: {
                        final String name = Assets.heroNames[GameProgress.partyIndices[member]];
                        message = name + "\u4f53\u529b+" + this.effectAmount;
                        break;
                    }
                    case 2: {
                        final String name = Assets.heroNames[GameProgress.partyIndices[member]];
                        message = name + "\u5185\u529b+" + this.effectAmount;
                        break;
                    }
                    case 3: {
                        message = "\u6062\u590d\u5168\u4f53\u4f53\u529b\u548c\u5185\u529b";
                        break;
                    }
                    case 4: {
                        final String name = Assets.heroNames[GameProgress.partyIndices[member]];
                        message = name + "\u63d0\u5347\u4e00\u7ea7";
                        break;
                    }
                    case 5: {
                        final String name = Assets.heroNames[GameProgress.partyIndices[member]];
                        message = name + "\u5df2\u590d\u6d3b";
                        break;
                    }
                    case 11: {
                        final String name = Assets.heroNames[GameProgress.partyIndices[member]];
                        message = name + "\u4f53\u529b\u5df2\u6ee1";
                        break;
                    }
                    case 12: {
                        final String name = Assets.heroNames[GameProgress.partyIndices[member]];
                        message = name + "\u5185\u529b\u5df2\u6ee1";
                        break;
                    }
                    case 13: {
                        message = "\u4f53\u529b\u548c\u5185\u529b\u90fd\u5df2\u6ee1";
                        break;
                    }
                    case 14: {
                        final String name = Assets.heroNames[GameProgress.partyIndices[member]];
                        message = name + "\u5df2\u6ee1\u7ea7";
                        break;
                    }
                    case 15: {
                        final String name = Assets.heroNames[GameProgress.partyIndices[member]];
                        message = name + "\u6ca1\u6709\u6b7b\u4ea1";
                        break;
                    }
                    case 20: {
                        message = "\u6b7b\u4ea1\u82f1\u96c4\u4e0d\u80fd\u4f7f\u7528";
                        break;
                    }
                    case 21: {
                        message = "\u6210\u529f\u4e22\u5f03\u9053\u5177";
                        break;
                    }
                    case 22: {
                        message = "\u4e0d\u53ef\u4f7f\u7528";
                        break;
                    }
                }
                if (message != null) {
                    Battle.getInstance().showLine(-7, message.toCharArray());
                    break;
                }
                break;
            }
            case 1: {
                this.drawItemDetail(canvas);
                drawBox(canvas, 9664062, 14139263, 85, 145, 75, 30);
                this.drawIconRow(canvas, 5719091, 4, 3, 110, 155);
                break;
            }
        }
    }
    
    /**
     * Three save slots. Row slot of Assets.timeRecords gives an index into
     * ScriptRunner.extraStrings, a level (0 marks the slot empty) and four time fields joined with
     * labels.
     */
    public final void drawSaveSlots(final Graphics canvas, final int highlightRow) {
        this.drawPanel(canvas, 3, 9010247, 35, 85, 170, 150);
        this.drawBoxList(canvas, 14139263, 6970685, 3, highlightRow, 35, 87, 162, 46);
        int color;
        for (byte slot = 0; slot < 3; ++slot) {
            if (highlightRow == slot) {
                color = 5719604;
            }
            else {
                color = 16383159;
            }
            if (Assets.timeRecords[slot][1] == 0) {
                Hud.drawText(canvas, "<\u7a7a>", 118, slot * 50 + 122, 33, color);
            }
            else {
                Hud.drawText(canvas, ScriptRunner.extraStrings[Assets.timeRecords[slot][0]], 52, slot * 48 + 92, 0, color);
                Hud.drawText(canvas, "\u7b49\u7ea7:" + Assets.timeRecords[slot][1], 130, slot * 48 + 92, 0, color);
                Hud.drawText(canvas, Assets.timeRecords[slot][2] + "\u6708" + Assets.timeRecords[slot][3] + "\u65e5" + Assets.timeRecords[slot][4] + "\u65f6" + Assets.timeRecords[slot][5] + "\u5206", 45, slot * 48 + 114, 0, color);
            }
        }
    }
    
    /**
     * Draws a row of glyphs from the given iconTable group and entry. Group 0 stacks glyphs
     * vertically 19 pixels apart. Groups 1 to 5 run horizontally 13 pixels apart. Style 6 reuses
     * group 1 but stacks it vertically at 13 pixels. Any other style draws nothing.
     */
    public final void drawIconRow(final Graphics canvas, final int color, final int group, final int entry, final int x, final int y) {
        switch (group) {
            case 0: {
                canvas.setColor(color);
                for (int j = 0; j < this.iconTable[group][entry].length; ++j) {
                    this.drawBitmap(canvas, this.iconTable[group][entry][j], x, j * 19 + y);
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                canvas.setColor(color);
                for (int k = 0; k < this.iconTable[group][entry].length; ++k) {
                    this.drawBitmap(canvas, this.iconTable[group][entry][k], k * 13 + x, y);
                }
                break;
            }
            case 6: {
                canvas.setColor(color);
                for (int l = 0; l < this.iconTable[1][entry].length; ++l) {
                    this.drawBitmap(canvas, this.iconTable[1][entry][l], x, l * 13 + y);
                }
                break;
            }
        }
    }
    
    /**
     * Draws count boxes at a pitch of rowHeight + 2 pixels. Row highlightRow gets a second inset
     * frame in the highlight colour. Divider lines go between boxes only, so there are count - 1 of
     * them.
     */
    public final void drawBoxList(final Graphics canvas, final int highlightColor, final int color, final int count, final int highlightRow, final int x, final int y, final int width, final int rowHeight) {
        for (int i = 0; i < count; ++i) {
            if (i == highlightRow) {
                canvas.setColor(highlightColor);
                this.drawPanel(canvas, 1, color, x + 3, y + 3 + (rowHeight + 2) * highlightRow, width, rowHeight);
                this.drawPanel(canvas, 4, highlightColor, x + 4, y + 3 + (rowHeight + 2) * highlightRow, width, rowHeight);
            }
            else {
                this.drawPanel(canvas, 1, color, x + 3, y + 3 + (rowHeight + 2) * i, width, rowHeight);
            }
        }
        for (int j = 0; j < count - 1; ++j) {
            if (this.listCorners != null) {
                Hud.drawImageTransformed(canvas, this.listCorners, 2, x, y + rowHeight + (rowHeight + 2) * j, 0);
                Hud.drawImageTransformed(canvas, this.listCorners, 3, x + width, (rowHeight + 2) * j + (y + rowHeight), 0);
            }
            canvas.setColor(14942037);
            canvas.drawLine(x + 6, y + rowHeight + 3 + (rowHeight + 2) * j, x + width, y + rowHeight + 3 + (rowHeight + 2) * j);
        }
    }
    
    /**
     * Advances the menu one frame from released keys. The outer switch is the state and the inner
     * one the page; most branches change state through setMode, which also resets cursors when
     * returning to state 0. Timed message states wait 26 updates before moving on.
     */
    public final void update() {
        switch (this.state) {
            case 0: {
                if (GameLoop.releaseKey(2)) {
                    Constants.menuCursor = --Constants.menuCursor < 0 ? (byte)(Constants.menuCount - 1) : Constants.menuCursor;
                    this.selectTab(Constants.menuCursor);
                }
                else if (GameLoop.releaseKey(1)) {
                    Constants.menuCursor = ((++Constants.menuCursor <= Constants.menuCount - 1) ? Constants.menuCursor :(byte) 0);
                    this.selectTab(Constants.menuCursor);
                }
                else if (GameLoop.releaseKey(144)) {
                    Constants.subMode = 0;
                    this.setMode(1);
                    this.pageType = Constants.menuCursor;
                    this.reloadEntries();
                }
                else if (GameLoop.releaseKey(768)) {
                    GameScreen.getInstance().setState(1);
                    this.sprites = null;
                }
                break;
            }
            case 1: {
                switch (this.pageType) {
                    case 0: {
                        this.updateTab();
                        if (GameLoop.releaseKey(768)) {
                            this.setMode(0);
                        }
                        break;
                    }
                    case 1: {
                        this.updateTab();
                        this.handleSelection(Constants.entryIds.length - 1, GameProgress.partyIndices[Constants.memberIndex]);
                        if (GameLoop.releaseKey(768)) {
                            this.resultType = 0;
                            this.setMode(0);
                            break;
                        }
                        // An upgrade is only offered below skill level 10 and with listRow on a
                        // real entry: with one entry only row 0 counts, with two rows 0 and 1,
                        // with three or more any row.
                        if (GameLoop.releaseKey(144)) {
                            final byte hero = GameProgress.partyIndices[Constants.memberIndex];
                            final int slotIndex = GameProgress.findSlotIndex(hero, Constants.selectedId);
                            if (GameProgress.slotCounts[hero][0][slotIndex] < 10) {
                                if (Constants.entryCount < 3) {
                                    switch (Constants.entryCount) {
                                        case 1: {
                                            if (Constants.listRow == 0) {
                                                this.setMode(2);
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (Constants.listRow < 2) {
                                                this.setMode(2);
                                            }
                                            break;
                                        }
                                    }
                                }
                                else {
                                    this.setMode(2);
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        this.updateTab();
                        if (GameLoop.releaseKey(768)) {
                            this.setMode(0);
                            break;
                        }
                        // Key 144 opens the swap or remove box for this slot, remembering the
                        // member as heroIndex and starting the candidate highlight at row 0.
                        if (GameLoop.releaseKey(144)) {
                            Constants.subMode = 0;
                            this.listSubRow = 0;
                            this.heroIndex = Constants.memberIndex;
                            this.setMode(2);
                            break;
                        }
                        if (GameLoop.releaseKey(8)) {
                            if (--Constants.selected < 0) {
                                Constants.selected = 0;
                            }
                            Constants.selectedId = Constants.entryIds[Constants.selected];
                            this.loadEntryInfo();
                            Constants.listRow = --Constants.listRow >= 0 ? Constants.listRow : (short) 0;
                            moveCursorUp();
                            // selectedCount is read again for the new row, so the next swap knows
                            // whether this slot is empty.
                            this.selectedCount = Constants.entryCounts[Constants.listRow];
                            break;
                        }
                        if (!GameLoop.releaseKey(4)) {
                            break;
                        }
                        Constants.selected = ++Constants.selected > (byte)(Constants.entryIds.length - 1) ?(byte)(Constants.entryIds.length - 1) : Constants.selected;
                        Constants.selectedId = Constants.entryIds[Constants.selected];
                        this.loadEntryInfo();
                        if (Constants.visibleRows > 0) {
                            Constants.listRow = ++Constants.listRow > (short)(Constants.visibleRows - 1) ? (short)(Constants.visibleRows - 1) : Constants.listRow;
                            moveCursorDown();
                            this.selectedCount = Constants.entryCounts[Constants.listRow];
                        }
                        break;
                    }
                    case 3: {
                        if (GameLoop.releaseKey(768)) {
                            this.setMode(0);
                            break;
                        }
                        // Keys 2 and 1 switch between the item and equipment lists (subMode 0 and
                        // 1) and reset every cursor, scrollCount included.
                        if (GameLoop.releaseKey(2)) {
                            Constants.subMode = --Constants.subMode >= 0 ? Constants.subMode :(byte) 1;
                            this.initEntries(0);
                            Constants.selected = 0;
                            Constants.listRow = 0;
                            Constants.scrollTop = 0;
                            Constants.cursorIndex = 0;
                            this.scrollCount = 0;
                        }
                        else if (GameLoop.releaseKey(1)) {
                            Constants.subMode = ++Constants.subMode > 1 ?(byte) 0 : Constants.subMode;
                            this.initEntries(0);
                            Constants.selected = 0;
                            Constants.listRow = 0;
                            Constants.scrollTop = 0;
                            Constants.cursorIndex = 0;
                            this.scrollCount = 0;
                        }
                        else if (GameLoop.releaseKey(148)) {
                            this.setMode(2);
                        }
                        break;
                    }
                    case 4: {
                        if (GameLoop.releaseKey(768)) {
                            this.setMode(0);
                        }
                        break;
                    }
                    case 5: {
                        // The four settings options wrap between 0 and 3.
                        if (GameLoop.releaseKey(8)) {
                            Constants.selected = --Constants.selected < 0 ?(byte) 3 : Constants.selected;
                            break;
                        }
                        if (GameLoop.releaseKey(4)) {
                            Constants.selected = ++Constants.selected <= 3 ? Constants.selected :(byte) 0;
                            break;
                        }
                        if (GameLoop.releaseKey(768)) {
                            this.setMode(0);
                            break;
                        }
                        if (GameLoop.releaseKey(144)) {
                            // Option 2 also puts the info screen into its state 3 before state 2
                            // shows it.
                            if (Constants.selected != 0 && Constants.selected == 2) {
                                GameInfoScreen.getInstance().setState(3);
                            }
                            this.setMode(2);
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (this.pageType) {
                    case 1: {
                        if (GameLoop.releaseKey(768)) {
                            this.setMode(1);
                            break;
                        }
                        if (GameLoop.releaseKey(144)) {
                            this.setMode(3);
                        }
                        break;
                    }
                    case 2: {
                        // Up and down toggle subMode between swap (0) and remove (1).
                        if (GameLoop.releaseKey(8)) {
                            Constants.subMode = --Constants.subMode < 0 ? (byte) 1 : Constants.subMode;
                        }
                        else if (GameLoop.releaseKey(4)) {
                            Constants.subMode = ++Constants.subMode > 1 ? (byte) 0 : Constants.subMode;
                        }
                        if (GameLoop.releaseKey(768)) {
                            this.setMode(1);
                            break;
                        }
                        if (GameLoop.releaseKey(144)) {
                            switch (Constants.subMode) {
                                // Swap: the candidate cursors are reset and the filtered list is
                                // built; loadFilteredEntries itself moves to state 3, or to state
                                // 5 with result 5 when nothing matches.
                                case 0: {
                                    this.listScroll = 0;
                                    this.listCursor = 0;
                                    this.listSelected = 0;
                                    this.listSubRow = 0;
                                    this.loadFilteredEntries(Constants.memberIndex);
                                    break;
                                }
                                case 1: {
                                    // removeEquip is only called when the slot holds something;
                                    // resultCode 2 or 7 is then shown in state 3.
                                    if (Constants.entryCounts[Constants.listRow] != 0) {
                                        GameProgress.getInstance().removeEquip(GameProgress.partyIndices[Constants.memberIndex], Constants.selected);
                                        this.resultCode = 2;
                                    }
                                    else {
                                        this.resultCode = 7;
                                    }
                                    this.setMode(3);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        // handleListInput moves the selection first, so the confirm below acts on
                        // the entry selected this frame.
                        this.handleListInput(Constants.entryIds);
                        if (GameLoop.releaseKey(768)) {
                            this.setMode(1);
                            break;
                        }
                        // Only non-empty entries go on. Bag items whose column 5 is -1 are refused
                        // here; equipment always goes on to hero selection.
                        if (GameLoop.releaseKey(144) && Constants.entryCounts[Constants.selected] != 0) {
                            switch (Constants.subMode) {
                                case 0: {
                                    Constants.slotFlag = (byte) Assets.bagItemData[Constants.selectedId][5];
                                    if (Constants.slotFlag != -1) {
                                        this.setMode(3);
                                    }
                                    break;
                                }
                                case 1: {
                                    this.setMode(3);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 5: {
                        switch (Constants.selected) {
                            case 0: {
                                // While GameScreen.messageOpen is false the save page browses
                                // slots 0 to 2 with wrap-around. Once it is set, the branch
                                // further down waits on the open message using choice.
                                if (!GameScreen.getInstance().messageOpen) {
                                    if (GameLoop.releaseKey(8)) {
                                        Constants.listRow = --Constants.listRow < 0 ? (short) 2 : Constants.listRow;
                                    }
                                    else if (GameLoop.releaseKey(4)) {
                                        Constants.listRow = ++Constants.listRow <= 2 ? Constants.listRow : (short) 0;
                                    }
                                    else if (GameLoop.releaseKey(144)) {
                                        // An empty slot is written at once. An occupied slot first
                                        // asks to overwrite, and choice 1 marks that pending
                                        // confirmation for the messageOpen branch below.
                                        if (Assets.timeRecords[Constants.listRow][1] == 0) {
                                            String recordName = "";
                                            switch (Constants.listRow) {
                                                case 0: {
                                                    recordName = "xiaoyao_l1";
                                                    break;
                                                }
                                                case 1: {
                                                    recordName = "xiaoyao_l2";
                                                    break;
                                                }
                                                case 2: {
                                                    recordName = "xiaoyao_l3";
                                                    break;
                                                }
                                            }
                                            // Rows 0 to 2 map to three record names. The boolean
                                            // from save picks the success or failure line, and
                                            // choice returns to 0 so the next 144 closes the
                                            // message.
                                            if (Assets.getInstance().save(recordName)) {
                                                Battle.getInstance().showLine(-7, "\u5b58\u6863\u6210\u529f!".toCharArray());
                                            }
                                            else {
                                                Battle.getInstance().showLine(-7, "\u5b58\u6863\u5931\u8d25!".toCharArray());
                                            }
                                            Constants.choice = 0;
                                        }
                                        else {
                                            Battle.getInstance().showLine(-7, "\u662f\u5426\u8986\u76d6\u5b58\u6863\uff1f".toCharArray());
                                            Constants.choice = 1;
                                        }
                                    }
                                    if (GameLoop.releaseKey(768)) {
                                        this.setMode(1);
                                    }
                                    break;
                                }
                                // choice 0 means a result line is showing and key 144 closes it;
                                // choice 1 means an overwrite is pending, where 144 saves and 768
                                // cancels.
                                switch (Constants.choice) {
                                    case 0: {
                                        if (GameLoop.releaseKey(144)) {
                                            GameScreen.getInstance().messageOpen = false;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (GameLoop.releaseKey(144)) {
                                            String recordName = "";
                                            switch (Constants.listRow) {
                                                case 0: {
                                                    recordName = "xiaoyao_l1";
                                                    break;
                                                }
                                                case 1: {
                                                    recordName = "xiaoyao_l2";
                                                    break;
                                                }
                                                case 2: {
                                                    recordName = "xiaoyao_l3";
                                                    break;
                                                }
                                            }
                                            if (Assets.getInstance().save(recordName)) {
                                                Battle.getInstance().showLine(-7, "\u5b58\u6863\u6210\u529f!".toCharArray());
                                            }
                                            else {
                                                Battle.getInstance().showLine(-7, "\u5b58\u6863\u5931\u8d25!".toCharArray());
                                            }
                                            Constants.choice = 0;
                                            break;
                                        }
                                        if (GameLoop.releaseKey(768)) {
                                            GameScreen.getInstance().messageOpen = false;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            // Volume: key 768 returns to the list, and adjustVolume handles left
                            // and right on every frame.
                            case 1: {
                                if (GameLoop.releaseKey(768)) {
                                    this.setMode(1);
                                }
                                adjustVolume();
                                break;
                            }
                            case 2: {
                                if (GameLoop.releaseKey(768)) {
                                    this.setMode(1);
                                }
                                GameInfoScreen.getInstance().scrollList();
                                break;
                            }
                            case 3: {
                                // The quit question is shown until a message is open; then 144
                                // sets quitRequested and enters state 3, whose page-5 branch
                                // switches screens, and 768 goes back.
                                if (!GameScreen.getInstance().messageOpen) {
                                    Battle.getInstance().showLine(-7, "\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f".toCharArray());
                                }
                                else if (GameLoop.releaseKey(144)) {
                                    this.quitRequested = true;
                                    this.setMode(3);
                                    GameScreen.getInstance().messageOpen = false;
                                }
                                else if (GameLoop.releaseKey(768)) {
                                    GameScreen.getInstance().messageOpen = false;
                                    this.setMode(1);
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (this.pageType) {
                    case 1: {
                        if (GameLoop.releaseKey(768)) {
                            this.setMode(1);
                            break;
                        }
                        if (GameLoop.releaseKey(144)) {
                            final byte hero = GameProgress.partyIndices[Constants.memberIndex];
                            // The upgrade needs a level below maxSkillLevel and gold of at least
                            // price, which render computed. On success the gold is taken, the
                            // level count is raised and clearSlotCount runs; resultType 1, 2 or 3
                            // is then shown in state 4.
                            if (GameProgress.getSlotCount(hero, Constants.selectedId, 0) < GameProgress.maxSkillLevel) {
                                if (GameProgress.gold >= this.price) {
                                    this.resultType = 1;
                                    GameProgress.gold -= this.price;
                                    GameProgress.incrementSlotCount(hero, Constants.selectedId, 0);
                                    GameProgress.clearSlotCount(hero, Constants.selectedId);
                                }
                                else {
                                    this.resultType = 2;
                                }
                            }
                            else {
                                this.resultType = 3;
                            }
                            this.setMode(4);
                        }
                        break;
                    }
                    case 2: {
                        switch (Constants.subMode) {
                            case 0: {
                                if (GameLoop.releaseKey(768)) {
                                    this.setMode(2);
                                }
                                else if (GameLoop.releaseKey(8)) {
                                    // Up in the candidate list: cursor and window move as in
                                    // moveCursorUp, listSelected stops at 0, and listSubRow
                                    // follows down to 0.
                                    if (this.candidates != null) {
                                        if (this.listCursor > 0) {
                                            --this.listCursor;
                                            if (this.listCursor < this.listScroll) {
                                                this.listScroll = this.listCursor;
                                            }
                                        }
                                        this.listSelected = --this.listSelected < 0 ? (short) 0 : this.listSelected;
                                        this.selectedItem = this.candidates[this.listSelected][0];
                                        --this.listSubRow;
                                        if (this.listSubRow < 0) {
                                            this.listSubRow = 0;
                                        }
                                    }
                                }
                                else if (GameLoop.releaseKey(4) && this.candidates != null) {
                                    // Down: the window scrolls once the cursor passes listVisible
                                    // rows. listSubRow is capped by listTotal: 1 row keeps it at
                                    // 0, 2 rows at 1, more at 2.
                                    if (this.listCursor < this.listTotal - 1) {
                                        ++this.listCursor;
                                        if (this.listCursor - this.listScroll > this.listVisible - 1) {
                                            ++this.listScroll;
                                        }
                                    }
                                    this.listSelected = ((++this.listSelected > (byte)(this.candidates.length - 1)) ? ((short)(byte)(this.candidates.length - 1)) : this.listSelected);
                                    this.selectedItem = this.candidates[this.listSelected][0];
                                    ++this.listSubRow;
                                    switch (this.listTotal) {
                                        case 1: {
                                            this.listSubRow = 0;
                                            break;
                                        }
                                        case 2: {
                                            if (this.listSubRow > 1) {
                                                this.listSubRow = 1;
                                            }
                                            break;
                                        }
                                        default: {
                                            if (this.listSubRow > 2) {
                                                this.listSubRow = 2;
                                            }
                                            break;
                                        }
                                    }
                                }
                                // Key 144 asks for confirmation in state 4, and only when there
                                // are candidates.
                                if (this.candidates != null && GameLoop.releaseKey(144)) {
                                    this.setMode(4);
                                }
                                break;
                            }
                            case 1: {
                                // After a removal the message stays for 26 updates, then the page
                                // returns to browsing with a fresh list; selectedCount is cleared
                                // since the slot is now empty.
                                ++this.timer;
                                if (this.timer > 25) {
                                    this.timer = 0;
                                    GameScreen.getInstance().messageOpen = false;
                                    this.setMode(1);
                                    this.selectedCount = 0;
                                    this.reloadEntries();
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        // The label lets the refusal path leave the subMode switch while still
                        // reaching the key 768 check after it.
                        itemInput:
                        switch (Constants.subMode) {
                            case 0: {
                                if (GameLoop.releaseKey(8)) {
                                    Constants.choice = --Constants.choice >= 0 ? Constants.choice :(short)1;
                                }
                                else if (GameLoop.releaseKey(4)) {
                                    Constants.choice = ((++Constants.choice <= 1) ? Constants.choice :(short) 0);
                                }
                                else if (GameLoop.releaseKey(144)) {
                                    switch (Constants.choice) {
                                        case 0: {
                                            // Column 3 decides whether the item can be used.
                                            // Usable items store their type and go to target
                                            // selection in state 4; others get resultType 22 in
                                            // state 5. choice is 0 inside this case, so the inner
                                            // switch always takes its first branch.
                                            Constants.effectKind =(byte) Assets.bagItemData[Constants.selectedId][3];
                                            if (Constants.effectKind == 0) {
                                                Constants.effectMinor =(byte) Assets.bagItemData[Constants.selectedId][4];
                                                Constants.effectType =(byte) Assets.bagItemData[Constants.selectedId][1];
                                            }
                                            else {
                                                switch (Constants.choice) {
                                                    case 0: {
                                                        this.resultType = 22;
                                                        this.setMode(5);
                                                        break itemInput;
                                                    }
                                                    case 1: {
                                                        break;
                                                    }
                                                    default: {
                                                        break itemInput;
                                                    }
                                                }
                                            }
                                            this.setMode(4);
                                            break;
                                        }
                                        case 1: {
                                            // Discarding starts at a quantity of 1.
                                            Constants.quantity = 1;
                                            this.setMode(4);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case 1: {
                                // On the equipment sub-page keys 4 and 8 cycle heroIndex over the
                                // party with wrap-around, and 144 goes to confirmation.
                                if (GameLoop.releaseKey(4)) {
                                    if (GameProgress.partyIndices.length > 0) {
                                        this.heroIndex = ++this.heroIndex <= GameProgress.partyIndices.length - 1 ? this.heroIndex :(byte) 0;
                                    }
                                    break;
                                }
                                if (GameLoop.releaseKey(8)) {
                                    if (GameProgress.partyIndices.length > 0) {
                                        this.heroIndex = --this.heroIndex < 0 ?(byte)(GameProgress.partyIndices.length - 1) : this.heroIndex;
                                    }
                                    break;
                                }
                                if (GameLoop.releaseKey(144)) {
                                    this.setMode(4);
                                }
                                break;
                            }
                        }
                        if (GameLoop.releaseKey(768)) {
                            this.setMode(2);
                        }
                        break;
                    }
                    case 5: {
                        // Quit: stops the music, prepares the info screen, starts effect 4 and
                        // track 0, hands control to GameInfoScreen and resets the menu to the tab
                        // bar.
                        Music.requestStop();
                        GameInfoScreen.getInstance().loadImages();
                        GameScreen.getInstance().setEffect((byte) 4);
                        Music.changeTrack(0);
                        GameLoop.getInstance().setPendingScreen(GameInfoScreen.getInstance());
                        this.pageType = 0;
                        this.setMode(0);
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (this.pageType) {
                    case 1: {
                        // Upgrade message wait. Result 1 rebuilds the skill list, which resets the
                        // cursors, so they are saved first and put back after; selectedId and the
                        // skill stats are then reloaded for the restored cursor.
                        ++this.timer;
                        if (this.timer > 25) {
                            this.timer = 0;
                            GameScreen.getInstance().messageOpen = false;
                            switch (this.resultType) {
                                case 1: {
                                    final byte cursorIndex = Constants.cursorIndex;
                                    final byte scrollTop = Constants.scrollTop;
                                    final byte selected = Constants.selected;
                                    final short listRow = Constants.listRow;
                                    this.reloadEntries();
                                    this.setMode(1);
                                    Constants.cursorIndex = cursorIndex;
                                    Constants.scrollTop = scrollTop;
                                    Constants.selected = selected;
                                    Constants.listRow = listRow;
                                    Constants.selectedId = Constants.entryIds[Constants.cursorIndex];
                                    GameProgress.loadSkillStats(GameProgress.partyIndices[Constants.memberIndex], Constants.selectedId);
                                    break;
                                }
                                // Result 2, set when gold was below the price, opens the purchase
                                // menu with sub-mode 4.
                                case 2: {
                                    PurchaseMenu.getInstance().setSubMode(4);
                                    PurchaseMenu.getInstance().start(PurchaseMenu.getInstance().flagOn, 2);
                                    GameScreen.getInstance().setState(7);
                                    break;
                                }
                                case 3: {
                                    this.setMode(1);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (GameLoop.releaseKey(768)) {
                            this.setMode(3);
                            break;
                        }
                        if (GameLoop.releaseKey(144)) {
                            // Equipping needs the member's level at or above the candidate's use
                            // level (column 3) and a candidate different from the equipped id;
                            // otherwise codes 3 or 4 are shown.
                            if (GameProgress.memberLevels[GameProgress.partyIndices[Constants.memberIndex]] >= Assets.equipStats[this.selectedItem][3]) {
                                if (this.selectedItem != Constants.selectedId) {
                                    this.resultCode = 1;
                                    // noNewRow tells whether the item given back already has a row
                                    // in the candidate list, so the list does not grow. An empty
                                    // slot (-1) gives nothing back, id 0 is looked up in
                                    // candidates, and other ids are checked with hasItem.
                                    boolean noNewRow = false;
                                    switch (Constants.selectedId) {
                                        case -1: {
                                            noNewRow = true;
                                            break;
                                        }
                                        case 0: {
                                            final short selectedId = Constants.selectedId;
                                            for (int i = 0; i < this.candidates.length; ++i) {
                                                if (this.candidates[i][0] == selectedId) {
                                                    noNewRow = true;
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        default: {
                                            noNewRow = GameProgress.hasItem(Constants.selectedId);
                                            break;
                                        }
                                    }
                                    GameProgress.getInstance().equipItem(GameProgress.partyIndices[Constants.memberIndex], this.selectedItem, this.filterType);
                                    this.loadEntries();
                                    Constants.selectedId = Constants.entryIds[Constants.selected];
                                    this.loadEntryInfo();
                                    // If the last candidate row had a count of 1 it disappears
                                    // after equipping. A scrolled list pulls its window and cursor
                                    // up one; a short list moves the highlight up only when no new
                                    // row takes its place. Example: two rows, row 1 with count 1,
                                    // item given back already listed: listSelected and listSubRow
                                    // drop to 0.
                                    if (this.listSelected == this.candidates.length - 1 && this.candidates.length > 1 && this.candidates[this.listSelected][1] == 1) {
                                        if (this.candidates.length > this.listVisible) {
                                            --this.listScroll;
                                            --this.listCursor;
                                            --this.listSelected;
                                        }
                                        else if (noNewRow) {
                                            --this.listSubRow;
                                            --this.listSelected;
                                        }
                                    }
                                    // A single candidate with count 1 and no returned row leaves
                                    // nothing to list, so candidates is cleared and no refilter
                                    // follows.
                                    if (this.candidates.length == 1 && this.candidates[this.listSelected][1] == 1 && noNewRow) {
                                        this.candidates = null;
                                    }
                                    if (this.candidates != null) {
                                        // The refilter uses the new equipment's owner and type,
                                        // since selectedCount is now non-zero and loadEntryInfo
                                        // has just reloaded them.
                                        this.selectedCount = Constants.entryCounts[Constants.listRow];
                                        this.loadFilteredEntries(Constants.memberIndex);
                                        this.selectedItem = this.candidates[this.listSelected][0];
                                    }
                                }
                                else {
                                    this.resultCode = 4;
                                }
                            }
                            else {
                                this.resultCode = 3;
                            }
                            this.setMode(5);
                        }
                        break;
                    }
                    case 3: {
                        if (GameLoop.releaseKey(768)) {
                            this.setMode(3);
                        }
                        switch (Constants.subMode) {
                            case 0: {
                                switch (Constants.choice) {
                                    case 0: {
                                        // Target selection wraps memberCursor over the party. 144
                                        // runs evaluateEffect, which decides the outcome without
                                        // changing stats; the effect itself is applied after the
                                        // message in state 5.
                                        final byte lastMember = (byte)(GameProgress.partyIndices.length - 1);
                                        if (GameLoop.releaseKey(8)) {
                                            Constants.memberCursor = --Constants.memberCursor < 0 ? lastMember : Constants.memberCursor;
                                        }
                                        else if (GameLoop.releaseKey(4)) {
                                            Constants.memberCursor = ((++Constants.memberCursor <= lastMember) ? Constants.memberCursor :(byte) 0);
                                        }
                                        if (GameLoop.releaseKey(768)) {
                                            this.setMode(3);
                                            break;
                                        }
                                        if (GameLoop.releaseKey(144)) {
                                            this.evaluateEffect(Constants.memberCursor);
                                            this.setMode(5);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (GameLoop.releaseKey(2)) {
                                            // Discard quantity stays between 1 and the entry's
                                            // count; 144 removes that many and shows resultType
                                            // 21.
                                            Constants.quantity = --Constants.quantity >= 1 ? Constants.quantity :(short)1;
                                            break;
                                        }
                                        if (GameLoop.releaseKey(1)) {
                                            Constants.quantity = ++Constants.quantity > (byte)Constants.entryCounts[Constants.selected] ?(short)(byte)Constants.entryCounts[Constants.selected] : Constants.quantity;
                                            break;
                                        }
                                        if (GameLoop.releaseKey(144)) {
                                            // The entry is taken from selected, so the removal
                                            // acts on the row the quantity was chosen for.
                                            GameProgress.getInstance().removeBagItem(Constants.entryIds[Constants.selected], Constants.quantity);
                                            this.resultType = 21;
                                            this.setMode(5);
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 1: {
                                if (GameLoop.releaseKey(144)) {
                                    this.setMode(5);
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (this.pageType) {
                    case 2: {
                        // Equipment result wait: after 26 updates result 5 (no candidates) returns
                        // to browsing, and every other code returns to the candidate list.
                        ++this.timer;
                        if (this.timer > 25) {
                            switch (this.resultCode) {
                                case 5: {
                                    this.setMode(1);
                                    break;
                                }
                                default: {
                                    this.setMode(3);
                                    break;
                                }
                            }
                            this.timer = 0;
                            GameScreen.getInstance().messageOpen = false;
                        }
                        break;
                    }
                    case 3: {
                        switch (Constants.subMode) {
                            case 0: {
                                // Bag result wait. Codes below 10 use up one item, apply the
                                // effect to memberCursor and rebuild the list; code 21 only
                                // rebuilds. Cursor and scroll are saved first because the rebuild
                                // resets them.
                                ++this.timer;
                                if (this.timer > 25) {
                                    final byte savedCursor = Constants.cursorIndex;
                                    final byte savedScroll = Constants.scrollTop;
                                    if (this.resultType < 10) {
                                        GameProgress.getInstance().removeBagItem(Constants.entryIds[Constants.selected], 1);
                                        this.applyEffect(Constants.memberCursor);
                                        this.reloadEntries();
                                    }
                                    if (this.resultType == 21) {
                                        this.reloadEntries();
                                    }
                                    this.timer = 0;
                                    GameScreen.getInstance().messageOpen = false;
                                    this.setMode(2);
                                    // When GameProgress.lastSlotEmpty is set the cursor, window
                                    // and selection move up one, and selected goes to the last
                                    // entry when the list has four rows or fewer. The flag is
                                    // cleared at the end.
                                    if (GameProgress.lastSlotEmpty) {
                                        Constants.cursorIndex = ((byte)(savedCursor - 1) < 0) ? ((byte) 0) : ((byte)(savedCursor - 1));
                                        Constants.scrollTop = ((byte)(savedScroll - 1) < 0) ? ((byte) 0) : ((byte)(savedScroll - 1));
                                        if (--Constants.selected < 0) {
                                            Constants.selected = 0;
                                        }
                                        if (Constants.entryCount <= 4) {
                                            Constants.selected =(byte)(Constants.entryCount - 1);
                                        }
                                    }
                                    else {
                                        Constants.cursorIndex = savedCursor;
                                        Constants.scrollTop = savedScroll;
                                    }
                                    Constants.selectedId = Constants.entryIds[Constants.cursorIndex];
                                    this.resultType = 0;
                                    GameProgress.lastSlotEmpty = false;
                                }
                                break;
                            }
                            case 1: {
                                if (GameLoop.releaseKey(144)) {
                                    // Equipping from the bag checks in order: the item's owner
                                    // matches this hero (else 6), the hero does not already hold
                                    // it unless the slot is empty (else 4), and the hero's level
                                    // reaches useLevel (else 3). Success is code 1; all are shown
                                    // in state 6.
                                    final byte hero = GameProgress.partyIndices[this.heroIndex];
                                    if (this.charId == hero) {
                                        if (this.selectedItem == -1 || !GameProgress.hasEquip(hero, Constants.selectedId)) {
                                            if (GameProgress.memberLevels[hero] >= this.useLevel) {
                                                GameProgress.getInstance().equipItem(hero, Constants.selectedId, this.attrType);
                                                final byte savedCursor = Constants.cursorIndex;
                                                final byte savedScroll = Constants.scrollTop;
                                                this.reloadEntries();
                                                Constants.cursorIndex = savedCursor;
                                                Constants.scrollTop = savedScroll;
                                                Constants.selectedId = Constants.entryIds[Constants.selected];
                                                this.loadEntryInfo();
                                                this.resultCode = 1;
                                            }
                                            else {
                                                this.resultCode = 3;
                                            }
                                        }
                                        else {
                                            this.resultCode = 4;
                                        }
                                    }
                                    else {
                                        this.resultCode = 6;
                                    }
                                    this.setMode(6);
                                    this.selectedItem = 0;
                                    break;
                                }
                                if (GameLoop.releaseKey(768)) {
                                    this.setMode(4);
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 6: {
                // Result wait for state 6: after 26 updates it returns to the list in state 2.
                ++this.timer;
                if (this.timer > 25) {
                    this.setMode(2);
                    this.timer = 0;
                    GameScreen.getInstance().messageOpen = false;
                }
                break;
            }
        }
    }
    
    /**
     * Loads all shared menu images on first need, then the page images through loadImages.
     * Portraits come from /u/-1, /u/-2 and /u/-3, since "/u/" + -(b + 1) yields negative numbers.
     */
    public final void loadAllImages() {
        if (Constants.portraits == null) {
            Constants.portraits = new Image[3];
            for (byte b = 0; b < 3; ++b) {
                Constants.portraits[b] = RandomUtil.loadImage("/u/" + -(b + 1));
            }
        }
        if (this.windowCorners == null) {
            this.windowCorners = RandomUtil.loadImage("/u/ku");
        }
        if (this.plateCorners == null) {
            this.plateCorners = RandomUtil.loadImage("/u/ku1");
        }
        if (this.listCorners == null) {
            this.listCorners = RandomUtil.loadImage("/u/ku2");
        }
        if (this.highlightCorners == null) {
            this.highlightCorners = RandomUtil.loadImage("/u/ku3");
        }
        if (this.nameImage == null) {
            this.nameImage = RandomUtil.loadImage("/u/name");
        }
        if (this.moneyImage == null) {
            this.moneyImage = RandomUtil.loadImage("/u/mon");
        }
        if (Constants.footerImages == null) {
            Constants.footerImages = new Image[3];
            for (byte b = 0; b < 3; ++b) {
                Constants.footerImages[b] = RandomUtil.loadImage("/u/s" + b);
            }
        }
        if (Constants.buttonImages == null) {
            Constants.buttonImages = new Image[3];
            for (byte b = 0; b < 3; ++b) {
                Constants.buttonImages[b] = RandomUtil.loadImage("/u/anNiu" + (b + 1));
            }
        }
        if (Constants.tabImages == null) {
            Constants.tabImages = new Image[2];
            for (byte b = 0; b < 2; ++b) {
                Constants.tabImages[b] = RandomUtil.loadImage("/u/xt" + b);
            }
        }
        if (this.bookImage == null) {
            this.bookImage = RandomUtil.loadImage("/u/shu");
        }
        if (this.arrowImage == null) {
            this.arrowImage = RandomUtil.loadImage("/u/ar");
        }
        if (this.arrowMoveImage == null) {
            this.arrowMoveImage = RandomUtil.loadImage("/u/arMove");
        }
        this.loadImages();
    }
    
    /**
     * Builds the bag page list: subMode 0 from GameProgress.bagItems, 1 from itemSlots, each row
     * an id and a count. The argument only sets pageMode. The first entry is selected, so the
     * source must not be empty.
     */
    public final void initEntries(final int min) {
        Constants.pageMode = (byte) min;
        Constants.visibleRows = 4;
        switch (Constants.subMode) {
            case 0: {
                Constants.memberCursor = 0;
                final short count = (short)GameProgress.bagItems.length;
                Constants.entryIds = new byte[count];
                Constants.entryCounts = new short[count];
                for (int i = 0; i < Constants.entryIds.length; ++i) {
                    Constants.entryIds[i] =(byte) GameProgress.bagItems[i][0];
                    Constants.entryCounts[i] = GameProgress.bagItems[i][1];
                }
                break;
            }
            case 1: {
                final short count = (short)GameProgress.itemSlots.length;
                Constants.entryIds = new byte[count];
                Constants.entryCounts = new short[count];
                for (int j = 0; j < Constants.entryIds.length; ++j) {
                    Constants.entryIds[j] = (byte)GameProgress.itemSlots[j][0];
                    Constants.entryCounts[j] = GameProgress.itemSlots[j][1];
                }
                break;
            }
        }
        // Equipment entries also load owner, level and attribute for the info box.
        Constants.selectedId = Constants.entryIds[0];
        if (Constants.subMode == 1) {
            this.loadEntryInfo();
        }
        Constants.entryCount =(byte) Constants.entryIds.length;
    }
    
    /**
     * Text page: the active script slot's first string in a small box and its second string
     * wrapped in a larger one.
     */
    public final void drawConfirm(final Graphics canvas) {
        this.drawFooter(canvas, 1);
        drawBox(canvas, 5586740, 13227903, 80, 68, 80, 30);
        Hud.drawText(canvas, ScriptRunner.groupedStrings[ScriptRunner.activeSlot][0], 120, 94, 33, 0);
        drawBox(canvas, 5586740, 13227903, 42, 110, 160, 125);
        drawWrappedText(canvas, 2429990, ScriptRunner.groupedStrings[ScriptRunner.activeSlot][1], 45, 115, 138, 0);
    }
    
    /**
     * Style 0 draws both corner buttons, style 1 draws only the right one, and any other value
     * draws images 2 and 1.
     */
    public final void drawFooter(final Graphics canvas, final int style) {
        this.drawPanel(canvas, 0, 9206856, 25, 50, 190, 220);
        if (style == 0) {
            for (int i = 0; i < 2; ++i) {
                Hud.drawImageTransformed(canvas, Constants.footerImages[i], 0, i * 152 + 30, 254, 0);
            }
            return;
        }
        if (style == 1) {
            Hud.drawImageTransformed(canvas, Constants.footerImages[1], 0, 182, 254, 0);
        }
        else {
            Hud.drawImageTransformed(canvas, Constants.footerImages[2], 0, 30, 254, 0);
            Hud.drawImageTransformed(canvas, Constants.footerImages[1], 0, 182, 254, 0);
        }
    }
    
    /**
     * Skill list page for the party position index: up to visibleRows skills with level and
     * progress bar, a description of the selected skill, and placeholder labels when fewer than
     * three skills exist. style 0 uses footer style 2, style 1 footer style 0, other values no
     * footer.
     */
    public final void drawCharStats(final Graphics canvas, final int index, final int count, final int style) {
        switch (style) {
            case 0: {
                this.drawFooter(canvas, 2);
                break;
            }
            case 1: {
                this.drawFooter(canvas, 0);
                break;
            }
        }
        this.drawPanel(canvas, 2, 13227903, 93, 55, 55, 20);
        this.drawMemberHeader(canvas, index, 80, 57, style);
        this.drawPanel(canvas, 3, 9010247, 50, 80, 140, 96);
        this.drawBoxList(canvas, 14139263, 6970685, 3, Constants.listRow, 52, 82, 130, 28);
        final byte hero = GameProgress.partyIndices[index];
        for (int entry = Constants.scrollTop; entry < Constants.scrollTop + Constants.visibleRows && entry <= Constants.entryCount - 1; ++entry) {
            final byte skillId = Constants.entryIds[entry];
            // Rows are highlighted only while listRow is on a real entry, so no skill is marked
            // when the cursor sits on a placeholder row.
            final int color = Constants.listRow <= Constants.selected ? (entry == Constants.selected ? 5719604 : 16318132) : 16318132;
            final int slotIndex = GameProgress.findSlotIndex(hero, skillId);
            final short level = GameProgress.slotCounts[hero][0][slotIndex];
            short exp;
            short expTarget;
            // Bar width is exp * 120 / expTarget, e.g. 30 of 90 gives 40 pixels. At maxSkillLevel
            // both are set to 120, which draws a full bar.
            if (level < GameProgress.maxSkillLevel) {
                exp = GameProgress.slotCounts[hero][1][slotIndex];
                expTarget = GameProgress.computeSkillExpTarget(hero, skillId);
            }
            else {
                exp = 120;
                expTarget = 120;
            }
            Hud.drawText(canvas, Assets.skillNames[skillId], 100, (entry - Constants.scrollTop) * 30 + 110, 33, color);
            canvas.drawString("Lv" + String.valueOf(level), 158, (entry - Constants.scrollTop) * 30 + 110, 33);
            this.drawProgressBar(canvas, 60, (entry - Constants.scrollTop) * 30 + 110, 0, exp * 120 / expTarget, 120, 1);
        }
        this.drawPanel(canvas, 1, 5588521, 38, 180, 164, 68);
        if (Constants.entryCount > 3) {
            GameInfoScreen.drawScrollBar(canvas, 200, 94, 70, Constants.entryCount, Constants.selected, 0);
        }
        else {
            GameInfoScreen.drawScrollBar(canvas, 200, 94, 70, 3, Constants.listRow, 0);
        }
        // The description reads GameProgress.skillStats, loaded for the selected skill by
        // loadSkillList or handleSelection; the third line shows an extra label only at the level
        // cap.
        if (Constants.listRow <= Constants.selected) {
            final short targetMode = GameProgress.skillStats[3];
            final short cost = GameProgress.skillStats[6];
            final String scope = targetMode == 0 ? "\u5355\u4f53" : "\u5168\u4f53";
            final short damage = GameProgress.skillStats[7];
            final String damageLine = scope + damage + "%" + "\u4f24\u5bb3";
            final String costLine = "\u6d88\u8017\u5185\u529b" + cost;
            final int slotIndex = GameProgress.findSlotIndex(hero, Constants.selectedId);
            final String levelNote = GameProgress.slotCounts[hero][0][slotIndex] >= GameProgress.maxSkillLevel ? "\u5df2\u8fbe\u5230\u6ee1\u7ea7" : " ";
            canvas.setColor(14605268);
            canvas.drawString(damageLine, 120, 202, 33);
            canvas.drawString(costLine, 120, Fonts.fontHeight + 202, 33);
            canvas.drawString(levelNote, 120, Fonts.fontHeight * 2 + 202, 33);
        }
        // Placeholder labels fill rows from 2 down to entryCount, e.g. one skill gives rows 2 and
        // 1.
        if (Constants.entryCount < 3) {
            for (int i = 2; i >= Constants.entryCount; --i) {
                Hud.drawText(canvas, "[\u672a\u77e5]", 120, i * 30 + 110, 33, i == Constants.listRow ? 5653811 : 16252852);
            }
        }
    }
    
    /**
     * Draws one of five panel styles. 0 is a window with corner images and a two-tone frame, 1 a
     * filled box with notched corners reaching to x + width + 1, 2 a plate framed by single lines,
     * 3 a list frame with double lines, 4 the highlight frame used by drawBoxList. Other styles
     * draw nothing, and missing corner images are skipped.
     */
    public final void drawPanel(final Graphics canvas, final int style, final int color, final int x, final int y, final int width, final int height) {
        switch (style) {
            case 0: {
                canvas.setColor(color);
                canvas.fillRect(x, y, width, height);
                if (this.windowCorners != null) {
                    Hud.drawImageTransformed(canvas, this.windowCorners, 0, x, y, 0);
                    Hud.drawImageTransformed(canvas, this.windowCorners, 2, x, y + height - 4, 0);
                    Hud.drawImageTransformed(canvas, this.windowCorners, 1, x + width - 6, y, 0);
                    Hud.drawImageTransformed(canvas, this.windowCorners, 3, x + width - 6, y + height - 4, 0);
                }
                canvas.setColor(5652020);
                canvas.drawRect(x, y, width - 1, height - 1);
                canvas.setColor(16771485);
                canvas.drawRect(x + 1, y + 1, width - 3, height - 3);
                break;
            }
            case 1: {
                canvas.setColor(color);
                canvas.fillRect(x + 2, y, width - 2, height);
                // The 2-pixel side strips are 4 pixels shorter than the body, which leaves the
                // corners cut.
                canvas.fillRect(x, y + 2, 2, height - 4);
                canvas.fillRect(x + width, y + 2, 2, height - 4);
                break;
            }
            case 2: {
                canvas.setColor(color);
                canvas.fillRect(x + 1, y + 1, width - 2, height - 2);
                if (this.plateCorners != null) {
                    Hud.drawImageTransformed(canvas, this.plateCorners, 0, x, y, 0);
                    Hud.drawImageTransformed(canvas, this.plateCorners, 2, x, y + height - 4, 0);
                    Hud.drawImageTransformed(canvas, this.plateCorners, 1, x + width - 5, y, 0);
                    Hud.drawImageTransformed(canvas, this.plateCorners, 3, x + width - 5, y + height - 4, 0);
                }
                canvas.setColor(7363901);
                canvas.drawLine(x + 2, y, x + width - 2, y);
                canvas.drawLine(x + 2, y + height - 1, x + width - 2, y + height - 1);
                canvas.drawLine(x, y + 2, x, y + height - 2);
                canvas.drawLine(x + width - 1, y + 2, x + width - 1, y + height - 2);
                break;
            }
            case 3: {
                canvas.setColor(color);
                canvas.fillRect(x + 1, y + 2, width - 2, height - 3);
                if (this.listCorners != null) {
                    Hud.drawImageTransformed(canvas, this.listCorners, 0, x, y, 0);
                    Hud.drawImageTransformed(canvas, this.listCorners, 2, x, y + height - 4, 0);
                    Hud.drawImageTransformed(canvas, this.listCorners, 1, x + width - 5, y, 0);
                    Hud.drawImageTransformed(canvas, this.listCorners, 3, x + width - 5, y + height - 4, 0);
                }
                canvas.setColor(7035963);
                canvas.drawLine(x + 3, y, x + width - 6, y);
                canvas.drawLine(x + 3, y + height, x + width - 6, y + height);
                canvas.drawLine(x, y + 3, x, y + height - 3);
                canvas.drawLine(x + width, y + 3, x + width, y + height - 3);
                canvas.setColor(14942037);
                canvas.drawLine(x + 3, y + 1, x + width - 6, y + 1);
                canvas.drawLine(x + 3, y + height - 1, x + width - 6, y + height - 1);
                canvas.drawLine(x + 1, y + 3, x + 1, y + height - 4);
                canvas.drawLine(x + width - 1, y + 3, x + width - 1, y + height - 4);
                break;
            }
            case 4: {
                canvas.setColor(color);
                canvas.fillRect(x + 1, y + 1, width - 2, height - 2);
                if (this.highlightCorners != null) {
                    Hud.drawImageTransformed(canvas, this.highlightCorners, 0, x, y, 0);
                    Hud.drawImageTransformed(canvas, this.highlightCorners, 2, x, y + height - 3, 0);
                    Hud.drawImageTransformed(canvas, this.highlightCorners, 1, x + width - 3, y, 0);
                    Hud.drawImageTransformed(canvas, this.highlightCorners, 3, x + width - 3, y + height - 3, 0);
                }
                canvas.setColor(9664062);
                canvas.drawLine(x + 3, y, x + width - 4, y);
                canvas.drawLine(x + 3, y + height - 1, x + width - 4, y + height - 1);
                canvas.drawLine(x, y + 3, x, y + height - 4);
                canvas.drawLine(x + width - 1, y + 3, x + width - 1, y + height - 4);
                break;
            }
        }
    }
    
    /**
     * Bag list page: sub-tabs, a four-row list with names and counts, a scroll bar and a
     * description or equipment info box for the selected entry.
     */
    public final void drawItemList(final Graphics canvas) {
        this.drawFooter(canvas, 0);
        int boxColor;
        int highlightColor;
        switch (Constants.pageMode) {
            case 0: {
                for (int i = 0; i < 2; ++i) {
                    Hud.drawImageTransformed(canvas, Constants.buttonImages[1], 0, i * 65 + 70, 60, 0);
                    Hud.drawImageRegion(canvas, Constants.buttonImages[2], 0, (i + 4) * 11, 24, 11, 0, i * 65 + 77, 62);
                    if (i == Constants.subMode) {
                        Hud.drawImageTransformed(canvas, Constants.buttonImages[0], 0, Constants.subMode * 65 + 70, 58, 0);
                        Hud.drawImageRegion(canvas, Constants.buttonImages[2], 0, Constants.subMode * 11, 24, 11, 0, i * 65 + 77, 61);
                    }
                }
                // Below state 2 both colours are equal and every row uses one text colour, so no
                // entry looks selected while the tabs have focus.
                if (this.state < 2) {
                    boxColor = 6970685;
                    highlightColor = 6970685;
                    break;
                }
                boxColor = 6970685;
                highlightColor = 14139263;
                break;
            }
            case 1: {
                Hud.drawImageTransformed(canvas, Constants.buttonImages[0], 0, 100, 60, 0);
                Hud.drawImageRegion(canvas, Constants.buttonImages[2], 0, 0, 24, 11, 0, 107, 63);
                boxColor = 6970685;
                highlightColor = 14139263;
                break;
            }
            // Any pageMode other than 0 or 1 draws the boxes in colour 0 and leaves the text
            // colour at 0.
            default: {
                boxColor = 0;
                highlightColor = 0;
                break;
            }
        }
        this.drawPanel(canvas, 3, 9010247, 40, 79, 156, 115);
        this.drawBoxList(canvas, highlightColor, boxColor, 4, Constants.listRow, 42, 82, 144, 25);
        for (int entry = Constants.scrollTop; entry < Constants.scrollTop + Constants.visibleRows && entry <= Constants.entryCount - 1; ++entry) {
            int color = 0;
            switch (Constants.pageMode) {
                case 0: {
                    if (this.state < 2) {
                        color = 16318386;
                        break;
                    }
                    if (entry == Constants.selected) {
                        color = 5915956;
                        break;
                    }
                    color = 16318132;
                    break;
                }
                case 1: {
                    if (entry == Constants.selected) {
                        color = 5915956;
                        break;
                    }
                    color = 16318132;
                    break;
                }
            }
            final byte id = Constants.entryIds[entry];
            if (Constants.entryCounts[entry] != 0) {
                String name = null;
                switch (Constants.subMode) {
                    case 0: {
                        name = Assets.bagItemNames[id];
                        break;
                    }
                    case 1: {
                        name = Assets.equipNames[id];
                        break;
                    }
                }
                Hud.drawText(canvas, name, 88, (entry - Constants.scrollTop) * 27 + 109, 33, color);
                Hud.drawText(canvas, "X" + String.valueOf(Constants.entryCounts[entry]), 150, (entry - Constants.scrollTop) * 27 + 111, 33, color);
            }
            else {
                Hud.drawText(canvas, "\u7a7a", 116, (entry - Constants.scrollTop) * 27 + 109, 33, color);
            }
        }
        if (Constants.entryCount > 4) {
            GameInfoScreen.drawScrollBar(canvas, 202, 91, 90, Constants.entryCount, Constants.selected, 0);
        }
        else {
            GameInfoScreen.drawScrollBar(canvas, 202, 91, 90, 4, Constants.listRow, 0);
        }
        this.drawPanel(canvas, 1, 5588521, 30, 196, 176, 51);
        if (Constants.entryCounts[Constants.selected] != 0) {
            switch (Constants.subMode) {
                case 0: {
                    drawWrappedText(canvas, 14801366, Assets.bagItemDescriptions[Constants.selectedId], 42, 199, 145, 0);
                    break;
                }
                case 1: {
                    this.drawMemberInfo(canvas, 120, 218);
                    break;
                }
            }
        }
    }
    
    /**
     * Style 0 draws a 51-pixel bar from bookImage: first the empty strip at row 3 (y 15), then row
     * row cut to width, which is full at 51. Style 1 draws a 2-pixel-high fill twice, one pixel
     * apart, inside a frame maxWidth long.
     */
    public final void drawProgressBar(final Graphics canvas, final int x, final int y, final int row, final int width, final int maxWidth, final int style) {
        switch (style) {
            case 0: {
                Hud.drawImageRegion(canvas, this.bookImage, 0, 15, 51, 5, 0, x, y);
                Hud.drawImageRegion(canvas, this.bookImage, 0, row * 5, width, 5, 0, x, y);
                break;
            }
            case 1: {
                canvas.setColor(190464);
                canvas.fillRect(x + 1, y, width, 2);
                canvas.fillRect(x, y, width, 2);
                canvas.setColor(3611441);
                canvas.drawLine(x + 1, y - 1, x + maxWidth, y - 1);
                canvas.drawLine(x + 1, y + 2, x + maxWidth, y + 2);
                canvas.drawLine(x, y, x, y + 1);
                canvas.drawLine(x + maxWidth + 1, y, x + maxWidth + 1, y + 1);
                break;
            }
        }
    }
    
    /**
     * Resets the cursors and builds a fresh set of tab sprites copied from tabSprite. loadImages
     * must have run first so that tabSprite is set.
     */
    public final void open() {
        this.resetCursors();
        this.state = 0;
        this.quitRequested = false;
        this.sprites = new Sprite[Constants.menuCount];
        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = Sprite.create(this.tabSprite);
        }
        this.sprites[0].setAnimation(1);
    }
    
    /**
     * Applies the effect that evaluateEffect accepted to the member at position, using effectType
     * and effectAmount. Stats are loaded first so the caps are current. Types 1 and 2 add and
     * clamp to the cap, 3 fills every member, 4 adds the level and refills, 5 clears status
     * effects and sets memberHp to a fifth of the cap, e.g. 70 of 350.
     */
    public final void applyEffect(final byte position) {
        final byte member = GameProgress.partyIndices[position];
        GameProgress.getInstance();
        GameProgress.loadMemberStats(member);
        switch (Constants.effectType) {
            case 1: {
                GameProgress.memberHp[member] += this.effectAmount;
                if (GameProgress.memberHp[member] >= GameProgress.memberStats[member][4]) {
                    GameProgress.memberHp[member] = GameProgress.memberStats[member][4];
                }
                break;
            }
            case 2: {
                GameProgress.memberMp[member] += this.effectAmount;
                if (GameProgress.memberMp[member] >= GameProgress.memberStats[member][3]) {
                    GameProgress.memberMp[member] = GameProgress.memberStats[member][3];
                }
                break;
            }
            case 3: {
                for (int i = 0; i < GameProgress.partyIndices.length; ++i) {
                    GameProgress.memberHp[GameProgress.partyIndices[i]] = GameProgress.memberStats[GameProgress.partyIndices[i]][4];
                    GameProgress.memberMp[GameProgress.partyIndices[i]] = GameProgress.memberStats[GameProgress.partyIndices[i]][3];
                }
                break;
            }
            case 4: {
                GameProgress.memberLevels[member] += this.effectAmount;
                GameProgress.getInstance();
                // Stats are loaded again after the level change so the refill uses the caps for
                // the new level; morale is set to 100 as well.
                GameProgress.loadMemberStats(member);
                GameProgress.memberHp[member] = GameProgress.memberStats[member][4];
                GameProgress.memberMp[member] = GameProgress.memberStats[member][3];
                GameProgress.morale[member] = 100;
                break;
            }
            case 5: {
                for (int j = 0; j < BattleScene.getInstance().statusEffects[member].length; ++j) {
                    BattleScene.getInstance().statusEffects[member][j] = 0;
                }
                // revived with a fifth of the maximum
                GameProgress.memberHp[member] = (short) (GameProgress.memberStats[member][4] * 20 / 100);
                break;
            }
        }
    }
    
    /**
     * Stores the new state. Mode 0 also resets member, row, selection, choice and target cursors
     * so the next page starts at its top.
     */
    public final void setMode(final int mode) {
        switch (mode) {
            case 0: {
                Constants.memberIndex = 0;
                Constants.listRow = 0;
                Constants.selected = 0;
                Constants.choice = 0;
                Constants.memberCursor = 0;
                break;
            }
        }
        this.state = (byte) mode;
    }
    
    /**
     * Sets resultType and effectAmount for the member at the given party position, without changing
     * any stats. Dead members (memberHp 0) are rejected for types 1 and 2. Type 3 is valid if any
     * member is below either cap. Type 4 needs a level below 99. Type 5 needs status effect 0 to be
     * -1.
     */
    public final void evaluateEffect(final byte position) {
        switch (Constants.effectType) {
            case 1: {
                if (GameProgress.memberHp[GameProgress.partyIndices[position]] > 0) {
                    if (!meetsRequirement(position, 0)) {
                        this.resultType = 1;
                        this.effectAmount = Assets.bagItemData[Constants.selectedId][2];
                        break;
                    }
                    this.resultType = 11;
                    break;
                }
                this.resultType = 20;
                break;
            }
            case 2: {
                if (GameProgress.memberHp[GameProgress.partyIndices[position]] > 0) {
                    if (!meetsRequirement(position, 1)) {
                        this.resultType = 2;
                        this.effectAmount = Assets.bagItemData[Constants.selectedId][2];
                        break;
                    }
                    this.resultType = 12;
                    break;
                }
                this.resultType = 20;
                break;
            }
            case 3: {
                // Type 3 loads each member's stats and stops at the first one below either cap;
                // only a fully topped-up party gives 13.
                boolean notFull = false;
                for (int i = 0; i < GameProgress.partyIndices.length; ++i) {
                    final byte member = GameProgress.partyIndices[i];
                    GameProgress.getInstance();
                    GameProgress.loadMemberStats(member);
                    if (GameProgress.memberHp[member] < GameProgress.memberStats[member][4] || GameProgress.memberMp[member] < GameProgress.memberStats[member][3]) {
                        notFull = true;
                        break;
                    }
                }
                if (notFull) {
                    this.resultType = 3;
                    this.effectAmount = Assets.bagItemData[Constants.selectedId][2];
                    break;
                }
                this.resultType = 13;
                break;
            }
            case 4: {
                if (GameProgress.memberLevels[GameProgress.partyIndices[position]] < 99) {
                    this.resultType = 4;
                    this.effectAmount = 1;
                    break;
                }
                this.resultType = 14;
                break;
            }
            case 5: {
                final byte member = GameProgress.partyIndices[position];
                if (BattleScene.getInstance().statusEffects[member][0] == -1) {
                    this.resultType = 5;
                    break;
                }
                this.resultType = 15;
                break;
            }
        }
    }
    
    /**
     * Draws the money icon with GameProgress.gold beside it near the bottom of the page.
     */
    public final void drawMoney(final Graphics canvas) {
        Hud.drawImageTransformed(canvas, this.moneyImage, 0, 80, 252, 0);
        canvas.setColor(16777215);
        canvas.drawString(String.valueOf(GameProgress.gold), 100, 250, 0);
    }
    
    /**
     * Prepares the shop for a data type, starting on tab 0, the first row and subStep 0; the list
     * itself is built by loadShopEntries.
     */
    public final void setDataType(final int type) {
        this.dataType = (byte) type;
        Constants.memberIndex = 0;
        Constants.selected = 0;
        Constants.listRow = 0;
        this.subStep = 0;
    }
    
    public final void setDataSet(final int set) {
        this.dataSet = (byte) set;
    }
    
    /**
     * Volume box: six unlit slots, then the first Music.volume slots lit from statusImages[1],
     * each 9 pixels wide at a 10-pixel pitch.
     */
    public final void drawVolume(final Graphics canvas) {
        this.drawPanel(canvas, 0, 9206856, 70, 125, 100, 70);
        Hud.drawImageRegion(canvas, this.arrowImage, 16, 0, 16, 16, 0, ((GameLoop.frame >> 2) % 2 << 1) + 73, 143);
        Hud.drawImageRegion(canvas, this.arrowImage, 16, 0, 16, 16, 1, 152 - ((GameLoop.frame >> 2) % 2 << 1), 143);
        for (int i = 0; i < 6; ++i) {
            Hud.drawImageRegion(canvas, Constants.statusImages[0], i * 9, 0, 9, 19, 0, i * 10 + 91, 140);
        }
        for (int j = 0; j < Music.volume; ++j) {
            Hud.drawImageRegion(canvas, Constants.statusImages[1], j * 9, 0, 9, 19, 0, j * 10 + 91, 140);
        }
        canvas.setColor(16317367);
        canvas.drawString("\u5173", 94, 185, 33);
        canvas.drawString("\u5f00", 146, 185, 33);
    }
    
    /**
     * Returns to the tab bar with every cursor at 0; getInstance and open both call it.
     */
    public final void resetCursors() {
        this.state = 0;
        Constants.menuCursor = 0;
        Constants.memberIndex = 0;
        Constants.selected = 0;
        Constants.listRow = 0;
        Constants.choice = 0;
        Constants.memberCursor = 0;
        Constants.subMode = 0;
    }
    
    /**
     * Draws the shop for subStep: 0 and 1 the list, 2 the quantity box with total price (or the
     * member list for skills), 3 the list with the result message for resultCode.
     */
    public final void drawShop(final Graphics canvas) {
        switch (this.subStep) {
            case 0:
            case 1: {
                this.drawListPage(canvas);
                break;
            }
            case 2: {
                this.drawListPage(canvas);
                if (this.dataType < 3) {
                    drawBox(canvas, 5652020, 13227903, 60, 140, 120, 50);
                    Hud.drawImageRegion(canvas, this.arrowImage, 0, 0, 16, 16, 0, ((GameLoop.frame >> 2) % 2 << 1) + 62, 157);
                    Hud.drawImageRegion(canvas, this.arrowImage, 0, 0, 16, 16, 1, 164 - ((GameLoop.frame >> 2) % 2 << 1), 157);
                    for (int i = 0; i < 2; ++i) {
                        this.drawIconRow(canvas, 2299174, 5, i + 2, 85, i * 20 + 148);
                    }
                    Hud.drawText(canvas, String.valueOf(Constants.choice), 120, 145, 0, 2299174);
                    // The total shown is price times choice, e.g. 50 * 3 = 150.
                    Hud.drawText(canvas, String.valueOf(Constants.amounts[Constants.selected] * Constants.choice), 120, 166, 0, 2299174);
                    break;
                }
                this.drawPanel(canvas, 0, 9010247, 70, 125, 100, 75);
                this.drawBoxList(canvas, 6970685, 14139263, 3, this.targetMember, 72, 128, 70, 20);
                for (byte member = 0; member < GameProgress.partyIndices.length; ++member) {
                    this.drawIconRow(canvas, member == this.targetMember ? 16383409 : 90460956, 1, member, 95, member * 21 + 136);
                }
                if (GameProgress.partyIndices.length > 1) {
                    Hud.drawImageRegion(canvas, this.arrowImage, 32, 0, 16, 16, 0, 150, ((GameLoop.frame >> 2) % 2 << 1) + 135);
                    Hud.drawImageRegion(canvas, this.arrowImage, 32, 0, 16, 16, 2, 150, 180 - ((GameLoop.frame >> 2) % 2 << 1));
                }
                break;
            }
            case 3: {
                this.drawListPage(canvas);
                this.drawListPage(canvas);
                String message = null;
                switch (this.resultCode) {
                    case 1: {
                        message = "\u8d2d\u4e70\u6210\u529f";
                        break;
                    }
                    case 2: {
                        message = "\u91d1\u94b1\u4e0d\u591f";
                        break;
                    }
                    case 3: {
                        message = "\u6210\u529f\u5356\u51fa";
                        break;
                    }
                    case 4: {
                        message = "\u5267\u60c5\u9053\u5177\u4e0d\u53ef\u5356";
                        break;
                    }
                    case 5: {
                        message = "\u5df2\u4e70\u8fc7\u8be5\u6280\u80fd";
                        break;
                    }
                }
                Battle.getInstance().showLine(-7, message.toCharArray());
                break;
            }
        }
    }
    
    /**
     * Builds the shop list for tab memberIndex and dataType. Buying uses the shop tables with
     * prices from bagItemData column 6, equipStats column 10 or levelCosts; selling uses the
     * player's own items with prices from column 7 or 11. The first entry is selected, so each
     * source must be non-empty.
     */
    public final void loadShopEntries() {
        Constants.visibleRows = 4;
        switch (Constants.memberIndex) {
            case 0: {
                switch (this.dataType) {
                    case 1: {
                        // The shop table array becomes entryIds directly, and amounts is sized to
                        // match it.
                        Constants.amounts = new short[(Constants.entryIds = Assets.shopItems[this.dataSet]).length];
                        for (int i = 0; i < Constants.amounts.length; ++i) {
                            Constants.amounts[i] = Assets.bagItemData[Constants.entryIds[i]][6];
                        }
                        break;
                    }
                    case 2: {
                        Constants.amounts = new short[(Constants.entryIds = Assets.shopPrices[this.dataSet]).length];
                        for (int i = 0; i < Constants.amounts.length; ++i) {
                            Constants.amounts[i] = Assets.equipStats[Constants.entryIds[i]][10];
                        }
                        break;
                    }
                    case 3: {
                        Constants.cursorIndex = 0;
                        Constants.scrollTop = 0;
                        // Skill ids come from levelCosts column 0, narrowed to bytes, and prices
                        // from column 1; cursorIndex and scrollTop are reset here as well.
                        final short[] ids = costColumn(0);
                        Constants.entryIds = new byte[ids.length];
                        for (int i = 0; i < Constants.entryIds.length; ++i) {
                            Constants.entryIds[i] = (byte) ids[i];
                        }
                        Constants.amounts = costColumn(1);
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (this.dataType) {
                    case 1: {
                        GameProgress.getInstance();
                        // Selling lists the player's bag with its counts, so entryCounts is filled
                        // only on this tab.
                        Constants.entryIds = GameProgress.getBagIds();
                        GameProgress.getInstance();
                        Constants.entryCounts = GameProgress.getBagCounts();
                        Constants.amounts = new short[Constants.entryIds.length];
                        for (int i = 0; i < Constants.amounts.length; ++i) {
                            Constants.amounts[i] = Assets.bagItemData[Constants.entryIds[i]][7];
                        }
                        break;
                    }
                    case 2: {
                        GameProgress.getInstance();
                        Constants.entryIds = GameProgress.getItemIds();
                        GameProgress.getInstance();
                        Constants.entryCounts = GameProgress.getItemCounts();
                        Constants.amounts = new short[Constants.entryIds.length];
                        for (int i = 0; i < Constants.amounts.length; ++i) {
                            Constants.amounts[i] = Assets.equipStats[Constants.entryIds[i]][11];
                        }
                        break;
                    }
                }
                break;
            }
        }
        Constants.selectedId = Constants.entryIds[0];
        if (this.dataType == 2) {
            this.loadEntryInfo();
        }
        Constants.entryCount = (byte) Constants.entryIds.length;
    }
    
    /**
     * Advances the shop one frame for subStep. Tab changes rebuild the list with every cursor at
     * 0; confirming in step 2 trades at once, sets resultCode and moves to the timed result step.
     */
    public final void updateShop() {
        switch (this.subStep) {
            case 0: {
                // Skills have no tabs, so step 0 goes straight to the list on the first update.
                if (this.dataType != 3) {
                    if (GameLoop.releaseKey(2)) {
                        Constants.memberIndex = --Constants.memberIndex >= 0 ? Constants.memberIndex : (byte) 1;
                        Constants.selected = 0;
                        Constants.listRow = 0;
                        Constants.cursorIndex = 0;
                        Constants.scrollTop = 0;
                        this.loadShopEntries();
                        break;
                    }
                    if (GameLoop.releaseKey(1)) {
                        Constants.memberIndex = ++Constants.memberIndex > 1 ? (byte) 0 : Constants.memberIndex;
                        Constants.selected = 0;
                        Constants.listRow = 0;
                        Constants.cursorIndex = 0;
                        Constants.scrollTop = 0;
                        this.loadShopEntries();
                        break;
                    }
                    // Key 148 moves focus into the list; key 768 leaves the shop.
                    if (!GameLoop.releaseKey(148)) {
                        if (GameLoop.releaseKey(768)) {
                            GameScreen.getInstance().setState(1);
                        }
                        break;
                    }
                }
                this.subStep = 1;
                break;
            }
            case 1: {
                if (this.dataType != 3) {
                    if (GameLoop.releaseKey(2)) {
                        Constants.memberIndex = --Constants.memberIndex >= 0 ? Constants.memberIndex : (byte) 1;
                        Constants.selected = 0;
                        Constants.listRow = 0;
                        Constants.cursorIndex = 0;
                        Constants.scrollTop = 0;
                        this.loadShopEntries();
                        break;
                    }
                    if (GameLoop.releaseKey(1)) {
                        Constants.memberIndex = ++Constants.memberIndex > 1 ? (byte) 0 : Constants.memberIndex;
                        Constants.selected = 0;
                        Constants.listRow = 0;
                        Constants.cursorIndex = 0;
                        Constants.scrollTop = 0;
                        this.loadShopEntries();
                        break;
                    }
                    if (GameLoop.releaseKey(8)) {
                        // Up from the first row returns focus to the tabs.
                        if (--Constants.selected < 0) {
                            this.subStep = 0;
                            Constants.selected = 0;
                        }
                        Constants.selectedId = Constants.entryIds[Constants.selected];
                        if (this.dataType == 2) {
                            this.loadEntryInfo();
                        }
                        Constants.listRow = --Constants.listRow >= 0 ? Constants.listRow : (short) 0;
                        moveCursorUp();
                        break;
                    }
                    if (GameLoop.releaseKey(4)) {
                        Constants.selected = ++Constants.selected > (byte)(Constants.entryIds.length - 1) ? (byte)(Constants.entryIds.length - 1) : Constants.selected;
                        Constants.selectedId = Constants.entryIds[Constants.selected];
                        if (this.dataType == 2) {
                            this.loadEntryInfo();
                        }
                        if (Constants.visibleRows > 0) {
                            Constants.listRow = ++Constants.listRow > (short)(Constants.visibleRows - 1) ? (short)(Constants.visibleRows - 1) : Constants.listRow;
                            moveCursorDown();
                        }
                        break;
                    }
                    // Buying always opens the quantity box at 1; selling opens it only when the
                    // entry holds something.
                    if (GameLoop.releaseKey(148)) {
                        switch (Constants.memberIndex) {
                            case 0: {
                                Constants.choice = 1;
                                this.subStep = 2;
                                return;
                            }
                            case 1: {
                                if (Constants.entryCounts[Constants.selected] != 0) {
                                    Constants.choice = 1;
                                    this.subStep = 2;
                                }
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    if (GameLoop.releaseKey(768)) {
                        Constants.selected = 0;
                        Constants.listRow = 0;
                        Constants.cursorIndex = 0;
                        Constants.scrollTop = 0;
                        this.subStep = 0;
                    }
                    break;
                }
                // This block serves the skill shop, whose list has focus from the start, so key
                // 768 here leaves the shop instead of returning to tabs.
                if (GameLoop.releaseKey(8)) {
                    if (--Constants.selected < 0) {
                        Constants.selected = 0;
                    }
                    Constants.selectedId = Constants.entryIds[Constants.selected];
                    Constants.listRow = --Constants.listRow >= 0 ? Constants.listRow : (short) 0;
                    moveCursorUp();
                    break;
                }
                if (GameLoop.releaseKey(4)) {
                    Constants.selected = ++Constants.selected > (byte)(Constants.entryIds.length - 1) ? (byte)(Constants.entryIds.length - 1) : Constants.selected;
                    Constants.selectedId = Constants.entryIds[Constants.selected];
                    if (this.dataType == 2) {
                        this.loadEntryInfo();
                    }
                    if (Constants.visibleRows > 0) {
                        Constants.listRow = ++Constants.listRow > (short)(Constants.visibleRows - 1) ? (short)(Constants.visibleRows - 1) : Constants.listRow;
                        moveCursorDown();
                    }
                    break;
                }
                // Skills with a price of 0 cannot be chosen.
                if (GameLoop.releaseKey(144)) {
                    if (Constants.amounts[Constants.selected] != 0) {
                        Constants.choice = 1;
                        this.subStep = 2;
                    }
                    break;
                }
                if (GameLoop.releaseKey(768)) {
                    Constants.selected = 0;
                    Constants.listRow = 0;
                    Constants.cursorIndex = 0;
                    Constants.scrollTop = 0;
                    GameScreen.getInstance().setState(1);
                }
                break;
            }
            case 2: {
                if (this.dataType < 3) {
                    if (GameLoop.releaseKey(2)) {
                        // Quantity stays at 1 or more. Buying has no upper limit; selling stops at
                        // the held count.
                        Constants.choice = --Constants.choice < 1 ? (short) 1 : Constants.choice;
                    }
                    else if (GameLoop.releaseKey(1)) {
                        switch (Constants.memberIndex) {
                            case 0: {
                                Constants.choice = (short) (Constants.choice + 1);
                                break;
                            }
                            case 1: {
                                Constants.choice = ++Constants.choice > Constants.entryCounts[Constants.selected] ? Constants.entryCounts[Constants.selected] : Constants.choice;
                                break;
                            }
                        }
                    }
                }
                else if (GameLoop.releaseKey(8)) {
                    // For skills, up and down pick the party member who receives the skill.
                    this.targetMember = --this.targetMember < 0 ? (byte)(GameProgress.partyIndices.length - 1) : this.targetMember;
                }
                else if (GameLoop.releaseKey(4)) {
                    this.targetMember = ++this.targetMember > GameProgress.partyIndices.length - 1 ? (byte) 0 : this.targetMember;
                }
                if (GameLoop.releaseKey(144)) {
                    switch (Constants.memberIndex) {
                        case 0: {
                            // Buying checks gold against price * choice, e.g. price 50 and choice
                            // 3 need 150. A skill the member already has gives code 5 and charges
                            // nothing; too little gold gives code 2.
                            if (GameProgress.gold >= Constants.amounts[Constants.selected] * Constants.choice) {
                                switch (this.dataType) {
                                    case 1: {
                                        GameProgress.getInstance().addBagItem(Constants.entryIds[Constants.selected], Constants.choice);
                                        this.resultCode = 1;
                                        GameProgress.gold -= Constants.amounts[Constants.selected] * Constants.choice;
                                        break;
                                    }
                                    case 2: {
                                        GameProgress.getInstance().addItem(Constants.entryIds[Constants.selected], Constants.choice);
                                        this.resultCode = 1;
                                        GameProgress.gold -= Constants.amounts[Constants.selected] * Constants.choice;
                                        break;
                                    }
                                    case 3: {
                                        ScriptRunner.getInstance();
                                        if (!ScriptRunner.hasSlotValue(GameProgress.partyIndices[this.targetMember], Constants.entryIds[Constants.selected])) {
                                            ScriptRunner.getInstance().addSlotValue(this.targetMember, Constants.entryIds[Constants.selected]);
                                            this.resultCode = 1;
                                            GameProgress.gold -= Constants.amounts[Constants.selected] * Constants.choice;
                                            break;
                                        }
                                        this.resultCode = 5;
                                        break;
                                    }
                                }
                                break;
                            }
                            this.resultCode = 2;
                            break;
                        }
                        case 1: {
                            switch (this.dataType) {
                                case 1: {
                                    // Bag items with column 5 equal to -1 cannot be sold (code 4).
                                    // Gold is paid only for code 3.
                                    if (Assets.bagItemData[Constants.entryIds[Constants.selected]][5] != -1) {
                                        GameProgress.getInstance().removeBagItem(Constants.entryIds[Constants.selected], Constants.choice);
                                        this.resultCode = 3;
                                        break;
                                    }
                                    this.resultCode = 4;
                                    break;
                                }
                                case 2: {
                                    GameProgress.getInstance().removeItem(Constants.entryIds[Constants.selected], Constants.choice);
                                    this.resultCode = 3;
                                    break;
                                }
                            }
                            if (this.resultCode == 3) {
                                GameProgress.gold += Constants.amounts[Constants.selected] * Constants.choice;
                            }
                            break;
                        }
                    }
                    Constants.choice = 0;
                    this.subStep = 3;
                    break;
                }
                if (GameLoop.releaseKey(768)) {
                    Constants.choice = 0;
                    this.subStep = 1;
                }
                break;
            }
            case 3: {
                // After 26 updates the list is rebuilt keeping window and cursor, and focus
                // returns to the list. Code 2 (too little gold) then opens the purchase menu with
                // sub-mode 1.
                ++this.timer;
                if (this.timer > 25) {
                    this.timer = 0;
                    final byte scrollTop = Constants.scrollTop;
                    final byte cursorIndex = Constants.cursorIndex;
                    this.loadShopEntries();
                    Constants.scrollTop = scrollTop;
                    Constants.cursorIndex = cursorIndex;
                    Constants.selectedId = Constants.entryIds[Constants.cursorIndex];
                    if (this.dataType == 2) {
                        this.loadEntryInfo();
                    }
                    GameScreen.getInstance().messageOpen = false;
                    this.subStep = 1;
                    if (this.resultCode == 2) {
                        PurchaseMenu.getInstance().setSubMode(1);
                        PurchaseMenu.getInstance().start(PurchaseMenu.getInstance().flagOn, 2);
                        GameScreen.getInstance().setState(7);
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Moves the bag list selection with wrap-around, keeping scrollCount in step with selected.
     * For lists longer than visibleRows, up from the top jumps to the last non-empty entry, and
     * down onto an empty entry or past the end jumps back to the top. Shorter lists wrap between
     * first and last.
     */
    public final void handleListInput(final byte[] ids) {
        if (GameLoop.releaseKey(8)) {
            Constants.selected = --Constants.selected < 0 ? (byte) 0 : Constants.selected;
            --this.scrollCount;
            if (ids.length > Constants.visibleRows) {
                if (this.scrollCount < 0) {
                    boolean hasEntries = false;
                    for (int i = 0; i < ids.length; ++i) {
                        if (Constants.entryCounts[i] != 0) {
                            hasEntries = true;
                            break;
                        }
                    }
                    if (hasEntries) {
                        // wrap to the last non-empty entry
                        for (int j = ids.length - 1; j >= 0; --j) {
                            if (Constants.entryCounts[j] != 0) {
                                Constants.selected = (byte) j;
                                this.scrollCount = Constants.selected;
                                Constants.listRow = (short) (Constants.visibleRows - 1);
                                // Example: six filled entries and visibleRows 4: up from the top
                                // gives selected 5, listRow 3, scrollTop 2 and cursorIndex 5.
                                Constants.scrollTop = (byte) (Constants.selected - Constants.visibleRows + 1);
                                Constants.cursorIndex = Constants.selected;
                                Constants.selectedId = Constants.entryIds[Constants.selected];
                                return;
                            }
                        }
                    }
                }
            }
            else if (this.scrollCount < 0) {
                Constants.selected = (byte) (ids.length - 1);
                this.scrollCount = Constants.selected;
                // listRow is set to visibleRows so the shared decrement below leaves it at
                // visibleRows - 1.
                Constants.listRow = Constants.visibleRows;
                Constants.selectedId = Constants.entryIds[Constants.selected];
            }
            Constants.selectedId = Constants.entryIds[Constants.selected];
            Constants.listRow = --Constants.listRow >= 0 ? Constants.listRow : (short) 0;
            moveCursorUp();
            // Equipment entries (subMode 1) reload owner, level and attribute for the info box.
            switch (Constants.subMode) {
                case 1: {
                    this.loadEntryInfo();
                    break;
                }
            }
        }
        else if (GameLoop.releaseKey(4)) {
            Constants.selected = ++Constants.selected > (byte) (ids.length - 1) ? (byte) (ids.length - 1) : Constants.selected;
            ++this.scrollCount;
            if (ids.length > Constants.visibleRows) {
                // An empty entry marks the end of the filled part of the list, so moving onto it
                // wraps to the top.
                if (Constants.entryCounts[Constants.selected] == 0 || this.scrollCount > ids.length - 1) {
                    Constants.selected = 0;
                    Constants.listRow = 0;
                    Constants.cursorIndex = 0;
                    Constants.scrollTop = 0;
                    this.scrollCount = 0;
                    Constants.selectedId = Constants.entryIds[Constants.selected];
                    return;
                }
            }
            else if (this.scrollCount > ids.length - 1) {
                Constants.selected = 0;
                Constants.cursorIndex = 0;
                Constants.listRow = 0;
                this.scrollCount = 0;
                Constants.scrollTop = 0;
                Constants.selectedId = Constants.entryIds[Constants.selected];
                return;
            }
            Constants.selectedId = Constants.entryIds[Constants.selected];
            if (Constants.visibleRows > 0) {
                Constants.listRow = ++Constants.listRow > (short) (Constants.visibleRows - 1) ? (short) (Constants.visibleRows - 1) : Constants.listRow;
                moveCursorDown();
                switch (Constants.subMode) {
                    case 1: {
                        this.loadEntryInfo();
                        break;
                    }
                }
            }
        }
    }
}
