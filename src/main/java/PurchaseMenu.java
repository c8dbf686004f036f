/*
 * Runs a shop in which each item is paid for by sending one or more text messages, and walks the
 * player from the item list through a charge notice, the send, failure or success, and the item
 * grant. start loads a list of item ids and an entry mode, and handleInput and render then act on
 * a byte state that only setState changes. setState fills in the data a screen needs before it
 * switches: the SMS number and text, the price notice and the item description. The number, the
 * text, the price per message and the message count per item come either from /config.hy through
 * loadConfig or from the device's reported SMSC. Per-item progress lives in the static sentCounts
 * array, which later screens also read to refuse items already bought or to rebuild the list.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.enhance.MIDPHelper;

/**
 * One lazily created instance, reached through getInstance. Much of its state is static, so the
 * item list, selection and SMS data are shared by every caller rather than kept per object.
 */
public final class PurchaseMenu {

    /**
     * Number of entries in itemList, copied by start; the list layout in render only sizes its box
     * for 3 or 4 entries.
     */
    private byte itemCount;
    /**
     * Item ids for the entries on screen. Each id indexes itemNames, sentCounts and requiredCounts
     * and selects the cases in every item switch. start replaces the whole array.
     */
    private static byte[] itemList;
    /**
     * Result of the most recent sendSms call; setState(5) clears it before a new send.
     */
    private boolean sendSucceeded;

    /**
     * Indexed by item id, not by position in itemList, so render looks names up through itemList.
     */
    private String[] itemNames = {"正版开通", "10000银两", "等级提升", "双倍经验", "三倍经验", "四倍经验", "空翼术", "极品装备", "全体复活"};

    /**
     * Position in itemList, not an item id; moving past either end wraps to the other.
     */
    private static byte selectedIndex;

    /**
     * Item id copied whenever setState refreshes the description; the success screen reads it to
     * choose between the equipment layout and the plain one.
     */
    private byte itemType;
    private static String itemDesc;
    /**
     * Character copy of itemDesc, passed to the scroll-text drawer on the equipment screens.
     */
    private static char[] itemDescChars;

    /**
     * Two lines shown on the already-bought screen for every item except 7, which builds its own
     * text naming the hero.
     */
    private String[] confirmMessages = {"该服务已开启", "无需重复购买"};

    /**
     * Set through setSubMode before an in-game entry. When item 1 is left or finished outside menu
     * mode, it picks which game screen gets control back (cases 1 to 4).
     */
    private byte subMode;
    /**
     * 1, 2 or 3, chosen from the SMSC match in setState(1). It decides the format of smsText.
     */
    private byte operatorType;

    /**
     * Character copy of infoMessage, refreshed at the end of every setState call once infoMessage
     * is non-null, and drawn by drawInfoPanel.
     */
    private static char[] infoChars;

    //0表示从菜单进入，其他值表示从游戏中进入
    private byte mode;

    //=============标记，开关类变量=============
    public byte[] flagOn = {(byte) 1};
    public byte[] flagOff = {(byte) 0};

    //=============计数类变量=============
    public static byte[] sentCounts = new byte[9]; //各物品已发短信数


    /**
     * Destination number handed to sendSms. It comes from the config when customSmsEnabled is set,
     * and otherwise from the SMSC branch in setState(1).
     */
    private static String smsAddress;
    /**
     * Message body sent with every message for the selected item. Outside custom mode it is
     * rebuilt on every entry to state 1.
     */
    private static String smsText;

    //=============int变量=============
    private static int unitPrice = 2;
    /**
     * Multiplier in the per-item message counts. The price check in setState(1) also reads it.
     */
    private static byte unitFactor = 1;
    /**
     * Messages needed per item id, first built as in applyProfileA: item 0 needs 2 and every other
     * id needs 1. setState(1) replaces the array unless customSmsEnabled is set, in which case
     * these values stay.
     */
    private static int[] requiredCounts = {2 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor};

    //=============字符类变量=============

    private static String smsPrefix = "test";

    /**
     * Hold the literal text "null" until loadConfig reads them; whether each one is empty decides
     * which option ids GameInfoScreen gets.
     */
    public static String extraCodeA = "null";
    public static String extraCodeB = "null";

    /**
     * Item list built by setCommand and fed back into start once a purchase in menu mode is
     * dismissed.
     */
    public static byte[] pendingCommand;

    //0=选择物品界面，1=物品信息界面(极品装备为选择人物界面)，2=已开通无需重复购买界面，3=购买成功界面，
    //4=发送失败界面，5=发送中，6=极品装备的信息界面
    private byte state;

    /**
     * Appended to every charge notice when non-null; only the custom-SMS part of the config sets
     * it.
     */
    private static String extraNote = null; //额外附加提示 
    //=============boolean变量=============
    private static boolean customSmsEnabled = false; //使用配置中的短信号码和内容

    public byte[] defaultSlot = new byte[]{8};

    //=============单例化===============
    private static PurchaseMenu instance;

    /**
     * Charge notice built in setState(1): either the price and message count, or the progress so
     * far.
     */
    private static String infoMessage;

    /**
     * These three stay null until setState(1) runs without custom SMS. They are spliced into the
     * charge notice.
     */
    private String providerName;//服务提供商
    private String serviceName;//服务名
    private String serviceHotline;//客服电话

    /**
     * Index into GameProgress.partyIndices for the equipment item (id 7). It wraps at both ends
     * and is reset to 0 each time item 7 is opened.
     */
    private byte selectedRecruit;

    /**
     * Vertical pixel offset of the info panel text. setState(1) resets it to 0, and drawInfoPanel
     * moves it by one each frame while Hud.offsetMode is 1 or 2.
     */
    public static short scrollOffset;
    public static short scrollBase;

    /**
     * Private, so getInstance is the only way to create the object.
     */
    private PurchaseMenu() {
        byte[] scratch = new byte[1];
        scratch[0] = (byte) 6;
    }

