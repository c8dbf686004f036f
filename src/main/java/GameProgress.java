/*
 * Holds the party's progress in static fields: levels, HP, MP, morale, equipment, item and bag
 * inventories, skill slot counts and gold. It also moves the active member on the overworld,
 * walking or flying. getInstance creates the single instance lazily, and its constructor runs
 * initialize, which allocates the arrays and reads starting values from "/d/init.hy" in a fixed
 * order. Inventories are rows of {id, count}: adding merges by id, fills an empty row or grows the
 * array by one, and removing zeroes rows and shifts the rows after them. updateWorld handles input
 * for one call. setState and drawTransition together play a transition animation and finish the
 * take-off or landing once it reaches its last frame.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * Most state is static and shared by every caller. Only the scratch fields and transitionAnim
 * belong to the single instance that getInstance hands out.
 */
public final class GameProgress {

    /**
     * Set by takeOff and by drawTransition when action 0 ends. Cleared by land, landIfFlying and
     * setState(1).
     */
    public static boolean flying = false;
    /**
     * Indexed by member id. partyIndices holds ids into this array, and activeMember indexes it
     * directly.
     */
    public static Player2[] members = new Player2[3];

    private static GameProgress instance;

    /**
     * Replaced by the int at the end of the init file when initialize reads that far.
     */
    public static int gold = 1000;
    /**
     * Index into members of the member that is moved and drawn. setParty sets it to the party's
     * first id.
     */
    public static int activeMember = 0;
    /**
     * Indexed by member id, with the length read from the init file. addMember copies entry 0 into
     * a newly joined member.
     */
    public static short[] memberLevels = null;
    /**
     * Member ids in party order. initialize starts the party with member 0 only.
     */
    public static byte[] partyIndices;
    /**
     * Current HP per member id. addMember fills it from memberStats column 4.
     */
    public static short[] memberHp;
    /**
     * Current MP per member id. addMember fills it from memberStats column 3.
     */
    public static short[] memberMp;
    /**
     * Kept between 0 and 100 by adjustMorale. initialize and addMember set it to 100.
     */
    public static short[] morale;
    /**
     * Skill levels at or above this value stop the growth formula in computeSkillExpTarget and in
     * skillStats[5].
     */
    public static byte maxSkillLevel = 10;
    public static byte mainState = 0;
    public static byte maxTurns = 3;
    public static byte defaultRound = 6;
    /**
     * One row of nine derived stats per member, rebuilt by each loadMemberStats call. A row is
     * null until that call.
     */
    public static short[][] memberStats;
    /**
     * Nine values for one skill, replaced on each loadSkillStats call, so only the most recently
     * loaded skill is held.
     */
    public static short[] skillStats;
    /**
     * Rows of {equipment id, count}, four rows at start. A count of 0 marks an empty row, which is
     * written as {0, 0}.
     */
    public static short[][] itemSlots;
    /**
     * Indexed [member][row][2]. Entry [0] is the id that goes back to itemSlots on removal. Entry
     * [1] is the value 1 to 3 that picked the row in equipItem.
     */
    public static byte[][][] equipSlots;
    /**
     * Rows of {bag item id, count}, four at start. addBagItem grows the array, and removeBagItem
     * shrinks it only while it is longer than four.
     */
    public static short[][] bagItems;
    public static boolean lastSlotEmpty;
    /**
     * Indexed [member][column][position]. The position is the index that findSlotIndex returns,
     * with ten per member.
     */
    public static short[][][] slotCounts;
    public static int[] memberExp;
    /**
     * True while a transition animation plays. While it is set and the member is not flying,
     * updateWorld ignores walking and interaction input.
     */
    public static boolean actionPending;

    /**
     * Scratch count of empty bag rows, used only while removeBagItem shrinks the bag.
     */
    private byte emptyCount;
    /**
     * Scratch value shared by addBagItem and addItem. Each resets it to 0 after placing an item.
     */
    private int lastTaken;
    private boolean triggerNpc = false;
    /**
     * Loaded from "/u/fx". Animation 0 plays for take-off and animation 1 for landing.
     */
    private Sprite transitionAnim;
    /**
     * The action passed to setState. drawTransition reads it again when the animation reaches its
     * last frame.
     */
    private static byte pendingAction;
    /**
     * Index of the row after the current one during compaction.
     */
    private short scanIndex;
    /**
     * Set when a landing is refused. The next call to updateWorld that sees a key clears it and
     * closes the message.
     */
    private boolean pendingDrop;
    /**
     * Static, so its value carries over between calls of computeSkillExpTarget for different
     * members and skills.
     */
    private static short skillExpTarget;

    /**
     * Private, so getInstance is the only way in. Because initialize is public, calling it again
     * resets progress to the file's starting values.
     */
    private GameProgress() {
        initialize();
    }

