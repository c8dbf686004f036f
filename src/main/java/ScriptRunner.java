/*
 * Runs stage scripts: each line is a byte array with an opcode at index 0 and its operands after
 * it, and a per-stage string table supplies the text those lines point at. Each frame, runFrame
 * calls stepScript in a loop while stepping is true. A command either calls advance, which moves
 * pc on and keeps stepping, or calls setWaiting, which stops stepping so that executeOp carries
 * the command on once per frame until it advances. Waiting commands between an opcode 51 line and
 * an opcode 52 line are saved with their registers, and runFrame replays them side by side. The
 * seek methods move pc to marker lines chosen by flags, gold, party size or inventory, and most
 * fall back to endScript when nothing matches.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public final class ScriptRunner {
    /**
     * Created on the first getInstance call; every caller then shares one interpreter state.
     */
    private static ScriptRunner instance;
    private Assets assets = Assets.getInstance();
    /**
     * Written only by addSlotValue, which uses it to tell whether its scan passed over every row
     * without finding a free one.
     */
    private int lastTaken;
    /**
     * Register snapshots of commands that are still waiting inside a parallel block. The array is
     * allocated at 20 rows of 10 on the first opcode 51 line and dropped once replay finishes. A
     * row whose element 0 is 0 counts as free or finished.
     */
    private int[][] savedParams;
    /**
     * Operand of the opcode 52 line. With 0, the script stops until every replayed row finishes;
     * with 1, later lines keep stepping while the replay runs each frame.
     */
    private byte loopKind = 0;
    /**
     * Opcode of each savedParams row. During replay it is written into byte 0 of the current line
     * so that executeOp dispatches on it.
     */
    private byte[] savedOpcodes;
    /**
     * Set by setModeAndSeek; seekOrOpen accepts only opcode 30 lines whose byte 1 equals it.
     */
    private byte mode;
    /**
     * One past the highest occupied savedParams row, used as the bound of the replay loop.
     */
    private int blockEnd;
    /**
     * Scratch values of the command that is currently waiting. Element 0 is usually the remaining
     * frame count that executeOp decrements. During replay this reference points at a savedParams
     * row instead.
     */
    public int[] registers = new int[10];
    /**
     * Index of the current script line; the seek methods and opcodes 11 and 65 also set it
     * directly.
     */
    public int pc;
    /**
     * One byte array per line. loadScript reads each length as an unsigned byte, so a line holds
     * at most 255 bytes.
     */
    public byte[][] script;
    /**
     * Replaced by every loadStage; dialog, choice and scroll-text lines index into it.
     */
    private String[] stringTable;
    /**
     * While true, runFrame keeps calling stepScript within the same frame, so a run of instant
     * commands finishes in one frame.
     */
    private boolean stepping = true;
    /**
     * When false, executeOp returns at once, so only commands that called setWaiting get per-frame
     * updates.
     */
    private boolean waiting = false;
    /**
     * Set by the opcode 52 line and cleared once every replayed row reaches 0.
     */
    private boolean resumePending = false;
    /**
     * True only while runFrame replays saved rows. It turns advance, setWaiting and clearWait into
     * no-ops, so a replayed command cannot move pc or change the main flow.
     */
    private boolean inNested = false;
    /**
     * Copies made by spawnSprites; opcode 103 sets this to null when the spawn ends.
     */
    public Sprite[] sprites;

    /**
     * Set by spawnSprites and cleared when opcode 103 ends the spawn.
     */
    public static boolean cutsceneActive;
    /**
     * Filled by loadStringTables together with commonStrings and extraStrings.
     */
    public static String[][] groupedStrings = null;
    public static String[] commonStrings;
    public static String[] extraStrings;
    /**
     * Set by opcode 36. Opcode 65 compares it with a flag index, and seekOrOpen matches it against
     * byte 4 of opcode 30 lines.
     */
    public static byte activeSlot;
    /**
     * Each table holds [flag, value] rows; a flag of 1 marks a used row and 0 a free one.
     */
    public static byte[][][] slotTable;

    private ScriptRunner() {}

    /**
     * Lazily creates the shared interpreter.
     */
    public static ScriptRunner getInstance() {
        if (instance == null) {
            instance = new ScriptRunner();
        }
        return instance;
    }

    /**
     * Builds resource names from the set id: setID 3 gives "d3" for the strings and "e3" for the
     * script, both under /s/ with the .hy extension. Loading the script also resets pc to -1.
     */
    public final void loadStage(int setID) {
        loadStrings(new StringBuffer().append("d").append(setID).toString());
        loadScript(new StringBuffer().append("e").append(setID).toString());
    }

    /**
     * Called once per frame. The instant commands run first, then the replay of any parallel
     * block, then the per-frame step of the current waiting command.
     */
    public final void runFrame() {
        while (this.stepping) {
            stepScript();
        }
        // Replays the saved rows of a finished parallel block before the current line's own
        // executeOp.
        if (this.resumePending) {
            this.inNested = true;
            boolean savedWaiting = this.waiting;
            // Byte 0 of the current line is kept because the replay overwrites it with each saved
            // opcode.
            byte savedOpcode = this.script[this.pc][0];
            // The array itself is kept; assigning a saved row lets executeOp's decrements of
            // registers[0] land directly in savedParams.
            int[] savedRegisters = this.registers;
            boolean finished = true;
            // replay every command queued by a parallel block
            for (int i = 0; i < this.blockEnd; i++) {
                // A row with counter 0 is skipped. For example, rows with counters 3 and 0 mean
                // only the first is replayed this frame.
                if (this.savedParams[i][0] > 0) {
                    this.script[this.pc][0] = this.savedOpcodes[i];
                    this.registers = this.savedParams[i];
                    // Forced to true so that executeOp does not return early for a replayed
                    // command.
                    this.waiting = true;
                    executeOp();
                    // This is cleared for any row still running this frame, even if this call
                    // takes it to 0. Cleanup therefore happens on the frame after the last row
                    // reaches 0.
                    finished = false;
                }
            }

            // Restores the line and registers that the main script owns before it continues.
            this.script[this.pc][0] = savedOpcode;
            this.registers = savedRegisters;
            this.waiting = false;
            this.inNested = false;
            if (finished) {
                this.savedParams = null;
                this.savedOpcodes = null;
                this.resumePending = false;
                // With kind 0, stepping turns back on, so the next runFrame resumes at the line
                // after the opcode 52 line.
                switch (this.loopKind) {
                    case 0:
                        this.stepping = true;
                        break;
                }
            }
            // With kind 1, the replay left waiting false, so the main script's own waiting state
            // is restored here and its command keeps being executed.
            if (this.loopKind == 1) {
                this.waiting = savedWaiting;
            }
        }
        // Steps the current waiting command once; this does nothing if waiting is false.
        executeOp();
    }

    /**
     * Per-frame continuation of the current line's command, chosen by its opcode. Each case
     * decides when the command is done and calls advance; opcodes without a case here just keep
     * waiting.
     */
    private void executeOp() {
        if (!this.waiting) {
            return;
        }
        switch (this.script[this.pc][0]) {
            case 2: // '\002'
                // The dialog shown by stepScript stays up until messageOpen turns false; then the
                // speech bubble is hidden and the script moves on.
                if (!GameScreen.getInstance().messageOpen) {
                    GameScreen.getInstance().showBubble = false;
                    advance();
                }
                break;
            case 5: // '\005'
            case 46: // '.'
            case 98: // 'b'
                // Gain and loss prompts from opcodes 5, 46 and 98 hold the script until the
                // message closes.
                if (!GameScreen.getInstance().messageOpen) {
                    advance();
                }
                break;
            case 10: // '\n'
                // The step is recomputed each frame from the sprite's current position: the
                // remaining distance divided by the remaining frames, truncated toward zero. On
                // the last frame the divisor is 1, so that step covers whatever distance remains.
                this.registers[6] = -(this.assets.sprites[this.registers[1]].x - this.registers[2]) / this.registers[0];
                this.registers[7] = -(this.assets.sprites[this.registers[1]].y - this.registers[3]) / this.registers[0];
                this.assets.sprites[this.registers[1]].translate(this.registers[6], this.registers[7]);
                // registers[5] holds the line's follow-camera byte; 0 re-centres the camera on the
                // sprite after every step.
                if (this.registers[5] == 0) {
                    GameScreen.getInstance();
                    GameScreen.clampCamera(this.assets.sprites[this.registers[1]].x, this.assets.sprites[this.registers[1]].y);
                }
                this.registers[0]--;
                if (this.registers[0] <= 0) {
                    // registers[4] is the facing byte; -1 means no final facing change when the
                    // move ends.
                    if (this.registers[4] != -1) {
                        this.assets.sprites[this.registers[1]].face(4);
                    }
                    advance();
                }
                break;
            case 13: // '\r'
                // Ends on the face image's last frame rather than by counting. registers[0] is
                // zeroed so that a replayed row reads as finished, since advance does nothing
                // during replay.
                if (Assets.faceImage.isLastFrame()) {
                    GameScreen.getInstance().showBubble = false;
                    advance();
                    this.registers[0] = 0;
                }
                // Still runs on the frame that ends the effect, so the image moves one frame past
                // the check.
                Assets.faceImage.nextFrame();
                break;
            case 30: // '\036'
                // Waits until GameLoop reports no active effect, then switches the screen to state
                // 0 and rewinds pc to 0 without stepping.
                if (!GameLoop.getInstance().effectActive) {
                    GameScreen.getInstance().setState(0);
                    this.pc = 0;
                    clearWait();
                }
                break;
            case 31: { // '\037'
                // Pans the camera by a fixed per-frame step and then clamps it.
                GameScreen.camX += this.registers[1];
                GameScreen.camY += this.registers[2];
                int clampedX = GameScreen.camX < 0 ? 0 : GameScreen.camX;
                GameScreen.camX = clampedX;
                // The upper limit is mapPixelWidth - 240, floored at 0. For example, with
                // mapPixelWidth 200 the limit would be -40, so camX ends at 0.
                GameScreen.camX = clampedX > TileMap.getInstance().mapPixelWidth - 240 ? (TileMap.getInstance().mapPixelWidth - 240 > 0 ? TileMap.getInstance().mapPixelWidth - 240 : 0) : GameScreen.camX;
                int clampedY = GameScreen.camY < 0 ? 0 : GameScreen.camY;
                GameScreen.camY = clampedY;
                GameScreen.camY = clampedY > TileMap.getInstance().mapPixelHeight - 320 ? (TileMap.getInstance().mapPixelHeight - 320 > 0 ? TileMap.getInstance().mapPixelHeight - 320 : 0) : GameScreen.camY;
                this.registers[0]--;
                if (this.registers[0] <= 0) {
                    advance();
                }
                break;
            }
            case 32: // ' '
                assets.sprites[registers[1]].translate(registers[2], registers[3]);
                if (registers[5] == 0) {
                    GameScreen.getInstance();
                    GameScreen.clampCamera(assets.sprites[registers[1]].x, assets.sprites[registers[1]].y);
                }
                registers[0]--;
                if (registers[0] <= 0) {
                    if (registers[4] != -1) {
                        assets.sprites[registers[1]].face(4);
                    }
                    advance();
                }
                break;
            case 33: // '!'
                // When GameLoop shows no active effect, this sets effectActive and moves on.
                if (!GameLoop.getInstance().effectActive) {
                    GameLoop.getInstance().effectActive = true;
                    advance();
                }
                break;
            case 39: // '\''
                // Plain frame countdown set up by opcode 39.
                this.registers[0]--;
                if (this.registers[0] <= 0) {
                    advance();
                }
                break;
            case 41: // ')'
                // Glides the camera toward registers[1] and [2]. Ignoring clamping, camX 0 toward
                // target 10 over 4 frames steps 2, 2, 3, 3 and ends on exactly 10.
                this.registers[3] = (this.registers[1] - GameScreen.camX) / this.registers[0];
                this.registers[4] = (this.registers[2] - GameScreen.camY) / this.registers[0];
                GameScreen.camX += this.registers[3];
                GameScreen.camY += this.registers[4];
                GameScreen.camX = GameScreen.camX < 0 ? 0 : GameScreen.camX > TileMap.getInstance().mapPixelWidth - 240 ? (TileMap.getInstance().mapPixelWidth - 240 > 0 ? TileMap.getInstance().mapPixelWidth - 240 : 0) : GameScreen.camX;
                GameScreen.camY = GameScreen.camY < 0 ? 0 : GameScreen.camY > TileMap.getInstance().mapPixelHeight - 320 ? (TileMap.getInstance().mapPixelHeight - 320 > 0 ? TileMap.getInstance().mapPixelHeight - 320 : 0) : GameScreen.camY;
                this.registers[0]--;
                if (this.registers[0] <= 0) {
                    advance();
                }
                break;
            case 103: // 'g'
                // Only wait mode 1 counts down here. registers[1] is the duration and registers[2]
                // the mode, both set by spawnSprites.
                switch (this.registers[2]) {
                    case 1: // '\001'
                        this.registers[1]--;
                        if (this.registers[1] <= 0) {
                            cutsceneActive = false;
                            this.sprites = null;
                            advance();
                        }
                        break;
                }
                break;
            case 92: // '\\'
                // The wipe counter rises once per frame; on the frame it passes 80 the portrait is
                // cleared, the counter resets and the effect is set to -1.
                GameScreen.getInstance().wipeStep++;
                if (GameScreen.getInstance().wipeStep > 80) {
                    GameScreen.getInstance().showPortrait = false;
                    GameScreen.getInstance().wipeStep = 0;
                    GameScreen.getInstance().portrait = null;
                    GameScreen.getInstance().setEffect((byte) -1);
                    advance();
                }
                break;
            case 95: // '_'
                // This case has no advance; it only sets skipTimer to -450 when
                // GameLoop.releaseKey(768) returns true.
                if (GameLoop.releaseKey(768)) {
                    GameScreen.getInstance().skipTimer = -450;
                }
                break;
            case 62: // '>'
                // While autoAttack stays on, GameScreen updates it each frame. Once it is off, the
                // script advances and runFrame is called again, so the following lines run in this
                // same frame.
                if (GameScreen.getInstance().autoAttack) {
                    GameScreen.getInstance().updateAutoAttack();
                    break;
                }
                advance();
                runFrame();
                break;
            case 79: // 'O'
                // While no message is open, the save is tried and its result line is shown. Once a
                // message is open, releaseKey(16) closes it and the script moves on. A failed save
                // is tried again on the next frame.
                if (!GameScreen.getInstance().messageOpen) {
                    if (Assets.getInstance().save("xiaoyao_l1")) {
                        Battle.getInstance().showLine(5, "\u5B58\u6863\u6210\u529F!".toCharArray());
                    }
                } else if (GameLoop.releaseKey(16)) {
                    GameScreen.getInstance().messageOpen = false;
                    advance();
                }
                break;
            case 71: // 'G'
                // The choice menu is driven by Battle.act each frame; this case never advances,
                // and seekByType later jumps using the marker set by opcode 71.
                Battle.getInstance().act();
                if (GameScreen.getInstance().showBubble) {
                    Assets.faceImage.nextFrame();
                }
                break;
        }
    }

    /**
     * Starts the command on the current line. Instant commands call advance so the stepping loop
     * goes on; longer ones store their state in registers and call setWaiting so that executeOp
     * continues them.
     */
    private void stepScript() {
        switch (this.script[this.pc][0]) {
            case 4: // '\004'
                endScript();
                break;
            case 1: { // '\001'
                int targetX = RandomUtil.toShort(this.script[this.pc][1], this.script[this.pc][2]);
                int targetY = RandomUtil.toShort(this.script[this.pc][3], this.script[this.pc][4]);
                // Offsets the target by 120 and 160, half of the 240 and 320 limits used in the
                // clamping.
                GameScreen.camX = targetX - 120;
                GameScreen.camY = targetY - 160;
                // When mapPixelWidth - 240 is negative, this clamp leaves camX as it was. For
                // example, camX 30 on a 200-wide map stays 30. The opcode 31 and 41 clamps use 0
                // in that case.
                GameScreen.camX = ((GameScreen.camX < 0) ? 0 : ((GameScreen.camX > TileMap.getInstance().mapPixelWidth - 240) ? ((TileMap.getInstance().mapPixelWidth - 240 >= 0) ? (TileMap.getInstance().mapPixelWidth - 240) : GameScreen.camX) : GameScreen.camX));
                GameScreen.camY = ((GameScreen.camY < 0) ? 0 : ((GameScreen.camY > TileMap.getInstance().mapPixelHeight - 320) ? ((TileMap.getInstance().mapPixelHeight - 320 >= 0) ? (TileMap.getInstance().mapPixelHeight - 320) : GameScreen.camY) : GameScreen.camY));
                advance();
                break;
            }
            case 2: { // '\002'
                byte speaker = this.script[this.pc][1];
                // The index byte is masked to 0..255, so a dialog line can reach only the first
                // 256 strings.
                String text = this.stringTable[this.script[this.pc][2] & 0xFF];
                byte imageFlag = this.script[this.pc][3];
                byte effectId = this.script[this.pc][4];
                // An image flag of -1 keeps whatever Battle.image already holds.
                if (imageFlag != -1) {
                    if (speaker > 0) {
                        Battle.image = RandomUtil.loadImage(new StringBuffer().append("/u/").append(speaker).toString());
                    } else {
                        // Negative speakers index the built-in portraits: -1 gives slot 0 and -3
                        // gives slot 2.
                        Battle.image = Constants.portraits[-(speaker + 1)];
                    }
                }
                // With hudMode 0 an optional bubble effect starts and the text sits at base 45;
                // otherwise it sits at 55 with no effect.
                if (GameScreen.getInstance().hudMode == 0) {
                    if (effectId != -1) {
                        startEffect(speaker, effectId);
                    }
                    Battle.getInstance().setBaseY(45);
                } else {
                    Battle.getInstance().setBaseY(55);
                }
                Battle.getInstance().showLine(speaker, text.toCharArray());
                setWaiting();
                break;
            }
            case 9: { // '\t'
                byte spriteId = this.script[this.pc][1];
                byte direction = this.script[this.pc][2];
                byte followCamera = this.script[this.pc][3];
                // registers[0] is only scratch here for the sprite index, since this command
                // finishes at once.
                this.registers[0] = indexOfSprite(spriteId);
                this.assets.sprites[this.registers[0]].setDirection(direction);
                this.assets.sprites[this.registers[0]].setAnimation(direction);
                if (followCamera == 0) {
                    GameScreen.getInstance();
                    GameScreen.clampCamera(this.assets.sprites[this.registers[0]].x, this.assets.sprites[this.registers[0]].y);
                }
                this.assets.sprites[this.registers[0]].setActive(true);
                advance();
                break;
            }
            case 51: { // '3'
                // The row arrays persist until runFrame's replay finishes, so nested blocks opened
                // before then share the same 20 rows.
                if (this.savedParams == null) {
                    this.savedParams = new int[20][10];
                    this.savedOpcodes = new byte[20];
                }
                // run every command up to the block end, remembering those that keep waiting
                int line = this.pc + 1;
                // Needs an opcode 52 line further on; without one the scan runs past the end of
                // script.
                while (this.script[line][0] != 52) {
                    this.pc = line;
                    // pc is pointed at each inner line so the line reads its own operands. Any pc
                    // change it makes does not steer this loop, which walks the local line
                    // counter.
                    stepScript();
                    // A true waiting flag means the inner line asked for per-frame updates, so its
                    // opcode and all 10 registers are copied to the first free row. If all 20 rows
                    // are busy, the line is not recorded.
                    if (this.waiting) {
                        byte slot = 0;
                        while (slot < this.savedParams.length) {
                            if (this.savedParams[slot][0] == 0) {
                                this.savedOpcodes[slot] = this.script[this.pc][0];
                                for (byte reg = 0; reg < 10; reg++) {
                                    this.savedParams[slot][reg] = this.registers[reg];
                                }

                                break;
                            }
                            slot++;
                        }
                    }
                    line++;
                }
                // Searches downward for the highest occupied row to set the replay bound.
                byte last = (byte) (this.savedParams.length - 1);
                while (last >= 0) {
                    if (this.savedParams[last][0] != 0) {
                        this.blockEnd = last + 1;
                        break;
                    }
                    last--;
                }
                // Steps back to the line before the opcode 52 line so that advance lands pc on it
                // with stepping on; the next stepScript call then handles opcode 52.
                line--;
                this.pc = line;
                advance();
                break;
            }
            case 52: // '4'
                // Arms the replay in runFrame. pc moves past this line directly, so GameScreen is
                // not set to state 6 here.
                this.loopKind = this.script[this.pc][1];
                this.resumePending = true;
                this.pc++;
                switch (this.loopKind) {
                    case 0: // '\0'
                        this.stepping = false;
                        break;

                    case 1: // '\001'
                        this.stepping = true;
                        break;
                }
                break;
            case 10: { // '\n'
                // Line layout: [1] sprite id, [2..3] target x, [4..5] target y, [6] facing, [7]
                // frame count, [8] follow-camera byte.
                byte spriteId = this.script[this.pc][1];
                int targetX = RandomUtil.toShort(this.script[this.pc][2], this.script[this.pc][3]);
                int targetY = RandomUtil.toShort(this.script[this.pc][4], this.script[this.pc][5]);
                byte facing = this.script[this.pc][6];
                byte steps = this.script[this.pc][7];
                byte followCamera = this.script[this.pc][8];
                int spriteIndex = indexOfSprite(spriteId);
                // The sprite index is also stored in registers[1] inside the expression, because
                // executeOp moves the sprite by that register.
                this.assets.sprites[this.registers[1] = spriteIndex].setActive(true);
                // A frame count of 0 places the sprite on the target at once; otherwise the
                // target, facing, count and camera flag are stored for executeOp case 10.
                if (steps == 0) {
                    this.assets.sprites[spriteIndex].setLocation(targetX, targetY);
                    if (facing != -1) {
                        this.assets.sprites[spriteIndex].setFrameDirection(4, facing);
                    }
                    this.assets.sprites[spriteIndex].frame = 0;
                    if (followCamera == 0) {
                        GameScreen.getInstance();
                        GameScreen.clampCamera(targetX, targetY);
                    }
                    advance();
                } else {
                    this.registers[2] = targetX;
                    this.registers[3] = targetY;
                    this.registers[4] = facing;
                    this.registers[0] = steps;
                    this.registers[5] = followCamera;
                    if (facing != -1) {
                        this.assets.sprites[this.registers[1]].setFrameDirection(5, facing);
                    }
                    this.assets.sprites[spriteIndex].frame = 0;
                    setWaiting();
                }
                break;
            }
            case 82: // 'R'
                // Byte 1 is the marker type, bytes 2..3 the gold threshold; see seekTypedEntry.
                seekTypedEntry(this.script[this.pc][1], this.script[this.pc][2], this.script[this.pc][3]);
                break;
            case 13: // '\r'
                startEffect(this.script[this.pc][1], this.script[this.pc][2]);
                break;
            case 17: { // '\021'
                byte memberId = this.script[this.pc][1];
                // After adding the member, the BattleScene slot of the last entry in partyIndices
                // is reset, and that member's sprite is shown.
                GameProgress.getInstance().addMember(memberId);
                BattleScene.getInstance();
                BattleScene.resetSlot(GameProgress.partyIndices[GameProgress.partyIndices.length - 1]);
                int spriteIndex = indexOfSprite(memberId);
                this.assets.sprites[spriteIndex].setActive(true);
                advance();
                break;
            }
            case 18: { // '\022'
                byte memberId = this.script[this.pc][1];
                byte keepPaused = this.script[this.pc][2];
                GameProgress.getInstance();
                GameProgress.removeMember(memberId);
                int spriteIndex = indexOfSprite(memberId);
                // The sprite stays active only when byte 2 is 0.
                this.assets.sprites[spriteIndex].setActive(keepPaused == 0);
                advance();
                break;
            }
            case 46: { // '.'
                byte kind = this.script[this.pc][1];
                // Kind 1 adds the two-byte amount to gold and kind 0 subtracts it. Other kinds
                // change nothing, but the line still waits.
                int amount = RandomUtil.toShort(this.script[this.pc][2], this.script[this.pc][3]);
                switch (kind) {
                    case 1: // '\001'
                        GameProgress.getInstance();
                        GameProgress.addGold(amount);
                        Battle.getInstance().showPrompt("\u83B7\u5F97\u91D1\u94B1:".toCharArray(), new StringBuffer().append("").append(amount).toString().toCharArray());
                        break;
                    case 0: // '\0'
                        GameProgress.getInstance();
                        GameProgress.addGold(-amount);
                        Battle.getInstance().showPrompt("\u5931\u53BB\u91D1\u94B1:".toCharArray(), new StringBuffer().append("").append(amount).toString().toCharArray());
                        break;
                }
                setWaiting();
                break;
            }
            case 39: { // '\''
                byte delay = this.script[this.pc][1];
                // Frame count for executeOp case 39, at most 127 because it is a signed byte.
                this.registers[0] = delay;
                setWaiting();
                break;
            }
            case 49: // '1'
                for (byte member = 0; member < GameProgress.partyIndices.length; member++) {
                    // Every party member gets the same two-byte position and the same direction
                    // from byte 5.
                    GameProgress.members[GameProgress.partyIndices[member]].setLocation(RandomUtil.toShort(this.script[this.pc][1], this.script[this.pc][2]), RandomUtil.toShort(this.script[this.pc][3], this.script[this.pc][4]));
                    GameProgress.members[GameProgress.partyIndices[member]].setDirection(this.script[this.pc][5]);
                }

                advance();
                break;
            case 30: { // '\036'
                // Line layout: [1] mode, [2] target map, [3] pair count n, n byte pairs from index
                // 4, then x, y and facing after them. With n = 1, x is bytes 6..7, y bytes 8..9
                // and facing byte 10.
                int[] dims = {
                        this.script[this.pc][3], 2
                };
                byte[][] pairs = new byte[dims[0]][dims[1]];
                for (int pair = 0; pair < this.script[this.pc][3]; pair++) {
                    pairs[pair][0] = this.script[this.pc][4 + (pair << 1)];
                    pairs[pair][1] = this.script[this.pc][5 + (pair << 1)];
                }

                // seekOrOpen matches bytes 4 and 5 of other opcode 30 lines, which is the first
                // pair, against activeSlot and its flag.
                seekOrOpen(this.script[this.pc][2], RandomUtil.toShort(this.script[this.pc][4 + (this.script[this.pc][3] << 1)], this.script[this.pc][5 + (this.script[this.pc][3] << 1)]), RandomUtil.toShort(this.script[this.pc][6 + (this.script[this.pc][3] << 1)], this.script[this.pc][7 + (this.script[this.pc][3] << 1)]), this.script[this.pc][8 + (this.script[this.pc][3] << 1)]);
                break;
            }
            case 71: { // 'G'
                // The selection resets to 1, and byte 3 becomes Battle.marker, which seekByType
                // matches later.
                Battle.getInstance().selected = 1;
                Battle.marker = this.script[this.pc][3];
                byte speaker = this.script[this.pc][1];
                // Byte 2 gives the choice count. Choice i takes its string index from bytes 4+2i
                // and 5+2i; this index is not masked like the dialog one.
                String[] choices = new String[this.script[this.pc][2]];
                for (int choice = 0; choice < choices.length; choice++) {
                    int index = RandomUtil.toShort(this.script[this.pc][4 + (choice << 1)], this.script[this.pc][5 + (choice << 1)]);
                    choices[choice] = this.stringTable[index];
                }

                byte kind;
                // Speaker -7 opens the menu as kind 2 with no bubble. Any other speaker starts
                // bubble animation 0 and uses its own value as the kind.
                switch (speaker) {
                    case -7: // '\371'
                        kind = 2;
                        break;

                    default:
                        startEffect(speaker, (byte) 0);
                        kind = speaker;
                        break;
                }
                Battle.getInstance().setBaseY(45);
                Battle.getInstance().open(kind, speaker, choices);
                setWaiting();
                break;
            }
            case 65: { // 'A'
                // Jumps when activeSlot is above the flag index in byte 2, when that flag is at
                // least the threshold in byte 3, or when the flag is negative. For example, index
                // 3, threshold 2 and flags[3] == 2 takes the jump.
                boolean jump = activeSlot > this.script[this.pc][2];
                if (Assets.flags[this.script[this.pc][2]] >= this.script[this.pc][3] || Assets.flags[this.script[this.pc][2]] <= -1) {
                    jump = true;
                }
                if (jump) {
                    // Searches forward from this line for an opcode 66 line with the same byte 1;
                    // advance then continues after it. If none is found, pc stays put and the
                    // script simply goes to the next line.
                    for (int line = this.pc; line < this.script.length; line++) {
                        if (this.script[line][0] == 66 && this.script[line][1] == this.script[this.pc][1]) {
                            this.pc = line;
                            break;
                        }
                    }
                }
                advance();
                break;
            }
            case 33: // '!'
                this.startTransition(this.script[this.pc][1]);
                break;
            case 73: { // 'I'
                // Resets the menu cursors, loads the shop entries for the current level with byte
                // 1 as the data type, and switches to screen state 5 while the script waits.
                Constants.getInstance().resetCursors();
                byte battleMode = this.script[this.pc][1];
                Constants.scrollTop = 0;
                Constants.cursorIndex = 0;
                Constants.getInstance().setDataSet(Assets.level);
                Constants.getInstance().setDataType(battleMode);
                Constants.getInstance().loadShopEntries();
                GameScreen.getInstance().setState(5);
                setWaiting();
                break;
            }
            case 90: // 'Z'
                BattleScene.battleState = this.script[this.pc][1];
                advance();
                break;
            case 79: // 'O'
                setWaiting();
                break;
            case 86: // 'V'
                seekPartySizeEntry();
                break;
            case 88: // 'X'
                GameScreen.getInstance().scrolling = true;
                // The text index is masked to 0..255 like the dialog one; the start x comes from
                // bytes 1..2 and the text y from bytes 3..4.
                GameScreen.getInstance().scrollText = this.stringTable[this.script[this.pc][5] & 0xFF];
                GameScreen.getInstance().scrollStartX = RandomUtil.toShort(this.script[this.pc][1], this.script[this.pc][2]);
                GameScreen.getInstance().textY = RandomUtil.toShort(this.script[this.pc][3], this.script[this.pc][4]);
                advance();
                break;
            case 89: // 'Y'
                GameScreen.getInstance().scrolling = false;
                GameScreen.getInstance().scrollX = 0;
                advance();
                break;
            case 81: // 'Q'
                restorePartyVitals();
                break;
            case 84: // 'T'
                if (this.script[this.pc][1] == 0) {
                    GameProgress.getInstance();
                    GameProgress.takeOff();
                } else {
                    GameProgress.getInstance();
                    GameProgress.landIfFlying();
                }
                advance();
                break;
            case 11: // '\013'
                pc = pc + script[pc][1];
                advance();
                break;
            case 87: // 'W'
                seekFlagEntry();
                break;
            case 91: // '['
                switch (this.script[this.pc][1]) {
                    case 1: // '\001'
                        // Skips straight on when sentCounts[0] is negative; otherwise it opens the
                        // purchase menu in screen state 7 and waits.
                        if (PurchaseMenu.sentCounts[0] < 0) {
                            advance();
                        } else {
                            PurchaseMenu.getInstance().start(PurchaseMenu.getInstance().flagOff, 2);
                            GameScreen.getInstance().setState(7);
                            setWaiting();
                        }
                        break;
                }
                break;
            case 83: // 'S'
                seekInventoryEntry(this.script[this.pc][1]);
                break;
            case 45: // '-'
                // Increments the flag without any upper bound check.
                Assets.flags[this.script[this.pc][1]]++;
                advance();
                break;
            case 96: // '`'
                addSlotValue(this.script[this.pc][1], this.script[this.pc][2]);
                advance();
                break;
            case 98: { // 'b'
                // Layout: [1] kind (1 for equipment, 0 for bag items), [2] item id, [3] count. The
                // prompt names the item and its count.
                byte kind = this.script[this.pc][1];
                byte itemId = this.script[this.pc][2];
                byte count = this.script[this.pc][3];
                switch (kind) {
                    case 1: // '\001'
                        GameProgress.getInstance().removeItem(itemId, count);
                        Battle.getInstance().showPrompt("\u5931\u53BB\u88C5\u5907:".toCharArray(), new StringBuffer().append(Assets.equipNames[itemId]).append("X").append(count).toString().toCharArray());
                        break;
                    case 0: // '\0'
                        GameProgress.getInstance().removeBagItem(itemId, count);
                        Battle.getInstance().showPrompt("\u5931\u53BB\u7269\u54C1:".toCharArray(), new StringBuffer().append(Assets.bagItemNames[itemId]).append("X").append(count).toString().toCharArray());
                        break;
                }
                setWaiting();
                break;
            }
            case 5: { // '\005'
                byte kind = this.script[this.pc][1];
                byte itemId = this.script[this.pc][2];
                byte count = this.script[this.pc][3];
                // Same layout as opcode 98, but it adds items instead of removing them.
                switch (kind) {
                    case 1: // '\001'
                        GameProgress.getInstance().addItem(itemId, count);
                        Battle.getInstance().showPrompt("\u83B7\u5F97\u88C5\u5907:".toCharArray(), new StringBuffer().append(Assets.equipNames[itemId]).append("X").append(count).toString().toCharArray());
                        break;

                    case 0: // '\0'
                        GameProgress.getInstance().addBagItem(itemId, count);
                        Battle.getInstance().showPrompt("\u83B7\u5F97\u7269\u54C1:".toCharArray(), new StringBuffer().append(Assets.bagItemNames[itemId]).append("X").append(count).toString().toCharArray());
                        break;
                }
                setWaiting();
                break;
            }
            case 78: { // 'N'
                byte spriteId = this.script[this.pc][1];
                byte state = this.script[this.pc][2];
                // Finds only sprites of type 2. State 0 pauses the sprite and any other value
                // resumes it.
                this.registers[0] = indexOfSpriteKind(spriteId);
                if (state == 0) {
                    this.assets.sprites[this.registers[0]].paused = true;
                } else {
                    this.assets.sprites[this.registers[0]].paused = false;
                }
                advance();
                break;
            }
            case 63: // '?'
                // Affects only sprites with chaser set, which are cast to ChaserEnemy. Turning them
                // back on also resets moveState.
                for (short index = 0; index < this.assets.sprites.length; index++) {
                    if (!this.assets.sprites[index].chaser) {
                        continue;
                    }
                    if (this.script[this.pc][1] == 0) {
                        ((ChaserEnemy) this.assets.sprites[index]).disabled = true;
                        this.assets.sprites[index].paused = true;
                    } else {
                        ((ChaserEnemy) this.assets.sprites[index]).disabled = false;
                        this.assets.sprites[index].paused = false;
                        ((ChaserEnemy) this.assets.sprites[index]).moveState = 0;
                    }
                }

                advance();
                break;
            case 94: // '^'
                seekBranch(this.script[this.pc][1]);
                break;
            case 95: // '_'
                // Stops the music, loads the start background and picks the scrolling text and
                // skip limit by variant 1, 2 or 3. Any other variant keeps the previous text.
                Music.requestStop();
                Music.changeTrack(0);
                GameScreen.getInstance().portrait = RandomUtil.loadImage("/u/start_Back");
                switch (this.script[this.pc][1]) {
                    case 1: // '\001'
                        GameScreen.getInstance().dialogChars = GameScreen.getInstance().prologueText.toCharArray();
                        GameScreen.getInstance().skipLimit = -295;
                        break;
                    case 2: // '\002'
                        GameScreen.getInstance().dialogChars = GameScreen.getInstance().endingText.toCharArray();
                        GameScreen.getInstance().skipLimit = -310;
                        break;
                    case 3: // '\003'
                        GameScreen.getInstance().dialogChars = GameScreen.getInstance().epilogueText.toCharArray();
                        GameScreen.getInstance().skipLimit = -275;
                        break;
                }
                GameScreen.getInstance().skipping = true;
                setWaiting();
                break;
            case 105: // 'i'
                // The type is stored in GameScreen.transitionType before branching. -1 turns
                // transitions off, 1 starts one and moves on, and 2 also resets the alpha to 0 and
                // waits.
                switch (GameScreen.transitionType = this.script[this.pc][1]) {
                    case -1: // '\377'
                        GameScreen.getInstance().transitioning = false;
                        advance();
                        break;

                    case 1: // '\001'
                        GameScreen.getInstance().transitioning = true;
                        GameScreen.getInstance().transitionColor = RandomUtil.toShort(this.script[this.pc][2], this.script[this.pc][3]);
                        GameScreen.getInstance().transitionSpeed = RandomUtil.toShort(this.script[this.pc][4], this.script[this.pc][5]);
                        advance();
                        break;

                    case 2: // '\002'
                        GameScreen.getInstance().transitionAlpha = 0;
                        GameScreen.getInstance().transitioning = true;
                        GameScreen.getInstance().transitionColor = RandomUtil.toShort(this.script[this.pc][2], this.script[this.pc][3]);
                        GameScreen.getInstance().transitionSpeed = RandomUtil.toShort(this.script[this.pc][4], this.script[this.pc][5]);
                        setWaiting();
                        break;
                }
                break;
            case 15: { // '\017'
                byte spriteId = this.script[this.pc][1];
                // Only pauses the sprite; nothing here resumes it.
                this.registers[0] = indexOfSprite(spriteId);
                this.assets.sprites[this.registers[0]].paused = true;
                advance();
                break;
            }
            case 36: { // '$'
                byte slot = this.script[this.pc][1];
                byte value = this.script[this.pc][2];
                // Also makes this flag index the active slot that opcode 65 and seekOrOpen compare
                // against.
                activeSlot = slot;
                Assets.flags[slot] = value;
                advance();
                break;
            }
            case 40: { // '('
                // Byte 1 is the member count and the ids follow from byte 2.
                byte[] party = new byte[this.script[this.pc][1]];
                for (byte member = 0; member < party.length; member++) {
                    party[member] = this.script[this.pc][2 + member];
                }

                GameProgress.getInstance();
                GameProgress.setParty(party);
                advance();
                break;
            }
            case 50: // '2'
                // Queues GameInfoScreen, stops the music and halts the script without waiting.
                GameLoop.getInstance().setPendingScreen(GameInfoScreen.getInstance());
                Music.requestStop();
                Music.changeTrack(0);
                clearWait();
                break;
            case 41: { // ')'
                int spriteIndex = indexOfSprite(this.script[this.pc][1]);
                // Both branches subtract 120 and 160 twice, so the camera target is the sprite
                // position minus (240, 320). A sprite at (400, 500) gives (160, 180).
                int originX = this.assets.sprites[spriteIndex].x - 120;
                int originY = this.assets.sprites[spriteIndex].y - 160;
                byte steps = this.script[this.pc][2];
                if (steps == 0) {
                    originX -= 120;
                    GameScreen.camX = originX;
                    originY -= 160;
                    GameScreen.camY = originY;
                    GameScreen.camX = GameScreen.camX < 0 ? 0 : GameScreen.camX > TileMap.getInstance().mapPixelWidth - 240 ? TileMap.getInstance().mapPixelWidth - 240 >= 0 ? TileMap.getInstance().mapPixelWidth - 240 : GameScreen.camX : GameScreen.camX;
                    GameScreen.camY = GameScreen.camY < 0 ? 0 : GameScreen.camY > TileMap.getInstance().mapPixelHeight - 320 ? TileMap.getInstance().mapPixelHeight - 320 >= 0 ? TileMap.getInstance().mapPixelHeight - 320 : GameScreen.camY : GameScreen.camY;
                    advance();
                } else {
                    originX -= 120;
                    this.registers[1] = originX;
                    originY -= 160;
                    this.registers[2] = originY;
                    this.registers[0] = steps;
                    setWaiting();
                }
                break;
            }
            case 31: { // '\037'
                // Fixed per-frame pan for executeOp case 31; byte 3 is the frame count.
                byte stepX = this.script[this.pc][1];
                byte stepY = this.script[this.pc][2];
                byte steps = this.script[this.pc][3];
                this.registers[1] = stepX;
                this.registers[2] = stepY;
                this.registers[0] = steps;
                setWaiting();
                break;
            }
            case 32: { // ' '
                byte spriteId = this.script[this.pc][1];
                byte stepX = this.script[this.pc][2];
                byte stepY = this.script[this.pc][3];
                byte facing = this.script[this.pc][4];
                byte steps = this.script[this.pc][5];
                byte followCamera = this.script[this.pc][6];
                // Relative move by a fixed step per frame; executeOp case 32 applies it and uses
                // the same registers as opcode 10.
                this.registers[1] = indexOfSprite(spriteId);
                this.registers[2] = stepX;
                this.registers[3] = stepY;
                this.registers[4] = facing;
                this.registers[0] = steps;
                this.registers[5] = followCamera;
                if (facing != -1) {
                    this.assets.sprites[this.registers[1]].setFrameDirection(5, facing);
                }
                this.assets.sprites[this.registers[1]].setActive(true);
                setWaiting();
                break;
            }
            case 70: // 'F'
                // Byte 1 of 1 clears the blackout and 0 sets it; other values leave it unchanged.
                switch (this.script[this.pc][1]) {
                    case 1: // '\001'
                        GameScreen.getInstance().blackout = false;
                        break;
                    case 0: // '\0'
                        GameScreen.getInstance().blackout = true;
                        break;
                }
                advance();
                break;
            case 42: // '*'
                // Bytes 2..3 and 4..5 are x and y; (0, 0) keeps the sprite's current position.
                placeSprite(this.script[this.pc][1], RandomUtil.toShort(this.script[this.pc][2], this.script[this.pc][3]), RandomUtil.toShort(this.script[this.pc][4], this.script[this.pc][5]), this.script[this.pc][6], this.script[this.pc][7]);
                break;
            case 92: { // '\\'
                byte imageId = this.script[this.pc][1];
                GameScreen.getInstance().showPortrait = true;
                // The image path is built from the id, for example "/u/insert2"; executeOp case 92
                // runs the wipe and clears it.
                GameScreen.getInstance().portrait = RandomUtil.loadImage(new StringBuffer().append("/u/insert").append(imageId).toString());
                setWaiting();
                break;
            }
            case 76: { // 'L'
                byte left = this.script[this.pc][1];
                byte top = this.script[this.pc][2];
                byte width = this.script[this.pc][3];
                byte height = this.script[this.pc][4];
                // Sets the battle viewport from four signed bytes, switches to screen state 3 and
                // halts the script.
                BattleScene.getInstance().setViewport(left, top, width, height);
                GameScreen.getInstance().setState(3);
                clearWait();
                break;
            }
            case 100: // 'd'
                advance();
                break;
            case 101: { // 'e'
                // Byte 1 is the entry count and byte 2 the formation type. Each entry takes its id
                // from byte 3 onward, with a second column of 0.
                BattleScene.formation = null;
                byte count = this.script[this.pc][1];
                BattleScene.formationType = this.script[this.pc][2];
                BattleScene.formation = new byte[count][2];
                for (int entry = 0; entry < count; entry++) {
                    BattleScene.formation[entry][0] = this.script[this.pc][entry + 3];
                    BattleScene.formation[entry][1] = 0;
                }
                advance();
                break;
            }
            case 60: // '<'
                // -1 ends the shake and puts the camera back at the saved base. 1 starts it and
                // moves on. 2 also sets shaking, keeps byte 2 in registers[3] and waits.
                this.registers[0] = this.script[this.pc][1];
                switch (this.registers[0]) {
                    case -1: // '\377'
                        GameScreen.shakeActive = false;
                        GameScreen.camX = GameScreen.shakeBaseX;
                        GameScreen.camY = GameScreen.shakeBaseY;
                        advance();
                        break;
                    case 1: // '\001'
                        GameScreen.shakeActive = true;
                        GameScreen.shakeBaseX = GameScreen.camX;
                        GameScreen.shakeBaseY = GameScreen.camY;
                        advance();
                        break;
                    case 2: // '\002'
                        GameScreen.shakeActive = true;
                        GameScreen.shaking = true;
                        GameScreen.shakeBaseX = GameScreen.camX;
                        GameScreen.shakeBaseY = GameScreen.camY;
                        this.registers[3] = this.script[this.pc][2];
                        setWaiting();
                        break;
                }
                break;
            case 62: // '>'
                // executeOp case 62 keeps the line alive until auto-attack turns off.
                GameScreen.getInstance().enableAutoAttack();
                setWaiting();
                break;
            case 58: { // ':'
                byte effect = this.script[this.pc][1];
                GameScreen.getInstance().setEffect(effect);
                advance();
                break;
            }
            case 97: // 'a'
                for (byte member = 0; member < GameProgress.partyIndices.length; member++) {
                    byte memberId = GameProgress.partyIndices[member];
                    // Members already at 99 are skipped. Others gain byte 1 levels, capped at 99
                    // (97 + 5 gives 99), then their stats are reloaded and HP and MP refilled from
                    // stats 4 and 3.
                    if (GameProgress.memberLevels[memberId] < 99) {
                        GameProgress.memberLevels[memberId] += this.script[this.pc][1];
                        if (GameProgress.memberLevels[memberId] >= 99) {
                            GameProgress.memberLevels[memberId] = 99;
                        }
                        GameProgress.getInstance();
                        GameProgress.loadMemberStats(memberId);
                        GameProgress.memberHp[memberId] = GameProgress.memberStats[memberId][4];
                        GameProgress.memberMp[memberId] = GameProgress.memberStats[memberId][3];
                    }
                }

                advance();
                break;
            case 77: { // 'M'
                byte track = this.script[this.pc][1];
                // Track -1 stops the player; any other value stops the current track and switches
                // to the new one.
                if (track != -1) {
                    Music.requestStop();
                    Music.changeTrack(track);
                } else {
                    Music.stopPlayer();
                }
                advance();
                break;
            }
            case 93: // ']'
                switch (this.script[this.pc][1]) {
                    case 0: // '\0'
                        GameLoop.getInstance().setPendingScreen(GameInfoScreen.getInstance());
                        break;
                }
                setWaiting();
                break;
            case 106: // 'j'
                BattleScene.getInstance().setPosition(this.script[this.pc][1], 1);
                setWaiting();
                break;
            case 103: { // 'g'
                // Layout: [1] sprite id, [2] animation, [3] count n, [4] wait mode, [5] duration,
                // then four bytes per position. Position 1 reads x from bytes 10..11 and y from
                // bytes 12..13. Mode -1 ends an earlier spawn instead.
                byte waitMode = this.script[this.pc][4];

                if (waitMode == -1) {
                    cutsceneActive = false;
                    this.sprites = null;
                    advance();
                } else {
                    byte spriteId = this.script[this.pc][1];
                    byte animation = this.script[this.pc][2];
                    int[] dims = {
                            this.script[this.pc][3], 2
                    };
                    short[][] positions = new short[dims[0]][dims[1]];
                    byte duration = this.script[this.pc][5];
                    for (short index = 0; index < positions.length; index++) {
                        positions[index][0] = (short) RandomUtil.toShort(this.script[this.pc][6 + (index << 2)], this.script[this.pc][7 + (index << 2)]);
                        positions[index][1] = (short) RandomUtil.toShort(this.script[this.pc][8 + (index << 2)], this.script[this.pc][9 + (index << 2)]);
                    }

                    spawnSprites(spriteId, animation, positions, duration, waitMode);
                }
                break;
            }
            case 108: // 'l'
                BattleScene.getInstance().battleMode = this.script[this.pc][1];
                advance();
                break;
            case 107: // 'k'
                BattleScene.getInstance().difficulty = this.script[this.pc][1];
                advance();
                break;
        }
    }

    /**
     * Shows the speech-bubble face image over a sprite and makes the script wait; opcodes 2, 13
     * and 71 use it.
     */
    private void startEffect(byte spriteId, byte animation) {
        Assets.loadFaceImage();
        // Twice the frame count of the chosen sequence; a 5-frame sequence gives 10.
        this.registers[0] = Assets.faceImage.frameSeq[animation].length << 1;
        this.registers[1] = indexOfSprite(spriteId);
        Assets.faceImage.state = 2;
        Assets.faceImage.setAnimation(animation);
        // The bubble sits 6 pixels left of and 45 above the sprite's position.
        Assets.faceImage.setLocation(this.assets.sprites[this.registers[1]].x - 6, this.assets.sprites[this.registers[1]].y - 45);
        GameScreen.getInstance().showBubble = true;
        setWaiting();
    }

    /**
     * Only branch 1 reads a counter, sentCounts[0]; any other branch uses 0. The jump target is
     * the first opcode 94 line with this branch whose byte 2 is 1 for a negative count and 0
     * otherwise.
     */
    private void seekBranch(byte branch) {
        byte count = 0;
        if (branch == 1) {
            count = PurchaseMenu.sentCounts[0];
        }
        boolean negative = count < 0;
        for (int i = 0; i < this.script.length; i++) {
            if (this.script[i][0] == 94 && this.script[i][1] == branch && this.script[i][2] == (negative ? 1 : 0)) {
                this.pc = i;
                advance();
                return;
            }
        }

        endScript();
    }

    private void seekFlagEntry() {
        // A negative sentCounts[6] selects the opcode 87 marker with byte 1 set to 1; otherwise it
        // selects 0.
        int flag = PurchaseMenu.sentCounts[6] < 0 ? 1 : 0;
        for (int i = 0; i < this.script.length; i++) {
            if (this.script[i][0] == 87 && this.script[i][1] == flag) {
                this.pc = i;
                advance();
                return;
            }
        }

        endScript();
    }

    private void seekInventoryEntry(byte itemId) {
        GameProgress.getInstance();
        // Selects the opcode 83 marker for this item whose byte 2 says 1 when the item is held and
        // 0 when it is not. On a match, one of the item is removed before the jump.
        boolean owned = GameProgress.hasBagItem(itemId);
        for (int i = 0; i < this.script.length; i++) {
            if (this.script[i][0] == 83 && this.script[i][1] == itemId && this.script[i][2] == (owned ? 1 : 0)) {
                GameProgress.getInstance().removeBagItem(itemId, 1);
                this.pc = i;
                advance();
                return;
            }
        }

        endScript();
    }

    private void seekPartySizeEntry() {
        // Jumps to the first opcode 86 marker whose byte 1 equals the party size, for example 3
        // for a three-member party.
        byte partySize = (byte) GameProgress.partyIndices.length;
        for (int i = 0; i < this.script.length; i++) {
            if (this.script[i][0] == 86 && this.script[i][1] == partySize) {
                this.pc = i;
                advance();
                return;
            }
        }

        endScript();
    }

    /**
     * Refills HP and MP of every party member from stats 4 and 3 after reloading them, then moves
     * on.
     */
    private void restorePartyVitals() {
        for (int i = 0; i < GameProgress.partyIndices.length; i++) {
            byte memberId = GameProgress.partyIndices[i];
            GameProgress.getInstance();
            GameProgress.loadMemberStats(memberId);
            GameProgress.memberHp[GameProgress.partyIndices[i]] = GameProgress.memberStats[memberId][4];
            GameProgress.memberMp[GameProgress.partyIndices[i]] = GameProgress.memberStats[memberId][3];
        }
        advance();
    }

    /**
     * Returns the screen to state 1 and halts the script. When hudMode is 1, it instead sets
     * BattleScene flags, switches to state 3 and resets hudMode to 0.
     */
    private void endScript() {
        GameScreen.getInstance().setState(1);
        clearWait();
        if (GameScreen.getInstance().hudMode == 1) {
            BattleScene.cutsceneActive = true;
            GameScreen.getInstance().setState(3);
            GameScreen.getInstance().hudMode = 0;
            BattleScene.resumePending = false;
        }
    }

    private void seekOrOpen(byte targetMap, int targetX, int targetY, byte targetFacing) {
        for (int k = 0; k < this.script.length; k++) {
            if (this.script[k][0] != 30 || this.script[k][1] != this.mode || Assets.flags[activeSlot] != this.script[k][5] || this.script[k][4] != activeSlot) {
                continue;
            }
            // On a match, a real target jumps there; target -1 ends the script.
            if (targetMap != -1) {
                this.pc = k;
                advance();
            } else {
                endScript();
            }
            return;
        }

        // With no match, target -1 simply moves on. Otherwise the start position, facing and stage
        // are stored and a transition with effect -1 starts while the script waits.
        if (targetMap == -1) {
            advance();
        } else {
            this.assets.startX = targetX;
            this.assets.startY = targetY;
            this.assets.startDirection = targetFacing;
            this.assets.stage = targetMap;
            GameScreen.getInstance().setEffect((byte) -1);
            startTransition(-1);
            setWaiting();
        }
    }

    /**
     * Starts a GameLoop effect and makes the script wait; executeOp case 33 moves on once the
     * effect is no longer active.
     */
    private void startTransition(int effect) {
        GameLoop.getInstance().startEffect(effect);
        setWaiting();
    }

    /**
     * Halts both stepping and per-frame updates, unless a replay is running.
     */
    private void clearWait() {
        if (!this.inNested) {
            this.stepping = false;
            this.waiting = false;
        }
    }

    /**
     * Hands the current line to executeOp on later frames, unless a replay is running.
     */
    private void setWaiting() {
        if (!this.inNested) {
            this.waiting = true;
            this.stepping = false;
        }
    }

    private void seekTypedEntry(byte type, byte high, byte low) {
        // The marker chosen is the first opcode 82 line of this type whose byte 4 is 1 when gold
        // has reached the threshold and 0 otherwise. For threshold 500 and gold 600, it looks for
        // byte 4 == 1.
        int threshold = RandomUtil.toShort(high, low);
        boolean reached = GameProgress.gold >= threshold;
        for (int j = 0; j < this.script.length; j++) {
            if (this.script[j][0] == 82 && this.script[j][1] == type && this.script[j][4] == (reached ? 1 : 0)) {
                this.pc = j;
                advance();
                return;
            }
        }

        endScript();
    }

    /**
     * Drops the per-stage data; loadStage must run again before the next frame steps.
     */
    public final void unload() {
        this.stringTable = null;
        this.script = null;
    }

    /**
     * Reads three sections in order: common strings, groups and extras. Each count is an unsigned
     * byte, so a section or group holds at most 255 strings. On an IOException the tables keep
     * what was assigned before the failure.
     */
    public static void loadStringTables() {
        try {
            DataInputStream stream = new DataInputStream(MIDPHelper.b("/s/".getClass(), "/s/n.hy"));
            int commonCount = stream.readUnsignedByte();
            commonStrings = new String[commonCount];
            for (int j = 0; j < commonCount; j++) {
                commonStrings[j] = stream.readUTF();
            }

            groupedStrings = new String[stream.readUnsignedByte()][];
            for (short group = 0; group < groupedStrings.length; group++) {
                int groupSize = stream.readUnsignedByte();
                groupedStrings[group] = new String[groupSize];
                for (int i = 0; i < groupSize; i++) {
                    groupedStrings[group][i] = stream.readUTF();
                }

            }

            int extraCount = stream.readUnsignedByte();
            extraStrings = new String[extraCount];
            for (int j = 0; j < extraCount; j++) {
                extraStrings[j] = stream.readUTF();
            }

            stream.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * Each call sets GameScreen to state 6, clears waiting, turns stepping on and moves pc one
     * line. It does nothing during replay.
     */
    public final void advance() {
        if (!this.inNested) {
            GameScreen.getInstance().setState(6);
            this.waiting = false;
            this.stepping = true;
            this.pc++;
        }
    }

    /**
     * Finds the first opcode 35 line with this label whose conditions all hold. Byte 2 is the
     * condition count and pair j is (flag index, value) at bytes 3+2j and 4+2j, so two conditions
     * use bytes 3..6. A line with no conditions always matches. With no match, nothing changes.
     */
    public final void seekLabel(byte label) {
        for (int i = 0; i < this.script.length; i++) {
            if (this.script[i][0] != 35 || this.script[i][1] != label) {
                continue;
            }
            boolean matches = true;
            for (int j = 0; j < this.script[i][2]; j++) {
                if (Assets.flags[this.script[i][3 + (j << 1)]] != this.script[i][4 + (j << 1)]) {
                    matches = false;
                    break;
                }
            }

            if (!matches) {
                continue;
            }
            // Landing happens only once a label matches, just before the jump.
            if (GameProgress.flying) {
                GameProgress.getInstance();
                GameProgress.landIfFlying();
            }
            this.pc = i;
            advance();
            return;
        }

    }

    /**
     * Uses the same condition layout as seekLabel but matches opcode 37 lines, does not land, and
     * ends the script when no line qualifies.
     */
    public final void seekGuard(byte label) {
        for (int i = 0; i < this.script.length; i++) {
            if (this.script[i][0] != 37 || this.script[i][1] != label) {
                continue;
            }
            boolean matches = true;
            for (int j = 0; j < this.script[i][2]; j++) {
                if (Assets.flags[this.script[i][3 + (j << 1)]] != this.script[i][4 + (j << 1)]) {
                    matches = false;
                    break;
                }
            }

            if (matches) {
                this.pc = i;
                advance();
                return;
            }
        }

        endScript();
    }

    /**
     * Matches opcode 72 lines on Battle.marker in byte 1 and the given type in byte 2, so the
     * answer to an opcode 71 menu picks the branch.
     */
    public final void seekByType(byte type) {
        boolean found = false;
        for (int i = 0; i < this.script.length; i++) {
            if (this.script[i][0] == 72 && this.script[i][1] == Battle.marker && this.script[i][2] == type) {
                this.pc = i;
                advance();
                found = true;
                break;
            }
        }

        if (!found) {
            endScript();
        }
    }

    /**
     * Each matching opcode 30 line resets pc to itself, so after the loop pc rests on the last
     * match. If there is no match, only the mode changes.
     */
    public final void setModeAndSeek(byte newMode) {
        this.mode = newMode;
        for (int i = 0; i < this.script.length; i++) {
            if (this.script[i][0] == 30 && this.script[i][1] == newMode) {
                this.pc = i - 1;
                advance();
            }
        }

    }

    /**
     * Opcode 34 lines keep the condition count in byte 1 and the pairs from byte 2. pc and the
     * flags are set directly rather than through advance, so state 6 is not set and the replay
     * guard is not checked.
     */
    public final void seekReset() {
        for (int i = 0; i < this.script.length; i++) {
            if (this.script[i][0] == 34) {
                boolean matches = true;
                for (int j = 0; j < this.script[i][1]; j++) {
                    if (Assets.flags[this.script[i][2 + (j << 1)]] != this.script[i][3 + (j << 1)]) {
                        matches = false;
                        break;
                    }
                }

                if (matches) {
                    this.pc = i;
                    this.waiting = false;
                    this.stepping = true;
                    this.pc++;
                    return;
                }
            }
        }

        endScript();
    }

    /**
     * The format is an int count followed by that many UTF strings. On an IOException the table
     * may be partly null or keep its previous contents.
     */
    private void loadStrings(String name) {
        try {
            DataInputStream stream = new DataInputStream(MIDPHelper.b(getClass(), new StringBuffer().append("/s/").append(name).append(".hy").toString()));
            int count = stream.readInt();
            this.stringTable = new String[count];
            for (int j = 0; j < count; j++) {
                this.stringTable[j] = stream.readUTF();
            }

            stream.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    private void loadScript(String name) {
        // pc is set to -1 before reading, so it points at no line until a seek method moves it.
        this.pc = -1;
        try {
            DataInputStream stream = new DataInputStream(MIDPHelper.b(getClass(), new StringBuffer().append("/s/").append(name).append(".hy").toString()));
            // The format is an int line count, then for each line an unsigned length byte followed
            // by that many bytes.
            int lineCount = stream.readInt();
            this.script = new byte[lineCount][];
            for (int k = 0; k < this.script.length; k++) {
                int length = stream.readUnsignedByte();
                this.script[k] = new byte[length];
                for (int i = 0; i < length; i++) {
                    this.script[k][i] = stream.readByte();
                }

            }

            stream.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * Only sprites with placeable set and state equal to the id qualify. If the last sprite is not
     * a match the method returns without advancing, which leaves the script on this line.
     */
    private void placeSprite(int spriteId, int x, int y, int animation, byte param) {
        int index = 0;
        Sprite sprite;
        while (true) {
            if (index >= Assets.getInstance().sprites.length) {
                sprite = null;
                break;
            }
            if (Assets.getInstance().sprites[index].placeable && Assets.getInstance().sprites[index].state == spriteId) {
                sprite = Assets.getInstance().sprites[index];
                break;
            }
            if (index == Assets.getInstance().sprites.length - 1) {
                return;
            }
            index = (byte) (index + 1);
        }
        sprite.setAnimation(animation);
        // The extra data is a 4-byte array of two zeros, the param byte and the id.
        sprite.parseExtra(new byte[]{
                0, 0, param, (byte) spriteId
        });
        // (0, 0) leaves the sprite's position untouched.
        if (x != 0 || y != 0) {
            sprite.setLocation(x, y);
        }
        advance();
    }

    /**
     * Creates one copy of a template sprite per position and starts the opcode 103 wait mode.
     */
    private void spawnSprites(byte spriteId, byte animation, short[][] positions, byte duration, byte waitMode) {
        this.registers[0] = indexOfSprite(spriteId);
        this.registers[1] = duration;
        this.registers[2] = waitMode;
        this.sprites = new Sprite[positions.length];
        for (int index = 0; index < this.sprites.length; index++) {
            this.sprites[index] = Sprite.create(this.assets.sprites[this.registers[0]]);
            // Positions are stored relative to the camera at spawn time: world (300, 200) with the
            // camera at (100, 50) gives (200, 150).
            this.sprites[index].setLocation(positions[index][0] - GameScreen.camX, positions[index][1] - GameScreen.camY);
            this.sprites[index].setAnimation(animation);
            this.sprites[index].setActive(true);
        }

        cutsceneActive = true;
        // Mode 1 waits for executeOp to count down the duration, and mode 2 moves on at once while
        // the copies stay.
        switch (this.registers[2]) {
            case 0: // '\0'
                return;

            case 1: // '\001'
                setWaiting();
                return;

            case 2: // '\002'
                advance();
                break;
        }
    }

    /**
     * Returns the first sprite whose state equals the id. With no match it returns 0, so commands
     * then act on the first sprite.
     */
    private int indexOfSprite(int id) {
        for (int j = 0; j < this.assets.sprites.length; j++) {
            if (this.assets.sprites[j].state == id) {
                return j;
            }
        }

        return 0;
    }

    /**
     * Like indexOfSprite but only for sprites of type 2, and also 0 when nothing matches.
     */
    private int indexOfSpriteKind(int id) {
        for (int j = 0; j < this.assets.sprites.length; j++) {
            if (this.assets.sprites[j].type == 2 && this.assets.sprites[j].state == id) {
                return j;
            }
        }

        return 0;
    }

    /**
     * True when any row of the table has its flag set to 1; false for an empty table.
     */
    public static boolean hasActiveSlot(int table) {
        boolean found = false;
        for (int j = 0; j < slotTable[table].length; j++) {
            if (slotTable[table][j][0] == 1) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Checks the value column of every row, including rows whose flag is 0.
     */
    public static boolean hasSlotValue(int table, int value) {
        boolean found = false;
        for (int k = 0; k < slotTable[table].length; k++) {
            if (slotTable[table][k][1] == value) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Copies the value column in row order; free rows contribute whatever value they hold.
     */
    public static byte[] slotValues(int table) {
        byte[] values = new byte[slotTable[table].length];
        for (int j = 0; j < slotTable[table].length; j++) {
            values[j] = slotTable[table][j][1];
        }

        return values;
    }

    /**
     * Fills the first slot whose flag is 0. lastTaken starts at -1 and is only set on slots that
     * were checked and found taken; when every slot is taken it ends at length - 1 (-1 for an
     * empty table), and the table grows by one entry holding the value.
     */
    public final void addSlotValue(byte table, byte value) {
        this.lastTaken = -1;
        for (int slot = 0; slot < slotTable[table].length; slot++) {
            if (slotTable[table][slot][0] == 0) {
                slotTable[table][slot][0] = 1;
                slotTable[table][slot][1] = value;
                return;
            }
            this.lastTaken = slot;
        }
        // every slot is taken: grow the table by one entry
        if (this.lastTaken == slotTable[table].length - 1) {
            byte[][] grown = new byte[slotTable[table].length + 1][2];
            // Copies both columns of every existing row into the larger array.
            for (int row = 0; row < grown.length - 1; row++) {
                for (byte column = 0; column < 2; column++) {
                    grown[row][column] = slotTable[table][row][column];
                }

            }

            // The new last row is marked used and holds the value.
            grown[slotTable[table].length] = (new byte[]{
                    1, value
            });
            slotTable[table] = grown;
        }
    }
}