    /**
     * Reads the config stream in a fixed order: three UTF strings (SMS code, code A, code B), an
     * int background colour, a boolean splash flag, a byte unit price, then a boolean that, when
     * true, is followed by three more UTF strings. The reads must stay in this order to match the
     * file layout.
     */
    public static void loadConfig() {
        // Cleared first, so outside custom mode both stay empty until setState(1) fills them.
        smsAddress = "";
        smsText = "";
        DataInputStream dis = new DataInputStream(MIDPHelper.b(getInstance().getClass(), "/config.hy"));
        try {
            smsPrefix = dis.readUTF(); //短信指令中的代码
            extraCodeA = dis.readUTF();
            extraCodeB = dis.readUTF();
            // Code A being non-empty adds option id 8 and code B being non-empty adds option id 2.
            // With both set, the list has 8 entries; with both empty, it has 6.
            if (!(extraCodeA.equals("") || extraCodeB.equals(""))) {
                GameInfoScreen.getInstance().optionIds = new byte[]{0, 1, 3, 4, 5, 8, 2, 7}; //AB都不空
            } else if (!extraCodeA.equals("")) {
                GameInfoScreen.getInstance().optionIds = new byte[]{0, 1, 3, 4, 5, 8, 7}; //A不空
            } else if (!extraCodeB.equals("")) {
                GameInfoScreen.getInstance().optionIds = new byte[]{0, 1, 3, 4, 5, 2, 7}; //B不空
            } else {
                GameInfoScreen.getInstance().optionIds = new byte[]{0, 1, 3, 4, 5, 7}; //AB都空
            }
            SplashScreen.bgColor = dis.readInt();
            // The flag selects the splash path: stage 0 with the extra art, or stage 1 without it.
            if (dis.readBoolean()) {
                SplashScreen.needsExtraArt = true;
                SplashScreen.getInstance().setStage(0);
            } else {
                SplashScreen.needsExtraArt = false;
                SplashScreen.getInstance().setStage(1);
            }

            // Price per message from the config. Outside custom mode, the applyProfileA or
            // applyProfileB call in setState(1) overwrites it.
            unitPrice = dis.readByte(); //信息费单价

            // The assignment inside the test stores the flag. The custom number, text and note are
            // read only when it is true, so without them smsAddress and smsText stay empty here.
            if ((customSmsEnabled = dis.readBoolean()) == true) {
                smsAddress = dis.readUTF();
                //自訂號碼
                smsText = dis.readUTF(); //自訂短信内容
                extraNote = dis.readUTF(); //自訂額外敘述
            }

            // Only reached when every read succeeds. Any IOException ends loading silently: fields
            // read before it keep their new values and later ones keep their defaults.
            dis.close();

        } catch (IOException iOException) {
        }
    }

    /**
     * Profile A: 2 per message with factor 1. Item 0 therefore needs 2 messages (4 in total) and
     * every other item needs 1 (2 in total). The statics are set before the array is built because
     * the array reads unitFactor.
     */
    private static int[] applyProfileA() {
        unitPrice = 2;
        unitFactor = 1;
        return new int[]{2 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor};
    }

    /**
     * Profile B: 1 per message with factor 2, so every item needs 2 messages and costs 2 in total.
     * unitFactor is assigned before the array literal that reads it.
     */
    private static int[] applyProfileB() {

        unitPrice = 1;
        unitFactor = 2;

        return new int[]{1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor, 1 * unitFactor};
    }


    public static PurchaseMenu getInstance() {
        if (instance == null) {
            instance = new PurchaseMenu();
        }
        return instance;
    }

    /**
     * Builds the four-entry list 1, 2, the given id, 6. Four entries match the 4-entry layout in
     * render.
     */
    private static void setCommand(int commandId) {
        pendingCommand = new byte[]{1, 2, (byte) commandId, (byte) 6};
    }

