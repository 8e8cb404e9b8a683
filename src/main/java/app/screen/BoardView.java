package app.screen;

import app.core.Game;
import app.model.Contest;
import app.model.Ingredient;
import app.model.Staff;

import game.battle.BattleUnit;
import game.battle.Dish;
import game.battle.Order;
import game.battle.Square;
import game.battle.Tileset;
import ralrarex.android.ui.ab;
import ralrarex.android.ui.o;
import ralrarex.android.ui.r;

public final class BoardView extends BaseScreen
{
  private static o subWindow;
  private static r mainImage;
  private static o mainWindow;
  private static r subImage;
  private static final int[][] buttonPositions = { { 3, 4 }, { 0, 2 }, { 0, 2 }, { 0, 2 }, { 0, 2 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
  public static int viewWidth = 240;
  public static int viewHeight = 216;
  private static final int[][] neighbourOffsets = { { 0, 1 }, { 1, 0 }, { 1, 1 } };
  private static final int[] levelIds = { 1, 2, 3, 4, 5 };
  public int cursorX;
  public int cursorY;
  public boolean cursorVisible;
  public int selectedIndex;
  public int selectedType;
  public boolean scrolling;
  public int scrollSpeed;
  public boolean busy;
  public boolean paused;
  public boolean locked;
  protected long startTime;
  protected long elapsedTime;
  // building to place per cell: id * 100 + variant, -99 removes, -1 leaves the cell alone
  public int[][] placementGrid;
  // floor tile to set per cell, -1 leaves the cell alone
  public int[][] floorGrid;
  public boolean[][] visited;
  public boolean[][] explored;
  protected int[][] pairGrid;
  int[] weightBuffer;
  protected boolean isReady;
  protected boolean isFinished;
  public int mode;
  private int animFrame;
  private boolean cancelled;
  private int bannerX;
  private int bannerY;
  private int bestScore;
  private int debugStep;
  private Square hoverSquare;
  private int[] cursorRect;
  private int[] viewport;
  private boolean centerPending;
  private int anchorX;
  private int anchorY;
  private int downX;
  private int downY;
  private int lastMouseX;
  private int lastMouseY;
  private int fadeTimer;
  private int fadeMode;
  private int hintCount;
  private int animTick;
  private int animCounter;
  private int frameCount;
  private Selector selector;
  private int targetIndex;
  private int moveCount;
  private int cellX;
  private int cellY;
  private boolean[][] blocked;
  private int[][] costGrid;
  private int activeIndex;
  private boolean[][] cellMarks;
  private int hoverCell;
  private int buildingType;
  private int buildProgress;
  private int cookLimit;
  private int[][] cellFlags;
  private int[][] cellReserved;
  private boolean[][] markedCells;
  private int[][] routeMask;
  private int otherUnitIndex;
  private int buildWidth;
  private int[] entryIds;
  private int[] entryScores;
  private int[] revealOrder;
  private int[] entryRanks;
  private Dish[] entryDishes;
  private int[][] judgeScores;
  private String[][] judgeComments;
  private int[][] judgeFaces;
  private int[][] entryPositions;
  private int judgeStep;
  private int judgeTimer;
  private int judgeIndex;
  private int entryIndex;
  private int winnerIndex;
  private int frameTimer;
  private int commentIndex;
  private int commentTimer;
  private ab commentBox;
  private ralrarex.android.i.e_2[] scorePopups;
  private int[][] judgeResults;
  private int[] sortedValues;
  public int scrollX;
  public int scrollY;
  public int facing;
  public BattleUnit selectedUnit;
  public Order order;
  public boolean autoMove;
  public BattleUnit targetUnit;
  public Square cursorSquare;
  public int menuIndex;
  public int tabIndex;
  public int pageIndex;
  public int itemIndex;
  public long startTime2;
  public ralrarex.android.i.e_2 overlayQueue;
  public boolean canPlace;
  public int buildPickX;
  public int buildPickY;
  public int buildDir;
  public ralrarex.android.i.e_2 cartItems;
  protected int x;
  protected int y;
  private float zoom = 1.0F;
  private int[] expiryTimes = new int[4];
  public ralrarex.android.i.e_2 animations = new ralrarex.android.i.e_2();
  int z = 0;
  private BattleUnit[] actorPool = new BattleUnit[100];
  private int actorPoolSize = 0;
  private int[] spawnSlots = new int[2];
  private int[][] slotGrid;
  private Square[] squarePool;
  private int[] slotBuffer;
  private int[] dragStart;
  private int[] dirtyRect;
  private Order[] pendingOrders;
  private int[] doneIndices;
  private int[] cellIndexes;
  private int[] queueSteps;
  private Order[] activeOrders;
  protected Tileset[] candidates;
  protected ralrarex.android.e.a.b_2 leftQueue;
  protected ralrarex.android.e.a.b_2 cameraPos;
  protected ralrarex.android.i.e_2 drawQueue;
  private int[] touchPoint;

  public BoardView()
  {
    super(2);
    slotGrid = new int[2][4];
    squarePool = new Square[1024];
    slotBuffer = new int[4];
    dragStart = new int[2];
    dirtyRect = new int[4];
    pendingOrders = new Order[1];
    doneIndices = new int[1];
    cellIndexes = new int[1];
    queueSteps = new int[1];
    activeOrders = new Order[1];
    candidates = new Tileset[10];
    leftQueue = new ralrarex.android.e.a.b_2();
    cameraPos = new ralrarex.android.e.a.b_2();
    drawQueue = new ralrarex.android.i.e_2();
    touchPoint = new int[2];
  }

  private int[][] computeRouteMask() {
    int cols = data.map.getColumns();
    int rows = data.map.getRows();
    // The mask is reused while the map size is unchanged and reallocated otherwise; it is reset to
    // -1 on every call, so cells that are not covered keep -1.
    if ((this.routeMask == null) || (this.routeMask.length != rows) || (this.routeMask[0].length != cols))
    {
      this.routeMask = new int[rows][cols];
    }
    Game.fill2D(this.routeMask, -1);
    Square[][] cellsRow = data.map.cells;

    for (int cy = data.map.minY; cy <= data.map.maxY; cy++) {
      Square[] cellsRow2 = cellsRow[cy];
      for (int cx = data.map.minX; cx <= data.map.maxX; cx++) {
        Square cell = cellsRow2[cx];
        if (cell.getTileType() != 3) {
          continue;
        }
        int baseId = cell.getTileId();
        this.routeMask[cy][cx] = baseId;
        int[] patternWest = Game.TILE_PATTERNS[cell.getVariant()];
        // The length checks guard short patterns. The cell is skipped unless its first or second
        // offset pair is (1, 0), meaning it links to the east.
        if ((((1 >= patternWest.length) || (patternWest[0] != 1) || (patternWest[1] != 0)) && ((3 >= patternWest.length) || (patternWest[2] != 1) || (patternWest[3] != 0))))
          continue;
        // a piece linked to the east covers every cell up to the piece linked back to the west
        for (cx++; cx < cellsRow2.length; cx++) {
          // Cells between the two ends get the starting piece's id even when they are not of tile
          // type 3.
          cell = cellsRow2[cx];
          this.routeMask[cy][cx] = baseId;
          if (cell.getTileType() != 3)
            continue;
          patternWest = Game.TILE_PATTERNS[cell.getVariant()];
          // The run stops at the first type-3 piece linked west by (-1, 0), and that piece also
          // keeps the id. The outer loop shares cx, so scanning resumes after it. With no closing
          // piece, the run continues to the end of the row.
          if (((1 < patternWest.length) && (patternWest[0] == -1) && (patternWest[1] == 0)) || ((3 < patternWest.length) && (patternWest[2] == -1) && (patternWest[3] == 0)))
            break;
        }
      }
    }
    return this.routeMask;
  }

  private void applyCellRules()
  {
    for (int y = 0; y < placementGrid.length; y++) {
      for (int x = 0; x < placementGrid[y].length; x++) {
        int v, v2, v3;
        Square cell = data.map.cells[y][x];

        if (floorGrid[y][x] != -1) {
          v = floorGrid[y][x];
          // On cells other than type 1, the floor is written into the first path step whose type
          // has layer 1. Only when no such step exists are the tile and variant set directly.
          if (cell.getTileType() != 1) {
            short[] step = null;
            for (int j = 0; j < cell.getPathLength(); j++) {
              short[] close = cell.getPathStep(j);
              if (data.types[close[0]].layer == 1) {
                step = close;
                break;
              }
            }
            if (step == null) {
              cell.setTileAndVariant(v, 0, 0);
            } else {
              step[0] = (short)v;
              step[1] = 0;
              cell.updateOverlayFromPath();
            }
          } else {
            cell.setTile(v, 0);
          }
        }

        if (placementGrid[y][x] == -1) continue;
        // Example: 1203 places id 12 with variant 3. For -99, v becomes 0, because integer
        // division truncates toward zero.
        v = placementGrid[y][x] / 100;
        v2 = placementGrid[y][x] % 100;
        // The building being replaced or removed gives one unit back to its type's stock.
        if (cell.hasTileFlag(32)) {
          v3 = cell.getTileId();
          data.types[v3].stock++;
        }

        if (placementGrid[y][x] == -99) {
          // Change notification is suppressed only outside mode 3 and only when the current id
          // equals v. It is switched back on either way.
          if ((mode != 3) && 
            (cell.getTileId() == v)) {
            data.map.notifyChanges = false;
          }
          data.map.remove(cell);
          data.map.notifyChanges = true;
        }
        else
        {
          // Placing the same id again removes it silently first, so only the new placement
          // notifies.
          if (cell.getTileId() == v) {
            data.map.notifyChanges = false;
            data.map.remove(cell);
            data.map.notifyChanges = true;
            // The third value is cleared before placing so the new building starts from 0.
            if ((cell.hasTileFlag(4)) || (cell.getTileType() == 1)) {
              cell.setTileAndVariant(cell.getTileId(), cell.getVariant(), 0);
            }

            data.map.place(v, x, y, true, v2);
          } else {
            // Only cells that belong to a region have something to remove.
            if (cell.getRegion() != null) {
              data.map.remove(cell);
            }

            if ((cell.hasTileFlag(4)) || (cell.getTileType() == 1)) {
              cell.setTileAndVariant(cell.getTileId(), cell.getVariant(), 0);
            }
            data.map.place(v, x, y, true, v2);
          }
        }
      }
    }
  }

  private void moveGuest()
  {
    int h = (data.hour() + 1) % 24;

    Tileset s = null;
    // Spawner 1 is tried only while it has nothing queued.
    if (data.spawners[1].queued == 0)
      s = pickCandidate(1);
    else {
      s = pickCandidate(0);
    }
    if (s == null) {
      return;
    }

    s.width = (Game.randomInt(10) + 20);

    if (this.weightBuffer == null) {
      this.weightBuffer = new int[data.staffList.length];
    }
    int[] w = this.weightBuffer;
    Game.fill(w, 0);
    for (int i = 0; i < data.staffList.length; i++) {
      Staff requester = data.staffList[i];
      if ((requester.state == 1) && (requester.hasFlag(8)))
      {
        // The base weight is 10, 20 or 30 for popularity below 10, from 10 to 29, and 30 or more.
        // Reductions stack with integer division. Example: 30 / 3 / 3 = 3.
        w[i] = (10 * (1 + (requester.popularity >= 30 ? 2 : (requester.popularity >= 10) ? 1 : 0)));
        // h is the coming hour, so the night windows apply one hour early.
        if ((requester.kind == 0) && ((19 <= h) || (h < 7)))
        {
          w[i] = 0;
        }
        if ((requester.kind == 3) && ((22 <= h) || (h < 5)))
        {
          w[i] /= 3;
        }
        if ((requester.group == 1) && (
          (23 <= h) || (h < 6))) {
          w[i] /= 3;
        }
      }
    }

    // weighted pick; falls back to the drawn number itself when no weight matches
    int index = Game.randomInt(Game.sum(w));
    int i = 0;
    int total = 0;
    while (true) {
      if (i >= data.staffList.length) {
        i = index;
        break;
      }
      total += w[i];
      if (index < total) {
        break;
      }
      i++;
    }

    Staff staff = data.staffList[i];
    BattleUnit target = data.spawnUnit(1, staff.staffId);
    int[] sp = data.toPixel(s.offsets[0], s.offsets[1]);
    // This sideways lane offset is perpendicular to the facing direction, doubled on x. The same
    // offset is applied at the exit so the guest keeps its lane.
    int index2 = Game.randomInt(7) - 3;
    sp[0] += Game.DIRS[((s.offsets[2] + 1) % 4)][0] * index2 * 2;
    sp[1] += Game.DIRS[((s.offsets[2] + 1) % 4)][1] * index2 * 1;
    target.placeAt(sp, s.offsets[2]);

    int def = Game.randomIndex(s.exitCount);
    int[] path = s.frames[def];
    int[] fp = data.toPixel(path[0], path[1]);
    fp[0] += Game.DIRS[((path[2] + 1) % 4)][0] * index2 * 2;
    fp[1] += Game.DIRS[((path[2] + 1) % 4)][1] * index2 * 1;
    // walkTo is used only when both the x and y of the start and the exit differ. Its flag is true
    // when the start lies in the lower half of the rows.
    if ((s.offsets[0] != path[0]) && (s.offsets[1] != path[1])) {
      target.walkTo(fp, s.offsets[1] > data.map.getRows() / 2);
    }
    else
      target.moveTo(fp);
    target.start();
  }

  private void setupJudging()
  {
    Contest contest = data.contests[data.vars.values[40]];
    // Rivals fill the first slots, and the player's entry is always the last one.
    this.entryIds = new int[contest.rivalIds.length + 1];
    this.entryScores = new int[this.entryIds.length];
    this.entryRanks = new int[this.entryIds.length];
    this.entryDishes = new Dish[this.entryIds.length];
    this.entryPositions = new int[this.entryIds.length][2];
    this.judgeFaces = new int[this.entryIds.length][contest.judges.length];
    this.judgeScores = new int[this.entryIds.length][contest.judges.length];
    this.judgeComments = new String[this.entryIds.length][contest.judges.length];
    this.cartItems = null;
    // Faces default to 0, which is what a rival score above 10 is left with.
    Game.fill2D(this.judgeFaces, 0);
    for (int entry = 0; entry < this.entryIds.length; entry++) {
      int[] faces = this.judgeFaces[entry];
      int[] scores = this.judgeScores[entry];
      String[] comments = this.judgeComments[entry];
      int[] position = this.entryPositions[entry];
      if (entry < contest.rivalIds.length) {
        int[] rivalIngredients = contest.rivalIngredients[entry];
        Dish dish = new Dish();
        dish.menuId = contest.rivalMenus[entry];
        dish.level = contest.rivalLevels[entry];
        for (int category = 0; category < dish.ingredientIds.length; category++) {
          ralrarex.android.i.e_2 matches = new ralrarex.android.i.e_2();
          for (int k = 0; k < rivalIngredients.length; k++) {
            Ingredient ingredient = data.ingredients[rivalIngredients[k]];
            if (ingredient.category == category) {
              matches.a(new Integer(ingredient.ingredientId));
            }
          }
          dish.ingredientIds[category] = Game.toIntArray(matches);
        }
        this.entryIds[entry] = contest.rivalIds[entry];
        this.entryScores[entry] = contest.rivalScores[entry];
        this.entryDishes[entry] = dish;
        // spread the rival's fixed score over the judges
        int remaining = this.entryScores[entry];
        // The last judge takes the remainder. Example: 25 over 3 judges gives 8, 8, 9.
        int share = remaining / scores.length;
        for (int j = 0; j < scores.length; j++) {
          if (j == scores.length - 1) {
            share = remaining;
          }
          scores[j] = share;
          remaining -= share;
        }
        // Six random one-point transfers vary the scores but keep their total. A transfer is taken
        // only from a score above 0 and only into a score below 10.
        for (int j = 0; j < 6; j++) {
          int from = Game.randomInt(scores.length);
          int to = Game.randomInt(scores.length);
          if ((from != to) && (scores[from] > 0) && (scores[to] < 10)) {
            scores[from]--;
            scores[to]++;
          }
        }
        // Score 5 or less gives face 3, 6 to 9 gives face 0, and exactly 10 gives face 4.
        for (int j = 0; j < scores.length; j++) {
          if (scores[j] <= 5) {
            faces[j] = 3;
          } else if (scores[j] <= 9) {
            faces[j] = 0;
          } else if (scores[j] <= 10) {
            faces[j] = 4;
          }
        }
      } else {
        this.entryIds[entry] = data.vars.values[41];
        this.entryScores[entry] = 0;
        this.entryDishes[entry] = data.playerDish;
        Dish playerDish = data.playerDish;
        int[] weights = new int[contest.criteria.length];
        for (int j = 0; j < contest.criteria.length; j++) {
          int criterion = contest.criteria[j];
          if (criterion == 0) {
            weights[j] = 0;
          } else if (criterion == 1) {
            weights[j] = 1;
          } else if (criterion == 2) {
            weights[j] = 4;
          } else if (criterion == 3) {
            weights[j] = 7;
          }
        }
        int quality = 0;
        // Criteria 0, 1, 2 and 3 weigh 0, 1, 4 and 7, and quality is the weighted average of the
        // skill values.
        int totalWeight = Game.sum(weights);
        for (int j = 0; j < weights.length; j++) {
          // A skill value is its rank times 100 plus the percent of exp toward the max. Example:
          // rank 2 with 30 of 60 exp gives 250.
          int value = playerDish.skillRanks[j] * 100;
          if (playerDish.getSkillExpMax(j) != -1) {
            value += playerDish.skillExp[j] * 100 / playerDish.getSkillExpMax(j);
          }
          quality += value * weights[j] / totalWeight;
        }
        int[] rankDivisors = { 0, 0, 5, 6, 7, 8, 10, 11, 13, 14, 16, 17, 19 };
        int[] tasteRates = { 25, 50, 100, 110, 120, 130, 140, 150 };
        String lastComment = null;
        int agreeCount = 0;
        for (int j = 0; j < contest.judges.length; j++) {
          int taste = data.staffList[contest.judges[j]].getTaste();
          int rate = tasteRates[playerDish.tasteLevels[taste]];
          // Operations run left to right in integer math, and the result is clamped to 0..10.
          // Example: quality 250, rate 100, rank 2 (divisor 5) gives 250 * 10 / 500 = 5.
          int score = Game.clamp(quality * rate / 100 * 10 / (rankDivisors[contest.rank] * 100), 0, 10);
          scores[j] = score;
          int face = 0;
          String comment = "";
          // The comment depends on the score band and on whether the taste rate is below 100,
          // below 120, or higher.
          if (score <= 5) {
            face = 3;
            if (rate < 100) {
              comment = "\u79c1\u306e\u4e16\u4ee3\u306b\u306f\u82e6\u624b\u306a\u5473\u4ed8\u3051\u3067\u3059\u306d\u3002\u76f8\u6027\u3092\u8003\u616e\u3057\u3066\u306f\u5982\u4f55\u3067\u3057\u3087\u3046\u3002";
            } else if (rate < 120) {
              comment = "\u5358\u7d14\u306b\u30d1\u30ef\u30fc\u4e0d\u8db3\u3002\u6539\u826f\u306e\u4f59\u5730\u306f\u3042\u308b\u3068\u601d\u3044\u307e\u3059\u3002";
            } else {
              comment = "\u3061\u3087\u3063\u3068\u51fa\u3066\u304f\u308b\u306e\u306f\u65e9\u304b\u3063\u305f\u306e\u3067\u306f\uff1f";
            }
          } else if (score <= 9) {
            if (rate < 100) {
              comment = "\u6599\u7406\u306f\u826f\u3044\u3068\u601d\u3044\u307e\u3059\u3002\u305f\u3060\u3001\u3061\u3087\u3063\u3068\u5473\u4ed8\u3051\u304c\u82e6\u624b\u306a\u90e8\u985e\u3060\u3063\u305f\u304b\u306a\u2026";
            } else if (rate < 120) {
              comment = "\u307b\u3046\u307b\u3046\u3001\u4e2d\u3005\u826f\u3044\u611f\u3058\u3067\u3059\u306d\u3002\n\u3053\u308c\u304b\u3089\u3082\u9811\u5f35\u3063\u3066\u304f\u3060\u3055\u3044\u3002";
            } else {
              comment = "\u7d50\u69cb\u597d\u304d\u304b\u3082\u2026\u3002\u98df\u6750\u5f37\u5316\u3067\u78e8\u304d\u3092\u304b\u3051\u308c\u3070\u3001\u3082\u3063\u3068\u826f\u304f\u306a\u308b\u3068\u601d\u3044\u307e\u3059\u3002";
            }
          } else if (score <= 10) {
            face = 4;
            if (rate < 100) {
              comment = "\u51c4\u3044\u306a\u3053\u308c\u306f\u2026\u3002\u5727\u5012\u7684\u306a\u30d1\u30ef\u30fc\u3092\u611f\u3058\u307e\u3059!!";
            } else if (rate < 120) {
              comment = "\u3046\u307e\u3044!! \u3046\u307e\u3059\u304e\u308b!!";
            } else {
              comment = "\u3046\u3080\u3001\u6e80\u70b9!! \u5b8c\u74a7\u306a\u51fa\u6765\u6804\u3048\u3002\n\u5b9f\u306b\u898b\u4e8b\u3067\u3059\u3002";
            }
          }
          // a judge repeating the previous comment agrees instead
          if ((lastComment != null) && (lastComment.equals(comment))) {
            // The first agreeing judge gets one wording and every later one gets the other.
            if (agreeCount == 0) {
              comment = "\u79c1\u3082\u540c\u610f\u898b\u3067\u3059\u3002";
            } else {
              comment = "\u3058\u3083\u3001\u79c1\u3082\u3002";
            }
            agreeCount++;
          } else {
            // lastComment is updated only by non-agreeing judges, so a whole run of identical
            // comments turns into agreements.
            lastComment = comment;
          }
          faces[j] = face;
          comments[j] = comment;
          this.entryScores[entry] += score;
        }
      }
      // Entry 0 sits at x 74 and each later entry moves 22 left; entry 3 sits at 8.
      position[0] = (3 - entry) * 22 + 8;
      position[1] = -3;
    }
    // a tie with the best score goes to the player's entry
    this.winnerIndex = Game.indexOfMax(this.entryScores);
    // The player's entry is last, so the comparison uses the final slot.
    if (this.entryScores[this.entryScores.length - 1] == this.entryScores[this.winnerIndex]) {
      this.winnerIndex = this.entryScores.length - 1;
    }
    this.judgeIndex = 0;
    this.judgeStep = 0;
    this.judgeTimer = 0;
    this.entryIndex = 0;
    this.commentIndex = -1;
    this.commentTimer = 0;
    this.commentBox = null;
    this.scorePopups = new ralrarex.android.i.e_2[this.entryIds.length];
    this.judgeResults = new int[contest.judges.length][];
    for (int i = 0; i < this.scorePopups.length; i++) {
      this.scorePopups[i] = new ralrarex.android.i.e_2();
      // Every popup list starts with one {0, 0} element.
      this.scorePopups[i].a(new int[] { 0, 0 });
    }
    // entry index and score, the player's entry ranked first on equal scores
    int[][] ranking = new int[this.entryIds.length][2];
    for (int i = 0; i < ranking.length; i++) {
      ranking[i][0] = i;
      // Scores are scaled by 10, and the player's entry gets +1, so it sorts ahead of an equal
      // rival score without passing a higher one. Example: 25 against 25 becomes 251 against 250.
      ranking[i][1] = this.entryScores[i] * 10;
      if (i == ranking.length - 1) {
        ranking[i][1]++;
      }
    }
    // This bubble sort is descending. It swaps only on a strictly lower key, so equal keys keep
    // their entry order.
    for (int i = 0; i < ranking.length - 1; i++) {
      for (int j = ranking.length - 1; j > i; j--) {
        if (ranking[j - 1][1] < ranking[j][1]) {
          int[] swap = ranking[j];
          ranking[j] = ranking[j - 1];
          ranking[j - 1] = swap;
        }
      }
    }
    this.entryRanks = new int[this.entryIds.length];
    for (int i = 0; i < ranking.length; i++) {
      // entryRanks is indexed by entry and holds its place, where 0 is first.
      this.entryRanks[ranking[i][0]] = i;
    }
    this.revealOrder = new int[this.entryIds.length];
    // All slots start at -1.
    Game.fill(this.revealOrder, -1);
    setPhase(7);
  }
}
