package app.screen;

import game.battle.BattleUnit;
import game.battle.MapGrid;
import game.battle.Order;
import game.battle.Placement;
import game.battle.Square;
import game.battle.Unit;
import game.Event;
import game.Game;
import app.model.ShopItem;
import app.model.Staff;

public final class BoardView extends ScreenBase {

   public static int viewWidth = 240;
   public int zoom;
   public int unitType;
   public boolean centerPending;
   public int cursorState;
   public boolean isActive;
   public boolean canPlace;
   public boolean dragging;
   protected long startTime;
   protected long elapsedTime;
   public int[][] eventCodes;
   public int[][] eventTargets;
   private boolean cancelled;
   private int activeIndex;
   private int facing;
   private boolean[][] blocked;
   private int blinkPhase;
   public Square focusTile;
   public long startTime2;
   public int attackRange;
   public ralrarex.android.util.Animation clouds;

   /**
    * Each entry is {captive, helper, order}. Entries whose captive is no longer held under command
    * 25 are dropped. Stale helpers and orders are cleared, and a new helper is searched for when
    * both slots are empty.
    */
   private void updateWorkerAssignments() {
      if(data.workerAssignments.size == 0) {
         data.vars.values[46] = 0;
      } else {
         data.vars.values[46] = (data.vars.values[46] + 1) % 20;
      }

      for(int i = 0; i < data.workerAssignments.size; ++i) {
         Object[] entry = (Object[])data.workerAssignments.items[i];
         int active;
         if(entry[0] == null) {
            active = 0;
         } else {
            BattleUnit captive = (BattleUnit)entry[0];
            if(captive.armorItem != null && captive.captor != null) {
               int[] command = captive.getCommand();
               active = command != null && command[0] == 25?1:0;
            } else {
               active = 0;
            }
         }

         if(active == 0) {
            if(entry[2] != null) {
               ((Order)entry[2]).registration = null;
            }

            // Stepping i back after the removal makes the entry that shifted into slot i get
            // checked too.
            data.workerAssignments.remove(i);
            --i;
         } else {
            BattleUnit captive = (BattleUnit)entry[0];
            Placement cargo = captive.captor.cargo;
            if(entry[1] != null) {
               BattleUnit helper = (BattleUnit)entry[1];
               if(!helper.hasOverlay() && helper.action != 1 && helper.action != 8) {
                  Placement entity = helper.getEntity();
                  if(entity == null || entity.cellX != cargo.cellX) {
                     entry[1] = null;
                  }
               } else {
                  entry[1] = null;
               }
            }

            if(entry[2] != null) {
               Order order = (Order)entry[2];
               if(entry[2] != null && order.registration == null) {
                  entry[2] = null;
               }

               if(entry[2] != null && order.source != null && order.source.cellX != cargo.cellX) {
                  order.registration = null;
                  entry[2] = null;
               }

               if(entry[2] != null && order.state == 5) {
                  order.registration = null;
                  entry[2] = null;
               }

               // drop an unsourced order that no unit refers to any more
               if(entry[2] != null && order.source == null && data.vars.values[71] == 0) {
                  boolean referenced = false;

                  for(int j = 0; j < data.unitGroups[0].size; ++j) {
                     if(((BattleUnit)data.unitGroups[0].items[j]).target == order) {
                        referenced = true;
                        break;
                     }
                  }

                  if(!referenced) {
                     for(int j = 0; j < data.map.unitsByKind[4].size; ++j) {
                        Unit unit = (Unit)data.map.unitsByKind[4].items[j];

                        for(int n = 0; n < unit.assignedOrders.length; ++n) {
                           if(unit.assignedOrders[n] == order) {
                              referenced = true;
                              break;
                           }
                        }

                        if(referenced) {
                           break;
                        }
                     }
                  }

                  if(!referenced) {
                     order.registration = null;
                     entry[2] = null;
                  }
               }
            }

            // Runs the helper search only when the counter has just stepped to 1, so once every 20
            // calls while assignments exist. It also runs on the first call after the list was
            // empty, because the counter restarts from 0.
            if(data.vars.values[46] == 1 && entry[2] == null && entry[1] == null) {
               Placement[] group = data.map.placementGroups[cargo.cellX];
               int start = cargo.cellY;
               BattleUnit nearest = null;
               int distance = 0;
               int bestScore = Integer.MAX_VALUE;

               for(int step = 0; step < group.length; ++step) {
                  // Walks the group backwards from the cargo's slot and wraps around. Adding
                  // group.length keeps the index non-negative, e.g. length 5, start 1, step 3
                  // gives (1-3+5)%5 = 3.
                  Placement placement = group[(start - step + group.length) % group.length];

                  for(int dir = 0; dir < Game.neighborOffsets.length; ++dir) {
                     Square square = data.map.squares[placement.unit.origin.row + Game.neighborOffsets[dir][1]][placement.unit.origin.col + Game.neighborOffsets[dir][0]];
                     if(square.getKind() == 4) {
                        Unit unit = square.getUnit();
                        if(unit.occupant != null) {
                           BattleUnit candidate = unit.occupant;
                           if(candidate.getEntity() == placement && !candidate.hasOverlay() && candidate.action != 1 && candidate.action != 8 && candidate.findListEntry() == null) {
                              // A lower score wins. Each slot walked adds 1, and the armor score,
                              // clamped to ±200, shifts it by at most ±8. On a tie the earlier
                              // candidate is kept, since the test is strict.
                              int score = distance - Game.clamp(captive.armorItem.scoreAgainst(candidate.getUnitType().stats[1]), -200, 200) / 25;
                              if(score < bestScore) {
                                 bestScore = score;
                                 nearest = candidate;
                              }
                           }
                        }
                     }
                  }

                  ++distance;
               }

               if(nearest != null) {
                  if(nearest.action == 6 || nearest.action == 7) {
                     nearest.setPhase(2);
                  }

                  if(nearest.target != null) {
                     int[] command = nearest.getCommand();
                     if(command != null && command[0] == 36) {
                        nearest.target.destroy();
                        nearest.target = null;
                        nearest.clearCommands();
                     }
                  }

                  entry[1] = nearest;
                  int[] command = captive.getCommand();
                  if(command != null && command[0] == 25 && command[1] < 10) {
                     nearest.queueRetreat(22, 20);
                  }
               }
            }
         }
      }

      // Countdown for the unreferenced-order scan. When it goes below zero it restarts at a random
      // 40-79.
      --data.vars.values[71];
      if(data.vars.values[71] < 0) {
         data.vars.values[71] = Game.random(40) + 40;
      }

   }