    /**
     * The labelled block lets states 0, 3, 5 and every unlisted state (6 included) skip the
     * description refresh, while states 1 and 2 fall through to it. The steps after the block run
     * for every state. state is assigned last, so render and handleInput never see a new state
     * before its data exists.
     */
    private void setState(int targetState) {
        // 只有状态1和2会刷新物品说明
        describe:
        {
            switch (targetState) {
                case 0:
                    // Lets the game loop run again when the list reappears.
                    GameLoop.stopRequested = false;
                    break describe;
                case 1:
                    // Resets the Hud scroll fields and scrollOffset so the notice starts from its
                    // top line each time.
                    Hud.offsetMode = 0;
                    Hud.state = 0;
                    Hud.scrollStep = 0;
                    Hud.mode = 0;
                    scrollOffset = (short) 0;
                    scrollBase = (short) 0;
                    byte selected = itemList[selectedIndex];
                    // With custom SMS, the configured number and text are used as they are, and
                    // the provider fields, price and counts are not touched.
                    if (!customSmsEnabled) {
                        // An empty or missing SMSC property takes the profile A branch.
                        // "".equals(null) is false, so the null test that follows it catches a
                        // missing property before any indexOf call.
                        String smscStr = System.getProperty("wireless.messaging.sms.smsc");
                        String tmpPrefix;
                        if ("".equals(smscStr) || smscStr == null) {
                            smsAddress = "10660000";
                            operatorType = 1;
                            requiredCounts = applyProfileA();
                            providerName = "甲方供应商";
                            serviceName = "掌上娱乐";
                            serviceHotline = "010-00000000";
                            tmpPrefix = "A63 ";
                        } else if (smscStr.indexOf("1380077") >= 0 || smscStr.indexOf("1380027") >= 0 || smscStr.indexOf("1380071") >= 0 || smscStr.indexOf("1380072") >= 0 || smscStr.indexOf("1380079") >= 0 || smscStr.indexOf("1380070") >= 0 || smscStr.indexOf("1380097") >= 0 || smscStr.indexOf("1380095") >= 0 || smscStr.indexOf("1380053") >= 0 || smscStr.indexOf("1380054") >= 0 || smscStr.indexOf("1380063") >= 0 || smscStr.indexOf("1380029") >= 0 || smscStr.indexOf("1380091") >= 0 || smscStr.indexOf("1380028") >= 0 || smscStr.indexOf("1380081") >= 0 || smscStr.indexOf("1380082") >= 0 || smscStr.indexOf("1380083") >= 0 || smscStr.indexOf("1380022") >= 0 || smscStr.indexOf("1380099") >= 0 || smscStr.indexOf("1380090") >= 0 || smscStr.indexOf("1380087") >= 0 || smscStr.indexOf("1380088") >= 0 || smscStr.indexOf("1380069") >= 0 || smscStr.indexOf("1380025") >= 0 || smscStr.indexOf("1380051") >= 0 || smscStr.indexOf("1380052") >= 0 || smscStr.indexOf("13010") >= 0) {
                            // An SMSC that contains any of the listed substrings selects operator
                            // type 2 with profile B, so every item needs two messages at 1 each.
                            smsAddress = "10660001";
                            operatorType = 2;
                            requiredCounts = applyProfileB();
                            providerName = "乙方供应商";
                            serviceName = "短信互动";
                            serviceHotline = "4000000001";
                            tmpPrefix = "X866 ";
                        } else if (smscStr.indexOf("1380059") >= 0 || smscStr.indexOf("1380010") >= 0 || smscStr.indexOf("1380093") >= 0 || smscStr.indexOf("1380094") >= 0 || smscStr.indexOf("1380073") >= 0 || smscStr.indexOf("1380074") >= 0 || smscStr.indexOf("1380023") >= 0) {
                            // Another set of substrings selects type 3, also with profile B.
                            smsAddress = "10660000002";
                            operatorType = 3;
                            requiredCounts = applyProfileB();
                            providerName = "丙方供应商";
                            serviceName = "游戏风云榜";
                            serviceHotline = "4000000002";
                            tmpPrefix = "8888 ";
                        } else {
                            // An SMSC that matches no list gets the same settings as an empty one.
                            smsAddress = "10660000";
                            operatorType = 1;
                            requiredCounts = applyProfileA();
                            providerName = "甲方供应商";
                            serviceName = "掌上娱乐";
                            serviceHotline = "010-00000000";
                            tmpPrefix = "A63 ";
                        }
                        // Item code used only in the type 2 text. Item 7 and any id not listed
                        // fall to the default "02".
                        String tmpCode;
                        switch (selected) {
                            case 0:
                                tmpCode = "02";
                                break;
                            case 1:
                                tmpCode = "05";
                                break;
                            case 2:
                                tmpCode = "06";
                                break;
                            case 3:
                                tmpCode = "07";
                                break;
                            case 4:
                                tmpCode = "08";
                                break;
                            case 5:
                                tmpCode = "09";
                                break;
                            case 6:
                                tmpCode = "10";
                                break;
                            case 8:
                                tmpCode = "11";
                                break;
                            default:
                                tmpCode = "02";
                                break;
                        }
                        // Example with smsPrefix "test": type 1 gives "A63 test 01 28", type 2 for
                        // item 3 gives "X866 test 01 28 07 6", and type 3 gives "8888 test 28".
                        // Any other operatorType leaves smsText unchanged.
                        switch (operatorType) {
                            case 1:
                                smsText = new StringBuffer().append(tmpPrefix).append(smsPrefix).append(" 01 28").toString();
                                break;
                            case 2:
                                smsText = new StringBuffer().append(tmpPrefix).append(smsPrefix).append(" 01 28 ").append(tmpCode).append(" ").append("6").toString();
                                break;
                            case 3:
                                smsText = new StringBuffer().append(tmpPrefix).append(smsPrefix).append(" 28").toString();
                                break;
                        }
                    }
                    // A positive count means a purchase is only partly sent; the values 0 and -100
                    // take the else branch. Example under profile B with one message sent: the
                    // notice says 1 sent and 2 - 1 = 1 still needed.
                    if (sentCounts[itemList[selectedIndex]] > 0) {
                        infoMessage = new StringBuffer().append("你已成功发送 ").append(sentCounts[itemList[selectedIndex]]).append(" 条，还需发送 ").append(requiredCounts[itemList[selectedIndex]] - sentCounts[itemList[selectedIndex]]).append(" 条，您将选择使用由").append(providerName).append("提供的").append(serviceName).append("业务，信息费").append(unitPrice).append("元/条，(不含通信费)，继续点播开始享受服务，返回则不扣费。客服电话：").append(serviceHotline).toString();
                        if (extraNote != null) {
                            infoMessage = new StringBuffer().append(infoMessage).append(extraNote).toString();
                        }
                    } else {
                        // isFull is true for price 1. For price 2 or 3 it compares requiredCounts
                        // with price times factor, after multiplying the count by the price and
                        // dividing it back out. Profile A, item 0: 4 / 2 = 2, which is not below
                        // 2, so true. Item 1: 2 / 2 = 1, which is below 2, so false. Prices 0, 4
                        // or any other value leave it false.
                        boolean isFull = false;
                        switch (unitPrice) {
                            case 0:
                                break;
                            case 1:
                                isFull = true;
                                break;
                            case 2:
                            case 3:
                                int paidTotal = requiredCounts[itemList[selectedIndex]] * unitPrice;
                                int priceTotal = unitPrice * unitFactor;
                                if (paidTotal / unitPrice < priceTotal) {
                                    isFull = false;
                                } else {
                                    isFull = true;
                                }
                                break;
                            case 4:
                                break;
                        }
                        if (!isFull) {
                            infoMessage = new StringBuffer().append("资费").append(requiredCounts[itemList[selectedIndex]] * unitPrice).append("元，需发送").append(requiredCounts[itemList[selectedIndex]]).append("条扣费短信。").append(unitPrice).append("元/条，（不含通信费）请点击点播第1条。").append("您将选择使用由").append(providerName).append("提供的").append(serviceName).append("业务，信息费").append(unitPrice).append("元/条，(不含通信费)，继续点播开始享受服务，返回则不扣费。客服电话：").append(serviceHotline).toString();
                            if (extraNote != null) {
                                infoMessage = new StringBuffer().append(infoMessage).append(extraNote).toString();
                            }
                        } else {
                            infoMessage = new StringBuffer().append("资费").append(requiredCounts[itemList[selectedIndex]] * unitPrice).append("元，需发送").append(requiredCounts[itemList[selectedIndex]]).append("条扣费短信。").append(unitPrice).append("元/条，（不含通信费）请点击点播第1条。").append("您将选择使用由").append(providerName).append("提供的").append(serviceName).append("业务，信息费").append(unitPrice).append("元/条，(不含通信费)，继续点播开始享受服务，返回则不扣费。客服电话：").append(serviceHotline).toString();
                            if (extraNote != null) {
                                infoMessage = new StringBuffer().append(infoMessage).append(extraNote).toString();
                            }
                        }
                    }
                    break;
                // Does nothing here, but unlike the other cases it falls out of the switch into
                // the description refresh.
                case 2:
                    break;
                case 3:
                    // Success screen: resumes the loop, clears keyMask and restarts the current
                    // music track.
                    GameLoop.stopRequested = false;
                    GameLoop.keyMask = 0;
                    Music.setTrack(Music.trackId);
                    break describe;
                case 5:
                    // Entering the sending screen clears the last result, stops the music and asks
                    // the loop to stop. The send itself happens in handleInput while the state is
                    // 5.
                    sendSucceeded = false;
                    Music.requestStop();
                    GameLoop.stopRequested = true;
                    break describe;
                default:
                    break describe;
            }
            // Description refresh for states 1 and 2. Ids 0 to 8 each set a text; any other id
            // would keep the previous one.
            byte item = itemList[selectedIndex];
            itemType = (byte) item;
            switch (item) {
                case 0:
                    itemDesc = "开通正版游戏。";
                    break;
                case 1:
                    itemDesc = "获得10000金钱。";
                    break;
                case 2:
                    itemDesc = "当前队伍中全部角色提升5级，人物等级上限为99级。";
                    break;
                case 3:
                    itemDesc = "双倍经验，并送1000金钱，战斗胜利后获得双倍经验。";
                    break;
                case 4:
                    itemDesc = "三倍经验，并送2000金钱，战斗胜利后获得三倍经验。";
                    break;
                case 5:
                    itemDesc = "四倍经验，并送3000金钱，战斗胜利后获得四倍经验。";
                    break;
                case 6:
                    itemDesc = "可以飞越障碍加速行走，英雄飞行过程中不遇敌，并且按确定键(5键)可以空中杀敌获取金钱或经验，按9键(数字9)使用。";
                    break;
                case 7:
                    itemDesc = "极天神器,提高人物威力,让你所向披靡";
                    break;
                case 8:
                    itemDesc = "复活当前所有队员，当前所有人物提升一级。";
                    break;
            }
            itemDescChars = itemDesc.toCharArray();
        }
        if (itemDesc != null) {
            // Runs after every state change, not only 1 and 2. It re-wraps the current description
            // into GameInfoScreen's lines, which drawInfoPanel draws above the charge notice.
            GameInfoScreen.getInstance().wrapText(itemDesc, 236, 320, false);
        }
        if (infoMessage != null) {
            infoChars = infoMessage.toCharArray();
        }
        state = (byte) targetState;
    }

