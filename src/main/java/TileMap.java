/*
 * Keeps a two-layer map of 16-pixel tiles in memory and renders it through a wrapping back buffer
 * sized for a 240x320 view plus a margin. loadMap reads the map file and both sheets, and creates
 * the buffer on the first load. scrollTo then either repaints the whole buffer through redrawAt or
 * draws only the newly exposed columns and rows, placing each map cell at its pixel position
 * modulo the buffer size. drawMap copies the visible window out of that buffer in up to four
 * pieces. mapId and the two sheet names must be set before loadMap, and loadMap must run before
 * any scroll or draw.
 */
import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    public int mapPixelWidth;
    public int mapPixelHeight;

    private int tileWidth = 16;
    private int tileHeight = 16;
    // two bytes per cell: background layer, then foreground layer
    private byte[] tileData;
    /**
     * One byte per cell in row-major order, read after tileData; getTileId returns these values,
     * which are separate from the drawn frames.
     */
    private byte[] tileIds;

    private int mapCols;
    /**
     * The decimal text of this byte names the map file, e.g. 3 loads /m/3.hy.
     */
    public byte mapId;

    /**
     * Back buffer size in pixels, always a whole number of tiles in each direction, set once in
     * loadMap.
     */
    int bufferHeight;
    int bufferWidth;

    private int viewWidth;
    private int viewHeight;
    private int bufferCols;
    private int bufferRows;
    private Image backImage;

    /**
     * Map pixel of the leftmost column and top row held in the buffer, always a multiple of the
     * tile size; each cell sits in the buffer at its map pixel modulo the buffer size.
     */
    private int bufferOriginX;
    private int bufferOriginY;

    Graphics buffer;
    Image sheetA;
    private Image sheetB;

    /**
     * Last view position asked for, in exact map pixels; drawMap reads the buffer starting from
     * here.
     */
    private int targetX;
    private int targetY;
    /**
     * The view may sit up to this many pixels right of or below the origin before new tiles are
     * drawn; 32 plus the 240 view width fits in the 272-wide buffer, so the view stays inside it.
     */
    private int scrollThresholdX;
    private int scrollMarginY;

    private int mapRows;
    private int sheetACols;
    private int sheetBCols;

    public String sheetNameA;
    public String sheetNameB;

    /**
     * Set at construction and after large jumps, so the next scrollTo repaints the whole buffer.
     */
    private boolean dirty;
    private static TileMap instance;

    private TileMap()
    {
        this.dirty = true;
    }

    /**
     * Cells outside the map are skipped, leaving whatever the buffer already held at that spot.
     * Layer 0 draws from sheetA and layer 1 from sheetB, and the whole byte goes to
     * RandomUtil.decodeFlags for the draw flags.
     */
    private void drawCell(final Graphics target, final int layer, final int row, final int col, final int x, final int y) {
        if (row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
            byte tileId;
            if (col < 0 || row < 0 || col >= this.mapCols || row >= this.mapRows) {
                tileId = 0;
            }
            else {
                switch (layer) {
                    case 0: {
                        tileId = this.tileData[(this.mapCols * row + col << 1) + 0];
                        break;
                    }
                    case 1: {
                        tileId = this.tileData[(this.mapCols * row + col << 1) + 1];
                        break;
                    }
                    default: {
                        tileId = 0;
                        break;
                    }
                }
            }
            // low 6 bits select the sheet frame; 63 marks an empty cell
            final byte index = (byte)(tileId & 0x3F);
            switch (layer) {
                case 0: {
                    if (index != 63) {
                        // Frames are laid out row by row in the sheet: with 8 columns, index 10
                        // reads from x 32, y 16.
                        Hud.drawImageRegion(target, this.sheetA, index % this.sheetACols * this.tileWidth, index / this.sheetACols * this.tileHeight, this.tileWidth, this.tileHeight, RandomUtil.decodeFlags(tileId), x, y);
                        break;
                    }
                    // An empty background cell is filled through Hud.fillRect so older tiles there
                    // are covered; an empty foreground cell draws nothing, letting the background
                    // show through.
                    Hud.fillRect(target, 0, x, y, this.tileWidth, this.tileHeight);
                    break;
                }
                case 1: {
                    if (index != 63) {
                        Hud.drawImageRegion(target, this.sheetB, index % this.sheetBCols * this.tileWidth, index / this.sheetBCols * this.tileHeight, this.tileWidth, this.tileHeight, RandomUtil.decodeFlags(tileId), x, y);
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Skips pieces with no width or height, which happens when the first quadrant already covers
     * the view, and clips the rest to the view size.
     */
    private void drawRegion(final Graphics canvas, final Image image, final int srcX, final int srcY, final int width, final int height, final int ignored, final int destX, final int destY) {
        if (width <= 0 || height <= 0) {
            return;
        }
        Hud.drawImageRegion(canvas, image, srcX, srcY, (width > this.viewWidth) ? this.viewWidth : width, (height > this.viewHeight) ? this.viewHeight : height, 0, destX, destY);
    }

    /**
     * Redraws every buffered row of one map column in buffer slot x. With offsetY 320 in a
     * 352-high buffer, rowsBeforeWrap is 2, so the first two rows go to y 320 and 336 and the
     * other twenty go to y 0 through 304.
     */
    private void drawColumn(final int col, final int startRow, final int rowsBeforeWrap, final int x, final int offsetY) {
        for (int i = 0; i < rowsBeforeWrap; ++i) {
            final int rowY = offsetY + this.tileHeight * i;
            this.drawCell(this.buffer, 0, startRow + i, col, x, rowY);
            this.drawCell(this.buffer, 1, startRow + i, col, x, rowY);
        }
        // rows past the buffer's bottom edge wrap around to its top
        for (int j = rowsBeforeWrap; j < this.bufferRows; ++j) {
            final int wrappedY = (j - rowsBeforeWrap) * this.tileHeight;
            this.drawCell(this.buffer, 0, startRow + j, col, x, wrappedY);
            this.drawCell(this.buffer, 1, startRow + j, col, x, wrappedY);
        }
    }

    /**
     * Row counterpart of drawColumn: it draws bufferCols cells of one map row, starting at buffer
     * x offsetX and wrapping to x 0.
     */
    private void drawRow(final int startCol, final int row, final int colsBeforeWrap, final int offsetX, final int y) {
        for (int i = 0; i < colsBeforeWrap; ++i) {
            final int colX = offsetX + this.tileWidth * i;
            this.drawCell(this.buffer, 0, row, startCol + i, colX, y);
            this.drawCell(this.buffer, 1, row, startCol + i, colX, y);
        }
        // columns past the buffer's right edge wrap around to its left
        for (int j = colsBeforeWrap; j < this.bufferCols; ++j) {
            final int wrappedX = (j - colsBeforeWrap) * this.tileWidth;
            this.drawCell(this.buffer, 0, row, startCol + j, wrappedX, y);
            this.drawCell(this.buffer, 1, row, startCol + j, wrappedX, y);
        }
    }

    public static TileMap getInstance() {
        if (TileMap.instance == null) {
            TileMap.instance = new TileMap();
        }
        return TileMap.instance;
    }

    private int getOriginCol() {
        return this.bufferOriginX / this.tileWidth;
    }

    private int getOriginRow() {
        return this.bufferOriginY / this.tileHeight;
    }

    /**
     * Buffer pixel where the origin column sits, e.g. originX 288 in a 272-wide buffer gives 16;
     * getRemainingCols then gives (272 - 16) / 16 = 16 slots before the right edge.
     */
    private int getOffsetX() {
        return this.bufferOriginX % this.bufferWidth;
    }

    private int getOffsetY() {
        return this.bufferOriginY % this.bufferHeight;
    }

    private int getRemainingCols() {
        return (this.bufferWidth - this.bufferOriginX % this.bufferWidth) / this.tileWidth;
    }

    private int getRemainingRows() {
        return (this.bufferHeight - this.bufferOriginY % this.bufferHeight) / this.tileHeight;
    }

    /**
     * Repaints the whole buffer for a view at the given map pixel, starting at the tile that
     * contains it. Each cell lands at its map pixel modulo the buffer size, the same place
     * incremental scrolling puts it, so later scrollTo calls can continue from here.
     */
    public final void redrawAt(final int targetX, final int targetY) {
        final int startRow = targetY / this.tileHeight;
        final int startCol = targetX / this.tileWidth;
        final int bufferRows = this.bufferRows;
        final int bufferCols = this.bufferCols;
        for (int endRow = startRow + bufferRows, i = startRow; i < endRow; ++i) {
            final int y = this.tileHeight * i % this.bufferHeight;
            for (int endCol = startCol + bufferCols, j = startCol; j < endCol; ++j) {
                final int x = this.tileWidth * j % this.bufferWidth;
                this.drawCell(this.buffer, 0, i, j, x, y);
                this.drawCell(this.buffer, 1, i, j, x, y);
            }
        }
        // The origin is snapped down to a tile boundary, e.g. targetX 37 gives 32, while targetX
        // keeps the exact pixel for drawMap.
        this.bufferOriginX = targetX / this.tileWidth * this.tileWidth;
        this.bufferOriginY = targetY / this.tileHeight * this.tileHeight;
        this.targetX = targetX;
        this.targetY = targetY;
    }



    /**
     * Horizontal and vertical moves are handled one after the other; after drawing rows for a
     * downward move the method returns, so the upward case is checked only when there was no
     * downward move.
     */
    public final void scrollTo(final int targetX, final int targetY) {
        // a jump larger than the buffer forces a full redraw
        if (Math.abs(targetX - this.targetX) * this.bufferHeight + Math.abs(targetY - this.targetY) * this.bufferWidth > this.bufferHeight * this.bufferWidth) {
            this.dirty = true;
        }
        if (this.dirty) {
            this.dirty = false;
            this.redrawAt(targetX, targetY);
            return;
        }
        this.targetX = targetX;
        this.targetY = targetY;
        if (targetX > this.bufferOriginX + this.scrollThresholdX) {
            while (this.targetX > this.bufferOriginX + this.scrollThresholdX) {
                // The column just past the buffer's right edge reuses the slot of the leftmost
                // column, since origin plus bufferWidth leaves the same remainder; the origin then
                // moves one tile right.
                this.drawColumn((this.bufferOriginX + this.bufferWidth) / this.tileWidth, this.getOriginRow(), this.getRemainingRows(), this.getOffsetX(), this.getOffsetY());
                this.bufferOriginX += this.tileWidth;
            }
        }
        else if (targetX < this.bufferOriginX) {
            do {
                // Going left, the origin moves first, so the new leftmost column is drawn into the
                // slot the rightmost one held.
                this.bufferOriginX -= this.tileWidth;
                this.drawColumn(this.getOriginCol(), this.getOriginRow(), this.getRemainingRows(), this.getOffsetX(), this.getOffsetY());
            } while (this.targetX < this.bufferOriginX);
        }
        if (targetY > this.bufferOriginY + this.scrollMarginY) {
            while (this.targetY > this.bufferOriginY + this.scrollMarginY) {
                // Same slot reuse as for columns, applied to the row just below the buffer's
                // bottom edge.
                this.drawRow(this.getOriginCol(), (this.bufferOriginY + this.bufferHeight) / this.tileHeight, this.getRemainingCols(), this.getOffsetX(), this.getOffsetY());
                this.bufferOriginY += this.tileHeight;
            }
            return;
        }
        if (targetY < this.bufferOriginY) {
            do {
                this.bufferOriginY -= this.tileHeight;
                this.drawRow(this.getOriginCol(), this.getOriginRow(), this.getRemainingCols(), this.getOffsetX(), this.getOffsetY());
            } while (this.bufferOriginY > this.targetY);
        }
    }

    public final void drawMap(final Graphics canvas, final int x, final int y) {
        // the back buffer wraps around, so it is blitted in four quadrants
        final int offsetX = this.targetX % this.bufferWidth;
        final int offsetY = this.targetY % this.bufferHeight;
        final int firstWidth = this.bufferWidth - offsetX;
        final int firstHeight = this.bufferHeight - offsetY;
        this.drawRegion(canvas, this.backImage, offsetX, offsetY, firstWidth, firstHeight, 0, 0, 0);
        this.drawRegion(canvas, this.backImage, 0, offsetY, this.viewWidth - firstWidth, firstHeight, 0, 0 + firstWidth, 0);
        this.drawRegion(canvas, this.backImage, offsetX, 0, firstWidth, this.viewHeight - firstHeight, 0, 0, 0 + firstHeight);
        this.drawRegion(canvas, this.backImage, 0, 0, this.viewWidth - firstWidth, this.viewHeight - firstHeight, 0, 0 + firstWidth, 0 + firstHeight);
    }

    /**
     * Returns -2 for any cell outside the map, so callers can tell map edges apart from stored
     * ids.
     */
    public final byte getTileId(final int col, final int row) {
        if (col >= 0 && row >= 0 && col < this.mapCols && row < this.mapRows) {
            return this.tileIds[this.mapCols * row + col];
        }
        return -2;
    }

    /**
     * Sheets are loaded first because their widths are needed below. The file holds a column count
     * and a row count as unsigned bytes, then two bytes per cell for tileData, then one byte per
     * cell for tileIds.
     */
    public final void loadMap() {
        this.loadSheets();
        final String mapIdText = String.valueOf(String.valueOf(this.mapId));
        final String basePath = "/m/".length() != 0 ? "/m/".concat(mapIdText) : new String("/m/");
        final String path = ".hy".length() != 0 ? basePath.concat(".hy") : new String(basePath);
        try {
            final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.b(this.getClass(), path));
            this.mapCols = (dataInputStream.readByte() & 0xFF);
            this.mapRows = (dataInputStream.readByte() & 0xFF);
            this.tileWidth = 16;
            this.tileHeight = 16;
            this.mapPixelWidth = this.tileWidth * this.mapCols;
            this.mapPixelHeight = this.tileHeight * this.mapRows;
            this.tileData = new byte[this.mapCols * this.mapRows << 1];
            this.tileIds = new byte[this.mapCols * this.mapRows];
            dataInputStream.readFully(this.tileData);
            dataInputStream.readFully(this.tileIds);
            dataInputStream.close();
        }
        catch (Exception ex) {}
        // Both sheet column counts divide by a literal 16, matching the fixed tile size.
        this.sheetACols = this.sheetA.getWidth() / 16;
        this.sheetBCols = this.sheetB.getWidth() / 16;
        // The back buffer is created only on the first load and reused for later maps. For a
        // 240x320 view it holds (240 + 8) / 16 + 2 = 17 columns and (320 + 8) / 16 + 2 = 22 rows,
        // which is 272 by 352 pixels.
        if (this.backImage == null) {
            this.viewWidth = 240;
            this.viewHeight = 320;
            this.bufferCols = (this.viewWidth + (this.tileWidth >> 1)) / this.tileWidth + 2;
            this.bufferRows = (this.viewHeight + (this.tileHeight >> 1)) / this.tileHeight + 2;
            this.bufferWidth = this.bufferCols * this.tileWidth;
            this.bufferHeight = this.bufferRows * this.tileHeight;
            this.scrollThresholdX = this.tileWidth * 2;
            this.scrollMarginY = this.tileHeight * 2;
            this.backImage = Image.createImage(this.bufferWidth, this.bufferHeight);
            this.buffer = this.backImage.getGraphics();
        }
    }

    /**
     * Loads both tile sheets from /m/ followed by sheetNameA and sheetNameB, so those fields must
     * be set first.
     */
    public final void loadSheets() {
        final String nameA = String.valueOf(String.valueOf(this.sheetNameA));
        final String pathA = "/m/".length() != 0 ? "/m/".concat(nameA) : new String("/m/");
        this.sheetA = RandomUtil.loadImage(pathA);
        final String nameB = String.valueOf(String.valueOf(this.sheetNameB));
        final String pathB = "/m/".length() != 0 ? "/m/".concat(nameB) : new String("/m/");
        this.sheetB = RandomUtil.loadImage(pathB);
    }
}
