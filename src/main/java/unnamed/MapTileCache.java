/*
 * Keeps an off-screen image holding the tiles of layer 0 of a TileMap around the view, so
 * scrolling only repaints the tiles that came into view. The buffer wraps around: tile (col,row)
 * always lands at pixel (col*tileW mod bufferWidth, row*tileH mod bufferHeight), and draw() cuts
 * the buffer into four pieces to undo that wrap on screen. The constructor reads the map size, and
 * createBuffer must run before update or draw because both use the buffer and its size. A caller
 * sets the view with setPosition, calls update to repaint what changed, then calls draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapTileCache {
   /**
    * Top-left pixel of the view in map coordinates; update and draw read it.
    */
   int mapX;
   int mapY;
   /**
    * View position at the previous update, used to work out the scroll direction; -1 before the
    * first update.
    */
   int lastX;
   int lastY;
   /**
    * Tile column and row of the view's top-left at the last repaint; both -1 make the next update
    * repaint everything.
    */
   int cacheX;
   int cacheY;
   Image buffer;
   int bufferWidth;
   int bufferHeight;
   int tilesX;
   int tilesY;
   Graphics bufferGraphics;
   int clipX;
   int clipY;
   int clipW;
   int clipH;
   TileMap tileSource;
   int tileW;
   int tileH;
   int mapWidth;
   int mapHeight;
   boolean enabled;

   /**
    * Rereads map and tile sizes from layer 0 and sets all positions to -1, so the next update
    * repaints the whole visible area.
    */
   public void refreshSize() {
      this.mapWidth = this.tileSource.getLayer(0).getColumns();
      this.mapHeight = this.tileSource.getLayer(0).getRows();
      this.tileW = this.tileSource.getLayer(0).getTileWidth();
      this.tileH = this.tileSource.getLayer(0).getTileHeight();
      this.cacheX = -1;
      this.cacheY = -1;
      this.lastX = -1;
      this.lastY = -1;
   }

   public MapTileCache(TileMap source) {
      this.tileSource = source;
      this.refreshSize();
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public void setPosition(int x, int y) {
      this.mapX = x;
      this.mapY = y;
   }

   public void setClip(int x, int y, int w, int h) {
      this.clipX = x;
      this.clipY = y;
      this.clipW = w;
      this.clipH = h;
   }

   /**
    * Sizes the buffer to whole tiles with one spare, plus one more for a partial tile. For
    * example, width 176 and tileW 16 gives 11+1 = 12 tiles (192 px), and width 180 gives 13.
    */
   public void createBuffer(int width, int height) {
      this.tilesX = width / this.tileW + 1;
      if (width % this.tileW != 0) {
         ++this.tilesX;
      }

      this.tilesY = height / this.tileH + 1;
      if (height % this.tileH != 0) {
         ++this.tilesY;
      }

      this.bufferWidth = this.tilesX * this.tileW;
      this.bufferHeight = this.tilesY * this.tileH;
      this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
      this.bufferGraphics = this.buffer.getGraphics();
   }

   /**
    * Compares the tile under the view's top-left with the cached one and repaints either only the
    * new strips or the whole buffer.
    */
   public void update() {
      int col = this.mapX / this.tileW;
      int row = this.mapY / this.tileH;
      int lastCol = this.lastX / this.tileW;
      int lastRow = this.lastY / this.tileH;
      // Still inside the same tile: nothing new is visible, so only the pixel position is
      // recorded.
      if (col == this.cacheX && row == this.cacheY) {
         this.lastX = this.mapX;
         this.lastY = this.mapY;
      } else {
         // An incremental repaint needs an earlier repaint and a move smaller than the buffer in
         // both directions; a bigger jump would overwrite tiles the strips rely on.
         if ((this.cacheX != -1 || this.cacheY != -1) && Math.abs(col - lastCol) < this.tilesX && Math.abs(row - lastRow) < this.tilesY) {
            // redraw only the column strip and row strip that scrolled into view
            int startCol = this.mapX >= this.lastX ? lastCol : col;
            int startRow = this.mapY >= this.lastY ? lastRow : row;
            // startCol and endCol are the smaller and larger of the old and new columns (startRow
            // and endRow likewise). For example, scrolling right from column 0 to 1 gives startCol
            // 0 and endCol 1.
            int endCol = col + lastCol - startCol;
            int endRow = row + lastRow - startRow;
            // Columns entering on the right sit tilesX beyond startCol, and those entering on the
            // left start at startCol. With tilesX 12, the scroll from 0 to 1 repaints column 12
            // only.
            int stripLeft = this.lastX < this.mapX ? startCol + this.tilesX : startCol;
            int stripRight = stripLeft - startCol + endCol;
            // When the column did not change, the strip would be empty, so one column on the side
            // the view moved towards is widened into it.
            if (stripLeft == stripRight) {
               if (this.mapX > this.lastX) {
                  --stripLeft;
               } else if (this.mapX < this.lastX) {
                  ++stripRight;
               }
            }

            // In each consistent case this is the new top row, so the column strip spans the
            // tilesY rows now in view.
            int stripTop = this.lastY <= this.mapY ? endRow : startRow;
            this.redrawRegion(stripLeft, stripTop, stripRight, stripTop + this.tilesY);
            // The row strip covers only the columns shared by the old and new view, because the
            // column strip already painted the rest. Scrolling right from 0 to 1 gives columns 1
            // to 11.
            int rowLeft = endCol;
            int rowRight = startCol + this.tilesX;
            // Moving down repaints the rows that enter at the bottom (tilesY below); moving up
            // repaints those from startRow to endRow at the top.
            int rowTop = this.lastY < this.mapY ? startRow + this.tilesY : startRow;
            int rowBottom = this.lastY < this.mapY ? endRow + this.tilesY : endRow;
            if (rowTop == rowBottom) {
               if (this.mapY > this.lastY) {
                  --rowTop;
               } else if (this.mapY < this.lastY) {
                  ++rowBottom;
               }
            }

            this.redrawRegion(rowLeft, rowTop, rowRight, rowBottom);
         } else {
            // First repaint, or a jump too large for strips: every tile the buffer can hold from
            // the new top-left is repainted.
            this.redrawRegion(col, row, col + this.tilesX, row + this.tilesY);
         }

         this.cacheX = col;
         this.cacheY = row;
         this.lastX = this.mapX;
         this.lastY = this.mapY;
      }
   }

   /**
    * Bounds are tile columns and rows, with right and bottom exclusive; they are clamped to the
    * map, and an empty range draws nothing.
    */
   public void redrawRegion(int left, int top, int right, int bottom) {
      if (left < 0) {
         left = 0;
      }

      if (top < 0) {
         top = 0;
      }

      if (right > this.mapWidth) {
         right = this.mapWidth;
      }

      if (bottom > this.mapHeight) {
         bottom = this.mapHeight;
      }

      if (left != right && top != bottom) {
         for(int col = left; col < right; ++col) {
            for(int row = top; row < bottom; ++row) {
               // The modulo places the tile in the wrapping buffer. For example, column 13 with
               // tileW 16 and bufferWidth 192 lands at x 16.
               int px = col * this.tileW % this.bufferWidth;
               int py = row * this.tileH % this.bufferHeight;
               TileSet layer = this.tileSource.getLayer(0);
               int tileWidth = layer.getTileWidth();
               int tileHeight = layer.getTileHeight();
               int cell = layer.getCell(col, row);
               int tileset = layer.getTilesetIndex(cell);
               // Each cell is first cleared to black under a clip limited to its own rect, so a
               // cell without a tile stays black instead of keeping the tile that wrapped there
               // before.
               this.bufferGraphics.setColor(0);
               this.bufferGraphics.setClip(px, py, tileWidth, tileHeight);
               this.bufferGraphics.fillRect(px, py, tileWidth, tileHeight);
               this.bufferGraphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
               // A tileset index of 0 means an empty cell; other values pick renderer index-1, and
               // tile numbers are also stored one-based.
               if (tileset > 0) {
                  TileRenderer renderer = this.tileSource.getTileRenderer(tileset - 1);
                  int tile = layer.getTileIndex(cell) - 1;
                  int transform = layer.getTransform(cell);
                  if (renderer != null) {
                     renderer.drawTile(this.bufferGraphics, px, py, tile, transform);
                  }
               }
            }
         }

      }
   }

   /**
    * Buffer pixel offX sits at the screen's left edge. For example, bufferWidth 192 and mapX 200
    * give offX 8, so screen x 0 to 184 shows buffer x 8 to 192 and screen x 184 to 192 shows
    * buffer x 0 to 8; rows split the same way.
    */
   public void draw(Graphics g) {
      int offX = this.mapX % this.bufferWidth;
      int offY = this.mapY % this.bufferHeight;
      int leftW = this.bufferWidth - offX;
      int rightW = this.bufferWidth - leftW;
      int topH = this.bufferHeight - offY;
      int bottomH = this.bufferHeight - topH;
      this.drawPart(g, 0, 0, leftW, topH, -offX, -offY);
      this.drawPart(g, leftW, 0, rightW, topH, leftW, -offY);
      this.drawPart(g, 0, topH, leftW, bottomH, -offX, topH);
      this.drawPart(g, leftW, topH, rightW, bottomH, leftW, topH);
   }

   public void drawPart(Graphics g, int x, int y, int w, int h, int drawX, int drawY) {
      // Trims the target rect to the clip rect; the source origin moves with it because it is
      // computed as x - drawX after trimming.
      if (x < this.clipX) {
         w = w - this.clipX + x;
         x = this.clipX;
      }

      if (y < this.clipY) {
         h = h - this.clipY + y;
         y = this.clipY;
      }

      if (x + w > this.clipX + this.clipW) {
         w = this.clipX + this.clipW - x;
      }

      if (y + h > this.clipY + this.clipH) {
         h = this.clipY + this.clipH - y;
      }

      // Only the part inside the clip is drawn, from the buffer placed at the given position.
      if (w > 0 && h > 0) {
         g.drawRegion(this.buffer, x - drawX, y - drawY, w, h, 0, x, y, 20);
      }
   }
}