    /**
     * Fills the whole 240 by 320 screen with a panel, so each screen that calls it draws over the
     * previous frame.
     */
    private static void drawBackground(Graphics target) {
        Constants.getInstance().drawPanel(target, 0, 9206856, 0, 0, 240, 320);
    }

    /**
     * Draws the description lines, then the charge notice below them, both shifted by
     * scrollOffset, and then the buttons.
     */
    private void drawInfoPanel(Graphics target) {
        drawBackground(target);
        switch (Hud.offsetMode) {
            case 1:
                // Each frame moves the text by one pixel while offsetMode stays 1 (up) or 2
                // (down); any other value leaves it still.
                scrollOffset = (short) (scrollOffset - 1);
                break;
            case 2:
                scrollOffset = (short) (scrollOffset + 1);
                break;
            default:
                break;
        }
        if (infoChars != null) {
            // The clip keeps fontHeight + 4 pixels free at the bottom for the buttons.
            target.setClip(0, 2, 240, 320 - Fonts.fontHeight - 4);
            GameInfoScreen.getInstance().drawLines(target, 16777215 & 0xFFFFFF, 2, 2 + scrollOffset, 20);
            // The notice starts right below the wrapped description, at y = 2 + visibleLines *
            // fontHeight + scrollOffset. For example, 3 lines with a font height of 16 put it at
            // 50 plus the offset.
            Hud.drawScrollText(target, 2, 2 + (GameInfoScreen.getInstance().visibleLines * Fonts.fontHeight) + scrollOffset, infoChars, 0, infoChars.length, 235, 16777215 & 0xFFFFFF, 0);
            // The full screen clip is restored before the buttons are drawn, so they are not cut
            // off.
            target.setClip(0, 0, 0 + 240, 0 + 320);
        }
        Hud.drawPlayButtons(target, 2, 2, 0);
    }

    /**
     * Returns true only if the statements in the try block finish; any Exception they raise yields
     * false.
     */
    public static boolean probeSmsSupport() {
        boolean smsSupported = false;
        try {

            javax.wireless.messaging.MessageConnection connection = (javax.wireless.messaging.MessageConnection) null;
            ((javax.wireless.messaging.MessageConnection) connection).setMessageListener((javax.wireless.messaging.MessageListener) null);
            smsSupported = true;
        } catch (Exception Ex) {
            smsSupported = false;
        }
        return smsSupported;
    }

    /**
     * Sends one text message and reports whether every step, from opening the connection through
     * closing it, completed without an Exception. The local smsAddress shadows the static field,
     * which is left unchanged. The method is synchronized on the instance.
     */
    private synchronized boolean sendSms(String address, String message) {
        String smsAddress = new StringBuffer().append("sms://").append(address).toString();
        try{
            javax.wireless.messaging.MessageConnection connection = (javax.wireless.messaging.MessageConnection) javax.microedition.io.Connector.open(smsAddress);
            javax.wireless.messaging.TextMessage textMsg = (javax.wireless.messaging.TextMessage) connection.newMessage("text");
            // set the destination
            textMsg.setAddress(smsAddress);
            // fill in the payload
            textMsg.setPayloadText(message);
            // send the message
            connection.send(textMsg);
            connection.close();
            // Success is recorded only after send and close have both returned.
            sendSucceeded = true;
        } catch(Exception ex){
            sendSucceeded = false;
        }
        // A repaint is requested on both outcomes, before the caller acts on the result.
        GameLoop.getInstance().repaint();

        return sendSucceeded;
    }

