package app.screen;

import game.battle.MapGrid;
import game.battle.Square;
import game.battle.Tileset;
import game.battle.Unit;
import core.Game;
import ralrarex.android.anim.Animation;

// Map screen: building placement preview, candidate selection, scrolling and zoom.
public final class BoardView extends BaseScreen {
   protected long startTime;
   protected long endTime;
   public int count;
   public long timer;
   public Animation activeAnimation;
   public Animation animations = new Animation();
   public int cursorX;
   public int[][] eventCodes;
   public int[][] eventTargets;
   private int tileMode;
   private int animTick;
   private int fadeMode;
   protected Tileset[] _candidates;
   private int[][] cursorBackupA;
   private int[][] cursorBackupB;
   private boolean[][] rayMarks;
   private int[] percentX;
   public boolean autoZoom;
   private int cellX;
   private int cellY;
   private int scrollX;
   private int scrollY;

   private static String errorTile(int code) {
      // Any code outside 1 to 6 yields an empty message.
      return code == 1 ? "そこには建てられません"
         : (
            code == 2
               ? "そこにはまだ建てられません"
               : (
                  code == 3
                     ? "施設と重なっています"
                     : (code == 4 ? "壁と重なっています" : (code == 5 ? "同じ場所に配置替えは出来ません" : (code == 6 ? "道路に面していません" : "")))
               )
         );
   }

   private void startPlacing(int building) {
      this.tileMode = 1;
      this.animTick = 0;
      this.fadeMode = building;
      this.autoZoom = true;
      this.placeAt(Game.startPosition[0], Game.startPosition[0]);
   }

   private void placeAt(int col, int row) {
      MapGrid map = data.map;
      int endX = map.left + map.width;
      int endY = map.top + map.height;
      // Keeps the cursor six cells short of the far edges.
      data.status.values[5] = Game.clamp(col, map.left, endX - 6);
      data.status.values[6] = Game.clamp(row, map.top, endY - 6);
      this.scrollX = Game.clamp(data.status.values[5] - this.getPercentX() / 2, map.left, endX - this.getPercentX());
      // Min is applied last, so on a map shorter than the view scrollY ends below top. With top 0,
      // height 20, view 10 and a cursor at 3, the view is 3 - 5 = -2, raised to 0.
      this.scrollY = Game.max(data.status.values[6] - this.getPercentY() / 2, map.top);
      this.scrollY = Game.min(this.scrollY, endY - this.getPercentY());
   }

   private Tileset pickCandidate(int mode) {
      int count = 0;
      Tileset[] routes = data.map.routes;

      // _candidates must be at least as long as routes.
      for (int i = 0; i < routes.length; i++) {
         if (routes[i].width <= 0) {
            this._candidates[count] = routes[i];
            count++;
         }
      }

      if (count == 0) {
         return null;
      } else {
         // Bubble sort by ascending height keeps equal heights in their original order.
         for (int i = 0; i < count - 1; i++) {
            for (int j = count - 1; j > i; j--) {
               if (this._candidates[j - 1].height > this._candidates[j].height) {
                  Tileset tmp = this._candidates[j];
                  this._candidates[j] = this._candidates[j - 1];
                  this._candidates[j - 1] = tmp;
               }
            }
         }

         // Mode 1 takes the lowest height, and any other mode a random candidate. Returns null
         // when no route has width <= 0.
         return mode == 1 ? this._candidates[0] : this._candidates[Game.random(count)];
      }
   }