    public final void initialize() {
        partyIndices = new byte[]{0};
        flying = false;
        activeMember = 0;
        memberExp = new int[3];
        memberStats = new short[3][];
        equipSlots = new byte[3][3][2];
        itemSlots = new short[4][3];
        bagItems = new short[4][2];
        // ScriptRunner's table is reset here as well, so a fresh game clears script slot state
        // too.
        ScriptRunner.slotTable = new byte[3][1][2];
        slotCounts = new short[3][2][10];

        // Column 0 of every member's slot counts starts at 1 and column 1 starts at 0.
        // computeSkillExpTarget and loadSkillStats read column 0 as a level, so a starting value of
        // 1 makes "level - 1" zero.
        for (int charIdx = 0; charIdx < slotCounts.length; charIdx++) {
            for (int slotIdx = 0; slotIdx < slotCounts[charIdx][0].length; slotIdx++) {
                slotCounts[charIdx][0][slotIdx] = 1;
            }
        }

        // Loaded before the file is read, so the animation is ready even if reading fails.
        transitionAnim = Animation.load("/u/fx");
        // The reads below must stay in this order, because the file has no section markers and
        // each value is found only by its position.
        final DataInputStream dis = new DataInputStream(
            MIDPHelper.b(this.getClass(), "/d/init.hy"));

        try {
            byte idx;
            // Each of these sections is a byte length followed by that many big-endian shorts.
            memberLevels = new short[dis.readByte()];
            for (idx = 0; idx < memberLevels.length; ++idx) {
                memberLevels[idx] = dis.readShort();
            }
            memberHp = new short[dis.readByte()];
            for (idx = 0; idx < memberHp.length; ++idx) {
                memberHp[idx] = dis.readShort();
            }
            memberMp = new short[dis.readByte()];
            for (idx = 0; idx < memberMp.length; ++idx) {
                memberMp[idx] = dis.readShort();
            }

            // Morale is not stored in the file and always starts at 100 for three members.
            morale = new short[3];
            for (idx = 0; idx < morale.length; ++idx) {
                morale[idx] = 100;
            }

            // Equipment section: a member count, then for each member a row count followed by two
            // shorts per row.
            int numMembers = dis.readByte();

            for (byte memberIdx = 0; memberIdx < numMembers; memberIdx++) {
                byte numSlots = dis.readByte();
                for (byte slotIdx = 0; slotIdx < numSlots; ++slotIdx) {
                    for (idx = 0; idx < 2; ++idx) {
                        final short value = dis.readShort();
                        // Each value is read as a short but stored as a byte, so only its low 8
                        // bits are kept.
                        equipSlots[memberIdx][slotIdx][idx] = (byte) value;
                    }
                }
            }

            // Bag section: a short count, then {id, count} pairs. They go through addBagItem, so a
            // repeated id adds to one row.
            short numBagItems = dis.readShort();
            for (short itemIdx = 0; itemIdx < numBagItems; ++itemIdx) {
                final short itemId = dis.readShort();
                final short itemCount = dis.readShort();
                addBagItem(itemId, itemCount);
            }

            // Gold comes last as a 4-byte int.
            gold = dis.readInt();
            dis.close();
        } catch (final IOException ioE) {
            ;
        }
    }

    /**
     * Looks for the row whose column 1 equals equipId and returns that row's column 0. For
     * example, row {9, 2} with equipId 2 gives 9. It returns -1 when no row matches.
     */
    public static byte getEquipIndex(final int member, final int equipId) {
        for (int slotIdx = 0; slotIdx < equipSlots[member].length; slotIdx++) {
            if (equipSlots[member][slotIdx][1] == equipId) {
                return equipSlots[member][slotIdx][0];
            }
        }
        return -1;
    }

    /**
     * The equipped id goes back to itemSlots as one unit before the row is reset to {0, 0}.
     */
    public final void removeEquip(final int member, final int slotIdx) {
        addItem(equipSlots[member][slotIdx][0], 1);
        equipSlots[member][slotIdx] = new byte[]{0, 0};
    }

    /**
     * Works in three steps: merge into a row with the same id and a nonzero count, or take the
     * first row whose count is 0, or grow by one row. For example, four full rows and a new id 9
     * leave lastTaken at 3, so a fifth row {9, count} is appended.
     */
    public final void addBagItem(final int itemId, final int count) {
        for (int idx = 0; idx < bagItems.length; idx++) {
            if (bagItems[idx][1] != 0 && bagItems[idx][0] == itemId) {
                bagItems[idx][1] += count;
                return;
            }
        }

        // Empty rows may still hold an old id, but the step above checks the count, so they never
        // absorb a merge.
        for (int idx = 0; idx < bagItems.length; idx++) {
            if (bagItems[idx][1] == 0) {
                bagItems[idx] = new short[]{(short) itemId, (short) count};
                lastTaken = 0;
                return;
            }
            // After a full scan with no empty slot, lastTaken ends at length-1. That is the
            // condition below that grows the bag.
            lastTaken = idx;
        }

        // bag is full: grow it by one slot
        if (lastTaken == bagItems.length - 1) {
            final short[][] newBag = new short[bagItems.length + 1][2];

            for (int j = 0; j < bagItems.length; j++) {
                for (int k = 0; k < 2; k++) {
                    newBag[j][k] = bagItems[j][k];
                }
            }

            // The new item goes in the extra last row, after the old rows are copied unchanged.
            newBag[bagItems.length] = new short[]{(short) itemId, (short) count};
            bagItems = newBag;
            lastTaken = 0;
        }
    }