   private void spawnRewards() {
      int index = 0;
      int rank = Game.max(data.getRank() - 2, 0);
      // Skipped only when values[1] is 0 and values[2] is 3 or 4.
      if(data.vars.values[1] != 0 || data.vars.values[2] != 3 && data.vars.values[2] != 4) {
         // Expected draws grow 5% per rank above 2. For example, rank 30 gives 150: count 2, and a
         // 25% chance (remainder 50 / 2) of a third.
         int count = rank * 5 / 100 + 1;
         int remainder = rank * 5 % 100;
         if(Game.random(100) < remainder / 2) {
            ++count;
         }

         ralrarex.android.util.Animation candidates = new ralrarex.android.util.Animation();
         int totalWeight = 0;

         for(int i = 0; i < data.staff.length; ++i) {
            Staff member = data.staff[i];
            if(member.hasFlag(8) && member.status == 1) {
               // Weight is level+1, never below 1, so higher-level staff are more likely to be
               // picked.
               int weight = Game.max(member.level + 1, 1);
               totalWeight += weight;
               candidates.add(new int[]{i, weight});
            }
         }

         ralrarex.android.util.Animation picked = new ralrarex.android.util.Animation();

         // weighted draw without repetition
         while(candidates.size > 0 && count > 0 && totalWeight > 0) {
            int roll = Game.random(totalWeight);
            int sum = 0;

            for(int i = 0; i < candidates.size; ++i) {
               int[] candidate = (int[])candidates.items[i];
               sum += candidate[1];
               if(roll < sum) {
                  picked.add(new Event(candidate[0]));
                  totalWeight -= candidate[1];
                  candidates.remove(i);
                  break;
               }
            }

            --count;
         }

         for(int i = 0; i < picked.size; ++i) {
            ((Event)picked.items[i]).time = 41400 + Game.random(21600);
         }

         for(; index < picked.size; ++index) {
            Event event = (Event)picked.items[index];
            data.eventQueue.add(event);
         }
      }

   }

