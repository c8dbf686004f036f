/**
 * 字体与字符宽高常量。
 */
public final class Fonts
{
    public static final javax.microedition.lcdui.Font font;
    public static final byte charWidth;
    public static final byte fontHeight;
    public static final byte halfFontHeight;
    
    static
    {
        javax.microedition.lcdui.Font.getDefaultFont();
        // Face 0, style 0 and size 8 are MIDP's FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        font = javax.microedition.lcdui.Font.getFont(0, 0, 8);
        // 预先创建其他字号的字体
        javax.microedition.lcdui.Font.getFont(0, 0, 0);
        javax.microedition.lcdui.Font.getFont(0, 0, 16);
        fontHeight = (byte)font.getHeight();
		// charWidth is the width of one full-width Chinese glyph in this font.
		charWidth = (byte)font.charWidth('我');
        // Halved by a right shift, so an odd height rounds down, e.g. 13 gives 6.
        halfFontHeight = (byte)(fontHeight >> 1);
    }
}