    /**
     * Draws the current state: 0 is the list, 1 is the info or party picker, 2 is already bought,
     * 3 is success, 4 is failure, 5 is sending and 6 is the equipment notice.
     */
    public final void render(Graphics target) {
        switch (state) {
            case 0:
                Constants.getInstance().drawFooter(target, 0);
                int iconBoxHeight = 0;
                int iconHeight = 0;
                int boxWidth = 0;
                int numColors = 0;
                // Only lists of 3 or 4 entries get a box size. For any other count the box sizes
                // stay 0.
                switch (itemCount) {
                    case 3:
                        boxWidth = 150;
                        iconBoxHeight = 154;
                        iconHeight = 47;
                        numColors = 3;
                        break;
                    case 4:
                        boxWidth = 150;
                        iconBoxHeight = 126;
                        iconHeight = 28;
                        numColors = 4;
                        break;
                }
                Constants.getInstance().drawPanel(target, 3, 9010247, 45, 95, boxWidth, iconBoxHeight);
                Constants.getInstance().drawBoxList(target, 14139263 & 0xFFFFFF, 6970685, numColors, selectedIndex, 47, 96, boxWidth - 10, iconHeight);
                // Rows sit 30 pixels apart from y = 125, so entry 3 is drawn at 215. The selected
                // entry uses the highlight colour.
                for (int i3 = 0; i3 < itemCount; i3 = (byte) (i3 + 1)) {
                    int currentColor;
                    if (i3 == selectedIndex) {
                        currentColor = 5719091 & 0xFFFFFF;
                    } else {
                        currentColor = 16318386 & 0xFFFFFF;
                    }
                    Hud.drawText(target, itemNames[itemList[i3]], 120, 125 + (i3 * 30), 33, currentColor);
                }
                break;
            case 1:
                // For the equipment item, state 1 is a party picker rather than the charge notice.
                if ((itemList[selectedIndex] == 7)) {
                    drawBackground(target);
                    if (itemDescChars != null) {
                        Hud.drawScrollText(target, 120, 25, itemDescChars, 0, 3, 230, 16777215, 17);
                    }
                    Constants.getInstance().drawPanel(target, 0, 3548436 & 0xFFFFFF, 82, 145, 75, 72);
                    Constants.getInstance().drawBoxList(target, 7755858 & 0xFFFFFF, 10914680 & 0xFFFFFF, 3, selectedRecruit, 86, 150, 67, 20);
                    // One row per party member at y = 156 + 20 * i, with the member at
                    // selectedRecruit highlighted.
                    for (int i = 0; i < GameProgress.partyIndices.length; i++) {
                        int colorPair = i == selectedRecruit ? 16777215 : 5849662 & 0xFFFFFF;
                        Constants.getInstance().drawIconRow(target, colorPair, 1, GameProgress.partyIndices[i], 105, (i * 20) + 156);
                    }
                    target.setColor(16777215 & 0xFFFFFF);
                    target.drawString("选择要购买的人", 120, 240, 33);
                    Hud.drawConfirmButtons(target, 5, 5);
                } else {
                    drawInfoPanel(target);
                }
                break;
            case 2:
                drawBackground(target);
                if (itemDescChars != null) {
                    Hud.drawScrollText(target, 120, 5, itemDescChars, 0, 3, 230, 16777215, 17);
                }
                if ((itemList[selectedIndex] == 7)) {
                    // For item 7, the message names the hero at selectedRecruit through
                    // Assets.heroNames.
                    Hud.drawText(target, new StringBuffer().append("已购买过").append(Assets.heroNames[GameProgress.partyIndices[selectedRecruit]]).append("的装备").toString(), 120, 160 - Fonts.halfFontHeight + 20, 65, 16439945 & 0xFFFFFF);
                    Hud.drawText(target, "无需重复购买", 120, 160 - Fonts.halfFontHeight + 45, 65, 16439945 & 0xFFFFFF);
                } else {
                    // The two messages are drawn 25 pixels apart, centred around mid-screen.
                    for (int i = 0; i < confirmMessages.length; i++) {
                        Hud.drawText(target, confirmMessages[i], 120, (i * 25) + (160 - Fonts.halfFontHeight), 65, 16439945 & 0xFFFFFF);
                    }
                }
                int textX = 2;
                int textY = 314 - Fonts.fontHeight;
                Hud.drawText(target, "返回", textX, textY, 20, 65280 & 0xFFFFFF);
                break;
            case 3:
                drawBackground(target);
                // The success screen for item 7 adds a line saying the equipment went into the
                // bag, and moves the first line up to make room.
                if (itemType == 7) {
                    Hud.drawText(target, "购买成功!", 120, 130 - Fonts.halfFontHeight, 17, 16439945 & 0xFFFFFF);
                    Hud.drawText(target, "已放在装备背包里!", 120, 154 - Fonts.halfFontHeight, 17, 16439945 & 0xFFFFFF);
                    Hud.drawText(target, "请注意存盘", 120, 177 - Fonts.halfFontHeight, 17, 16711680 & 0xFFFFFF);
                } else {
                    Hud.drawText(target, "购买成功!", 120, 152 - Fonts.halfFontHeight, 17, 16439945 & 0xFFFFFF);
                    Hud.drawText(target, "请注意存盘", 120, 177 - Fonts.halfFontHeight, 17, 16711680 & 0xFFFFFF);
                }
                Hud.drawText(target, "返回", 5, 314 - Fonts.fontHeight, 20, 65280 & 0xFFFFFF);
                break;
            case 4:
                drawBackground(target);
                Hud.drawText(target, "发送失败", 120, 152 - Fonts.halfFontHeight, 17, 16439945 & 0xFFFFFF);
                Hud.drawText(target, "是否重新发送？", 120, 177 - Fonts.halfFontHeight, 17, 16711680 & 0xFFFFFF);
                Hud.drawConfirmButtons(target, 4, 4);
                break;
            // Only a label is drawn here; the blocking send runs from handleInput.
            case 5:
                drawBackground(target);
                Hud.drawText(target, "发送中...", 120, 152 - Fonts.halfFontHeight, 17, 16711680 & 0xFFFFFF);
                break;
            // The equipment charge notice reuses the info panel that other items show in state 1.
            case 6:
                drawInfoPanel(target);
                break;
        }
    }