    /**
     * Subtracts amount from every row with a matching id. Any row that reaches zero or below
     * becomes {0, 0}, and rows after it are then shifted down.
     */
    public final void removeBagItem(final int itemId, final int amount) {
        for (int idx = 0; idx < bagItems.length; idx++) {
            if (bagItems[idx][0] == itemId) {
                bagItems[idx][1] -= amount;
                if (bagItems[idx][1] <= 0) {
                    bagItems[idx] = new short[]{0, 0};
                }
            }
        }

        lastSlotEmpty = false;

        // In one pass, each empty row takes the row after it, so the emptiness moves to the end.
        // For example, {B,3},{0,0},{C,2},{D,1} becomes {B,3},{C,2},{D,1},{0,0}.
        for (int idx = 0; idx < bagItems.length; idx++) {
            scanIndex = (short) (idx + 1);
            if (bagItems[idx][1] == 0) {
                if (scanIndex < bagItems.length) {
                    // The row array itself is moved rather than copied, and its old place gets a
                    // new {0, 0} array.
                    bagItems[idx] = bagItems[scanIndex];
                    bagItems[scanIndex] = new short[]{0, 0};
                }

                final byte lastIdx = Constants.selected;
                // lastSlotEmpty is set only when the externally kept Constants.selected is the
                // last index of Constants.entryIds and that bag row is now empty.
                if (lastIdx == (byte) (Constants.entryIds.length - 1) && bagItems[lastIdx][1] == 0) {
                    lastSlotEmpty = true;
                }
            }
        }

        // shrink the bag back by dropping empty slots
        if (bagItems.length > 4) {
            // The kept rows are the first length-minus-empties rows, so this step depends on the
            // empty rows having moved to the end above. For example, five rows with the last one
            // empty become four.
            emptyCount = 0;

            for (int i = 0; i < bagItems.length; i++) {
                if (bagItems[i][1] == 0) {
                    emptyCount++;
                }
            }

            final short[][] newBag = new short[bagItems.length - emptyCount][2];

            for (int k = 0; k < newBag.length; k++) {
                newBag[k][0] = bagItems[k][0];
                newBag[k][1] = bagItems[k][1];
            }

            bagItems = null;
            bagItems = newBag;
        }
    }

    /**
     * Uses the same merge, fill and grow steps as addBagItem on itemSlots. Here the merge matches
     * on id alone.
     */
    public final void addItem(final int itemId, final int amount) {
        for (int idx = 0; idx < itemSlots.length; idx++) {
            if (itemSlots[idx][0] == itemId) {
                itemSlots[idx][1] += amount;
                return;
            }
        }

        for (int idx = 0; idx < itemSlots.length; idx++) {
            if (itemSlots[idx][1] == 0) {
                itemSlots[idx] = new short[]{(short) itemId, (short) amount};
                lastTaken = 0;
                return;
            }
            lastTaken = idx;
        }

        if (lastTaken == itemSlots.length - 1) {
            final short[][] newItems = new short[itemSlots.length + 1][2];

            for (int j = 0; j < itemSlots.length; j++) {
                for (int k = 0; k < 2; k++) {
                    newItems[j][k] = itemSlots[j][k];
                }
            }

            newItems[itemSlots.length] = new short[]{(short) itemId, (short) amount};
            itemSlots = newItems;
            lastTaken = 0;
        }
    }

    /**
     * Unlike removeBagItem, this never shrinks itemSlots. It only shifts emptied rows down through
     * compactItems.
     */
    public final void removeItem(final int itemId, final int amount) {
        for (int idx = 0; idx < itemSlots.length; idx++) {
            if (itemSlots[idx][0] == itemId) {
                itemSlots[idx][1] -= amount;
                if (itemSlots[idx][1] <= 0) {
                    itemSlots[idx] = new short[]{0, 0};
                }
            }
        }
        compactItems();
    }

    /**
     * Matches on each member's state field. The result is one shorter than before, so exactly one
     * party entry must match.
     */
    public static void removeMember(final int memberId) {
        final byte[] newParty = new byte[partyIndices.length - 1];
        int newIdx = 0;

        for (byte k = 0; k < partyIndices.length; k++) {
            if (members[partyIndices[k]].state != memberId) {
                newParty[newIdx] = partyIndices[k];
                newIdx++;
            }
        }

        partyIndices = null;
        partyIndices = newParty;
    }

    /**
     * Not capped. A negative amount subtracts.
     */
    public static void addGold(final int amount) {
        gold += amount;
    }

    /**
     * A column of 1 selects column 1, and any other value selects column 0. itemId must be listed
     * in Assets.memberSkills for that member, because a -1 index from findSlotIndex makes the
     * array access throw.
     */
    public static int getSlotCount(final int member, final int itemId, final int column) {
        int col = 0;
        switch (column) {
            case 1:
                col = 1;
                break;
            default:
                break;
        }

        final int slotIdx = findSlotIndex(member, itemId);
        return slotCounts[member][col][slotIdx];
    }

    /**
     * Resets only column 1. The level in column 0 is left as it is.
     */
    public static void clearSlotCount(final int member, final int itemId) {
        final int slotIdx = findSlotIndex(member, itemId);
        slotCounts[member][1][slotIdx] = 0;
    }