   /**
    * Builds rows from y = -14 up to -176, 6 pixels apart, 28 rows in all. Each entry is {x, y,
    * shape 0..8, phase 0..19}.
    */
   private void initClouds() {
      this.clouds = new ralrarex.android.util.Animation();
      int stepX = 4;
      int offset = 0;

      for(int y = -14; y >= -180; y -= 6) {
         for(int x = 10; x < 240; x += stepX) {
            // Jitter is -3..+2 on both axes.
            int cloudX = x + offset + Game.random(6) - 3;
            int cloudY = y + Game.random(6) - 3;
            int shape = Game.random(9);
            int phase = Game.random(20);
            this.clouds.add(new int[]{cloudX, cloudY, shape, phase});
         }

         // Rows shift by 0, 8, 16, 4, 12 pixels, and spacing widens by 3 each row (4, 7, 10, ...),
         // so higher rows thin out.
         offset = (offset + 8) % 20;
         stepX += 3;
      }

   }

   /**
    * The stored stage follows any change. The effect plays only on an increase and only for
    * visible units.
    */
   private void checkHarvest() {
      for(int i = 0; i < data.map.unitsByKind[3].size; ++i) {
         Unit unit = (Unit)data.map.unitsByKind[3].items[i];
         int stage = data.calcStage(unit);
         if(stage != unit.stage) {
            if(stage > unit.stage && unit.isVisible()) {
               int[] offset = unit.getEffectOffset();
               data.spawnEffect(unit.origin.pixelX + offset[0], unit.origin.pixelY + offset[1], 2, 0.0F, 0.0F, 0.5F);
               unit.startEffect(35, 40, true);
               // Message 213 appears only the first time. Setting mode 0 goes with it.
               if(!data.hasMessageShown(213)) {
                  data.showMessage(213, "20");
                  this.setMode(0);
               }
            }

            unit.stage = stage;
         }
      }

   }

   private void updateTarget() {
      Square tile = this.getFocusTile();
      // Only acts while the selected item is flagged 262144, the focus tile is blocked and the
      // action is not cancelled.
      if(this.activeIndex != -1 && tile != null && this.blocked[tile.row][tile.col] && !this.cancelled && data.shopItems[this.activeIndex].hasFlag(262144)) {
         int direction = -1;

         // pick the facing only when exactly one neighbouring road matches
         for(int dir = 0; dir < Game.neighborOffsets.length; ++dir) {
            int col = tile.col + Game.neighborOffsets[dir][0];
            int row = tile.row + Game.neighborOffsets[dir][1];
            Square neighbor = data.map.squares[row][col];
            if(neighbor.getKind() == 3) {
               int shape = neighbor.getDirection();
               int candidate;
               if(dir == 0) {
                  if(shape == 0 || shape == 5 || shape == 6) {
                     candidate = 2;
                  } else {
                     candidate = -1;
                  }
               } else if(dir == 1) {
                  if(shape == 2 || shape == 5 || shape == 7) {
                     candidate = 3;
                  } else {
                     candidate = -1;
                  }
               } else if(dir == 2) {
                  if(shape == 3 || shape == 4 || shape == 7) {
                     candidate = 0;
                  } else {
                     candidate = -1;
                  }
               } else if(dir == 3 && (shape == 1 || shape == 4 || shape == 6)) {
                  candidate = 1;
               } else {
                  candidate = -1;
               }

               if(candidate != -1) {
                  if(direction != -1) {
                     direction = -1;
                     break;
                  }

                  direction = candidate;
               }
            }
         }

         if(direction != -1 && this.facing != direction) {
            // Restarting the blink makes the new facing visible at once.
            this.blinkPhase = 0;
            this.facing = direction;
         }
      }

   }

