/**
 * 文本与UI绘制助手，所有方法都是静态的。
 */
public final class Hud
{
    /**
     * mode, state, offsetMode and scrollStep form one scroll state machine that drawScrollText
     * advances together with PurchaseMenu.scrollBase and scrollOffset; being static, they are
     * shared by every caller.
     */
    public static byte mode;
    public static byte state;
    public static byte offsetMode;
    public static short scrollStep;
    /**
     * Per style: glyph width in the digit strip image, glyph height, and horizontal advance
     * between digits; drawDigits picks the row by style, matching Assets.icons[style].
     */
    private static byte[][] digitSizes;
    
    static
    {
        digitSizes = new byte[][] { { 11, 14, 10 }, { 7, 8, 7 }, { 6, 7, 5 }, { 12, 16, 12 } };
    }
    
    /** 按最大宽度逐行绘制文本，返回下一个未绘制字符的位置；绘制到文本末尾时推进滚动状态 */
    public static int drawScrollText(final javax.microedition.lcdui.Graphics canvas, final int x, final int y, final char[] text, final int start, final int maxLines, final int maxWidth, final int color, final int anchor)
    {
        canvas.setColor(color);
        canvas.setFont(Fonts.font);
        final int length = text.length;
        int line = 0;
        int pos = start;
        nextLine:
        while (line < maxLines)
        {
            // Greedy wrap: count grows until charsWidth reaches maxWidth, then count - 1
            // characters are drawn; with 12-pixel characters and maxWidth 100, count 9 measures
            // 108, so 8 characters (96 pixels) go on the line.
            int count = 1;
            while (pos < length)
            {
                if (Fonts.font.charsWidth(text, pos, count) >= maxWidth)
                {
                    canvas.drawChars(text, pos, count - 1, x, y + Fonts.fontHeight * line, anchor);
                    pos += count - 1;
                    ++line;
                    continue nextLine;
                }
                if (pos + count < length)
                {
                    ++count;
                }
                else
                {
                    // Only a call that reaches the end of the text advances the scroll state, and
                    // it does so once per call.
                    switch (state)
                    {
                        case 0:
                        {
                            if ((line + 1) * Fonts.fontHeight + y <= 320 - Fonts.fontHeight - 4)
                            {
                                break;
                            }
                            switch (mode)
                            {
                                case 0:
                                {
                                    // scrollBase is pre-incremented, so from 0 it takes 26 calls
                                    // to pass 25 and move to state 1 with offsetMode 1.
                                    if (++PurchaseMenu.scrollBase > 25)
                                    {
                                        offsetMode = 1;
                                        state = 1;
                                        PurchaseMenu.scrollBase = 0;
                                        break;
                                    }
                                    break;
                                }
                                case 1:
                                {
                                    // Counts until scrollBase equals -scrollStep exactly, where
                                    // scrollStep was recorded from scrollOffset on leaving state
                                    // 1; mode 2 then waits another 26 calls before mode 0.
                                    if (++PurchaseMenu.scrollBase == -scrollStep)
                                    {
                                        PurchaseMenu.scrollBase = 0;
                                        mode = 2;
                                        break;
                                    }
                                    break;
                                }
                                case 2:
                                {
                                    offsetMode = 0;
                                    if (++PurchaseMenu.scrollBase > 25)
                                    {
                                        mode = 0;
                                        break;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 1:
                        {
                            // State 1 waits until the text fits above the limit again, then
                            // records scrollOffset in scrollStep for mode 1 to count toward.
                            if ((line + 1) * Fonts.fontHeight + y > 320 - Fonts.fontHeight - 4)
                            {
                                break;
                            }
                            offsetMode = 0;
                            PurchaseMenu.scrollBase = 0;
                            state = 2;
                            scrollStep = PurchaseMenu.scrollOffset;
                            break;
                        }
                        case 2:
                        {
                            // After 26 more calls, state 2 returns to state 0 with mode 1, so the
                            // next overflow counts toward -scrollStep instead of starting again at
                            // mode 0.
                            if (++PurchaseMenu.scrollBase > 25)
                            {
                                PurchaseMenu.scrollBase = 0;
                                offsetMode = 2;
                                state = 0;
                                mode = 1;
                            }
                            break;
                        }
                    }
                    canvas.drawChars(text, pos, count, x, y + Fonts.fontHeight * line, anchor);
                    pos += count;
                    break;
                }
            }
            // Reached once the text end is drawn or pos is already at length; only a full line
            // continues the outer loop, so the result is length or the start of the first undrawn
            // line.
            break;
        }
        return pos;
    }
    
    public static void drawConfirmButtons(final javax.microedition.lcdui.Graphics canvas, final int leftOffset, final int rightOffset)
    {
        // Anchor 20 is LEFT|TOP and 24 is RIGHT|TOP, so the labels sit 2 pixels in from each side;
        // 65280 is 0x00FF00 green, and each offset lifts its label above the bottom row.
        drawText(canvas, "是", 2, 320 - leftOffset - Fonts.fontHeight, 20, 65280);
        drawText(canvas, "否", 238, 320 - rightOffset - Fonts.fontHeight, 24, 65280);
    }
    
    public static void clearScreen(final javax.microedition.lcdui.Graphics canvas, final int color, final int x, final int y, final int width, final int height)
    {
        // Fills the full 240 × 320 screen with black; the colour and rectangle arguments are not
        // read.
        canvas.setColor(0);
        canvas.fillRect(0, 0, 240, 320);
    }
    
    public static void drawImageRegion(final javax.microedition.lcdui.Graphics canvas, final javax.microedition.lcdui.Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int destX, final int destY)
    {
        if (width > 0 && height > 0)
        {
            if (transform == 0)
            {
                // Clipping to the destination and shifting the whole image by the source offset
                // shows only the source region: srcX 20 at destX 100 draws the image at 80. The
                // clip is then widened to 1000 × 1000.
                canvas.setClip(destX, destY, width, height);
                canvas.drawImage(image, destX - srcX, destY - srcY, 0);
                canvas.setClip(0, 0, 1000, 1000);
            }
            else
            {
                // Non-zero transforms use drawRegion with the code translated by mapTransform.
                canvas.drawRegion(image, srcX, srcY, width, height, mapTransform(transform), destX, destY, 0);
            }
        }
    }
    
    public static void drawText(final javax.microedition.lcdui.Graphics canvas, final String text, final int x, final int y, final int anchor, final int color)
    {
        canvas.setColor(color);
        canvas.drawString(text, x, y, anchor);
    }
    
    public static void drawOutlinedText(final javax.microedition.lcdui.Graphics canvas, final String text, final int x, final int y, final int anchor, final int color, final int outlineColor)
    {
        canvas.setFont(Fonts.font);
        canvas.setColor(outlineColor);
        // x, y and anchor are not read: the text is always drawn at 120, 315 with anchor 65
        // (HCENTER|BOTTOM), first three times in outlineColor shifted one pixel right, down or
        // both, then in color on top.
        canvas.drawString(text, 120, 316, 65);
        canvas.drawString(text, 121, 315, 65);
        canvas.drawString(text, 121, 316, 65);
        canvas.setColor(color);
        canvas.drawString(text, 120, 315, 65);
    }
    
    private static final int mapTransform(final int transform)
    {
        int result;
        // Translates local codes to MIDP Sprite transform constants: 1 mirror, 2 mirror with 180°,
        // 3 180°, 4 90°, 5 mirror with 90°, 6 mirror with 270°, 7 270°; any other value means no
        // transform.
        switch (transform)
        {
            case 1:
            {
                result = 2;
                break;
            }
            case 2:
            {
                result = 1;
                break;
            }
            case 3:
            {
                result = 3;
                break;
            }
            case 4:
            {
                result = 5;
                break;
            }
            case 5:
            {
                result = 7;
                break;
            }
            case 6:
            {
                result = 4;
                break;
            }
            case 7:
            {
                result = 6;
                break;
            }
            default:
            {
                result = 0;
                break;
            }
        }
        return result;
    }
    
    public static void drawPlayButtons(final javax.microedition.lcdui.Graphics canvas, final int x, final int y, final int anchor)
    {
        // Same layout as drawConfirmButtons at a fixed 318 - fontHeight; the x, y and anchor
        // parameters are not read.
        drawText(canvas, "点播", 2, 318 - Fonts.fontHeight, 20, 65280);
        drawText(canvas, "返回", 238, 318 - Fonts.fontHeight, 24, 65280);
    }
    
    public static void drawDigits(final javax.microedition.lcdui.Graphics canvas, int value, int x, int y, final int style, final int anchor)
    {
        // First moves x to the right end of the number (by half the advance per digit for centred
        // anchors) and y to its top, since the digits are then drawn right to left from x; anchors
        // 10, 40 and any other value, such as 24, keep x as the right edge.
        switch (anchor)
        {
            case 0:
            case 20:
            {
                int rest = value;
                do
                {
                    x += Hud.digitSizes[style][2];
                    rest /= 10;
                }
                while (rest != 0);
                break;
            }
            case 6:
            {
                int rest = value;
                do
                {
                    x += Hud.digitSizes[style][2];
                    rest /= 10;
                }
                while (rest != 0);
                y -= (Hud.digitSizes[style][1] >> 1);
                break;
            }
            case 3:
            {
                int rest = value;
                do
                {
                    // Centring adds half the advance per digit: style 1 has advance 7, so 7 >> 1 =
                    // 3 per digit, and a three-digit number spans x - 12 to x + 9.
                    x += Hud.digitSizes[style][2] >> 1;
                    rest /= 10;
                }
                while (rest != 0);
                y -= (Hud.digitSizes[style][1] >> 1);
                break;
            }
            case 10:
            {
                y -= (Hud.digitSizes[style][1] >> 1);
                break;
            }
            case 36:
            {
                int rest = value;
                do
                {
                    x += Hud.digitSizes[style][2];
                    rest /= 10;
                }
                while (rest != 0);
                y -= Hud.digitSizes[style][1];
                break;
            }
            case 17:
            {
                int rest = value;
                do
                {
                    x += Hud.digitSizes[style][2] >> 1;
                    rest /= 10;
                }
                while (rest != 0);
                break;
            }
            case 40:
            {
                y -= Hud.digitSizes[style][1];
                break;
            }
            case 33:
            {
                int rest = value;
                do
                {
                    x += Hud.digitSizes[style][2] >> 1;
                    rest /= 10;
                }
                while (rest != 0);
                y -= Hud.digitSizes[style][1];
                break;
            }
            default:
            {
                break;
            }
        }
        do
        {
            // Least significant digit first: each step moves left by the advance, clips to one
            // glyph and shifts the strip by digit × glyph width; value 305, style 1, anchor 20 at
            // x 10 draws 5 at 24, 0 at 17 and 3 at 10. Value 0 still draws one 0.
            x -= Hud.digitSizes[style][2];
            canvas.setClip(x, y , Hud.digitSizes[style][0], Hud.digitSizes[style][1]);
            canvas.drawImage(Assets.icons[style], x - value % 10 * Hud.digitSizes[style][0], y, 4 | 0x10);
        }
        while ((value /= 10) != 0);
        // The clip is reset to the full screen afterwards.
        canvas.setClip(0, 0, 240, 320);
    }
    
	public static void drawImageTransformed(final javax.microedition.lcdui.Graphics canvas, final javax.microedition.lcdui.Image image, final int transform, final int x, final int y, final int anchor)
	{
		if (transform == 0)
		{
			canvas.drawImage(image, x, y, anchor);
		}
		else
		{
			// Non-zero transforms draw the whole image as a region so that the mapped code can
			// rotate or mirror it.
			canvas.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), mapTransform(transform), x, y, anchor);
		}
	}
    
	public static void fillRect(final javax.microedition.lcdui.Graphics canvas, final int color, final int x, final int y, final int width, final int height)
	{
		canvas.setColor(color);
		canvas.fillRect(x, y, width, height);
	}
}