    /**
     * Uses the same column rule and the same itemId precondition as getSlotCount.
     */
    public static void incrementSlotCount(final int member, final int itemId, final int column) {
        int col = 0;
        switch (column) {
            case 1:
                col = 1;
                break;
            default:
                break;
        }

        final int slotIdx = findSlotIndex(member, itemId);
        slotCounts[member][col][slotIdx]++;
    }

    /**
     * Returns the position of itemId in the member's Assets.memberSkills row, or -1 if it is
     * absent.
     */
    public static int findSlotIndex(final int member, final int itemId) {
        int slotIdx;
        for (slotIdx = 0; slotIdx < Assets.memberSkills[member].length; slotIdx++) {
            if (Assets.memberSkills[member][slotIdx] == itemId) {
                return slotIdx;
            }
        }
        return -1;
    }

    /**
     * Value = base + growth * (level - 1). For example, base 10, growth 4 and level 3 give 18. At
     * or above maxSkillLevel nothing is computed, and the static skillExpTarget from the previous
     * call is returned unchanged.
     */
    public static short computeSkillExpTarget(final int member, final int itemId) {
        int skillLevel = getSlotCount(member, itemId, 0);
        if (skillLevel < maxSkillLevel) {
            final short base = Assets.skillData[itemId][6];
            final short growth = Assets.skillData[itemId][7];
            skillExpTarget = (short) (base + growth * (skillLevel - 1));
        }
        return skillExpTarget;
    }