    /**
     * Chooses which experience item the rebuilt list offers. If neither item 3 nor item 4 is
     * marked bought, it offers 3. If 3 is bought but 4 is not, it offers 4. If 4 is bought, it
     * offers 5 whatever the state of 3. Example: sentCounts[3] = -100 and sentCounts[4] = 0 give
     * the list 1, 2, 4, 6.
     */
    public final void updateSendState() {
        if (sentCounts[3] >= 0 && sentCounts[4] >= 0) {
            setCommand(3);
        } else if (sentCounts[3] < 0 && sentCounts[4] >= 0) {
            setCommand(4);
        } else {
            setCommand(5);
        }
    }

    /**
     * Called repeatedly. The keys are tested in an if-else chain, so at most one key action
     * happens per call. It returns false only on the back paths taken outside menu mode in states
     * 1 (item 7), 2 and 6, because isOverlay is only ever set in state 0; every other path returns
     * true. In state 5 it sends without waiting for a key.
     */
    public final boolean handleInput() {
        boolean isOverlay = false;
        switch (state) {
            case 0:
                boolean key = GameLoop.releaseKey(8);
                if(key){
                    // Moving back from index 0 in a 4-entry list wraps to 3.
                    selectedIndex = (byte) (--selectedIndex < 0 ? (byte) this.itemCount - 1 : selectedIndex);
                } else {
                    key = GameLoop.releaseKey(4);
                    if(key){
                        // Moving forward from index 3 in a 4-entry list wraps to 0.
                        selectedIndex = (byte) (++selectedIndex < this.itemCount ? selectedIndex : 0);
                    } else {
                        key = GameLoop.releaseKey(144);
                        if(key){
                            // The confirm key acts by item id. Ids 0 and 8 have no case here, so
                            // confirming them on the list does nothing.
                            switch (itemList[selectedIndex]) {
                                case 0:
                                    break;
                                case 1:
                                case 3:
                                case 4:
                                    setState(1);
                                    break;
                                case 2:
                                    // The level item opens only while some party member is below
                                    // 99; once all are at 99 it shows the already-bought screen.
                                    for (int i = 0; i < GameProgress.partyIndices.length; i++) {
                                        if (GameProgress.memberLevels[GameProgress.partyIndices[i]] < 99) {
                                            isOverlay = true;
                                            break;
                                        }
                                    }
                                    if (isOverlay == true) {
                                        setState(1);
                                        break;
                                    } else {
                                        setState(2); /* 全员99 */
                                        break;
                                    }

                                case 5:
                                    // -100 marks a one-time purchase that is already owned, so the
                                    // already-bought screen is shown instead of the charge notice.
                                    if (sentCounts[5] < 0) {
                                        setState(2);
                                        break;
                                    } else {
                                        setState(1);
                                        break;
                                    }

                                case 6:
                                    if (sentCounts[6] < 0) {
                                        setState(2);
                                        break;
                                    } else {
                                        setState(1);
                                        break;
                                    }

                                // setState(1) does not read selectedRecruit, so resetting it
                                // afterwards still starts the picker on the first member.
                                case 7:
                                    setState(1);
                                    selectedRecruit = 0;
                                    break;
                            }
                        } else {
                            key = GameLoop.releaseKey(256);
                            if(key){
                                // The back key leaves the shop for game screen state 1.
                                GameScreen.getInstance().setState(1);
                            }
                        }
                        
                    }
                }
                break;
            case 1:

                if ((itemList[selectedIndex] == 7)) {
                    key = GameLoop.releaseKey(256);
                    if(key){
                        // In menu mode, back returns to the list and restarts the music track.
                        if (mode == 0) {
                            Music.setTrack(Music.trackId);
                            setState(0);
                        } else {
                            return isOverlay;
                        }
                    } else {
                        key = GameLoop.releaseKey(8);
                        if(key){
                            // Wraps like the list cursor, across the length of partyIndices.
                            selectedRecruit = (byte) (--selectedRecruit < 0 ? (byte) (GameProgress.partyIndices.length - 1) : selectedRecruit);
                        } else {
                            key = GameLoop.releaseKey(4);
                            if(key){
                                 selectedRecruit = (byte) (++selectedRecruit <= GameProgress.partyIndices.length - 1 ? selectedRecruit : 0);
                            } else {

                                key = GameLoop.releaseKey(144);
                                if(key){
                                    // Party ids 0, 1 and 2 map to pool 0, 1 and 2 and to first
                                    // item ids 36, 39 and 42, which are the same ids granted on
                                    // purchase. Any other id keeps 0 and 0.
                                    int runePoolIndex = 0;
                                    int shardIndex = 0;
                                    switch (GameProgress.partyIndices[selectedRecruit]) {
                                        case 0:
                                            runePoolIndex = 0;
                                            shardIndex = 36;
                                            break;
                                        case 1:
                                            runePoolIndex = 1;
                                            shardIndex = 39;
                                            break;
                                        case 2:
                                            runePoolIndex = 2;
                                            shardIndex = 42;
                                            break;
                                    }
                                    //检查是否已有该装备
                                    if (GameProgress.hasEquip(runePoolIndex, shardIndex) || GameProgress.hasItem(shardIndex)) {
                                        setState(2); //已拥有该装备
                                    } else {
                                        setState(6); //显示购买信息
                                    }
                                }

                            }
                        }
                    }
                } else {
                    // For other items in state 1, key 128 starts sending and key 256 backs out.
                    key = GameLoop.releaseKey(128);
                    if(key){
                        setState(5);
                    } else {
                        key = GameLoop.releaseKey(256);
                        if(key){
                            if (mode == 0) {
                                setState(0);
                                Music.setTrack(Music.trackId);
                            } else {
                                // Outside menu mode, backing out returns control by item id. Item
                                // 0 queues GameInfoScreen and switches to track 0, item 1 returns
                                // by subMode, item 6 goes to game screen 1, and item 8 restarts
                                // the battle.
                                switch (itemList[selectedIndex]) {
                                    case 0:
                                        GameLoop.getInstance().setPendingScreen(GameInfoScreen.getInstance());
                                        Music.requestStop();
                                        Music.changeTrack(0);
                                        break;
                                    case 1:
                                        switch (subMode) {
                                            case 1:
                                                GameScreen.getInstance().setState(5);
                                                break;
                                            case 2:
                                                BattleScene.getInstance().setPhase((byte) 2);
                                                GameScreen.getInstance().setState(3);
                                                BattleScene.getInstance().setSelectedIndex(7);
                                                break;
                                            case 3:
                                                BattleScene.getInstance().setPhase((byte) 2);
                                                GameScreen.getInstance().setState(3);
                                                break;
                                            case 4:
                                                // These five Constants fields are saved before the
                                                // screen switch and written back after it, so
                                                // whatever GameScreen.setState(2) and setMode(1) put
                                                // in them is replaced by the values they held
                                                // before.
                                                byte savedViewMode = Constants.menuCursor;
                                                byte savedViewStep = Constants.memberIndex;
                                                short savedViewOffset = Constants.listRow;
                                                byte savedViewLayer = Constants.selected;
                                                byte savedViewFrame = Constants.subMode;

                                                GameScreen.getInstance().setState(2);
                                                Constants.getInstance().setMode(1);

                                                Constants.menuCursor = savedViewMode;
                                                Constants.memberIndex = savedViewStep;
                                                Constants.listRow = savedViewOffset;
                                                Constants.selected = savedViewLayer;
                                                Constants.subMode = savedViewFrame;
                                                break;
                                        }
                                        Music.setTrack(Music.trackId);
                                        break;
                                    case 6:
                                        GameScreen.getInstance().setState(1);
                                        setState(0);
                                        Music.setTrack(Music.trackId);
                                        break;
                                    case 8:
                                        BattleScene.getInstance().restart();
                                        break;
                                }
                                // Every id that goes through this path lets the game loop run
                                // again.
                                GameLoop.stopRequested = false;
                            }

                        }
                    }

                }
                break;
            case 2:

                key = GameLoop.releaseKey(400);
                if(key){
                    if (mode == 0) {
                        // For the equipment item, dismissing goes back to the party picker instead
                        // of the list.
                        if ((itemList[selectedIndex] == 7)) {
                            setState(1); //返回物品信息界面
                        } else {
                            setState(0); //返回选择物品界面
                            Music.setTrack(Music.trackId);
                        }
                    } else {
                        return isOverlay;
                    }
                }

                break;
            case 3:

                key = GameLoop.releaseKey(400);
                if(key){
                    if (mode == 0) {
                        // In menu mode, the list is rebuilt from pendingCommand and shown again.
                        // start already calls setState(0), so the call after it repeats that step,
                        // and keyMask is cleared last.
                        updateSendState();
                        start(pendingCommand, 0);
                        setState(0);
                        GameLoop.keyMask = 0;
                    } else {
                        // Outside menu mode, finishing hands off by item id: item 0 advances the
                        // script runner and item 8 returns to battle phase 2 with cycle reset to
                        // 0.
                        switch (itemList[selectedIndex]) {
                            case 0:
                                ScriptRunner.getInstance().advance();
                                break;
                            case 1:
                                switch (subMode) {
                                    case 1:
                                        GameScreen.getInstance().setState(5);
                                        break;
                                    case 2:
                                        BattleScene.getInstance().setPhase((byte) 2);
                                        GameScreen.getInstance().setState(3);
                                        BattleScene.getInstance().setSelectedIndex(7);
                                        break;
                                    case 3:
                                        BattleScene.getInstance().setPhase((byte) 2);
                                        GameScreen.getInstance().setState(3);
                                        break;
                                    case 4:
                                        byte savedViewMode = Constants.menuCursor;
                                        byte savedViewStep = Constants.memberIndex;
                                        short savedViewOffset = Constants.listRow;
                                        byte savedViewLayer = Constants.selected;
                                        byte savedViewFrame = Constants.subMode;

                                        GameScreen.getInstance().setState(2);
                                        Constants.getInstance().setMode(1);

                                        Constants.menuCursor = savedViewMode;
                                        Constants.memberIndex = savedViewStep;
                                        Constants.listRow = savedViewOffset;
                                        Constants.selected = savedViewLayer;
                                        Constants.subMode = savedViewFrame;
                                        break;
                                }
                                break;
                            case 6:
                                GameScreen.getInstance().setState(1);
                                setState(0);
                                break;
                            case 8:
                                GameScreen.getInstance().setState(3);
                                BattleScene.getInstance().setPhase((byte) 2);
                                BattleScene.getInstance().cycle = 0;
                                break;
                        }
                    }
                }
                break;
            case 4:

                // Key 128 retries the send with the same number and text, and key 256 abandons it
                // with the same hand-offs as backing out of state 1.
                key = GameLoop.releaseKey(128);
                if(key){
                    setState(5);
                } else {
                    key = GameLoop.releaseKey(256);
                    if(key){
                        if (mode == 0) {
                            setState(0);
                            Music.setTrack(Music.trackId);
                        } else {
                            switch (itemList[selectedIndex]) {
                                case 0:
                                    GameLoop.getInstance().setPendingScreen(GameInfoScreen.getInstance());
                                    Music.requestStop();
                                    Music.changeTrack(0);
                                    break;
                                case 1:
                                    switch (subMode) {
                                        case 1:
                                            GameScreen.getInstance().setState(5);
                                            Music.setTrack(Music.trackId);
                                            break;
                                        case 2:
                                            BattleScene.getInstance().setPhase((byte) 2);
                                            GameScreen.getInstance().setState(3);
                                            BattleScene.getInstance().setSelectedIndex(7);
                                            Music.setTrack(Music.trackId);
                                            break;
                                        case 3:
                                            BattleScene.getInstance().setPhase((byte) 2);
                                            GameScreen.getInstance().setState(3);
                                            Music.setTrack(Music.trackId);
                                            break;
                                        case 4:
                                            byte savedViewMode = Constants.menuCursor;
                                            byte savedViewStep = Constants.memberIndex;
                                            short savedViewOffset = Constants.listRow;
                                            byte savedViewLayer = Constants.selected;
                                            byte savedViewFrame = Constants.subMode;

                                            GameScreen.getInstance().setState(2);
                                            Constants.getInstance().setMode(1);

                                            Constants.menuCursor = savedViewMode;
                                            Constants.memberIndex = savedViewStep;
                                            Constants.listRow = savedViewOffset;
                                            Constants.selected = savedViewLayer;
                                            Constants.subMode = savedViewFrame;
                                            break;
                                    }
                                    Music.setTrack(Music.trackId);
                                    break;
                                case 6:
                                    GameScreen.getInstance().setState(1);
                                    setState(0);
                                    Music.setTrack(Music.trackId);
                                    break;
                                case 8:
                                    BattleScene.getInstance().restart();
                                    break;
                            }
                            GameLoop.stopRequested = false;
                        }
                    }
                }
                break;
            case 5:

                // The send blocks this call. sentCounts changes only when it reports success.
                if (sendSms(smsAddress, smsText) == true) {
                    //短信发送成功

                    sentCounts[itemList[selectedIndex]]++;
                    // Under profile B, item 1's first send gives 1, which is below 2, so state 1
                    // returns with a progress notice. The second send gives 2 and the item is
                    // granted.
                    if (sentCounts[itemList[selectedIndex]] < requiredCounts[itemList[selectedIndex]]) {
                        setState(1);
                    } else {

                        switch (itemList[selectedIndex]) {
                            case 0:
                                // One-time items are marked with -100, which later checks treat as
                                // owned.
                                sentCounts[0] = -100; //正版
                                break;
                            case 1:
                                //金钱
                                GameProgress.getInstance();
                                GameProgress.addGold(10000);
                                // Repeatable items are set back to 0 so the next purchase starts
                                // counting from zero.
                                sentCounts[1] = 0; //可二次购买
                                break;
                            case 2:
                                //人物升级
                                for (int i = 0; i < GameProgress.partyIndices.length; i++) {

                                    byte subject = GameProgress.partyIndices[i];
                                    // Level gain is capped at 99, so a member at 97 ends at 99
                                    // rather than 102.
                                    GameProgress.memberLevels[subject] += 5;
                                    //上限99
                                    if (GameProgress.memberLevels[subject] >= 99) {
                                        GameProgress.memberLevels[subject] = 99;
                                    }

                                    //达到等级要求的置为2
                                    for (byte sIndex = 1; sIndex < Assets.skillStates[subject].length; sIndex++) {
                                        // Skills from index 1 whose state is 0 change to 2 once
                                        // the new level reaches column 3 of that skill's data row.
                                        if (Assets.skillStates[subject][sIndex] == 0 && GameProgress.memberLevels[subject] >= Assets.skillData[Assets.memberSkills[subject][sIndex]][3]) {
                                            Assets.skillStates[subject][sIndex] = 2;
                                        }
                                    }

                                    BattleScene.getInstance();
                                    // Runs after each member's level change.
                                    BattleScene.resetSlot(subject);
                                }
                                sentCounts[2] = 0; //可二次购买


                                break;
                            case 3:
                                //金钱
                                GameProgress.getInstance();
                                GameProgress.addGold(1000);
                                sentCounts[3] = -100; //双倍经验
                                break;
                            case 4:
                                //金钱
                                GameProgress.getInstance();
                                GameProgress.addGold(2000);
                                sentCounts[4] = -100; //三倍经验
                                break;
                            case 5:
                                //金钱
                                GameProgress.getInstance();
                                GameProgress.addGold(3000);
                                sentCounts[5] = -100; //四倍经验
                                break;
                            case 6:
                                GameProgress.getInstance().setState(0);
                                sentCounts[6] = -100; //空翼
                                break;
                            case 7:
                                // Grants three consecutive item ids for the chosen member (36 to
                                // 38, 39 to 41 or 42 to 44), matching the ids the picker checks.
                                // Any other party id grants nothing.
                                switch (GameProgress.partyIndices[selectedRecruit]) {
                                    case 0:
                                        GameProgress.getInstance().addItem(36, 1);
                                        GameProgress.getInstance().addItem(37, 1);
                                        GameProgress.getInstance().addItem(38, 1);
                                        setState(3);
                                        break;
                                    case 1:
                                        GameProgress.getInstance().addItem(39, 1);
                                        GameProgress.getInstance().addItem(40, 1);
                                        GameProgress.getInstance().addItem(41, 1);
                                        setState(3);
                                        break;
                                    case 2:
                                        GameProgress.getInstance().addItem(42, 1);
                                        GameProgress.getInstance().addItem(43, 1);
                                        GameProgress.getInstance().addItem(44, 1);
                                        setState(3);
                                        break;
                                }
                                // Reset to 0 so equipment for another member can be bought later.
                                sentCounts[7] = 0; //可二次购买
                                break;
                            case 8:
                                //全体复活，整体升1级
                                sentCounts[8] = 0;
                                BattleScene.getInstance().reviveAndLevelUp();
                                break;
                        }

                        // Every completed purchase ends on the success screen.
                        setState(3);
                    }
                    // Runs after every successful send, whether partial or complete; failed sends
                    // skip it.
                    Assets.saveSettings();
                    Assets.flush();
                } else {
                    // A failed send leaves the count unchanged and shows the retry screen.
                    setState(4);
                }
                break;
            case 6:
                // On the equipment notice, key 128 sends, and in menu mode back returns to the
                // party picker.
                key = GameLoop.releaseKey(128);
                if(key){
                    setState(5);
                } else {
                    key = GameLoop.releaseKey(256);
                    if(key){
                        if (mode == 0) {
                            GameScreen.getInstance();
                            setState(1); //返回物品信息界面
                        } else {
                            return isOverlay;
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Must be set before an in-game entry, because the item 1 hand-offs read it.
     */
    public final void setSubMode(int subMode) {
        this.subMode = (byte) subMode;
    }

    /**
     * Resets the selection and stores the list and mode. Mode 0 opens the list; any other mode
     * goes straight to state 1 for the first entry, so that call reads itemList[0].
     */
    public final void start(byte[] itemList, int mode) {
        this.mode = (byte) mode;
        selectedIndex = 0;
        PurchaseMenu.itemList = itemList;
        itemCount = (byte) PurchaseMenu.itemList.length;
        switch (mode) {
            case 0:
                setState(0);
                break;
            default:
                setState(1);
                break;
        }
    }
}