   /**
    * Affects only units with durability at or below zero that have no route from any border tile
    * of their footprint.
    */
   private void clearUnreachable() {
      Unit[] found = data.map.findUnits(1024);

      for(int i = 0; i < found.length; ++i) {
         Unit unit = found[i];
         if(unit.durability <= 0) {
            boolean connected = false;

            // only the border tiles are checked for a route
            border:
            for(int row = 0; row < unit.tiles.length; ++row) {
               for(int col = 0; col < unit.tiles[row].length; ++col) {
                  if(row <= 0 || row >= unit.tiles.length - 1 || col <= 0 || col >= unit.tiles[row].length - 1) {
                     Square square = unit.tiles[row][col];
                     if(square != null) {
                        for(int n = 0; n < square.routes[0].length; ++n) {
                           if(square.routes[0][n] >= 0) {
                              connected = true;
                              // The first route found on the border ends both loops.
                              break border;
                           }
                        }
                     }
                  }
               }
            }

            if(!connected) {
               found[i].effectId = 39;
               found[i].effectDuration = 40;
               found[i].effectFrame = 0;
               data.map.refresh(found[i]);
            }
         }
      }

   }

   private int getPanelHeight() {
      return this.units.getWidth() > 240?75:60;
   }

   private int getPercentX() {
      // zoom must be non-zero. The result is the screen width in percent of zoom.
      return this.units.getWidth() * 100 / this.zoom;
   }

   private int getPercentY() {
      // The bottom 24 pixels are left out.
      return (this.units.getHeight() - 24) * 100 / this.zoom;
   }

   private Square getCurrentTile() {
      int[] cell = this.locateCursorCell();
      return data.map.squares[cell[1]][cell[0]];
   }

   /**
    * Template entries 2..5 hold two offsets from the origin. The first exact match wins, and -1
    * means none.
    */
   private static int findTemplate(int originX, int originY, int x1, int y1, int x2, int y2) {
      int dx1 = x1 - originX;
      int dy1 = y1 - originY;
      int dx2 = x2 - originX;
      int dy2 = y2 - originY;

      for(int i = 0; i < Game.templates.length; ++i) {
         int[] template = Game.templates[i];
         if(template[2] == dx1 && template[3] == dy1 && template[4] == dx2 && template[5] == dy2) {
            return i;
         }
      }

      return -1;
   }

   private int canPlace(int itemIndex, int x, int y, Square ignored) {
      return this.checkPlacement(itemIndex, x, y, ignored, false);
   }

   /**
    * Result codes: 0 fits, 1 blocked, 3 same item already there (or the cell is flagged 2048), 6
    * item 18 over item 6 next to code 43. With single set, only the anchor cell is tested.
    */
   private int checkPlacement(int itemIndex, int x, int y, Square ignored, boolean single) {
      MapGrid map = data.map;
      Square[][] squares = map.squares;
      ShopItem item = data.shopItems[itemIndex];
      int width = item.getWidth(this.facing);
      int height = item.getHeight(this.facing);
      if(single) {
         height = 1;
         width = 1;
      }

      for(int dy = 0; dy < height; ++dy) {
         for(int dx = 0; dx < width; ++dx) {
            // Footprints grow left and up from the anchor (x, y). The ignored tile's footprint
            // uses the same convention.
            int cellX = x - dx;
            int cellY = y - dy;
            if(!map.isInside(cellX, cellY)) {
               return 1;
            }

            // cells covered by the ignored tile count as free
            if(ignored != null) {
               ShopItem ignoredItem = ignored.getItem();
               int ignoredWidth = ignoredItem.getWidth(ignored.getDirection());
               int ignoredHeight = ignoredItem.getHeight(ignored.getDirection());
               if(ignored.col - (ignoredWidth - 1) <= cellX && cellX <= ignored.col) {
                  byte ignoredRow = ignored.row;
                  --ignoredHeight;
                  if(ignoredRow - ignoredHeight <= cellY && cellY <= ignored.row) {
                     continue;
                  }
               }
            }

            Square square = squares[cellY][cellX];
            if(square == null) {
               return 1;
            }

            ShopItem existing = square.getItem();
            int existingId = existing.id;
            if(item.id == 0 && !square.isBuildable()) {
               return 1;
            }

            if(existingId == item.id) {
               return 3;
            }

            // A floor item over a different, compatible floor is accepted here. This check comes
            // before the blocking test below.
            if(item.category == 1 && square.hasFloor() && square.baseItemId != item.id) {
               if(item.compatibleIds.length == 0) {
                  if(square.baseItemId != -1 && data.shopItems[square.baseItemId].category == 1) {
                     return 0;
                  }
               } else if(Game.indexOf(item.compatibleIds, square.baseItemId) != -1) {
                  return 0;
               }
            }

            if(existing.isBlocking()) {
               return 1;
            }

            // Item 18 must match the direction of the item-6 square under it: facing 0 needs
            // direction 1, facing 1 needs direction 0.
            if(item.id == 18 && existing.id == 6) {
               if(this.facing == 0 && square.getDirection() != 1) {
                  return 1;
               }

               if(this.facing == 1 && square.getDirection() != 0) {
                  return 1;
               }

               Square[][] grid = data.map.squares;
               if(this.facing == 0) {
                  // Checks the two cells on the side the item faces for code 43.
                  if(grid[square.row][square.col + 1].getItemCode() == 43 || grid[square.row - 1][square.col + 1].getItemCode() == 43) {
                     return 6;
                  }
               } else if(this.facing == 1 && (grid[square.row + 1][square.col].getItemCode() == 43 || grid[square.row + 1][square.col - 1].getItemCode() == 43)) {
                  return 6;
               }
            }

            if(item.compatibleIds.length == 0) {
               if(data.shopItems[existingId].category != 1) {
                  if(existing.hasFlag(2048)) {
                     return 3;
                  }

                  return 1;
               }
            } else if(Game.indexOf(item.compatibleIds, existingId) == -1) {
               return 1;
            }
         }
      }

      return 0;
   }