    /**
     * Shares its index order with getItemIds, so entry i of each describes row i of itemSlots.
     */
    public static short[] getItemCounts() {
        final short[] counts = new short[itemSlots.length];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = itemSlots[i][1];
        }
        return counts;
    }

    /**
     * Ids are narrowed to byte when copied.
     */
    public static byte[] getItemIds() {
        final byte[] ids = new byte[itemSlots.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = (byte) itemSlots[i][0];
        }
        return ids;
    }

    /**
     * The first call builds the instance, which runs initialize and loads the animation and the
     * init file.
     */
    public static GameProgress getInstance() {
        if (instance == null) {
            instance = new GameProgress();
        }
        return instance;
    }

    /**
     * First returns to itemSlots any item already equipped with the same itemId. An itemId of 1, 2
     * or 3 then stores {slot, itemId} in row 0, 1 or 2, and any other value only unequips. Last,
     * one unit of the item whose id is slot is taken from itemSlots. For example, equipItem(0, 9,
     * 1) over {7, 1} gives 7 back and takes one 9.
     */
    public final void equipItem(final int member, final int slot, final int itemId) {
        for (int idx = 0; idx < equipSlots[member].length; idx++) {
            if (equipSlots[member][idx][1] == itemId) {
                addItem(equipSlots[member][idx][0], 1);
                equipSlots[member][idx] = new byte[]{0, 0};
            }
        }

        switch (itemId) {
            case 1:
                equipSlots[member][0] = new byte[]{(byte) slot, (byte) itemId};
                break;
            case 2:
                equipSlots[member][1] = new byte[]{(byte) slot, (byte) itemId};
                break;
            case 3:
                equipSlots[member][2] = new byte[]{(byte) slot, (byte) itemId};
                break;
            default:
                break;
        }

        for (int idx = 0; idx < itemSlots.length; idx++) {
            if (itemSlots[idx][0] == slot) {
                itemSlots[idx][1]--;
                if (itemSlots[idx][1] <= 0) {
                    itemSlots[idx] = new short[]{0, 0};
                }
                // Only the first row with that id loses a unit.
                break;
            }
        }
        compactItems();
    }

    /**
     * Uses the same one-pass shift as removeBagItem. It never changes the array length.
     */
    private void compactItems() {
        for (int idx = 0; idx < itemSlots.length; idx++) {
            scanIndex = (short) (idx + 1);
            if (itemSlots[idx][1] == 0 && scanIndex < itemSlots.length) {
                itemSlots[idx] = itemSlots[scanIndex];
                itemSlots[scanIndex] = new short[]{0, 0};
            }
        }
    }

    /**
     * Starts flight at once, without the transition animation that setState(0) plays.
     */
    public static void takeOff() {
        flying = true;
        actionPending = false;
        members[activeMember].setActive(false);
        // Dropping before loading gives a fresh flyImage, which is then placed on the member with
        // the member's direction.
        Assets.dropFlyImage();
        Assets.loadFlyImage();
        Assets.flyImage.setLocation(members[activeMember].x, members[activeMember].y);
        Assets.flyImage.setDirection(members[activeMember].direction);
    }

    /**
     * Action 0 starts the enter animation. Action 1 starts the exit animation only while in flight,
     * and is otherwise ignored. The switch itself is completed later in drawTransition, when the
     * animation reaches its last frame.
     */
    public final void setState(final int state) {
        pendingAction = (byte) state;

        switch (pendingAction) {
            case 0:
                // The member is hidden while the take-off animation plays. drawTransition moves it
                // to flight on the last frame.
                members[activeMember].setActive(false);
                transitionAnim.setAnimation(0);
                actionPending = true;
                break;
            case 1:
                if (!flying) {
                    break;
                }
                // Flight is cleared at once, so updateWorld stops running the flying branch while
                // the landing animation plays.
                flying = false;
                transitionAnim.setAnimation(1);
                actionPending = true;
                break;
            default:
                break;
        }
    }

    /**
     * Draws at the member's position and advances one frame on each call. When the frame reached
     * is the last one, action 0 does the same work as takeOff and action 1 calls land.
     */
    public final void drawTransition(final javax.microedition.lcdui.Graphics canvas) {
        transitionAnim.setLocation(members[activeMember].x, members[activeMember].y);
        transitionAnim.draw(canvas);
        transitionAnim.nextFrame();

        if (transitionAnim.isLastFrame()) {
            switch (pendingAction) {
                case 0:
                    flying = true;
                    Assets.dropFlyImage();
                    Assets.loadFlyImage();
                    Assets.flyImage.setLocation(members[activeMember].x, members[activeMember].y);
                    Assets.flyImage.setDirection(members[activeMember].direction);
                    actionPending = false;
                    break;
                case 1:
                    land();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ends flight. Frame and frameStep are reset so the member resumes from frame 0. The
     * direction is copied from Assets.flyImage only when that sprite exists.
     */
    public static void land() {
        members[activeMember].face(4);
        members[activeMember].setActive(true);

        if (Assets.flyImage != null) {
            members[activeMember].setDirection(Assets.flyImage.direction);
        }

        members[activeMember].frame = 0;
        members[activeMember].frameStep = 3;
        actionPending = false;
        flying = false;
    }

    /**
     * Open states are checked in priority order (dialog, overlay, message), and the first one that
     * is open takes that call's input. Movement runs only when none of them is open and neither
     * key 128 nor key 256 is released.
     */
    public final void updateWorld() {
        // Any pressed key closes the refused-landing message. keyMask is cleared so that the same
        // press does nothing else in this call.
        if (pendingDrop && GameLoop.keyMask != 0) {
            GameLoop.keyMask = 0;
            GameScreen.getInstance().messageOpen = false;
            pendingDrop = false;
        }
        if (GameScreen.getInstance().showDialog) {
            if (GameLoop.releaseKey(320)) {
                GameScreen.getInstance().showDialog = false;
            }
        } else if (GameScreen.getInstance().showOverlay) {
            if (GameLoop.releaseKey(288)) {
                GameScreen.getInstance().showOverlay = false;
            }
        } else if (GameScreen.getInstance().messageOpen) {
            if (GameLoop.releaseKey(16) || GameLoop.releaseKey(128)) {
                GameScreen.getInstance().messageOpen = false;
            }
        } else if (GameLoop.releaseKey(128)) {
            GameScreen.getInstance().setState(2);
        } else {
            if (GameLoop.releaseKey(32)) {
                GameScreen.getInstance().showOverlay = true;
            }
            if (GameLoop.releaseKey(256)) {
                PurchaseMenu.getInstance().updateSendState();
                // The send state is refreshed before the menu starts with the pending command, and
                // then the screen switches to state 7.
                PurchaseMenu.getInstance().start(PurchaseMenu.pendingCommand, 0);
                GameScreen.getInstance().setState(7);
            } else if (flying) {
                // on a blocked move, snap back onto the 16-pixel tile grid
                if (GameLoop.isKeyDown(8)) {
                    Assets.flyImage.setDirection(4);
                    members[activeMember].translate(0, -8);
                    if (members[activeMember].touchesExit(members[activeMember].x, members[activeMember].y)) {
                        // After an 8-pixel step into an exit, this moves back so the top edge
                        // is aligned to the 16-pixel grid. For example, y 20 with atkTop 4
                        // gives 16 - (4+20+16)%16 = 8.
                        members[activeMember].translate(0, 16 - (members[activeMember].atkTop + members[activeMember].y + 16) % 16);
                    }
                } else if (GameLoop.isKeyDown(4)) {
                    Assets.flyImage.setDirection(5);
                    members[activeMember].translate(0, 8);
                    if (members[activeMember].touchesExit(members[activeMember].x, members[activeMember].y)) {
                        // Moves back by the y remainder plus 5. For example, y 37 gives -(37%16) -
                        // 5 = -10.
                        members[activeMember].translate(0, -(members[activeMember].y % 16) - 5);
                    }
                } else if (GameLoop.isKeyDown(2)) {
                    Assets.flyImage.setDirection(6);
                    members[activeMember].translate(-8, 0);
                    if (members[activeMember].touchesExit(members[activeMember].x, members[activeMember].y)) {
                        // Aligns the left edge to the grid. For example, x 20 with atkLeft 4 gives
                        // 16 - (20+4+16)%16 = 8.
                        members[activeMember].translate(16 - (members[activeMember].x + members[activeMember].atkLeft + 16) % 16, 0);
                    }
                } else if (GameLoop.isKeyDown(1)) {
                    Assets.flyImage.setDirection(7);
                    members[activeMember].translate(8, 0);
                    if (members[activeMember].touchesExit(members[activeMember].x, members[activeMember].y)) {
                        // For example, x 30 with atkRight 10 gives -((30+10)%16) - 1 = -9.
                        members[activeMember].translate(-(members[activeMember].x + members[activeMember].atkRight) % 16 - 1, 0);
                    }
                } else if (GameLoop.releaseKey(16)) {
                    // The sprite is set to null and reloaded from "/u/53" on every press, so its
                    // animation starts over each time.
                    BattleScene.getInstance().effectSprite = null;
                    if (BattleScene.getInstance().effectSprite == null) {
                        BattleScene.getInstance().effectSprite = Animation.load("/u/53");
                    }
                    if (BattleScene.getInstance().effectSprite != null) {
                        // Unlike flyImage, this sprite is placed in screen coordinates, with the
                        // camera offset taken away.
                        BattleScene.getInstance().effectSprite.setLocation(members[activeMember].x - GameScreen.camX, members[activeMember].y - GameScreen.camY);
                        BattleScene.getInstance().effectSprite.frameStep = 2;
                        BattleScene.getInstance().effectSprite.setActive(true);
                        GameScreen.getInstance().popupPending = true;
                    }
                } else if (GameLoop.releaseKey(64)) {
                    // Landing is allowed only where the member is not blocked. chaseState is reset
                    // before the landing animation starts.
                    if (!members[activeMember].isBlocked(members[activeMember].x, members[activeMember].y)) {
                        ChaserEnemy.chaseState = 0;
                        setState(1);
                    } else {
                        pendingDrop = true;
                        // The message uses the -6 variant of showLine. pendingDrop lets the next
                        // key press close it.
                        Battle.getInstance().showLine(-6, "\u5f53\u524d\u4f4d\u7f6e\u4e0d\u80fd\u964d\u843d".toCharArray());
                    }
                } else {
                    // With no key held, moving directions 4 to 7 go back to 0 to 3 with the same
                    // offset.
                    switch (Assets.flyImage.animIndex) {
                        case 4:
                            Assets.flyImage.setDirection(0);
                            break;
                        case 5:
                            Assets.flyImage.setDirection(1);
                            break;
                        case 6:
                            Assets.flyImage.setDirection(2);
                            break;
                        case 7:
                            Assets.flyImage.setDirection(3);
                            break;
                        default:
                            break;
                    }
                }
                // flyImage follows the member every frame, so both move together while in
                // flight.
                Assets.flyImage.setLocation(members[activeMember].x, members[activeMember].y);
            } else if (!actionPending) {
                // Key 8 gives direction 0, 4 gives 1, 2 gives 2 and 1 gives 3. This is the same
                // order as the flying branch's 4 to 7.
                members[activeMember].face(4);
                if (GameLoop.isKeyDown(8)) {
                    members[activeMember].setFrameDirection(5, 0);
                    members[activeMember].moveWithCollision();
                } else if (GameLoop.isKeyDown(4)) {
                    members[activeMember].setFrameDirection(5, 1);
                    members[activeMember].moveWithCollision();
                } else if (GameLoop.isKeyDown(2)) {
                    members[activeMember].setFrameDirection(5, 2);
                    members[activeMember].moveWithCollision();
                } else if (GameLoop.isKeyDown(1)) {
                    members[activeMember].setFrameDirection(5, 3);
                    members[activeMember].moveWithCollision();
                }
                // Interaction happens only with an npc that is not paused. talks runs a script and
                // chest grants a reward once.
                if (GameLoop.releaseKey(16) && members[activeMember].touchedNpc != null && !members[activeMember].touchedNpc.paused) {
                    if (members[activeMember].touchedNpc.talks) {
                        // The npc's state value selects the script entry that runs.
                        ScriptRunner.getInstance().seekGuard(members[activeMember].touchedNpc.state);
                    } else if (members[activeMember].touchedNpc.chest) {
                        final byte boxIdx = members[activeMember].touchedNpc.state;
                        // boxOpened[boxIdx] makes each reward one-time. It is set after the grant,
                        // so a second press on the same npc does nothing.
                        if (!Assets.boxOpened[boxIdx]) {
                            ((WalkerEnemy) members[activeMember].touchedNpc).setActive(false);
                            String title = null;
                            String msg = null;

                            // Row layout: [0] is the reward type, [1] an id and [2] a quantity.
                            // Type 0 goes to itemSlots, 1 to the bag and 2 to gold. The type must
                            // be one of these, because title and msg are dereferenced below.
                            switch (Assets.boxItems[boxIdx][0]) {
                                case 0: {
                                    final short equipId = Assets.boxItems[boxIdx][1];
                                    final short qty = Assets.boxItems[boxIdx][2];
                                    getInstance().addItem(equipId, qty);
                                    title = "\u83b7\u5f97\u88c5\u5907";
                                    msg = new StringBuffer().append(Assets.equipNames[equipId]).append("*").append(qty).toString();
                                    break;
                                }
                                case 2: {
                                    final short amount = Assets.boxItems[boxIdx][2];
                                    getInstance().addGold(amount);
                                    title = "\u83b7\u5f97\u91d1\u94b1";
                                    msg = String.valueOf(amount);
                                    break;
                                }
                                case 1: {
                                    final short bagId = Assets.boxItems[boxIdx][1];
                                    final short bagQty = Assets.boxItems[boxIdx][2];
                                    getInstance().addBagItem(bagId, bagQty);
                                    title = "\u83b7\u5f97\u9053\u5177";
                                    msg = new StringBuffer().append(Assets.bagItemNames[bagId]).append("*").append(bagQty).toString();
                                    break;
                                }
                            }

                            Assets.boxOpened[boxIdx] = true;
                            Battle.getInstance().showPrompt(title.toCharArray(), msg.toCharArray());
                        }
                    }
                }
                if (GameLoop.releaseKey(64)) {
                    if (PurchaseMenu.sentCounts[6] < 0) {
                        setState(0);
                    } else {
                        GameScreen.getInstance().showDialog = true;
                        GameScreen.getInstance().dialogChars = GameScreen.flightSkillHint.toCharArray();
                    }
                }
            }
        }
        // Runs on every call, including while a dialog, overlay or message is open, so the member
        // keeps animating.
        members[activeMember].nextFrame();
        // A trigger runs its script label. An npc shows a toast for 10 only when no toast is
        // already visible.
        if (members[activeMember].findInteractable(members[activeMember].x, members[activeMember].y)) {
            if (members[activeMember].touchedTrigger != null) {
                ScriptRunner.getInstance().seekLabel(members[activeMember].touchedTrigger.state);
            }
            if (members[activeMember].touchedNpc != null) {
                if (members[activeMember].touchedNpc.chest) {
                    if (!GameScreen.getInstance().toastVisible) {
                        Battle.getInstance().showToast("\u5b9d\u7bb1".toCharArray(), 10);
                    }
                } else if (members[activeMember].touchedNpc.talks && !GameScreen.getInstance().toastVisible && members[activeMember].touchedNpc.state > 0) {
                    // The npc's state value is 1-based, so state 3 shows commonStrings[2]. A state
                    // of 0 shows nothing.
                    Battle.getInstance().showToast(ScriptRunner.commonStrings[members[activeMember].touchedNpc.state - 1].toCharArray(), 10);
                }
            }
        }
    }

    /**
     * Returns at once if a party member's state already equals memberId, the same test that
     * removeMember uses. Otherwise it appends the id and starts the member at memberLevels[0] with
     * full derived HP and MP and morale 100.
     */
    public final void addMember(final int memberId) {
        byte idx;
        for (idx = 0; idx < partyIndices.length; idx++) {
            if (members[partyIndices[idx]].state == memberId) {
                return;
            }
        }

        final byte[] expanded = new byte[partyIndices.length + 1];
        for (idx = 0; idx < partyIndices.length; ++idx) {
            expanded[idx] = partyIndices[idx];
        }

        partyIndices = null;
        partyIndices = expanded;
        // expanded and partyIndices are now the same array, so this write fills the party's last
        // entry.
        expanded[partyIndices.length - 1] = (byte) memberId;
        // The level is copied from member id 0, not from activeMember.
        memberLevels[memberId] = memberLevels[0];
        loadMemberStats(memberId);
        // loadMemberStats must run before these reads, because it creates the stats row.
        memberHp[memberId] = memberStats[memberId][4];
        memberMp[memberId] = memberStats[memberId][3];
        morale[memberId] = 100;
    }

    /**
     * Compares column 0, the stored id, whereas getEquipIndex matches column 1.
     */
    public static boolean hasEquip(final int member, final int equipId) {
        int slotIdx = 0;
        boolean found;
        do {
            found = false;
            if (slotIdx >= equipSlots[member].length) {
                break;
            }
            if (equipSlots[member][slotIdx][0] == equipId) {
                found = true;
                break;
            }
            ++slotIdx;
        } while (!found);
        return found;
    }

    /**
     * Matches on id alone. The row's count is not checked.
     */
    public static boolean hasItem(final int itemId) {
        boolean found = false;
        for (int idx = 0; idx < itemSlots.length; idx++) {
            if (itemSlots[idx][0] == itemId) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static boolean hasBagItem(final int itemId) {
        boolean found = false;
        for (int idx = 0; idx < bagItems.length; idx++) {
            if (bagItems[idx][0] == itemId) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Counts matches first, then copies them into an array of exact size. Returns null, not an
     * empty array, when nothing matches. Rows with a count of 0 are left out.
     */
    public static short[][] filterItemsByOwner(final int owner, final int type) {
        int matchCount = 0;
        for (int idx = 0; idx < itemSlots.length; idx++) {
            if (Assets.equipStats[itemSlots[idx][0]][2] == owner
                && itemSlots[idx][1] != 0
                && Assets.equipStats[itemSlots[idx][0]][1] == type) {
                matchCount++;
            }
        }

        if (matchCount != 0) {
            final short[][] result = new short[matchCount][2];
            int writeIdx = 0;

            for (int idx = 0; idx < itemSlots.length; idx++) {
                if (Assets.equipStats[itemSlots[idx][0]][2] == owner
                    && itemSlots[idx][1] != 0
                    && Assets.equipStats[itemSlots[idx][0]][1] == type) {
                    result[writeIdx][0] = itemSlots[idx][0];
                    result[writeIdx][1] = itemSlots[idx][1];
                    writeIdx++;
                }
            }
            return result;
        }
        return null;
    }

    public static int computeLevelCost(final int member) {
        // The addition binds tighter than the shift, so the result is 2 × ((L-1)² + 5L). For
        // example, level 3 gives (4 + 15) × 2 = 38, and level 1 gives 10.
        return (memberLevels[member] - 1) * (memberLevels[member] - 1) + memberLevels[member] * 5 << 1;
    }

    /**
     * Shares its index order with getBagCounts, and ids are narrowed to byte.
     */
    public static byte[] getBagIds() {
        final byte[] ids = new byte[bagItems.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = (byte) bagItems[i][0];
        }
        return ids;
    }

    public static short[] getBagCounts() {
        final short[] counts = new short[bagItems.length];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = bagItems[i][1];
        }
        return counts;
    }

    /**
     * Columns 1 to 5 are copied as they are. The rest use base + growth × (level - 1), so at level
     * 1 each value equals its base. At or above maxSkillLevel, skillStats[5] stays 0 because the
     * array is new. Entries 7 and 8 take their base from columns 12 and 13 and their growth from
     * columns 10 and 11.
     */
    public static void loadSkillStats(final int member, final int itemId) {
        skillStats = new short[9];
        skillStats[0] = Assets.skillData[itemId][1];
        skillStats[1] = Assets.skillData[itemId][2];
        skillStats[2] = Assets.skillData[itemId][3];
        skillStats[3] = Assets.skillData[itemId][4];
        skillStats[4] = Assets.skillData[itemId][5];

        final int level = getSlotCount(member, itemId, 0);
        if (level < maxSkillLevel) {
            final short base = Assets.skillData[itemId][6];
            final short growth = Assets.skillData[itemId][7];
            skillStats[5] = (short) (base + growth * (level - 1));
        }

        short base = Assets.skillData[itemId][8];
        short growth = Assets.skillData[itemId][9];
        skillStats[6] = (short) (base + growth * (level - 1));

        base = Assets.skillData[itemId][12];
        growth = Assets.skillData[itemId][10];
        skillStats[7] = (short) (base + growth * (level - 1));

        base = Assets.skillData[itemId][13];
        growth = Assets.skillData[itemId][11];
        skillStats[8] = (short) (base + growth * (level - 1));
    }

    /**
     * Entries 0 to 2 are copied from heroStats. Entries 3 and 4 use per-member growth from columns
     * 4 and 6. Entries 5 to 8 add a fixed 6 per level, so base 20 at level 4 gives 38. Results are
     * narrowed to short.
     */
    public static void loadMemberStats(final int member) {
        memberStats[member] = new short[9];
        memberStats[member][0] = Assets.heroStats[member][0];

        final short level = memberLevels[member];
        short base = Assets.heroStats[member][1];
        memberStats[member][1] = base;

        base = Assets.heroStats[member][2];
        memberStats[member][2] = base;

        base = Assets.heroStats[member][3];
        memberStats[member][3] = (short) (base + (level - 1) * Assets.heroStats[member][4]);

        base = Assets.heroStats[member][5];
        memberStats[member][4] = (short) (base + (level - 1) * Assets.heroStats[member][6]);

        base = Assets.heroStats[member][7];
        memberStats[member][5] = (short) (base + (level - 1) * 6);

        base = Assets.heroStats[member][8];
        memberStats[member][6] = (short) (base + (level - 1) * 6);

        base = Assets.heroStats[member][9];
        memberStats[member][7] = (short) (base + (level - 1) * 6);

        base = Assets.heroStats[member][10];
        memberStats[member][8] = (short) (base + (level - 1) * 6);
    }

    /**
     * Type 0 returns the current HP, MP or morale. Type 1 recomputes the stats row and returns the
     * values that addMember uses as starting HP and MP, plus a fixed 100. Both index by member id,
     * not by party position.
     */
    public final int getMemberStat(final int member, final int type, final int statIdx) {
        switch (type) {
            case 0:
                switch (statIdx) {
                    case 0:
                        return memberHp[member];
                    case 1:
                        return memberMp[member];
                    case 2:
                        return morale[member];
                    default:
                        return 0;
                }
            case 1:
                loadMemberStats(member);
                switch (statIdx) {
                    case 0:
                        return memberStats[member][4];
                    case 1:
                        return memberStats[member][3];
                    case 2:
                        return 100;
                    default:
                        return 0;
                }
            default:
                return 0;
        }
    }

    /**
     * Keeps the passed array itself as the party. An empty array throws when its first entry is
     * read.
     */
    public static void setParty(final byte[] party) {
        activeMember = party[0];
        partyIndices = party;
    }

    /**
     * Like land, but the member's pose is reset only if flight was actually on.
     * actionPending is always cleared.
     */
    public static void landIfFlying() {
        if (flying) {
            flying = false;
            members[activeMember].face(4);
            members[activeMember].setActive(true);
            if (Assets.flyImage != null) {
                members[activeMember].setDirection(Assets.flyImage.direction);
            }
            members[activeMember].frame = 0;
            members[activeMember].frameStep = 3;
        }
        actionPending = false;
    }

    /**
     * member is a party position, turned into an id through partyIndices. The result is clamped,
     * so 90 + 25 becomes 100 and 10 - 30 becomes 0.
     */
    public static void adjustMorale(final int member, final int delta) {
        morale[partyIndices[member]] += delta;
        if (morale[partyIndices[member]] > 100) {
            morale[partyIndices[member]] = 100;
        } else if (morale[partyIndices[member]] <= 0) {
            morale[partyIndices[member]] = 0;
        }
    }
}