   private void updatePlacement(int placeType, int range) {
      MapGrid map = data.map;
      int[] grid = map.pixelToGrid(data.status.values[5], data.status.values[6]);
      this.cellX = grid[0];
      this.cellY = grid[1];
      int[] rect = this.getHighlightRect();
      if (rect != null) {
         if (placeType != -1) {
            // When placing, a one-cell-wide strip longer than one is widened to two, so a 1x3 rect
            // becomes 2x3.
            if (rect[2] == 1 && rect[3] > 1) {
               rect[2] = 2;
            } else if (rect[3] == 1 && rect[2] > 1) {
               rect[3] = 2;
            }
         }

         int mapW = map.columnCount();
         int mapH = map.rowCount();
         // Allocated once, sized to the map, and reused on every later update.
         if (this.cursorBackupA == null) {
            this.cursorBackupA = new int[mapH][mapW];
            this.cursorBackupB = new int[mapH][mapW];
         }

         this.computeReachable(rect[0], rect[1], rect[2], rect[3], placeType);
         boolean hasMarks = false;

         // The scan stops at the first marked cell. With no marks at all, the grids are left
         // exactly as computeReachable produced them.
         for (int y = 0; y < mapH && !hasMarks; y++) {
            for (int x = 0; x < mapW && !hasMarks; x++) {
               if (this.eventCodes[y][x] != -1 || this.eventTargets[y][x] != -1) {
                  hasMarks = true;
               }
            }
         }

         if (hasMarks) {
            for (int y = 0; y < mapH; y++) {
               // Keep the first pass, because the second computeReachable call overwrites
               // eventCodes and eventTargets.
               System.arraycopy(this.eventCodes[y], 0, this.cursorBackupA[y], 0, mapW);
               System.arraycopy(this.eventTargets[y], 0, this.cursorBackupB[y], 0, mapW);
            }

            int[][] mask = this.computeRouteMask();
            this.computeReachable(rect[0], rect[1], rect[2], rect[3], -1);

            for (int y = 0; y < mapH; y++) {
               for (int x = 0; x < mapW; x++) {
                  // Merging happens only where the route mask differs from placeType and the first
                  // pass left no code.
                  if (mask[y][x] != placeType && this.cursorBackupA[y][x] == -1) {
                     if (this.cursorBackupA[y][x] == -1
                        && this.cursorBackupB[y][x] == -1
                        && this.eventTargets[y][x] != -1
                        && (map.tiles[y][x].getTileId() == 11 || map.tiles[y][x].overlay == 11)) {
                        this.eventTargets[y][x] = 11;
                     }

                     // A cell that was 11 in the first pass stays 11 rather than dropping to 10.
                     if (this.cursorBackupB[y][x] == 11 && this.eventTargets[y][x] == 10) {
                        this.eventTargets[y][x] = 11;
                     }

                     if (this.cursorBackupA[y][x] == -1 && this.cursorBackupB[y][x] == -1) {
                        this.cursorBackupA[y][x] = this.eventCodes[y][x];
                        this.cursorBackupB[y][x] = this.eventTargets[y][x];
                     } else {
                        if (this.cursorBackupB[y][x] == -1 && this.eventTargets[y][x] != -1) {
                           short newCode = map.tiles[y][x].overlay;
                           if (newCode == this.eventTargets[y][x]) {
                              this.eventTargets[y][x] = -1;
                           } else {
                              this.eventTargets[y][x] = newCode;
                           }
                        }

                        if (this.eventCodes[y][x] != -1) {
                           this.cursorBackupA[y][x] = this.eventCodes[y][x];
                        }

                        if (this.eventTargets[y][x] != -1) {
                           this.cursorBackupB[y][x] = this.eventTargets[y][x];
                        }
                     }
                  }
               }
            }

            // Swapping makes the merged grids current and keeps the previous ones as scratch
            // backups, so no arrays are allocated per update.
            int[][] tmpA = this.eventCodes;
            int[][] tmpB = this.eventTargets;
            this.eventCodes = this.cursorBackupA;
            this.eventTargets = this.cursorBackupB;
            this.cursorBackupA = tmpA;
            this.cursorBackupB = tmpB;
            if (this.rayMarks == null) {
               this.rayMarks = new boolean[map.rowCount()][map.columnCount()];
            }

            Game.fill(this.rayMarks, false);

            // From every kind-3 tile, mark the cells along each of its directions until another kind-3 tile or an already marked cell
            for (int y = map.minRow; y <= map.maxRow; y++) {
               for (int x = map.minCol; x <= map.maxCol; x++) {
                  int tile = -1;
                  int trans = -1;
                  if (this.eventCodes[y][x] == -1) {
                     tile = map.tiles[y][x].getTileId();
                     trans = map.tiles[y][x].getVariant();
                  } else if (this.eventCodes[y][x] >= 0) {
                     // Overridden cells hold tile * 100 + variant, so 1203 reads as tile 12,
                     // variant 3. -1 means the map's own tile applies, and other negatives such as
                     // -99 carry no tile.
                     tile = this.eventCodes[y][x] / 100;
                     trans = this.eventCodes[y][x] % 100;
                  }

                  if (tile != -1 && data.tileTypes[tile].kind == 3) {
                     int[] offs = Game.directions[trans];

                     // Each direction is a pair of column and row steps, so offs holds two entries
                     // per ray.
                     for (int m = 0; m < offs.length; m += 2) {
                        int targetR = y;
                        int targetC = x;

                        while (true) {
                           targetC += offs[m + 0];
                           targetR += offs[m + 1];
                           tile = -1;
                           if (this.eventCodes[targetR][targetC] == -1) {
                              tile = map.tiles[targetR][targetC].getTileId();
                              trans = map.tiles[targetR][targetC].getVariant();
                           } else if (this.eventCodes[targetR][targetC] >= 0) {
                              tile = this.eventCodes[targetR][targetC] / 100;
                              trans = this.eventCodes[targetR][targetC] % 100;
                           }

                           // A ray stops at the next kind-3 tile or at a cell another ray already
                           // marked. Kind-3 cells themselves are never marked, and overlapping
                           // rays end where they meet.
                           if (tile == -1 || data.tileTypes[tile].kind != 3) {
                              if (!this.rayMarks[targetR][targetC]) {
                                 this.rayMarks[targetR][targetC] = true;
                                 continue;
                              }
                           }
                           break;
                        }
                     }
                  }
               }
            }

            // Empty cells of a changed multi-cell region get the -99 placeholder
            for (int i = 0; i < this.eventCodes.length; i++) {
               for (int j = 0; j < this.eventCodes[i].length; j++) {
                  if (map.isPassable(j, i)) {
                     Unit u = map.tiles[i][j].getRegion();
                     if (u != null && u.canWalk() && this.eventCodes[i][j] != -1 && u.getWidth() * u.getHeight() > 1) {
                        for (int ii = 0; ii < u.tiles.length; ii++) {
                           for (int jj = 0; jj < u.tiles[ii].length; jj++) {
                              Square s = u.tiles[ii][jj];
                              if (this.eventCodes[s.row][s.col] == -1 && this.eventTargets[s.row][s.col] == -1) {
                                 // The mark is 11 when a ray crossed the cell, otherwise 10.
                                 this.eventCodes[s.row][s.col] = -99;
                                 if (this.rayMarks[s.row][s.col]) {
                                    this.eventTargets[s.row][s.col] = 11;
                                 } else {
                                    this.eventTargets[s.row][s.col] = 10;
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   private void setZoom(int value) {
      int[] bounds = this.percentX;
      // percentX doubles as the zoom bounds: the minimum is the panel height and the maximum is
      // 200.
      bounds[0] = this.getPanelHeight();
      bounds[1] = 200;
      value = Game.clamp(value, bounds[0], bounds[1]);
      if (value != this.cursorX) {
         int w = this.getPercentX();
         int h = this.getPercentY();
         this.cursorX = value;
         // Shifting by half the size change keeps the view centre fixed. If the width grows from
         // 40 to 50, scrollX moves back by 5.
         this.scrollTo(this.scrollX - (this.getPercentX() - w) / 2, this.scrollY - (this.getPercentY() - h) / 2);
         this.resetCursor();
      }
   }

   private void scrollTo(int col, int row) {
      MapGrid map = data.map;
      int endX = map.left + map.width;
      int endY = map.top + map.height;
      this.scrollX = Game.clamp(col, map.left, endX - this.getPercentX());
      this.scrollY = Game.max(row, map.top);
      this.scrollY = Game.min(this.scrollY, endY - this.getPercentY());
      // The cursor follows the centre of the clamped view.
      data.status.values[5] = this.scrollX + this.getPercentX() / 2;
      data.status.values[6] = this.scrollY + this.getPercentY() / 2;
   }
}
