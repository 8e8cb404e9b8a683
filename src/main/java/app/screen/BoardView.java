package app.screen;

import app.model.Entity;
import app.model.Heroine;
import app.model.Scenario;
import app.model.ShopItem;
import app.model.Staff;
import app.model.Stage;
import app.render.ButtonPainter;
import core.Game;
import game.Event;
import game.battle.BattleUnit;
import game.battle.Dish;
import game.battle.MapGrid;
import game.battle.Order;
import game.battle.Placement;
import game.battle.Record;
import game.battle.Square;
import game.battle.Tileset;
import game.battle.Unit;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;
import model.Cell;
import ralrarex.android.anim.Easing;
import ralrarex.android.data.ResourceStore;
import ralrarex.android.geom.Geometry;
import ralrarex.android.input.InputSource;
import ralrarex.android.input.TouchEvent;
import ralrarex.android.math.geom.Vector3;
import ralrarex.android.paint.Blend;
import ralrarex.android.ui.Browser;
import ralrarex.android.ui.ClipStack;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.MessageWindow;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.Animation;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.LayerMask;
import ralrarex.config.UrlConfig;
import world.Guest;
import world.Marker;

public final class BoardView extends BaseScreen implements Game.Camera
{
  private static Graphics subWindow;
  private static Image mainImage;
  private static Graphics mainWindow;
  private static Image subImage;
  private static final int[][] buttonPositions = { { 3, 4 }, { 0, 2 }, { 0, 2 }, { 0, 2 }, { 0, 2 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
    /**
     * Visible area in pixels. The balloon test in advanceClock checks against it, shifted down by
     * a 24 pixel top band.
     */
  public static int viewWidth = 240;
  public static int viewHeight = 216;
  private static final int[][] neighbourOffsets = { { 0, 1 }, { 1, 0 }, { 1, 1 } };
  private static final int[] levelIds = { 1, 2, 3, 4, 5 };
  public int zoomPercent;
  public int cursorY;
  public boolean cursorVisible;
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
  public boolean[][] explored = new boolean[0][]; // no cells marked until calcArea sizes it
  protected int[][] pairGrid;
  int[] weightBuffer;
  protected boolean isReady;
  protected boolean isFinished;
    // 状態
  public int mode;
  private int animFrame;
  private boolean cancelled;
  private int bannerX;
  private int bannerY;
  private int blinkPhase;
  private int debugStep;
  private Square hoverSquare;
  private int[] effectRect;
    private int[] viewport = new int[4];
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
  private int shownMinute;
  private int[][] cellFlags;
  private int[][] cellReserved;
  private boolean[][] markedCells;
  private int[][] routeMask;
  private int otherUnitIndex;
  private int moveFrames;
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
  private MessageWindow commentBox;
  private Animation[] scorePopups;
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
  public Animation overlayQueue;
  public boolean canPlace;
  public int buildPickX;
  public int buildPickY;
  public int buildDir;
  public Animation cartItems;
  protected int x;
  protected int y;
  private float zoom = 1.0F;
  private int[] expiryTimes = new int[4];
  public Animation animations = new Animation();
  int z = 0;
  private BattleUnit[] actorPool = new BattleUnit[100];
  private int actorPoolSize = 0;
  private int[] spawnSlots = new int[2];
  private int[][] dirtyRects;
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
  protected Vector3 leftQueue;
  protected Vector3 cameraPos;
  protected Animation drawQueue;
  private int[] touchPoint;
   public int unitType;
   public int cursorState;
   public boolean isActive;
   public boolean dragging;
   public Square focusTile;
   public int attackRange;
	public int viewState;
    public BattleUnit focusUnit;
    private int effectFrame;
    public boolean autoMoveFlag;

    public boolean needsRedraw;

    public Order activeDish;

    public boolean autoTrack;

    int frame = 0;
    public int count;
    public int arrowTimer;
    protected long timestamp;
    public boolean[][] marked;
    protected boolean active;
    private int pendingCount;
    private CookingScreen animator;
    // The shop items the build window lists, by its choice
    private int[] buildable;
    // -1 while no dialog is open
    private int dialogIndex = -1;
    public int col;
    public boolean suspended;
    public int refreshCounter;
    public Animation pendingItems;
    protected int edgeDelta;
    protected int edgeBar;
	private int blockCount;
	private int moodBase;
	public int shownYear;
	public Animation panel;
	protected int scrollX2;
	protected int scrollY2;
    private Square cursorTile;
    private int[] savedView;
    private boolean[][] cellBurnt;
    private int pendingLevel;
    public boolean optionFlag;
    public boolean dayRolledOver;
    public BattleUnit currentUnit;
    public Square selectedSquare;
    public int shownClockFrame;
    public int itemCount;
    public int modeIndex;
    public int dateAnimFrame;
   protected long endTime;
   public long timer;
   public Animation activeAnimation;
   private int[][] cursorBackupA;
   private int[][] cursorBackupB;
   private boolean[][] rayMarks;
   private int[] zoomBounds = new int[2];
    public int moveto;
    public boolean scrollLock;
    private int pickedIndex;
    private boolean guideShown;
    public Square focusSquare;
    public int shownMonth;
    protected int phase;

    // 日付
    private int[] digitFrames = new int[2];
    private int bonus;
    public int lineCount;
    public long lastTick;
    public int stepIndex;
    public int updateCount;
    public Animation waitQueue;
    public int energy;
    public int status;
    public int pinchScale;
    public boolean tileSelected;
    public int touchStartX;
    public int touchStartY;
    public boolean tapPending;
    public int touchCounter;
    public boolean dragged;
    public boolean refreshPending;
    private int bannerTick;
    private int updatePhase;
    private int targetSubIndex;
    protected int scoreDelta;
    protected int deltaTimer;
    int cycleFrame = 0;

  public BoardView()
  {
    super(2);
    dirtyRects = new int[2][4];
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
    leftQueue = new Vector3();
    cameraPos = new Vector3();
    drawQueue = new Animation();
    touchPoint = new int[2];
  }

  private int[][] computeRouteMask() {
    int cols = data.map.columnCount();
    int rows = data.map.rowCount();
    // The mask is reused while the map size is unchanged and reallocated otherwise; it is reset to
    // -1 on every call, so cells that are not covered keep -1.
    if ((this.routeMask == null) || (this.routeMask.length != rows) || (this.routeMask[0].length != cols))
    {
      this.routeMask = new int[rows][cols];
    }
    Game.fill(this.routeMask, -1);
    Square[][] grid = data.map.tiles;

    for (int cy = data.map.minRow; cy <= data.map.maxRow; cy++) {
      Square[] rowCells = grid[cy];
      for (int cx = data.map.minCol; cx <= data.map.maxCol; cx++) {
        Square cell = rowCells[cx];
        if (cell.getTileType() != 3) {
          continue;
        }
        int baseId = cell.getTileId();
        this.routeMask[cy][cx] = baseId;
        int[] patternWest = Game.neighborOffsets[cell.getVariant()];
        // The length checks guard short patterns. The cell is skipped unless its first or second
        // offset pair is (1, 0), meaning it links to the east.
        if ((((1 >= patternWest.length) || (patternWest[0] != 1) || (patternWest[1] != 0)) && ((3 >= patternWest.length) || (patternWest[2] != 1) || (patternWest[3] != 0))))
          continue;
        // a piece linked to the east covers every cell up to the piece linked back to the west
        for (cx++; cx < rowCells.length; cx++) {
          // Cells between the two ends get the starting piece's id even when they are not of tile
          // type 3.
          cell = rowCells[cx];
          this.routeMask[cy][cx] = baseId;
          if (cell.getTileType() != 3)
            continue;
          patternWest = Game.neighborOffsets[cell.getVariant()];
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
        int itemId, variant, oldId;
        Square cell = data.map.tiles[y][x];

        if (floorGrid[y][x] != -1) {
          itemId = floorGrid[y][x];
          // On cells other than type 1, the floor is written into the first path step whose type
          // has layer 1. Only when no such step exists are the tile and variant set directly.
          if (cell.getTileType() != 1) {
            short[] step = null;
            for (int j = 0; j < cell.getPathLength(); j++) {
              short[] close = cell.getPathStep(j);
              if (data.shopItems[close[0]].groupId == 1) {
                step = close;
                break;
              }
            }
            if (step == null) {
              cell.setTileAndVariant(itemId, 0);
            } else {
              step[0] = (short)itemId;
              step[1] = 0;
              cell.updateOverlayFromPath();
            }
          } else {
            cell.replaceFirstStepOfType(itemId, 0);
          }
        }

        if (placementGrid[y][x] == -1) continue;
        // Example: 1203 places id 12 with variant 3. For -99, itemId becomes 0, because integer
        // division truncates toward zero.
        itemId = placementGrid[y][x] / 100;
        variant = placementGrid[y][x] % 100;
        // The building being replaced or removed gives one unit back to its type's stock.
        if (cell.hasTileFlag(32)) {
          oldId = cell.getTileId();
          data.shopItems[oldId].bonus++;
        }

        if (placementGrid[y][x] == -99) {
          // Change notification is suppressed only outside mode 3 and only when the current id
          // equals itemId. It is switched back on either way.
          if ((mode != 3) && 
            (cell.getTileId() == itemId)) {
            data.map.enabled = false;
          }
          data.map.removeTile(cell);
          data.map.enabled = true;
        }
        else
        {
          // Placing the same id again removes it silently first, so only the new placement
          // notifies.
          if (cell.getTileId() == itemId) {
            data.map.enabled = false;
            data.map.removeTile(cell);
            data.map.enabled = true;
            // The third value is cleared before placing so the new building starts from 0.
            if ((cell.hasTileFlag(4)) || (cell.getTileType() == 1)) {
              cell.setTileAndVariant(cell.getTileId(), cell.getVariant());
            }

            data.map.placeTile(itemId, x, y, true, variant);
          } else {
            // Only cells that belong to a region have something to remove.
            if (cell.getRegion() != null) {
              data.map.removeTile(cell);
            }

            if ((cell.hasTileFlag(4)) || (cell.getTileType() == 1)) {
              cell.setTileAndVariant(cell.getTileId(), cell.getVariant());
            }
            data.map.placeTile(itemId, x, y, true, variant);
          }
        }
      }
    }
  }

  private void moveGuest()
  {
    int hour = (data.hour() + 1) % 24;

    Tileset gate = null;
    // The first gate is kept for staff visits while one is queued.
    if (data.eventQueue.size == 0)
      gate = pickCandidate(1);
    else {
      gate = pickCandidate(0);
    }
    if (gate == null) {
      return;
    }

    gate.width = (Game.random(10) + 20);

    if (this.weightBuffer == null) {
      this.weightBuffer = new int[data.staffList.length];
    }
    int[] weights = this.weightBuffer;
    Game.fill(weights, 0);
    for (int i = 0; i < data.staffList.length; i++) {
      Staff requester = data.staffList[i];
      if ((requester.status == 1) && (requester.hasFlag(8)))
      {
        // The base weight is 10, 20 or 30 for popularity below 10, from 10 to 29, and 30 or more.
        // Reductions stack with integer division. Example: 30 / 3 / 3 = 3.
        weights[i] = (10 * (1 + (requester.rating >= 30 ? 2 : (requester.rating >= 10) ? 1 : 0)));
        // hour is the coming hour, so the night windows apply one hour early.
        if ((requester.contract == 0) && ((19 <= hour) || (hour < 7)))
        {
          weights[i] = 0;
        }
        if ((requester.contract == 3) && ((22 <= hour) || (hour < 5)))
        {
          weights[i] /= 3;
        }
        if ((requester.basePay == 1) && (
          (23 <= hour) || (hour < 6))) {
          weights[i] /= 3;
        }
      }
    }

    // weighted pick; falls back to the drawn number itself when no weight matches
    int index = Game.random(Game.sum(weights));
    int i = 0;
    int total = 0;
    while (true) {
      if (i >= data.staffList.length) {
        i = index;
        break;
      }
      total += weights[i];
      if (index < total) {
        break;
      }
      i++;
    }

    Staff staff = data.staffList[i];
    BattleUnit target = data.spawnUnit(1, staff.slot);
    int[] startPos = data.gridToScreen(gate.offsets[0], gate.offsets[1]);
    // This sideways lane offset is perpendicular to the facing direction, doubled on x. The same
    // offset is applied at the exit so the guest keeps its lane.
    int laneOffset = Game.random(7) - 3;
    startPos[0] += Game.directionOffsets[((gate.offsets[2] + 1) % 4)][0] * laneOffset * 2;
    startPos[1] += Game.directionOffsets[((gate.offsets[2] + 1) % 4)][1] * laneOffset * 1;
    target.queueTarget(startPos, gate.offsets[2]);

    int exitIndex = Game.random(gate.frames.length);
    int[] path = gate.frames[exitIndex];
    int[] exitPos = data.gridToScreen(path[0], path[1]);
    exitPos[0] += Game.directionOffsets[((path[2] + 1) % 4)][0] * laneOffset * 2;
    exitPos[1] += Game.directionOffsets[((path[2] + 1) % 4)][1] * laneOffset * 1;
    // walkTo is used only when both the x and y of the start and the exit differ. Its flag is true
    // when the start lies in the lower half of the rows.
    if ((gate.offsets[0] != path[0]) && (gate.offsets[1] != path[1])) {
      target.queueGuard(exitPos, gate.offsets[1] > data.map.rowCount() / 2);
    }
    else
      target.queueHeal(exitPos);
    target.queueIdle2();
  }

  private void setupJudging()
  {
    Scenario contest = data.contests[data.status.values[40]];
    // Rivals fill the first slots, and the player's entry is always the last one.
    this.entryIds = new int[contest.weightsB.length + 1];
    this.entryScores = new int[this.entryIds.length];
    this.entryRanks = new int[this.entryIds.length];
    this.entryDishes = new Dish[this.entryIds.length];
    this.entryPositions = new int[this.entryIds.length][2];
    this.judgeFaces = new int[this.entryIds.length][contest.weights.length];
    this.judgeScores = new int[this.entryIds.length][contest.weights.length];
    this.judgeComments = new String[this.entryIds.length][contest.weights.length];
    this.cartItems = null;
    // Faces default to 0, which is what a rival score above 10 is left with.
    Game.fill(this.judgeFaces, 0);
    for (int entry = 0; entry < this.entryIds.length; entry++) {
      int[] faces = this.judgeFaces[entry];
      int[] scores = this.judgeScores[entry];
      String[] comments = this.judgeComments[entry];
      int[] position = this.entryPositions[entry];
      if (entry < contest.weightsB.length) {
        int[] rivalIngredients = contest.rewards[entry];
        Dish dish = new Dish();
        dish.categoryId = contest.triggerFlags[entry];
        dish.tier = contest.rank;
        for (int category = 0; category < dish.ingredientIds.length; category++) {
          Animation matches = new Animation();
          for (int k = 0; k < rivalIngredients.length; k++) {
            Heroine ingredient = data.heroines[rivalIngredients[k]];
            if (ingredient.typeCode == category) {
              matches.add(new Integer(ingredient.slot));
            }
          }
          dish.ingredientIds[category] = Game.toIntArray(matches);
        }
        dish.name = dish.buildName();
        this.entryIds[entry] = contest.weightsB[entry];
        this.entryScores[entry] = contest.delays[entry];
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
          int from = Game.random(scores.length);
          int to = Game.random(scores.length);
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
        this.entryIds[entry] = data.status.values[41];
        this.entryScores[entry] = 0;
        this.entryDishes[entry] = data.playerDish;
        Dish playerDish = data.playerDish;
        int[] weights = new int[contest.baseStats.length];
        for (int j = 0; j < contest.baseStats.length; j++) {
          int criterion = contest.baseStats[j];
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
          int value = playerDish.progress[j] * 100;
          if (playerDish.currentScoreAt(j) != -1) {
            value += playerDish.totals[j] * 100 / playerDish.currentScoreAt(j);
          }
          quality += value * weights[j] / totalWeight;
        }
        int[] rankDivisors = { 0, 0, 5, 6, 7, 8, 10, 11, 13, 14, 16, 17, 19 };
        int[] tasteRates = { 25, 50, 100, 110, 120, 130, 140, 150 };
        String lastComment = null;
        int agreeCount = 0;
        for (int j = 0; j < contest.weights.length; j++) {
          int taste = data.staffList[contest.weights[j]].getSalary();
          int rate = tasteRates[playerDish.extras[taste]];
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
    this.scorePopups = new Animation[this.entryIds.length];
    this.judgeResults = new int[contest.weights.length][];
    for (int i = 0; i < this.scorePopups.length; i++) {
      this.scorePopups[i] = new Animation();
      // Every popup list starts with one {0, 0} element.
      this.scorePopups[i].add(new int[] { 0, 0 });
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

   /**
    * Each entry is {captive, helper, order}. Entries whose captive is no longer held under command
    * 25 are dropped. Stale helpers and orders are cleared, and a new helper is searched for when
    * both slots are empty.
    */
   private void updateWorkerAssignments() {
      if(data.registrations.size == 0) {
         data.status.values[46] = 0;
      } else {
         data.status.values[46] = (data.status.values[46] + 1) % 20;
      }

      for(int i = 0; i < data.registrations.size; ++i) {
         Object[] entry = (Object[])data.registrations.items[i];
         int active;
         if(entry[0] == null) {
            active = 0;
         } else {
            BattleUnit captive = (BattleUnit)entry[0];
            if(captive.orderedDish != null && captive.captor != null) {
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
            data.registrations.removeAt(i);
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
               if(entry[2] != null && order.source == null && data.status.values[71] == 0) {
                  boolean referenced = false;

                  for(int j = 0; j < data.unitLists[0].size; ++j) {
                     if(((BattleUnit)data.unitLists[0].items[j]).target == order) {
                        referenced = true;
                        break;
                     }
                  }

                  if(!referenced) {
                     for(int j = 0; j < data.map.byType[4].size; ++j) {
                        Unit unit = (Unit)data.map.byType[4].items[j];

                        for(int n = 0; n < unit.slots.length; ++n) {
                           if(unit.slots[n] == order) {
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
            if(data.status.values[46] == 1 && entry[2] == null && entry[1] == null) {
               Placement[] group = data.map.sections[cargo.cellX];
               int start = cargo.cellY;
               BattleUnit nearest = null;
               int distance = 0;
               int bestScore = Integer.MAX_VALUE;

               for(int step = 0; step < group.length; ++step) {
                  // Walks the group backwards from the cargo's slot and wraps around. Adding
                  // group.length keeps the index non-negative, e.g. length 5, start 1, step 3
                  // gives (1-3+5)%5 = 3.
                  Placement placement = group[(start - step + group.length) % group.length];

                  for(int dir = 0; dir < Game.directionOffsets.length; ++dir) {
                     Square square = data.map.tiles[placement.tile.tile.row + Game.directionOffsets[dir][1]][placement.tile.tile.col + Game.directionOffsets[dir][0]];
                     if(square.getTileType() == 4) {
                        Unit unit = square.getRegion();
                        if(unit.target != null) {
                           BattleUnit candidate = unit.target;
                           if(candidate.getEntity() == placement && !candidate.hasOverlay() && candidate.action != 1 && candidate.action != 8 && candidate.findListEntry() == null) {
                              // A lower score wins. Each slot walked adds 1, and the armor score,
                              // clamped to ±200, shifts it by at most ±8. On a tie the earlier
                              // candidate is kept, since the test is strict.
                              int score = distance - Game.clamp(captive.orderedDish.progressPercent(candidate.getStaff().stats[1]), -200, 200) / 25;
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
                        nearest.target.release();
                        nearest.target = null;
                        nearest.clearCommands();
                     }
                  }

                  entry[1] = nearest;
                  int[] command = captive.getCommand();
                  if(command != null && command[0] == 25 && command[1] < 10) {
                     nearest.showBalloon(22, 20);
                  }
               }
            }
         }
      }

      // Countdown for the unreferenced-order scan. When it goes below zero it restarts at a random
      // 40-79.
      --data.status.values[71];
      if(data.status.values[71] < 0) {
         data.status.values[71] = Game.random(40) + 40;
      }

   }

   private void spawnRewards() {
      int index = 0;
      int rank = Game.max(data.getRank() - 2, 0);
      // Skipped only when values[1] is 0 and values[2] is 3 or 4.
      if(data.status.values[1] != 0 || data.status.values[2] != 3 && data.status.values[2] != 4) {
         // Expected draws grow 5% per rank above 2. For example, rank 30 gives 150: count 2, and a
         // 25% chance (remainder 50 / 2) of a third.
         int count = rank * 5 / 100 + 1;
         int remainder = rank * 5 % 100;
         if(Game.random(100) < remainder / 2) {
            ++count;
         }

         Animation candidates = new Animation();
         int totalWeight = 0;

         for(int i = 0; i < data.staffList.length; ++i) {
            Staff member = data.staffList[i];
            if(member.hasFlag(8) && member.status == 1) {
               // Weight is level+1, never below 1, so higher-level staff are more likely to be
               // picked.
               int weight = Game.max(member.level + 1, 1);
               totalWeight += weight;
               candidates.add(new int[]{i, weight});
            }
         }

         Animation picked = new Animation();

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
                  candidates.removeAt(i);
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
      this.cartItems = new Animation();
      int stepX = 4;
      int offset = 0;

      for(int y = -14; y >= -180; y -= 6) {
         for(int x = 10; x < 240; x += stepX) {
            // Jitter is -3..+2 on both axes.
            int cloudX = x + offset + Game.random(6) - 3;
            int cloudY = y + Game.random(6) - 3;
            int shape = Game.random(9);
            int phase = Game.random(20);
            this.cartItems.add(new int[]{cloudX, cloudY, shape, phase});
         }

         // Rows shift by 0, 8, 16, 4, 12 pixels, and spacing widens by 3 each row (4, 7, 10, ...),
         // so higher rows thin out.
         offset = (offset + 8) % 20;
         stepX += 3;
      }

   }

   /**
    * The stored stage (tileX, saved with the unit) follows any change. The effect plays only on an
    * increase and only for built units.
    */
   private void checkHarvest() {
      for(int i = 0; i < data.map.byType[3].size; ++i) {
         Unit unit = (Unit)data.map.byType[3].items[i];
         int stage = data.calcStage(unit);
         if(stage != unit.tileX) {
            if(stage > unit.tileX && unit.delayTicks <= 0) {
               int[] offset = unit.getEffectOffset();
               data.spawnEffect(unit.tile.pixelX + offset[0], unit.tile.pixelY + offset[1], 2, 0.0F, 0.0F, 0.5F);
               unit.setMoveTarget(35, 40, true);
               // Message 213 appears only the first time. Setting mode 0 goes with it.
               if(!data.isEventDone(213)) {
                  data.showNotice(213, "20");
                  this.setMode(0);
               }
            }

            unit.tileX = stage;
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
         for(int dir = 0; dir < Game.directionOffsets.length; ++dir) {
            int col = tile.col + Game.directionOffsets[dir][0];
            int row = tile.row + Game.directionOffsets[dir][1];
            Square neighbor = data.map.tiles[row][col];
            if(neighbor.getTileType() == 3) {
               int shape = neighbor.getVariant();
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
    * Affects only built units (no construction left) that have no route from any border tile of
    * their footprint; they show icon 39 for 40 frames.
    */
   private void clearUnreachable() {
      Unit[] found = data.map.unitsWithFlag(1024);

      for(int i = 0; i < found.length; ++i) {
         Unit unit = found[i];
         if(unit.delayTicks <= 0) {
            boolean connected = false;

            // only the border tiles are checked for a route
            border:
            for(int row = 0; row < unit.tiles.length; ++row) {
               for(int col = 0; col < unit.tiles[row].length; ++col) {
                  if(row <= 0 || row >= unit.tiles.length - 1 || col <= 0 || col >= unit.tiles[row].length - 1) {
                     Square square = unit.tiles[row][col];
                     if(square != null) {
                        for(int n = 0; n < square.moveCosts[0].length; ++n) {
                           if(square.moveCosts[0][n] >= 0) {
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
               found[i].actionX = 39;
               found[i].moveDuration = 40;
               found[i].stepTicks = 0;
               data.map.updateActiveSegment(found[i]);
            }
         }
      }

   }

   private int getPanelHeight() {
      return Units.width() > 240?75:60;
   }

   private int getPercentX() {
      // zoom must be non-zero. The result is the screen width in percent of zoom.
      return Units.width() * 100 / this.zoomPercent;
   }

   private int getPercentY() {
      // The bottom 24 pixels are left out.
      return (Units.height() - 24) * 100 / this.zoomPercent;
   }

   private Square getCurrentTile() {
      int[] cell = this.locateCursorCell();
      return data.map.tiles[cell[1]][cell[0]];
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

      for(int i = 0; i < Game.neighborOffsets.length; ++i) {
         int[] template = Game.neighborOffsets[i];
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
      Square[][] squares = map.tiles;
      ShopItem item = data.shopItems[itemIndex];
      int width = item.getOffsetX(this.facing);
      int height = item.getOffsetY(this.facing);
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
            if(!map.inBounds(cellX, cellY)) {
               return 1;
            }

            // cells covered by the ignored tile count as free
            if(ignored != null) {
               ShopItem ignoredItem = ignored.getTile();
               int ignoredWidth = ignoredItem.getOffsetX(ignored.getVariant());
               int ignoredHeight = ignoredItem.getOffsetY(ignored.getVariant());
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

            ShopItem existing = square.getTile();
            int existingId = existing.id;
            if(item.id == 0 && !map.isPassable(cellX, cellY)) {
               return 1;
            }

            if(existingId == item.id) {
               return 3;
            }

            // A floor item over a different, compatible floor is accepted here. This check comes
            // before the blocking test below.
            if(item.category == 1 && square.hasOverlayPermission() && square.overlay != item.id) {
               if(item.bonusSlots.length == 0) {
                  if(square.overlay != -1 && data.shopItems[square.overlay].category == 1) {
                     return 0;
                  }
               } else if(Game.indexOf(item.bonusSlots, square.overlay) != -1) {
                  return 0;
               }
            }

            if(existing.isBlocking()) {
               return 1;
            }

            // Item 18 must match the direction of the item-6 square under it: facing 0 needs
            // direction 1, facing 1 needs direction 0.
            if(item.id == 18 && existing.id == 6) {
               if(this.facing == 0 && square.getVariant() != 1) {
                  return 1;
               }

               if(this.facing == 1 && square.getVariant() != 0) {
                  return 1;
               }

               Square[][] grid = data.map.tiles;
               if(this.facing == 0) {
                  // Checks the two cells on the side the item faces for code 43.
                  if(grid[square.row][square.col + 1].getTileId() == 43 || grid[square.row - 1][square.col + 1].getTileId() == 43) {
                     return 6;
                  }
               } else if(this.facing == 1 && (grid[square.row + 1][square.col].getTileId() == 43 || grid[square.row + 1][square.col - 1].getTileId() == 43)) {
                  return 6;
               }
            }

            if(item.bonusSlots.length == 0) {
               if(data.shopItems[existingId].category != 1) {
                  if(existing.hasFlag(2048)) {
                     return 3;
                  }

                  return 1;
               }
            } else if(Game.indexOf(item.bonusSlots, existingId) == -1) {
               return 1;
            }
         }
      }

      return 0;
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
      int[] cell = data.map.pixelToGrid(data.status.values[5], data.status.values[6]);
      Order nearest = null;

      for(int dy = -1; dy < 2; ++dy) {
         for(int dx = -1; dx < 2; ++dx) {
            if(data.map.inBounds(cell[0] + dx, cell[1] + dy)) {
               Square square = data.map.tiles[cell[1] + dy][cell[0] + dx];
               if(square.getTileType() == 3) {
                  Placement cargo = square.getRegion().cargo;

                  for(int i = 0; i < cargo.cursor.size; ++i) {
                     Order order = (Order)cargo.cursor.items[i];
                     int[] position;
                     if(order.source != null) {
                        position = order.source.getPosition(order.count);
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

	/**
	 * Computes the outline codes and highlight targets for the board area around a rectangle,
	 * for one owner slot or for all of them (-1). A cell value of -99 marks a blocked cell.
	 */
	private void calcArea(int left, int top, int width, int height, int col) {
		// Rebuilt only when the board size changes; visited is not cleared here but once per group
		// below.
		if (this.placementGrid == null || this.placementGrid.length != data.map.rowCount() || this.placementGrid[0].length != data.map.columnCount()) {
			int boardWidth = data.map.columnCount();
			int boardHeight = data.map.rowCount();
			this.placementGrid = new int[boardHeight][boardWidth];
			this.floorGrid = new int[boardHeight][boardWidth];
			this.visited = new boolean[boardHeight][boardWidth];
			this.explored = new boolean[boardHeight][boardWidth];
		}
		for (int row = 0; row < this.placementGrid.length; row++) {
			for (int column = 0; column < this.placementGrid[row].length; column++) {
				this.placementGrid[row][column] = -1;
				this.floorGrid[row][column] = -1;
				this.explored[row][column] = false;
			}
		}
		// Clips the rectangle to minX..maxX and minY..maxY; left -2, width 5 with minX 0 becomes
		// left 0, width 3.
		if (left < data.map.minCol) {
			width -= data.map.minCol - left;
			left = data.map.minCol;
		}
		if (top < data.map.minRow) {
			height -= data.map.minRow - top;
			top = data.map.minRow;
		}
		if (((left + width) - 1) > data.map.maxCol) {
			width = (data.map.maxCol - left) + 1;
		}
		if (((top + height) - 1) > data.map.maxRow) {
			height = (data.map.maxRow - top) + 1;
		}
		// A rectangle wholly off the board returns with every code and target reset to -1.
		if (width <= 0 || height <= 0) {
			return;
		}
		// cellFlags spans only minX..maxX by minY..maxY, so its indices are offset by minX and
		// minY: -99 off the board, the variant for tile type 3, else -1.
		if (col != -1) {
			int mw = (data.map.maxCol - data.map.minCol) + 1;
			int mh = (data.map.maxRow - data.map.minRow) + 1;
			if (this.cellFlags == null || this.cellFlags.length != mh || this.cellFlags[0].length != mw) {
				this.cellFlags = new int[mh][mw];
			}
			for (int row = 0; row < this.cellFlags.length; row++) {
				for (int column = 0; column < this.cellFlags[row].length; column++) {
					int maybeX = data.map.minCol + column;
					int maybeY = data.map.minRow + row;
					if (!data.map.inBounds(maybeX, maybeY)) {
						this.cellFlags[row][column] = -99;
					} else {
						this.cellFlags[row][column] = -1;
						Square square = data.map.tiles[maybeY][maybeX];
						if (square.getTileType() == 3) {
							int neighbor = square.getVariant();
							this.cellFlags[row][column] = neighbor;
						}
					}
				}
			}
			// Block the cells covered by each tile's reach until the next tile
			for (int row = 0; row < this.cellFlags.length; row++) {
				for (int column = 0; column < this.cellFlags[row].length; column++) {
					if (this.cellFlags[row][column] >= 0) {
						int[] offsets = Game.neighborOffsets[this.cellFlags[row][column]];
						// Rays have no bounds test; each must reach a cell holding a variant
						// before leaving the grid.
						for (int step = 0; step < offsets.length; step += 2) {
							int currentY = row;
							int currentX = column;
							while (true) {
								currentX += offsets[step + 0];
								currentY += offsets[step + 1];
								if (this.cellFlags[currentY][currentX] >= 0) {
									break;
								}
								this.cellFlags[currentY][currentX] = -99;
							}
						}
					}
				}
			}
			// Returns early when every cell of the clipped rectangle is blocked for this owner;
			// the flag ends the row loop after the first open cell.
			int hasNonNegative = 0;
			int row = 0;
			while (true) {
				if (row >= height) {
					break;
				} else if (hasNonNegative != 0) {
					break;
				} else {
					for (int column = 0; column < width; column++) {
						int mappedX = (left + column) - data.map.minCol;
						int mappedY = (top + row) - data.map.minRow;
						if (mappedY >= 0 && this.cellFlags.length > mappedY && mappedX >= 0 && this.cellFlags[mappedY].length > mappedX) {
							if (this.cellFlags[mappedY][mappedX] != -99) {
								hasNonNegative = 1;
								break;
							}
						}
					}
					row++;
				}
			}
			if (hasNonNegative == 0) {
				return;
			}
		}
		// Find the groups that stand in the rectangle or reach into it
		boolean[] groupHit = new boolean[data.map.sections.length];
		for (int group = 0; group < data.map.sections.length; group++) {
			// Cleared per group, so one group's rays never stop on another group's cells.
			for (int row = 0; row < this.visited.length; row++) {
				for (int column = 0; column < this.visited[row].length; column++) {
					this.visited[row][column] = false;
				}
			}
			// The first member's owner decides for the whole group; -1 takes every group.
			if (col == -1 || data.map.sections[group][0].tile.type.id == col) {
				Placement[] members = data.map.sections[group];
				for (int k = 0; k < members.length; k++) {
					Placement member = members[k];
					byte x = member.tile.tile.col;
					byte y = member.tile.tile.row;
					// Members are marked before the ray walk, so rays below stop at the group's
					// own cells.
					this.visited[y][x] = true;
					if (left <= x && x < left + width && top <= y && y < top + height) {
						groupHit[group] = true;
						break;
					}
				}
				if (!groupHit[group]) {
					search:
					for (int k = 0; k < members.length; k++) {
						Placement member = members[k];
						int[] offsets = Game.neighborOffsets[member.tile.direction];
						int step = 0;
						directions:
						while (step < offsets.length) {
							int x = member.tile.tile.col;
							int y = member.tile.tile.row;
							do {
								x += offsets[step + 0];
								y += offsets[step + 1];
								// A ray ends at a cell this group already walked and the next
								// direction is tried; reaching the rectangle marks the group hit
								// and ends its search.
								if (this.visited[y][x]) {
									step += 2;
									continue directions;
								}
								this.visited[y][x] = true;
							} while (left > x || x >= left + width || top > y || y >= top + height);
							groupHit[group] = true;
							break search;
						}
					}
				}
			}
		}
		// Bounds start as the clipped rectangle and widen to cover every hit group's members.
		int maxY = top + height - 1;
		int maxX = left + width - 1;
		int minX = left;
		int minY = top;
		for (int group = 0; group < groupHit.length; group++) {
			if (groupHit[group]) {
				for (int k = 0; k < data.map.sections[group].length; k++) {
					Placement member = data.map.sections[group][k];
					byte x = member.tile.tile.col;
					byte y = member.tile.tile.row;
					if (x < minX) {
						minX = x;
					}
					if (x > maxX) {
						maxX = x;
					}
					if (y < minY) {
						minY = y;
					}
					if (y > maxY) {
						maxY = y;
					}
				}
			}
		}
		// Grow the bounds until they enclose every region that overlaps them
		boolean stable;
		// Repeats until a full pass changes nothing; minY, maxX and maxY grow at once, while
		// newMinX is applied after each row so that row's column loop keeps its range.
		do {
			stable = true;
			for (int y = minY; y <= maxY && stable; y++) {
				int newMinX = minX;
				for (int x = minX; x <= maxX; x++) {
					Unit unit = data.map.tiles[y][x].getRegionLeader().getRegion();
					if (unit != null) {
						if (unit.tiles[0][0].col < newMinX) {
							newMinX = unit.tiles[0][0].col;
							stable = false;
						}
						if (unit.tiles[0][0].row < minY) {
							minY = unit.tiles[0][0].row;
							stable = false;
						}
						if (maxX < unit.tile.col) {
							maxX = unit.tile.col;
							stable = false;
						}
						if (maxY < unit.tile.row) {
							maxY = unit.tile.row;
							stable = false;
						}
						if (!stable) {
							break;
						}
					}
				}
				minX = newMinX;
			}
		} while (!stable);
		// Local grid offset by minX and minY: [0] holds a state (-99 blocked, -1 free, >= 0 a
		// variant or direction), [1] the kind an outline must match.
		int[][][] cellTypes = new int[(maxY - minY) + 1][(maxX - minX) + 1][2];
		for (int row = 0; row < cellTypes.length; row++) {
			for (int column = 0; column < cellTypes[row].length; column++) {
				cellTypes[row][column][0] = -99;
			}
		}
		for (int group = 0; group < groupHit.length; group++) {
			if (groupHit[group]) {
				for (int k = 0; k < data.map.sections[group].length; k++) {
					Placement tile = data.map.sections[group][k];
					Square square = tile.tile.tile;
					int column = square.col - minX;
					cellTypes[square.row - minY][column][0] = tile.tile.direction;
					this.explored[square.row][square.col] = true;
				}
			}
		}
		// Rays from variants open blocked cells until they meet any cell that is not blocked.
		for (int row = 0; row < cellTypes.length; row++) {
			for (int column = 0; column < cellTypes[row].length; column++) {
				if (cellTypes[row][column][0] >= 0) {
					int[] offsets = Game.neighborOffsets[cellTypes[row][column][0]];
					for (int step = 0; step < offsets.length; step += 2) {
						int currentY = row;
						int currentX = column;
						while (true) {
							currentX += offsets[step + 0];
							currentY += offsets[step + 1];
							if (cellTypes[currentY][currentX][0] != -99) {
								break;
							}
							cellTypes[currentY][currentX][0] = -1;
							this.explored[minY + currentY][minX + currentX] = true;
						}
					}
				}
			}
		}
		// Variant cells become plain free cells too.
		for (int row = 0; row < cellTypes.length; row++) {
			for (int column = 0; column < cellTypes[row].length; column++) {
				if (cellTypes[row][column][0] != -99) {
					cellTypes[row][column][0] = -1;
				}
			}
		}
		if (col != -1) {
			for (int row = 0; row < height; row++) {
				for (int column = 0; column < width; column++) {
					int probeX = left + column;
					int probeY = top + row;
					if (data.map.inBounds(probeX, probeY)) {
						Square tile = data.map.tiles[probeY][probeX];
						// Opens rectangle cells where canPlace returns 0 or the square is
						// targetable.
						if (canPlace(col, probeX, probeY, null) == 0 || tile.isTargetable()) {
							this.explored[probeY][probeX] = true;
							int cellX = probeX - minX;
							int cellY = probeY - minY;
							if (cellTypes[cellY][cellX][0] == -99) {
								cellTypes[cellY][cellX][0] = -1;
							}
						}
					}
				}
			}
		} else {
			for (int row = 0; row < cellTypes.length; row++) {
				for (int column = 0; column < cellTypes[row].length; column++) {
					Square tile = data.map.tiles[minY + row][minX + column];
					if (tile.getTile().rarity != 1 && !tile.isTargetable()) {
						cellTypes[row][column][0] = -99;
					}
				}
			}
			// With all owners the rectangle itself is blocked, so no outline passes over its
			// cells.
			for (int row = 0; row < height; row++) {
				for (int column = 0; column < width; column++) {
					int boardX = (left + column) - minX;
					int boardY = (top + row) - minY;
					if (boardY >= 0 && boardY < cellTypes.length && boardX >= 0 && boardX < cellTypes[boardY].length) {
						cellTypes[boardY][boardX][0] = -99;
					}
				}
			}
		}
		for (int row = 0; row < cellTypes.length; row++) {
			for (int column = 0; column < cellTypes[row].length; column++) {
				if (!data.map.inBounds(minX + column, minY + row)) {
					cellTypes[row][column][0] = -99;
				}
			}
		}
		// Outlines join only cells of equal kind: the route mask value with all owners, else col.
		if (col == -1) {
			int[][] routeMask = computeRouteMask();
			for (int row = 0; row < cellTypes.length; row++) {
				for (int column = 0; column < cellTypes[row].length; column++) {
					if (cellTypes[row][column][0] == -1) {
						cellTypes[row][column][1] = routeMask[minY + row][minX + column];
					}
				}
			}
		} else {
			for (int row = 0; row < cellTypes.length; row++) {
				for (int column = 0; column < cellTypes[row].length; column++) {
					if (cellTypes[row][column][0] == -1) {
						cellTypes[row][column][1] = col;
					}
				}
			}
		}
		// Trace closed outlines around the connected free cells of the same kind
		Animation outline = new Animation();
		while (true) {
			for (int row = 0; row < cellTypes.length; row++) {
				for (int column = 0; column < cellTypes[row].length; column++) {
					// Each pass resets direction marks to -1 but keeps blocked cells, so the
					// row-major search below starts every new outline at the topmost, then
					// leftmost free cell.
					if (cellTypes[row][column][0] != -99) {
						cellTypes[row][column][0] = -1;
					}
				}
			}
			int startX = -1;
			int startY = -1;
			find:
			for (int row = 0; row < cellTypes.length; row++) {
				for (int column = 0; column < cellTypes[row].length; column++) {
					if (cellTypes[row][column][0] == -1) {
						startY = row;
						startX = column;
						break find;
					}
				}
			}
			if (startX == -1) {
				break;
			}
			int targetKind = cellTypes[startY][startX][1];
			int dir = 1;
			// Takes the first of directions 1, 2, 3, 0 whose neighbour is free and of the same
			// kind; if none is, the four increments bring dir back to 1.
			for (int turn = 0; turn < 4; turn++) {
				int neighborX = Game.directionOffsets[dir][0] + startX;
				int neighborY = Game.directionOffsets[dir][1] + startY;
				if (neighborY >= 0 && neighborY < cellTypes.length && neighborX >= 0 && neighborX < cellTypes[neighborY].length
						&& cellTypes[neighborY][neighborX][0] == -1 && cellTypes[neighborY][neighborX][1] == targetKind) {
					break;
				}
				dir++;
				dir %= 4;
			}
			int startKind = cellTypes[startY][startX][1];
			Vector vector = new Vector();
			vector.add(new int[] { startX, startY, dir, 0 });
			int[][] lastPosition;
			while (true) {
				if (vector.size() <= 0) {
					lastPosition = null;
					break;
				}
				int[] stack = (int[]) vector.lastElement();
				int stackX = stack[0];
				int stackY = stack[1];
				int stackDir = stack[2];
				int tries = stack[3];
				// A cell whose three directions are used up is blocked and popped, so no later
				// path re-enters that dead end.
				if (stack[3] >= 3) {
					cellTypes[stackY][stackX][0] = -99;
					vector.removeElementAt(vector.size() - 1);
					continue;
				}
				stack[3]++;
				// Each stack entry tries dir-1, dir and dir+1 modulo 4, never dir+2; for dir 0,
				// tries 0, 1 and 2 give 3, 0 and 1.
				int startTurnDir = (stackDir - 1 + tries + 4) % 4;
				int nextX = stackX + Game.directionOffsets[startTurnDir][0];
				int nextY = Game.directionOffsets[startTurnDir][1] + stackY;
				if (nextX < 0 || nextY < 0 || cellTypes.length <= nextY || cellTypes[nextY].length <= nextX
						|| cellTypes[nextY][nextX][0] == -99 || cellTypes[nextY][nextX][1] != startKind) {
					continue;
				}
				// Storing the direction taken marks the cell as visited (>= 0) and lets the loop
				// below be replayed from the cells alone.
				cellTypes[stackY][stackX][0] = startTurnDir;
				if (cellTypes[nextY][nextX][0] == -1) {
					vector.add(new int[] { nextX, nextY, startTurnDir, 0 });
					continue;
				}
				// Reached a visited cell: follow the stored directions around the closed loop
				Animation path = new Animation();
				int pathY = nextY;
				int pathX = nextX;
				do {
					int[] offsets = Game.directionOffsets[cellTypes[pathY][pathX][0]];
					path.add(new int[] { pathX, pathY });
					pathX += offsets[0];
					pathY += offsets[1];
				} while (pathX != nextX || pathY != nextY);
				lastPosition = new int[path.size][];
				for (int k = 0; k < lastPosition.length; k++) {
					lastPosition[k] = (int[]) path.items[k];
				}
				break;
			}
			// An empty stack means no closed loop from this start, and tracing ends for the whole
			// method, so free cells not yet outlined get no codes.
			if (lastPosition == null) {
				break;
			}
			// Loop cells are blocked first so the template rays below stop on the outline itself.
			for (int k = 0; k < lastPosition.length; k++) {
				int x = lastPosition[k][0];
				cellTypes[lastPosition[k][1]][x][0] = -99;
			}
			// Blocking along each template's rays keeps later passes from starting on those cells.
			for (int k = 0; k < lastPosition.length; k++) {
				int[] previousPath = lastPosition[((k - 1) + lastPosition.length) % lastPosition.length];
				int[] nextPath = lastPosition[(k + 1) % lastPosition.length];
				int mask = findTemplate(lastPosition[k][0], lastPosition[k][1], previousPath[0], previousPath[1], nextPath[0], nextPath[1]);
				if (mask != -1) {
					int[] offsets = Game.neighborOffsets[mask];
					for (int step = 0; step < offsets.length; step += 2) {
						int probeX = lastPosition[k][0];
						int probeY = lastPosition[k][1];
						while (true) {
							probeX += offsets[step + 0];
							probeY += offsets[step + 1];
							if (cellTypes[probeY][probeX][0] == -99) {
								break;
							}
							cellTypes[probeY][probeX][0] = -99;
						}
					}
				}
			}
			outline.add(lastPosition);
		}
		int[][][] outlineA = new int[outline.size][][];
		for (int i = 0; i < outlineA.length; i++) {
			outlineA[i] = (int[][]) outline.items[i];
		}
		for (int i = 0; i < outlineA.length; i++) {
			int[][] outlineModel = outlineA[i];
			for (int k = 0; k < outlineModel.length; k++) {
				int[] previousPath = outlineModel[((k - 1) + outlineModel.length) % outlineModel.length];
				int[] nextPath = outlineModel[(k + 1) % outlineModel.length];
				int mask = findTemplate(outlineModel[k][0], outlineModel[k][1], previousPath[0], previousPath[1], nextPath[0], nextPath[1]);
				if (mask != -1) {
					// The code is the template plus 100 times the kind; template 5 of kind 2 gives
					// 205, and % 100 further down gives back 5.
					mask += cellTypes[outlineModel[k][1]][outlineModel[k][0]][1] * 100;
				}
				this.placementGrid[outlineModel[k][1] + minY][outlineModel[k][0] + minX] = mask;
			}
		}
		for (int row = minY; row <= maxY; row++) {
			for (int column = minX; column <= maxX; column++) {
				if (data.map.inBounds(column, row)) {
					this.floorGrid[row][column] = 10;
				}
			}
		}
		for (int row = minY; row <= maxY; row++) {
			for (int column = minX; column <= maxX; column++) {
				if (this.placementGrid[row][column] >= 0) {
					int[] offsets = Game.neighborOffsets[this.placementGrid[row][column] % 100];
					for (int step = 0; step < offsets.length; step += 2) {
						int currentY = row;
						int currentX = column;
						while (true) {
							currentX += offsets[step + 0];
							currentY += offsets[step + 1];
							if (this.placementGrid[currentY][currentX] >= 0 || this.floorGrid[currentY][currentX] == 11) {
								break;
							}
							this.floorGrid[currentY][currentX] = 11;
						}
					}
				}
			}
		}
		// Hit group cells without a code become -99; those whose code equals tile id times 100
		// plus variant are cleared to -1.
		for (int group = 0; group < data.map.sections.length; group++) {
			if (groupHit[group]) {
				for (int k = 0; k < data.map.sections[group].length; k++) {
					Square tile = data.map.sections[group][k].tile.tile;
					int event = this.placementGrid[tile.row][tile.col];
					if (event == -1) {
						this.placementGrid[tile.row][tile.col] = -99;
					} else if (event == (tile.getTileId() * 100) + tile.getVariant()) {
						this.placementGrid[tile.row][tile.col] = -1;
					}
				}
			}
		}
		for (int row = minY; row <= maxY; row++) {
			for (int column = minX; column <= maxX; column++) {
				if (this.floorGrid[row][column] == 11 && this.placementGrid[row][column] != -99) {
					ShopItem item = data.map.tiles[row][column].getTile();
					// Blocks a ray cell whose tile has flag 2048 and a non-empty bonusSlots
					// without 11.
					if (item.hasFlag(2048) && item.bonusSlots.length > 0 && Game.indexOf(item.bonusSlots, 11) == -1) {
						this.placementGrid[row][column] = -99;
					}
				}
			}
		}
		// Cells neither explored nor coded lose their target; coded cells go back to 10,
		// overriding 11.
		for (int row = 0; row < this.placementGrid.length; row++) {
			for (int column = 0; column < this.placementGrid[row].length; column++) {
				if (this.explored[row][column] || this.placementGrid[row][column] != -1) {
					if (this.placementGrid[row][column] >= 0) {
						this.floorGrid[row][column] = 10;
					}
				} else {
					this.floorGrid[row][column] = -1;
				}
			}
		}
		for (int row = 0; row < this.floorGrid.length; row++) {
			for (int column = 0; column < this.floorGrid[row].length; column++) {
				Square tile = data.map.tiles[row][column];
				// Clears the target when it equals the tile id or the permitted overlay; a target
				// of 10 also needs a negative code under overlayParam 0 and a code other than -99
				// under overlayParam 1.
				if (this.floorGrid[row][column] != -1
						&& (this.floorGrid[row][column] == tile.getTileId() || tile.hasOverlayPermission() && this.floorGrid[row][column] == tile.overlay)
						&& (this.floorGrid[row][column] != 10
						|| (tile.overlayParam != 0 || this.placementGrid[row][column] < 0) && (tile.overlayParam != 1 || this.placementGrid[row][column] != -99))) {
					this.floorGrid[row][column] = -1;
				}
			}
		}
	}

    // Issues one draw for every layer bit set in layerBits.
    private void drawSprite(int layerBits, int kind, int key, int depth,
            int sprite, int frame, int x, int y,
            int extra, int brightness) {
        // Bit n selects layer n, so layerBits 5 draws layers 0 and 2.
        for (int layer = 0; layer < 4; layer++) {
            if (BitUtil.has(layerBits, 1 << layer)) {
                data.queueSprite(layer, kind, key, depth, sprite, frame, x, y, 0, -1, brightness);
            }
        }
    }

    private void drawSpriteLayer(int layerBits, int kind, int key, int depth,
            int sprite, int frame, int x, int y, int extra,
            int part, int brightness) {
        for (int layer = 0; layer < 4; layer++) {
            if (BitUtil.has(layerBits, 1 << layer)) {
                data.queueSprite(layer, kind, key, depth, sprite, frame, x, y, extra,
                        part, brightness);
            }
        }
    }

    private void drawUnitStep(int x, int y, int baseDepth, int unused, Square tile, int itemIndex, int style,
            int[][] dirtyRects, int[] visibleArea, int brightness) {
        if (itemIndex != -1) {
            ShopItem item = data.shopItems[itemIndex];
            int mirrored = (item.flags & 2) > 0 ? 1 : 0;
            // Sheet and sprite are packed into maxLevel as sheet * 1000 + sprite, so 2017 selects
            // sprite 17 of sheet 2.
            Sprite sprite = data.sheets[item.maxLevel / 1000].sprites[item.maxLevel % 1000];
            int[] bounds = data.frameRect(sprite, x, y, style);

            if (item.kind == 6 && (style == 6 || style == 7)) {
                Game.prepareFrame();
                int layers = overlaps(visibleArea, bounds);
                if (layers != 0) {
                    int depth = item.orderedSlots[style][0][1] + baseDepth;

                    // Style 6 takes the brightness of the cell one row up and one column right,
                    // and style 7 the cell one row down and one column left, so the tile must
                    // not sit on those board edges.
                    int secondBrightness = style == 6
                            ? data.map.tiles[tile.row - 1][tile.col + 1].brightness
                            : style == 7
                                ? data.map.tiles[tile.row + 1][tile.col - 1].brightness
                                : brightness;

                    // The draw key packs kind, row and col as kind * 10000 + row * 100 + col, so
                    // kind 6 at row 3, col 12 gives 60312. It stays unique only while row and col
                    // are below 100.
                    drawSpriteLayer(layers, 2, item.kind * 10000 + tile.row * 100 + tile.col, depth,
                            item.maxLevel, style, x, y, 0,
                            196612, brightness);
                    // The second layer uses depth + 1 so that it follows the first one in the
                    // draw order.
                    depth++;
                    drawSpriteLayer(layers, 2, item.kind * 10000 + tile.row * 100 + tile.col, depth,
                            item.maxLevel, style, x, y, 0,
                            262149, secondBrightness);
                }
            } else {
                for (int slot = 0; slot < item.orderedSlots[style].length; slot++) {
                    int slotDepth = item.orderedSlots[style][slot][1];
                    int partBrightness = brightness;
                    int layers;
                    // Items with flag bit 2 always use the mask test, whatever the slot offset.
                    if (mirrored != 0) {
                        layers = overlapMask(dirtyRects, bounds);
                    } else if (slotDepth > -99900) {
                        layers = overlaps(visibleArea, bounds);
                    } else {
                        // Offsets at or below -99900 carry a -101500 bias and use the mask test
                        slotDepth += 101500;
                        if (item.kind == 6 && (style == 3 || style == 2)) {
                            Game.prepareFrame();
                            if (style == 3) {
                                // Style 3 needs a column to the left and style 2 a row
                                // above, so col and row must be at least 1 here.
                                partBrightness = data.map.tiles[tile.row][tile.col - 1].brightness;
                            } else if (style == 2) {
                                partBrightness = data.map.tiles[tile.row - 1][tile.col].brightness;
                            }
                        }
                        layers = overlapMask(dirtyRects, bounds);
                    }
                    if (layers != 0) {
                        drawSpriteLayer(layers, 2,
                                item.kind * 10000 + tile.row * 100 + tile.col,
                                slotDepth + baseDepth,
                                item.maxLevel, style, x, y, 0,
                                item.orderedSlots[style][slot][0],
                                partBrightness);
                    }
                }
            }
        }
    }

    /**
     * The banner position comes from view params 5 and 6. autoTrack is set after setMode and stays
     * true in mode 5.
     */
    private void attachUnit(BattleUnit unit) {
        targetUnit = unit;
        activeDish = null;
        focusUnit = unit;
        focusTile = null;
        animFrame = 0;
        this.bannerX = data.status.values[5];
        this.bannerY = data.status.values[6];
        setMode(5);
        autoTrack = true;
    }

    private void drawTerrainTiles(Square tile, SpriteSet image, int layerBits,
            int x, int y, int sprite, int frame, int unused, int unused2,
            int brightness, int key) {
        if (tile != null) {
            int[][] parts = image.sprites[sprite].getRects(frame);
            if (parts.length > 0) {
                // The draw kind depends on the sheet and the checks run in order, so a sheet that is
                // both sprites and sheets[0] gets kind 3. Sheets not listed get kind 4.
                int kind = 4;
                if (image == data.sprites) kind = 3;
                else if (image == data.objectSheet) kind = 6;
                else if (image == data.sheets[0]) kind = 5;

                // Parts start on the tile's bottom pixel row until a -9 part moves the base line.
                int depth = 0 + tile.getPixelYBottom();
                for (int i = 0; i < parts.length; i++) {
                    // A part marked -9 moves the base line to another row
                    if (parts[i][1] == -9) {
                        int[] part = image.sprites[sprite].getFrame(frame, i);
                        depth = 0 + tile.rowToPixel(part[7]);
                    } else {
                        drawSpriteLayer(layerBits, kind, key, depth, sprite, frame, x, y, 0, i, brightness);
                    }
                }
            }
        }
    }

    private void drawUnits(int[] visibleArea, int[][] dirtyRects) {
        Game.prepareFrame();
        int xOffset = 0 - scrollX;
        // Screen content starts 24 pixels down, matching the viewport top set before the flush.
        int yOffset = 24 - scrollY;

        boolean current = isCurrent();
        boolean isDraw = current && (mode == 0 || mode == 5);
        // Filtering applies only during the first 10 blink phases, and only when the item in use
        // has category 3. In mode 2 that is the active item, and in mode 3 the other item, which
        // must be set.
        boolean filterUnits = (visibleArea != null && targetIndex != -1 && blinkPhase < 10)
                && (((mode == 2) && (data.shopItems[activeIndex].category == 3))
                        || ((mode == 3) && (otherUnitIndex != -1) && (data.shopItems[otherUnitIndex].category == 3)));

        drawVisibleScene(visibleArea, dirtyRects);
        debugStep = 13;

        for (int i = 0; i < data.units.size; i++) {
            BattleUnit unit = (BattleUnit) data.units.items[i];
            if (!unit.active) continue;

            // While a target is chosen, skip units whose cell or region is marked
            if (filterUnits) {
                int[] location = data.map.pixelToGrid((int) unit.posX, (int) unit.posY);
                Square tile = data.map.tiles[location[1]][location[0]];
                // A unit is drawn only if its own cell is coded -1 and every cell of its region is
                // -1 too. Any other code hides it.
                if (placementGrid[tile.row][tile.col] == -1) {
                    Unit region = tile.getRegion();
                    boolean allClear = true;
                    if (region != null) {
                        for (int r = 0; r < region.tiles.length; r++) {
                            for (int c = 0; c < region.tiles[r].length; c++) {
                                Square cell = region.tiles[r][c];
                                if (placementGrid[cell.row][cell.col] != -1) {
                                    allClear = false;
                                    break;
                                }
                            }
                            if (!allClear) break;
                        }
                    }
                    if (!allClear) {
                        continue;
                    }
                } else {
                    continue;
                }
            }

            int[] location = data.map.pixelToGrid((int) unit.posX, (int) unit.posY);
            int brightness = data.map.tiles[location[1]][location[0]].brightness;
            for (int step = 0; step < unit.historyCount; step++) {
                int[] entry = unit.counters[step];
                // An unset owner slot is filled with this unit's list index. The change stays in
                // counters, so later frames keep that index.
                if (entry[1] == -1) {
                    entry[1] = i;
                }
                data.queueSprite(0, entry[0], entry[1], entry[2], entry[3], entry[4], entry[5], entry[6], 0, entry[8], brightness);
            }
            if (current) {
                if (unit.lastAction != -1) {
                    int afx = unit.labelX + xOffset;
                    int afy = unit.baseY + yOffset - 2 - 4;
                    // With a buff or burn active the label moves up 8 pixels.
                    if (unit.buffTicks > 0 || unit.burnTurns > 0) afy -= 8;
                    data.queueSprite(0, 0, -1, unit.counters[0][2] + 1, 9, unit.lastAction, afx, afy, 0, unit.expGained, 255);
                    // expGained acts as the label's frame counter. The label is cleared once it
                    // reaches kills.
                    unit.expGained++;
                    if (unit.expGained >= unit.kills) {
                        unit.lastAction = -1;
                    }
                } else if (unit.hitCount != -1 && unit.cooldownTick <= 0 && mode == 0) {
                    int afx = unit.labelX + xOffset;
                    int afy = unit.baseY + yOffset - 2 - 4;
                    if (unit.buffTicks > 0 || unit.burnTurns > 0) afy -= 8;

                    // Hit code 38 draws as kind 12 and passes the action history count.
                    if (unit.hitCount == 38) {
                        data.queueSprite(0, 12, unit.actionHistory.size, unit.counters[0][2] + 1, 9, unit.hitCount, afx, afy, 0, unit.frame, 255);
                    } else {
                        data.queueSprite(0, 0, -1, unit.counters[0][2] + 1, 9, unit.hitCount, afx, afy, 0, unit.frame, 255);
                    }
                }

                if (isDraw) {
                    if (unit.baseRange == 1 && unit.burnTurns > 0) {
                        int afx = unit.labelX + xOffset;
                        int afy = unit.baseY + yOffset - 2 - 5;
                        int[] iconRect = data.frameRect(data.iconSheet.sprites[52], afx, afy, 0);
                        // The icon bounds are widened by 10 pixels on each side before the
                        // viewport test, so icons partly off screen are still drawn.
                        if (Geometry.intersects(0, 24, viewWidth, viewHeight, iconRect[0] - 10, iconRect[1], iconRect[2] + 20, iconRect[3])) {
                            data.queueSprite(0, 17, i, unit.counters[0][2] + 1000, 0, 0, afx, afy, 0, -1, 255);
                        }
                    } else {
                        boolean highlighted = (unit.baseRange == 1) && (unit.buffTicks > 0 || targetUnit == unit);
                        if (highlighted) {
                            int afx = unit.labelX + xOffset;
                            int afy = unit.baseY + yOffset - 2 - 5;
                            int[] iconRect = data.frameRect(data.iconSheet.sprites[52], afx, afy, 0);
                            if (Geometry.intersects(0, 24, viewWidth, viewHeight, iconRect[0] - 10, iconRect[1], iconRect[2] + 20, iconRect[3])) {
                                data.queueSprite(0, 13, i, unit.counters[0][2] + 1000, 0, 0, afx, afy, 0, -1, 255);
                            }
                        } else if (unit.aura > 0) {
                            int afx = unit.labelX + xOffset;
                            int afy = unit.baseY + yOffset - 2 - 5;
                            int[] iconRect = data.frameRect(data.iconSheet.sprites[52], afx, afy, 0);
                            if (Geometry.intersects(0, 24, viewWidth, viewHeight, iconRect[0] - 10, iconRect[1], iconRect[2] + 20, iconRect[3])) {
                                data.queueSprite(0, 14, i, unit.counters[0][2] + 1000, 0, 0, afx, afy, 0, -1, 255);
                            }
                        }

                        int[] command = unit.getCommand();
                        if ((command != null) && (command[0] == 25) && unit.hitCount == -1
                                && unit.lastAction == -1) {
                            if (unit.orderedDish != null) {
                                // The armor icon shows while command[1] is below 60, or at any value for
                                // the targeted unit.
                                if ((command[1] < 60) || (targetUnit == unit)) {
                                    int afx = unit.labelX + xOffset;
                                    int afy = unit.baseY + yOffset - 2 + 0;
                                    if (highlighted) {
                                        // When the highlight icon is also shown, the armor icon
                                        // moves up 10 pixels, and for the targeted unit also 14
                                        // pixels left.
                                        if (targetUnit == unit) afx -= 14;
                                        afy -= 10;
                                    }
                                    if (Geometry.intersects(0, 24, viewWidth, viewHeight, afx - 30, afy - 20, afx + 60, afy + 40)) {
                                        data.queueSprite(0, 15, i, unit.counters[0][2] + 1000, 0, command[1], afx, afy, 0, -1, 255);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // This second pass draws units of kind 1 with a non-empty action history that are carried
        // by a captor of category 3.
        for (int i = 0; i < data.units.size; i++) {
            BattleUnit unit = (BattleUnit) data.units.items[i];
            if (unit.kind != 1) continue;
            if ((unit.actionHistory == null) || (unit.actionHistory.size == 0)) continue;
            if ((unit.captor == null) || (unit.captor.type.category != 3)) continue;
            Unit captor = unit.captor;

            int dir = captor.getSlotType();
            if (dir != -1) {
                Square tile = captor.tile;
                int[] size = captor.getAnchor();

                int x;
                int y;
                int boxTop;
                int boxLeft;
                int px;
                int py;

                // Directions 1 and 2 step 2 pixels and the others 4. For example, offset (1, 1) in
                // direction 0 gives x = 8 - 12 = -4 and y = 4 - 6 = -2.
                int dirPixel = 4;
                if ((dir == 2) || (dir == 1)) {
                    dirPixel = 2;
                }
                x = (Game.directionOffsets[dir][0]) * dirPixel * 2;
                y = dirPixel * (Game.directionOffsets[dir][1]) * 1;
                if (dir == 0) {
                    x -= 12;
                    y -= 6;
                } else if (dir == 3) {
                    x += 12;
                    y -= 6;
                } else if (dir == 2) {
                    x -= 14;
                    y -= 7;
                } else if (dir == 1) {
                    x += 14;
                    y -= 7;
                }

                px = tile.pixelX + xOffset + size[0] + x;
                py = tile.pixelY + yOffset + size[1] + y - 10;

                // The history count is clamped to the frames that sprite 55 has.
                int temp = Game.clamp(unit.actionHistory.size, 0, data.sprites.sprites[55].getFrameCount() - 1);
                int[] frameRect = data.frameRect(data.sprites.sprites[55], px, py, temp);
                boxLeft = frameRect[0] - 10;
                boxTop = frameRect[1];
                // This is the same widened viewport test, written out inline.
                if (frameRect[2] + boxLeft + 20 >= 0 && 24 <= frameRect[3] + boxTop && viewWidth + 0 >= boxLeft && viewHeight + 24 >= boxTop) {
                    // The sort key is the pixel y times 100, minus 10. For example, y 50 gives
                    // 4990, and 5990 in directions 1 and 2, which adds 1000 so those draws sort
                    // later.
                    temp = tile.pixelY + size[1] + y;
                    temp *= 100;
                    temp += -10;
                    if ((dir == 2) || (dir == 1)) {
                        temp += 1000;
                    }
                    data.queueSprite(0, 11, i, temp, 0, 0, px, py, 0, -1, 255);
                }
            }
        }

        viewport[0] = 0;
        viewport[1] = 24;
        viewport[2] = viewWidth;
        viewport[3] = viewHeight;

        data.flushDraws(xOffset, yOffset, viewport);
    }

    /**
     * Flag 128 on the item selects mode 2 and any other item mode 1. The target, hover, blink and
     * move state is reset. cancelled is cleared only when clearCancel is true. The method always
     * returns true.
     */
    private boolean selectUnit(int itemIndex, boolean clearCancel, Square tile, int variant) {
        ShopItem item = data.shopItems[itemIndex];
        activeIndex = itemIndex;
        int fx = Game.facingOf(variant, 0);
        facing = fx;
        targetIndex = -1;
        hoverCell = -1;
        if (clearCancel) cancelled = false;
        if (BitUtil.has(item.flags, 128)) {
            setMode(2);
        } else {
            setMode(1);
        }
        updateGrids(tile);
        blinkPhase = 0;
        targetUnit = null;
        activeDish = null;
        autoTrack = false;
        focusUnit = null;
        moveCount = 0;
        needsRedraw = false;
        return true;
    }

    /**
     * Rectangles are x, y, width, height. Only the strict comparisons reject, so rectangles whose
     * edges just touch still return 1. The result is used as layer bits, so a hit draws
     * layer 0 only.
     */
    private static int overlaps(int[] rect, int[] other) {
        if ((rect[0] > other[0] + other[2]) || (rect[1] > other[1] + other[3])
                || (rect[0] + rect[2] < other[0]) || (rect[1] + rect[3] < other[1])) {
            return 0;
        }

        return 1;
    }

    /**
     * updateButton runs before mode is assigned, so this.mode still holds the previous mode during
     * that call. Every mode change also clears pendingRequest, effectFrame and needsRedraw, and
     * autoMoveFlag is true only in mode 6.
     */
    private void setMode(int modeIn) {
        updateButton(modeIn);
        this.effectFrame = 0;
        this.pendingRequest = null;
        this.mode = modeIn;
        if (this.mode == 6) {
            autoMoveFlag = true;
        } else {
            autoMoveFlag = false;
        }
        needsRedraw = false;
    }

    private void setPhase(int phase) {
        setMode(phase);
    }

    private void renderBoard(Graphics canvas) {
        final boolean tinted = this.data.status.values[10] == 1;
        // These are the world-to-screen offsets. The y offset adds the 24-pixel top strip, and
        // every literal 24 in this method is that strip's height.
        final int offsetX = 0 - this.scrollX;
        final int offsetY = 24 - this.scrollY;
        // This flag is false while suspended or while a dialog is open. It hides the pointer
        // icons, the message log and the edge bar.
        boolean showOverlays = !this.suspended;
        if (this.dialogIndex != -1) {
            showOverlays = false;
        }
        // debugStep records the last stage reached in this method and ends at 33. A value stuck
        // below 33 shows where a frame stopped.
        this.debugStep = 3;
        // In range mode with a rarity-3 item, the terrain is redrawn only when bestScore is 0, 10
        // or -5. The increment below keeps bestScore cycling from 0 to 19, so this normally
        // happens twice per 20-frame cycle.
        if (((this.mode == 2 && this.data.shopItems[this.activeIndex].rarity == 3) || (this.mode == 3 && this.otherUnitIndex != -1 && this.data.shopItems[this.otherUnitIndex].rarity == 3)) && this.targetIndex != -1) {
            if (this.blinkPhase == 0 || this.blinkPhase == 10 || this.blinkPhase == -5) {
                this.resetCursor();
            }
        }
        // The backing images are 100/60 of the screen plus one pixel, so they can hold the view
        // when it is shown at 60 percent. For example, a 240-pixel-wide screen gives 240 * 100 /
        // 60 + 1 = 401.
        final int imageWidth = this.renderer.getWidth() * 100 / 60 + 1;
        final int imageHeight = this.renderer.getHeight() * 100 / 60 + 1;
        // All four offscreen objects are created together and share one size, so checking subImage
        // alone decides whether all of them are rebuilt. Each Graphics is disposed before its
        // Image is recycled.
        if (BoardView.subImage == null || BoardView.subImage.getWidth() != imageWidth || BoardView.subImage.getHeight() != imageHeight) {
            if (BoardView.subImage != null) {
                BoardView.subWindow.dispose();
                BoardView.subImage.dispose();
                BoardView.mainWindow.dispose();
                BoardView.mainImage.dispose();
            }
            BoardView.subWindow = (BoardView.subImage = Image.create(imageWidth, imageHeight, false)).getGraphics();
            BoardView.subWindow.setColor(0, 0, 0);
            BoardView.subWindow.fillRect(0.0f, 0.0f, (float)imageWidth, (float)imageHeight);
            BoardView.mainWindow = (BoardView.mainImage = Image.create(imageWidth, imageHeight, false)).getGraphics();
            BoardView.mainWindow.setColor(0, 0, 0);
            BoardView.mainWindow.fillRect(0.0f, 0.0f, (float)imageWidth, (float)imageHeight);
            // New images start out black, so the terrain must be drawn again before anything is
            // composited over them.
            this.resetCursor();
        }
        if (this.mode == 0 || this.mode == 1 || this.mode == 3 || this.mode == 2 || this.mode == 5 || this.mode == 6 || this.mode == 4) {
            if (this.renderer.isHeld(17)) {
                ButtonPainter.paint(canvas, 17, -1000, -1000, 2000, 2000, 0, Blend.of(1, 1).withAlpha(40));
            }
            else {
                ButtonPainter.paint(canvas, 17, 0, 0 + 24, BoardView.viewWidth, BoardView.viewHeight, 0, Blend.of(1, 1));
            }
            if (this.mode == 0) {
                ButtonPainter.paint(canvas, 4, 0, -200, BoardView.viewWidth, 234, 22, Blend.preset(32));
            }
            // Any exception ends the culling pass silently. Units not yet reached keep the
            // on-screen (visible) value from the previous frame.
            try {
                for (int i = 0; i < this.data.units.size; ++i) {
                    final BattleUnit unit = (BattleUnit)this.data.units.items[i];
                    unit.visible = false;
                    if (unit.active) {
                        final int lift = unit.lift;
                        // A unit's box is 20 by 32 pixels, anchored 10 left of and 30 above its
                        // raised position. It counts as on screen when it overlaps the view from x
                        // 0 to getPercentX() and y 24 to getPercentY() + 24.
                        final int boxX = (int)unit.posX + offsetX - 10;
                        final int boxY = (int)unit.posY + offsetY - lift - 30;
                        if (boxX + 20 >= 0 && 24 <= boxY + 32 && this.getPercentX() + 0 >= boxX && this.getPercentY() + 24 >= boxY) {
                            unit.visible = true;
                            unit.draw(offsetX, offsetY);
                        }
                    }
                }
            }
            catch (Exception ex) {}

            final Square currentTile = this.getCurrentTile();
            this.data.prepareFrame();
            this.debugStep = 4;
            if (this.renderer.getWidth() != this.data.canvasImage.getWidth() || 24 != this.data.canvasImage.getHeight()) {
                this.rebuildCanvas();
            }
            this.drawStatusBar();
            // Dirty rectangles are computed before any layer is flushed. Rectangle i is later used
            // to redraw layer i + 1, so the order of this array matters.
            final int[][] dirtyRects = this.computeDirtyRects();
            canvas.drawRegion(this.data.canvasImage, 0.0f, 0.0f, 0, 0, this.data.canvasImage.getWidth(), 24);
            // The static view size is saved here because the try block overwrites it with the
            // percent size for the offscreen pass. Any code that reads BoardView.viewWidth or
            // viewHeight during that pass sees the percent size.
            final int viewWidth = BoardView.viewWidth;
            final int viewHeight = BoardView.viewHeight;
            // Falls back to the screen canvas if the offscreen one cannot be bound, so the finally block still unbinds something
            Graphics subCanvas = canvas;
            try {
                subCanvas = CanvasBinder.bgcanvasOf(BoardView.subWindow);
                BoardView.viewWidth = this.getPercentX();
                BoardView.viewHeight = this.getPercentY();
                this.debugStep = 5;
                final int percentHeight = BoardView.viewHeight;
                this.debugStep = 6;
                this.viewport[0] = 0;
                this.viewport[1] = 24;
                this.viewport[2] = BoardView.viewWidth;
                this.viewport[3] = BoardView.viewHeight;
                this.drawUnits(this.viewport, dirtyRects);

                this.debugStep = 7;
                boolean cursorVisible = currentTile != null;
                if (cursorVisible) {
                    if (this.mode == 0 || this.mode == 5) {
                        if (!currentTile.isTargetable()) {
                            cursorVisible = false;
                        }
                        if (this.autoTrack || this.targetUnit != null || this.activeDish != null) {
                            cursorVisible = false;
                        }
                    }
                    else if (this.mode == 1 || (this.mode == 2 && this.data.shopItems[this.activeIndex].rarity == 3) || (this.mode == 3 && this.otherUnitIndex != -1 && this.data.shopItems[this.otherUnitIndex].rarity == 3)) {
                        this.blinkPhase = (this.blinkPhase + 1) % 20;
                        this.moveCount = (this.moveCount + 1) % 20;
                    }
                    else if (this.mode == 4) {
                        this.blinkPhase = (this.blinkPhase + 1) % 20;
                        this.moveCount = (this.moveCount + 1) % 20;
                    }
                    else if (this.mode == 3) {
                        this.moveCount = (this.moveCount + 1) % 20;
                    }
                }
                this.debugStep = 16;
                if (this.mode == 1 || this.mode == 4 || (this.mode == 2 && this.targetIndex == -1) || (this.mode == 3 && this.targetIndex == -1) || (this.autoMove && this.mode == 5)) {
                    for (int row = 0; row < this.explored.length; ++row) {
                        for (int col = 0; col < this.explored[row].length; ++col) {
                            if (this.explored[row][col]) {
                                final Square square = this.data.map.tiles[row][col];
                                if (square != null) {
                                    final int tileId = square.getTileId();
                                    if (tileId == 43 || tileId == 6) {
                                        final int[] frameRect = this.data.frameRect(this.data.sprites.sprites[4], square.pixelX + offsetX, square.pixelY + offsetY, 0);
                                        if (frameRect[0] + frameRect[2] >= 0 && 24 <= frameRect[1] + frameRect[3] && BoardView.viewWidth + 0 >= frameRect[0] && BoardView.viewHeight + 24 >= frameRect[1]) {
                                            int spriteIndex = 4;
                                            int depth = square.rowToPixel(240);
                                            if (square.getTileId() == 43) {
                                                // Kind 43 gets 6000 added to its depth so it sorts
                                                // above ordinary tile sprites of the same row.
                                                depth += 6000;
                                                if (currentTile != null && this.mode == 3 && currentTile.getRegionLeader() == square.getRegionLeader()) {
                                                    spriteIndex = 5;
                                                }
                                            }
                                            int spriteY = square.pixelY + offsetY;
                                            // Tiles that are not flat carry an item, and the
                                            // sprite is lifted by that item's height.
                                            if (square.getTileBonus() != 0) {
                                                spriteY -= square.getTileBonus();
                                            }
                                            // The sprite id packs the row and column as row * 100
                                            // + col. For example, row 3, col 7 gives 307, so
                                            // columns must stay below 100 for ids to be unique.
                                            this.data.queueSprite(0, 3, row * 100 + col, depth, spriteIndex, 0, square.pixelX + offsetX, spriteY, 0, -1, 255);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                this.debugStep = 17;
                if (cursorVisible && ((this.pendingCount > 0 && showOverlays) || this.mode == 3 || this.mode == 1 || this.mode == 2 || this.mode == 4) && currentTile != null) {
                    if (this.mode != 1 || this.blinkPhase >= 10) {
                        int cursorY = currentTile.pixelY + offsetY;
                        if (currentTile.getTileBonus() != 0) {
                            cursorY -= currentTile.getTileBonus();
                        }
                        final Square leader = currentTile.getRegionLeader();
                        if (this.mode == 3) {
                            // Adding 1 to the root depth puts the removal marker just in front of
                            // the tile it belongs to.
                            final int depth = leader.rowToPixel(240) + 1;
                            // The sprite frame advances once every 4 animation ticks and wraps at
                            // the frame count.
                            this.data.queueSprite(0, 3, currentTile.row * 100 + currentTile.col, depth, 5, this.animFrame / 4 % this.data.sprites.sprites[7].getFrameCount(), currentTile.pixelX + offsetX, cursorY, 0, -1, 255);
                        }
                        else {
                            final int depth = leader.rowToPixel(240);
                            this.data.queueSprite(0, 3, currentTile.row * 100 + currentTile.col, depth, 37, this.animFrame / 4 % this.data.sprites.sprites[37].getFrameCount(), currentTile.pixelX + offsetX, cursorY, 0, -1, 255);
                            if (this.mode == 4 && this.activeIndex == -1) {
                                this.data.queueSprite(0, 3, currentTile.row * 100 + currentTile.col, currentTile.rowToPixel(30) - 1, 64, 1, currentTile.pixelX + offsetX, currentTile.pixelY + offsetY - 5, 0, -1, 255);
                            }
                        }
                    }
                }
                if (this.mode == 6) {
                    // The area effect shows nothing for the first 5 frames. After that,
                    // effectFrame - 5 is used directly as the sprite frame.
                    final int frame = this.effectFrame - 5;
                    if (frame >= 0) {
                        // effectRect holds col, row, width and height in tiles. The map is indexed
                        // [row][col].
                        for (int dy = 0; dy < this.effectRect[3]; ++dy) {
                            for (int dx = 0; dx < this.effectRect[2]; ++dx) {
                                final int col = this.effectRect[0] + dx;
                                final int row = this.effectRect[1] + dy;
                                final Square cell = this.data.map.tiles[row][col];
                                final int depth = cell.getPixelYBottom() + 1500;
                                this.data.queueSprite(0, 3, col + row * 100, depth, 22, frame, cell.pixelX + offsetX, cell.pixelY + offsetY, 0, -1, 255);
                            }
                        }
                    }
                }
                for (int layer = 0; layer < 4; ++layer) {
                    this.data.flushLayer(layer);
                }
                // Each redraw is clipped on both the canvas and ClipStack, and push and pop are
                // kept paired. This keeps ClipStack balanced with the canvas clip.
                if (dirtyRects != null) {
                    final Graphics mainCanvas = CanvasBinder.bgcanvasOf(BoardView.mainWindow);
                    for (int rectIndex = 0; rectIndex < dirtyRects.length; ++rectIndex) {
                        mainCanvas.clipRect((float)dirtyRects[rectIndex][0], (float)dirtyRects[rectIndex][1], (float)dirtyRects[rectIndex][2], (float)dirtyRects[rectIndex][3]);
                        ClipStack.push(dirtyRects[rectIndex][0], dirtyRects[rectIndex][1], dirtyRects[rectIndex][2], dirtyRects[rectIndex][3]);
                        this.data.drawLayer(mainCanvas, rectIndex + 1, LayerMask.of(-1, 1));
                        mainCanvas.restoreClip();
                        ClipStack.pop();
                    }
                    CanvasBinder.unbind(BoardView.mainWindow);
                }
                subCanvas.drawRegion(BoardView.mainImage, 0.0f, 0.0f + 24, 0, 0 + 24, BoardView.viewWidth, BoardView.viewHeight);
                subCanvas.clipRect(0.0f, 0.0f + 24, BoardView.viewWidth, percentHeight);
                ClipStack.push(0, 24, BoardView.viewWidth, percentHeight);
                this.data.drawLayer(subCanvas, 0, LayerMask.of(-1, 192513));
                if (tinted) {
                    // The tinted second pass draws only when state value 10 is 1. The tint is
                    // reset afterwards so later draws are not affected.
                    subCanvas.setTint(1, 96, 159);
                    this.data.drawLayer(subCanvas, 0, 2);
                    subCanvas.setTint(0, 255, 0);
                }
                if (this.mode == 1 || this.mode == 2 || (this.mode == 4 && this.anchorX != -1) || (this.mode == 3 && this.targetIndex != -1)) {
                    // The pulse phase is (moveCount + 14) % 20; for example, moveCount 6 gives
                    // phase 0. Scale grows from 1.1 to 1.48 while alpha eases from 128 down to 0.
                    final int pulsePhase = (this.moveCount + 3 + 11) % 20;
                    int frameIndex = 0;
                    int spriteIndex = 37;
                    if (this.mode == 3) {
                        spriteIndex = 5;
                        frameIndex = 1;
                    }
                    final int[] frameRect = this.data.sprites.sprites[spriteIndex].getFrame(frameIndex, 0);
                    final float scale = 1.1f + pulsePhase * 0.02f;
                    final int alpha = Easing.interpolate(128, 0, 20, pulsePhase, 0);
                    final int scaledWidth = (int)(frameRect[4] * scale);
                    final int scaledHeight = (int)(scale * frameRect[5]);
                    subCanvas.setBlend(1, alpha, 255 - alpha);
                    final int[] cursorCell = this.locateCursorCell();
                    // locateCursorCell returns {col, row}, while tiles is indexed [row][col].
                    Square pulseTile = this.data.map.tiles[cursorCell[1]][cursorCell[0]];
                    // While dragging a range, the pulse marks the range start instead of the tile
                    // under the pointer.
                    if (this.mode == 2 || (this.mode == 3 && this.targetIndex != -1)) {
                        pulseTile = this.getRangeStartTile();
                    }
                    // Entries 4 and 5 of the frame rect are used as width and height. The scaled
                    // frame is re-centred by half the size difference; for example, width 60 at
                    // phase 10 gives 78 pixels, drawn 9 pixels further left.
                    final int pulseX = pulseTile.pixelX + offsetX + (frameRect[4] - scaledWidth) / 2;
                    final int pulseY = pulseTile.pixelY + offsetY - pulseTile.getTileBonus();
                    Game.drawFrame(subCanvas, pulseX, (frameRect[5] - scaledHeight) / 2 + pulseY, this.data.sprites.sprites[spriteIndex], frameIndex, scaledWidth, scaledHeight);
                    subCanvas.setBlend(0, 255, 0);
                }
                if (cursorVisible && this.activeIndex != -1 && (this.mode == 1 || (this.mode == 4 && this.activeIndex != -1) || (this.mode == 2 && this.data.shopItems[this.activeIndex].rarity == 3)) && this.blinkPhase < 10 && currentTile != null) {
                    final ShopItem shopItem = this.data.shopItems[this.activeIndex];
                    if ((this.mode != 2 || this.targetIndex == -1) && shopItem.rarity != 3) {
                        Staff staff = null;
                        if (shopItem.rarity == 4) {
                            staff = this.data.staffList[6];
                        }
                        else if (shopItem.kind == 13) {
                            staff = this.data.staffList[2];
                        }
                        if (shopItem.hasFlag(65536) && currentTile.getTileType() == 1) {
                            final ShopItem item = this.data.shopItems[10];
                            final SpriteSet icons = this.data.cursorIcons[0];
                            icons.draw(subCanvas, (float)(currentTile.pixelX + offsetX), (float)(currentTile.pixelY + offsetY), item.maxLevel % 1000, this.frameCount / 12 % 2);
                        }
                        // When relocating in mode 4, the preview uses the staff of whatever
                        // occupies the anchor tile.
                        if (shopItem.rarity == 4 && this.mode == 4) {
                            final Unit content = this.data.map.tiles[this.anchorY][this.anchorX].getRegion();
                            if (content.target != null) {
                                staff = content.target.getStaff();
                            }
                        }
                        this.data.drawShopItem(subCanvas, shopItem, currentTile.pixelX + offsetX, currentTile.pixelY + offsetY, false, this.facing, false, staff, null, this.animFrame);
                    }
                }
                this.debugStep = 20;
                this.data.drawLayer(subCanvas, 0, 192513);
                if (this.mode == 1) {
                    final ShopItem shopItem = this.data.shopItems[this.activeIndex];
                    if (currentTile != null && shopItem.hasFlag(32)) {
                        this.data.drawLabel(subCanvas, 26, ":", shopItem.bonus, "", currentTile.pixelX + 60 + 11 + offsetX, currentTile.pixelY - 14 + offsetY, 2, 4);
                    }
                }
                if (this.mode == 3 && currentTile != null && currentTile.getTileId() == 43 && this.data.status.values[34] > 0) {
                    // State values 5 and 6 are a world position, shifted by offsetX and offsetY in the same
                    // way as tiles.
                    this.data.drawLabel(subCanvas, 26, ":", this.data.status.values[34], "", this.data.status.values[5] + offsetX + 5, this.data.status.values[6] + offsetY - 10, 2);
                }
                this.debugStep = 26;
                if (this.mode == 2 || (this.mode == 3 && this.targetIndex != -1)) {
                    // highlightRect holds col, row, width and height. The four corner offsets
                    // (+30,0), (+60,+15), (0,+15) and (+30,+29) are the top, right, left and
                    // bottom points of the corner tiles' 60-by-30 diamonds.
                    final int[] highlightRect = this.getHighlightRect();
                    if (highlightRect != null) {
                        final int[] topPos = this.data.gridToScreen(highlightRect[0], highlightRect[1]);
                        final int topX = topPos[0] + offsetX + 30;
                        final int topY = topPos[1] + offsetY;
                        final int[] rightPos = this.data.gridToScreen(highlightRect[0] + highlightRect[2] - 1, highlightRect[1]);
                        final int rightX = rightPos[0] + offsetX + 60;
                        final int rightY = rightPos[1] + offsetY + 15;
                        final int[] leftPos = this.data.gridToScreen(highlightRect[0], highlightRect[1] + highlightRect[3] - 1);
                        final int leftX = leftPos[0] + offsetX;
                        final int leftY = leftPos[1] + offsetY + 15;
                        final int[] bottomPos = this.data.gridToScreen(highlightRect[0] + highlightRect[2] - 1, highlightRect[1] + highlightRect[3] - 1);
                        final int bottomX = bottomPos[0] + offsetX + 30;
                        final int bottomY = bottomPos[1] + offsetY + 29;
                        // Rarity-3 ranges are outlined in blue and all others in red.
                        if (this.data.shopItems[this.activeIndex].rarity == 3) {
                            subCanvas.setColor(0, 0, 255);
                        }
                        else {
                            subCanvas.setColor(255, 0, 0);
                        }
                        subCanvas.drawLine(topX, topY, rightX - 1, rightY - 1);
                        subCanvas.drawLine(rightX - 1, rightY - 1, bottomX, bottomY - 1);
                        subCanvas.drawLine(topX - 1, topY, leftX, leftY - 1);
                        subCanvas.drawLine(leftX, leftY - 1, bottomX - 1, bottomY - 1);
                    }
                }
                if (this.mode == 0) {
                    this.data.drawOverlay(subCanvas, -offsetX, -offsetY);
                }
                this.debugStep = 31;
                if (Game.isFocused(this) && !this.autoTrack && showOverlays && this.targetUnit != null) {
                    this.data.iconAtlas.draw(subCanvas, this.targetUnit.counters[0][5], this.targetUnit.smoothY + offsetY - 14, 5, 0);
                }
                if (Game.isFocused(this) && !this.autoTrack && showOverlays && this.activeDish != null) {
                    int[] position = null;
                    if (this.activeDish.source != null) {
                        position = this.activeDish.source.getPosition(this.activeDish.count);
                    }
                    if (position != null) {
                        this.data.iconAtlas.draw(subCanvas, position[0] + offsetX, position[1] + offsetY - 8, 5, 0);
                    }
                }
                if (Game.isFocused(this) && this.pendingCount > 0 && !this.autoTrack && showOverlays) {
                    // Frame 1 of the pointer icon marks "no tile" or "not placeable" in modes 1, 3
                    // and 4. While a build is in progress in mode 1, frame 0 is always shown.
                    final int cursorFrame = ((this.mode == 1 || this.mode == 3 || this.mode == 4) && (currentTile == null || !this.blocked[currentTile.row][currentTile.col])) ? 1 : 0;
                    this.data.iconAtlas.draw(subCanvas, this.data.status.values[5] + offsetX, this.data.status.values[6] + offsetY, 4, (this.mode == 1 && this.buildProgress > 0) ? 0 : cursorFrame);
                }
                this.debugStep = 32;
                ClipStack.pop();
                subCanvas.restoreClip();
            }
            finally {
                CanvasBinder.unbind(subCanvas);
                BoardView.viewWidth = viewWidth;
                BoardView.viewHeight = viewHeight;
                canvas.drawImage(BoardView.subImage, 0.0f, 0.0f + 24, BoardView.viewWidth, BoardView.viewHeight, 0, 0 + 24, this.getPercentX(), this.getPercentY());
            }
            if (this.data.status.values[45] > 0) {
                this.data.startEffect(2);
            }
            if (this.data.isEffectActive(2)) {
                this.data.iconAtlas.draw(canvas, this.renderer.getWidth() - 52, 25.0f, 79, 1);
                this.data.drawNumber(canvas, 25, (long)this.data.status.values[45], this.renderer.getWidth() - 5, 29, 0, 4);
            }
            int refreshInterval;
            // The crowd refreshes more often as it grows: every 200 frames below 10 members, 80
            // below 20, 40 below 30, and 20 otherwise.
            if (this.data.crowd.size < 10) {
                refreshInterval = 200;
            }
            else if (this.data.crowd.size < 20) {
                refreshInterval = 80;
            }
            else if (this.data.crowd.size < 30) {
                refreshInterval = 40;
            }
            else {
                refreshInterval = 20;
            }
            if (++this.refreshCounter >= refreshInterval) {
                this.data.refreshCrowd();
                this.refreshCounter = 0;
            }
        }
        canvas.clipRect(0.0f, 0.0f + 24, BoardView.viewWidth, BoardView.viewHeight);
        // While button 17 is held in modes 1 to 4, the four arrows stay fully opaque for 20
        // frames, then fade to 0 over the next 20.
        if ((this.mode == 1 || this.mode == 4 || this.mode == 2 || this.mode == 3) && this.renderer.isHeld(17) && !this.needsRedraw && this.active) {
            ++this.arrowTimer;
            int arrowAlpha = 255;
            if (this.arrowTimer > 20) {
                arrowAlpha = Easing.interpolate(255, 0, 20, this.arrowTimer - 20, 0);
            }
            if (arrowAlpha > 0) {
                canvas.setBlend(1, arrowAlpha, 255 - arrowAlpha);
                final int[] cursorCell = this.locateCursorCell();
                final int[] cellPos = this.data.gridToScreen(cursorCell[0], cursorCell[1]);
                // The arrows are placed in zoomed screen space. For example, tile x 100, scrollX
                // 40 and zoom 150 give (100 + 30 - 40) * 150 / 100 = 135.
                final int arrowX = (cellPos[0] + 30 - this.scrollX) * this.zoomPercent / 100 + 0;
                final int arrowY = (cellPos[1] + 15 - this.scrollY) * this.zoomPercent / 100 + 24;
                this.data.sprites.draw(canvas, arrowX + 60, arrowY - 30, 72, 0);
                this.data.sprites.draw(canvas, arrowX + 60, arrowY + 30, 72, 1);
                this.data.sprites.draw(canvas, arrowX - 60, arrowY + 30, 72, 2);
                this.data.sprites.draw(canvas, arrowX - 60 - 2, arrowY - 30 - 7, 72, 3);
                canvas.setBlend(0, 255, 0);
            }
            final int touchX = this.renderer.touchX;
            final int touchY = this.renderer.touchY;
            final int viewW = BoardView.viewWidth;
            // The bottom 22 pixels are left out because the footer panel covers them.
            final int viewH = BoardView.viewHeight - 22;
            // The top edge uses 48 rather than 24 so the 24-pixel strip is accounted for.
            if (touchY < 0 + 24 * 2) {
                Game.drawFrame(canvas, 0, 24, this.data.sprites.sprites[70], 0, viewW, -1);
                this.data.sprites.draw(canvas, viewW / 2 + 0, 24.0f, 71, 0);
            }
            if (touchX > viewW + 0 - 24) {
                Game.drawFrame(canvas, viewW + 0, 24, this.data.sprites.sprites[70], 1, -1, viewH);
                this.data.sprites.draw(canvas, viewW + 0, viewH / 2 + 24, 71, 1);
            }
            if (touchY > viewH + 24 - 24) {
                Game.drawFrame(canvas, 0, viewH + 24, this.data.sprites.sprites[70], 2, viewW, -1);
                this.data.sprites.draw(canvas, viewW / 2 + 0, viewH + 24, 71, 2);
            }
            if (touchX < 24) {
                Game.drawFrame(canvas, 0, 24, this.data.sprites.sprites[70], 3, -1, viewH);
                this.data.sprites.draw(canvas, 0.0f, viewH / 2 + 24, 71, 3);
            }
        }
        canvas.restoreClip();
        // innerWidth is the footer's inner width inside both side margins, and rightEdge is its right edge used
        // for prices.
        final int fittedWidth = Game.fitToScreen(this.renderer.getWidth(), this.renderer.sideMargin() * 2 + 240);
        final int margin = this.renderer.sideMargin();
        final int innerWidth = fittedWidth - margin * 2;
        final int rightEdge = fittedWidth - margin;
        final Graphics hudCanvas = this.data.beginLayer(canvas);
        int overlayBottom = 32;
        if (this.mode == 1) {
            final ShopItem shopItem = this.data.shopItems[this.activeIndex];
            final String itemName = shopItem.name;
            final int zOrder = shopItem.zOrder;
            Game.drawFrame(hudCanvas, margin, BoardView.viewHeight + 24 - 22, this.data.sprites.sprites[8], 0, innerWidth, -1);
            if (this.buildProgress > 0) {
                final String s = this.formatPair("<0>を建築中です", itemName);
                hudCanvas.setColor(Graphics.rgb(0, 0, 0));
                hudCanvas.drawString(s, margin + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
            }
            else {
                int errorCode = -1;
                int price = -1;
                final Square currentTile = this.getCurrentTile();
                if (currentTile != null) {
                    if (this.blocked[currentTile.row][currentTile.col]) {
                        hudCanvas.setColor(Graphics.rgb(0, 0, 0));
                        hudCanvas.drawString(this.formatPair("住所(<0>,<1>)", (int)currentTile.col + "\t" + (int)currentTile.row), margin + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                        price = zOrder;
                    }
                    else {
                        errorCode = this.costGrid[currentTile.row][currentTile.col];
                    }
                }
                else {
                    // With no tile under the pointer, error code 1 is shown.
                    errorCode = 1;
                }
                if (price != -1) {
                    final String priceText = this.formatYen((long)price);
                    // A price is drawn red when it exceeds funds[0] and blue otherwise. The same
                    // rule applies in every footer.
                    if (price > this.data.status.funds[0]) {
                        hudCanvas.setColor(Graphics.rgb(200, 0, 0));
                    }
                    else {
                        hudCanvas.setColor(Graphics.rgb(0, 0, 200));
                    }
                    hudCanvas.drawString(priceText, rightEdge - 8, BoardView.viewHeight + 24 - 17 + 1, 4);
                }
                if (errorCode != -1) {
                    final String s = errorText(errorCode);
                    hudCanvas.setColor(Graphics.rgb(0, 0, 0));
                    hudCanvas.drawString(s, margin + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                }
            }
        }
        if (this.mode == 3) {
            Game.drawFrame(hudCanvas, margin, BoardView.viewHeight + 24 - 22, this.data.sprites.sprites[8], 0, innerWidth, -1);
            final Square currentTile = this.getCurrentTile();
            int price;
            if (this.targetIndex == -1) {
                String name;
                if (currentTile != null && currentTile.getTile() != null && this.blocked[currentTile.row][currentTile.col]) {
                    final ShopItem item = currentTile.getTile();
                    name = item.name;
                    price = item.price;
                }
                else {
                    name = null;
                    price = -1;
                }
                if (name != null) {
                    hudCanvas.setColor(Graphics.rgb(0, 0, 0));
                    hudCanvas.drawString(this.formatPair("『<0>』を撤去", name), margin + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                }
            }
            else {
                hudCanvas.setColor(Graphics.rgb(0, 0, 0));
                hudCanvas.drawString("どこまで撤去しますか？", margin + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                // While a removal range is being chosen no price is shown, because price 0 fails
                // the check below.
                price = 0;
            }
            if (price > 0) {
                final String priceText = this.formatYen((long)price);
                if (price > this.data.status.funds[0]) {
                    hudCanvas.setColor(Graphics.rgb(200, 0, 0));
                }
                else {
                    hudCanvas.setColor(Graphics.rgb(0, 0, 200));
                }
                hudCanvas.drawString(priceText, rightEdge - 8, BoardView.viewHeight + 24 - 17 + 1, 4);
            }
        }
        if (this.mode == 2) {
            final String itemName = this.data.shopItems[this.activeIndex].name;
            Game.drawFrame(hudCanvas, margin, BoardView.viewHeight + 24 - 22, this.data.sprites.sprites[8], 0, innerWidth, -1);
            if (this.targetIndex == -1) {
                hudCanvas.setColor(Graphics.rgb(0, 0, 0));
                hudCanvas.drawString(this.formatPair("どこから <0> を敷きますか？", itemName), margin + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
            }
            else {
                hudCanvas.setColor(Graphics.rgb(0, 0, 0));
                hudCanvas.drawString("どこまで敷きますか？", margin + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                final int cost = this.rangeCost();
                // A count of -1 means there is no cost to show.
                if (cost != -1) {
                    final String priceText = this.formatYen((long)cost);
                    if (cost > this.data.status.funds[0]) {
                        hudCanvas.setColor(Graphics.rgb(200, 0, 0));
                    }
                    else {
                        hudCanvas.setColor(Graphics.rgb(0, 0, 200));
                    }
                    hudCanvas.drawString(priceText, rightEdge - 8, BoardView.viewHeight + 24 - 17 + 1, 4);
                }
            }
        }
        if (this.mode == 4) {
            Game.drawFrame(hudCanvas, margin, BoardView.viewHeight + 24 - 22, this.data.sprites.sprites[8], 0, innerWidth, -1);
            final Square currentTile = this.getCurrentTile();
            int price;
            if (this.activeIndex == -1) {
                String name = null;
                if (currentTile != null && currentTile.getTile() != null && this.blocked[currentTile.row][currentTile.col]) {
                    name = currentTile.getTile().name;
                }
                if (name != null) {
                    hudCanvas.setColor(Graphics.rgb(0, 0, 0));
                    hudCanvas.drawString(this.formatPair("『<0>』を配置替え", name), margin + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                    // Relocating costs a flat 5000. Rotating in place, lanes (layer 3) and the
                    // initial prompt show no price.
                    price = 5000;
                }
                else if (currentTile != null && currentTile.getTileType() == 3) {
                    hudCanvas.setColor(Graphics.rgb(0, 0, 0));
                    hudCanvas.drawString("レーンは配置替え出来ません", margin + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                    price = -1;
                }
                else {
                    hudCanvas.setColor(Graphics.rgb(0, 0, 0));
                    hudCanvas.drawString("どの施設を配置換えしますか？", margin + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                    price = -1;
                }
            }
            else {
                hudCanvas.setColor(Graphics.rgb(0, 0, 0));
                if (currentTile.col == this.anchorX && currentTile.row == this.anchorY) {
                    if (this.facing == currentTile.getVariant()) {
                        hudCanvas.drawString("どこに移動しますか？", margin + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                        price = -1;
                    }
                    else {
                        hudCanvas.drawString("その場で回転します", margin + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                        price = -1;
                    }
                }
                else {
                    hudCanvas.drawString("どこに配置しますか？", margin + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                    price = 5000;
                }
            }
            if (price > 0) {
                final String priceText = this.formatYen((long)price);
                if (price > this.data.status.funds[0]) {
                    hudCanvas.setColor(Graphics.rgb(200, 0, 0));
                }
                else {
                    hudCanvas.setColor(Graphics.rgb(0, 0, 200));
                }
                hudCanvas.drawString(priceText, rightEdge - 8, BoardView.viewHeight + 24 - 17 + 1, 4);
            }
        }
        if (this.mode == 0 && this.data.selected != null && this.isCurrent()) {
            final Dish selected = this.data.selected;
            final int panelY = BoardView.viewHeight + 24 - 30;
            Game.drawFrame(hudCanvas, margin, panelY, this.data.sprites.sprites[66], 0, innerWidth, -1);
            // Panel positions are in a 240-wide layout, scaled by layoutScale. For example, a 360-pixel
            // inner width gives 1.5.
            final float layoutScale = innerWidth / 240.0f;
            final int contentY = panelY + 4 + 2;
            this.data.iconAtlas.draw(hudCanvas, margin + 3.0f * layoutScale, contentY, 50, 0);
            if (this.data.ingredientSlots.size > 0) {
                final int[] entry = (int[])this.data.ingredientSlots.items[this.data.selectedIndex];
                final int ingredientSet = entry[0];
                final int ingredientSlot = entry[1];
                final int ingredientId = this.data.selected.ingredientIds[ingredientSet][ingredientSlot];
                this.data.drawIngredient(hudCanvas, margin + (int)(3.0f * layoutScale), contentY, this.data.heroines[ingredientId], selected.qualities[ingredientSet][ingredientSlot], false, this.data.selectedIndex == 0);
                // A pendingHeight of 0 shows a full gauge instead of the pending ratio.
                if (this.data.pendingHeight == 0) {
                    this.data.drawGauge(hudCanvas, margin + (int)(3.0f * layoutScale), contentY + 16, (int)(64.0f * layoutScale), 100, 100);
                }
                else {
                    this.data.drawGauge(hudCanvas, margin + (int)(3.0f * layoutScale), contentY + 16, (int)(64.0f * layoutScale), this.data.pendingWidth, this.data.pendingHeight);
                }
                if (this.data.status.values[10] == 1) {
                    hudCanvas.setColor(255, 255, 255);
                    hudCanvas.drawOutlinedString(this.loadFont("8,,+2"), this.data.heroines[ingredientId].name, (int)(44.0f * layoutScale) + margin, contentY + 1, Graphics.rgb(60, 160, 255), 2);
                }
                else {
                    hudCanvas.setColor(0, 0, 200);
                    hudCanvas.drawText(this.loadFont("8,,+2"), this.data.heroines[ingredientId].name, (int)(44.0f * layoutScale) + margin, contentY + 1, 2);
                }
            }
            int qualityChange = 0;
            int priceChange = 0;
            for (int stat = 0; stat < 4; ++stat) {
                final int[] slotRect = this.data.findSlotRect(72, 240, 1, stat, 4);
                // A spark timer counts from 1 to 59, wraps to 0 and then stops until a level-up
                // sets it to 1 again.
                if (this.data.sparkTimers[stat] != 0) {
                    this.data.sparkTimers[stat] = (this.data.sparkTimers[stat] + 1) % 60;
                }
                int iconY;
                // Drop timer: frames up to 10 raise the icon, 10 to 17 hold it 5 pixels up, 18 to
                // 23 drop it back, and 24 resets it. While the timer is 10 or more, it does not
                // advance until dropCounters reaches 0, so one point moves per frame.
                if (this.data.dropTimers[stat] > 0) {
                    if (this.data.dropTimers[stat] <= 10) {
                        iconY = Easing.interpolate(panelY, panelY - 5, 3, this.data.dropTimers[stat], 90);
                    }
                    else if (this.data.dropTimers[stat] >= 18) {
                        iconY = Easing.interpolate(panelY - 7, panelY, 5, this.data.dropTimers[stat] - 18, -90);
                    }
                    else {
                        iconY = panelY - 5;
                    }
                    if (this.data.dropTimers[stat] >= 10) {
                        if (this.data.dropCounters[stat] > 0) {
                            --this.data.dropCounters[stat];
                            // Levels stop at 30. When points reach currentScoreAt(stat), the level rises
                            // and points restart at 0.
                            if (selected.progress[stat] < 30) {
                                ++selected.totals[stat];
                                if (selected.totals[stat] >= selected.currentScoreAt(stat)) {
                                    ++selected.progress[stat];
                                    selected.totals[stat] = 0;
                                    this.data.sparkTimers[stat] = 1;
                                    // qualityChange counts quality-stat level changes and priceChange counts the
                                    // others. They are applied after the loop.
                                    if (Dish.isBasic(stat)) {
                                        ++qualityChange;
                                    }
                                    else {
                                        ++priceChange;
                                    }
                                }
                            }
                        }
                        else if (this.data.dropCounters[stat] < 0) {
                            ++this.data.dropCounters[stat];
                            --selected.totals[stat];
                            // Losing points below 0 steps down one level with currentScoreAt(stat) - 1
                            // points. At level 1, points stop at 0 instead.
                            if (selected.totals[stat] < 0) {
                                if (selected.progress[stat] <= 1) {
                                    selected.totals[stat] = 0;
                                }
                                else {
                                    --selected.progress[stat];
                                    selected.totals[stat] = selected.currentScoreAt(stat) - 1;
                                    if (Dish.isBasic(stat)) {
                                        --qualityChange;
                                    }
                                    else {
                                        --priceChange;
                                    }
                                }
                            }
                        }
                        else {
                            ++this.data.dropTimers[stat];
                        }
                    }
                    else {
                        ++this.data.dropTimers[stat];
                    }
                    if (this.data.dropTimers[stat] >= 24) {
                        this.data.dropTimers[stat] = 0;
                    }
                }
                else {
                    iconY = panelY;
                }
                this.data.iconAtlas.draw(hudCanvas, margin + slotRect[0] * layoutScale, iconY + 4, 54, stat);
                final int barX = slotRect[0] + 13;
                final int digitsX = slotRect[1] - 5;
                final int barY = iconY + 21;
                this.data.sprites.draw(hudCanvas, barX * layoutScale + margin, barY, 67, 0);
                // The bar is in thousandths and is full at level 30. For example, 5 points with
                // currentScoreAt(stat) 11 gives 5 * 1000 / 10 = 500.
                int fill = 1000;
                if (selected.progress[stat] < 30) {
                    fill = selected.totals[stat] * 1000 / (selected.currentScoreAt(stat) - 1);
                }
                this.data.drawBar(hudCanvas, (int)(barX * layoutScale + margin), barY, this.data.sprites.sprites[67], this.data.sprites.images, 1, fill, 1000);
                this.data.drawNumber(hudCanvas, 44, (long)selected.totals[stat], margin + (int)((slotRect[0] + 12) * layoutScale), barY + 7, 0, 68);
                this.data.iconAtlas.drawDigits(hudCanvas, margin + (digitsX - 1) * layoutScale, iconY + 9 + 11, 78, selected.progress[stat], 68);
            }
            // Each barStates entry holds a timer, the new value, the old value and a stagger bit.
            // The timer runs from 1 to 59 and then stops at 0.
            for (int bar = 0; bar < this.data.barStates.length; ++bar) {
                if (this.data.barStates[bar][0] != 0) {
                    this.data.barStates[bar][0] = (this.data.barStates[bar][0] + 1) % 60;
                }
            }
            if (qualityChange != 0) {
                this.data.barStates[0][0] = 1;
                this.data.barStates[0][1] = selected.primaryCount + qualityChange;
                this.data.barStates[0][2] = selected.primaryCount;
                this.data.barStates[0][3] = 0;
                // If the other bar is also active, the stagger bit is set opposite to that bar's
                // bit.
                if (this.data.barStates[1][0] != 0) {
                    this.data.barStates[0][3] = (this.data.barStates[1][3] + 1) % 2;
                }
                // The quality change is applied only after the old value has been stored in the
                // bar state.
                selected.primaryCount += qualityChange;
            }
            if (priceChange != 0) {
                this.data.barStates[1][0] = 1;
                this.data.barStates[1][1] = selected.secondaryCount + priceChange;
                this.data.barStates[1][2] = selected.secondaryCount;
                this.data.barStates[1][3] = 0;
                if (this.data.barStates[0][0] != 0) {
                    this.data.barStates[1][3] = (this.data.barStates[0][3] + 1) % 2;
                }
                selected.secondaryCount += priceChange;
            }
            final int bubbleOffset = this.data.bubbleOffset();
            overlayBottom = 32;
            for (int bar = 0; bar < this.data.barStates.length; ++bar) {
                final int[] state = this.data.barStates[bar];
                if (state[0] != 0 && state[1] != state[2]) {
                    final int bottom = BoardView.viewHeight + 24;
                    int bubbleBase;
                    if (state[1] > state[2]) {
                        final int risenY = Easing.interpolate(bottom - 20, bottom - 31, 5, state[0], 50);
                        // Rising bubbles wobble by one pixel every 4 frames between frames 13 and
                        // 52.
                        if (state[0] >= 13 & state[0] < 13 + 40) {
                            bubbleBase = risenY - ((state[0] - 13) / 4 + 1) % 2;
                        }
                        else {
                            bubbleBase = risenY;
                        }
                    }
                    else {
                        bubbleBase = Easing.interpolate(bottom - 42, bottom - 31, 5, state[0], 50);
                    }
                    final int bubbleY = bubbleBase - bubbleOffset;
                    // overlayBottom tracks the lowest bubble bottom plus 20, starting from 32, and is passed
                    // to beginOverlay.
                    if (bubbleY + 20 > overlayBottom) {
                        overlayBottom = bubbleY + 20;
                    }
                    if (bar == 0) {
                        final int change = state[1] - state[2];
                        int bubbleWidth = 39;
                        // A negative change widens the bubble by 10, from 39 to 49 for quality and
                        // from 75 to 85 for price.
                        if (change < 0) {
                            bubbleWidth += 10;
                        }
                        this.data.drawBubble(hudCanvas, (int)(112.0f * layoutScale) + margin, bubbleY, bubbleWidth);
                        final int labelY = bubbleY - 15;
                        final int labelX = 112 - bubbleWidth / 2;
                        hudCanvas.setColor(208, 214, 192);
                        hudCanvas.drawText(this.loadFont("10,-6,+1"), "品質", margin + labelX * layoutScale, labelY + 1, 17);
                        hudCanvas.setColor(34, 78, 87);
                        hudCanvas.drawText(this.loadFont("10,-6,+1"), "品質", margin + labelX * layoutScale, labelY, 17);
                        this.data.iconAtlas.draw(hudCanvas, margin + (labelX + 26) * layoutScale, labelY - 2, 34, (change > 0) ? 0 : 1);
                    }
                    else {
                        int costChange = Dish.costAt(state[1]) - Dish.costAt(state[2]);
                        // When rules value 17 is 1, the price change is divided by 100 and icon
                        // frame 12 is used instead of 11.
                        if (this.data.options.values[17] == 1) {
                            costChange /= 100;
                        }
                        int bubbleWidth = 75;
                        if (costChange < 0) {
                            bubbleWidth += 10;
                        }
                        final int centerX = 196;
                        int bubbleX;
                        // The price bubble is centred at 196 but moved left so its right edge
                        // stays at 230 or less. For example, width 85 gives 230 - 42 = 188.
                        if (bubbleWidth / 2 + centerX > 230) {
                            bubbleX = 230 - bubbleWidth / 2;
                        }
                        else {
                            bubbleX = centerX;
                        }
                        this.data.drawBubble(hudCanvas, (int)(bubbleX * layoutScale) + margin, bubbleY, bubbleWidth);
                        final int labelY = bubbleY - 15;
                        final int labelX = bubbleX - bubbleWidth / 2;
                        hudCanvas.setColor(208, 214, 192);
                        hudCanvas.drawText(this.loadFont("10,,+1"), "価格", margin + labelX * layoutScale, labelY + 1, 17);
                        hudCanvas.setColor(34, 78, 87);
                        hudCanvas.drawText(this.loadFont("10,,+1"), "価格", margin + labelX * layoutScale, labelY, 17);
                        this.data.iconAtlas.draw(hudCanvas, (labelX + 25) * layoutScale + margin, labelY + 1, 39, (this.data.options.values[17] == 0) ? 11 : 12);
                        this.data.drawPlainNumber(hudCanvas, 39, (long)Math.abs(costChange), margin + (int)((labelX + 25 + 10) * layoutScale), labelY + 1);
                        this.data.iconAtlas.draw(hudCanvas, margin + (labelX + 25 + 10 + 28) * layoutScale, labelY - 2, 34, (costChange > 0) ? 0 : 1);
                    }
                }
            }
        }
        final Graphics overlayCanvas = this.data.beginOverlay(hudCanvas, overlayBottom);
        if (Game.isFocused(this) && showOverlays && (this.mode == 0 || this.mode == 1 || this.mode == 2 || this.mode == 3)) {
            int messageWidth = -1;
            if (this.mode != 0) {
                messageWidth = 100;
            }
            // The message area loses 30 pixels for the creature panel in mode 0 and 22 for the
            // footer in modes 1 to 3.
            int messageBottom = BoardView.viewHeight + 24;
            if (this.mode == 0 && this.data.selected != null) {
                messageBottom -= 30;
            }
            if (this.mode == 1 || this.mode == 2 || this.mode == 3) {
                messageBottom -= 22;
            }
            overlayCanvas.clipRect(0.0f, 24.0f, BoardView.viewWidth, messageBottom - 24);
            this.data.drawMessages(overlayCanvas, messageBottom, messageWidth);
            this.data.drawMessageLog(overlayCanvas, messageBottom, true, messageWidth);
            overlayCanvas.restoreClip();
        }
        if (Game.isFocused(this) && showOverlays && this.edgeBar != -1) {
            int barHeight = 23;
            // The edge bar opens over its first 8 frames, stays 23 pixels tall until frame 52,
            // then closes over 8 frames. The clip keeps it vertically centred.
            if (this.edgeBar < 8) {
                barHeight = Easing.interpolate(0, 23, 8, this.edgeBar, 50);
            }
            else if (this.edgeBar > 52) {
                barHeight = Easing.interpolate(23, 0, 8, this.edgeBar - 52, -50);
            }
            if (barHeight > 0) {
                overlayCanvas.clipRect(0.0f, (float)((23 - barHeight) / 2 + 25), 240.0f, (float)barHeight);
                this.data.sprites.draw(overlayCanvas, 1.0f, 25.0f, 53, 0);
                this.data.drawNumber(overlayCanvas, 83, (long)Math.abs(this.edgeDelta), 54, 30, 0, 4);
                if (this.edgeDelta > 0) {
                    this.data.iconAtlas.draw(overlayCanvas, 60.0f, 29.0f, 34, 0);
                }
                else if (this.edgeDelta < 0) {
                    this.data.iconAtlas.draw(overlayCanvas, 55.0f, 29.0f, 34, 1);
                }
                overlayCanvas.restoreClip();
            }
        }
        // The frame rate is drawn only in testing demo builds while the loop is not stable.
        if (UrlConfig.testing && UrlConfig.demo && !GameLoop.isStable()) {
            overlayCanvas.setColor(Graphics.rgb(255, 0, 0));
            this.data.drawPlainNumber(overlayCanvas, 26, (long)GameLoop.getInstance().getFps(), 5, 30);
        }
        this.debugStep = 33;
    }

	/** Draws the tiles in view, the buildings standing on them and the overlays above them. */
	private void drawVisibleScene(int[] visibleArea,int[][] dirtyRects)
	{
		Game.prepareFrame();
		// Targeting is shown only while blinkPhase is below 10. It needs a visible area, a target,
		// and a category-3 item: the active one in mode 2, or the other unit's in mode 3.
		int potentialTargeting=(visibleArea!=null && targetIndex!=-1 && blinkPhase<10 &&
				(mode==2 && this.data.shopItems[activeIndex].category==3 ||
				mode==3 && otherUnitIndex!=-1 && this.data.shopItems[otherUnitIndex].category==3))? 1:0;

		int[] lightXY = this.data.map.pixelToGrid(this.data.status.values[5],this.data.status.values[6]);
		boolean useDarkLight = this.data.map.inBounds(lightXY[0],lightXY[1]);
		if(useDarkLight)
		{
			int tileId = this.data.map.tiles[lightXY[1]][lightXY[0]].getTileId();
			// Terrain kinds 6 and 18 under the touch point switch the dark variant off.
			if(tileId==6 || tileId==18) useDarkLight=false;
		}
		int dx = this.scrollX - this.data.map.mapBounds[0];
		int dy = this.scrollY - this.data.map.mapBounds[1];
		// The map is bucketed in 60x45 pixel cells. Clamping keeps the range inside the bucket
		// grid when the view scrolls past an edge. For example, dx=130 gives columns 2 through
		// (130+240)/60 = 6.
		int startX = Game.clamp(dx / 60,0,this.data.map.cells[0].length-1);
		int startY = Game.clamp(dy / 45,0,this.data.map.cells.length -1 );
		int endX = Game.clamp((dx + BoardView.viewWidth) / 60,0,this.data.map.cells[0].length-1);
		int endY = Game.clamp((viewHeight + dy) / 45,0,this.data.map.cells.length-1);

		// collect every tile in view once, together with the anchor tile of the building on it
		this.blockCount = 0;
		for(int y=startY;y<=endY;y++)
		{
			for(int x=startX;x<=endX;x++)
			{
				Animation cellList = this.data.map.cells[y][x];
				if(cellList==null) continue;
				for(int i=0;i<cellList.size;i++)
				{
					Square sq = (Square)cellList.items[i];
					// The marked flag keeps a tile that sits in several buckets from being queued
					// twice. squarePool must hold every tile in view plus their anchors.
					if(sq==null || sq.queued) continue;
					this.squarePool[this.blockCount] = sq; this.blockCount++; sq.queued = true;

					// A building's anchor tile is queued even when its own bucket lies outside the
					// view. This lets a building that only pokes into view still be drawn from its
					// anchor.
					sq = sq.getRegion()==null? sq:sq.getRegion().tile;
					if(!sq.queued) { this.squarePool[this.blockCount] = sq; this.blockCount++; sq.queued = true; }
				}
			}
		}
		// Marks are cleared at once so the next frame's collection starts from unmarked tiles.
		// Skipping this would hide those tiles from then on.
		for(int i=0;i<this.blockCount;i++)
			this.squarePool[i].queued=false;
		for(int i=0;i<this.data.unitLists[1].size;i++)
		{
			BattleUnit bu = (BattleUnit)this.data.unitLists[1].items[i];
			// Occupants are rebuilt each frame before drawing, because the building cases below
			// read them. Since each unit resets the list before adding itself, a building ends up
			// holding only the last state-4 unit in group 1 that points at it. Buildings with no
			// such unit keep their previous list.
			if(bu.action==4 && bu.attacker!=null)
			{
				if(bu.attacker.movePath!=null)
					bu.attacker.movePath.size=0;
				if(bu.attacker.movePath==null) bu.attacker.movePath=new Animation();
				bu.attacker.movePath.add(bu);
			}
		}

		int offX = 0-this.scrollX;
		// Everything is drawn 24 pixels lower than the scroll position.
		int offY = 24-this.scrollY;
		Square[] tiles = this.squarePool;
		int tileCount = this.blockCount;
		for(int i=0;i<tileCount;i++)
		{
			Square sq = tiles[i];
			ShopItem item = null;
			Unit region = sq.getRegion();
			if(sq.getRegion()!=null) item=sq.getRegion().type;
			else item=sq.getTile();
			int style = 0;
			if(sq.getRegion()!=null) style=sq.getRegion().direction;
			else style=sq.getVariant();
			if(item!=null)
			{
				int screenX = sq.pixelX + offX;
				int screenY = sq.pixelY + offY;
				// Sort key grows with screen y. For example, screenY 45 gives 4490, and the shadow
				// at sortKey-1 sorts just behind the item.
				int sortKey = (sq.pixelY+0)*100-10;
				int darkenAlpha = sq.brightness;
				int type = item.kind;
				// The length check guards the style index into shadowed.
				if(item.slotOpen!=null && style>=0 && item.slotOpen.length>style && item.slotOpen[style])
				{
					drawUnitStep(screenX,screenY,sortKey-1,0,sq,sq.overlay,sq.overlayParam,dirtyRects,visibleArea,darkenAlpha);
				}
				// Every footprint tile draws its own floor shadow above, but only the anchor tile
				// draws the building itself.
				if(region!=null && region.tile!=sq) continue;
				// While a placement is being previewed, items without flag 0x02 are hidden
				// wherever any tile they cover carries an event code. The preview drawn further
				// down takes their place.
				if(potentialTargeting!=0 && (item.flags&0x02)==0)
				{
					if(this.placementGrid[sq.row][sq.col]!=-1) continue;
					if(region!=null)
					{
						boolean attackAOE=false;
						for(int a=0;a<region.tiles.length;a++)
						{
							for(int b=0;b<region.tiles[a].length;b++)
							{
								Square cell = region.tiles[a][b];
								if(this.placementGrid[cell.row][cell.col]!=-1) {attackAOE=true; break;}
							}
							if(attackAOE) break;
						}
						if(attackAOE) continue;
					}
				}
				// building under construction
				if(region!=null && region.delayTicks>0)
				{
					int floorSprite=this.data.shopItems[1].maxLevel;
					int width = item.getOffsetX(style);
					int height = item.getOffsetY(style);
					// Remaining steps of construction. Frames 0..3 are the last four steps, and
					// frame 4 covers everything longer.
					int dH = region.initialDelay - region.delayTicks;
					for(int footRow=0;footRow<height;footRow++)
					{
						for(int footCol=0;footCol<width;footCol++)
						{
							// The anchor is the bottom-right tile of the footprint. For example,
							// width 2 and height 3 cover rows anchor-2..anchor and columns
							// anchor-1..anchor.
							Square cell = this.data.map.tiles[sq.row-(height-1)+footRow][sq.col-(width-1)+footCol];
							int cellX = cell.pixelX + offX;
							int cellY = cell.pixelY + offY;
							int frame;
							if(dH<=0) frame=0;
							else if(dH<2) frame=1;
							else if(dH<3) frame=2;
							else if(dH<4) frame=3;
							else
								frame=4;
							int clipFlags = overlaps(visibleArea,this.data.frameRect(this.data.floors.sprites[floorSprite],cellX,cellY,frame));
							if(clipFlags!=0)
							{
								this.drawTerrainTiles(cell,this.data.floors,clipFlags,cellX,cellY,floorSprite,frame,0,0,darkenAlpha,cell.row*100+cell.col);
								if(frame==4)
								{
									int spriteFrame;
									int dh=dH-4;
									int span=region.initialDelay-4;
									int tailStart=span-22;
									// The adjustment is always (22+1)%3 = 2, so tailStart ends as
									// span-24. For example, total 100 gives span 96 and tailStart 72.
									// The last 24 steps play frames 0..2, one every 5 steps, and
									// everything earlier loops frames 3..8.
									tailStart = tailStart-(span-tailStart+1)%3;
									if(dh>=tailStart)
									{
										spriteFrame = Game.clamp((dh-tailStart)/5,0,2);
										cellY+=3;
									}
									else
									{
										// Alternates between frames 3..5 and 6..8 every 27 steps,
										// advancing one frame per 3 steps. For example, dh=30
										// gives half 1 and frame 3+3+1 = 7.
										int half = (dh/27)%2;
										spriteFrame = 3 + half*3 + ((dh%27)/3) % 3;
									}
									if(spriteFrame!=-1)
									{
										int sprite = 15;
										int spriteX = cellX+30;
										int spriteY = cellY+8;
										clipFlags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sprites[sprite],spriteX,spriteY,spriteFrame));
										if(clipFlags!=0)
										{
											this.drawSprite(clipFlags,3,-1,cell.getPixelYBottom()+100,sprite,spriteFrame,spriteX,spriteY,0,darkenAlpha);
										}
									}
								}
							}
						}
					}
				}
				else if(sq.getRegion()!=null || sq.getTile().kind!=0)
				{
					// For type 6, the styles in mask 0x9c3 (bits 0, 1, 6, 7, 8 and 11) are drawn
					// as type 7 while the dark variant is on.
					drawUnitStep(screenX,screenY,sortKey,0,sq,type==6 && useDarkLight && (1<<style & 0x9c3)!=0? 7:type,style,dirtyRects,visibleArea,darkenAlpha);
					switch(item.kind)
					{
					case 12:
					case 34:
					case 35:
						if(visibleArea!=null)
						{
							int flags = overlaps(visibleArea,this.data.frameRect(this.data.floors.sprites[0],screenX,screenY,style));
							if(flags!=0)
								this.drawTerrainTiles(sq,this.data.floors,flags,screenX,screenY,0,style,0,0,darkenAlpha,sq.row*100+sq.col);
						}
						else
							style=0;
						if(visibleArea!=null)
						{
							Placement route = sq.getRegion().cargo;
							if(route.cursor.size>0)
							{
								int depth = sq.rowToPixel(this.data.floors.sprites[0].getFrame(style,0)[7]);
								int[] rect = this.dirtyRect;
								for(int j=0;j<route.cursor.size;j++)
								{
									Order walker = (Order)route.cursor.items[j];
									int[] pos;
									if(walker.source!=null) pos = walker.source.getPosition(walker.count);
									else pos = null;
									if(pos!=null)
									{
										int px = pos[0] + offX;
										int py = pos[1] + offY;
										rect[0] = px-7;
										rect[1] = py-15;
										rect[2] = 14;
										rect[3] = 20;
										int flags = overlaps(visibleArea,rect);
										if(flags!=0)
											this.drawSprite(flags,7,sq.row*10000+sq.col*100+j,depth+100+(pos[1]-sq.pixelY),0,0,px,py,0,darkenAlpha);
									}
								}
							}
						}
						if(visibleArea!=null)
						{
							Unit building = sq.getRegion();
							int facing = building.getSlotType();
							if(facing!=-1)
							{
								int[] offset = building.getAnchor();
								if(building.movePath!=null && building.movePath.size>0)
								{
									Object[] occupants = building.movePath.items;
									offset[0] += Game.directionOffsets[facing][0]*2;
									offset[1] += Game.directionOffsets[facing][1]*1;
									if(facing==0) facing=4;
									if(facing==3) facing=5;
									if(facing==4 || facing==5) sortKey+=1000;
								}
								int sheet = Game.sheetIndexFor(building.type.getKind());
								int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sprites[sheet],offset[0]+screenX,offset[1]+screenY,facing));
								if(flags!=0)
									this.drawSprite(flags,3,sq.row*100+sq.col,sortKey+(offset[1]-15+16)*100+10,sheet,facing,screenX+offset[0],screenY+offset[1],0,darkenAlpha);
							}
						}
						break;
					case 17:
					case 58:
					{
						int depth = item.orderedSlots[style][item.orderedSlots[style].length-1][1] + sortKey;
						Sprite sheet = this.data.sheets[item.maxLevel/1000].sprites[item.maxLevel%1000];
						int flags = overlaps(visibleArea,this.data.frameRect(sheet,screenX,screenY,style));
						if(flags!=0)
						{
							int[] frame = sheet.getFrame(style,0);
							this.drawSprite(flags,8,sq.row*100+sq.col,depth+50,0,style,screenX+frame[6],screenY+frame[7],0,darkenAlpha);
						}
						break;
					}
					case 18:
					{
						Unit building = sq.getRegion();
						Sprite sheet = this.data.sprites.sprites[13];
						for(int j=0;j<4;j++)
						{
							int dir;
							if(building.direction==1) dir=3;
							else dir=0;
							// Piece distances are 0, 6, 13 and 19. The first setting, clamped to
							// 0..6, pulls piece 1 back and pushes piece 2 forward by the same
							// amount. For example, a shift of 4 gives 0, 2, 17 and 19.
							int dist = j*6;
							if(j>=2) dist++;
							if((j==1 || j==2) && building.effects!=null && building.effects.size>0)
							{
								int shift = Game.clamp(((int[])building.effects.items[0])[0],0,6);
								if(j==1) dist-=shift;
								else dist=shift+dist;
							}
							// x moves twice as far as y per step, so pieces follow the tile
							// diagonal.
							int px = screenX + Game.directionOffsets[dir][0]*dist*2;
							int py = screenY + dist*Game.directionOffsets[dir][1];
							int flags = overlaps(visibleArea,this.data.frameRect(sheet,px,py,building.direction));
							if(flags!=0)
							{
								int[][] layers = building.type.orderedSlots[building.direction];
								this.drawSprite(flags,3,-1,
										j!=0 && j!=1? layers[layers.length-2][1]+sortKey-100-j*5
										: layers[layers.length-1][1]+sortKey-100-j*5,13,building.direction,px,py,0,darkenAlpha);
							}
						}
						break;
					}
					case 48:
						if(visibleArea!=null)
						{
							for(int j=0;j<region.formation.length;j++)
							{
								int[] sparkle = region.formation[j];
								int px = region.tile.pixelX + sparkle[1] + offX;
								int py = region.tile.pixelY + sparkle[2] + offY;
								int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sprites[69],px,py,sparkle[0]));
								if(flags!=0)
									this.drawSprite(flags,3,sq.row*100+sq.col,sortKey+1700+sparkle[2],69,sparkle[0],px,py-sparkle[3]/60%2,0,darkenAlpha);
								// The timer only advances while the building is drawn with a
								// visible area. It bobs the sparkle up 1 pixel during the second
								// half of each 120-step cycle.
								sparkle[3] = (sparkle[3]+Game.random(6))%120;
							}
						}
						break;
					case 60:
					{
						Unit building = sq.getRegion();
						if(visibleArea!=null)
						{
							BattleUnit occupant = null;
							if(building.movePath!=null && building.movePath.size>0)
								occupant = (BattleUnit)building.movePath.items[0];
							if(occupant!=null)
							{
								int frame = 1;
								int[] task = occupant.getCommand();
								if(task!=null && task.length>3 && task[3]==79) frame=0;
								int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sprites[27],screenX,screenY,frame));
								if(flags!=0)
									this.drawTerrainTiles(sq,this.data.sprites,flags,screenX,screenY,27,frame,0,0,darkenAlpha,sq.row*100+sq.col);
							}
							int[] anchor = item.getBlockRow(style,0);
							int px = screenX + anchor[2];
							int py = screenY + anchor[3];
							int frame = anchor[4];
							int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sprites[10],px,py,frame));
							if(flags!=0)
							{
								if(occupant!=null)
								{
									if(frame==0) frame=4;
									else if(frame==3) frame=5;
								}
								else
								{
									// Without an occupant, the frame is pulled back by one
									// direction step: 2 pixels in x and 1 in y per unit of
									// direction.
									px -= Game.directionOffsets[anchor[4]][0]*2;
									py -= Game.directionOffsets[anchor[4]][1]*1;
								}
								int rowKey = sq.row*100;
								this.drawSprite(flags,3,sq.col+rowKey,(anchor[3]+1)*100+sortKey+10,10,frame,px,py,0,darkenAlpha);
							}
						}
						break;
					}
					case 64:
						if(visibleArea!=null)
						{
							BattleUnit occupant = null;
							if(region.movePath!=null && region.movePath.size>0)
								occupant = (BattleUnit)region.movePath.items[0];
							if(occupant!=null && occupant.getCommand()!=null)
							{
								int[] task = occupant.getCommand();
								int time = task[1];
								int px = screenX+30+15;
								int py = screenY-19;
								int frame;
								// Frames follow task[1]. For example, time 60 gives frame 60/4%2 =
								// 1 and pose 3. From time 160 on, the pose falls back to 0.
								if(time<5) frame=0;
								else if(time<45) frame=1;
								else if(time<105) frame=time/4%2;
								else if(time<140) frame=1;
								else if(task[5]==1) frame=3;
								else frame=2;
								int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sprites[34],px,py,frame));
								if(flags!=0)
									this.drawSprite(flags,3,sq.row*100+sq.col,(py-offY+12)*100,34,frame,px,py,0,darkenAlpha);
								int pose = 0;
								if(time<5) pose=0;
								else if(time<45) pose=1;
								else if(time<105) pose=time/4%2+2;
								else if(time<110) pose=task[5]==1? 4:0;
								else if(time<135) pose=task[5]==1? 5:0;
								else if(time<160) pose=task[5]==1? 7:6;
								int[] rect = this.dirtyRect;
								screenX+=30;
								int wx = screenX-10;
								int wy = screenY-5-10;
								if(time==45)
								{
									wx+=2;
									wy++;
								}
								else if(time>=46)
								{
									wx+=4;
									wy+=2;
								}
								rect[0] = wx-10;
								rect[1] = wy-30;
								rect[2] = 20;
								rect[3] = 30;
								int figureFlags = overlaps(visibleArea,rect);
								if(figureFlags!=0)
									this.drawSprite(figureFlags,16,4,(wy-offY+12)*100,86,pose,wx,wy,0,darkenAlpha);
								// Leaves the switch so the idle figures below are not drawn as
								// well.
								break;
							}
							int px = screenX+30+15;
							int py = screenY-19;
							int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sprites[34],px,py,0));
							if(flags!=0)
								this.drawSprite(flags,3,sq.row*100+sq.col,(py-offY+12)*100,34,0,px,py,0,darkenAlpha);
							int[] rect = this.dirtyRect;
							int wx = screenX+30-10;
							int wy = screenY-5-12;
							rect[0] = wx-10;
							rect[1] = wy-30;
							rect[2] = 20;
							rect[3] = 30;
							int figureFlags = overlaps(visibleArea,rect);
							if(figureFlags!=0)
								this.drawSprite(figureFlags,16,4,(wy-offY+12)*100,86,0,wx,wy,0,darkenAlpha);
							screenX+=30;
							int secondX = screenX+10;
							int secondY = screenY+5-12;
							rect[0] = secondX-10;
							rect[1] = secondY-30;
							rect[2] = 20;
							rect[3] = 30;
							int secondFigureFlags = overlaps(visibleArea,rect);
							if(secondFigureFlags!=0)
								this.drawSprite(secondFigureFlags,16,4,(secondY-offY+12)*100,85,8,secondX,secondY,0,darkenAlpha);
						}
						break;
					case 66:
					{
						sq.getRegion();
						if(visibleArea!=null)
						{
							int[] anchor = item.getBlockRow(style,0);
							int px = screenX + anchor[2];
							int py = screenY + anchor[3];
							int frame = anchor[4];
							int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sprites[10],px,py,frame));
							if(flags!=0)
								this.drawSprite(flags,3,sq.row*100+sq.col,(anchor[3]+1)*100+sortKey+10,10,frame,px,py,0,darkenAlpha);
						}
						break;
					}
					case 68:
					{
						Unit building = sq.getRegion();
						if(visibleArea!=null)
						{
							BattleUnit occupant = null;
							if(building.movePath!=null && building.movePath.size>0)
								occupant = (BattleUnit)building.movePath.items[0];
							int[] anchor = item.getBlockRow(style,0);
							int px = screenX + anchor[2];
							int py = screenY + anchor[3];
							int frame = anchor[4];
							int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sprites[10],px,py,frame));
							if(flags!=0)
								this.drawSprite(flags,3,sq.row*100+sq.col,(anchor[3]+1)*100+sortKey+10,10,frame,px,py,0,darkenAlpha);
							int[] task;
							if(occupant!=null) task = occupant.getCommand();
							else task = null;
							if(task!=null && task[0]==23)
							{
								screenX+=30;
								int wx = screenX-13;
								int wy = screenY+15-1;
								int iconFlags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sprites[45],wx,wy,0));
								if(iconFlags!=0)
								{
									this.drawSprite(iconFlags,3,sq.row*100+sq.col,sortKey+1600+5,9,0,wx,wy-6,0,darkenAlpha);
									if(task[1]<10)
										this.drawSprite(iconFlags,3,sq.row*100+sq.col,sortKey+1600+10,45,0,wx,wy-6,0,darkenAlpha);
								}
							}
						}
						break;
					}
					case 70:
						if(visibleArea!=null)
						{
							BattleUnit occupant = null;
							if(region.movePath!=null && region.movePath.size>0)
								occupant = (BattleUnit)region.movePath.items[0];
							int[] rect = this.dirtyRect;
							screenX+=30;
							int wx = screenX-10;
							int wy = screenY+15-5;
							rect[0] = wx-10;
							rect[1] = wy-30;
							rect[2] = 20;
							rect[3] = 30;
							int flags = overlaps(visibleArea,rect);
							if(flags!=0)
							{
								int layer = 5;
								if(region.subtype==1) layer=4;
								int pose;
								if(occupant!=null && occupant.getCommand()!=null)
								{
									int[] task = occupant.getCommand();
									if(task[0]==23)
									{
										int time = task[1];
										// From 20 to 54 pose 5 is shown, then 1 until 64, 5 until
										// 79, and 0 afterwards.
										if(time<20) pose=0;
										else if(time<35) pose=5;
										else if(time<40) pose=5;
										else if(time<55) pose=5;
										else if(time<65) pose=1;
										else if(time<80) pose=5;
										else pose=0;
									}
									else
										pose=0;
								}
								else
									pose=0;
								// Variant 1 uses layer 4 and the second pose set, which starts at
								// 6.
								this.drawSprite(flags,16,layer,sortKey+1500+5,87,region.subtype==1? pose+6:pose,wx,wy,0,darkenAlpha);
							}
						}
						break;
					case 71:
					{
						Unit building = sq.getRegion();
						if(visibleArea!=null)
						{
							BattleUnit occupant = null;
							if(building.movePath!=null && building.movePath.size>0)
								occupant = (BattleUnit)building.movePath.items[0];
							int frame = 0;
							if(occupant!=null && occupant.getCommand()!=null)
							{
								int[] task = occupant.getCommand();
								// Frames cycle only before the cutoff. For example, task[2]=80
								// gives a cutoff of 60, and after that frame 0 is shown.
								if(task[0]==23 && task[1]<(task[2]-20)/3*3)
									frame = task[1]/2%3;
							}
							int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sprites[44],screenX,screenY,frame));
							if(flags!=0)
								this.drawSprite(flags,3,sq.row*100+sq.col,sortKey+1500+10,44,frame,screenX,screenY,0,darkenAlpha);
						}
						break;
					}
					case 73:
						if(visibleArea!=null)
						{
							int px = screenX+30+6;
							int py = screenY+15-2+3;
							// Toggles every 12 frames, and the variant selects the pair. For
							// example, frameCount 30 with variant 1 gives frame 2.
							int frame = frameCount/12%2 + region.subtype*2;
							int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sprites[43],px,py,frame));
							if(flags!=0)
							{
								int rowKey = sq.row*100;
								this.drawSprite(flags,3,sq.col+rowKey,sortKey+1500+10,43,frame,px,py,0,darkenAlpha);
							}
						}
						break;
					default:
						break;
					}
				}
			}
		}
		// tiles that can be targeted, with the markers on them
		if(potentialTargeting!=0)
		{
			for(int row=0;row<this.placementGrid.length;row++)
			{
				for(int column=0;column<this.placementGrid[row].length;column++)
				{
					Square sq = this.data.map.tiles[row][column];
					int darkenAlpha = sq.brightness;
					if(this.placementGrid[row][column]>=0)
					{
						int sx = sq.pixelX + offX;
						int sy = sq.pixelY + offY;
						int depth = sq.rowToPixel(0);
						// Event codes pack the item as hundreds and the direction as the rest. For
						// example, 1203 is item 12, direction 3. In mode 3 the item is always
						// otherUnitIndex.
						int itemIndex = this.placementGrid[row][column]/100;
						int dir = this.placementGrid[row][column]%100;
						if(this.mode==3)
							itemIndex = otherUnitIndex;
						ShopItem item = this.data.shopItems[itemIndex];
						drawUnitStep(sx,sy,depth,0,sq,itemIndex,dir,dirtyRects,visibleArea,darkenAlpha);
						int key = itemIndex*10000 + sq.row*100 + sq.col;
						int flags = overlaps(visibleArea,this.data.frameRect(this.data.floors.sprites[0],sx,sy,dir));
						if(flags!=0)
							this.drawTerrainTiles(sq,this.data.floors,flags,sx,sy,0,dir,0,0,darkenAlpha,key);
						if(Unit.isValidPlacement(column,row,item.kind,dir))
						{
							int markerFrame = dir;
							int[] markerOffset = item.getAnchor(dir);
							int sheet = Game.sheetIndexFor(item.getKind());
							int markerFlags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sprites[sheet],markerOffset[0]+sx,markerOffset[1]+sy,markerFrame));
							if(markerFlags!=0)
								this.drawSprite(markerFlags,3,sq.row*100+sq.col,depth+(markerOffset[1]-15+16)*100+10,sheet,markerFrame,sx+markerOffset[0],sy+markerOffset[1],0,darkenAlpha);
						}
					}
					int marker = this.floorGrid[row][column];
					// Previewed tiles without a marker of their own get item 10. Any event code
					// other than -1 makes the marker show.
					if(marker==-1 && this.placementGrid[row][column]>=0)
						marker = 10;
					if(marker!=-1 && (this.placementGrid[row][column]!=-1 || sq.flagged || sq.getState()==1))
					{
						int sx = sq.pixelX + offX;
						int sy = sq.pixelY + offY;
						// The -1000 offset sorts markers below everything on the tile.
						int depth = sq.rowToPixel(-1000);
						ShopItem item = this.data.shopItems[marker];
						Sprite sheet = this.data.sheets[item.maxLevel/1000].sprites[item.maxLevel%1000];
						int[] rect = this.data.frameRect(sheet,sx,sy,0);
						for(int k=0;k<item.orderedSlots[0].length;k++)
						{
							int flags = overlaps(visibleArea,rect);
							if(flags!=0)
							{
								int z = depth + item.orderedSlots[0][k][1];
								this.drawSpriteLayer(flags,2,item.kind*10000,z,item.maxLevel,0,sx,sy,0,item.orderedSlots[0][k][0],darkenAlpha);
							}
						}
					}
				}
			}
		}
		// popups and icons above buildings
		if(!autoMoveFlag)
		{
			for(int i=0;i<this.data.map.segments.size;i++)
			{
				Unit unit = (Unit)this.data.map.segments.items[i];
				Square anchor = unit.tile;
				if(unit.actionY!=-1 || unit.actionX!=-1)
				{
					ShopItem item = unit.type;
					int w = item.getOffsetX(unit.direction);
					int h = item.getOffsetY(unit.direction);
					// Finds the screen centre of the footprint. For example, width 2 and height 3
					// give cx = screenX+45 and top = screenY-7.
					int left = anchor.pixelX+30-(w-1)*30/2;
					int cx = (h-1)*30/2 + left;
					int top = anchor.pixelY+15-(w-1)*15/2-(h-1)*15/2;
					int depth = top*100+500;
					int lift = -30-unit.tile.getTileBonus();
					if(item.hasFlag(2))
						lift = -15;
					int px = cx + offX;
					int py = top + (lift + offY);
					if(unit.isEmbarked())
					{
						int[] offset = unit.getAnchor();
						px += offset[0]-30;
						py += offset[1]-15;
					}
					if(unit.actionY!=-1)
					{
						// A popup takes precedence over the icon and clears itself once actionTicks
						// reaches actionDuration. Icons show only in mode 0, and their time is not
						// advanced here.
						this.data.queueSprite(0,0,-1,depth,9,unit.actionY,px,py,0,unit.actionTicks,255);
						if(++unit.actionTicks>=unit.actionDuration)
							unit.actionY = -1;
					}
					else if(unit.actionX!=-1 && this.mode==0)
					{
						this.data.queueSprite(0,0,-1,depth,9,unit.actionX,px,py,0,unit.stepTicks,255);
					}
				}
			}
		}
		// Runs only after every building has been drawn with this frame's occupants.
		for(int i=0;i<this.data.unitLists[1].size;i++)
		{
			BattleUnit bu = (BattleUnit)this.data.unitLists[1].items[i];
			if(bu.action==4 && bu.attacker!=null)
				bu.attacker.clearMovePath();
		}
	}
// Board screen: per-frame update, button highlighting and the placement grids.
    /**
     * One frame of the board. recursionDepth > 0 marks a nested call, which stops once another
     * screen is current. skipExtras leaves out the mode 0 simulation and handleInput. Returns
     * true unless a nested call finds another screen current or a command handler says otherwise.
     */
    private boolean update(int recursionDepth, boolean skipExtras) throws IOException {
        // Recomputed every frame so the view follows canvas size changes. The bottom 24 px are not
        // part of the board view.
        viewWidth = Units.width() + 0;
        viewHeight = Units.height() - 24;
        debugStep = 1;
        // The picked selection is cleared at the start of each frame.
        data.pickedId = -1;
        data.pickedList = null;
        data.pickedRow = -1;
        data.pickedSlot = -1;
        debugStep = 2;
        boolean result;
        // A pending request skips the whole frame.
        if (pendingRequest != null) {
            result = true;
        } else if (recursionDepth > 0 && GameLoop.getInstance().currentScene() != this) {
            result = false;
        } else {
            if (data.activeCook != null && data.activeJobs != null) {
                // Walks backwards because removeAt shifts the later elements down.
                for (int i = data.activeJobs.size - 1; i >= 0; i--) {
                    int staffIndex = (Integer) data.activeJobs.items[i];
                    Staff staff = data.staffList[staffIndex];
                    BattleUnit cook = data.findUnitForStaff(staff.slot);
                    if (cook == null || cook.mainTarget == null) {
                        data.activeJobs.removeAt(i);
                    }
                }
            }
            // Runs after the pruning above, so losing the last active job also ends the
            // development.
            if (data.activeCook != null && (data.activeJobs == null || data.activeJobs.size == 0)) {
                data.resetJobs();
                enterByName("\u5546\u54c1\u958b\u767a\u304c\u4e2d\u6b62\u3055\u308c\u307e\u3057\u305f");
            }
            // values[42] is -1 when there is no pending contest result. The block clears it at the
            // end, so it runs once per result.
            if (mode == 0 && data.status.values[42] != -1) {
                Scenario scenario = data.contests[data.status.values[40]];
                int prize = scenario.chanceFor(data.status.values[42]);
                // Result 0 takes the prize branch. Any other value takes the participation branch.
                if (data.status.values[42] == 0) {
                    data.uiPanels.panels[11].open();
                    data.showNotice(160, scenario.title + "\t" + formatYen((long) prize), new int[]{prize, 6});
                    // scenario.finished makes the bonus prizes pay out only once per scenario.
                    // Later wins still get the main prize.
                    if (!scenario.finished) {
                        for (int i = 0; i < scenario.bonusTable.length; i++) {
                            int[] entry = scenario.bonusTable[i];
                            // In prize entries, -1 and -2 are special reward codes paid as {0,
                            // amount, 6} and {25, amount}. Any other value is an index into
                            // GameData.proposals and pays {9, index, count}.
                            if (entry[0] == -1) {
                                data.enqueueReward(new int[]{0, entry[1], 6}, 1,
                                        formatPair("\u526f\u8cde\u300e<co=000080>\u91d1</co><0>\u7372\u5f97", formatYen((long) entry[1])));
                            } else if (entry[0] == -2) {
                                data.enqueueReward(new int[]{25, entry[1]}, 1,
                                        formatLocalized("\u526f\u8cde\u300e<co=000080>\u3059\u3057\u30b3\u30a4\u30f3</co>\u300f<0>\u679a\u7372\u5f97",
                                        entry[1]));
                            } else {
                                data.enqueueReward(new int[]{9, entry[0], entry[1]}, 1,
                                        formatPair("\u526f\u8cde\u300e<co=000080><0></co>\u300f<1>\u500b\u7372\u5f97",
                                        data.proposals[entry[0]].title + "\t" + entry[1]));
                            }
                        }
                        scenario.finished = true;
                    }
                    data.status.values[43]++;
                    data.applyEffects(scenario.successEffects, true, scenario.title, null, 0);
                    scenario.setPhase(2);
                    if (!data.isEventDone(248)) {
                        data.runEvent(248);
                    }
                    // values[79] counts non-zero results since the last zero result. Event 252
                    // fires once that count reaches 3.
                    data.status.values[79] = 0;
                } else {
                    if (!data.isEventDone(235)) {
                        data.runEvent(235);
                    } else {
                        data.markEventDone(235);
                        data.runEvent(161);
                    }
                    for (int i = 0; i < scenario.altTable.length; i++) {
                        int[] entry = scenario.altTable[i];
                        if (entry[0] == -1) {
                            data.enqueueReward(new int[]{0, entry[1], 6}, 0,
                                    formatPair("\u53c2\u52a0\u8cde\u300e<co=000080>\u91d1</co>\u300f<0>\u7372\u5f97",
                                    formatYen((long) entry[1])));
                        } else if (entry[0] == -2) {
                            data.enqueueReward(new int[]{25, entry[1]}, 0,
                                    formatLocalized("\u53c2\u52a0\u8cde\u300e<co=000080>\u3059\u3057\u30b3\u30a4\u30f3</co>\u300f<0>\u679a\u7372\u5f97",
                                    entry[1]));
                        } else {
                            data.enqueueReward(new int[]{9, entry[0], entry[1]}, 0,
                                    formatPair("\u53c2\u52a0\u8cde\u300e<co=000080><0></co>\u300f<1>\u500b\u7372\u5f97",
                                    data.proposals[entry[0]].title + "\t" + entry[1]));
                        }
                    }
                    data.status.values[79]++;
                    if (data.status.values[79] >= 3 && !data.isEventDone(252)) {
                        data.runEvent(252, null);
                    }
                }
                entryDishes = null;
                data.status.values[42] = -1;
                data.status.values[40] = -1;
            }
            debugStep = 5;
            int hour = data.status.values[4] / 3600;
            // The modulo wraps to 0 instead of overflowing, so the counter never goes negative.
            effectFrame = (effectFrame + 1) % Integer.MAX_VALUE;
            if (mode == 7) {
                // Cooking contest judging sequence
                Scenario scenario = data.contests[data.status.values[40]];
                // Created once and reused for every contest.
                if (commentBox == null) {
                    commentBox = new MessageWindow();
                    commentBox.setColor(Graphics.rgb(7, 7, 7));
                    commentBox.setCapacity(1000);
                    commentBox.setSize(210.0F, 34.0F);
                    commentBox.setLineCount(1);
                    commentBox.setTextSize(32);
                    if (!isAltLocale()) {
                        commentBox.setLineSpacing(10);
                    }
                }
                if (dialogIndex == -1) {
                    // Option bit 1048576 runs the whole judging step twice per frame, doubling its
                    // speed. Every counter below is counted in steps, not frames.
                    int passes = Options.isEnabled(1048576) ? 2 : 1;
                    for (int pass = 0; pass < passes; pass++) {
                        commentBox.update();
                        // commentTimer counts steps while the header text is fully shown. Speech
                        // resets it, and the stages use it as a reading delay.
                        if (commentBox.isComplete()) {
                            commentTimer++;
                        }
                        judgeTimer++;
                        // Each character has an action queue. The head action's [0] is its kind
                        // and [1] its step count.
                        for (int i = 0; i < scorePopups.length; i++) {
                            if (scorePopups[i].size != 0) {
                                Animation actions = scorePopups[i];
                                int[] action = (int[]) scorePopups[i].items[0];
                                int[] position = entryPositions[i];
                                int kind = action[0];
                                // Kind 2 walks toward (action[2], action[3]) by at most 2 px
                                // horizontally and 1 px vertically per step, and only 1 px
                                // horizontally while also moving vertically. For example, from
                                // (100, 7) to (120, 7) takes 10 steps; the action is dropped on
                                // the step after it arrives.
                                if (kind == 2) {
                                    int dx = Game.clamp(action[2] - position[0], -2, 2);
                                    int dy = Game.clamp(action[3] - position[1], -1, 1);
                                    if (dy != 0) {
                                        dx = Game.clamp(dx, -1, 1);
                                    }
                                    position[0] += dx;
                                    position[1] += dy;
                                    if (dx == 0 && dy == 0) {
                                        actions.removeAt(0);
                                    } else {
                                        action[1]++;
                                    }
                                } else if (kind == 3) {
                                    action[1]++;
                                    if (action[1] == 10) {
                                        for (int j = 0; j < judgeResults.length; j++) {
                                            judgeResults[j] = new int[]{0, 0};
                                        }
                                    }
                                    if (action[1] == 20) {
                                        actions.removeAt(0);
                                        actions.add(new int[]{2, 0, 130, entryPositions[i][1]});
                                        actions.add(new int[]{7, 4});
                                    }
                                } else if (kind == 7) {
                                    actions.removeAt(0);
                                    this.judgeStep = action[1];
                                    judgeTimer = 0;
                                } else if (kind == 5) {
                                    action[1]++;
                                    if (action[2] != -1 && action[1] >= action[2]) {
                                        actions.removeAt(0);
                                    }
                                } else if (kind == 6) {
                                    action[1]++;
                                    if (action[2] != -1 && action[1] >= action[2]) {
                                        actions.removeAt(0);
                                    }
                                } else if (kind == 4) {
                                    action[1]++;
                                    if (action[2] != -1 && action[1] >= action[2]) {
                                        actions.removeAt(0);
                                    }
                                } else {
                                    action[1]++;
                                }
                            }
                        }
                        Object[] speech = null;
                        for (int i = 0; i < judgeResults.length; i++) {
                            int[] state = judgeResults[i];
                            if (state != null) {
                                int kind = state[0];
                                int timer = state[1];
                                if (kind == 1) {
                                    state[1]++;
                                    int max = 100;
                                    // The last contestant's judges count for 100 steps, the others
                                    // for 50.
                                    if (entryIndex != entryIds.length - 1) {
                                        max = 50;
                                    }
                                    if (timer == max) {
                                        if (entryIndex == entryIds.length - 1) {
                                            // On the last contestant the judges are staggered by
                                            // 10 steps each (-5, -15, -25, ...), so their counters
                                            // reach -2 and 0 one after another. Otherwise every
                                            // judge starts at -5 together.
                                            judgeResults[i] = new int[]{2, -5 - i * 10};
                                        } else {
                                            judgeResults[i] = new int[]{2, -5};
                                        }
                                    }
                                } else if (kind == 2) {
                                    // Judge counters advance only after the header text has been
                                    // complete for 20 steps, so each comment is given time to be
                                    // read.
                                    if (commentTimer >= 20) {
                                        state[1]++;
                                    }
                                    // t holds the value from before this step's increment, so each
                                    // judge speaks once, on the step its counter passes -2, and
                                    // only if it has a comment for the current contestant.
                                    if (timer == -2 && judgeComments[entryIndex][i] != null) {
                                        speech = new Object[]{new Integer(i), judgeComments[entryIndex][i]};
                                    }
                                    // The stage moves on only when the last judge's counter
                                    // reaches 0. This relies on the last judge being the slowest
                                    // to count up.
                                    if (i == judgeResults.length - 1 && timer == 0) {
                                        this.judgeStep = 5;
                                        judgeTimer = 0;
                                    }
                                } else {
                                    state[1]++;
                                }
                            }
                        }
                        int oldStage = this.judgeStep;
                        switch (this.judgeStep) {
                            case 0:
                                speech = new Object[]{new Integer(-2),
                                        formatPair("<co=60,100,200><0></co>\u3078\u3088\u3046\u3053\u305d\u3002\n\u5404\u9078\u624b\u3001\u8abf\u7406\u306f\u5927\u8a70\u3081\u3092\u8fce\u3048\u3066\u3044\u307e\u3059",
                                        scenario.title)};
                                this.judgeStep = 1;
                                break;
                            case 1:
                                if (commentTimer == 20) {
                                    commentBox.setText("");
                                }
                                if (commentTimer == 60) {
                                    for (int i = 0; i < scorePopups.length; i++) {
                                        scorePopups[i].clear();
                                        scorePopups[i].add(new int[]{1, 0});
                                    }
                                    speech = new Object[]{new Integer(-2),
                                            "\u6642\u9593\u306b\u306a\u308a\u307e\u3057\u305f\u3002\u5148\u982d\u306e\u65b9\u304b\u3089\u5be9\u67fb\u54e1\u5e2d\u3078\u6599\u7406\u3092\u304a\u9858\u3044\u3057\u307e\u3059\u3002"};
                                    this.judgeStep = 2;
                                }
                                break;
                            case 2:
                                if (commentTimer >= 5) {
                                    int y = entryPositions[entryIndex][1];
                                    scorePopups[entryIndex].clear();
                                    scorePopups[entryIndex].add(new int[]{2, 0, 120, y});
                                    scorePopups[entryIndex].add(new int[]{2, 0, 160, 7});
                                    scorePopups[entryIndex].add(new int[]{3, 0});
                                    this.judgeStep = 3;
                                }
                                break;
                            case 3:
                                if (judgeTimer == 20) {
                                    speech = new Object[]{new Integer(-2),
                                            formatPair("\uff74\uff9d\uff84\uff98\uff70No<0> <co=60,100,200><1></co>\u3002\n\u6599\u7406\u306f<co=60,100,200><2></co>\u3067\u3059\u3002",
                                            entryIndex + 1 + "\t" + data.staffList[entryIds[entryIndex]].name + "\t" + entryDishes[entryIndex].name)};
                                }
                                break;
                            case 4:
                                if (judgeTimer == 5) {
                                    for (int i = 0; i < judgeResults.length; i++) {
                                        judgeResults[i] = new int[]{1, 0};
                                    }
                                }
                                break;
                            case 5:
                                if (judgeTimer == 10) {
                                    // Score bands are <= 15, 16-20, 21-25, 26-29 and 30 or more.
                                    // The top band's text starts with a newline, so it gets no
                                    // separator. In the alternate locale the separator is empty
                                    // rather than a space.
                                    int score = entryScores[entryIndex];
                                    String msg = formatLocalized("\u5408\u8a08<co=60,100,200><0>\u70b9</co>\u3067\u3057\u305f\u3002",
                                            score);
                                    if (score <= 15) {
                                        msg = msg + (isAltLocale() ? "" : " ") + localize("\u304a\u5e30\u308a\u4e0b\u3055\u3044\u3002");
                                    } else if (score <= 20) {
                                        msg = msg + (isAltLocale() ? "" : " ") + localize("\u304a\u4e0b\u304c\u308a\u304f\u3060\u3055\u3044\u3002");
                                    } else if (score <= 25) {
                                        msg = msg + (isAltLocale() ? "" : " ") + localize("\u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3059\u3002");
                                    } else if (score <= 29) {
                                        msg = msg + (isAltLocale() ? "" : " ") + localize("\u7d20\u6674\u3089\u3057\u3044\u3002");
                                    } else {
                                        msg = msg + localize("\n\u6e80\u70b9\u3067\u3059!! \u6e80\u70b9\u304c\u51fa\u307e\u3057\u305f!!");
                                    }
                                    speech = new Object[]{new Integer(-2), msg};
                                    revealOrder[entryIndex] = score;
                                    scorePopups[entryIndex].clear();
                                    // <= 15 queues a 40-step kind 6 action and > 20 an endless
                                    // kind 5 action. Scores 16-20 leave the character idle.
                                    if (score <= 15) {
                                        scorePopups[entryIndex].add(new int[]{6, 0, 40});
                                    } else if (score > 20) {
                                        scorePopups[entryIndex].add(new int[]{5, 0, 20});
                                    }
                                }
                                if (judgeTimer > 10) {
                                    if (commentTimer == 20) {
                                        commentBox.setText("");
                                    }
                                    if (commentTimer == 25) {
                                        int x = entryPositions[entryIndex][0];
                                        int y = entryPositions[entryIndex][1];
                                        if (entryIndex + 1 < entryIds.length) {
                                            // Sends the contestant back 20 px left for each
                                            // contestant still to come. For example, with 4
                                            // entries and entryIndex 1, that is x - 40.
                                            scorePopups[entryIndex].add(new int[]{2, 0, x - (entryPositions.length - entryIndex - 1) * 20, y});
                                        } else {
                                            this.judgeStep = 6;
                                        }
                                    }
                                    if (commentTimer == 35) {
                                        for (int i = 0; i < judgeResults.length; i++) {
                                            judgeResults[i] = null;
                                        }
                                        // entryIndex advances only while another contestant
                                        // remains. The last one leaves stage 5 through the
                                        // commentTimer == 25 branch into stage 6.
                                        if (entryIndex + 1 < entryIds.length) {
                                            entryIndex++;
                                        }
                                        this.judgeStep = 2;
                                    }
                                }
                                break;
                            case 6:
                                // judgeTimer is 1 only on the first step after entering this
                                // stage, because the change resets it to 0 and the next step
                                // increments it before the switch. That makes this block run once.
                                if (judgeTimer == 1) {
                                    for (int i = 0; i < scorePopups.length; i++) {
                                        int x = entryPositions[i][0];
                                        int y = entryPositions[i][1];
                                        scorePopups[i].clear();
                                        scorePopups[i].add(new int[]{2, 0, x, y + 4});
                                    }
                                    for (int i = 0; i < judgeResults.length; i++) {
                                        judgeResults[i] = null;
                                    }
                                    // The last contestant was kept at entryIds.length - 1 in
                                    // stage 5, so this moves entryIndex one past it.
                                    entryIndex++;
                                }
                                if (commentTimer == 20) {
                                    commentBox.setText("");
                                }
                                if (commentTimer >= 25) {
                                    speech = new Object[]{new Integer(-2),
                                            "\u53b3\u6b63\u306a\u5be9\u67fb\u304c\u7d42\u4e86\u3057\u307e\u3057\u305f\u3002\n\u4eca\u56de\u306e\u512a\u52dd\u8005\u306f\u2026"};
                                    this.judgeStep = 7;
                                }
                                break;
                            case 7:
                                if (commentTimer == 20) {
                                    commentBox.setText("");
                                }
                                if (commentTimer >= 25) {
                                    speech = new Object[]{new Integer(-2),
                                            formatPair("\uff74\uff9d\uff84\uff98\uff70No<0> <co=60,100,200><1></co>\u3055\u3093\u3067\u3059!!\n\u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3057\u305f\u3002",
                                            winnerIndex + 1 + "\t" + data.staffList[entryIds[winnerIndex]].name)};
                                    this.judgeStep = 8;
                                    for (int i = 0; i < scorePopups.length; i++) {
                                        scorePopups[i].clear();
                                        // Kind 5 and kind 4 actions with -1 as their length never
                                        // end on their own; only the next clear() removes them.
                                        if (winnerIndex == i) {
                                            scorePopups[i].add(new int[]{5, 0, -1});
                                        } else {
                                            scorePopups[i].add(new int[]{4, 0, -1});
                                        }
                                    }
                                    // Only a win by the last slot (scorePopups.length - 1) starts
                                    // the clouds, unlocks 11 and, in stage 8, earns the closing
                                    // line and stage 9.
                                    if (winnerIndex == scorePopups.length - 1) {
                                        initClouds();
                                        data.unlock(11);
                                    }
                                }
                                break;
                            case 8:
                                if (commentTimer == 35) {
                                    commentBox.setText("");
                                }
                                if (commentTimer >= 40) {
                                    String message;
                                    // The extra-prize wording appears only if the last slot won,
                                    // the scenario's bonus prizes have not been paid yet and there
                                    // is at least one.
                                    if (winnerIndex == scorePopups.length - 1 && !scenario.finished && scenario.bonusTable.length > 0) {
                                        message = formatPair("\u8cde\u91d1<co=60,100,200><0></co>\u3068\u526f\u8cde\u304c\u8d08\u3089\u308c\u307e\u3059\u3002",
                                                formatYen((long) scenario.maxPower));
                                    } else {
                                        message = formatPair("\u8cde\u91d1<co=60,100,200><0></co>\u304c\u8d08\u3089\u308c\u307e\u3059",
                                                formatYen((long) scenario.maxPower));
                                    }
                                    if (winnerIndex == scorePopups.length - 1) {
                                        message = message + localize("\n\u7686\u69d8\u76db\u5927\u306a\u62cd\u624b\u3067\u304a\u8fce\u3048\u304f\u3060\u3055\u3044!!");
                                    } else {
                                        message = message + localize("\n\u305d\u308c\u3067\u306f\u6b21\u56de\u307e\u305f\u304a\u4f1a\u3044\u3057\u307e\u3057\u3087\u3046!!");
                                    }
                                    speech = new Object[]{new Integer(-2), message};
                                    if (winnerIndex == scorePopups.length - 1) {
                                        this.judgeStep = 9;
                                    } else {
                                        this.judgeStep = 10;
                                    }
                                }
                                break;
                            case 9:
                                if (commentTimer == 35) {
                                    commentBox.setText("");
                                }
                                if (commentTimer >= 40) {
                                    speech = new Object[]{new Integer(-2),
                                            formatPair("\u4ee5\u4e0a\u3067<0>\u3092\u9589\u4f1a\u3057\u307e\u3059\u3002\u3067\u306f\u3055\u3088\u3046\u306a\u3089\u3002",
                                            scenario.title)};
                                    this.judgeStep = 10;
                                }
                                break;
                            case 10:
                                if (commentTimer >= 40) {
                                    int rank = entryRanks[entryRanks.length - 1];
                                    // lastChoice -1 means no rank yet. A lower rank replaces the
                                    // stored one.
                                    if (scenario.lastChoice == -1 || rank < scenario.lastChoice) {
                                        scenario.lastChoice = rank;
                                    }
                                    data.finishBattle(rank);
                                    startPlacing(0);
                                }
                                break;
                            default:
                                break;
                        }
                        // Any stage change, whether from the switch above or from a queued kind 7
                        // action, restarts the per-stage step count, so the judgeTimer == N checks
                        // count from stage entry.
                        if (oldStage != this.judgeStep) {
                            judgeTimer = 0;
                        }
                        // speech[0] below 0 is an announcer id stored as given. Otherwise it is a
                        // judge slot mapped through scenario.weights, with pendingLevel taken
                        // from the current contestant's judgeFaces row. commentTimer is reset so the
                        // delays keyed on it count from the new text.
                        if (speech != null) {
                            int speaker = (Integer) speech[0];
                            commentBox.setText((String) speech[1]);
                            commentTimer = 0;
                            if (speaker < 0) {
                                commentIndex = speaker;
                            } else {
                                commentIndex = scenario.weights[speaker];
                                pendingLevel = judgeFaces[entryIndex][speaker];
                            }
                        }
                        // Text that has stayed complete for 65 steps is cleared, unless a stage
                        // above replaced it first.
                        if (commentTimer >= 65) {
                            commentIndex = -1;
                            commentBox.setText("");
                        }
                    }
                }
                if (cartItems != null) {
                    for (int i = cartItems.size - 1; i >= 0; i--) {
                        int[] piece = (int[]) cartItems.items[i];
                        piece[1] += Game.random(2) + 1;
                        // Pieces fall 1-2 px per frame, 1 px less near the wrap of the 30-step
                        // half cycle (phase mod 30 in 0-3 or 27-29).
                        if (piece[3] % 30 < 4 || 26 < piece[3] % 30) {
                            piece[1]--;
                        }
                        // piece[3] is a phase in 0-59 that advances by 1-5 each frame. Its half
                        // (below or above 30) sets the low bit of piece[2]. x drifts right for
                        // phases 11-19 and left for 31-49.
                        piece[3] = (piece[3] + 1 + Game.random(5)) % 60;
                        if (piece[3] < 30) {
                            piece[2] = piece[2] / 2 * 2;
                        }
                        if (piece[3] >= 30) {
                            piece[2] = piece[2] / 2 * 2 + 1;
                        }
                        if (10 < piece[3] && piece[3] < 20) {
                            piece[0]++;
                        }
                        if (30 < piece[3] && piece[3] < 50) {
                            piece[0]--;
                        }
                        // Pieces are dropped below y 152. Walking backwards keeps removeAt from
                        // skipping the next piece.
                        if (piece[1] > 152) {
                            cartItems.removeAt(i);
                        }
                    }
                }
                result = true;
            } else {
                // The target is dropped once it is in state 8 or 1 or has left GameData.units.
                if (targetUnit != null && (targetUnit.action == 8 || targetUnit.action == 1 || data.units.indexOf(targetUnit) == -1)) {
                    targetUnit = null;
                }
                if (activeDish != null && (activeDish.state != 0 || activeDish.source == null)) {
                    activeDish = null;
                }
                // Pans from (bannerX, bannerY) to the focus over 5 interpolation steps, ending
                // after 6 frames, or after 10 frames when autoMove is set. Without focusUnit,
                // focusTile must be set.
                if (mode == 5 || needsRedraw) {
                    int toX;
                    int toY;
                    if (focusUnit != null) {
                        toX = (int) focusUnit.posX;
                        toY = (int) focusUnit.posY - 10 - focusUnit.lift;
                    } else {
                        toX = focusTile.pixelX + 30;
                        toY = focusTile.pixelY + 15;
                    }
                    placeAt(Easing.interpolate(bannerX, toX, 5, animFrame, 0), Easing.interpolate(bannerY, toY, 5, animFrame, 0));
                    fadeTimer = 40;
                    if (autoMove) {
                        if (++animFrame >= 10) {
                            autoMove = false;
                            data.runEvent(251);
                            resetMap();
                        }
                    } else if (++animFrame >= 6) {
                        if (mode == 5) {
                            setMode(0);
                        } else {
                            needsRedraw = false;
                        }
                    }
                }
                // While a pan is running the rest of the simulation does not advance.
                if (needsRedraw) {
                    result = true;
                } else {
                    data.update();
                    data.updateCamera();
                    if (mode == 6) {
                        // effectFrame values 0-3 ease the camera in. step is effectFrame - 5, so
                        // the tile is removed at frame 13, redrawn at frame 14 and the sequence
                        // ends at frame 23.
                        if (effectFrame <= 3) {
                            MapGrid map = data.map;
                            // The camera may show 90 px beyond the map's left and right edges and
                            // 45 px above the top, but nothing below the bottom.
                            int x = Game.clamp(data.status.values[5] - viewWidth / 2, map.left - 90, map.left + map.width + 90 - viewWidth);
                            int y = Game.clamp(data.status.values[6] - viewHeight / 2, map.top - 45, map.height + map.top - viewHeight);
                            scrollX = Easing.interpolate(savedView[0], x, 3, effectFrame, 50);
                            scrollY = Easing.interpolate(savedView[1], y, 3, effectFrame, 50);
                        }
                        int step = effectFrame - 5;
                        if (step == 8) {
                            data.setPhase(7);
                            int[] rect = this.effectRect;
                            data.map.removeRectFromBuckets(rect[0], rect[1], rect[2], rect[3]);
                            // Rendering is off between the removal and the redraw, so the gap is
                            // never drawn half updated.
                            data.map.autoRefresh = false;
                            data.map.removeTile(cursorTile, true);
                            data.map.addRectToBuckets(rect[0], rect[1], rect[2], rect[3]);
                        }
                        if (step == 9) {
                            int[] rect = this.effectRect;
                            data.map.removeRectFromBuckets(rect[0], rect[1], rect[2], rect[3]);
                            data.map.refreshArea(rect[0], rect[1], rect[2], rect[3]);
                            data.map.autoRefresh = true;
                            data.map.addRectToBuckets(rect[0], rect[1], rect[2], rect[3]);
                        }
                        if (step >= 18) {
                            // values[34] counts the remaining repeats. At 0 a scene is queued and
                            // the mode ends; otherwise the map resets for the next repeat.
                            if (--data.status.values[34] <= 0) {
                                data.enqueueScene(100);
                                setMode(0);
                            } else {
                                resetMap();
                            }
                            data.runEvent(154);
                        }
                    } else if (mode == 0) {
                        debugStep = 10;
                        if (data.staffList[Game.specialSlot].status == 0 && data.map.byType[46].size > 0
                                && !data.isEventDone(238) && data.hasRoom()) {
                            data.runEvent(238);
                            data.staffList[Game.specialSlot].setStatus(1);
                            data.record.unlocked[12] = 1;
                            data.save();
                        }
                        // Rankings refresh when values[47] + 1 is a multiple of 40, and always on
                        // the first call.
                        boolean refreshRanking = (data.status.values[47] + 1) % 40 == 0;
                        if (sortedValues == null) {
                            // sortedValues has room for 256 scores, so all the ingredient lists
                            // together must stay within that.
                            sortedValues = new int[256];
                            refreshRanking = true;
                        }
                        if (refreshRanking) {
                            // sampleCount is 70% of lists 0 and 1 only, at least 1. For example,
                            // 10 + 5 dishes give 10. The floor keeps the division below away from
                            // zero.
                            int sampleCount = Game.max((data.dishLists[0].size + data.dishLists[1].size) * 70 / 100, 1);
                            int count = 0;
                            for (int i = 0; i < data.dishLists.length; i++) {
                                Animation list = data.dishLists[i];
                                for (int j = 0; j < list.size; j++) {
                                    Dish dish = (Dish) list.items[j];
                                    sortedValues[count] = dish.currentScore();
                                    count++;
                                }
                            }
                            // Sort the scores in ascending order
                            for (int i = 0; i < count - 1; i++) {
                                for (int j = count - 1; j > i; j--) {
                                    if (sortedValues[j - 1] > sortedValues[j]) {
                                        int swap = sortedValues[j];
                                        sortedValues[j] = sortedValues[j - 1];
                                        sortedValues[j - 1] = swap;
                                    }
                                }
                            }
                            data.lowestScore = 0;
                            data.lowerAverage = 0;
                            if (count > 0) {
                                // After the ascending sort this is the lowest score, and the
                                // average is over the lowest sampleCount scores.
                                data.lowestScore = sortedValues[0];
                                for (int i = 0; i < sampleCount; i++) {
                                    data.lowerAverage += sortedValues[i];
                                }
                                data.lowerAverage /= sampleCount;
                            }
                        }
                        animations.clear();
                        if (!skipExtras) {
                            // Dish cooldowns tick down only in day modes 0 and 1.
                            if (data.status.values[26] == 1 || data.status.values[26] == 0) {
                                for (int i = 0; i < data.dishLists[0].size; i++) {
                                    Dish dish = (Dish) data.dishLists[0].items[i];
                                    if (dish.cooldown > 0) {
                                        dish.cooldown--;
                                    }
                                }
                            }
                            if (data.status.values[61] > 0) {
                                data.status.values[61]--;
                                // checkHarvest runs once, on the frame the countdown reaches 0.
                                if (data.status.values[61] == 0) {
                                    checkHarvest();
                                }
                            }
                            for (int i = 0; i < data.map.routes.length; i++) {
                                int decay = 1;
                                if (data.status.values[43] > 0) {
                                    decay = 2;
                                }
                                // Spot cooldowns fall by 1 per frame, or by 2 while values[43] is
                                // above 0, and never below 0.
                                data.map.routes[i].width = Game.max(data.map.routes[i].width - decay, 0);
                            }
                            int currentHour = data.hour();
                            // The guest interval eases from 30 to 20 as mood rises over 200. It is
                            // 15 while values[43] is above 0, 1.5 times longer from 22:00 to 05:59
                            // and 0.75 times as long from 12:00 to 15:59. For example, 20 becomes
                            // 30 at night. A guest moves with a chance of 1 in the interval each
                            // frame.
                            int guestInterval = Easing.interpolate(30, 20, 200, data.customerMood(), 0);
                            if (data.status.values[43] > 0) {
                                guestInterval = 15;
                            }
                            if (21 < currentHour || currentHour < 6) {
                                guestInterval = guestInterval * 150 / 100;
                            }
                            if (Game.random(Game.max(12 <= currentHour && currentHour <= 15 ? guestInterval * 75 / 100 : guestInterval, 1)) == 0) {
                                moveGuest();
                            }
                            processCommands();
                            advanceAnimations();
                            // At most one queued message is handled per frame, and only while
                            // nothing is pending. Empty text applies the reward with the flag set
                            // and shows nothing.
                            if (data.pendingMessages.size == 0 && data.messageQueue.size > 0) {
                                Object[] message = (Object[]) data.messageQueue.items[0];
                                data.messageQueue.removeAt(0);
                                String text = (String) message[2];
                                data.applyReward((int[]) message[0], text.length() == 0, null, null);
                                if (text.length() > 0) {
                                    int kind = (Integer) message[1];
                                    if (kind == 6) {
                                        data.addMessage(kind, (String) message[2], 0, 100);
                                    } else {
                                        data.addMessage(kind, (String) message[2]);
                                    }
                                }
                            }
                            int eventCount = data.timedEvents.size;
                            for (int i = 0; i < eventCount; i++) {
                                Record rec = (Record) data.timedEvents.items[i];
                                // A record bound to an hour waits for that hour. Then its hour is
                                // cleared so the countdown keeps running on later frames whatever
                                // the hour.
                                if (rec.slot != -1) {
                                    // Events bound to an hour wait until that hour starts
                                    if (hour != rec.slot) {
                                        continue;
                                    }
                                    rec.slot = -1;
                                }
                                rec.value--;
                                if (rec.value <= 0) {
                                    data.timedEvents.removeAt(i);
                                    data.status.values[9] = rec.group;
                                    data.applyEffects(data.resolveId(rec.index), true, rec.label, rec.values, rec.state);
                                    // Stepping i and eventCount back after removeAt keeps the next
                                    // record from being skipped.
                                    i--;
                                    eventCount--;
                                }
                            }
                            debugStep = 13;
                            // Group 1 resets its progress and runs every ready entity each frame.
                            data.lineProgress[1] = 0;
                            Entity[] entities = data.actorGroups[1];
                            for (int i = 0; i < entities.length; i++) {
                                if (entities[i].isBusy()) {
                                    entities[i].canAct();
                                }
                            }
                            if (data.nextEventDelay <= 0) {
                                int[] progress = data.lineProgress;
                                groups: for (int i = 2; i < data.actorGroups.length; i++) {
                                    Entity[] group = data.actorGroups[i];
                                    // Groups 2 and up are walked one entity at a time from the
                                    // position kept in lineProgress. The walk stops at the first
                                    // entity that runs, then waits 40-79 frames. Progress is never
                                    // rewound here.
                                    while (progress[i] < group.length) {
                                        Entity entity = group[progress[i]];
                                        if (entity.isBusy() && entity.canAct()) {
                                            data.nextEventDelay = Game.random(40) + 40;
                                            break groups;
                                        }
                                        progress[i]++;
                                    }
                                }
                            } else {
                                data.nextEventDelay--;
                            }
                            if (recursionDepth == 0) {
                                data.uiPanels.panels[6].refresh();
                                data.uiPanels.panels[7].refresh();
                            }
                            int ticks;
                            // Clock ticks per frame: 2400 in day mode 3. 120 in modes 1 and 2 on
                            // day 0 or day 71 and later, and 120 from 11:00 to 22:59. 480
                            // otherwise.
                            if (data.status.values[26] == 3) {
                                ticks = 2400;
                            } else {
                                int dayMode = data.status.values[26];
                                boolean outsideDays = !(data.currentTime() != 0 && 71 > data.currentTime());
                                int hourNow = data.hour();
                                if (outsideDays && (dayMode == 1 || dayMode == 2)) {
                                    ticks = 120;
                                } else if (23 > hourNow && hourNow >= 11) {
                                    ticks = 120;
                                } else {
                                    ticks = 480;
                                }
                            }
                            // Modes 1 and 2 stop the clock on days 0-10, overriding the values
                            // above.
                            if (data.status.values[26] == 1 || data.status.values[26] == 2) {
                                int day = data.currentTime();
                                if (day >= 0 && day < 11) {
                                    ticks = 0;
                                }
                            }
                            advanceClock(ticks);
                            debugStep = 14;
                            // A one-time check guarded by values[12]. It fires when the clock
                            // passes the end of a day (86400 seconds) on date values 15, 2, 3. The
                            // flags are saved before the command takes over.
                            if (data.status.values[12] == 0 && data.status.values[1] == 15 && data.status.values[2] == 2
                                    && data.status.values[3] == 3 && ticks + data.status.values[4] >= 86400) {
                                data.status.values[12] = 1;
                                data.record.unlocked[11] = 1;
                                data.recordEnding();
                                data.save();
                                data.showNotice(101, data.status.texts[0] + "\t16", null);
                                return canHandle(new CookingScreen(13));
                            }
                            debugStep = 15;
                            // An earlier step may have switched screens. In that case the rest of
                            // the frame is skipped.
                            if (!isCurrent()) {
                                return true;
                            }
                            // Every 200 frames, layer 4 units that are idle and unoccupied get
                            // action 12 for 40.
                            if (--data.status.values[36] <= 0) {
                                data.status.values[36] = 200;
                                for (int i = 0; i < data.map.byType[4].size; i++) {
                                    Unit unit = (Unit) data.map.byType[4].items[i];
                                    if (unit.cooldown <= 0 && unit.target == null) {
                                        unit.setMoveTarget(12, 40, false);
                                    }
                                }
                            }
                            // After 9:00 on a contest day, the staff with the highest scores[1] is
                            // chosen, skipping status 2 and keeping the first on ties. With no
                            // such staff the contest ends with rank -99.
                            if (data.status.values[40] != -1 && data.status.values[38] == 0 && data.hour() >= 9) {
                                Scenario scenario = data.contests[data.status.values[40]];
                                Staff best = null;
                                for (int i = 0; i < data.hiredStaff.size; i++) {
                                    Staff candidate = (Staff) data.hiredStaff.items[i];
                                    if (candidate.status == 2 || best != null && candidate.skillLevels[1] <= best.skillLevels[1]) {
                                        candidate = best;
                                    }
                                    best = candidate;
                                }
                                if (best != null) {
                                    data.status.values[41] = best.slot;
                                    data.status.values[9] = best.slot;
                                    data.showNotice(158, scenario.title + "\t" + best.name, null);
                                    setupJudging();
                                    return true;
                                }
                                data.runEvent(159);
                                data.finishBattle(-99);
                            }
                            debugStep = 133;
                            // Events and goal progress run only while a development is active and
                            // some roster unit is in state 3.
                            boolean developing = data.activeCook != null;
                            if (developing) {
                                developing = false;
                                for (int i = 0; i < data.unitLists[0].size && !developing; i++) {
                                    if (((BattleUnit) data.unitLists[0].items[i]).action == 3) {
                                        developing = true;
                                    }
                                }
                            }
                            if (developing) {
                                int i = 0;
                                while (i < data.pendingEvents.size) {
                                    int[] event = (int[]) data.pendingEvents.items[i];
                                    if (--event[2] > 0) {
                                        break;
                                    }
                                    Animation candidates = new Animation();
                                    Animation visible = new Animation();
                                    for (int j = 0; j < data.unitLists[0].size; j++) {
                                        BattleUnit unit = (BattleUnit) data.unitLists[0].items[j];
                                        if (unit.action == 3 && unit.getCommand() == null) {
                                            candidates.add(unit);
                                            // Tests the unit's 10x34 box against the view inset by
                                            // 20 px, shifted by the camera.
                                            if (Geometry.intersects(unit.posX + (0 - scrollX), unit.posY + (24 - scrollY), 10.0F, 34.0F,
                                                    viewWidth - 20, viewHeight - 20)) {
                                                visible.add(unit);
                                            }
                                        }
                                    }
                                    // Prefer units that are on screen
                                    if (visible.size != 0) {
                                        candidates = visible;
                                    }
                                    if (candidates.size == 0) {
                                        i++;
                                        continue;
                                    }
                                    int pick = Game.random(candidates.size);
                                    BattleUnit chosen = (BattleUnit) candidates.items[pick];
                                    // A negative event[1] gives direction -1. Only one event
                                    // starts per frame.
                                    int direction = event[1] < 0 ? -1 : 0;
                                    chosen.queueSkillAt(event[0], event[1], direction);
                                    data.pendingEvents.removeAt(0);
                                    break;
                                }
                                // goalValue rises by 1 per frame up to goalMax. Command 60 is sent
                                // once, when it reaches 75% with an empty goal mask or 90% in any
                                // case. For example, with goalMax 400 that is 300 or 360.
                                data.goalValue = Game.min(data.goalValue + 1, data.goalMax);
                                if (data.goalStage == 0
                                        && (data.goalValue >= data.goalMax * 75 / 100 && Game.bitCount(data.goalMask) == 0
                                        || data.goalValue >= data.goalMax * 90 / 100)) {
                                    CookingScreen command = new CookingScreen(60);
                                    command.development = data.activeCook;
                                    command.product = data.activeCook.getProduct();
                                    command.option = 0;
                                    canHandle(command);
                                    data.goalStage = 1;
                                }
                                // Finishing needs a full goal, no pending events, no busy state-3
                                // unit, no lock, an empty mask and all cleared entries at 0.
                                if (data.goalValue >= data.goalMax && data.pendingEvents.size == 0) {
                                    boolean done = true;
                                    for (int j = 0; j < data.unitLists[0].size; j++) {
                                        BattleUnit unit = (BattleUnit) data.unitLists[0].items[j];
                                        if (unit.action == 3 && unit.getCommand() != null) {
                                            done = false;
                                        }
                                    }
                                    if (done) {
                                        done = !data.isLocked();
                                    }
                                    if (done) {
                                        done = Game.bitCount(data.goalMask) == 0;
                                    }
                                    if (done) {
                                        for (int j = 0; j < data.cleared.length; j++) {
                                            if (data.cleared[j] != 0) {
                                                done = false;
                                            }
                                        }
                                    }
                                    // values[31] counts qualifying frames without resetting
                                    // between them. The 10th one advances goalStage 1 to 2, or
                                    // ends stage 2.
                                    if (done && ++data.status.values[31] >= 10) {
                                        data.status.values[31] = 0;
                                        if (data.goalStage == 1) {
                                            data.runEvent(177);
                                            data.goalStage = 2;
                                            return canHandle(new CookingScreen(61));
                                        }
                                        if (data.goalStage == 2) {
                                            data.runEvent(178);
                                            return canHandle(new CookingScreen(23));
                                        }
                                    }
                                }
                            }
                            BattleUnit current = null;
                            try {
                                // Units act in reverse order. An exception stops the loop for this
                                // frame. The failing unit is moved to the nearest spot if it lacks
                                // flag 2 and has non-zero kind and energy; otherwise it is
                                // removed.
                                for (int i = data.units.size - 1; i >= 0; i--) {
                                    current = (BattleUnit) data.units.items[i];
                                    current.act();
                                }
                            } catch (Exception e) {
                                if (!current.hasFlag(2) && current.kind != 0 && current.energy != 0) {
                                    current.moveToNearest();
                                } else {
                                    data.removeUnit(current);
                                }
                            }
                            debugStep = 134;
                            Animation queue = null;
                            try {
                                int i = data.units.size - 1;
                                queue = null;
                                for (; i >= 0; i--) {
                                    current = (BattleUnit) data.units.items[i];
                                    // Units whose tick returns false are collected and removed
                                    // after the loop, so the list is not changed while it is being
                                    // walked.
                                    if (!current.tick()) {
                                        if (queue == null) {
                                            queue = new Animation();
                                        }
                                        queue.add(current);
                                    } else {
                                        current.smoothPosition();
                                    }
                                }
                            } catch (Exception e) {
                                if (!current.hasFlag(2) && current.kind != 0 && current.energy != 0) {
                                    current.moveToNearest();
                                } else {
                                    data.removeUnit(current);
                                }
                            }
                            debugStep = 135;
                            if (queue != null) {
                                for (int i = 0; i < queue.size; i++) {
                                    try {
                                        data.removeUnit((BattleUnit) queue.items[i]);
                                    } catch (Exception e) {}
                                }
                            }
                            computeDirtyRects();
                            debugStep = 22;
                            // Gathers flag 8 units for the object updates, growing the pool by 5
                            // slots when full.
                            actorPoolSize = 0;
                            for (int i = 0; i < data.units.size; i++) {
                                BattleUnit scanU = (BattleUnit) data.units.items[i];
                                if (scanU.hasFlag(8)) {
                                    if (actorPoolSize >= actorPool.length) {
                                        BattleUnit[] grown = new BattleUnit[actorPool.length + 5];
                                        System.arraycopy(actorPool, 0, grown, 0, actorPool.length);
                                        actorPool = grown;
                                    }
                                    actorPool[actorPoolSize] = scanU;
                                    actorPoolSize++;
                                }
                            }
                            // Redraws are held off while objects update. An object that throws is
                            // removed, and i steps back to cover the shifted list.
                            data.map.autoRefresh = false;
                            boolean changed = false;
                            for (int i = 0; i < data.map.segments.size; i++) {
                                try {
                                    if (((Unit) data.map.segments.items[i]).update(actorPool, actorPoolSize)) {
                                        changed = true;
                                    }
                                } catch (Exception e) {
                                    data.map.segments.removeAt(i);
                                    i--;
                                }
                            }
                            data.map.autoRefresh = true;
                            for (int i = 0; i < data.map.byType[4].size; i++) {
                                Unit unit = (Unit) data.map.byType[4].items[i];
                                int level = unit.updateMorale(false);
                                if (level != unit.morale) {
                                    unit.morale = level;
                                    for (int a = 0; a < unit.tiles.length; a++) {
                                        for (int b = 0; b < unit.tiles[a].length; b++) {
                                            data.map.notifyChanged();
                                        }
                                    }
                                }
                            }
                            // The cached floor is redrawn only when some object reported a change.
                            if (changed) {
                                resetCursor();
                            }
                            // Clears the used slots so the pool does not keep removed units alive.
                            for (int i = 0; i < actorPoolSize; i++) {
                                actorPool[i] = null;
                            }
                            // The spawn queue is checked every 20 frames. The head is dequeued
                            // only when it finds a target; otherwise it retries 20 frames later.
                            data.status.values[37] = (data.status.values[37] + 1) % 20;
                            if (data.spawnQueue.size > 0 && data.status.values[37] == 0) {
                                BattleUnit newU = (BattleUnit) data.spawnQueue.items[0];
                                newU.attacker = newU.findNearbyTarget();
                                if (newU.attacker != null) {
                                    newU.setPhase(0);
                                    newU.releaseTile();
                                    newU.clearCommands();
                                    Square sq = newU.attacker.tile;
                                    newU.moveToward(0, sq.col, sq.row, 0, -1);
                                    newU.captor = newU.attacker;
                                    newU.attackPhase = 0;
                                    data.spawnQueue.removeAt(0);
                                }
                            }
                            updateWorkerAssignments();
                        }
                        // Runs in mode 0 even when skipExtras skips the simulation.
                        data.flush();
                    } else if (mode == 1 && buildProgress > 0) {
                        buildProgress--;
                    }
                    result = true;
                    // Nested calls never run handleInput; only the top level does.
                    if (recursionDepth == 0 && !skipExtras) {
                        result = handleInput();
                    }
                    int removedCount = 0;
                    try {
                        // Changed units get their morale again. Walks backwards because clearChanged
                        // takes each unit off the list. The list is cleared afterwards even if one
                        // throws.
                        for (int i = data.map.dirtySegments.size - 1; i >= 0; i--) {
                            Unit unit = (Unit) data.map.dirtySegments.items[i];
                            if (unit.moved) {
                                unit.clearChanged(true);
                                removedCount++;
                            }
                        }
                        if (removedCount > 0) {
                            checkHarvest();
                        }
                    } catch (Exception e) {}
                    if (data.map.dirtySegments.size > 0) {
                        data.map.dirtySegments.clear();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Moves the highlight to a button's cell from Game.pixelTable, only while no dialog is open.
     * Entries in buttonPositions are {column, row} indices.
     */
    private void updateButton(int buttonIndex) {
        if (this.dialogIndex == -1) {
            int[] buttonPos = buttonPositions[buttonIndex];
            if (buttonPos != null) {
                int px = buttonPos[0];
                int py = buttonPos[1];
                // Short-circuiting means shopItems[activeIndex] is read only when one of the three
                // button cases matches. For button 1, activeIndex must then be a valid index.
                // Large units use column 9.
                int first = (buttonIndex == 1 || buttonIndex == 2 && this.targetIndex == -1 || buttonIndex == 4 && this.activeIndex != -1)
                        && data.shopItems[this.activeIndex].isLarge() ? 9 : px;
                // Button 2 uses row 16 while a target is set.
                int second = buttonIndex == 2 && this.targetIndex != -1 ? 16 : py;
                this.placeAt(Game.pixelTable[first], Game.pixelTable[second]);
            }
        }
    }

    /**
     * Rebuilds the placement grids for the active unit. Arrays are indexed [y][x] and reallocated
     * only when the map's size changes.
     */
    private void updateGrids(Square tile) {
        MapGrid map = data.map;
        int columns = map.columnCount();
        int rows = map.rowCount();
        if (this.blocked == null || this.blocked.length != rows || this.blocked[0].length != columns) {
            int[] dims = new int[]{rows, columns};
            this.blocked = (boolean[][]) Array.newInstance(Boolean.TYPE, dims);
        }
        if (this.costGrid == null || this.costGrid.length != rows || this.costGrid[0].length != columns) {
            int[] dims = new int[]{rows, columns};
            this.costGrid = (int[][]) Array.newInstance(Integer.TYPE, dims);
        }
        for (int y = 0; y < this.blocked.length; ++y) {
            for (int x = 0; x < this.blocked[y].length; ++x) {
                this.costGrid[y][x] = this.canPlace(this.activeIndex, x, y, tile);
                // A cell is blocked exactly when its placement cost is 0.
                this.blocked[y][x] = this.costGrid[y][x] == 0;
            }
        }

        if (this.cellBurnt == null || this.cellBurnt.length != rows || this.cellBurnt[0].length != columns) {
            int[] dims = new int[]{rows, columns};
            this.cellBurnt = (boolean[][]) Array.newInstance(Boolean.TYPE, dims);
        }

        for (int y = 0; y < this.cellBurnt.length; ++y) {
            for (int x = 0; x < this.cellBurnt[y].length; ++x) {
                // A cell is marked when checkPlacement with the flag set returns 0.
                this.cellBurnt[y][x] = this.checkPlacement(this.activeIndex, x, y, tile, true) == 0;
            }
        }
    }
/**
 * Board screen. The clock code below treats values[4] as seconds within a day of 86400, values[3]
 * as day steps that wrap at 4 into values[2], and values[2] as months that wrap at 12 into
 * values[1].
 */
    // Advances the game clock and runs everything that is due in the elapsed time.
    // debugStep records how far the update got.
    private void advanceClock(int seconds) throws IOException {
        // Everything that follows compares these snapshots with the values after the addition, so
        // they must be read before values[4] changes.
        int prevSeconds = data.status.values[4];
        // A day splits into four slots of 21600 seconds, 0 to 3. For example, 30000 seconds falls
        // in slot 1.
        int prevSlot = data.status.values[4] / 21600;
        int prevYear = data.status.values[1];
        int prevMonth = data.status.values[2];
        int prevWeek = data.status.values[3];
        int prevTimeOfDay = data.getClockTime();
        int prevTotal = data.getTotalSeconds();
        int prevTotalHour = prevTotal / 3600;
        debugStep = 10000;
        data.status.values[4] += seconds;
        debugStep = 10001;
        // carry whole days into weeks, months and years
        while (data.status.values[4] >= 86400) {
            data.status.values[3]++;
            data.status.values[4] -= 86400;
            if (data.status.values[3] >= 4) {
                data.status.values[3] = 0;
                data.status.values[2]++;
                if (data.status.values[2] >= 12) {
                    data.status.values[2] = 0;
                    data.status.values[1]++;
                }
            }
        }
        // If the hour of day has gone down, the time of day wrapped during this call. The flag is
        // only ever set here, never cleared.
        int prevHour = Game.dayIndex(prevWeek, prevSeconds) / 3600;
        if (data.getClockTime() / 3600 < prevHour) {
            dayRolledOver = true;
        }
        debugStep = 10002;
        int nowTimeOfDay = data.getClockTime();
        int nowTotal = data.getTotalSeconds();
        int nowTotalHour = nowTotal / 3600;
        int nowSeconds = data.status.values[4];
        if (prevSlot != data.status.values[4] / 21600) {
            // Timer lengths are 40 for a slot change, 80 for a day step, 120 for a month, and 160
            // for every third month.
            data.status.values[17] = 40;
        }
        if (prevWeek != data.status.values[3]) {
            data.status.values[18] = 80;
        }
        if (prevMonth != data.status.values[2]) {
            data.status.values[19] = 120;
            // After the wrap, months 0, 3, 6 and 9 also start the longest timer.
            if (data.status.values[2] % 3 == 0) {
                data.status.values[20] = 160;
            }
        }
        // count down the period timers and clear their flags when they run out
        if (data.status.values[17] > 0 && --data.status.values[17] <= 0) {
            data.periodFlags[2] = 0;
        }
        if (data.status.values[18] > 0 && --data.status.values[18] <= 0) {
            data.periodFlags[3] = 0;
        }
        if (data.status.values[19] > 0 && --data.status.values[19] <= 0) {
            data.periodFlags[4] = 0;
        }
        if (data.status.values[20] > 0 && --data.status.values[20] <= 0) {
            data.periodFlags[5] = 0;
        }
        debugStep = 10003;
        if (prevMonth != data.status.values[2]) {
            int season = data.area;
            // data.area holds the area whose images are loaded, so months within the same area
            // skip the reload.
            if (season != Game.toIndex(data.status.values[2])) {
                if (data.windowSprites[1] != null) {
                    data.windowSprites[1].release();
                }
                // The slot is nulled before loading, so a failing constructor leaves null behind
                // rather than the disposed pack.
                data.windowSprites[1] = null;
                data.area = Game.toIndex(data.status.values[2]);
                data.windowSprites[1] = new SpriteSet("img" + data.area + ".inf", null, null, null, null, null, null);
                data.windowSprites[1].load(ResourceStore.load(1, 7));
                Game.reloadAssets();
                resetCursor();
            }
        }
        // The grant of 100000 is offered only while flag 105 is clear and counters[0] is below
        // 30000.
        if (!data.isEventDone(105) && data.status.funds[0] < 30000L) {
            data.showNotice(105, null, new int[]{100000});
            data.addMessage(0, formatPair("\u81e8\u6642\u53ce\u5165 <co=000080><0></co>\u3092\u5165\u624b\u3057\u307e\u3057\u305f",
                    formatYen(100000L)));
        }
        debugStep = 10004;
        // Only while values[26] is 1. Each trait rises by one per call that crosses an hour
        // boundary, even if several hours passed.
        if (data.status.values[26] == 1 && prevTimeOfDay / 3600 != nowTimeOfDay / 3600) {
            for (int i = 0; i < data.staffList.length; i++) {
                data.staffList[i].trait++;
            }
        }
        debugStep = 10005;
        boolean open = data.isOpen();
        if (open != data.isOpenAt(Game.dayIndex(prevWeek, prevSeconds))) {
            dateAnimFrame = 0;
        }
        int nowTint = data.map.timeColor(data.getClockTime());
        int prevTint = data.map.timeColor(Game.dayIndex(prevWeek, prevSeconds));
        // Tile tints are rebuilt only when the tint moves into or out of 128, not on every tint
        // change.
        if (nowTint != prevTint && (nowTint == 128 || prevTint == 128)) {
            resetCursor();
            data.map.updateTileTints();
        }
        debugStep = 10006;
        if (prevMonth != data.status.values[2]) {
            Unit[] segments = data.map.unitsWithFlag(32768);
            for (int i = 0; i < segments.length; i++) {
                segments[i].updateFacing();
                data.map.updateActiveSegment(segments[i]);
            }
        }
        // The prev < T <= now tests fire at most once per call. When the time of day ends below
        // its previous value, because the day wrapped, none of them fire.
        if (prevTimeOfDay < 2700 && 2700 <= nowTimeOfDay) {
            // When one call spans both 2700 and 3600, prepare runs before activate.
            for (int i = 0; i < data.map.byType[48].size; i++) {
                ((Unit) data.map.byType[48].items[i]).clearFormation();
            }
        }
        if (prevTimeOfDay < 3600 && 3600 <= nowTimeOfDay) {
            for (int i = 0; i < data.map.byType[48].size; i++) {
                ((Unit) data.map.byType[48].items[i]).generateFormation();
            }
        }
        // This test uses total hours, not the hour of day.
        if (prevTotalHour < 70 && 70 <= nowTotalHour) {
            // show a balloon over some units, preferring those visible on screen
            Animation candidates = new Animation();
            Animation onScreen = new Animation();
            int offsetX = 0 - scrollX;
            int offsetY = 24 - scrollY;
            for (int i = 0; i < data.unitLists[0].size; i++) {
                BattleUnit unit = (BattleUnit) data.unitLists[0].items[i];
                if (unit.actionType == -1) {
                    int kind = unit.kind;
                    if (unit.action == 0 && (kind == 0 || kind == 2 || kind == 7 || kind == 3) && unit.active) {
                        candidates.add(unit);
                        // The balloon box is 20 by 20, placed from x - 10 and y - 40. It counts as
                        // on screen if it overlaps columns 0..viewWidth and rows 24..viewHeight +
                        // 24. A unit at screen x 5 gives left -5, and -5 + 20 >= 0, so it counts.
                        int left = (int) unit.posX + offsetX - 10;
                        int top = (int) unit.posY + offsetY - 40;
                        if (left + 20 >= 0 && 24 <= top + 20 && viewWidth + 0 >= left && viewHeight + 24 >= top) {
                            onScreen.add(unit);
                        }
                    }
                }
            }
            // Only one on-screen unit is picked. Otherwise about a tenth of the candidates get a
            // balloon: 25 candidates give 25 * 10 / 100 = 2 picks.
            if (onScreen.size > 0) {
                ((BattleUnit) onScreen.items[Game.random(onScreen.size)]).showBalloon(57, 40);
            } else if (candidates.size > 0) {
                int picks = Game.max(candidates.size * 10 / 100, 1);
                for (int i = 0; i < picks; i++) {
                    int pick = Game.random(candidates.size);
                    ((BattleUnit) candidates.items[pick]).showBalloon(57, 40);
                    // Removing each pick keeps a unit from being chosen twice. The pick count
                    // never exceeds the candidate count, so the list does not run out.
                    candidates.removeAt(pick);
                }
            }
        }
        if (prevTimeOfDay < 39600 && 39600 <= nowTimeOfDay) {
            spawnRewards();
        }
        // A value of -1 stops this counter. It rises on each 57600 crossing with at least one
        // ready entry. Once it exceeds 3, event 253 fires and the counter is parked at -1.
        if (data.status.values[82] != -1 && prevTimeOfDay < 57600 && 57600 <= nowTimeOfDay) {
            int ready = 0;
            for (int i = 0; i < data.staffList.length; i++) {
                if (data.staffList[i].status == 1) {
                    ready++;
                }
            }
            if (ready > 0) {
                data.status.values[82]++;
                if (data.status.values[82] > 3) {
                    data.runEvent(253);
                    data.status.values[82] = -1;
                }
            }
        }
        debugStep = 10007;
        // reset the monthly, seasonal and yearly records
        if (prevMonth != data.status.values[2]) {
            for (int i = 0; i < data.statistics[0].length; i++) {
                for (int j = 0; j < data.statistics[0][i].length; j++) {
                    data.statistics[0][i][j] = 0L;
                }
            }
            // values[15] goes up once per month change.
            data.status.values[15]++;
        }
        int prevSeason = Game.toIndex(prevMonth);
        if (prevSeason != Game.toIndex(data.status.values[2])) {
            for (int i = 0; i < data.statistics[1].length; i++) {
                for (int j = 0; j < data.statistics[1][i].length; j++) {
                    data.statistics[1][i][j] = 0L;
                }
            }
        }
        debugStep = 10008;
        if (prevYear != data.status.values[1]) {
            for (int i = 0; i < data.statistics[2].length; i++) {
                for (int j = 0; j < data.statistics[2][i].length; j++) {
                    data.statistics[2][i][j] = 0L;
                }
            }
        }
        debugStep = 10009;
        if (prevMonth != data.status.values[2]) {
            if (data.status.values[40] != -1) {
                data.status.values[38] = Game.max(data.status.values[38] - 1, 0);
            } else if (data.status.values[39] > 0) {
                data.status.values[39] = Game.max(data.status.values[39] - 1, 0);
                int ready = 0;
                for (int i = 0; i < data.staffList.length; i++) {
                    if (data.staffList[i].status == 1) {
                        ready++;
                    }
                }
                if (data.status.values[39] == 0 && ready > 0) {
                    data.addMessage(null, 0, "\u30b3\u30f3\u30af\u30fc\u30eb\u306b\u5fdc\u52df\u51fa\u6765\u307e\u3059");
                }
            }
        }
        debugStep = 10010;
        // The check waits for a call in the window where no unit in group 1 has a target. The
        // tally in values[74] and values[73] is cleared only once that happens.
        if (data.status.values[74] > 0 && (71 <= nowTotalHour || nowTotalHour < 11)) {
            boolean allIdle = true;
            for (int i = 0; i < data.unitLists[1].size; i++) {
                if (((BattleUnit) data.unitLists[1].items[i]).target != null) {
                    allIdle = false;
                }
            }
            if (allIdle) {
                // The first tally only stores the best value, with no message.
                if (data.status.values[75] == 0) {
                    data.status.values[75] = data.status.values[73];
                } else {
                    boolean newRecord;
                    // Only a strictly higher value counts as a new record; a tie does not.
                    if (data.status.values[75] < data.status.values[73]) {
                        newRecord = true;
                    } else {
                        newRecord = false;
                    }
                    // Message fields are record flag, count and amount, separated by tabs.
                    String line = new StringBuilder().append(newRecord ? "1" : "0").append("\t").append(data.status.values[74])
                            .append("\t").append(formatYen((long) data.status.values[73])).toString();
                    data.addMessage(null, 6, line);
                    if (newRecord) {
                        data.status.values[75] = data.status.values[73];
                    }
                }
                data.status.values[74] = 0;
                data.status.values[73] = 0;
            }
        }
        for (int i = 0; i < data.eventQueue.size; i++) {
            Event event = (Event) data.eventQueue.items[i];
            // A triggered mark persists. An event that cannot spawn this call stays marked and is
            // retried on a later call.
            if (!event.triggered && prevTimeOfDay < event.time && event.time <= nowTimeOfDay) {
                event.triggered = true;
            }
        }
        debugStep = 10011;
        // spawn the staff member of the first triggered event at an entrance
        int eventIndex = 0;
        // At most one event spawns per call. If no gate is found, nothing is removed and the loop
        // stops.
        while (eventIndex < data.eventQueue.size) {
            Event event = (Event) data.eventQueue.items[eventIndex];
            if (!event.triggered) {
                eventIndex++;
                continue;
            }
            Tileset gate = pickCandidate(1);
            if (gate != null) {
                // Cooldown becomes 20 to 29.
                gate.width = Game.random(10) + 20;
                Staff member = data.staffList[event.staffIndex];
                BattleUnit unit = data.spawnUnit(1, member.slot);
                unit.rank = 1;
                int[] start = data.gridToScreen(gate.offsets[0], gate.offsets[1]);
                // spread is -3..3, given that Game.random(n) stays below n, as its use as a list
                // index here requires. The same spread is applied at start and end, so the unit
                // keeps its lane.
                int spread = Game.random(7) - 3;
                // The lane runs across the gate's facing, from DIRS one step round. x moves 2
                // pixels per step and y moves 1.
                int[] side = Game.directionOffsets[(gate.offsets[2] + 1) % 4];
                start[0] += side[0] * spread * 2;
                int startY = start[1];
                start[1] = side[1] * spread * 1 + startY;
                unit.queueTarget(start, gate.offsets[2]);
                int pick = Game.random(gate.frames.length);
                int[] goal = gate.frames[pick];
                int[] end = data.gridToScreen(goal[0], goal[1]);
                int[] endSide = Game.directionOffsets[(goal[2] + 1) % 4];
                end[0] += endSide[0] * spread * 2;
                int endY = end[1];
                end[1] = spread * endSide[1] * 1 + endY;
                // A goal that differs in both column and row needs a turn. The flag says whether
                // the gate lies in the lower half of the rows.
                if (gate.offsets[0] != goal[0] && gate.offsets[1] != goal[1]) {
                    unit.queueGuard(end, gate.offsets[1] > data.map.rowCount() / 2);
                } else {
                    unit.queueHeal(end);
                }
                unit.queueIdle2();
                data.eventQueue.removeAt(eventIndex);
            }
            break;
        }
        debugStep = 10012;
        // monthly restocking of the shop items
        if (prevMonth != data.status.values[2] && isFlagClear(data.status.values[7], 1)) {
            Animation regular = new Animation();
            Animation special = new Animation();
            debugStep = 10013;
            for (int i = 0; i < data.stages.length; i++) {
                Stage stage = data.stages[i];
                if (stage.hasFlag(16) && stage.phase != 0 && stage.options[2] != 0) {
                    stage.waitMonths++;
                    // This matches only the exact month waitMonths equals params[2]. A stage
                    // cleared here joins neither list this month.
                    if (stage.params[2] > 0 && stage.waitMonths == stage.params[2] && stage.stock > 0 && !stage.hasFlag(64)) {
                        stage.stock = 0;
                    } else if (stage.hasFlag(128)) {
                        special.add(new Integer(i));
                    } else {
                        regular.add(new Integer(i));
                    }
                }
            }
            debugStep = 10014;
            for (int i = 0; i < regular.size; i++) {
                try {
                    Stage stage = data.stages[((Integer) regular.items[i]).intValue()];
                    // values[32] widens the roll. When it is 2, base becomes 2 and range drops by
                    // one. With params[0] = 3, stock is 1..3 when values[32] is 0, and 2..5 when
                    // it is 2.
                    int range = stage.params[0] + data.status.values[32];
                    boolean canRestock = true;
                    // params[4] > 0 caps sold plus stock.
                    if (stage.params[4] > 0 && stage.soldCount + stage.stock >= stage.params[4]) {
                        canRestock = false;
                    }
                    if (canRestock) {
                        int wait = stage.params[1];
                        if (stage.hasFlag(512)) {
                            wait += stage.soldCount;
                        }
                        // The wait must be strictly exceeded, and only empty stages roll.
                        if (stage.waitMonths > wait && stage.stock == 0) {
                            if (stage.hasFlag(64)) {
                                stage.stock = stage.params[0];
                            } else {
                                int rarity = stage.params[3];
                                // Rarities other than 0, 1 and 2 keep chance 0 and never restock
                                // here.
                                int chance = 0;
                                if (rarity == 0) {
                                    chance = 100;
                                } else if (rarity == 1) {
                                    chance = 30;
                                } else if (rarity == 2) {
                                    chance = 10;
                                }
                                if (Game.random(100) < chance) {
                                    int base = 1;
                                    if (data.status.values[32] == 2) {
                                        base = 2;
                                        range--;
                                    }
                                    stage.stock = Game.random(range) + base;
                                }
                            }
                            if (stage.stock > 0) {
                                // A failed roll leaves waitMonths running, so the next month tries
                                // again.
                                stage.waitMonths = 0;
                                if (stage.hasFlag(2)) {
                                    data.addMessage(null, 7, formatPair("<co=000080><0></co>\u3092\u5165\u8377", stage.name));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // an item that fails is skipped
                }
            }
            Animation longEmpty = new Animation();
            for (int i = 0; i < data.stages.length; i++) {
                Stage stage = data.stages[i];
                if (stage.stock <= 0 && stage.params[5] > 0) {
                    // Every 30 and 60 sold shortens the limit by one. params[5] = 4 with 65 sold
                    // gives 2. emptyMonths is from last month, since it is updated only at the end
                    // of this block.
                    int limit = stage.params[5];
                    if (stage.soldCount >= 30) {
                        limit--;
                    }
                    if (stage.soldCount >= 60) {
                        limit--;
                    }
                    if (stage.phase == 1 && stage.hasFlag(16) && !stage.hasFlag(64) && stage.emptyMonths >= limit) {
                        longEmpty.add(stage);
                    }
                }
            }
            if (longEmpty.size > 0) {
                Stage stage = (Stage) longEmpty.items[Game.random(longEmpty.size)];
                int baseStock = stage.params[0];
                int range = data.status.values[32] + baseStock;
                int base = 1;
                if (data.status.values[32] == 2) {
                    base = 2;
                    range--;
                }
                stage.stock = base + Game.random(range);
            }
            debugStep = 10015;
            Animation overdue = new Animation();
            for (int i = 0; i < regular.size; i++) {
                Stage stage = data.stages[((Integer) regular.items[i]).intValue()];
                // This runs after the rolls above, so only stages still empty count. The chosen
                // ones get exactly 2.
                if (stage.stock <= 0 && stage.category == 2 && !stage.hasFlag(64) && stage.waitMonths >= stage.params[1] + 1) {
                    overdue.add(regular.items[i]);
                }
            }
            debugStep = 10016;
            if (overdue.size > 0) {
                int[] order = Game.toIntArray(overdue);
                // shuffle, then sort by waiting time, longest first
                for (int i = 0; i < order.length; i++) {
                    int swapWith = Game.random(order.length);
                    if (i != swapWith) {
                        int tmp = order[swapWith];
                        order[swapWith] = order[i];
                        order[i] = tmp;
                    }
                }
                for (int i = 0; i < order.length - 1; i++) {
                    for (int j = order.length - 1; j > i; j--) {
                        if (data.stages[order[j - 1]].waitMonths < data.stages[order[j]].waitMonths) {
                            int tmp = order[j];
                            order[j] = order[j - 1];
                            order[j - 1] = tmp;
                        }
                    }
                }
                for (int i = 0; i < 2 && i < order.length; i++) {
                    data.stages[order[i]].stock = 2;
                    data.stages[order[i]].waitMonths = 0;
                }
            }
            debugStep = 10017;
            Animation restocks = null;
            if (special.size > 0) {
                // Up to 100 rounds. Entries build up across rounds, and one stage can be added
                // more than once because stock is not set until later. The loop stops at two
                // entries, or when the first entry has an amount of at least 2.
                for (int attempt = 0; attempt < 100; attempt++) {
                    for (int i = 0; i < special.size; i++) {
                        Stage stage = data.stages[((Integer) special.items[i]).intValue()];
                        int baseStock = stage.params[0];
                        int range = data.status.values[32] + baseStock;
                        if (stage.waitMonths > stage.params[1] && stage.stock == 0) {
                            int rarity = stage.params[3];
                            int chance = 0;
                            if (rarity == 0) {
                                chance = 100;
                            } else if (rarity == 1) {
                                chance = 30;
                            } else if (rarity == 2) {
                                chance = 10;
                            }
                            if (Game.random(100) < chance) {
                                int base;
                                if (data.status.values[32] == 2) {
                                    range--;
                                    base = 2;
                                } else {
                                    base = 1;
                                }
                                int amount = base + Game.random(range);
                                if (restocks == null) {
                                    restocks = new Animation();
                                }
                                restocks.add(new int[]{stage.slot, amount});
                            }
                        }
                    }
                    // items[0] exists here because a non-null list has had at least one add.
                    if (restocks != null && (restocks.size >= 2 || ((int[]) restocks.items[0])[1] >= 2)) {
                        break;
                    }
                }
            }
            debugStep = 10018;
            if (restocks != null) {
                // Kept entries are 2 by default, 3 from 4 entries, and 4 from 7, with the rest
                // removed at random. Of 5 entries, 2 are dropped.
                int keep = 2;
                if (restocks.size >= 7) {
                    keep = 4;
                } else if (restocks.size >= 4) {
                    keep = 3;
                }
                int limit = Game.min(keep, restocks.size);
                while (limit < restocks.size) {
                    restocks.removeAt(Game.random(restocks.size));
                }
                for (int i = 0; i < restocks.size; i++) {
                    int[] entry = (int[]) restocks.items[i];
                    Stage stage = data.stages[entry[0]];
                    // When one stage has several entries, the later one's amount is the one left.
                    stage.stock = entry[1];
                    if (stage.stock > 0) {
                        stage.waitMonths = 0;
                    }
                }
            }
            // This message is posted every restock month, whether or not anything arrived.
            data.addMessage(null, 7, "\u5546\u54c1\u3092\u5165\u8377\u3057\u307e\u3057\u305f");
            for (int i = 0; i < data.stages.length; i++) {
                Stage stage = data.stages[i];
                if (stage.phase == 1 && stage.hasFlag(16) && !stage.hasFlag(64)) {
                    if (stage.stock == 0) {
                        stage.emptyMonths++;
                    } else {
                        stage.emptyMonths = 0;
                    }
                }
            }
            debugStep = 10019;
        }
        debugStep = 10020;
        if (prevTimeOfDay < 43800 && 43800 <= nowTimeOfDay) {
            // prevMonth is used, so a call that also changed the month tests the old month,
            // counted from 1.
            int month = prevMonth + 1;
            if (month == 8 || month == 2) {
                data.runEvent(172);
                addCommand(new CookingScreen(58));
            }
        }
        debugStep = 10021;
        if (prevTimeOfDay < 40200 && 40200 <= nowTimeOfDay && prevMonth + 1 == 8) {
            data.runEvent(199);
        }
        debugStep = 10022;
        if (data.isEventDone(64)) {
            for (int i = 0; i < data.projects.length; i++) {
                Cell cell = data.projects[i];
                if (cell.state == 3 && cell.repeatDays != -1 && (cell.maxRuns == -1 || cell.runs < cell.maxRuns)) {
                    cell.elapsed += seconds;
                    // The *4/4 cancels out, so the limit is repeatDays * 86400; 2 days gives
                    // 172800. elapsed is not reset here.
                    if (cell.elapsed >= cell.repeatDays * 24 * 60 * 60 * 4 / 4) {
                        cell.state = 0;
                        data.addMessage(new int[]{16, cell.id}, 2, null);
                        cell.runs++;
                    }
                }
            }
            debugStep = 10023;
            for (int i = 0; i < data.projects.length; i++) {
                Cell cell = data.projects[i];
                if (cell.state == 2) {
                    cell.progress = Game.min(cell.progress + seconds, cell.duration);
                    if (cell.progress >= cell.duration) {
                        // hold back completion while the shop is open or the queue is busy
                        if (cell.linkId == -1 && (data.isOpen() || data.queue.size > 0)) {
                            cell.progress = cell.duration - 1;
                        }
                        // Tested again because the hold above may have lowered progress.
                        if (cell.progress >= cell.duration) {
                            cell.changeStatus(5);
                            data.addMessage(2, formatPair("\u300e<co=008000><0></co>\u300f\u304c\u5b8c\u4e86", cell.name));
                            int[] record = Game.findRecord(cell.recordId, 18);
                            String label;
                            if (record != null) {
                                // This changes the shared record in place, by 0 or 1.
                                record[2] += Game.random(2);
                                label = String.valueOf(Game.lookup(record[1], record[2]).title);
                            } else {
                                label = null;
                            }
                            if (cell.type == 1) {
                                // For type 1, the first hired staff member with mode 2 replaces
                                // the label. If there is none, the record label stays.
                                for (int j = 0; j < data.hiredStaff.size; j++) {
                                    Staff member = (Staff) data.hiredStaff.items[j];
                                    if (member.mode == 2) {
                                        label = member.name;
                                        break;
                                    }
                                }
                            }
                            if (cell.linkId == -1) {
                                data.status.values[9] = 3;
                                Record creature = new Record(cell.recordId, 0, 50, -1, data.status.values[9], label, null);
                                data.timedEvents.add(creature);
                            } else {
                                data.status.values[9] = 3;
                                data.applyEffects(data.resolveId(cell.recordId), true, label, null, 0);
                            }
                        }
                    }
                }
            }
            debugStep = 10024;
        }
        debugStep = 10025;
        // weekly upkeep for buildings and staff
        if (data.status.values[3] == 0 && prevSeconds < 25200 && 25200 <= nowSeconds) {
            int buildingCost = 0;
            for (int i = 0; i < data.shopItems.length; i++) {
                if (data.shopItems[i] != null && data.shopItems[i].baseCost != 0) {
                    // Index i must match between shopItems and map.byType (both by kind).
                    buildingCost += data.shopItems[i].baseCost * data.map.byType[i].size;
                }
            }
            int salaries = 0;
            for (int i = 0; i < data.hiredStaff.size; i++) {
                salaries += ((Staff) data.hiredStaff.items[i]).wage;
            }
            int total = buildingCost + salaries;
            if (total > 0) {
                data.addMessage(new int[]{35, -buildingCost, 3, -salaries, 4}, 0,
                        formatPair("\u7dad\u6301\u8cbb\u304c <0> \u3072\u304b\u308c\u307e\u3057\u305f", formatYen((long) total)));
            }
        }
        debugStep = 10026;
        debugStep = 10027;
        debugStep = 10028;
        debugStep = 10029;
        // opening state: 0 before opening, 1 open, 2 closing, 3 closed
        switch (data.status.values[26]) {
            case 0:
                debugStep = 10030;
                // This is a threshold, not a crossing, so the first call at or past 39600 opens.
                if (39600 <= nowTotal) {
                    data.status.values[26] = 1;
                    data.status.values[44] = 0;
                    data.status.values[50] = 0;
                    data.status.values[51] = 0;
                    int season = Game.toIndex(data.status.values[2]);
                    // The previous month wraps, so 0 becomes 11.
                    if (season != Game.toIndex((data.status.values[2] - 1 + 12) % 12)) {
                        data.status.values[64] = data.status.values[48];
                        data.status.values[65] = data.status.values[49];
                        data.status.values[48] = 0;
                        data.status.values[49] = 0;
                    }
                    for (int i = 0; i < data.guestGroups.length; i++) {
                        for (int j = 0; j < data.guestGroups[i].size; j++) {
                            Guest guest = (Guest) data.guestGroups[i].items[j];
                            guest.dailyCounts[1] = 0;
                            guest.dailyCounts[0] = 0;
                        }
                    }
                    data.status.values[54] = 0;
                    data.status.values[55] = 0;
                    data.runEvent(8);
                }
                debugStep = 10031;
                break;
            case 1:
                debugStep = 10032;
                if (data.isClosingTime()) {
                    data.status.values[26] = 2;
                    data.status.values[28] = 0;
                    if (!data.isEventDone(214)) {
                        data.showNotice(214, data.status.values[49] + "\t" + formatYen((long) data.status.values[48]), null);
                    }
                    for (int i = 0; i < data.unitLists[0].size; i++) {
                        BattleUnit unit = (BattleUnit) data.unitLists[0].items[i];
                        if (unit.action == 0) {
                            if (unit.kind != 1 && unit.kind != 3) {
                                unit.clearCommands();
                                unit.setPhase(0);
                                Unit facility = unit.attacker;
                                if (facility != null) {
                                    int[] spot = facility.getTileRow(1, 1);
                                    Square square = facility.tile;
                                    int direction = facility.direction;
                                    // Directions 1 and 3 place the unit mirrored.
                                    boolean mirrored = direction == 1 || direction == 3;
                                    unit.queueAttack(square.pixelX + spot[2], square.pixelY + spot[3], 0, mirrored);
                                    unit.queueFacing(spot[0]);
                                    unit.queueWait(10);
                                    unit.queueSearch();
                                }
                                unit.queueIdle();
                            } else if (unit.getCommand() == null) {
                                unit.queueWait(10);
                                unit.queueIdle();
                            }
                        }
                    }
                }
                debugStep = 10033;
                break;
            case 2:
                {
                    debugStep = 10034;
                    data.status.values[28]++;
                    boolean busy = false;
                    for (int i = 0; i < data.unitLists[0].size; i++) {
                        BattleUnit unit = (BattleUnit) data.unitLists[0].items[i];
                        if (unit.action != 0 && !unit.hasFlag(2)) {
                            busy = true;
                        }
                    }
                    // Remaining units are forced out only when nothing is busy per busyCount.
                    if (busy && data.busyCount() == 0) {
                        for (int i = 0; i < data.unitLists[0].size; i++) {
                            BattleUnit unit = (BattleUnit) data.unitLists[0].items[i];
                            if (!unit.hasFlag(2)) {
                                unit.moveToNearest();
                            }
                        }
                    }
                    debugStep = 10035;
                    boolean allLeft = true;
                    for (int i = 0; i < data.unitLists[0].size; i++) {
                        // An empty group also counts as all left.
                        if (((BattleUnit) data.unitLists[0].items[i]).kind != 1) {
                            allLeft = false;
                        }
                    }
                    debugStep = 10036;
                    if (allLeft) {
                        data.status.values[28] = 0;
                        data.status.values[26] = 3;
                        data.status.values[43] = 0;
                        for (int i = 0; i < data.map.tiles.length; i++) {
                            for (int j = 0; j < data.map.tiles[i].length; j++) {
                                Square tile = data.map.tiles[i][j];
                                for (int m = 0; m < tile.objects.size; m++) {
                                    ((Marker) tile.objects.items[m]).detach();
                                }
                                tile.objects.clear();
                            }
                        }
                        debugStep = 10037;
                        // pick the highest scoring guests as regulars
                        data.regulars.clear();
                        int slots = data.regularSlots();
                        if (slots > 0) {
                            int[] scores = new int[data.candidates.size];
                            for (int i = 0; i < scores.length; i++) {
                                // Each score is computed once. The sort swaps scores and
                                // candidates together to keep their indexes aligned.
                                scores[i] = ((Guest) data.candidates.items[i]).score();
                            }
                            for (int i = 0; i < scores.length - 1; i++) {
                                for (int j = scores.length - 1; j > i; j--) {
                                    if (scores[j - 1] < scores[j]) {
                                        Game.swap(scores, j - 1, j);
                                        Game.swap(data.candidates, j - 1, j);
                                    }
                                }
                            }
                            for (int i = 0; i < slots && i < data.candidates.size; i++) {
                                Guest guest = (Guest) data.candidates.items[i];
                                data.regulars.add(guest);
                            }
                        }
                        data.candidates.clear();
                        debugStep = 10038;
                        data.map.updateTileTints();
                        resetCursor();
                        data.runEvent(9);
                    }
                    debugStep = 10039;
                    break;
                }
            case 3:
                debugStep = 10040;
                // This is a crossing test. State 0 then waits for 39600 before opening.
                if (prevTotal < 37800 && 37800 <= nowTotal) {
                    data.status.values[26] = 0;
                    // The staff sent home at closing come back to their stations and the register.
                    for (int i = 0; i < data.map.segments.size; i++) {
                        Unit station = (Unit) data.map.segments.items[i];
                        if (station.target == null && station.delayTicks <= 0 && (station.type.kind == 13 || station.type.rarity == 4)) {
                            station.activate(false);
                        }
                    }
                    data.map.updateTileTints();
                    resetCursor();
                }
                debugStep = 10041;
                break;
            default:
                break;
        }
        debugStep = 10042;
        // && binds first, so the update runs on a day step or on crossing 43200 within the day.
        if (prevWeek != data.status.values[3] || prevSeconds < 43200 && 43200 <= data.status.values[4]) {
            updateDailyState();
        }
        if (data.isCrowded()) {
            // Moves by one per call, within the bounds 0 and 40 passed to Game.clamp.
            data.status.values[35] = Game.clamp(data.status.values[35] + 1, 0, 40);
        } else {
            data.status.values[35] = Game.clamp(data.status.values[35] - 1, 0, 40);
        }
        debugStep = 10043;
    }

    // True while the hint bit is clear.
    private boolean isFlagClear(int flags, int bit) {
        return !BitUtil.has(flags, bit);
    }

    // A new day: the slow groups of condition-driven entities are walked again from the start.
    private void updateDailyState() {
        Game.fill(data.lineProgress, 0);
    }

// Map screen: building placement preview, candidate selection, scrolling and zoom.
   private static String errorText(int code) {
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
      this.fadeMode = 1;
      this.animTick = 0;
      this.buildingType = building;
      this.autoMoveFlag = true;
      this.placeAt(Game.startPosition[0], Game.startPosition[1]);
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
            this.candidates[count] = routes[i];
            count++;
         }
      }

      if (count == 0) {
         return null;
      } else {
         // Bubble sort by ascending height keeps equal heights in their original order.
         for (int i = 0; i < count - 1; i++) {
            for (int j = count - 1; j > i; j--) {
               if (this.candidates[j - 1].height > this.candidates[j].height) {
                  Tileset tmp = this.candidates[j];
                  this.candidates[j] = this.candidates[j - 1];
                  this.candidates[j - 1] = tmp;
               }
            }
         }

         // Mode 1 takes the lowest height, and any other mode a random candidate. Returns null
         // when no route has width <= 0.
         return mode == 1 ? this.candidates[0] : this.candidates[Game.random(count)];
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

         this.calcArea(rect[0], rect[1], rect[2], rect[3], placeType);
         boolean hasMarks = false;

         // The scan stops at the first marked cell. With no marks at all, the grids are left
         // exactly as calcArea produced them.
         for (int y = 0; y < mapH && !hasMarks; y++) {
            for (int x = 0; x < mapW && !hasMarks; x++) {
               if (this.placementGrid[y][x] != -1 || this.floorGrid[y][x] != -1) {
                  hasMarks = true;
               }
            }
         }

         if (hasMarks) {
            for (int y = 0; y < mapH; y++) {
               // Keep the first pass, because the second calcArea call overwrites
               // placementGrid and floorGrid.
               System.arraycopy(this.placementGrid[y], 0, this.cursorBackupA[y], 0, mapW);
               System.arraycopy(this.floorGrid[y], 0, this.cursorBackupB[y], 0, mapW);
            }

            int[][] mask = this.computeRouteMask();
            this.calcArea(rect[0], rect[1], rect[2], rect[3], -1);

            for (int y = 0; y < mapH; y++) {
               for (int x = 0; x < mapW; x++) {
                  // Merging happens only where the route mask differs from placeType and the first
                  // pass left no code.
                  if (mask[y][x] != placeType && this.cursorBackupA[y][x] == -1) {
                     if (this.cursorBackupA[y][x] == -1
                        && this.cursorBackupB[y][x] == -1
                        && this.floorGrid[y][x] != -1
                        && (map.tiles[y][x].getTileId() == 11 || map.tiles[y][x].overlay == 11)) {
                        this.floorGrid[y][x] = 11;
                     }

                     // A cell that was 11 in the first pass stays 11 rather than dropping to 10.
                     if (this.cursorBackupB[y][x] == 11 && this.floorGrid[y][x] == 10) {
                        this.floorGrid[y][x] = 11;
                     }

                     if (this.cursorBackupA[y][x] == -1 && this.cursorBackupB[y][x] == -1) {
                        this.cursorBackupA[y][x] = this.placementGrid[y][x];
                        this.cursorBackupB[y][x] = this.floorGrid[y][x];
                     } else {
                        if (this.cursorBackupB[y][x] == -1 && this.floorGrid[y][x] != -1) {
                           short newCode = map.tiles[y][x].overlay;
                           if (newCode == this.floorGrid[y][x]) {
                              this.floorGrid[y][x] = -1;
                           } else {
                              this.floorGrid[y][x] = newCode;
                           }
                        }

                        if (this.placementGrid[y][x] != -1) {
                           this.cursorBackupA[y][x] = this.placementGrid[y][x];
                        }

                        if (this.floorGrid[y][x] != -1) {
                           this.cursorBackupB[y][x] = this.floorGrid[y][x];
                        }
                     }
                  }
               }
            }

            // Swapping makes the merged grids current and keeps the previous ones as scratch
            // backups, so no arrays are allocated per update.
            int[][] tmpA = this.placementGrid;
            int[][] tmpB = this.floorGrid;
            this.placementGrid = this.cursorBackupA;
            this.floorGrid = this.cursorBackupB;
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
                  if (this.placementGrid[y][x] == -1) {
                     tile = map.tiles[y][x].getTileId();
                     trans = map.tiles[y][x].getVariant();
                  } else if (this.placementGrid[y][x] >= 0) {
                     // Overridden cells hold tile * 100 + variant, so 1203 reads as tile 12,
                     // variant 3. -1 means the map's own tile applies, and other negatives such as
                     // -99 carry no tile.
                     tile = this.placementGrid[y][x] / 100;
                     trans = this.placementGrid[y][x] % 100;
                  }

                  if (tile != -1 && data.shopItems[tile].kind == 3) {
                     int[] offs = Game.neighborOffsets[trans];

                     // Each direction is a pair of column and row steps, so offs holds two entries
                     // per ray.
                     for (int m = 0; m < offs.length; m += 2) {
                        int targetR = y;
                        int targetC = x;

                        while (true) {
                           targetC += offs[m + 0];
                           targetR += offs[m + 1];
                           tile = -1;
                           if (this.placementGrid[targetR][targetC] == -1) {
                              tile = map.tiles[targetR][targetC].getTileId();
                              trans = map.tiles[targetR][targetC].getVariant();
                           } else if (this.placementGrid[targetR][targetC] >= 0) {
                              tile = this.placementGrid[targetR][targetC] / 100;
                              trans = this.placementGrid[targetR][targetC] % 100;
                           }

                           // A ray stops at the next kind-3 tile or at a cell another ray already
                           // marked. Kind-3 cells themselves are never marked, and overlapping
                           // rays end where they meet.
                           if (tile == -1 || data.shopItems[tile].kind != 3) {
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
            for (int i = 0; i < this.placementGrid.length; i++) {
               for (int j = 0; j < this.placementGrid[i].length; j++) {
                  if (map.isPassable(j, i)) {
                     Unit region = map.tiles[i][j].getRegion();
                     if (region != null && region.isRemovable() && this.placementGrid[i][j] != -1 && region.getWidth() * region.getHeight() > 1) {
                        for (int ii = 0; ii < region.tiles.length; ii++) {
                           for (int jj = 0; jj < region.tiles[ii].length; jj++) {
                              Square cell = region.tiles[ii][jj];
                              if (this.placementGrid[cell.row][cell.col] == -1 && this.floorGrid[cell.row][cell.col] == -1) {
                                 // The mark is 11 when a ray crossed the cell, otherwise 10.
                                 this.placementGrid[cell.row][cell.col] = -99;
                                 if (this.rayMarks[cell.row][cell.col]) {
                                    this.floorGrid[cell.row][cell.col] = 11;
                                 } else {
                                    this.floorGrid[cell.row][cell.col] = 10;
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
      int[] bounds = this.zoomBounds;
      // zoomBounds holds the zoom limits: the minimum is the panel height and the maximum is
      // 200.
      bounds[0] = this.getPanelHeight();
      bounds[1] = 200;
      value = Game.clamp(value, bounds[0], bounds[1]);
      if (value != this.zoomPercent) {
         int w = this.getPercentX();
         int h = this.getPercentY();
         this.zoomPercent = value;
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

    /**
     * Per-frame input handler for the board, branching on mode. It returns true from the
     * fall-through end; the early exits return either canHandle's result or false.
     */
    private boolean handleInput() {

        boolean ignore_input = false;

        // 経過時間(ミリ秒)
        long now = System.currentTimeMillis();
        // Clamp the frame delta to 0..1000 ms so a clock jump or a long pause cannot produce a
        // negative or huge step. startTime is then reset so the next call measures from now.
        elapsedTime = Game.clamp(
                now - startTime, 0L, 1000L);
        // 最後に呼ばれたときの時刻を記憶
        startTime = now;

        // カーソルの判定範囲
        final int PLAYER_RANGE_X = 15;
        final int PLAYER_RANGE_Y = 25;

        if( mode == 0 ){

            // Ticks down every frame in mode 0. Finding a unit or cart sets it to 6, so a
            // highlight that is no longer under the cursor stays for about six frames before it is
            // dropped.
            hintCount--;

            int player_x = data.status.values[5];
            int player_y = data.status.values[6];

            if( movePlayer() ){

                // カーソル下のユニットを探す
                BattleUnit piece = null;
                for( int i=0; i < data.units.size; i++ )
                {
                    BattleUnit unit = (BattleUnit)data.units.items[i];
                    if( unit.kind != 1 ) continue;
                    if( unit.active == false ) continue;

                    int[] c = unit.counters[0];
                    // Hit box above the unit's anchor, with the edges excluded. Example: c[5]=100,
                    // hitCount2=0, c[6]=200, rangeBonus=0 gives x in 93..107 exclusive (15/2 = 7)
                    // and y in 175..200 exclusive. The anchor is where the unit was last drawn on
                    // the view; the scroll takes it to the floor's coordinates, the cursor's.
                    int left = c[5] + scrollX - unit.hitCount2 - PLAYER_RANGE_X / 2;
                    int top = c[6] + scrollY - 24 - unit.rangeBonus - PLAYER_RANGE_Y;
                    if( left < player_x && player_x < left + PLAYER_RANGE_X
                            && top < player_y && player_y < top + PLAYER_RANGE_Y ) {

                        // Only a busy unit can be picked; the first match in list order wins.
                        if( unit.isBusy() ){
                            piece = unit;
                            break;
                        }
                    }
                }

                Order item = findNearestCart(player_x, player_y,
                        PLAYER_RANGE_X / 2);

                // The order matters. While a unit stays highlighted and none is under the cursor,
                // the frame is spent only on expiring it, so a cart found this frame is not picked
                // up until the unit is cleared. A unit also wins over a cart when both are in
                // range.
                if( piece == null && targetUnit != null ){
                    Square tile = getFocusTile();
                    if( tile != null && tile.isMovable() ){
                        targetUnit = null;
                    }

                    if( hintCount <= 0 ){
                        targetUnit = null;
                    }
                }else if( item == null && activeDish != null ){
                    Square tile = getFocusTile();
                    if( tile != null && tile.isMovable() ){
                        activeDish = null;
                    }

                    if( hintCount <= 0 ){
                        activeDish = null;
                    }
                }else if( piece != null ){
                    targetUnit = piece;
                    activeDish = null;
                    hintCount = 6;
                }else if( item != null ){
                    targetUnit = null;
                    activeDish = item;
                    hintCount = 6;
                }

                // プレイヤーが移動したら自動移動を解除
                autoTrack = false;

            } else {
                // プレイヤーが移動してない場合
                if( !autoTrack && fadeTimer > 0 ){

                    // The player is standing still, so the search only runs when not auto-tracking
                    // and while fadeTimer is positive. Unlike the moving branch, it never clears
                    // an existing highlight.
                    BattleUnit target = null;
                    for( int i=0; i < data.units.size; i++ ) {
                        BattleUnit unit = (BattleUnit)data.units.items[i];
                        if( unit.kind != 1 ) continue;
                        if( unit.active == false ) continue;
                        if( unit.isBusy() == false ) continue;

                        int[] c = unit.counters[0];
                        if( Geometry.contains(
                                player_x,
                                player_y,
                                c[5] + scrollX - unit.hitCount2 - PLAYER_RANGE_X / 2,
                                c[6] + scrollY - 24 - unit.rangeBonus - PLAYER_RANGE_Y,
                                PLAYER_RANGE_X,
                                PLAYER_RANGE_Y ) ) {

                            target = unit;
                            break;
                        }
                    }

                    Order item = findNearestCart(player_x, player_y,
                            PLAYER_RANGE_X / 2);
                    if( target != null ){
                        targetUnit = target;
                        activeDish = null;

                        hintCount = 6;
                    }else if( item != null ){
                        targetUnit = null;
                        activeDish = item;
                        hintCount = 6;
                    }
                }
            }

            // 自動移動
            if( autoTrack ){

                // The cart takes precedence over the unit. A cart whose state has left 0 ends
                // tracking.
                if( activeDish != null ){

                    if( activeDish.state == 0 ){

                        int[] pos = null;

                        if( activeDish.source != null ){

                            pos = activeDish.source.getPosition(activeDish.count);
                        }

                        if( pos != null ){
                            placeAt(pos[0], pos[1]);
                        }
                    }else{

                        // 自動移動解除
                        activeDish = null;
                        autoTrack = false;
                    }

                }else if( targetUnit != null ){

                    // ユニットに移動
                    placeAt(
                            targetUnit.smoothX,
                            targetUnit.smoothY
                                    - targetUnit.getDefenseBonus() - 10);

                }else{

                    // 自動移動終了
                    autoTrack = false;
                }
            }

            // Confirm follows the same priority: highlighted unit, then cart, then the movable
            // tile under the cursor.
            if( uiManager.isTriggered(1048576) ) {
                CookingScreen cmd = null;

                if( targetUnit != null ){

                    if( autoTrack ){

                        cmd = new CookingScreen(35);
                        cmd.unit = targetUnit;
                        cmd.staff = targetUnit.getStaff();

                        canHandle(cmd);

                        // The unit and cart paths return false whatever canHandle did. Only the
                        // tile path passes canHandle's result on.
                        return ignore_input;
                    }

                    attachUnit(targetUnit);

                    return ignore_input;

                }

                if( activeDish != null ){

                    cmd = new CookingScreen(25);
                    cmd.animation =
                            new Animation();
                    cmd.animation.add(activeDish.frame);
                    cmd.order = activeDish;

                    canHandle(cmd);

                    return ignore_input;

                }

                Square tile = getFocusTile();
                if( tile != null ){
                    if( tile.isMovable() ){

                        cmd =
                                new CookingScreen(22);
                        cmd.square = tile;
                        pendingRequest = cmd;

                        return canHandle(cmd);
                    }
                }
            }

        }

        else if( mode == 1 ){

            movePlayer();

            Square tile = getFocusTile();

            // col and count hold the column and row of the last placement. The cool-down is
            // cleared as soon as the cursor leaves that tile, so only a repeat on the same tile is
            // held back.
            if( tile == null || buildProgress > 0 ){
                if( tile == null || tile.col != col || tile.row != count ){

                    // 連続設置させない
                    buildProgress = 0;
                }
            }

            updateTarget();

            if( uiManager.isTriggered(1048576) && tile != null ){

                ShopItem unit = data.shopItems[activeIndex];

                // Placement proceeds only where blocked is true. Otherwise the code in costGrid
                // for that cell is turned into the error message shown.
                if( !blocked[tile.row][tile.col] ){

                    int i = costGrid[tile.row][tile.col];
                    return canHandle( CookingScreen.message(errorText(i)) );

                }else if( unit.zOrder > data.status.funds[0] ){

                    return canHandle(
                            CookingScreen.message("資金が足りません") );
                }

                int x, y;
                int bx, by;

                // 設置OK
                data.playSound(100);
                // Funds are charged and the record logged before anything is placed; nothing below
                // refunds them.
                data.addExpense(unit.zOrder, 1);

                data.addRecord(6);

                // The footprint extends up and to the left of the cursor tile. Example: bx=2, by=3
                // at (col 10, row 20) touches cols 9..10 and rows 18..20.
                bx = unit.getOffsetX(facing);
                by = unit.getOffsetY(facing);


                // 下から座標を計算
                for( y = 0; y < by; y++ ){

                    for( x = 0; x < bx; x++ ){

                        // There is no bounds check here: tile.row - (by-1) and tile.col - (bx-1)
                        // must be at least 0.
                        Square cell = data.map.tiles[tile.row - y][tile.col - x];

                        if( (cell.hasTileFlag(4)
                                || cell.getTileType() == 1 )
                                && !cell.startsWithStep(
                                cell.getTileId()) ){

                            cell.insertPathStep(
                                    cell.getTileId(),
                                    cell.getVariant(),
                                    0 );
                        }
                    }
                }

                // Items with flag 32 carry a limited stock in bonus. It is decremented per
                // placement and floored at 0.
                if( unit.hasFlag(32) ){
                    int stock = data.shopItems[activeIndex].bonus - 1;
                    data.shopItems[activeIndex].bonus = Game.max(stock, 0);
                }

                // 施設設置
                data.map.placeTile(
                        activeIndex,
                        tile.col, tile.row,
                        false, facing );

                // With the stock used up, leave build mode. Otherwise reselect the same item and
                // facing so the next one can be placed right away.
                if( data.shopItems[activeIndex].hasFlag(32)
                        && data.shopItems[activeIndex].bonus <= 0 ){

                    data.playSound(100);

                    setMode(0);

                }else{

                    // 再選択
                    selectUnit( activeIndex, false, null, facing );
                }

                col = tile.col;
                count = tile.row;

                // Starts the cool-down that the check above clears once the cursor moves off this
                // tile.
                buildProgress = 40;
                clearSelectionFlag();

                checkHarvest();
                data.map.notifyChanged();

            }else if( data.isHeld(2) ){
                // スクロールに戻る

                data.playSound(100);
                setMode(0);

            }else if( data.isHeld(9) ){
                // 回転
                cancelled = true;
                cycleSelectedType();
            }

        }

        else if( mode == 3 ){

            // While flag 251 is unset and values[34] is positive, this mode skips all input and
            // jumps straight to cell [30][19].
            if( !data.isEventDone(251) && data.status.values[34] > 0 ){
                guideShown = true;
                selectTile(data.map.tiles[30][19]);
                return true;
            }

            movePlayer();

            int[] cell = data.map.pixelToGrid(data.status.values[5], data.status.values[6]);

            // 移動中にカーソルのマスが変わったら表示を更新
            if( targetIndex != -1
                    && (cellX != cell[0] || cellY != cell[1])
                    && data.shopItems[pickedIndex].groupId == 3 ){

                updatePlacement(-1, facing);
                blinkPhase = -5;
            }

            if( uiManager.isTriggered(1048576) ){

                // The second confirm commits the pending move. Auto refresh is switched off so
                // applyCellRules does not rebuild the map per cell; links and index are then
                // rebuilt once.
                if( targetIndex != -1 ){

                    data.addRecord(7);
                    data.map.autoRefresh = false;
                    applyCellRules();
                    data.map.autoRefresh = true;
                    data.map.rebuildLinks();
                    data.map.rebuildIndex();
                    resetCursor();
                    refreshMode();
                    clearSelectionFlag();

                }else{

                    Square tile = getFocusTile();
                    if( tile != null && blocked[tile.row][tile.col] ){

                        // A flag-128 tile is picked up to be moved. Any other tile is removed, or
                        // for kind 43 edited in mode 6.
                        if( tile.hasTileFlag(128) ){

                            pickedIndex = tile.getTileId();
                            targetIndex = tile.col;
                            hoverCell = tile.row;

                            if( data.shopItems[pickedIndex].groupId == 3 ){
                                updatePlacement(-1, facing);
                            }

                        }else{

                            ShopItem item = tile.getTile();
                            Square origin = tile.getRegionLeader();

                            // Removing a flag-32 item returns one to its stock, the reverse of the
                            // decrement on placement.
                            if( tile.hasTileFlag(32) ){
                                int index = tile.getTileId();
                                data.shopItems[index].bonus++;
                            }

                            if( item.kind == 43 ){

                                cursorTile = tile;
                                // Rectangle as {left col, top row, width, height}, taken back from
                                // the origin by span-1. Example: origin (12, 8) with spans 3×2
                                // gives {10, 7, …}. The view is saved so it can be restored after
                                // mode 6.
                                effectRect = new int[]{
                                        origin.col - (origin.getOffsetX() - 1),
                                        origin.row - (origin.getOffsetY() - 1),
                                        item.width,
                                        item.height };
                                savedView = new int[]{ scrollX, scrollY };
                                setMode(6);

                            }else{

                                data.addRecord(7);
                                data.map.removeTile(tile, true);
                                refreshMode();
                            }
                        }
                    }
                }

                checkHarvest();
                data.map.notifyChanged();

            }else if( data.isHeld(2) ){

                resetCursor();
                data.playSound(100);
                setMode(0);
            }

        }

        else if( mode == 2 ){

            movePlayer();

            int[] cell = data.map.pixelToGrid(data.status.values[5], data.status.values[6]);

            // 移動中にカーソルのマスが変わったら表示を更新
            if( targetIndex != -1
                    && (cellX != cell[0] || cellY != cell[1])
                    && data.shopItems[activeIndex].groupId == 3 ){

                updatePlacement(activeIndex, facing);
                blinkPhase = -5;
            }

            Square tile = getFocusTile();

            if( uiManager.isTriggered(1048576) ){

                // Two-press flow: the first confirm fixes the start cell, and the second checks
                // rangeCost against funds, then charges and applies.
                if( targetIndex == -1 ){

                    if( tile != null ){

                        targetIndex = tile.col;
                        hoverCell = tile.row;
                        updateCursorCell();

                        if( data.shopItems[activeIndex].groupId == 3 ){
                            updatePlacement(activeIndex, facing);
                        }
                    }

                }else{

                    int cost = rangeCost();
                    if( cost > data.status.funds[0] ){

                        return canHandle(
                                CookingScreen.message("資金が足りません") );
                    }

                    data.addRecord(6);
                    data.addExpense(cost, 1);

                    // Seats are counted before and after so the message reports only the increase,
                    // e.g. 14 then 17 reports 3.
                    int seatsBefore = data.getVisitorLimit();

                    data.map.autoRefresh = false;
                    applyCellRules();
                    data.map.autoRefresh = true;
                    data.map.rebuildLinks();
                    data.map.rebuildIndex();
                    resetCursor();

                    selectUnit( activeIndex, false, null, facing );

                    clearSelectionFlag();
                    checkHarvest();
                    data.map.notifyChanged();

                    int seatsAfter = data.getVisitorLimit();
                    if( seatsAfter > seatsBefore ){

                        data.playSound(100);
                        data.addMessage(0,
                                formatLocalized("座席が <0>つ増えました!!", seatsAfter - seatsBefore),
                                100, 0, 44, 0);
                    }
                }

            }else if( data.isHeld(2) ){

                resetCursor();
                data.playSound(100);
                setMode(0);

            }else if( data.isHeld(9) ){

                cycleSelectedType();

            }else if( data.isHeld(16) ){

                // 選択を取り消す
                resetCursor();
                data.playSound(100);
                // Key 16 drops only the start cell and stays in this mode, unlike key 2, which
                // leaves it.
                targetIndex = -1;
                hoverCell = -1;
                updateCursorCell();
            }

        }

        else if( mode == 4 ){

            boolean movedcursor = false;

            movePlayer();

            // cancelled is set by rotation. It suppresses the moved-cursor target update.
            if( activeIndex != -1 && !cancelled ){

                Square tile = getFocusTile();

                if( tile != null && ( anchorX != tile.col
                        || anchorY != tile.row
                        || tile.getVariant() != facing ) ){

                    movedcursor = true;
                }
            }

            if( movedcursor ){

                updateTarget();
            }

            Square tile = getFocusTile();

            if( uiManager.isTriggered(1048576) && tile != null ){

                if( activeIndex != -1 ){
                    // 配置

                    if( blocked[tile.row][tile.col] ){

                        ShopItem unit = data.shopItems[activeIndex];

                        Square anchor = data.map.tiles[
                                anchorY][
                                anchorX];
                        Unit piece = anchor.getRegion();

                        // Dropping on the anchor tile: with the same facing this only deselects;
                        // with a new facing the item is rebuilt in place without the 5000 charge.
                        if( tile.col == anchorX && tile.row == anchorY ){

                            // 元の位置

                            if( tile.getVariant() == facing ){

                                computeMoveRange(null);

                            }else{

                                // supplyAmount, and for rarity 4 the attached unit's level, are
                                // saved before removal because place() creates a fresh region.
                                int savedSupply = piece.supplyAmount;

                                int savedLevel;
                                if( piece.target != null
                                        && piece.type.rarity == 4 ){

                                    savedLevel = piece.target.level;
                                }
                                else{

                                    savedLevel = -1;
                                }

                                // 向きを変更
                                data.map.roadCheck = false; // 道路判定無視
                                // Removed with road checks off, so taking the old piece away does
                                // not fail on road rules mid-rotation; they are restored at once.
                                data.map.removeTile(tile, true );
                                data.map.roadCheck = true;

                                for( int y = 0; y < unit.getOffsetY(facing); y++ ){
                                    for( int x = 0; x < unit.getOffsetX(facing); x++ ){

                                        Square cell =
                                                data.map.tiles[
                                                        tile.row
                                                                - y][
                                                        tile.col
                                                                - x];

                                        if( (cell.hasTileFlag(4)
                                                || cell.getTileType() == 1 )
                                                && !cell.startsWithStep(
                                                cell.getTileId()) ){

                                            cell.insertPathStep(
                                                    cell.getTileId(),
                                                    cell.getVariant(),
                                                    0 );
                                        }
                                    }
                                }

                                Unit placed =
                                        data.map.placeTile(
                                                unit.kind,
                                                tile.col, tile.row,
                                                true, facing ).getRegion();

                                // Any unit the new region came with is removed and replaced by one
                                // at the saved level, linked both ways to the region.
                                if( savedLevel != -1 ){

                                    if( placed.target != null ){

                                        data.removeUnit(placed.target);

                                    }

                                    placed.target = null;

                                    BattleUnit respawned = data.spawnUnit(0, savedLevel);
                                    int[] next = placed.getTileRow(1, 0);

                                    respawned.station = placed;
                                    respawned.attacker = placed;

                                    respawned.setFacing(next[0]);
                                    respawned.frameCount = placed.type.groupId;
                                    respawned.attackCooldown = 0;
                                    respawned.setPhase(2);

                                    placed.target = respawned;

                                    // In status 2 or 3 the respawned unit gets flag 2 and starts
                                    // in phase 1 instead of 2.
                                    if( data.status.values[26] == 3
                                            || data.status.values[26] == 2 ){
                                        respawned.flags |= 2;

                                        respawned.setPhase(1);
                                    }

                                }

                                placed.supplyAmount = savedSupply;

                                computeMoveRange(null);

                            }

                        }else{

                            // Relocation carries supplyAmount and rallyPoint over to the new
                            // region.
                            int savedSupply = piece.supplyAmount;
                            int savedRally = piece.rallyPoint;

                            // 元の位置から撤去
                            data.map.removeTile(anchor, true );

                            data.addRecord(6);

                            data.addExpense(5000, 1);

                            for( int y = 0; y < unit.getOffsetY(facing); y++ ){
                                for( int x = 0; x < unit.getOffsetX(facing); x++ ){

                                    Square cell =
                                            data.map.tiles[
                                                    tile.row - y][tile.col - x];

                                    if( (cell.hasTileFlag(4)
                                            || cell.getTileType() == 1 )
                                            && !cell.startsWithStep(
                                            cell.getTileId()) ){

                                        cell.insertPathStep(
                                                cell.getTileId(),
                                                cell.getVariant(),
                                                0 );
                                    }
                                }
                            }

                            Unit placed =
                                    data.map.placeTile(
                                            unit.kind,
                                            tile.col, tile.row,
                                            false, facing ).getRegion();

                            placed.supplyAmount = savedSupply;
                            placed.rallyPoint = savedRally;

                            computeMoveRange(null);

                            buildProgress = 40;
                            clearSelectionFlag();

                            data.map.notifyChanged();

                        }
                    }

                }else if( blocked[tile.row][tile.col] ){
                    // 選択

                    if( 5000L > data.status.funds[0] ){

                        // Picking an item to relocate needs 5000 in funds, the same sum charged
                        // when it is dropped elsewhere.
                        return canHandle(
                                CookingScreen.message("資金が足りません") );
                    }

                    computeMoveRange(tile);
                }

            }else if( data.isHeld(2) ){
                // スクロールに戻る

                data.playSound(100);
                setMode(0);

            }else if( data.isHeld(9) ){
                // 回転
                cancelled = true;
                cycleSelectedType();
            }

        }

        return true;
    }

    /**
     * Rotates to the next facing listed in the item's levelTable, then rebuilds the placement
     * grids.
     */
    private void cycleSelectedType() {

        ShopItem unit = data.shopItems[activeIndex];

        // 向きを次の候補に切り替える
        for( int i = 0; i < unit.levelTable.length; i++ ){
            // Wraps around: with facings {0,1,2,3}, 3 becomes 0. If the current facing is not
            // listed, it stays unchanged.
            if( unit.levelTable[i][1] == facing ){
                facing = unit.levelTable[
                        (i + 1) % unit.levelTable.length][1];

                break;
            }
        }

        // When relocating, the grids are computed around the piece's anchor cell so its own
        // footprint is taken into account.
        if( mode == 4
                && activeIndex != -1 ){

            updateGrids(data.map.tiles[
                    anchorY][
                    anchorX]);

        } else {
            updateGrids(null);
        }

        blinkPhase = 0;
    }

    /**
     * Redraws the status bar image only when a shown value has changed since the last draw.
     */
    private void drawStatusBar() {

        boolean redraw = false;

        int seconds = data.getClockTime();
        // 30分単位に切り捨てた時刻(分)
        int hour = seconds / 60 / 30 * 30;

        int[] intData = data.status.values;
        long[] longData = data.status.funds;

        int clockFrame = 0;
        if( data.getDisplayType() == 2 )
            clockFrame = 4;
        else
            clockFrame = Game.toIndex(
                    intData[2]);

        // Cached values: shownYear holds the year, shownMonth the month, shownMinute the minute of day
        // rounded down to 30, data.cache.shownFunds the funds and shownClockFrame the clock icon. A running date
        // animation forces a redraw every frame.
        redraw = ( shownYear != intData[1]
                || shownMonth != intData[2]
                || shownMinute != hour
                || data.cache.shownFunds != longData[0]
                || dateAnimFrame != Integer.MAX_VALUE
                || shownClockFrame != clockFrame );

        if( !redraw )
            // 再描画しない
            return;

        // ステータスバー描画
        Graphics graphics = uiManager.getGraphics(
                data.canvasImage);

        data.sprites.draw(
                graphics,
                0, 0,
                1, 0 );

        int x, y;
        x = Units.width() - 139;
        y = 0;

        data.sprites.draw(
                graphics,
                139, 0,
                1, 1 );
        data.sprites.draw(graphics,
                x + 139 - 3,
                y,
                1, 2 );

        Game.drawBar(
                graphics,
                142, 0,
                data.sprites.images[1], 3,
                x - 6, -1 );

        // 年
        if( isAltLocale() ){
            data.sprites.draw(
                    graphics,
                    11 + 36, 6,
                    0, 0 );
            data.drawNumber(
                    graphics,
                    37, data.status.values[1] + 1,
                    9 + 36, 6, 0, 4 );
        } else if( data.status.values[1] + 1 < 100 ){
            data.sprites.draw(
                    graphics,
                    11 + 15, 6,
                    0, 0 );
            data.drawNumber(
                    graphics,
                    37, data.status.values[1] + 1, 24 + 36, 6, 0, 4 );
        } else {
            data.sprites.draw(
                    graphics,
                    11 + 13, 6,
                    0, 0 );
            data.drawNumber(
                    graphics,
                    37, data.status.values[1] + 1,
                    28 + 36, 6, 0, 4 );
        }

        shownYear = data.status.values[1];

        // 月
        if( isAltLocale() ){
            data.sprites.draw(
                    graphics,
                    47 + 36, 6,
                    0, 1 );
            data.drawNumber(
                    graphics,
                    37, data.status.values[2] + 1,
                    45 + 36, 6, 0, 4 );
        } else {
            data.sprites.draw(
                    graphics,
                    29 + 36, 6,
                    0, 1 );
            data.drawNumber(
                    graphics,
                    37, data.status.values[2] + 1,
                    62 + 36, 7, 0, 4 );
        }

        shownMonth = data.status.values[2];

        // 時間帯の表示(午前/午後)
        int ampm = seconds < 43200 ? 0 : 1;

        // 43200 seconds is noon.
        data.sprites.draw(
                graphics,
                63 + 36, 4,
                12, ampm );

        // hour is in minutes since midnight. Example: 50400 s → 840 min → 14 % 12 = 2, m = 0.
        int h = hour / 60 % 12;
        int m = hour % 60;
        // m is only ever 0 or 30, so this pads 0 to "00".
        String zero = m < 10 ? "0" : "";

        data.drawLabel(
                graphics,
                38, "", h, "",
                80 + 36,
                10, 0, 4 );
        data.drawLabel(
                graphics,
                38, zero, m, "", 80 + 36 + 21,
                10, 0, 4 );

        data.symbols.draw(
                graphics,
                81 + 36, 10,
                38, 10 );

        shownMinute = hour;

        // Integer.MAX_VALUE marks no date animation running.
        if( dateAnimFrame == Integer.MAX_VALUE ){

            int dateFrame = Game.toIndex(
                    data.status.values[2]);

            if( data.getDisplayType() == 2 )
                dateFrame = 4;

            data.sprites.draw(graphics,
                    0, 0,
                    11, dateFrame );
            shownClockFrame = dateFrame;

        } else {

            boolean joke =
                    data.getDisplayType() == 2;

            if( joke ){
                digitFrames[0] = 4;
                digitFrames[1] =
                        Game.toIndex(
                                data.status.values[2]);
            } else {
                digitFrames[0] =
                        Game.toIndex(
                                data.status.values[2]);
                digitFrames[1] = 4;
            }

            // Clip to the icon box so the sliding icons do not paint outside it.
            graphics.setClip(
                    1, 1,
                    24, 21 );

            dateAnimFrame++;

            // アイコンを縦にスライドさせて切り替える
            int offset = Easing.interpolate(
                    0, 24, 15, dateAnimFrame,
                    50 );

            // The two icons are drawn 24 pixels apart. As offset moves, one slides out of the clip
            // while the other slides in; in display type 2 the order is swapped.
            data.sprites.draw(
                    graphics,
                    0,
                    offset - 24,
                    11, digitFrames[0] );
            data.sprites.draw(
                    graphics, 0, offset,
                    11, digitFrames[1] );

            // After 15 frames the animation stops.
            if( dateAnimFrame >= 15 )
                dateAnimFrame = Integer.MAX_VALUE;

            graphics.resetClip();

            // Forces a redraw on the next frame, so the static icon replaces the last animation
            // frame.
            shownClockFrame = -1;
        }

        // 所持資金の表示
        x = renderer.getWidth() - 6 - 3;
        // Negative funds are drawn in red.
        if( longData[0] >= 0 )
            graphics.setColor( Graphics.rgb(0, 0, 0) );
        else
            graphics.setColor( Graphics.rgb(0xff, 0, 0) );

        graphics.drawOutlinedString(
                formatYen(longData[0]),
                x,
                6,
                Graphics.rgb(255, 255, 255),
                4);

        data.cache.shownFunds = longData[0];
    }
// Computes dirty rectangles, moves the view and the cursor across the map, processes queued commands,
// finds the highlighted cells and updates the animation queues.
    private int[][] computeDirtyRects()
    {
        int[][] rects;

        // lastMouseY and bonus hold the scroll origin of the last drawn frame. If it has not
        // moved, there is nothing to redraw and null is returned.
        if (lastMouseY == scrollX && bonus == scrollY)
        {
            rects = null;
        }
        else
        {
            Graphics graphics = CanvasBinder.bgcanvasOf(mainWindow);
            int[] camera = data.status.values;
            int parentWidth = viewWidth;
            int parentHeight = viewHeight;

            try
            {
                viewWidth = getPercentX();
                viewHeight = getPercentY();
                // The returned array is the shared dirtyRects. Only the first entries written by
                // this call are current.
                rects = dirtyRects;

                // Integer.MAX_VALUE in lastMouseY forces a full repaint of the play area, which
                // starts 24 pixels below the top.
                if (lastMouseY == Integer.MAX_VALUE)
                {
                    rects[0][0] = 0;
                    rects[0][1] = 24;
                    rects[0][2] = viewWidth;
                    rects[0][3] = viewHeight;
                }
                else
                {
                    // The delta is the old origin minus the new one. Scrolling right by 10 gives
                    // deltaX = -10, so the area is copied 10 pixels left and the strip (viewWidth
                    // - 10, 24, 10, viewHeight) is returned.
                    int deltaX = lastMouseY - scrollX;
                    int deltaY = bonus - scrollY;
                    int absX = Math.abs(deltaX);
                    int absY = Math.abs(deltaY);
                    int sourceRectWidth = viewWidth;
                    int sourceRectHeight = viewHeight;
                    int sourceX = sourceRectWidth - absX;
                    int sourceY = sourceRectHeight - absY;
                    int i;
                    int destX = 0;
                    int destY = 24;

                    if (deltaX < 0)
                    {
                        destX += absX;
                    }

                    i = 0;

                    if (deltaY < 0)
                    {
                        destY += absY;
                    }

                    // If the scroll is larger than the view, nothing can be reused and the whole
                    // area is marked dirty.
                    if (sourceX >= 0 && sourceY >= 0)
                    {
                        if (deltaX != 0 || deltaY != 0)
                        {
                            graphics.copyArea(destX, destY, sourceX, sourceY, deltaX, deltaY);
                        }

                        // At most two rectangles are written: a full-height column for the
                        // horizontal move and a full-width row for the vertical one. They overlap
                        // at the corner on a diagonal move.
                        if (deltaX < 0)
                        {
                            rects[0][0] = viewWidth - absX;
                            rects[0][1] = 24;
                            rects[0][2] = absX;
                            rects[0][3] = viewHeight;
                            i++;
                        }
                        else if (deltaX > 0)
                        {
                            rects[0][0] = 0;
                            rects[0][1] = 24;
                            rects[0][2] = absX;
                            rects[0][3] = viewHeight;
                            i++;
                        }

                        if (deltaY < 0)
                        {
                            rects[i][0] = 0;
                            rects[i][1] = viewHeight + 24 - absY;
                            rects[i][2] = viewWidth;
                            rects[i][3] = absY;
                            i++;
                        }
                        else if (deltaY > 0)
                        {
                            rects[i][0] = 0;
                            rects[i][1] = 24;
                            rects[i][2] = viewWidth;
                            rects[i][3] = absY;
                            i++;
                        }
                    }
                    else
                    {
                        rects[0][0] = 0;
                        rects[0][1] = 24;
                        rects[0][2] = viewWidth;
                        rects[0][3] = viewHeight;
                        i++;
                    }

                    graphics.setColor(Graphics.rgb(0, 0, 0));

                    for (int j = 0; j < i; j++)
                    {
                        graphics.fillRect(rects[j][0], rects[j][1], rects[j][2], rects[j][3]);
                    }
                }

                lastMouseY = scrollX;
                bonus = scrollY;
            }
            finally
            {
                // The finally block restores viewWidth and viewHeight even if drawing throws,
                // because they are static and shared.
                CanvasBinder.unbind(graphics);
                viewWidth = parentWidth;
                viewHeight = parentHeight;
            }
        }

        return rects;
    }

    private void refreshMode()
    {
        updateButton(mode);
    }

    private boolean movePlayer()
    {
        boolean changed;
        // The speed multiplier grows with elapsedTime from 1 to 2. moveFrames counts consecutive
        // frames with movement. At zoom 1, frames up to 3 move 3 pixels, up to 20 move 6, and
        // after that 12. At zoom 2 the limits fall to 1 and 10 and the steps double.
        zoom = Game.clamp(elapsedTime / 50.0F, 1.0F, 2.0F);
        int moveSize;
        int diagonalSize;
        pickStep:
        {
            if (moveFrames <= (int)(3.0F / zoom))
            {
                moveSize = (int)(3.0F * zoom);
                diagonalSize = (int)(4.0F * zoom);
                break pickStep;
            }

            if (moveFrames <= (int)(20.0F / zoom))
            {
                moveSize = (int)(6.0F * zoom);
                diagonalSize = (int)(8.0F * zoom);
                break pickStep;
            }

            moveSize = (int)(12.0F * zoom);
            diagonalSize = (int)(10.0F * zoom);
        }

        boolean up = uiManager.isKeyDown(131072);
        boolean down = uiManager.isKeyDown(524288);
        boolean left = uiManager.isKeyDown(65536);
        boolean right = uiManager.isKeyDown(262144);
        boolean edgeScroll;

        // Without key input, touching near a screen edge scrolls the map in that direction
        if (!up && !down && !left && !right && (mode == 1 || mode == 2 || mode == 3 || mode == 4) && renderer.isHeld(17) && !needsRedraw && active)
        {
            int touchX = renderer.touchX;
            int touchY = renderer.touchY;
            int width = viewWidth;
            // Touch zones are the top 48 pixels, the last 22 above viewHeight, and 24 pixels at
            // each side. Two zones can combine into a diagonal.
            int bottom = viewHeight - 22;

            if (touchY < 48)
            {
                up = true;
            }

            if (touchX > width - 24)
            {
                right = true;
            }

            if (touchY > bottom)
            {
                down = true;
            }

            if (touchX < 24)
            {
                left = true;
            }

            edgeScroll = up || right || down || left;
        }
        else
        {
            edgeScroll = false;
        }

        int deltaX;
        int deltaY;

        // A diagonal moves the full diagonal size on x and half of it on y. For example, a size of
        // 8 gives (8, ±4).
        if (right && up)
        {
            deltaX = diagonalSize;
            deltaY = -diagonalSize / 2;
        }
        else if (right && down)
        {
            deltaX = diagonalSize;
            deltaY = diagonalSize / 2;
        }
        else if (left && up)
        {
            deltaX = -diagonalSize;
            deltaY = -diagonalSize / 2;
        }
        else if (left && down)
        {
            deltaX = -diagonalSize;
            deltaY = diagonalSize / 2;
        }
        else if (up)
        {
            deltaX = 0;
            deltaY = -moveSize;
        }
        else if (down)
        {
            deltaX = 0;
            deltaY = moveSize;
        }
        else if (right)
        {
            deltaX = moveSize;
            deltaY = 0;
        }
        else if (left)
        {
            deltaX = -moveSize;
            deltaY = 0;
        }
        else
        {
            deltaX = 0;
            deltaY = 0;
        }

        int oldX = data.status.values[5];
        int oldY = data.status.values[6];

        if (deltaX == 0 && deltaY == 0)
        {
            moveFrames = 0;

            // Idle frames let the inertia in leftQueue carry on. Each frame it is added to
            // cameraPos, divided by 1.75, and cut to 0 below 0.5. A speed of 7 goes 4, 2.29, 1.31,
            // 0.75, then 0.
            if (leftQueue.x != 0.0F || leftQueue.z != 0.0F)
            {
                cameraPos.add(leftQueue.x, leftQueue.y, leftQueue.z);
                leftQueue.set(leftQueue.x / 1.75F, leftQueue.y / 1.75F, leftQueue.z / 1.75F);

                if (Math.abs(leftQueue.x) < 0.5F)
                {
                    leftQueue.x = 0.0F;
                }

                if (Math.abs(leftQueue.z) < 0.5F)
                {
                    leftQueue.z = 0.0F;
                }

                // Only whole pixels are applied, and the fraction stays in cameraPos for the next
                // frame.
                int dx = (int) cameraPos.x;
                int dz = (int) cameraPos.z;
                cameraPos.add(-dx, 0.0F, -dz);

                if (mode == 1 || mode == 2 || mode == 3 || mode == 4)
                {
                    placeAt(dx + data.status.values[5], dz + data.status.values[6]);
                }
                else
                {
                    scrollTo(dx + scrollX, dz + scrollY);
                }

                if (leftQueue.x == 0.0F && leftQueue.z == 0.0F)
                {
                    fadeTimer = 40;
                }
                else if (mode == 0 || mode == 5)
                {
                    fadeTimer = 0;
                }

                // Returns true for every inertia frame, even if the position did not change.
                return true;
            }
        }
        else
        {
            moveFrames++;

            if (edgeScroll)
            {
                // An edge scroll moves both the cursor and the view. The cursor keeps a 6-pixel
                // margin from the map's right and bottom edges, and the view is kept inside the
                // map.
                MapGrid map = data.map;
                int xLimit = map.left + map.width;
                int yLimit = map.top + map.height;
                data.status.values[5] = Game.clamp(data.status.values[5] + deltaX, map.left, xLimit - 6);
                data.status.values[6] = Game.clamp(data.status.values[6] + deltaY, map.top, yLimit - 6);
                scrollX = Game.clamp(deltaX + scrollX, map.left, xLimit - getPercentX());
                scrollY = Game.max(scrollY + deltaY, map.top);
                scrollY = Game.min(scrollY, yLimit - getPercentY());
            }
            else
            {
                // The first key move after centerPending starts from the centre of the view, not
                // from the old cursor position.
                if (centerPending)
                {
                    data.status.values[5] = scrollX + getPercentX() / 2;
                    data.status.values[6] = scrollY + getPercentY() / 2;
                    centerPending = false;
                }

                placeAt(deltaX + data.status.values[5], deltaY + data.status.values[6]);
            }

            leftQueue.set(0.0F, 0.0F, 0.0F);
        }

        if (oldX != data.status.values[5] || oldY != data.status.values[6])
        {
            changed = true;
        }
        else
        {
            changed = false;
        }

        // fadeTimer restarts at 40 on any cursor move and otherwise counts down to 0.
        if (changed)
        {
            fadeTimer = 40;
        }
        else
        {
            fadeTimer = Game.max(fadeTimer - 1, 0);
        }

        return changed;
    }

    private void processCommands()
    {
        // At most one kind 0 or kind 1 command runs per call. Kind 2 entries are applied and the
        // loop goes on. Kind 3 is dropped and ends the call. Any other kind stays at the head and
        // stops the queue.
        while (panel.size > 0)
        {
            int[] cmd = panel.size == 0 ? null : (int[])panel.items[0];
            int kind = cmd[0];

            if (kind == 1)
            {
                canHandle(CookingScreen.fromId(cmd[1]));
                panel.removeAt(0);

                break;
            }

            if (kind == 0)
            {
                data.runEvent(cmd[1], data.status.texts[0], null);
                panel.removeAt(0);

                break;
            }

            if (kind == 2)
            {
                autoMoveFlag = cmd[1] == 1;
                panel.removeAt(0);
            }
            else
            {
                if (kind == 3)
                {
                    panel.removeAt(0);
                }

                break;
            }
        }
    }

    // Queues a request that processCommands opens on a later frame.
    private void addCommand(CookingScreen command)
    {
        panel.add(new int[]{1, command.mode});
    }

    private Square getFocusTile()
    {
        Square result;
        int[] cell = locateCursorCell();

        if (data.map.inBounds(cell[0], cell[1]))
        {
            result = data.map.tiles[cell[1]][cell[0]];
        }
        else
        {
            result = null;
        }

        return result;
    }

    private int[] locateCursorCell()
    {
        int px = data.status.values[5];
        int py = data.status.values[6];
        int[] cell = data.map.pixelToGrid(px, py);
        int gx = cell[0];
        int gy = cell[1];
        int[][] offsets = neighbourOffsets;

        // Neighbours are tried in the order (0,1), (1,0), (1,1). The first passable one whose
        // height bonus, added to y, maps the pixel to another cell becomes the cursor cell.
        for (int i = 0; i < offsets.length; i++)
        {
            int nx = offsets[i][0] + gx;
            int ny = offsets[i][1] + gy;

            if (data.map.isPassable(nx, ny))
            {
                int[] neighbor = data.map.pixelToGrid(px, py + data.map.tiles[ny][nx].getTileBonus());

                if (neighbor[0] != gx || neighbor[1] != gy)
                {
                    gx = neighbor[0];
                    gy = neighbor[1];

                    break;
                }
            }
        }

        // Returns the shared spawnSlots array, which the next call overwrites.
        spawnSlots[0] = gx;
        spawnSlots[1] = gy;
        return spawnSlots;
    }

    // The anchor cell of a range being laid or removed; before the anchor is set, the cursor cell.
    private Square getRangeStartTile()
    {
        if (targetIndex == -1)
        {
            int[] cell = locateCursorCell();
            return data.map.tiles[cell[1]][cell[0]];
        }
        return data.map.tiles[hoverCell][targetIndex];
    }

    private int[] getHighlightRect()
    {
        int[] result;

        // A hoverCell of -1 means there is no anchor. Otherwise the anchor is (targetIndex,
        // hoverCell).
        if (hoverCell == -1)
        {
            result = null;
        }
        else
        {
            Square[][] grid = data.map.tiles;
            int cell1x = targetIndex;
            int cell1y = hoverCell;
            int[] cursorCell = data.map.pixelToGrid(data.status.values[5], data.status.values[6]);
            // The cursor cell is clamped into the grid, but the anchor is not.
            int cell2x = Game.clamp(cursorCell[0], 0, grid[0].length - 1);
            int cell2y = Game.clamp(cursorCell[1], 0, grid.length - 1);

            int minX = cell1x < cell2x ? cell1x : cell2x;
            int minY = cell1y < cell2y ? cell1y : cell2y;
            int maxX = cell1x < cell2x ? cell2x : cell1x;
            int maxY = cell1y < cell2y ? cell2y : cell1y;
            // Inclusive bounds become x, y, width, height. An anchor at (2,5) and cursor at (4,3)
            // give (2,3,3,3). The array is the shared expiryTimes.
            expiryTimes[0] = minX;
            expiryTimes[1] = minY;
            expiryTimes[2] = maxX - minX + 1;
            expiryTimes[3] = maxY - minY + 1;
            result = expiryTimes;
        }

        return result;
    }

    private int rangeCost()
    {
        int total = 0;

        for (int row = 0; row < placementGrid.length; row++)
        {
            for (int col = 0; col < placementGrid[row].length; col++)
            {
                // placementGrid must have the same shape as the tile grid. Each marked cell adds the
                // weight of the active unit, so the result is the count times that weight.
                if (placementGrid[row][col] >= 0 && data.map.tiles[row][col].getTileId() != activeIndex)
                {
                    total += data.shopItems[activeIndex].weight;
                }
            }
        }

        return total;
    }

    private void clearSelectionFlag()
    {
        // Mode 3 keeps the active unit selected.
        if (mode != 3)
        {
            if (activeIndex != -1)
            {
                if (data.shopItems[activeIndex].modified)
                {
                    data.shopItems[activeIndex].modified = false;
                }
            }
        }
    }

    private void advanceAnimations()
    {
        // Routes are frozen while values[26] is 2 or 3.
        if (data.status.values[26] == 2 || data.status.values[26] == 3)
        {
            return;
        }

        boolean anyEnabled = false;

        for (int i = 0; i < data.map.routeFlags.length; i++)
        {
            if (data.map.routeFlags[i])
            {
                anyEnabled = true;
            }
        }

        // Orders only advance when route 0 is enabled. A flag on any other route alone is not
        // enough.
        if (!(anyEnabled && data.map.routeFlags.length != 0 && data.map.routeFlags[0]))
        {
            return;
        }

        // Three frame dividers. values[24] reaches 3 on every third call, values[58] is above 0 on
        // every call, and values[78] reaches 2 on every second call. Each one that fires bumps its
        // own step counter (23, 57 or 77).
        data.status.values[24]++;

        boolean advanceHalf = data.status.values[24] >= 3;
        data.status.values[58]++;
        boolean advanceFull = data.status.values[58] > 0;
        data.status.values[78]++;
        boolean advanceSlow = data.status.values[78] >= 2;

        if (advanceHalf)
        {
            data.status.values[24] = 0;
            data.status.values[23]++;
            // The modulo returns the counter to 0 when it reaches Integer.MAX_VALUE, so it never
            // goes negative.
            data.status.values[23] %= Integer.MAX_VALUE;
        }

        if (advanceFull)
        {
            data.status.values[58] = 0;
            data.status.values[57]++;
            data.status.values[57] %= Integer.MAX_VALUE;
        }

        if (advanceSlow)
        {
            data.status.values[78] = 0;
            data.status.values[77]++;
            data.status.values[77] %= Integer.MAX_VALUE;
        }

        for (int idx = 0; idx < data.map.routeFlags.length; idx++)
        {
            if (data.map.routeFlags[idx])
            {
                Placement[] section = data.map.sections[idx];

                if (section.length != 0)
                {
                    // Section tile type 34 steps every call, 35 every second call, and any other
                    // type every third call.
                    boolean speedExceeded = section[0].tile.type.id == 34 ? advanceFull : section[0].tile.type.id == 35 ? advanceSlow : advanceHalf;

                    if (speedExceeded)
                    {
                        // Orders are gathered from the last placement to the first, and within a
                        // placement from the last order to the first. queueSteps and cellIndexes
                        // stay parallel and always grow together, 10 at a time.
                        int orderCount = 0;

                        for (int j = section.length - 1; j >= 0; j--)
                        {
                            for (int k = section[j].cursor.size - 1; k >= 0; k--)
                            {
                                if (orderCount >= cellIndexes.length)
                                {
                                    queueSteps = Game.resize(queueSteps, queueSteps.length + 10);
                                    cellIndexes = Game.resize(cellIndexes, queueSteps.length);
                                }

                                queueSteps[orderCount] = j;
                                cellIndexes[orderCount] = k;
                                orderCount++;
                            }
                        }

                        // activeOrders is reallocated only when the lengths differ, so it may hold
                        // orders from earlier ticks beyond orderCount.
                        if (activeOrders.length != cellIndexes.length)
                        {
                            activeOrders = new Order[cellIndexes.length];
                        }

                        for (int j = 0; j < orderCount; j++)
                        {
                            Placement placement = section[queueSteps[j]];
                            activeOrders[j] = (Order)placement.cursor.items[cellIndexes[j]];
                        }

                        int pending = 0;

                        // Animation entries are read as {route index, placement index, count}. An
                        // order in that placement whose count matches gets flag 1 and is held for
                        // this tick.
                        for (int j = 0; j < animations.size; j++)
                        {
                            int[] aninfo = (int[])animations.items[j];

                            if (aninfo[0] == idx)
                            {
                                Placement placement = section[aninfo[1]];

                                for (int k = 0; k < placement.cursor.size; k++)
                                {
                                    Order order = (Order)placement.cursor.items[k];

                                    if (order.count == aninfo[2])
                                    {
                                        order.addFlags(1);
                                        pending++;
                                    }
                                }
                            }
                        }

                        // Start from the first flagged order, if any
                        int offset = 0;

                        if (pending > 0)
                        {
                            for (int j = 0; j < activeOrders.length; j++)
                            {
                                if (activeOrders[j].hasFlags(1))
                                {
                                    offset = j;

                                    break;
                                }
                            }
                        }

                        boolean prevCandidateHasSpacer = false;
                        int successCount = 0;

                        for (int j = 0; j < orderCount; j++)
                        {
                            // Orders are visited in gathered order, rotated to start at offset and
                            // wrapping modulo orderCount. A held order is not advanced but marks the
                            // next one as blocked. A blocked order advances only if isSpacingOk
                            // allows it, otherwise it stays blocked too, so one hold can stall a
                            // whole run of orders.
                            int shiftedJ = (offset + j) % orderCount;
                            int sectionIndex = queueSteps[shiftedJ];
                            int index = cellIndexes[shiftedJ];
                            Order candidate = activeOrders[shiftedJ];
                            Placement placement = section[sectionIndex];

                            if (candidate.hasFlags(1))
                            {
                                candidate.removeFlags(1);
                                prevCandidateHasSpacer = true;
                            }
                            else if (prevCandidateHasSpacer && !data.map.isSpacingOk(idx, sectionIndex, index))
                            {
                                prevCandidateHasSpacer = true;
                            }
                            else
                            {
                                prevCandidateHasSpacer = false;
                                candidate.count++;

                                if (candidate.count >= Game.shapeOffsets[placement.kind].length)
                                {
                                    if (successCount >= pendingOrders.length)
                                    {
                                        Order[] grown = new Order[pendingOrders.length + 10];
                                        System.arraycopy(pendingOrders, 0, grown, 0, successCount);
                                        pendingOrders = grown;
                                        doneIndices = Game.resize(doneIndices, pendingOrders.length);
                                    }

                                    pendingOrders[successCount] = candidate;
                                    doneIndices[successCount] = sectionIndex;
                                    successCount++;
                                }
                            }
                        }

                        // Finished orders move on to the next placement of the section
                        for (int next = 0; next < successCount; next++)
                        {
                            int doneIndex = doneIndices[next];
                            Order done = pendingOrders[next];
                            section[doneIndex].cursor.remove(done);
                            done.count = 0;
                            section[(doneIndex + 1) % section.length].attach(0, done);
                        }
                    }
                }
            }
        }
    }

    private void updateCursorCell()
    {
        // Caches the cursor cell and recomputes reachability over the highlight rectangle, if
        // there is one.
        int[] cell = data.map.pixelToGrid(data.status.values[5], data.status.values[6]);
        cellX = cell[0];
        cellY = cell[1];
        int[] hl = getHighlightRect();

        if (hl != null)
        {
            calcArea(hl[0], hl[1], hl[2], hl[3], -1);
        }
    }

    @Override
    public final int handleEvent(int eventType, int eventValue)
    {
        return super.handleEvent(eventType, eventValue);
    }

    @Override
    public final void render(Graphics canvas) {
        super.render(canvas);
        viewWidth = Units.width() + 0;
        // The top 24 pixels hold the header strip drawn below, so the background area starts at y
        // 24.
        viewHeight = Units.height() - 24;
        blinkPhase = 2;
        debugStep = 0;
        // Keeps zoomPercent between getPanelHeight() and 240. setZoom runs only when the value
        // actually had to change.
        int zoom = Game.clamp(this.zoomPercent, this.getPanelHeight(), 240);
        if (zoom != this.zoomPercent) {
            this.setZoom(zoom);
        }

        try {
            if (this.mode == 7) {
                // The background is rebuilt at 100/60 of the screen size, plus one pixel. For
                // example, a 240-wide screen gives 100*240/60+1 = 401.
                int bgWidth = 100 * Units.width() / 60 + 1;
                int bgHeight = 100 * Units.height() / 60 + 1;
                // A missing or wrongly sized background is rebuilt by briefly running the mode 0
                // renderer. Mode 7 is restored afterwards even if that render fails.
                if (subImage == null || subImage.getWidth() != bgWidth || subImage.getHeight() != bgHeight) {
                    this.mode = 0;

                    try {
                        this.renderBoard(canvas);
                    } catch (Exception e) {
                        // the background is optional; the contest view is drawn anyway
                    }

                    this.mode = 7;
                }

                try {
                    canvas.setBlend(0, 128, 0);
                    canvas.drawRegion(data.canvasImage, 0.0F, 0.0F, 0, 0, data.canvasImage.getWidth(), 24);
                    canvas.drawImage(subImage, 0.0F, 24.0F, viewWidth, viewHeight, 0, 24, this.getPercentX(), this.getPercentY());
                    canvas.setBlend(0, 255, 0);
                } catch (Exception e) {
                }
                // Centres a 240x240 contest area on the screen. For example, a 320-wide screen
                // gives an origin x of (320-240)/2 = 40.
                canvas.setOrigin((Units.width() - 240) / 2, (Units.height() - 240) / 2);
                canvas.setColor(0, 0, 0);
                // Extends one pixel past the 240 square on every side, so a black border surrounds
                // the panel.
                canvas.fillRect(-1.0F, -1.0F, 242.0F, 242.0F);
                Scenario scenario = data.contests[data.status.values[40]];
                canvas.setColor(0, 0, 0);
                canvas.fillRect(0.0F, 0.0F, 240.0F, 240.0F);
                data.uiSheet.draw(canvas, 0.0F, 0.0F, 0, 0);
                canvas.setColor(255, 255, 255);
                canvas.drawOutlinedString(scenario.title, 120.0F, 6.0F, Graphics.rgb(0, 76, 255), 2);
                canvas.setClip(78.0F, 40.0F, 80.0F, 51.0F);
                // The current contestant's dish shows in stage 3 once judgeTimer reaches 20, and
                // in stages 4 and 5. The entryIndex bound stops the lookup once every contestant
                // has been handled.
                if (this.entryIndex < this.entryDishes.length && (this.judgeStep == 3 && this.judgeTimer >= 20 || 4 <= this.judgeStep && this.judgeStep <= 5)) {
                    Dish dish = this.entryDishes[this.entryIndex];
                    data.drawDish(canvas, 118, 66, dish.categoryId, dish.variant, true, 0);
                }

                // From stage 8 on, the chosen slot's dish is shown instead, and its row is
                // highlighted in the list below.
                if (this.judgeStep >= 8) {
                    Dish dish = this.entryDishes[this.winnerIndex];
                    data.drawDish(canvas, 118, 66, dish.categoryId, dish.variant, true, 0);
                }

                canvas.setBlend(1, 50, 205);
                canvas.setColor(255, 255, 255);
                canvas.fillRect(78.0F, 40.0F, 80.0F, 51.0F);
                canvas.setBlend(0, 255, 0);
                canvas.resetClip();
                // Each cell flips between two images every 15 frames. The +6, +4 and +13 offsets
                // keep the four cells from switching on the same frame.
                data.uiSheet.draw(canvas, 0.0F, this.frameCount / 15 % 2 + 156, 2, 2);
                data.uiSheet.draw(canvas, 0.0F, (this.frameCount + 6) / 15 % 2 + 156, 2, 3);
                data.uiSheet.draw(canvas, 0.0F, (this.frameCount + 4) / 15 % 2 + 150, 2, 0);
                data.uiSheet.draw(canvas, 0.0F, (this.frameCount + 13) / 15 % 2 + 150, 2, 1);
                data.uiSheet.draw(canvas, 0.0F, 148.0F, 5, 0);
                // commentIndex -1 draws no speaker, -2 draws a fixed cell, and any other value draws
                // that character.
                if (this.commentIndex != -1) {
                    if (this.commentIndex == -2) {
                        data.uiSheet.draw(canvas, 12.0F, 186.0F, 1, 1);
                    } else {
                        data.drawCharacter(canvas, 12, 186, 1, 2, this.commentIndex, 0, -1, this.pendingLevel, null);
                    }
                }

                if (this.commentIndex != -1) {
                    data.uiSheet.draw(canvas, 0.0F, 148.0F, 5, 1);
                    if (this.commentBox != null) {
                        this.commentBox.draw(canvas, 28.0F, 151.0F);
                    }
                }

                data.uiSheet.draw(canvas, 0.0F, 186.0F, 4, 0);

                for (int row = 0; row < this.revealOrder.length; ++row) {
                    int rowY = 191 + row * 16;
                    boolean highlighted = false;
                    if (this.entryIndex == row && this.judgeStep >= 2) {
                        highlighted = true;
                    }

                    if (this.judgeStep >= 8 && row == this.winnerIndex) {
                        highlighted = true;
                    }

                    if (highlighted) {
                        data.uiSheet.draw(canvas, 0.0F, 186.0F, 4, row + 1);
                    }

                    canvas.setColor(255, 255, 255);
                    if (highlighted) {
                        canvas.setColor(0, 0, 0);
                    }

                    data.drawNumber(canvas, 71, row + 1, 46, rowY + 11, 0, 64);
                    canvas.drawString(data.staffList[this.entryIds[row]].name, 62.0F, rowY, 17);
                    // A score of -1 is shown as "-".
                    if (this.revealOrder[row] == -1) {
                        canvas.drawString("-", 185.0F, rowY, 4);
                    } else {
                        canvas.drawString(String.valueOf(this.revealOrder[row]), 185.0F, rowY, 4);
                    }
                }

                // Each sprite is an int array: {kind, x, y, depth, param, value[, characterId,
                // bonus]}. A depth of Integer.MAX_VALUE means "use y", which is resolved before
                // sorting.
                Animation sprites = new Animation();
                sprites.add(new int[] {0, 0, 0, 0, 3, 0});
                sprites.add(new int[] {0, 161, 0, 0, 3, 1});
                sprites.add(new int[] {0, 145, 0, Integer.MAX_VALUE, 1, 0});

                for (int judge = 0; judge < scenario.weights.length; ++judge) {
                    int judgeId = scenario.weights[judge];
                    int bonus = -1;
                    int judgeX = 180 + judge * 22;
                    int[] judgeState = this.judgeResults[judge];
                    int frame = 0;
                    int pose = 12;
                    if (judgeState != null) {
                        int stateKind = judgeState[0];
                        int stateTime = judgeState[1];
                        if (stateKind == 1) {
                            // Each step of the judge animation lasts 5 ticks, or 10 for the last
                            // candidate. The nine steps run through frames 0,2,3,4,5,4,5,4,5, so
                            // the animation takes 45 or 90 ticks before returning to pose 12.
                            int step = 10;
                            if (this.entryIndex != this.entryIds.length - 1) {
                                step = 5;
                            }

                            pose = 24;
                            int limit = 0 + step;
                            if (stateTime < limit) {
                                frame = 0;
                            } else if (stateTime < (limit += step)) {
                                frame = 2;
                            } else if (stateTime < (limit += step)) {
                                frame = 3;
                            } else if (stateTime < (limit += step)) {
                                frame = 4;
                            } else if (stateTime < (limit += step)) {
                                frame = 5;
                            } else if (stateTime < (limit += step)) {
                                frame = 4;
                            } else if (stateTime < (limit += step)) {
                                frame = 5;
                            } else if (stateTime < (limit += step)) {
                                frame = 4;
                            } else if (stateTime < (limit += step)) {
                                frame = 5;
                            } else {
                                frame = 0;
                                pose = 12;
                            }
                        } else if (stateKind == 2 && stateTime >= 0 && this.entryIndex < this.judgeScores.length) {
                            sprites.add(new int[] {2, judgeX, -35, 2, 26, this.judgeScores[this.entryIndex][judge]});
                            bonus = this.judgeFaces[this.entryIndex][judge];
                        }
                    }

                    sprites.add(new int[] {1, judgeX, -5, 1, pose, frame, judgeId, bonus});
                    if (this.judgeResults[judge] != null) {
                        int kind = this.judgeResults[judge][0];
                        if (kind == 0 || kind == 1) {
                            // Judge state 0 draws the icon and the badge (value 1). State 1 draws
                            // the icon only (value 0).
                            sprites.add(new int[] {4, judgeX - 10, -7, 2, this.entryIndex, kind == 0 ? 1 : 0});
                        }
                    }
                }

                for (int slot = 0; slot < this.entryIds.length; ++slot) {
                    int candidateId = this.entryIds[slot];
                    int pose = 7;
                    int frame = 0;
                    if (this.scorePopups[slot].size > 0) {
                        // Only the first queued action of each contestant affects this frame.
                        int[] action = (int[]) this.scorePopups[slot].items[0];
                        int actionKind = action[0];
                        int actionTime = action[1];
                        int markX = this.entryPositions[slot][0] + 5;
                        int iconX = this.entryPositions[slot][0] + 5;
                        if (actionKind == 0) {
                            if (actionTime == 0) {
                                sprites.add(new int[] {5, markX, -10, 9, 39, 0});
                                pose = 7;
                                frame = 0;
                            } else if (actionTime < 30) {
                                pose = 81;
                                frame = actionTime / 3 % 2;
                                if (actionTime < 6) {
                                    frame = 0;
                                }

                                if (frame == 1) {
                                    sprites.add(new int[] {3, this.entryPositions[slot][0], this.entryPositions[slot][1], 10, 81, 2, candidateId, -1});
                                }

                                sprites.add(new int[] {5, markX, -10, 9, 39, frame});
                            } else {
                                // After tick 30 there are 4 ticks of the rest pose, then two
                                // 4-tick frames of pose 51. Pose 51 then loops frames 2 and 3
                                // every 4 ticks while the icon is shown.
                                int elapsed = actionTime - 30;
                                if (elapsed < 4) {
                                    sprites.add(new int[] {5, markX, -10, 9, 39, 0});
                                    pose = 7;
                                    frame = 0;
                                } else if (elapsed < 8) {
                                    frame = 0;
                                    pose = 51;
                                } else if (elapsed < 12) {
                                    frame = 1;
                                    pose = 51;
                                } else {
                                    elapsed -= 12;
                                    frame = elapsed / 4 % 2 + 2;
                                    sprites.add(new int[] {4, iconX, -8, 9, slot, 0});
                                    pose = 51;
                                }
                            }
                        } else if (actionKind == 1) {
                            if (actionTime < 10) {
                                pose = 59;
                                frame = 1;
                            } else {
                                frame = 0;
                                pose = 7;
                            }

                            sprites.add(new int[] {4, iconX, -8, 9, slot, 1});
                        } else if (actionKind == 2) {
                            // The contestant faces the target x in action[2]: pose 4 when the
                            // target lies to the left, otherwise pose 3.
                            int offset = action[2] - this.entryPositions[slot][0];
                            pose = offset < 0 ? 4 : 3;
                            frame = data.frameFor(pose, actionTime);
                        } else if (actionKind == 3) {
                            // The contestant holds the rest pose for the first 5 ticks and again
                            // from tick 20.
                            if (actionTime >= 5) {
                                if (actionTime < 10) {
                                    pose = 6;
                                    frame = data.frameFor(6, actionTime);
                                } else if (actionTime < 20) {
                                    pose = 58;
                                    frame = 0;
                                }
                            }
                        } else if (actionKind == 5) {
                            pose = 83;
                            frame = data.frameFor(83, actionTime);
                            // The effect is only drawn over the last contestant, for the first 40
                            // ticks, and only when action[2] is -1.
                            if (action[2] == -1 && slot == this.entryIds.length - 1 && actionTime < 40) {
                                sprites.add(new int[] {6, this.entryPositions[slot][0], this.entryPositions[slot][1] - 35, 100, 19, frame, candidateId, -1});
                                pose = 83;
                            }
                        } else if (actionKind == 6) {
                            pose = 84;
                            frame = 1;
                        } else if (actionKind == 4) {
                            pose = 82;
                            frame = data.frameFor(82, actionTime);
                            if (action[2] == -1 && slot == this.entryIds.length - 1 && actionTime < 40) {
                                sprites.add(new int[] {6, this.entryPositions[slot][0], this.entryPositions[slot][1] - 35, 100, 32, frame, candidateId, -1});
                            }
                        }
                    }

                    sprites.add(new int[] {3, this.entryPositions[slot][0], this.entryPositions[slot][1], Integer.MAX_VALUE, pose, frame, candidateId, -1});
                }

                for (int index = 0; index < sprites.size; ++index) {
                    int[] sprite = (int[]) sprites.items[index];
                    // Sprites left at MAX_VALUE take their y as depth, so lower sprites are drawn
                    // on top.
                    if (sprite[3] == Integer.MAX_VALUE) {
                        sprite[3] = sprite[2];
                    }
                }

                // sort the sprites by their depth (element 3)
                for (int pass = 0; pass < sprites.size - 1; ++pass) {
                    for (int index = sprites.size - 1; index > pass; --index) {
                        int[] previous = (int[]) sprites.items[index - 1];
                        int[] current = (int[]) sprites.items[index];
                        if (previous[3] > current[3]) {
                            Game.swap(sprites, index, index - 1);
                        }
                    }
                }

                canvas.setClip(0.0F, 0.0F, 240.0F, 140.0F);

                for (int index = 0; index < sprites.size; ++index) {
                    int[] sprite = (int[]) sprites.items[index];
                    int spriteX = sprite[1];
                    // Sprite y values are relative to a baseline at 120 inside the 140-pixel clip.
                    int spriteY = sprite[2] + 120;
                    int param = sprite[4];
                    int value = sprite[5];
                    Dish dish = null;
                    switch (sprite[0]) {
                        case 0: {
                            data.uiSheet.draw(canvas, spriteX, spriteY, param, value);
                            break;
                        }
                        case 1: {
                            int characterId = sprite[6];
                            int bonus = sprite[7];
                            // The dish is passed only while entryIndex still indexes a contestant;
                            // after that the character is drawn with null.
                            if (this.entryIndex < this.entryDishes.length) {
                                dish = this.entryDishes[this.entryIndex];
                            }

                            data.drawCharacter(canvas, spriteX, spriteY, param, value, characterId, 0, -1, bonus, dish);
                            break;
                        }
                        case 2: {
                            data.drawBubble(canvas, spriteX, spriteY, 5);
                            data.drawNumber(canvas, param, (long) value, spriteX, spriteY - 15, 0, 2);
                            break;
                        }
                        case 3: {
                            int characterId = sprite[6];
                            int bonus = sprite[7];
                            if (this.entryIndex < this.entryDishes.length) {
                                dish = this.entryDishes[this.entryIndex];
                            }

                            data.drawCharacter(canvas, spriteX, spriteY, param, value, characterId, 0, -1, bonus, dish);
                            break;
                        }
                        case 4: {
                            Dish target = this.entryDishes[param];
                            // Value 1 draws both the icon and the badge, 0 the icon only, and 2
                            // the badge only.
                            if (value == 0 || value == 1) {
                                data.iconSheet.draw(canvas, spriteX, spriteY, 9, target.mainIngredientId());
                            }

                            if (value == 1 || value == 2) {
                                data.drawDishBadge(canvas, spriteX, spriteY, target.categoryId, target.variant, true);
                            }
                            break;
                        }
                        case 5: {
                            data.iconSheet.draw(canvas, spriteX, spriteY, param, value);
                            break;
                        }
                        case 6: {
                            data.drawEffect(canvas, spriteX, spriteY, param, value);
                        }
                    }
                }

                if (this.cartItems != null) {
                    for (int index = 0; index < this.cartItems.size; ++index) {
                        int[] item = (int[]) this.cartItems.items[index];
                        data.uiSheet.draw(canvas, item[0], item[1], 6, item[2]);
                    }
                }

                canvas.resetClip();
                ButtonPainter.flush(2);
                canvas.setOrigin(0, 0);
            } else {
                this.renderBoard(canvas);
            }
        } catch (Exception e) {
            throw e;
        }

        if (this.fadeMode != -1) {
            int alpha;
            if (this.fadeMode == 1) {
                // fadeMode 1 darkens to black over 20 ticks. Any other mode except -1 fades out of
                // black. A zero alpha skips the overlay entirely.
                alpha = Easing.interpolate(0, 255, 20, this.animTick, 0);
            } else {
                alpha = Easing.interpolate(255, 0, 20, this.animTick, 0);
            }

            if (alpha != 0) {
                canvas.setBlend(1, alpha, 255 - alpha);
                canvas.setColor(0, 0, 0);
                canvas.fillRect(0.0F, 0.0F, Units.width(), Units.height());
                canvas.setBlend(0, 255, 0);
            }
        }

        blinkPhase = -1;
    }

    @Override
    public final boolean step() throws IOException {
        super.step();
        // A pending reset (flag 1) settles each busy entity outside group 0, then clears the
        // timeline and effects. It runs once, because the flag is cleared afterwards.
        if (data.status.values[0] == 1) {
            for (int group = 1; group < data.actorGroups.length; ++group) {
                Entity[] entities = data.actorGroups[group];

                for (int index = 0; index < entities.length; ++index) {
                    Entity entity = entities[index];
                    if (entity.isBusy()) {
                        entity.canAct();
                    }
                }
            }

            data.timedEvents.clear();
            data.effects.clear();
            data.status.values[0] = 0;
        }

        if (data.windowSprites[1] != null) {
            data.windowSprites[1].release();
        }

        // Cleared after disposal, so a failing SpriteSheet constructor does not leave a disposed
        // sheet in the slot.
        data.windowSprites[1] = null;
        // The sheet is reloaded on every call, chosen from state value 2.
        data.area = Game.toIndex(data.status.values[2]);
        data.windowSprites[1] = new SpriteSet("img" + data.area + ".inf", null, null, null, null, null, null);
        data.windowSprites[1].load(ResourceStore.load(1, 7));
        this.zoomPercent = 100;
        this.energy = 120;
        this.rebuildCanvas();
        // The animator is created once and reused by later calls.
        if (this.animator == null) {
            this.animator = new CookingScreen(2, 5, 25);
        }

        this.placeAt(data.status.values[5], data.status.values[6]);
        this.dateAnimFrame = Integer.MAX_VALUE;
        this.frameCount = 0;
        this.effectFrame = 0;
        this.fadeMode = -1;
        this.panel = new Animation();
        data.effects.clear();
        this.setMode(0);
        data.map.notifyChanged();
        this.scrollX2 = 0;
        this.scrollY2 = -1;
        data.refreshView();
        app.configure(data.options.values[16]);
        super.applySetting(393216, super.getSetting(393216, 0));
        return true;
    }

    /**
     * The selected argument is not passed on. The unit is always selected with its facility level.
     */
    public final boolean selectItem(int index, boolean selected) {
        return this.selectUnit(index, true, null, data.shopItems[index].startLevel);
    }

    public final boolean computeMoveRange(Square square) {
        MapGrid grid = data.map;
        int columns = grid.columnCount();
        int rows = grid.rowCount();
        // The grid arrays are reallocated only when the map size changes. Otherwise they are
        // reused and overwritten. Array.newInstance with {rows, columns} yields a rows x columns
        // array of false or 0.
        if (this.blocked == null || this.blocked.length != rows || this.blocked[0].length != columns) {
            int[] dimensions = new int[]{rows, columns};
            this.blocked = (boolean[][]) Array.newInstance(Boolean.TYPE, dimensions);
        }

        if (this.costGrid == null || this.costGrid.length != rows || this.costGrid[0].length != columns) {
            int[] dimensions = new int[]{rows, columns};
            this.costGrid = (int[][]) Array.newInstance(Integer.TYPE, dimensions);
        }

        // With no square, the blocked map is rebuilt and the anchor and active index are set to
        // -1.
        if (square == null) {
            for (int row = 0; row < this.blocked.length; ++row) {
                for (int column = 0; column < this.blocked[row].length; ++column) {
                    this.blocked[row][column] = false;
                    Square cell = grid.tiles[row][column];
                    // A cell is blocked when it has flag 2048 and its state is neither 1 nor 3. A
                    // type 27 cell is exempt while data.effectList is set.
                    if (cell != null && (cell.getTileId() != 27 || data.effectList == null) && cell.hasTileFlag(2048) && cell.getState() != 1 && cell.getState() != 3) {
                        this.blocked[row][column] = true;
                    }
                }
            }

            if (this.cellBurnt == null || this.cellBurnt.length != rows || this.cellBurnt[0].length != columns) {
                int[] dimensions = new int[]{rows, columns};
                this.cellBurnt = (boolean[][]) Array.newInstance(Boolean.TYPE, dimensions);
            }

            for (int row = 0; row < this.cellBurnt.length; ++row) {
                for (int column = 0; column < this.cellBurnt[row].length; ++column) {
                    // cellBurnt starts each pass as a copy of blocked.
                    this.cellBurnt[row][column] = this.blocked[row][column];
                }
            }

            this.anchorX = -1;
            this.anchorY = -1;
            this.activeIndex = -1;
        } else {
            // The anchor is taken from the square's origin rather than the square itself. The
            // origin's type and value select the unit.
            Square origin = square.getRegionLeader();
            this.anchorX = origin.col;
            this.anchorY = origin.row;
            this.activeIndex = origin.getTileId();
            this.selectUnit(this.activeIndex, false, origin, origin.getVariant());
            this.cancelled = false;
        }

        // Both branches end in mode 4 with tracking, focus, the move count and the redraw flag
        // reset.
        this.setMode(4);
        this.targetUnit = null;
        this.autoTrack = false;
        this.focusUnit = null;
        this.moveCount = 0;
        this.needsRedraw = false;
        return true;
    }

    // Returns false when the touch event was consumed here, true when it comes from another source.
    @Override
    public final boolean canHandle(TouchEvent event)
    {
        boolean unhandled;
        if (event.source.type == 17)
        {
            int action = event.action;
            int sourceId = event.source.id;
            InputSource source = event.source;
            // touch position in map coordinates
            int worldX = scrollX + event.x * 100 / zoomPercent;
            int worldY = scrollY + (event.y - 24) * 100 / zoomPercent;
            float moveX = event.dx * 100 / zoomPercent;
            float moveY = event.dy * 100 / zoomPercent;
            switch (action)
            {
                case 0:
                {
                    // A new touch drops the previous drag history and fling velocity so they do
                    // not carry into this gesture.
                    drawQueue.clear();
                    leftQueue.set(0.0F, 0.0F, 0.0F);
                    isReady = true;
                    active = false;
                    fadeTimer = 40;
                    touchStartX = event.x;
                    touchStartY = event.y;
                    tileSelected = false;
                    tapPending = true;
                    touchCounter = 0;
                    if (mode == 0)
                    {
                        data.status.values[5] = worldX;
                        data.status.values[6] = worldY;
                        centerPending = true;
                        int touchX = data.status.values[5];
                        int touchY = data.status.values[6];
                        // nearest touched unit
                        BattleUnit nearest = null;
                        int nearestDistance = Integer.MAX_VALUE;
                        for (int index = 0; index < data.units.size; index++)
                        {
                            BattleUnit unit = (BattleUnit) data.units.items[index];
                            // The hit box is 22 wide and 34 tall above the unit's feet, raised by
                            // z. The distance is measured to a point 15 above the base. A tie
                            // keeps the earlier unit because the test uses a strict less-than.
                            if (unit.active && unit.action == 1 && Geometry.contains(touchX, touchY, (int) unit.posX - 11,
                                    (int) (unit.posY - 34.0F - unit.lift), 22, 34))
                            {
                                int dx = (int) (unit.posX - touchX);
                                int dy = (int) (unit.posY - 15.0F - touchY);
                                int distance = dx * dx + dy * dy;
                                if (distance < nearestDistance)
                                {
                                    nearest = unit;
                                    nearestDistance = distance;
                                }
                            }
                        }
                        Order nearbyEffect = findNearestCart(worldX, worldY, 10);
                        // When nothing is hit, the current selection stays unless the cursor cell
                        // has flag 16 or hintCount has run out.
                        if (nearest == null && nearbyEffect == null)
                        {
                            if (targetUnit == null && activeDish == null)
                            {
                                break;
                            }
                            int[] cursor = locateCursorCell();
                            if (data.map.inBounds(cursor[0], cursor[1]) && data.map.tiles[cursor[1]][cursor[0]].hasTileFlag(16))
                            {
                                targetUnit = null;
                                activeDish = null;
                            }
                            if (hintCount <= 0)
                            {
                                targetUnit = null;
                                activeDish = null;
                            }
                            break;
                        }
                        // A newly touched unit takes priority over an effect. Touching the unit
                        // that is already selected falls through to the effect check.
                        if (nearest != null && targetUnit != nearest)
                        {
                            targetUnit = nearest;
                            hintCount = 6;
                            autoTrack = false;
                            renderer.addEffect(2, 0, 0, -1, null).payload = targetUnit;
                            break;
                        }
                        if (nearbyEffect != null && activeDish != nearbyEffect)
                        {
                            activeDish = nearbyEffect;
                            hintCount = 6;
                            autoTrack = false;
                            renderer.addEffect(4, 0, 0, -1, null).payload = activeDish;
                        }
                        break;
                    }
                    // Only modes 1 to 4 have a draggable cursor.
                    if (mode != 1 && mode != 2 && mode != 3 && mode != 4)
                    {
                        break;
                    }
                    active = false;
                    int[] touchedCell = data.map.pixelToGrid(worldX, worldY);
                    int[] cursor = locateCursorCell();
                    if (touchedCell[0] != cursor[0] || touchedCell[1] != cursor[1])
                    {
                        // the cursor can still be grabbed a little around its cell
                        int[] touchScreen = data.toScreen(worldX, worldY);
                        // The margin is 2000 / scale map units, which stays about 20 screen pixels
                        // at any zoom: 20 units at scale 100, 10 at scale 200.
                        int margin = 2000 / zoomPercent;
                        int[] cursorWorld = data.gridToScreen(cursor[0], cursor[1]);
                        cursorWorld[0] += 30;
                        int[] topLeft = data.toScreen(cursorWorld[0], cursorWorld[1] - margin);
                        int[] bottomRight = data.toScreen(cursorWorld[0], margin + (cursorWorld[1] + 30));
                        if (!Geometry.contains(touchScreen[0], touchScreen[1], topLeft[0], topLeft[1],
                                bottomRight[0] - topLeft[0], bottomRight[1] - topLeft[1]))
                        {
                            break;
                        }
                    }
                    active = true;
                    isReady = false;
                    if (mode == 2 && targetIndex == -1)
                    {
                        // This seed entry makes drawQueue non-empty, so the release in case 5 is
                        // not treated as a tap.
                        drawQueue.add(new int[]{0, 0});
                        uiManager.trigger(1048576);
                    }
                    break;
                }
                case 1:
                    if (drawQueue.size > 0 && isReady)
                    {
                        // On release, the fling velocity is the current move minus the newest
                        // stored move. It applies only while panning (isReady), not while dragging
                        // the cursor.
                        int[] last = (int[]) drawQueue.items[0];
                        leftQueue.set((int) moveX - last[0], 0.0F, (int) moveY - last[1]);
                        cameraPos.set(0.0F, 0.0F, 0.0F);
                    }
                    isReady = false;
                    break;
                case 5:
                    // Any recorded move turns the release into the end of a drag, so tap handling
                    // runs only when the history is empty.
                    if (drawQueue.size == 0)
                    {
                        if (mode == 0)
                        {
                            if (targetUnit != null)
                            {
                                if (autoTrack)
                                {
                                    int touchX = scrollX + event.x * 100 / zoomPercent;
                                    int touchY = scrollY + (event.y - 24) * 100 / zoomPercent;
                                    // This hit box, 26 by 38, is a little larger than the one used
                                    // for picking (22 by 34).
                                    if (targetUnit.active && Geometry.contains(touchX, touchY, (int) targetUnit.posX - 13,
                                            (int) (targetUnit.posY - 38.0F - targetUnit.lift), 26, 38))
                                    {
                                        uiManager.trigger(1048576);
                                    }
                                }
                                else
                                {
                                    data.status.values[5] = scrollX + getPercentX() / 2;
                                    data.status.values[6] = scrollY + getPercentY() / 2;
                                    attachUnit(targetUnit);
                                    // the tracking hint is shown only once
                                    if (!BitUtil.has(data.status.values[7], 512))
                                    {
                                        canHandle(CookingScreen.message(0, "\u4eba\u306e\u8ffd\u8de1\u3092\u958b\u59cb\u3057\u307e\u3059\u3002<br>\u3053\u306e\u3042\u3068\u3001\u3082\u3046\u4e00\u56de\u4eba\u3092\u30bf\u30c3\u30c1\u3059\u308b\u3068\u8a73\u3057\u3044\u60c5\u5831\u3082\u898b\u308c\u307e\u3059\u3002",
                                                ""));
                                        data.status.values[7] |= 0x200;
                                    }
                                }
                            }
                            else
                            {
                                uiManager.trigger(1048576);
                            }
                        }
                        if (active)
                        {
                            uiManager.trigger(1048576);
                            Square tile = getFocusTile();
                            // In mode 4 a marker is placed only when activeIndex and anchorX are
                            // set and the walkable tile differs from the anchor cell.
                            boolean movedFromAnchor = mode == 4 && activeIndex != -1 && anchorX != -1 && tile != null
                                    && blocked[tile.row][tile.col]
                                    && (tile.col != anchorX || tile.row != anchorY);
                            if (mode == 1 && tile != null && blocked[tile.row][tile.col] || mode == 4 && movedFromAnchor)
                            {
                                int[] cursor = locateCursorCell();
                                renderer.addEffect(3, 0, 0, -1, null).payload = new int[]{cursor[0], cursor[1], activeIndex, facing};
                            }
                            break;
                        }
                        if (mode != 1 && mode != 2 && mode != 3 && mode != 4)
                        {
                            break;
                        }
                        int touchX = scrollX + event.x * 100 / zoomPercent;
                        int touchY = scrollY + (event.y - 24) * 100 / zoomPercent;
                        int[] cell = data.map.pixelToGrid(touchX, touchY);
                        data.status.values[5] = scrollX + getPercentX() / 2;
                        data.status.values[6] = scrollY + getPercentY() / 2;
                        Square tile = data.map.tiles[cell[1]][cell[0]];
                        targetUnit = null;
                        focusUnit = null;
                        focusTile = tile;
                        bannerTick = 0;
                        bannerX = data.status.values[5];
                        bannerY = data.status.values[6];
                        autoTrack = false;
                        tileSelected = true;
                    }
                    break;
                case 8:
                {
                    // small movements right after touching down still count as a tap
                    if (tapPending && Math.abs(touchStartX - event.x) < 4 && Math.abs(touchStartY - event.y) < 4)
                    {
                        break;
                    }
                    tapPending = false;
                    if (isReady)
                    {
                        if (centerPending)
                        {
                            placeAt(scrollX + getPercentX() / 2, scrollY + getPercentY() / 2);
                            centerPending = false;
                        }
                        // 625 is 25 squared, so a single move longer than 25 map units marks the
                        // frame as dragged. update() then runs only one step.
                        if (moveX * moveX + moveY * moveY > 625.0F)
                        {
                            dragged = true;
                        }
                        fadeTimer = 0;
                        // Outside modes 1 to 4 the view scrolls. In those modes the stored point
                        // in state values 5 and 6 is moved instead.
                        if (mode != 1 && mode != 2 && mode != 3 && mode != 4)
                        {
                            scrollTo(scrollX - (int) moveX, scrollY - (int) moveY);
                        }
                        else
                        {
                            placeAt(data.status.values[5] - (int) moveX, data.status.values[6] - (int) moveY);
                        }
                    }
                    if (active)
                    {
                        data.status.values[5] = worldX;
                        data.status.values[6] = worldY;
                        centerPending = true;
                    }
                    if (mode == 1 || mode == 2 || mode == 3 || mode == 4)
                    {
                        fadeTimer = 40;
                    }
                    // keeps the last five moves, newest first
                    int[] entry;
                    // Once five entries are kept, the oldest array is reused for the new move
                    // instead of allocating a new one.
                    if (drawQueue.size < 5)
                    {
                        entry = new int[]{(int) moveX, (int) moveY};
                    }
                    else
                    {
                        entry = (int[]) drawQueue.last();
                        entry[0] = (int) moveX;
                        entry[1] = (int) moveY;
                        drawQueue.removeAt(drawQueue.size - 1);
                    }
                    drawQueue.insert(entry, 0);
                    break;
                }
                case 12:
                {
                    active = false;
                    pinchScale = Game.clamp(pinchScale + event.pinch, getPanelHeight(), 240);
                    int zoom = pinchScale;
                    // Pinch scale runs from getPanelHeight() to 240, and above 100 it has a 40-point
                    // dead band: a pinch scale of 100 to 140 gives zoom 100, and 240 gives zoom
                    // 200.
                    if (zoom > 100)
                    {
                        zoom -= 40;
                        zoom = Game.max(zoom, 100);
                    }
                    setZoom(zoom);
                    isReady = false;
                    break;
                }
                default:
                    break;
            }
            unhandled = false;
        }
        else
        {
            // A tap on the status strip (area 4, laid only in mode 0) asks for the build window.
            if (event.source.type == 4 && event.action == 5 && mode == 0)
            {
                data.enqueueScene(4);
            }
            unhandled = true;
        }
        return unhandled;
    }

    @Override
    public final void applySetting(int version, int category)
    {
        super.applySetting(version, category);
    }

    public final void selectTile(Square tile)
    {
        // A null tile is ignored. Otherwise the selection switches to the tile and the mode
        // changes to 5.
        if (tile != null)
        {
            targetUnit = null;
            activeDish = null;
            focusUnit = null;
            focusTile = tile;
            bannerTick = 0;
            bannerX = data.status.values[5];
            bannerY = data.status.values[6];
            setMode(5);
            autoTrack = false;
        }
    }

    @Override
    public final boolean advance() throws IOException, InterruptedException
    {
        boolean result = true;
        updatePhase = 1;
        debugStep = 0;
        super.advance();
        if (pendingRequest != null)
        {
            try
            {
                // A pending request with result 100 opens a market page for the package name minus
                // its last character. The finally block clears the request on this early return
                // too.
                if (pendingRequest.result == 100)
                {
                    loop.pause();
                    String packageName = IApplication.getInstance().getPackageName();
                    Browser.open("market://details?id=" + packageName.substring(0, packageName.length() - 1));
                    return result;
                }
                // The build window's choice: a facility to build, then remove and move.
                if (pendingRequest == animator && animator.result == 0)
                {
                    int count = animator.choices.length - 2;
                    if (animator.option < count)
                    {
                        selectItem(buildable[animator.option], true);
                    }
                    else if (animator.option == count)
                    {
                        resetMap();
                    }
                    else
                    {
                        computeMoveRange(null);
                    }
                }
                // The facility's window (request 22): its move picks the facility as mode 4 does.
                else if (pendingRequest.mode == 22 && pendingRequest.result == 0)
                {
                    if (5000L > data.status.funds[0])
                    {
                        canHandle(CookingScreen.message("資金が足りません"));
                    }
                    else
                    {
                        computeMoveRange(pendingRequest.square);
                    }
                }
            }
            finally
            {
                pendingRequest = null;
            }
        }
        // Speed is 3 in mode 7, 2 while state value 43 is positive, otherwise 1.
        int speed = mode == 7 ? 3 : data.status.values[43] > 0 ? 2 : 1;
        data.setSpeed(speed);
        // Mode 0 with state value 11 equal to 1 runs two steps per frame. A drag on the last frame
        // forces one step. The second step runs only if canRunExtraStep() allows it.
        int steps = mode == 0 && data.status.values[11] == 1 ? 2 : 1;
        boolean wasDragged = dragged;
        dragged = false;
        if (wasDragged)
        {
            steps = 1;
        }
        if (data.isScene(4))
        {
            updatePhase = -1;
            // The window lists the facilities on sale (flag 8) with their prices.
            Animation names = new Animation();
            buildable = new int[data.shopItems.length];
            for (int i = 0; i < data.shopItems.length; i++)
            {
                if (data.shopItems[i] != null && data.shopItems[i].hasFlag(8))
                {
                    buildable[names.size] = i;
                    names.add(data.shopItems[i].name + " " + formatYen(data.shopItems[i].zOrder));
                }
            }
            names.add("\u64a4\u53bb");
            names.add("\u914d\u7f6e\u66ff\u3048");
            animator.choices = new String[names.size];
            System.arraycopy(names.items, 0, animator.choices, 0, names.size);
            animator.result = -1;
            animator.option = 0;
            pendingRequest = animator;
            result = canHandle(animator);
        }
        else if (data.isScene(3))
        {
            updatePhase = -1;
            result = canHandle(new CookingScreen(10));
        }
        else
        {
            debugStep = 2020;
            if (fadeMode != -1)
            {
                // Each fade phase lasts 20 ticks. Phase 1 switches to the mode stored in
                // buildingType. Phase 2 ends the fade and makes update() return false.
                if (++animTick > 20)
                {
                    animTick = 0;
                    if (fadeMode == 1)
                    {
                        fadeMode = 2;
                        setMode(buildingType);
                        buildingType = -1;
                    }
                    else
                    {
                        fadeMode = -1;
                        autoMoveFlag = false;
                        updateButton(mode);
                        result = false;
                    }
                }
            }
            else
            {
                for (int step = 0; step < steps; step++)
                {
                    if (step == 0 || canRunExtraStep())
                    {
                        update(step, wasDragged);
                    }
                }
                // After the total changes, the score delta is kept for 60 frames, then deltaTimer
                // goes back to -1.
                if (deltaTimer != -1)
                {
                    deltaTimer++;
                    if (deltaTimer > 60)
                    {
                        deltaTimer = -1;
                    }
                }
                data.updateUnits();
                // State value 63 holds the total from the previous frame. The difference between
                // it and the new total becomes scoreDelta.
                if (data.status.values[63] != data.getTotal())
                {
                    scoreDelta = data.getTotal() - data.status.values[63];
                    deltaTimer = 0;
                    data.status.values[63] = data.getTotal();
                }
                updatePhase = -1;
                // frameCount wraps to 0 before it can overflow. cycleFrame runs from 0 to 299.
                frameCount = (frameCount + 1) % Integer.MAX_VALUE;
                this.cycleFrame = (this.cycleFrame + 1) % 300;
                if (refreshPending)
                {
                    data.refresh(true);
                    refreshPending = false;
                }
            }
        }
        return result;
    }

    // The second fast-forward step runs only while the loop keeps its frame rate.
    private boolean canRunExtraStep()
    {
        return loop.getFps() >= loop.getFpsLimit();
    }

    @Override
    public final boolean finish()
    {
        // Clears effects, queue, units, state and map, then releases the app. It always reports
        // finished.
        super.finish();
        data.effects.clear();
        data.queue.clear();
        data.resetUnits();
        data.resetState();
        data.map.release();
        app.release();
        return true;
    }

    public final void resetCursor()
    {
        // Integer.MAX_VALUE cannot match a real cursor position, so the next comparison always
        // sees a change.
        bonus = Integer.MAX_VALUE;
        lastMouseY = Integer.MAX_VALUE;
    }

    public final void rebuildCanvas()
    {
        // The old canvas and its graphics are disposed before being replaced.
        if (data.canvasImage != null)
        {
            data.canvasGraphics.dispose();
            data.canvasImage.dispose();
        }
        // The canvas is as wide as the screen and 24 high, the same strip that the y offsets skip.
        data.canvasImage = Image.create(renderer.getWidth(), 24);
        data.canvasGraphics = data.canvasImage.getGraphics();
        // -1 marks these cached values as unset.
        shownYear = -1;
        shownMonth = -1;
        shownMinute = -1;
        data.cache.shownFunds = -1L;
        shownClockFrame = -1;
        Graphics graphics = data.canvasGraphics;
        graphics.setColor(Graphics.rgb(255, 255, 255));
        graphics.fillRect(0.0F, 0.0F, data.canvasImage.getWidth(), data.canvasImage.getHeight());
        resetCursor();
    }

    public final boolean resetMap()
    {
        setMode(3);
        targetIndex = -1;
        targetSubIndex = -1;
        MapGrid grid = data.map;
        int columns = grid.columnCount();
        int rows = grid.rowCount();
        // The grids are reallocated only when the map size has changed. Otherwise they are reused
        // and refilled below.
        if (blocked == null || blocked.length != rows || blocked[0].length != columns)
        {
            int[] dimensions = {rows, columns};
            blocked = (boolean[][]) Array.newInstance(boolean.class, dimensions);
        }
        if (costGrid == null || costGrid.length != rows || costGrid[0].length != columns)
        {
            int[] dimensions = {rows, columns};
            costGrid = (int[][]) Array.newInstance(int.class, dimensions);
        }
        for (int y = 0; y < blocked.length; y++)
        {
            for (int x = 0; x < blocked[y].length; x++)
            {
                blocked[y][x] = false;
                Square tile = grid.tiles[y][x];
                if (tile != null)
                {
                    // blocked ends up true for walkable tiles and false for null cells.
                    blocked[y][x] = tile.isMovable();
                }
            }
        }
        if (cellBurnt == null || cellBurnt.length != rows || cellBurnt[0].length != columns)
        {
            int[] dimensions = {rows, columns};
            cellBurnt = (boolean[][]) Array.newInstance(boolean.class, dimensions);
        }
        for (int y = 0; y < cellBurnt.length; y++)
        {
            for (int x = 0; x < cellBurnt[y].length; x++)
            {
                // cellBurnt starts as a copy of blocked.
                cellBurnt[y][x] = blocked[y][x];
            }
        }
        targetUnit = null;
        activeDish = null;
        autoTrack = false;
        focusUnit = null;
        moveCount = 0;
        tileSelected = false;
        return true;
    }

    // The zoom percent (zoomPercent) for the effects drawn over the floor.
    public final int getZoom()
    {
        return zoomPercent;
    }

    public final int getOffsetX()
    {
        return 0 - scrollX;
    }

    public final int getOffsetY()
    {
        // The y offset includes the 24-pixel top strip.
        return 24 - scrollY;
    }

    @Override
    public final String toString()
    {
        // Shows mode, update phase and debug step.
        return "GamemForm:" + mode + "," + updatePhase + "," + debugStep;
    }
}