   /**
    * Rects are {x, y, w, h} with inclusive edges, so rects that only touch count as overlapping.
    */
   private static int overlaps(int[] rect, int[] other) {
      return rect[0] <= other[0] + other[2] && rect[1] <= other[1] + other[3] && rect[0] + rect[2] >= other[0] && rect[1] + rect[3] >= other[1]?1:0;
   }

   private static int overlapMask(int[][] rects, int[] other) {
      int mask = 0;
      if(rects != null) {
         for(int i = 0; i < rects.length; ++i) {
            if(rects[i][0] <= other[0] + other[2] && rects[i][1] <= other[1] + other[3] && rects[i][0] + rects[i][2] >= other[0] && rects[i][1] + rects[i][3] >= other[1]) {
               // Rect i sets bit i+1, and bit 0 is never set. For example, hits on rects 0 and 2
               // give 0b1010 = 10.
               mask |= 1 << i + 1;
            }
         }
      }

      return mask;
   }

   private Order findNearestCart(int x, int y, int radius) {
      int bestDistance = Integer.MAX_VALUE;
      // Only roads in the 3x3 cells around the point stored in values[5] and values[6] are
      // searched, not around (x, y).
      int[] cell = data.map.toCell(data.vars.values[5], data.vars.values[6]);
      Order nearest = null;

      for(int dy = -1; dy < 2; ++dy) {
         for(int dx = -1; dx < 2; ++dx) {
            if(data.map.isInside(cell[0] + dx, cell[1] + dy)) {
               Square square = data.map.squares[cell[1] + dy][cell[0] + dx];
               if(square.getKind() == 3) {
                  Placement cargo = square.getUnit().cargo;

                  for(int i = 0; i < cargo.orders.size; ++i) {
                     Order order = (Order)cargo.orders.items[i];
                     int[] position;
                     if(order.source != null) {
                        position = order.source.positionOf(order.slot);
                     } else {
                        position = null;
                     }

                     if(position != null) {
                        // Shifts the slot position by (-1, -3) before measuring against (x, y).
                        --position[0];
                        position[1] -= 3;
                        int offsetX = position[0] - x;
                        int offsetY = position[1] - y;
                        int distance = offsetX * offsetX + offsetY * offsetY;
                        if(distance < bestDistance) {
                           bestDistance = distance;
                           nearest = order;
                        }
                     }
                  }
               }
            }
         }
      }

      // Distances are squared, so the match must lie strictly inside the radius, e.g. radius 4
      // needs a squared distance below 16.
      if(bestDistance >= radius * radius) {
         return null;
      } else {
         return nearest;
      }
   }

}
