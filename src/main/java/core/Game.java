/*
 * A lazily created singleton that holds the whole game: data tables loaded at boot, the shop state
 * in status, the floor map, people, dishes and development, queues of messages and effects, draw
 * queues, and the save record. At boot, hasData reads the embedded resource and the save file (or
 * initData makes fresh data), and continueShop calls startShop and then replays the saved play
 * bytes in writePlay's order. save writes the record and options, followed by either the untouched
 * play bytes or a new writePlay snapshot. For each frame, screens call prepareFrame, queue
 * sprites, sort them with flushDraws and paint them with drawLayer. Conditions and effects are
 * small int tuples read by checkConditions and applyEffects.
 */
package core;

import java.util.Random;

import app.model.Companion;
import app.model.Heroine;
import app.model.Proposal;
import app.model.Recipe;
import app.model.ShopItem;
import app.model.Staff;
import app.model.Stage;
import app.screen.GameLoop;
import game.battle.BattleUnit;
import game.battle.Dish;
import game.battle.MapGrid;
import game.battle.Order;
import game.battle.Unit;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.StageGroup;
import ralrarex.android.util.Animation;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

/**
 * ゲームの状態とデータ表をまとめて持つ唯一のクラス。
 *
 * 条件の組（checkConditions）は {番号, 引数...} の並びで、すべてが成り立てば真:
 * 0 イベント a 済み、1 イベント a 未了、2 資金 a 以上、3 年 a 以上。ほかの番号（30 の文章の目印など）は成り立つ。
 * 効果の組（applyEffects）: 0 イベント a を済みにする、1 資金に a を足す、2 イベント a を始める、
 * 3 定番料理 a（recipes）をメニューに加える、30 渡された文章をメッセージに出す。
 */
public final class Game {

	/** 整数の並び（値、状態、記録）の入れ物 */
	public static final class Store {
		/**
		 * Its length is set by the constructor, unlike the fixed-size arrays below.
		 */
		public final int[] values;
		/** [0] 資金 */
		public final long[] funds = new long[4];
		/** [0] 店の名前 */
		public final String[] texts = new String[4];
		public final int[] counts = new int[8];
		public int count;

		/**
		 * status uses 100 values and options 32.
		 */
		Store(int size) {
			this.values = new int[size];
		}
	}

	/** セーブの記録 */
	public static final class SaveRecord {
		/** [0] データの版、[5] 次の認証までの起動回数 */
		public final int[] values = new int[16];
		/** [0][人] 一度でも雇った、[1][人] イベントで雇った */
		public byte[][] flags = new byte[2][0];
		/**
		 * Feature bits, read by hasFeature and set by unlock. Nonzero means unlocked.
		 */
		public final int[] unlocked = new int[32];
		/** ランキングの名前（ページごと） */
		public final String[] names = new String[2];
	}

	/** 画面に出した値（変わったときだけ描き直すため）。-1 は未表示 */
	public static final class Cache {
		/**
		 * Each cached value starts at -1, so the first comparison always differs and forces a
		 * redraw.
		 */
		public int shownSales = -1;
		public int shownCost = -1;
		public int shownProfit = -1;
		public long shownFunds = -1L;
		public int shownPrice = -1;

		/**
		 * Called by refresh, so every cached value is drawn again on the next frame.
		 */
		public void clear() {
			this.shownSales = -1;
			this.shownCost = -1;
			this.shownProfit = -1;
			this.shownFunds = -1L;
			this.shownPrice = -1;
		}
	}

	/** 効果音の番号 */
	public static final class Sounds {
		public final int[] ids = new int[32];
	}

	/** 種類ごとの在庫 */
	public static final class Stock {
		public int count;
	}

	/** 種類ごとの在庫の表 */
	public static final class ShopData {
		/**
		 * The table is empty until setupTables makes one Stock per shopItems slot, including null
		 * slots.
		 */
		public Stock[] items = new Stock[0];
	}

	/**
	 * Created on the first getInstance call and never replaced afterwards.
	 */
	private static Game instance;

	/**
	 * A single generator shared by all random helpers. setSeed makes its sequence repeatable, and
	 * refreshRandom reseeds it from the clock.
	 */
	private static final Random random = new Random();

	/** 特別な店員の番号 */
	public static int specialSlot = -1;

	/** ゲームの変数 */
	public final Store status = new Store(100);

	/** 設定（[3] BGM 音量、[4] 効果音量、[16] 画面の向き、[17] 通貨の表示） */
	public final Store options = new Store(32);

	public final SaveRecord record = new SaveRecord();

	public final Cache cache = new Cache();

	public final Sounds sounds = new Sounds();

	public final ShopData shopData = new ShopData();

	/** 一度きりのイベントの済み印 */
	public int[] flagValues = new int[512];

	/** 表示待ちのメッセージ（{Integer 窓, String 文}） */
	public final Animation messageQueue = new Animation();

	/** イベントの文（番号ごと） */
	public String[] eventMessages = new String[0];

	public Heroine[] heroines = new Heroine[0];
	public Companion[] companions = new Companion[0];
	public Recipe[] recipes = new Recipe[0];
	public Proposal[] proposals = new Proposal[0];
	public Stage[] stages = new Stage[0];
	public Staff[] staffList = new Staff[0];
	public StageGroup[] stageGroups = new StageGroup[0];
	public int[] areas = new int[0];

	/** 料理の並び（[0] 品書き、[1] 定番、コード順） */
	public final Animation[] dishLists = {new Animation(), new Animation()};

	/** 料理の色（セーブでは番号で持つ） */
	public Animation palettes = new Animation();

	/** アイコン（images[1] は矢印） */
	public SpriteSet icons;

	private Game() {
	}

	/**
	 * Every static helper goes through here, so touching any of them creates the instance.
	 */
	public static Game getInstance() {
		if (instance == null) {
			instance = new Game();
		}
		return instance;
	}

	// ------------------------------------------------------------------ parsing

	/** "1,2,3" → {1, 2, 3}。"" は要素数 0。 */
	public static int[] parseInts(String s) {
		// Each piece is trimmed before parsing, so "1, 2" gives {1, 2}. A piece that is not a
		// number throws NumberFormatException.
		String[] parts = StringUtil.split(s, ",");
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = Integer.parseInt(parts[i].trim());
		}
		return result;
	}

	/** "1,2&3,4" → {{1, 2}, {3, 4}} */
	public static int[][] parseIntTable(String s) {
		// Rows are split on "&" and the cells of each row on ",".
		String[] rows = StringUtil.split(s, "&");
		int[][] result = new int[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			result[i] = parseInts(rows[i]);
		}
		return result;
	}

	/** "1,2&3|4" → {{{1, 2}, {3}}, {{4}}} */
	public static int[][][] parseIntTables(String s) {
		// The outer split on "|" is applied first, so a "|" is never seen as part of a row.
		String[] tables = StringUtil.split(s, "|");
		int[][][] result = new int[tables.length][][];
		for (int i = 0; i < tables.length; i++) {
			result[i] = parseIntTable(tables[i]);
		}
		return result;
	}

	/** 文の欄: "\n" と書かれたところを改行にする。 */
	public static String parseText(String s) {
		// Replaces the two-character sequence backslash-n with a real newline, because data text
		// cannot hold line breaks directly.
		return StringUtil.replace(s, "\\n", "\n");
	}

	// ------------------------------------------------------------------ numbers and arrays

	public static void setSeed(long seed) {
		random.setSeed(seed);
	}

	/** 0 以上 n 未満（n が 0 以下なら 0） */
	public static int random(int n) {
		// nextInt throws for a bound of zero or below, so those bounds return 0 without drawing a
		// number.
		return (n <= 0) ? 0 : random.nextInt(n);
	}

	public static int max(int a, int b) {
		return Math.max(a, b);
	}

	public static int min(int a, int b) {
		return Math.min(a, b);
	}

	public static int clamp(int v, int lo, int hi) {
		// Example: clamp(15, 0, 10) gives 10, and clamp(-3, 0, 10) gives 0.
		return (v < lo) ? lo : (v > hi) ? hi : v;
	}

	public static void fill(int[] a, int v) {
		java.util.Arrays.fill(a, v);
	}

	public static void fill(int[][] a, int v) {
		for (int[] row : a) {
			fill(row, v);
		}
	}

	/**
	 * The first matching index is returned, or -1 when the value is absent.
	 */
	public static int indexOf(int[] a, int v) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == v) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Only one level is copied, which is enough for a flat int array.
	 */
	public static int[] copyIds(int[] a) {
		return a.clone();
	}

	public static int[][] copyMatrix(int[][] a) {
		int[][] b = new int[a.length][];
		for (int i = 0; i < a.length; i++) {
			// Each row is cloned, so writing into the copy never changes the source rows.
			b[i] = a[i].clone();
		}
		return b;
	}

	public static int[][][] copyCube(int[][][] a) {
		int[][][] b = new int[a.length][][];
		for (int i = 0; i < a.length; i++) {
			// The copy reaches every row of every table.
			b[i] = copyMatrix(a[i]);
		}
		return b;
	}

	/** Integer の並び → int[] */
	public static int[] toIntArray(Animation list) {
		int[] result = new int[list.size];
		for (int i = 0; i < list.size; i++) {
			// Each item is cast to Integer, so any other type throws ClassCastException.
			result[i] = ((Integer) list.items[i]).intValue();
		}
		return result;
	}

	/** 月（0..11）→ 季節（0..3） */
	public static int toIndex(int month) {
		// Months 0 to 2 give 0 and months 9 to 11 give 3. seasonalDirection groups the months
		// differently.
		return month / 3;
	}

	/** 格子のずれ (x, y) を turn 回、右に 90 度回す: (x, y) → (-y, x) */
	public int[] rotate(int x, int y, int turn) {
		// Masking turn with 3 lets negative and large counts wrap: -1 acts as 3. For example, (1,
		// 0) turned once gives (0, 1), which is direction 1 becoming direction 2 in
		// directionOffsets.
		for (int i = 0; i < (turn & 3); i++) {
			int t = x;
			x = -y;
			y = t;
		}
		return new int[] {x, y};
	}

	/** 料理の色の番号（なければ足す） */
	public int paletteIndex(int[] palette) {
		// Arrays compare by identity, so only the same palette array object is found again. An
		// equal-valued copy gets a new index.
		int i = this.palettes.indexOf(palette);
		if (i < 0) {
			this.palettes.add(palette);
			// A palette that was just added takes the last index.
			i = this.palettes.size - 1;
		}
		return i;
	}

	// ------------------------------------------------------------------ events and messages

	public boolean checkConditions(int[][] groups) {
		// An empty set of groups passes. A group with no argument uses 0, and the first failing
		// group ends the check. For example, {{0, 5}, {2, 1000}} holds only when event 5 is done
		// and funds are at least 1000.
		for (int[] c : groups) {
			int a = (c.length > 1) ? c[1] : 0;
			boolean holds;
			switch (c[0]) {
				case 0: holds = isEventDone(a); break;
				case 1: holds = !isEventDone(a); break;
				case 2: holds = this.status.funds[0] >= a; break;
				case 3: holds = this.status.values[1] >= a; break;
				default: holds = true; break;
			}
			if (!holds) {
				return false;
			}
		}
		return true;
	}

	/** 効果の組を順に実行する。announce が真なら文章（text）も出す。 */
	public void applyEffects(int[][] effects, boolean announce, String title, Object text, int param) {
		// Effects run in order, so a later effect can rely on the state left by an earlier one.
		// Missing arguments default to 0.
		for (int[] e : effects) {
			int a = (e.length > 1) ? e[1] : 0;
			switch (e[0]) {
				case 0: markEventDone(a); break;
				case 1: this.status.funds[0] += a; break;
				case 2: runEvent(a, title, text); break;
				// The recipe is told whether to announce itself, following the announce flag.
				case 3: this.recipes[a].enqueue(announce); break;
				case 30:
					if (announce && text != null) {
						addMessage(0, String.valueOf(text));
					}
					break;
				default: break;
			}
		}
		// The display cache is cleared once after all effects run, not once per effect.
		refresh();
	}

	public boolean isEventDone(int id) {
		return this.flagValues[id] != 0;
	}

	public void markEventDone(int id) {
		this.flagValues[id] = 1;
	}

	/** イベントを済みにし、その文があれば（<0> を args にして）出す。 */
	public void runEvent(int id, String args, Object extra) {
		// The event is marked done even when it has no text to show.
		markEventDone(id);
		// Out-of-range ids and empty texts add no message. A null args string fills the
		// placeholders with "".
		if (id < this.eventMessages.length && this.eventMessages[id] != null && this.eventMessages[id].length() > 0) {
			addMessage(0, StringUtil.format(this.eventMessages[id], (args == null) ? "" : args));
		}
	}

	public void addMessage(int channel, String text) {
		// The entry goes to pendingMessages, the list that drawMessages shows and ages, not to
		// messageQueue.
		this.pendingMessages.add(new Object[] {Integer.valueOf(channel), text});
	}

	/** 表示に使う値を計算し直す。 */
	public void refresh() {
		// Clearing the cache makes every shown value differ from its cached copy, so they are all
		// drawn again.
		this.cache.clear();
	}

	/** フレームごとの処理。 */
	public void update() {
	}

	// ------------------------------------------------------------------ drawing

	public static boolean isFocused(Scene scene) {
		// Compares identity with the scene GameLoop reports as current.
		return scene == GameLoop.getInstance().currentScene();
	}

	/** 240×240 の中央に、高さ 16 の見出しの付いた窓を描く。 */
	public void drawWindow(Graphics g, int w, int h, int vpos, String title) {
		// The window is centred on (120, 120) and shifted down by vpos. For example, w = 224, h =
		// 80, vpos = 0 give left 8 and top 80.
		int left = 120 - w / 2;
		int top = 120 - h / 2 + vpos;
		g.setColor(0x202060);
		g.fillRect(left, top, w, h);
		g.setColor(0x4040A0);
		// The 16-pixel title bar is painted over the top of the body before the outline, so the
		// outline frames both.
		g.fillRect(left, top, w, 16);
		g.setColor(0xFFFFFF);
		g.drawRect(left, top, w, h);
		g.drawString(title, left + 4, top + 2);
	}

	public void drawInnerFrame(Graphics g, int left, int top, int right, int bottom) {
		g.setColor(0xA0A0E0);
		// The rectangle spans from (left, top) to (right, bottom), and its width and height are
		// derived from those edges.
		g.drawRect(left, top, right - left, bottom - top);
	}

	// ------------------------------------------------------------------ the floor (map, directions, projection)

	/** 店の床（読み込むまで null） */
	public MapGrid map;

	/** 置ける物の表（種類の番号順、抜けは null） */
	public ShopItem[] shopItems = new ShopItem[0];

	/** 床の描き直しの依頼先（requestRedraw）と、その刻み（frameCount） */
	public final GameLoop view = GameLoop.getInstance();

	/** 床の上の人すべて（BattleUnit） */
	public final Animation units = new Animation();

	/** 人の組（[0] 店員、[1] 客） */
	public final Animation[] unitLists = {new Animation(), new Animation()};

	/** 雇っている店員（Staff） */
	public final Animation hiredStaff = new Animation();

	/** 倉庫の中身（上限は getStorageLimit） */
	public final Animation storage = new Animation();

	/** 料理すべて（セーブでは番号で持つ） */
	public final Animation dishes = new Animation();

	/** 捨てた料理 */
	public final Animation discarded = new Animation();

	/** 特別な注文（{客 BattleUnit, 店員 BattleUnit, Order}） */
	public final Animation registrations = new Animation();

	/** 種類 27 の特別な物（null でなければ出ている） */
	public Object effectList;

	/** いま扱っている皿 */
	public static final class Session {
		public Order activeOrder;
	}

	public final Session session = new Session();

	/**
	 * 向きごとの 1 マスのずれ {dcol, drow}: 0 上、1 右、2 下、3 左。d + 1 は rotate の 1/4 回転の向き、
	 * (d + 2) % 4 は反対の向き。Square.moveCosts[*][d] もこの順。
	 */
	public static final int[][] directionOffsets = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

	/** 経路探索の一歩（directionOffsets と同じ表）と、それぞれの moveCosts の向き */
	public static final int[][] STEPS = directionOffsets;
	/**
	 * Direction i of the step table is moveCosts direction i, so the mapping is the identity.
	 */
	public static final int[] STEP_DIRECTIONS = {0, 1, 2, 3};

	/**
	 * レーンの部品（種類 0..11）ごとの {内側 dcol, drow, 手前 dcol, drow, 先 dcol, drow}。手前と先は皿の流れで
	 * つながる隣、内側は右回りのループの内側へ伸ばす線の向き。0..3 は直線（流れが右、上、下、左）、
	 * 4..7 は内へ曲がる角、8..11 は外の角。
	 */
	public static final int[][] neighborOffsets = {
		{0, 1, -1, 0, 1, 0}, {1, 0, 0, 1, 0, -1}, {-1, 0, 0, -1, 0, 1}, {0, -1, 1, 0, -1, 0},
		{1, -1, 0, 1, -1, 0}, {-1, 1, 0, -1, 1, 0}, {1, 1, -1, 0, 0, -1}, {-1, -1, 1, 0, 0, 1},
		{-1, 1, -1, 0, 0, 1}, {1, -1, 1, 0, 0, -1}, {1, 1, 0, 1, 1, 0}, {-1, -1, 0, -1, -1, 0},
	};

	/** レーンの部品ごとの皿の位置（10 か所: 皿は 5 つ空けて流れるので一つの部品に 2 皿、マスの箱の左上からの画素）: 手前の辺 → 中央 → 先の辺 */
	public static final int[][][] shapeOffsets = new int[neighborOffsets.length][10][2];

	static {
		// Each entry point lies on the edge of the 60×30 diamond box facing the neighbour: x = 30
		// + 15·(dcol − drow), y = 15 + 15·(dcol + drow) / 2. For kind 0 the entry is (15, 8),
		// because -15 / 2 truncates to -7, and the exit is (45, 22).
		for (int k = 0; k < shapeOffsets.length; k++) {
			int[] n = neighborOffsets[k];
			int[] from = {30 + 15 * (n[2] - n[3]), 15 + 15 * (n[2] + n[3]) / 2};
			int[] to = {30 + 15 * (n[4] - n[5]), 15 + 15 * (n[4] + n[5]) / 2};
			for (int i = 0; i < 5; i++) {
				// The first five points step from the entry towards the centre (30, 15). For kind
				// 0 the x values are 15, 18, 21, 24, 27 and the y values 8, 9, 10, 12, 13.
				shapeOffsets[k][i][0] = from[0] + (30 - from[0]) * i / 5;
				shapeOffsets[k][i][1] = from[1] + (15 - from[1]) * i / 5;
				// The last five points step from the centre towards the exit but stop short of it,
				// since i never reaches 5. The exit point is the next piece's entry.
				shapeOffsets[k][i + 5][0] = 30 + (to[0] - 30) * i / 5;
				shapeOffsets[k][i + 5][1] = 15 + (to[1] - 15) * i / 5;
			}
		}
	}

	/** マス (col, row) の 60×30 の菱形を囲む箱の左上の x（MapGrid.pixelToGrid の逆） */
	public static int screenX(int col, int row) {
		// One column to the right moves 30 pixels right and 15 down, and one row moves 30 left and
		// 15 down. So (1, 0) gives (30, 15) and (0, 1) gives (-30, 15).
		return 30 * (col - row);
	}

	/** マス (col, row) の 60×30 の菱形を囲む箱の左上の y */
	public static int screenY(int col, int row) {
		return 15 * (col + row);
	}

	/** {screenX, screenY}（呼ぶたびに新しい配列） */
	public int[] gridToScreen(int col, int row) {
		return new int[] {screenX(col, row), screenY(col, row)};
	}

	/** 画面の中心をその点（マスの箱の左上）のマスの中央に合わせる。 */
	public void centerOn(int px, int py) {
		// Half a cell (30, 15) is added so the view centres on the middle of the diamond, not on
		// its box corner.
		this.status.values[5] = px + 30;
		this.status.values[6] = py + 15;
	}

	/** 二つの範囲 {x, y, 幅, 高さ} を囲む範囲（a は null でもよい） */
	public short[] mergeBounds(short[] a, short[] b) {
		if (a == null) {
			// With no first range, b itself is returned, not a copy.
			return b;
		}
		int left = Math.min(a[0], b[0]);
		int top = Math.min(a[1], b[1]);
		int right = Math.max(a[0] + a[2], b[0] + b[2]);
		int bottom = Math.max(a[1] + a[3], b[1] + b[3]);
		// The union is built from the outer edges. For example, {0, 0, 10, 10} and {5, 5, 10, 10}
		// give {0, 0, 15, 15}.
		return new short[] {(short) left, (short) top, (short) (right - left), (short) (bottom - top)};
	}

	/** Unit の並び → Unit[] */
	public static Unit[] toArray(Animation list) {
		Unit[] result = new Unit[list.size];
		// Only the first size items are copied. Spare capacity in items is left out.
		System.arraycopy(list.items, 0, result, 0, list.size);
		return result;
	}

	public static int sum(int[] a) {
		int n = 0;
		for (int v : a) {
			// The total is an int, so it wraps on overflow.
			n += v;
		}
		return n;
	}

	/** 床の引き表（unitsWithFlag の答え）を捨てる。 */
	public static void resetCache() {
		if (instance != null && instance.map != null) {
			// Does nothing before the instance or the map exists.
			instance.map.clearCache();
		}
	}

	/** 置いた物の種類を覚える（一度置いた種類は開いたままになる）。 */
	public static void noteItemType(ShopItem item) {
		item.unlockForKind(item.kind);
	}

	/** 月（0 が 1 月）→ 季節の向き: 0 春（3..5 月）、1 夏、2 秋、3 冬（12..2 月） */
	public static int seasonalDirection(int month) {
		// Shifting by 10 before dividing groups December with January and February. Month 2 gives
		// 0, month 11 gives 3 and month 0 gives 3.
		return (month + 10) % 12 / 3;
	}

	/** 一日の秒（43200 が正午） */
	public int getClockTime() {
		// startShop sets this to 28800, which is 8:00.
		return this.status.values[4];
	}

	/** 一日の秒 → 0 昼（9..17 時）、1 朝夕（5..9 時、17..20 時）、2 夜 */
	public static int phaseOf(int seconds) {
		// The bounds are 9:00 (32400) to 17:00 (61200) for day, and 5:00 (18000) to 20:00 (72000)
		// for the outer band. So 36000 gives 0, 64800 gives 1 and 3600 gives 2.
		if (seconds >= 32400 && seconds < 61200) {
			return 0;
		}
		return (seconds >= 18000 && seconds < 72000) ? 1 : 2;
	}

	public int getDayPhase() {
		return phaseOf(getClockTime());
	}

	/** 吹き出しを替えてよいか: いまが -1（なし）か、番号が同じか大きいとき */
	public boolean isHigherPriority(int newId, int currentId) {
		// An equal id also replaces the current one, so repeating the same bubble restarts it.
		return currentId == -1 || newId >= currentId;
	}

	/** 番号の文（タブ区切りの args で <0>... を埋める）をメッセージに出す。 */
	public void showNotice(int msgId, String args) {
		// Out-of-range ids and empty texts add nothing, and a null args string fills the
		// placeholders with "".
		if (msgId < this.eventMessages.length && this.eventMessages[msgId] != null && this.eventMessages[msgId].length() > 0) {
			addMessage(0, StringUtil.format(this.eventMessages[msgId], (args == null) ? "" : args));
		}
	}

	/** 倉庫の上限: 床にある倉庫（種類 62）の容量の合計 */
	public int getStorageLimit() {
		int limit = 0;
		// The map is checked on every pass, so the limit is 0 while no map exists.
		for (int i = 0; this.map != null && i < this.map.byType[62].size; i++) {
			limit += ((Unit) this.map.byType[62].items[i]).type.useSlots[0];
		}
		return limit;
	}

	public int dishIndex(Dish dish) {
		return this.dishes.indexOf(dish);
	}

	// ------------------------------------------------------------------ the units (people on the floor)

	/** 人を一人出す（kind 0 店員、1 客。staffId は Staff.slot）。 */
	public BattleUnit spawnUnit(int kind, int staffId) {
		// The last staff entry with that slot wins. When none matches, the unit is built for entry
		// 0.
		int index = 0;
		for (int i = 0; i < this.staffList.length; i++) {
			if (this.staffList[i].slot == staffId) {
				index = i;
			}
		}
		BattleUnit unit = new BattleUnit(kind, index);
		this.units.add(unit);
		// kind indexes unitLists directly, so only 0 and 1 are valid.
		this.unitLists[kind].add(unit);
		return unit;
	}

	public void removeUnit(BattleUnit unit) {
		// The unit is removed from every list that can hold it before reset, so no list keeps a
		// reset unit.
		this.units.remove(unit);
		for (Animation list : this.unitLists) {
			list.remove(unit);
		}
		this.waitingUnits.remove(unit);
		this.walkers.remove(unit);
		unit.reset();
	}

	/** その店員（Staff.slot）の人。いなければ null */
	public BattleUnit findUnitForStaff(int staffId) {
		// The first unit whose staff has that slot is returned. Units without staff are skipped.
		for (int i = 0; i < this.units.size; i++) {
			BattleUnit unit = (BattleUnit) this.units.items[i];
			Staff staff = unit.getStaff();
			if (staff != null && staff.slot == staffId) {
				return unit;
			}
		}
		return null;
	}

	/** 人の絵（向きの組は directionalSprite）、乗り物の絵、人の範囲（currentArea）に使う画像 */
	public SpriteSet sprites, rideSprites, imageSet;

	/** 席が空くのを待っている客 */
	public final Animation waitingUnits = new Animation();

	/** 一度来た客（Staff） */
	public final Animation visited = new Animation();

	/** 出口へ歩いている人 */
	public final Animation walkers = new Animation();

	/** 作られるのを待つ料理（Dish） */
	public final Animation pending = new Animation();

	/** はやりの料理（null は空き） */
	public Dish[] trends = new Dish[3];

	/** 席に着いた客に出す品 */
	public Dish selectedProduct;

	/** 客の財布（energyPool）の線: lowEnergyLine 未満で帰り、highEnergyLine 未満で店を探す */
	public int lowEnergyLine = 100, highEnergyLine = 300;

	/** 区画の間の道（{区画, 先の置き場, 長さ}） */
	public static final class Planner {
		public final Animation routes = new Animation();
	}

	public final Planner planner = new Planner();

	/** 町の人の数 */
	public static final class Population {
		public int count;
	}

	public final Population population = new Population();

	/** 開いている窓（番号ごと、閉じていれば null） */
	public final Object[] windows = new Object[4];

	/** レーンに皿を置く目印 {区画, 置き場, 位置}（なければ null） */
	public int[] marker;

	/** 人の上に出す数（{種類 0 値 1 金 2 結果, col, row, x, y, 値, 番号}） */
	public final Animation popups = new Animation();

	/** 台本への知らせ（String） */
	public final Animation scriptNotices = new Animation();

	/** 起きた効果の番号（Integer） */
	public final Animation triggeredEffects = new Animation();

	public static void fill(boolean[] a, boolean v) {
		java.util.Arrays.fill(a, v);
	}

	/** いちばん小さい値の番号（空なら -1） */
	public static int indexOfMin(int[] a) {
		// Strict comparison keeps the first index of a tie.
		int best = -1;
		for (int i = 0; i < a.length; i++) {
			if (best == -1 || a[i] < a[best]) {
				best = i;
			}
		}
		return best;
	}

	public static int maxOf(int[] a) {
		// An empty array gives Integer.MIN_VALUE.
		int m = Integer.MIN_VALUE;
		for (int v : a) {
			m = Math.max(m, v);
		}
		return m;
	}

	/** 重みに比べた確率で番号を選ぶ（重みがすべて 0 なら -1） */
	public static int weightedIndex(int[] weights) {
		// The roll is drawn from 0 up to the total, then walked across the weights. For {2, 0, 3}
		// a roll of 3 passes index 0 (leaving 1), skips the zero weight and lands on index 2. With
		// all weights 0 the roll is 0, nothing matches and the result is -1.
		int roll = random(sum(weights));
		for (int i = 0; i < weights.length; i++) {
			if (weights[i] > 0 && roll < weights[i]) {
				return i;
			}
			roll -= Math.max(weights[i], 0);
		}
		return -1;
	}

	public static void swapRows(int[][] a, int i, int j) {
		int[] t = a[i];
		a[i] = a[j];
		a[j] = t;
	}

	/** 乱数の種を時刻で取り直す。 */
	public static void refreshRandom() {
		// Reseeding from nanoTime undoes any earlier fixed seed.
		random.setSeed(System.nanoTime());
	}

	/** 店の年（1 から） */
	public static int currentLevel() {
		// The stored year counts from 0, and this counts from 1.
		return getInstance().status.values[1] + 1;
	}

	/** 難しさ 0..10（年ごとに上がる） */
	public static int penaltyLevel() {
		// Stops rising after year 10.
		return min(getInstance().status.values[1], 10);
	}

	/** 置き場の皿の数（reserved なら予約の付いたものだけ） */
	public static int placementCount(game.battle.Placement placement, boolean reserved) {
		int n = 0;
		for (int i = 0; i < placement.cursor.size; i++) {
			// In reserved mode only orders that carry a registration are counted.
			if (!reserved || ((Order) placement.cursor.items[i]).registration != null) {
				n++;
			}
		}
		return n;
	}

	/** 向き（0..3）ごとの絵の組: base から向きの数だけ先 */
	public static int directionalSprite(int base, int direction) {
		// Sprites for the four facings are stored one after another, starting at base.
		return base + direction;
	}

	/** 見た目ごとの絵の組: データは見た目で分けず、どの見た目も同じ組を描く */
	public static int variantSprite(int variant, int sprite) {
		return sprite;
	}

	/** 床の右下の向きの奥行き（斜めの線に沿って増える） */
	public static int sortKey(int x, int y) {
		// Example: (4, 3) gives 10, so entries further down and to the right sort later.
		return x + 2 * y;
	}

	/** 席を待っている客の数 */
	public static int getWaitingCount() {
		return getInstance().waitingUnits.size;
	}

	/** 床にいる客の数 */
	public static int getVisitorCount() {
		return getInstance().unitLists[1].size;
	}

	/** 人の台本を読む: 数、それぞれ長さと値 */
	public static Animation readCommands(java.io.InputStream in) throws java.io.IOException {
		Animation commands = new Animation();
		// The format is a count, then for each command its length followed by its values.
		// writeCommands writes the same layout, which the save also uses for palettes, development
		// events and ingredient slots.
		int n = ralrarex.android.util.StreamUtil.readInt(in);
		for (int i = 0; i < n; i++) {
			int[] command = new int[ralrarex.android.util.StreamUtil.readInt(in)];
			for (int j = 0; j < command.length; j++) {
				command[j] = ralrarex.android.util.StreamUtil.readInt(in);
			}
			commands.add(command);
		}
		return commands;
	}

	public static void writeCommands(java.io.OutputStream out, Animation commands) throws java.io.IOException {
		ralrarex.android.util.StreamUtil.writeInt(out, commands.size);
		for (int i = 0; i < commands.size; i++) {
			int[] command = (int[]) commands.items[i];
			ralrarex.android.util.StreamUtil.writeInt(out, command.length);
			for (int v : command) {
				ralrarex.android.util.StreamUtil.writeInt(out, v);
			}
		}
	}

	/** 店の時刻: 一日を 72 に分けた刻（一刻 20 分）。11 から開き、69 から閉めにかかる */
	public int currentTime() {
		// Each step is 1200 seconds. For example, 28800 (8:00) gives 24, and 43200 gives 36.
		return getClockTime() / 1200;
	}

	/** 始めからの日数（4 日で一月） */
	public int getDay() {
		// For example, year 1, month 2, day 3 gives (12 + 2) × 4 + 3 = 59.
		return (this.status.values[1] * 12 + this.status.values[2]) * 4 + this.status.values[3];
	}

	/** 開いているか（status 26 が 1） */
	public boolean isOpen() {
		return this.status.values[26] == 1;
	}

	/** 店の状態（status 26: 0 開く前、1 開店、2 閉め、3 閉店）が mode か */
	public boolean hasMode(int mode) {
		return this.status.values[26] == mode;
	}

	/** 開いた機能（record.unlocked） */
	public boolean hasFeature(int id) {
		return this.record.unlocked[id] != 0;
	}

	/** その種類の物を一度でも置いたか */
	public boolean isUnlocked(int kind) {
		// A shop item of that kind with mode 1 counts as unlocked, whatever its other fields hold.
		for (ShopItem item : this.shopItems) {
			if (item != null && item.kind == kind && item.mode == 1) {
				return true;
			}
		}
		return false;
	}

	/** 客の居た時間の目安（一日の秒） */
	public int getTurnTicks() {
		return getClockTime();
	}

	/** 席を待てる数: 待つ席（種類 14）の席数の合計 */
	public int getWaitingLimit() {
		int n = 0;
		// Each waiting seat adds its blockCount, the number of people it holds.
		for (int i = 0; this.map != null && i < this.map.byType[14].size; i++) {
			n += ((Unit) this.map.byType[14].items[i]).type.blockCount;
		}
		return n;
	}

	/** 客の入れる数: レーンの席（rarity 3 で席の向きのあるもの）の数 */
	public int getVisitorLimit() {
		int n = 0;
		for (int i = 0; this.map != null && i < this.map.byGroup[3].size; i++) {
			// Units whose slot type is -1 have no seat facing and are not counted.
			if (((Unit) this.map.byGroup[3].items[i]).getSlotType() != -1) {
				n++;
			}
		}
		return n;
	}

	/** 人の立っているマス */
	private int[] cellOf(BattleUnit unit) {
		// The pixel position is truncated to int before the grid lookup.
		return this.map.pixelToGrid((int) unit.posX, (int) unit.posY);
	}

	/** (col, row) から radius マスのうちにいる人の数 */
	public int countNearby(int col, int row, int radius) {
		int n = 0;
		for (int i = 0; i < this.units.size; i++) {
			int[] c = cellOf((BattleUnit) this.units.items[i]);
			// The test is a square, not a circle: radius 1 covers the 3×3 block around the cell.
			// Every person counts, staff and guests alike.
			if (Math.abs(c[0] - col) <= radius && Math.abs(c[1] - row) <= radius) {
				n++;
			}
		}
		return n;
	}

	/** (col, row) から radius マスのうちで仕事 type（actionType）をしている客の数 */
	public int countAround(int col, int row, int radius, int type) {
		int n = 0;
		for (int i = 0; i < this.unitLists[1].size; i++) {
			BattleUnit unit = (BattleUnit) this.unitLists[1].items[i];
			int[] c = cellOf(unit);
			// Only guests (unitLists[1]) doing that action inside the square are counted.
			if (unit.actionType == type && Math.abs(c[0] - col) <= radius && Math.abs(c[1] - row) <= radius) {
				n++;
			}
		}
		return n;
	}

	/**
	 * 探索 cells で (col, row) に行くマス: mode 0 はそのマス、そこに立てなければ隣の行けたマスのいちばん近いもの。
	 * -1 は行けたマスのうち (col, row) にいちばん近いもの。どれもなければ null
	 */
	public game.battle.Cell2 cellAt(game.battle.Cell2[][] cells, int col, int row, int mode) {
		// Cells are indexed [row][col], and gap is the Manhattan distance to the target. Cells
		// whose distance is Integer.MAX_VALUE were not reached and are skipped. Mode 0 accepts
		// only the target and its four neighbours. Any other mode accepts every reached cell.
		game.battle.Cell2 best = null;
		int bestGap = Integer.MAX_VALUE;
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				game.battle.Cell2 cell = cells[r][c];
				int gap = Math.abs(c - col) + Math.abs(r - row);
				if (cell.distance == Integer.MAX_VALUE || (mode == 0 && gap > 1)) {
					continue;
				}
				// On equal gaps the cell with the shorter path wins. best is never null there,
				// because an equal gap means a cell was already chosen.
				if (gap < bestGap || (gap == bestGap && cell.distance < best.distance)) {
					best = cell;
					bestGap = gap;
				}
			}
		}
		return best;
	}

	/** (col, row) の物の根のマス（物でなければそのマス）。探索 cells で行けなければ null */
	public game.battle.Square targetSquare(game.battle.Cell2[][] cells, int col, int row) {
		// An empty cell returns null before any reach test.
		game.battle.Square square = this.map.tiles[row][col];
		if (square == null) {
			return null;
		}
		// For a multi-cell building the reach test uses its leader cell, not the cell that was
		// asked about.
		square = square.getRegionLeader();
		return cellAt(cells, square.col, square.row, 0) != null ? square : null;
	}

	/** 物 units のうち探索 cells で行けるものの根のマス（all は使わない） */
	public game.battle.Square[] filterReachable(Unit[] units, game.battle.Cell2[][] cells, boolean all) {
		Animation found = new Animation();
		for (Unit unit : units) {
			// Each unit is checked through its own tile. Unreachable units are left out, so the
			// result can be shorter than the input.
			game.battle.Square square = targetSquare(cells, unit.tile.col, unit.tile.row);
			if (square != null) {
				found.add(square);
			}
		}
		game.battle.Square[] result = new game.battle.Square[found.size];
		System.arraycopy(found.items, 0, result, 0, found.size);
		return result;
	}

	/** 物を使っている人（いなければ null） */
	public BattleUnit occupantOf(Unit unit) {
		return unit == null ? null : unit.target;
	}

	/** (x, y) の物の席の空き: 負なら空きがある（席数から座った客を引いて負にしたもの） */
	public int slotState(int x, int y, int kind, int type) {
		// The tile is looked up by [y][x], so x is the column and y the row.
		game.battle.Square square = this.map.tiles[y][x];
		int taken = 0;
		for (int i = 0; i < this.unitLists[kind].size; i++) {
			BattleUnit unit = (BattleUnit) this.unitLists[kind].items[i];
			// Only units of the given kind, standing on this tile, doing this action and holding a
			// seat slot count as seated.
			if (unit.tileX == x && unit.tileY == y && unit.actionType == type && unit.slot != -1) {
				taken++;
			}
		}
		// For example, a 2-seat item with 1 guest gives 1 − 2 = -1, meaning there is room. Any
		// result of 0 or more means full. An empty cell counts 0 seats.
		return taken - ((square == null) ? 0 : square.resolveTile(true).blockCount);
	}

	/** 二点の間の点（両端を含み、長い方の軸で 1 画素ごと） */
	public int[][] linePoints(int x0, int y0, int x1, int y1) {
		// The count follows the longer axis and is at least 1, so equal end points give the start
		// twice. For example, (0, 0) to (4, 2) gives (0, 0), (1, 0), (2, 1), (3, 1), (4, 2).
		int n = Math.max(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)), 1);
		int[][] points = new int[n + 1][2];
		for (int i = 0; i <= n; i++) {
			points[i][0] = x0 + (x1 - x0) * i / n;
			points[i][1] = y0 + (y1 - y0) * i / n;
		}
		return points;
	}

	/**
	 * 床の斜めの二方向（列 (2, 1)、行 (-2, 1)）だけで (x0, y0) から (x1, y1) へ行くときの曲がり角。
	 * alongColumns なら列の向きを先に行く
	 */
	public int[] stepToward(int x0, int y0, int x1, int y1, boolean alongColumns) {
		// The move is split into a·(2, 1) + b·(-2, 1), which gives a = (dx + 2dy) / 4 and b = (2dy
		// − dx) / 4, truncated. For example, (0, 0) to (0, 10) has a corner at (10, 5) along
		// columns first, or (-10, 5) along rows first.
		int dx = x1 - x0;
		int dy = y1 - y0;
		if (alongColumns) {
			int a = (dx + 2 * dy) / 4;
			return new int[] {x0 + 2 * a, y0 + a};
		}
		int b = (2 * dy - dx) / 4;
		return new int[] {x0 - 2 * b, y0 + b};
	}

	/** 曲がり角の二つの候補（列を先に、行を先に） */
	public int[][] tilesAround(int x0, int y0, int x1, int y1) {
		return new int[][] {stepToward(x0, y0, x1, y1, true), stepToward(x0, y0, x1, y1, false)};
	}

	/** (x, y) での値: 周りで仕事 mode をしている客一人ごとに一割増し */
	public int computeValue(int x, int y, int mode, BattleUnit unit, int value) {
		// For example, 3 matching guests around a value of 200 give 200 × 13 / 10 = 260.
		return value * (10 + countAround(x, y, 1, mode)) / 10;
	}

	/** 置き場の区画の客の数から、そこを流れる皿の数を引いたもの（正なら作る） */
	public int demandOf(game.battle.Placement placement) {
		int demand = 0;
		// Every placement in the same section (chosen by placement.cellX) adds its seated guests
		// minus the dishes already on it.
		for (game.battle.Placement p : this.map.sections[placement.cellX]) {
			demand += countWaiting(p) - p.cursor.size;
		}
		return demand;
	}

	/** その置き場の前に座っている客の数 */
	public int countWaiting(game.battle.Placement lane) {
		int n = 0;
		for (int i = 0; i < this.unitLists[1].size; i++) {
			BattleUnit unit = (BattleUnit) this.unitLists[1].items[i];
			// A guest is counted when the region it targets carries exactly this lane.
			if (unit.attacker != null && unit.attacker.cargo == lane) {
				n++;
			}
		}
		return n;
	}

	/** 物 region の列 line の並び {…, [4] 先頭の向き, …, [9] 列の伸びる向き}: 入口の向きから外へ伸びる */
	public int[] getLineInfo(Unit region, int line) {
		int[] info = new int[10];
		// A negative slot type is treated as direction 0. The front faces the opposite way, and
		// every other field stays 0.
		info[9] = Math.max(region.getSlotType(), 0);
		info[4] = (info[9] + 2) % 4;
		return info;
	}

	/** 列のいちばん後ろの番号（誰もいなければ -1） */
	public int getQueueIndex(Unit region, int line, BattleUnit unit, int group) {
		int last = -1;
		for (int i = 0; i < this.unitLists[1].size; i++) {
			BattleUnit other = (BattleUnit) this.unitLists[1].items[i];
			// The asking unit is skipped, so it can find the end of a queue it is already standing
			// in.
			if (other != unit && other.attacker == region && other.lineIndex == line) {
				last = Math.max(last, other.queueOrder);
			}
		}
		return last;
	}

	/** 列の order 番目の立つ点（入口のマスから列の向きへ半マスずつ） */
	public int[] getQueuePoint(Unit region, int line, int order, BattleUnit unit) {
		int[] d = directionOffsets[getLineInfo(region, line)[9]];
		int[] p = gridToScreen(region.tile.col, region.tile.row);
		// Step n moves (order + 2) half cells from the entry cell's centre along the queue
		// direction. Going right, order 0 is (+30, +15), one whole cell, and order 1 is (+45,
		// +22).
		return new int[] {p[0] + 30 + (d[0] - d[1]) * 15 * (order + 2), p[1] + 15 + (d[0] + d[1]) * 15 * (order + 2) / 2};
	}

	/** マス (col, row) の前の列の order 番目 {x, y, 向き（-1 は決めない）}: side の向きへ半マスずつ */
	public int[] getQueuePosition(int col, int row, int side, int order, BattleUnit unit, int group) {
		int[] d = directionOffsets[side & 3];
		int[] p = gridToScreen(col, row);
		// The same half-cell spacing as getQueuePoint, but the side is given directly. Masking
		// with 3 keeps any value in 0 to 3.
		return new int[] {p[0] + 30 + (d[0] - d[1]) * 15 * (order + 2), p[1] + 15 + (d[0] + d[1]) * 15 * (order + 2) / 2, -1};
	}

	/** 絵の組 sprite の時刻 t のコマ（4 刻みで一コマ。組のコマ数で折り返すのは描く側） */
	public int frameFor(int sprite, int t) {
		return t / 4;
	}

	/** (x, y) を下の中央にして画像を置いた範囲 {x, y, 幅, 高さ} */
	public int[] frameRect(ralrarex.android.ui.Image image, int x, int y, int frame) {
		// For example, a 40×60 image at (100, 200) gives {80, 140, 40, 60}.
		return new int[] {x - image.getWidth() / 2, y - image.getHeight(), image.getWidth(), image.getHeight()};
	}

	public void showValuePopup(int col, int row, int x, int y, int value) {
		// Each popup is {type, col, row, x, y, value, index}. drawOverlay later adds the age
		// field.
		this.popups.add(new int[] {0, col, row, x, y, value, 0});
	}

	public void showGoldPopup(int col, int row, int x, int y, int amount) {
		this.popups.add(new int[] {1, col, row, x, y, amount, 0});
	}

	public void showPopup(int col, int row, int x, int y, int index, int amount) {
		this.popups.add(new int[] {2, col, row, x, y, amount, index});
	}

	/** 客から受け取った額（source 0 会計、1 物の使用料） */
	public void recordHit(int amount, int source) {
		// Collected in status.counts, so it is saved with the shop.
		this.status.counts[source] += amount;
	}

	/** 一度きりの案内（status 7 の bit） */
	public boolean isHintShown(int id) {
		// One bit per hint in status[7], so ids 0 to 31 are usable.
		return (this.status.values[7] & (1 << id)) != 0;
	}

	public void showHint(int id) {
		this.status.values[7] |= 1 << id;
	}

	public void notifyScript(String text) {
		this.scriptNotices.add(text);
	}

	public void triggerEffect(int id) {
		this.triggeredEffects.add(Integer.valueOf(id));
	}

	public Object getWindow(int id) {
		return this.windows[id];
	}

	public void showMarker(int[] at) {
		this.marker = at;
	}

	/** 気力（stress）が訓練の値に届いた: 能力が一つ上がる */
	public void onMoraleFull(BattleUnit unit) {
		// The staff member's ability rises by exactly one, whatever the size of the overflow.
		unit.getStaff().ability++;
	}

	public void afterMoraleFull(BattleUnit unit) {
		refresh();
	}

	/** 疲れ（fatigue）が維持の値に届いた: 体力が一つ上がる */
	public void onCounterFull(BattleUnit unit) {
		unit.getStaff().vitality++;
	}

	public void afterCounterFull(BattleUnit unit) {
		refresh();
	}

	/** 一度きりの知らせ: 番号の文を出してその番号を済みにし、reward（{金額[, 集計の項目]}）があれば資金に足す。 */
	public void showNotice(int msgId, String args, int[] reward) {
		// The id is marked done even when there was no text. A reward with a single element goes
		// to statistics item 0.
		showNotice(msgId, args);
		markEventDone(msgId);
		if (reward != null) {
			addFunds(reward[0], (reward.length > 1) ? reward[1] : 0);
			refresh();
		}
	}

	/** 効果の組一つ */
	public void applyEffects(int[] effect, boolean announce, String title, Object text) {
		// The single tuple is wrapped in a one-row table and passed on with a param of 0.
		applyEffects(new int[][] {effect}, announce, title, text, 0);
	}

	/** 位置を付けた文（位置は描く側のもの。ここではメッセージとして出す） */
	public void addMessage(int channel, String text, int frames, int x, int y, int style, boolean urgent) {
		// The timing, position and style arguments are dropped, and the text is queued like any
		// plain message.
		addMessage(channel, text);
	}

	// ------------------------------------------------------------------ boot, save data and authentication

	/** 起動画面のあとに出す画面（店の床） */
	public Scene firstForm = new app.screen.BoardView();

	/** 起動で読む絵の組 */
	public SpriteSet loadingSprite, backgroundSprite, mapSprite, overlaySprite, selectSprite, stampSprite, animalSprite,
			standbySprite, subSprite, cardSprite, effectSprite, skillSprite;
	public final SpriteSet[] windowSprites = new SpriteSet[2];
	public ralrarex.android.ui.Image[] mapImages;
	public int[] mapImageIds, stampOffsets;

	/** 組み込みのリソース [組][番号]（hasData が組 1 の番号 4 をリソースの控えから読む。読めなければ null） */
	public static byte[][][] resourceData = {{}, new byte[5][]};

	/** 初めから使える技の番号 */
	public static int[] unlockedIds = {0, 1};

	/** 状態ごとの見出し */
	public static String[] captions = {""};

	public static String[] talkTexts = new String[0];
	public String[] manualTexts = new String[0];
	public int[] newsIds = new int[0];
	public String[] newsTitles = new String[0], newsBodies = new String[0];
	public app.model.Requirement[] events = new app.model.Requirement[0], listedEvents = new app.model.Requirement[0];
	public String[] charaLines = new String[0];
	public Staff[] flaggedCharas = new Staff[0];
	public app.model.ShopItem[] flaggedChips = new app.model.ShopItem[0];
	public app.model.Scenario[] contests = new app.model.Scenario[0];
	public app.model.Event[] rankings = new app.model.Event[0];

	/** 最後の認証の失敗の文 */
	private static String errorMessage = "認証に失敗しました。";

	private static java.io.File saveFile() {
		// The save sits in the app's private files directory under a fixed name.
		return new java.io.File(ralrarex.android.ui.IApplication.getInstance().getFilesDir(), "save.dat");
	}

	/** 組み込みのリソースと、アプリのファイルからセーブデータを読む。セーブがなければ（読めなければ）false。 */
	public boolean hasData() {
		// A failure to load the embedded resource only empties that slot. Reading the save goes on
		// either way.
		try {
			resourceData[1][4] = ralrarex.android.data.ResourceStore.load(1, 4);
		} catch (java.io.IOException e) {
			resourceData[1][4] = null;
		}
		try {
			// Any IOException, a missing file included, makes the method return false. Fields read
			// before the failure keep the values already read.
			java.io.InputStream in = new java.io.FileInputStream(saveFile());
			try {
				for (int i = 0; i < this.record.values.length; i++) {
					this.record.values[i] = ralrarex.android.util.StreamUtil.readInt(in);
				}
				for (int r = 0; r < this.record.flags.length; r++) {
					// Each flag row is replaced by the bytes read, so its length follows the save,
					// not the default.
					this.record.flags[r] = ralrarex.android.util.StreamUtil.readBytes(in, true);
				}
				for (int i = 0; i < this.record.unlocked.length; i++) {
					this.record.unlocked[i] = ralrarex.android.util.StreamUtil.readInt(in);
				}
				for (int i = 0; i < this.record.names.length; i++) {
					this.record.names[i] = ralrarex.android.util.StreamUtil.readString(in);
				}
				for (int i = 0; i < this.options.values.length; i++) {
					this.options.values[i] = ralrarex.android.util.StreamUtil.readInt(in);
				}
				// These bytes are kept raw until continueShop turns them into the running shop.
				this.play = StreamUtil.readBytes(in, false);
			} finally {
				in.close();
			}
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/** 新しいセーブデータにする（認証までの起動回数は 0 なので、最初の起動で認証する）。 */
	public void initData() {
		// Both volumes start at 3 of 0 to 5. Empty play bytes make continueShop start a fresh
		// shop.
		fill(this.record.values, 0);
		this.record.flags = new byte[2][0];
		fill(this.record.unlocked, 0);
		for (int i = 0; i < this.record.names.length; i++) {
			this.record.names[i] = "";
		}
		fill(this.options.values, 0);
		this.options.values[3] = 3;
		this.options.values[4] = 3;
		this.play = new byte[0];
	}

	/** セーブデータをアプリのファイルに書く。 */
	public void save() throws java.io.IOException {
		// Everything goes to a .tmp file first, and the save is replaced only after every field
		// has been written.
		java.io.File tmp = new java.io.File(saveFile().getPath() + ".tmp");
		java.io.OutputStream out = new java.io.FileOutputStream(tmp);
		try {
			for (int v : this.record.values) {
				ralrarex.android.util.StreamUtil.writeInt(out, v);
			}
			for (byte[] row : this.record.flags) {
				ralrarex.android.util.StreamUtil.writeBytes(out, row, true);
			}
			for (int v : this.record.unlocked) {
				ralrarex.android.util.StreamUtil.writeInt(out, v);
			}
			for (String name : this.record.names) {
				ralrarex.android.util.StreamUtil.writeString(out, (name == null) ? "" : name);
			}
			for (int v : this.options.values) {
				ralrarex.android.util.StreamUtil.writeInt(out, v);
			}
			// Before continueShop runs, the play bytes read at boot are written back as they were.
			// Afterwards play is null and a snapshot of the live shop is written.
			StreamUtil.writeBytes(out, (this.play != null) ? this.play : writePlay(), false);
		} finally {
			out.close();
		}
		// A failed rename is raised as an IOException.
		if (!tmp.renameTo(saveFile())) {
			throw new java.io.IOException("cannot write " + saveFile());
		}
	}

	/** セーブの遊び（記録と設定のあとの、店の続き。空なら新しい店）: hasData が読み、起動の continueShop が店にするまで持つ。null なら動いている店を書く */
	private byte[] play = new byte[0];

	/**
	 * 動いている店を書く（continueShop が同じ順に読む）: 状態の値と済んだイベント、店員と雇った店員、品物、材料、提案書、
	 * 料理（色の並び、品書きと定番。注文と人は料理を番号で持つ）、コンクールに出す品と商品開発（その品とパネル、
	 * 開発する店員、出来事、目標）、床（マスと物、物の注文）、人と席を待つ客、時刻の効果。
	 */
	private byte[] writePlay() throws java.io.IOException {
		// Every field here must keep the exact order and width that continueShop reads.
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int v : this.status.values) {
			StreamUtil.writeInt(out, v);
		}
		for (long v : this.status.funds) {
			// Each long is split into a high and a low int.
			StreamUtil.writeInt(out, (int) (v >> 32));
			StreamUtil.writeInt(out, (int) v);
		}
		for (String text : this.status.texts) {
			StreamUtil.writeString(out, (text == null) ? "" : text);
		}
		for (int v : this.status.counts) {
			StreamUtil.writeInt(out, v);
		}
		StreamUtil.writeInt(out, this.status.count);
		for (int v : this.flagValues) {
			StreamUtil.writeInt(out, v);
		}
		for (Staff staff : this.staffList) {
			staff.writeState(out);
		}
		writeIndices(out, this.hiredStaff, this.staffList);
		for (ShopItem item : this.shopItems) {
			if (item != null) {
				item.writeState(out);
			}
		}
		for (Heroine heroine : this.heroines) {
			heroine.writeState(out);
		}
		for (Proposal proposal : this.proposals) {
			proposal.writeState(out);
		}
		// dishes and palettes are rebuilt from the dish lists here, so the dish and palette
		// indices written below match the order continueShop rebuilds.
		this.dishes.clear();
		this.palettes.clear();
		for (Animation list : this.dishLists) {
			for (int i = 0; i < list.size; i++) {
				this.dishes.add(list.items[i]);
				paletteIndex(((Dish) list.items[i]).palette);
			}
		}
		writeCommands(out, this.palettes);
		for (Animation list : this.dishLists) {
			StreamUtil.writeInt(out, list.size);
			for (int i = 0; i < list.size; i++) {
				((Dish) list.items[i]).save(out);
			}
		}
		// A null dish or one not in the list is written as -1, which dishAt reads back as null.
		StreamUtil.writeInt(out, this.dishes.indexOf(this.playerDish));
		// Only the product of the development is saved. continueShop rebuilds the Development
		// around it.
		StreamUtil.writeInt(out, (this.activeCook == null) ? -1 : this.dishes.indexOf(this.activeCook.product));
		StreamUtil.writeInt(out, this.dishes.indexOf(this.selected));
		StreamUtil.writeInt(out, this.activeJobs.size);
		for (int i = 0; i < this.activeJobs.size; i++) {
			StreamUtil.writeInt(out, ((Integer) this.activeJobs.items[i]).intValue());
		}
		writeCommands(out, this.pendingEvents);
		// The five goal and panel fields always go in this fixed order.
		for (int v : new int[] {this.goalValue, this.goalMax, this.goalStage, this.goalMask, this.selectedIndex}) {
			StreamUtil.writeInt(out, v);
		}
		for (int v : this.cleared) {
			StreamUtil.writeInt(out, v);
		}
		writeCommands(out, this.ingredientSlots);
		// The map and every unit are written after the dishes, so anything they refer to by dish
		// number can be resolved when read.
		this.map.save(out);
		StreamUtil.writeInt(out, this.units.size);
		for (int i = 0; i < this.units.size; i++) {
			((BattleUnit) this.units.items[i]).save(out);
		}
		// Waiting guests are stored as indices into the units array just written.
		writeIndices(out, this.waitingUnits, this.units.items);
		StreamUtil.writeInt(out, this.timedEvents.size);
		for (int i = 0; i < this.timedEvents.size; i++) {
			((game.battle.Record) this.timedEvents.items[i]).write(out);
		}
		return out.toByteArray();
	}

	/** 並び list の物を、all の中の番号で書く */
	private static void writeIndices(java.io.OutputStream out, Animation list, Object[] all) throws java.io.IOException {
		// The index comes from Arrays.asList(...).indexOf, which uses equals, and -1 is written
		// when an entry is missing.
		StreamUtil.writeInt(out, list.size);
		for (int i = 0; i < list.size; i++) {
			StreamUtil.writeInt(out, java.util.Arrays.asList(all).indexOf(list.items[i]));
		}
	}

	/** 料理の番号（dishes の中。-1 なら null）の料理 */
	private Dish dishAt(int index) {
		// dishes must already hold the loaded dishes, so these lookups come after the dish lists
		// are read.
		return (index == -1) ? null : (Dish) this.dishes.items[index];
	}

	private static void readIndices(java.io.InputStream in, Animation list, Object[] all) throws java.io.IOException {
		// The list is cleared first, so the saved entries replace its contents. An index outside
		// all throws ArrayIndexOutOfBoundsException.
		list.clear();
		for (int n = StreamUtil.readInt(in); n > 0; n--) {
			list.add(all[StreamUtil.readInt(in)]);
		}
	}

	/**
	 * 起動で店を支度する: 新しい店を始め（startShop）、セーブに遊びがあればその続きにする（writePlay の順に読み、
	 * 物の使い手、人の物と注文、注文の客を番号から結び直す）。これからの保存は動いている店を書く。
	 */
	public void continueShop() throws java.io.IOException {
		// startShop runs even when there is a save, so tables and the base map start clean before
		// being overwritten.
		startShop();
		if (this.play.length > 0) {
			java.io.InputStream in = new java.io.ByteArrayInputStream(this.play);
			for (int i = 0; i < this.status.values.length; i++) {
				this.status.values[i] = StreamUtil.readInt(in);
			}
			for (int i = 0; i < this.status.funds.length; i++) {
				// The low word is masked so its sign bit is not extended. For example, 500000 is
				// read back from a high word of 0 and a low word of 500000.
				this.status.funds[i] = ((long) StreamUtil.readInt(in) << 32) | (StreamUtil.readInt(in) & 0xFFFFFFFFL);
			}
			for (int i = 0; i < this.status.texts.length; i++) {
				this.status.texts[i] = StreamUtil.readString(in);
			}
			for (int i = 0; i < this.status.counts.length; i++) {
				this.status.counts[i] = StreamUtil.readInt(in);
			}
			this.status.count = StreamUtil.readInt(in);
			for (int i = 0; i < this.flagValues.length; i++) {
				this.flagValues[i] = StreamUtil.readInt(in);
			}
			for (Staff staff : this.staffList) {
				staff.readState(in);
			}
			readIndices(in, this.hiredStaff, this.staffList);
			for (ShopItem item : this.shopItems) {
				if (item != null) {
					item.readState(in);
				}
			}
			for (Heroine heroine : this.heroines) {
				heroine.readState(in);
			}
			for (Proposal proposal : this.proposals) {
				proposal.readState(in);
			}
			this.palettes = readCommands(in);
			this.dishes.clear();
			for (Animation list : this.dishLists) {
				list.clear();
				for (int n = StreamUtil.readInt(in); n > 0; n--) {
					Dish dish = new Dish();
					dish.load(in);
					list.add(dish);
					this.dishes.add(dish);
				}
			}
			this.playerDish = dishAt(StreamUtil.readInt(in));
			Dish product = dishAt(StreamUtil.readInt(in));
			// The development is rebuilt only when a product was saved. Other Development state is
			// not restored.
			this.activeCook = null;
			if (product != null) {
				this.activeCook = new Development();
				this.activeCook.product = product;
			}
			this.selected = dishAt(StreamUtil.readInt(in));
			this.activeJobs.clear();
			for (int n = StreamUtil.readInt(in); n > 0; n--) {
				this.activeJobs.add(Integer.valueOf(StreamUtil.readInt(in)));
			}
			this.pendingEvents.clear();
			Animation events = readCommands(in);
			for (int i = 0; i < events.size; i++) {
				this.pendingEvents.add(events.items[i]);
			}
			this.goalValue = StreamUtil.readInt(in);
			this.goalMax = StreamUtil.readInt(in);
			this.goalStage = StreamUtil.readInt(in);
			this.goalMask = StreamUtil.readInt(in);
			this.selectedIndex = StreamUtil.readInt(in);
			for (int i = 0; i < this.cleared.length; i++) {
				this.cleared[i] = StreamUtil.readInt(in);
			}
			this.ingredientSlots.clear();
			Animation places = readCommands(in);
			for (int i = 0; i < places.size; i++) {
				this.ingredientSlots.add(places.items[i]);
			}
			// A fresh queue is put in place before the map and units load. Afterwards its entries
			// are {Order, guest index}, and the guest index points into unitLists[1] once every
			// unit exists.
			Order.eventQueue = new Animation();
			this.map = new MapGrid();
			// The base layout is read first, and the saved map state is then applied on top of it.
			this.map.readFromBytes(ralrarex.android.data.ResourceStore.load(1, 2));
			this.map.load(in);
			resetUnits(); // 新しい店の基の配置が出した人
			for (int n = StreamUtil.readInt(in); n > 0; n--) {
				BattleUnit unit = new BattleUnit();
				unit.load(in);
				this.units.add(unit);
				this.unitLists[unit.kind].add(unit);
			}
			readIndices(in, this.waitingUnits, this.units.items);
			// The map is reset before units restore their references, and the orders are relinked
			// only after both steps.
			this.map.reset();
			for (int i = 0; i < this.units.size; i++) {
				((BattleUnit) this.units.items[i]).restoreRefs();
			}
			for (int i = 0; i < Order.eventQueue.size; i++) {
				Object[] entry = (Object[]) Order.eventQueue.items[i];
				int guest = ((Integer) entry[1]).intValue();
				((Order) entry[0]).registration = (guest == -1) ? null : (BattleUnit) this.unitLists[1].items[guest];
			}
			this.timedEvents.clear();
			for (int n = StreamUtil.readInt(in); n > 0; n--) {
				game.battle.Record record = new game.battle.Record();
				record.read(in);
				this.timedEvents.add(record);
			}
		}
		// From here on save writes a snapshot of the live shop instead of the bytes loaded at
		// boot.
		this.play = null;
	}

	/**
	 * ライセンスサーバー（UrlConfig の registUrl）に問い合わせる。通れば返事（1 行目 OK、2 行目 データの版）、
	 * 断られれば IOException（文は getErrorMessage）。
	 */
	public byte[] authenticate(String user, String score) throws java.io.IOException {
		// The URLs are set up on first use, from the carrier id.
		if (ralrarex.config.UrlConfig.registUrl == null) {
			ralrarex.config.UrlConfig.initUrls(ralrarex.config.UrlConfig.carrierId);
		}
		// Set before connecting, so a network failure leaves this text in place.
		errorMessage = "認証サーバーに接続できませんでした。";
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				ralrarex.config.UrlConfig.registUrl + "&user=" + user + "&score=" + score).openConnection();
		try {
			int code = c.getResponseCode();
			java.io.InputStream in = (code == 200) ? c.getInputStream() : c.getErrorStream();
			// A missing body stream is treated as an empty reply.
			byte[] reply = (in == null) ? new byte[0] : ralrarex.android.util.IoUtil.readAll(in);
			String[] lines = StringUtil.split(new String(reply, "UTF-8"), "\n");
			// Success needs HTTP 200 and "OK" as the trimmed first line. On failure any second
			// line of the reply is added to the error text.
			if (code != 200 || lines.length == 0 || !lines[0].trim().equals("OK")) {
				errorMessage = "認証に失敗しました。" + ((lines.length > 1) ? "\n" + lines[1].trim() : "");
				throw new java.io.IOException("licence refused: " + code);
			}
			return reply;
		} finally {
			// The connection is closed on both the success and the error path.
			c.disconnect();
		}
	}

	public static String getErrorMessage() {
		return errorMessage;
	}

	/** 表を読み終えたあとの準備: 品物の絵の組（地図の絵の組から、ShopItem.maxLevel で引く）と種類ごとの在庫の表。 */
	public static void setupTables() {
		Game game = getInstance();
		StageGroup group = new StageGroup();
		// One sub-stage is made per sprite in the map sheet, holding every frame's part
		// rectangles.
		group.stages = new ralrarex.android.ui.SubStage[game.mapSprite.sprites.length];
		for (int i = 0; i < group.stages.length; i++) {
			group.stages[i] = new ralrarex.android.ui.SubStage();
			group.stages[i].rows = new int[game.mapSprite.sprites[i].getFrameCount()][][];
			for (int f = 0; f < group.stages[i].rows.length; f++) {
				group.stages[i].rows[f] = game.mapSprite.sprites[i].getRects(f);
			}
		}
		game.stageGroups = new StageGroup[] {group};
		// Sheets are bound here, after the tables, so every sprite set they rely on has been
		// loaded.
		game.bindSheets();
		// One Stock is made per shop item slot, including null slots, so stock shares the kind
		// index.
		game.shopData.items = new Stock[game.shopItems.length];
		for (int i = 0; i < game.shopItems.length; i++) {
			game.shopData.items[i] = new Stock();
		}
	}

	/**
	 * 表を並べ替えた新しい配列を返す。key 0: 番号（slot）順、1: 品物の種類（kind）を添字にした表（空きは null）、
	 * 2: イベントの段階（stage）順。同じ値は元の順。
	 */
	public static Object[] sort(Object[] table, final int key) {
		// The input is cloned, so the caller's table keeps its order. Arrays.sort on objects is
		// stable, which keeps equal keys in input order.
		Object[] sorted = table.clone();
		java.util.Arrays.sort(sorted, new java.util.Comparator<Object>() {
			public int compare(Object a, Object b) {
				// Subtracting the keys is a valid comparison as long as keys stay well inside the
				// int range, which holds for slot, kind and stage numbers.
				return sortKey(a, key) - sortKey(b, key);
			}
		});
		if (key != 1) {
			return sorted;
		}
		int size = 0;
		for (Object o : sorted) {
			// The array size is the largest kind plus 1. For example, kinds {3, 0} give length 4
			// with slots 1 and 2 left null.
			size = Math.max(size, sortKey(o, 1) + 1);
		}
		// Creating the array by reflection keeps the element type of the input, so the result can
		// be cast back to ShopItem[].
		Object[] byKind = (Object[]) java.lang.reflect.Array.newInstance(table.getClass().getComponentType(), size);
		for (Object o : sorted) {
			// If two items share a kind, the later one in sorted order wins the slot.
			byKind[sortKey(o, 1)] = o;
		}
		return byKind;
	}

	private static int sortKey(Object o, int key) {
		switch (key) {
			// Key 1 needs ShopItem entries, key 2 needs Requirement entries, and any other key
			// reads Entity.slot.
			case 1: return ((app.model.ShopItem) o).kind;
			case 2: return ((app.model.Requirement) o).stage;
			default: return ((app.model.Entity) o).slot;
		}
	}

	// ------------------------------------------------------------------ the shop floor screen and the simulation

	/**
	 * 床の画面の場面ごとのカーソルの位置（世界の画素。x と y を番号で引く）: 場面が変わるとカーソルは店の中ほど
	 * （基の配置の店の真ん中のマス (28, 30) の中央 x -30、y 885）に戻る。
	 */
	public static final int[] pixelTable = {-30, 0, 885, -30, 885, 0, 0, 0, 0, -30, 0, 0, 0, 0, 0, 0, 885};

	/** 場面を移るとき（フェードのあと）の視点（世界の画素）: 基の配置の店の真ん中 */
	public static final int[] startPosition = {-30, 885};

	public static long clamp(long v, long lo, long hi) {
		return (v < lo) ? lo : (v > hi) ? hi : v;
	}

	public static float clamp(float v, float lo, float hi) {
		return (v < lo) ? lo : (v > hi) ? hi : v;
	}

	public static int bitCount(int v) {
		return Integer.bitCount(v);
	}

	/** いちばん大きい値の番号（同じなら先のもの。空なら -1） */
	public static int indexOfMax(int[] a) {
		int best = -1;
		for (int i = 0; i < a.length; i++) {
			if (best == -1 || a[i] > a[best]) {
				best = i;
			}
		}
		return best;
	}

	public static void swap(int[] a, int i, int j) {
		int t = a[i];
		a[i] = a[j];
		a[j] = t;
	}

	public static void swap(Animation list, int i, int j) {
		Object t = list.items[i];
		list.items[i] = list.items[j];
		list.items[j] = t;
	}

	/** 長さ n の新しい配列に写す（足りない分は 0） */
	public static int[] resize(int[] a, int n) {
		int[] b = new int[n];
		System.arraycopy(a, 0, b, 0, Math.min(a.length, n));
		return b;
	}

	public static void fill(boolean[][] a, boolean v) {
		for (boolean[] row : a) {
			fill(row, v);
		}
	}

	/** 物の見た目（向き）に turn 回右に回した向き（0..3） */
	public static int facingOf(int variant, int turn) {
		// Masking with 3 wraps the sum: variant 3 turned twice gives 1.
		return (variant + turn) & 3;
	}

	/** 開発の仕事 */
	public model.Cell[] projects = new model.Cell[0];

	/** 効果 id の組のうち番号 type のもの（なければ null。呼ぶ側が中の値を書き換える） */
	public static int[] findRecord(int id, int type) {
		// resolveId always gives the single tuple {2, id}, so type 2 returns that new array and
		// any other type returns null.
		for (int[] group : getInstance().resolveId(id)) {
			if (group[0] == type) {
				return group;
			}
		}
		return null;
	}

	/** 段階 stage の index 番目の出来事（条件で動く物の組から） */
	public static app.model.Requirement lookup(int stage, int index) {
		// The two indices reach the groups built by refreshView, where stages come first.
		return (app.model.Requirement) getInstance().actorGroups[stage][index];
	}

	/** 季節の絵を読み直したあと: 床の画面の絵の組を結び直す */
	public static void reloadAssets() {
		getInstance().bindSheets();
	}

	/**
	 * 新しい店: 表の物の状態を始めに戻し、床の人を下げ、床を基の配置（ResourceStore (1, 2)、MapGrid.read の形）から作り、
	 * 店の名前（status.texts[0]）、資金と時計を始めの値にする（朝 8 時の開く前、コンクールはなし）。
	 */
	public void startShop() throws java.io.IOException {
		// Units are removed before any tables are reset, so none keeps pointing at old state.
		resetUnits();
		for (ShopItem item : this.shopItems) {
			if (item != null) {
				item.load();
			}
		}
		for (Staff staff : this.staffList) {
			staff.reset();
		}
		for (Heroine heroine : this.heroines) {
			heroine.reset();
		}
		for (app.model.Scenario contest : this.contests) {
			contest.reset();
		}
		for (Proposal proposal : this.proposals) {
			proposal.reset();
		}
		this.map = new MapGrid();
		// The map is rebuilt from the base layout resource on every new shop.
		this.map.read(ralrarex.android.data.ResourceStore.load(1, 2));
		this.status.texts[0] = "すし屋";
		this.status.funds[0] = 500000L;
		// 8 × 3600 = 28800 seconds, which is 8:00.
		this.status.values[4] = 8 * 3600;
		// -1 in [40] and [42] means no contest entered and no result waiting.
		this.status.values[40] = -1;
		this.status.values[42] = -1;
	}

	/** 状態欄（画面の幅 × 24）の絵と、それに描く Graphics */
	public ralrarex.android.ui.Image canvasImage;
	public Graphics canvasGraphics;

	/** windowSprites[1] に読み込んである季節（0..3） */
	public int area;

	/** 条件で動く物の組（[1] 毎フレーム調べるイベント、[2] 以降は一つずつ調べる店員、品物、コンクール、提案書）と、組ごとの調べた位置 */
	public app.model.Entity[][] actorGroups = {{}};
	public int[] lineProgress = new int[1];

	/** 次に [2] 以降の組を調べるまでのフレーム数 */
	public int nextEventDelay;

	/** 月、季節、年ごとの集計 [期間][項目（addExpense の種類、addRecord の番号）][0 金額、1 回数] */
	public final long[][][] statistics = new long[3][8][2];

	/** 時間帯、日、月、季節が変わったことを示す印（[2..5]。status 17..20 の時間が切れると 0） */
	public final int[] periodFlags = new int[6];

	/** 店員の来店の予定（game.Event）と、今日の客、常連、客の組 */
	public final Animation eventQueue = new Animation(), candidates = new Animation(), regulars = new Animation();
	public final Animation[] guestGroups = {new Animation(), new Animation()};

	/** 店の中の客（refreshCrowd で作り直す） */
	public final Animation crowd = new Animation();

	/** 手の空くのを待つ仕事（空になるまで開発の完了を待たせる） */
	public final Animation queue = new Animation();

	/** 目標の場所が見つかるのを待つ人（BattleUnit） */
	public final Animation spawnQueue = new Animation();

	/** 時刻に起きる効果（Record: slot 時、value 残りフレーム、group 主語、index 効果の番号、label、values、state） */
	public final Animation timedEvents = new Animation();

	/** 報酬と一緒に出すメッセージ（{int[] 報酬, Integer 種類, String 文}）と、画面に出ている途中のメッセージ */
	public final Animation pendingMessages = new Animation();

	/** 商品開発（開発していなければ activeCook は null）: 開発する品 */
	public static final class Development {
		public Dish product;

		public Dish getProduct() {
			return this.product;
		}
	}

	public Development activeCook;

	/**
	 * 開発室（種類 27）が動き出すと、雇った最初の店員が部屋に入って（beginAction、状態 3。閉店しても帰らない）品書きの
	 * 最初の料理を開発する（品書きが空なら開発しない）: その品はパネルに出て（selected、材料の位置を ingredientSlots に）、
	 * コンクールに出す品（playerDish）になる。
	 */
	public void startDevelopment(Unit room) {
		// Returns without changes while a development runs or while no staff is hired.
		if (this.activeCook != null || this.hiredStaff.size == 0) {
			return;
		}
		// The first menu list is used, or the second when the first is empty.
		Animation menu = (this.dishLists[0].size > 0) ? this.dishLists[0] : this.dishLists[1];
		if (menu.size == 0) {
			return;
		}
		Staff cook = (Staff) this.hiredStaff.items[0];
		// If the first hired staff member is not on the floor, one is spawned for them.
		BattleUnit unit = findUnitForStaff(cook.slot);
		if (unit == null) {
			unit = spawnUnit(0, cook.slot);
		}
		unit.station = unit.mainTarget = room;
		unit.beginAction(room);
		this.activeCook = new Development();
		// The same dish becomes the product, the selected dish and the contest entry.
		this.activeCook.product = this.selected = this.playerDish = (Dish) menu.items[0];
		this.activeJobs.add(Integer.valueOf(cook.slot));
		this.goalMax = 400;
		// 店員の調理の腕の点を、四つの味の点へ二度ずつ、目標までに等しく間をあけて入れる（BattleUnit の命令 48）
		for (int i = 0; i < 8; i++) {
			// This makes eight events, tastes 0, 1, 2, 3, 0, 1, 2, 3. Each carries the cook's
			// skill level 1 and a delay of 400 / 8 = 50.
			this.pendingEvents.add(new int[] {i % 4, cook.skillLevels[1], this.goalMax / 8});
		}
		this.ingredientSlots.clear();
		for (int a = 0; a < this.selected.ingredientIds.length; a++) {
			for (int b = 0; b < this.selected.ingredientIds[a].length; b++) {
				if (this.selected.ingredientIds[a][b] != -1) {
					// Only filled ingredient positions, where the id is not -1, are listed, in
					// [a][b] order.
					this.ingredientSlots.add(new int[] {a, b});
				}
			}
		}
		// The panel starts on the first listed ingredient.
		this.selectedIndex = 0;
	}

	/** 開発している店員（staffList の番号、Integer） */
	public final Animation activeJobs = new Animation();

	/** 開発中に起こす出来事（{イベント, 引数, 残りフレーム}） */
	public final Animation pendingEvents = new Animation();

	/** 開発の進み具合と目標、段階（0..2）、残りの条件の bit、片付けていない項目 */
	public int goalValue, goalMax, goalStage, goalMask;
	public final int[] cleared = new int[4];

	/** 品書きの料理の点の、いちばん低い値と、低い方 7 割の平均 */
	public int lowestScore, lowerAverage;

	/** このフレームで選んだもの（毎フレーム -1 / null に戻す） */
	public int pickedId = -1, pickedRow = -1, pickedSlot = -1;
	public Animation pickedList;

	/** 開発パネル: 開発中の料理、選んでいる材料の位置の並び（int[2]）と番号、点の足し引きの表示 */
	public Dish playerDish, selected;
	public final Animation ingredientSlots = new Animation();
	public int selectedIndex;
	public int pendingWidth, pendingHeight;
	public final int[] sparkTimers = new int[4], dropTimers = new int[4], dropCounters = new int[4];
	public final int[][] barStates = new int[2][4];

	/** 画面の窓（番号ごと）: open で開き、refresh で描き直しを済ませる */
	public static final class Panel extends ralrarex.android.gui.Actor {
		/**
		 * open also sets dirty, so an opened panel is drawn again on the next frame.
		 */
		public boolean opened;

		public void open() {
			this.opened = true;
			this.dirty = true;
		}
	}

	public static final class Panels {
		public final Panel[] panels = new Panel[16];

		Panels() {
			// Sixteen panels are made up front, so panel lookups never return null.
			for (int i = 0; i < this.panels.length; i++) {
				this.panels[i] = new Panel();
			}
		}
	}

	public final Panels uiPanels = new Panels();

	/** 効果の表示の残りフレーム（startEffect で始め、updateUnits で減る） */
	private final int[] effectTimers = new int[16];

	/** 積んだ場面の要求（isScene が受け取る。-1 はなし） */
	private int pendingScene = -1;

	/** 店の場面（setPhase。7 は撤去の演出中） */
	public int phase;

	/** 遊びの速さ（1..3） */
	public int speed = 1;

	/** 時（0..23） */
	public int hour() {
		// For example, 28800 gives 8.
		return getClockTime() / 3600;
	}

	/** 店の時刻の秒（currentTime() の 3600 倍: 一日の秒の 3 倍） */
	public int getTotalSeconds() {
		// The clock seconds are multiplied by 3, so noon (43200) gives 129600.
		return getClockTime() * 3;
	}

	/** (日, 一日の秒) の時刻を getClockTime と同じ単位で（一日の秒） */
	public static int dayIndex(int step, int seconds) {
		// The step argument plays no part in the result.
		return seconds;
	}

	/** 一日の秒 time に店が開いている時間か（店の時刻 11 から 69 まで） */
	public boolean isOpenAt(int time) {
		// Open covers steps 11 to 68, that is 13200 to 82799 seconds.
		return time / 1200 >= 11 && time / 1200 < 69;
	}

	/** 閉める時刻になったか */
	public boolean isClosingTime() {
		return currentTime() >= 69;
	}

	/** 状態欄の表示: 0 開店中（季節の絵）、2 閉まっている（閉店の絵） */
	public int getDisplayType() {
		// Only 0 and 2 are returned. Any state other than open shows the closed picture.
		return isOpen() ? 0 : 2;
	}

	/** 客の気分: 品書きの料理の点の平均（lowerAverage） */
	public int customerMood() {
		return this.lowerAverage;
	}

	/** 店のランク: 雇っている店員の評価の合計 */
	public int getRank() {
		int rank = 0;
		for (int i = 0; i < this.hiredStaff.size; i++) {
			// The sum runs over the hired staff only.
			rank += ((Staff) this.hiredStaff.items[i]).rating;
		}
		return rank;
	}

	/** 変わると画面に差を出す合計（資金） */
	public int getTotal() {
		// Funds are a long, so values outside the int range wrap in this cast.
		return (int) this.status.funds[0];
	}

	/** 効果の番号 → 効果の組（イベント id を始める） */
	public int[][] resolveId(int id) {
		// Each call builds a new one-row table that starts event id.
		return new int[][] {{2, id}};
	}

	public void runEvent(int id) {
		runEvent(id, null, null);
	}

	public void runEvent(int id, Object extra) {
		runEvent(id, null, extra);
	}

	/** 報酬の付いたメッセージを積む（一つずつ、前のが出終わってから報酬と一緒に出る） */
	public void enqueueReward(int[] reward, int kind, String text) {
		// Nothing is shown here. The entry waits in messageQueue with its reward.
		this.messageQueue.add(new Object[] {reward, Integer.valueOf(kind), text});
	}

	/** 報酬（link）の付いた文を積む。文がなければ報酬だけを黙って渡す。 */
	public void addMessage(int[] link, int kind, String text) {
		// A null text is stored as "", so the entry still carries its reward.
		enqueueReward(link, kind, (text == null) ? "" : text);
	}

	/** 表示の時間と位置を付けた文（ここではメッセージとして出す） */
	public void addMessage(int kind, String text, int frames, int y) {
		addMessage(kind, text);
	}

	public void addMessage(int kind, String text, int frames, int x, int y, int style) {
		addMessage(kind, text);
	}

	/**
	 * 報酬を渡す: {0, 金額, 項目} 資金、{9, 提案書, 数} 提案書（持つ数 score に足し、使えるようにする）、{25, 枚数} すしコイン（status.counts[2]）、
	 * {35, 金額, 項目, ...} 資金（組ごと）。ほかの番号（16 開発の知らせなど）は渡す物がない。
	 */
	public void applyReward(int[] reward, boolean silent, Object title, Object text) {
		// A null reward is ignored and does not trigger a refresh.
		if (reward == null) {
			return;
		}
		switch (reward[0]) {
			case 0:
				addFunds(reward[1], reward[2]);
				break;
			case 9:
				// The proposal is notified only while its state is 0. Otherwise only the count
				// grows.
				this.proposals[reward[1]].score += reward[2];
				if (this.proposals[reward[1]].state == 0) {
					this.proposals[reward[1]].notifyProposal(!silent);
				}
				break;
			case 25:
				this.status.counts[2] += reward[1];
				break;
			case 35:
				// Pairs are read from index 1. {35, 100, 2, 50, 3} adds 100 under item 2 and 50
				// under item 3, and an odd trailing element is skipped.
				for (int i = 1; i + 1 < reward.length; i += 2) {
					addFunds(reward[i], reward[i + 1]);
				}
				break;
			default:
				break;
		}
		refresh();
	}

	/** 資金に amount を足し、月、季節、年の集計の項目 kind に記録する */
	private void addFunds(long amount, int kind) {
		// The amount goes into column 0 of item kind in all three periods at once, so kind must be
		// 0 to 7.
		this.status.funds[0] += amount;
		for (long[][] period : this.statistics) {
			period[kind][0] += amount;
		}
	}

	/** 支払い（項目 kind） */
	public void addExpense(int amount, int kind) {
		// The amount is recorded as negative under its item.
		addFunds(-amount, kind);
		refresh();
	}

	/** 出来事 code（6 建築、7 撤去）を数える */
	public void addRecord(int code) {
		// Column 1 counts occurrences, and every period is counted.
		for (long[][] period : this.statistics) {
			period[code][1]++;
		}
	}

	/** 機能 id を開く（セーブの記録） */
	public void unlock(int id) {
		this.record.unlocked[id] = 1;
	}

	/** コンクールの結果: 順位（0 優勝）を status 42 に置き、次の画面で賞を渡す。-99 は出場者なしで終わる。 */
	public void finishBattle(int rank) {
		// -99 also clears the entered contest. Any other rank is stored for the next screen.
		if (rank == -99) {
			this.status.values[40] = -1;
		} else {
			this.status.values[42] = rank;
		}
	}

	/** 場面 id を出す要求を積む */
	public void enqueueScene(int id) {
		// A later request replaces an earlier one that was not yet taken.
		this.pendingScene = id;
	}

	/** 場面 id の要求が積んであれば受け取る */
	public boolean isScene(int id) {
		// A match is consumed, so only one caller sees it.
		if (this.pendingScene != id) {
			return false;
		}
		this.pendingScene = -1;
		return true;
	}

	public void setPhase(int phase) {
		this.phase = phase;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	/** 雇える店員が残っているか */
	public boolean hasRoom() {
		// This holds while fewer staff are hired than exist in staffList.
		return this.hiredStaff.size < this.staffList.length;
	}

	/** パネルの点が料理へ動いているあいだ（dropTimers）は開発を終えない */
	public boolean isLocked() {
		// true while any of the four drop timers is nonzero.
		for (int timer : this.dropTimers) {
			if (timer != 0) {
				return true;
			}
		}
		return false;
	}

	/** 商品開発をやめる（パネルを閉じ、開発していた店員を部屋から離す） */
	public void resetJobs() {
		// Each cook on the floor stops aiming at the room. Cooks that are not found are skipped.
		for (int i = 0; i < this.activeJobs.size; i++) {
			BattleUnit cook = findUnitForStaff(((Integer) this.activeJobs.items[i]).intValue());
			if (cook != null) {
				cook.mainTarget = null;
			}
		}
		// playerDish and goalMax are left as they are, so a finished dish can still be entered in
		// a contest.
		this.activeCook = null;
		this.selected = null;
		this.activeJobs.clear();
		this.pendingEvents.clear();
		this.goalValue = 0;
		this.goalStage = 0;
		this.goalMask = 0;
		fill(this.cleared, 0);
	}

	/** 手の要る仕事の数: 作られるのを待つ料理と特別な注文 */
	public int busyCount() {
		return this.pending.size + this.registrations.size;
	}

	/** 常連の枠: 客の席の数 */
	public int regularSlots() {
		return getVisitorLimit();
	}

	/** 待つ席がいっぱいか */
	public boolean isCrowded() {
		// Requires at least one waiting guest, so with no waiting seats and no one waiting this is
		// false.
		return getWaitingCount() > 0 && getWaitingCount() >= getWaitingLimit();
	}

	/** 店の中の客を数え直す */
	public void refreshCrowd() {
		this.crowd.clear();
		// crowd becomes a copy of the current guest list, in the same order.
		for (int i = 0; i < this.unitLists[1].size; i++) {
			this.crowd.add(this.unitLists[1].items[i]);
		}
	}

	/** 効果 id を（続けて）出す */
	public void startEffect(int id) {
		// Each effect lasts 40 frames. Calling again restarts the count instead of stacking.
		this.effectTimers[id] = 40;
	}

	public boolean isEffectActive(int id) {
		return this.effectTimers[id] > 0;
	}

	/** フレームの終わり: 効果の表示の時間を進める */
	public void updateUnits() {
		for (int i = 0; i < this.effectTimers.length; i++) {
			if (this.effectTimers[i] > 0) {
				// Timers stop at 0 and never go negative.
				this.effectTimers[i]--;
			}
		}
	}

	/** 表示に使う値を計算し直す（now が偽なら次の refresh まで待つ） */
	public void refresh(boolean now) {
		// With now false, nothing happens here.
		if (now) {
			refresh();
		}
	}

	/** 効果 kind を世界の (x, y) に、速さ (vx, vy) と下向きの加速 ay で始める */
	public void spawnEffect(int x, int y, int kind, float vx, float vy, float ay) {
		// The effect is appended through the shared painter, so it is drawn above the effects
		// already running.
		effect.Effect e = app.render.Graphics.painter.addEffect(kind, x, y, -1, null);
		e.velocityX = vx;
		e.velocityY = vy;
		e.accelerationY = ay;
	}

	/** 床の見え方を、いま前にある画面（床の画面なら）から取る */
	public void updateCamera() {
		// If the current scene is not a Camera, the previous camera is kept.
		if (GameLoop.getInstance().currentScene() instanceof Camera) {
			this.camera = (Camera) GameLoop.getInstance().currentScene();
		}
	}

	/** 世界の画素 → 画面の画素（床の見え方の拡大率とずれ。状態欄の 24 画素の下から） */
	public int[] toScreen(int x, int y) {
		// The zoom is a percentage, and the top 24 pixels are not scaled. With zoom 200, x = 10
		// and offset 5, the screen x is 30, and world y = 24 with offset 0 stays at 24.
		return new int[] {(x + this.camera.getOffsetX()) * this.camera.getZoom() / 100,
				(y + this.camera.getOffsetY() - 24) * this.camera.getZoom() / 100 + 24};
	}

	/** 番号の効果音を鳴らす（sounds.ids にない番号は鳴らない） */
	public void playSound(int id) {
		// Ids outside 0 to 31 are ignored and play no sound.
		if (id >= 0 && id < this.sounds.ids.length) {
			ralrarex.android.ui.SoundManager.getInstance().play(this.sounds.ids[id]);
		}
	}

	/** フレームの終わり: 人が起こした効果を始め、台本への知らせを捨てる */
	public void flush() {
		for (int i = 0; i < this.triggeredEffects.size; i++) {
			// Triggered effects start at the end of the frame, after every unit has acted.
			startEffect(((Integer) this.triggeredEffects.items[i]).intValue());
		}
		this.triggeredEffects.clear();
		this.scriptNotices.clear();
	}

	/** 物 unit の段階: その物のレーンの輪の長さ 20 ごとに一つ（輪の中になければ 0） */
	public int calcStage(Unit unit) {
		// The first loop containing the lane is used: a loop of 45 pieces gives stage 2.
		for (int i = 0; this.map.sections != null && i < this.map.sections.length; i++) {
			for (game.battle.Placement piece : this.map.sections[i]) {
				if (piece == unit.cargo) {
					return this.map.sections[i].length / 20;
				}
			}
		}
		return 0;
	}

	/** 床の人をみな下げる */
	public void resetUnits() {
		while (this.units.size > 0) {
			// Removing from the end shrinks the list without shifting the remaining units.
			removeUnit((BattleUnit) this.units.items[this.units.size - 1]);
		}
		this.spawnQueue.clear();
		this.crowd.clear();
	}

	/** 床の画面の進み具合を捨てる */
	public void resetState() {
		// The queues are cleared and the development is stopped.
		this.eventQueue.clear();
		this.timedEvents.clear();
		this.messageQueue.clear();
		this.pendingMessages.clear();
		this.queue.clear();
		this.pendingScene = -1;
		fill(this.effectTimers, 0);
		resetJobs();
	}

	/**
	 * 読み込んだ後の画面の支度: 条件で動く物の組を作る。イベントは段階（stage）ごとの組（[0] は自分では動かない、
	 * [1] は毎フレーム調べる）、そのあとに店員、品物、コンクール、提案書の組。
	 */
	public void refreshView() {
		// At least two stage groups always exist, so [0] and [1] are valid. For example, a highest
		// stage of 4 gives 5 groups plus 4 more: [5] staff, [6] stages, [7] contests, [8]
		// proposals.
		int stages = 2;
		for (app.model.Requirement event : this.events) {
			stages = Math.max(stages, event.stage + 1);
		}
		this.actorGroups = new app.model.Entity[stages + 4][];
		for (int s = 0; s < stages; s++) {
			Animation group = new Animation();
			for (app.model.Requirement event : this.events) {
				if (event.stage == s) {
					group.add(event);
				}
			}
			this.actorGroups[s] = new app.model.Entity[group.size];
			System.arraycopy(group.items, 0, this.actorGroups[s], 0, group.size);
		}
		this.actorGroups[stages] = this.staffList;
		this.actorGroups[stages + 1] = this.stages;
		this.actorGroups[stages + 2] = this.contests;
		this.actorGroups[stages + 3] = this.proposals;
		// Progress is reset to 0 for every group, since the groups may have moved.
		this.lineProgress = new int[this.actorGroups.length];
		refresh();
	}

	// ------------------------------------------------------------------ drawing for the screens (sprites, labels, numbers)

	/**
	 * 床の画面が描く絵の組。bindSheets が起動で読んだ組（ResourceStore.load(1, n)）に結ぶ:
	 * sprites 11（人と床の上の物と画面の部品）、iconAtlas 5（アイコンと数字）、uiSheet 6（コンクールの画面）、
	 * cursorIcons[0] 9（カーソルの上のアイコン）、symbols 10（字の組。drawLabel と drawNumber の書体）、
	 * floors 12（床と工事の床）、sheets[0] 14（品物の絵）、objectSheet 15、iconSheet は icons と同じ 1（人の上の印と料理のアイコン）。
	 */
	public SpriteSet iconAtlas, iconSheet, objectSheet, uiSheet, symbols, floors;
	public final SpriteSet[] cursorIcons = new SpriteSet[1], sheets = new SpriteSet[1];

	/** 起動で読んだ絵の組を、床の画面が使う名前に結ぶ（表を読み終えたとき）。 */
	public void bindSheets() {
		// Several names point at the same sheet. rideSprites shares floors and imageSet shares
		// sprites.
		this.sprites = this.animalSprite;
		this.iconAtlas = this.standbySprite;
		this.uiSheet = this.windowSprites[0];
		this.cursorIcons[0] = this.selectSprite;
		this.symbols = this.subSprite;
		this.floors = this.backgroundSprite;
		this.sheets[0] = this.mapSprite;
		this.objectSheet = this.overlaySprite;
		this.iconSheet = this.icons;
		this.rideSprites = this.floors;
		this.imageSet = this.sprites;
	}

	/** 描く物の列（層 0..3。一つが {種類, 持ち主, 奥行き, 絵, コマ, x, y, 予備, 部品, 明るさ}）と、描き終えた印 */
	private final Animation[] drawQueues = {new Animation(), new Animation(), new Animation(), new Animation()};
	private boolean queuesDrawn;

	/** 新しいフレームの描く物を積み始める（前のフレームの列を描き終えていれば空にする。同じフレームで何度呼んでもよい）。 */
	public static void prepareFrame() {
		Game game = getInstance();
		// Queues are cleared only after a draw, so sprites queued earlier in the same frame are
		// kept.
		if (game.queuesDrawn) {
			for (Animation queue : game.drawQueues) {
				queue.clear();
			}
			game.queuesDrawn = false;
		}
	}

	/**
	 * 層 layer に描く物を一つ積む。kind は描き方（drawLayer）、key はその持ち主、depth は奥行き（小さいものから描く）、
	 * sprite と frame は絵とコマ、(x, y) は画面の位置、part は部品（-1 はすべて。種類 2 は 始め << 16 | 終わり）、
	 * brightness は明るさ（255 がふつう）。
	 */
	public void queueSprite(int layer, int kind, int key, int depth, int sprite, int frame, int x, int y, int extra, int part,
			int brightness) {
		// The entry layout {kind, key, depth, sprite, frame, x, y, extra, part, brightness} is
		// what flushDraws, drawLayer and drawEntry index.
		this.drawQueues[layer].add(new int[] {kind, key, depth, sprite, frame, x, y, extra, part, brightness});
	}

	/**
	 * 人を積み終えた: 列を奥行きの順に並べ、層 0 から画面 viewport {x, y, 幅, 高さ} の外の物を除く。
	 * (xOff, yOff) は物を置いたときの世界から画面へのずれで、物の位置はもうそれを含んでいる。
	 */
	public void flushDraws(int xOff, int yOff, int[] viewport) {
		Animation queue = this.drawQueues[0];
		// Only layer 0 is culled. Entries without a rectangle are always kept, and width and
		// height grow by 1 so edge-touching entries stay.
		for (int i = queue.size - 1; i >= 0; i--) {
			int[] r = entryRect((int[]) queue.items[i]);
			if (r != null && !ralrarex.android.geom.Geometry.intersects(viewport[0], viewport[1], viewport[2], viewport[3],
					r[0], r[1], r[2] + 1, r[3] + 1)) {
				queue.removeAt(i);
			}
		}
		for (int layer = 0; layer < this.drawQueues.length; layer++) {
			flushLayer(layer);
		}
	}

	/** 層 layer を奥行きの順に並べる（同じ奥行きは積んだ順）。 */
	public void flushLayer(int layer) {
		Animation queue = this.drawQueues[layer];
		// Sorting only the first size items leaves spare capacity alone. The object sort is
		// stable, so equal depths keep queue order.
		java.util.Arrays.sort(queue.items, 0, queue.size, new java.util.Comparator<Object>() {
			public int compare(Object a, Object b) {
				return Integer.compare(((int[]) a)[2], ((int[]) b)[2]);
			}
		});
		// Sorting counts as a draw, so the next prepareFrame clears these queues.
		this.queuesDrawn = true;
	}

	/** 層 layer の物のうち、種類 k のビット（1 << k）が mask にあるものを並びの順に描く（ClipStack の範囲の外は飛ばす）。 */
	public void drawLayer(Graphics g, int layer, int mask) {
		Animation queue = this.drawQueues[layer];
		for (int i = 0; i < queue.size; i++) {
			int[] e = (int[]) queue.items[i];
			// For example, an entry of kind 5 is drawn only when the mask has 1 << 5.
			if ((mask >>> e[0] & 1) == 0) {
				continue;
			}
			int[] r = entryRect(e);
			// The clip test uses the same rectangle widened by 1 as the culling.
			if (r != null && !ralrarex.android.ui.ClipStack.isVisible(r[0], r[1], r[2] + 1, r[3] + 1)) {
				continue;
			}
			// Each entry's brightness is set first, and full brightness is restored after the
			// whole layer.
			g.setBlend(0, e[9], 0);
			drawEntry(g, e);
		}
		g.setBlend(0, 255, 0);
		this.queuesDrawn = true;
	}

	/** 種類ごとの絵の組: 1 人、0 と 3 と 12 と 16 床の上の物と印（sprites）、4 床、5 品物、6 物、11 運ばれる人（sprites の 55） */
	private SpriteSet sheetOf(int kind) {
		switch (kind) {
			case 4: return this.floors;
			case 5: return this.sheets[0];
			case 6: return this.objectSheet;
			default: return this.sprites;
		}
	}

	/** 描く物の画面の範囲 {x, y, 幅, 高さ}（絵の組で描く種類だけ。ほかは null） */
	private int[] entryRect(int[] e) {
		switch (e[0]) {
			case 0: case 1: case 3: case 4: case 5: case 6: case 12: case 16:
				// Kinds 0, 1, 3, 4, 5, 6, 12 and 16 have a rectangle taken from their sprite. Kind
				// 2 splits its sprite number, and every other kind gets no rectangle.
				return frameRect(sheetOf(e[0]).sprites[e[3]], e[5], e[6], e[4]);
			case 2:
				return frameRect(this.sheets[e[3] / 1000].sprites[e[3] % 1000], e[5], e[6], e[4]);
			default:
				return null;
		}
	}

	/**
	 * 描く物を一つ描く。2 品物の絵の部品の並び（sheets[絵 / 1000] の 絵 % 1000）、7 レーンの皿（持ち主 行 * 10000 + 列 * 100 + 番）、
	 * 8 マス（持ち主 行 * 100 + 列）の品物の絵のコマ（位置は最初の部品の位置）、9 人（持ち主は units の番号）の持つ皿、
	 * 11 運ばれる人（運ぶ数がコマ）、12 印と数（持ち主）、13 14 17 人の上の印（iconSheet の 52）、15 人の頼んだ料理。ほかは sheetOf の組。
	 */
	private void drawEntry(Graphics g, int[] e) {
		int x = e[5];
		int y = e[6];
		switch (e[0]) {
			case 2: {
				SpriteSet set = this.sheets[e[3] / 1000];
				Sprite s = set.sprites[e[3] % 1000];
				// The parts range is packed into e[8]: 3 << 16 | 7 draws parts 3 to 6 (the end is
				// exclusive).
				SpriteSet.drawParts(g, set.images, s.getRects(e[4] % s.getFrameCount()), e[8] >> 16, e[8] & 0xFFFF, x, y);
				break;
			}
			case 7: {
				// The owner is decoded as row, column and dish number: 120503 gives row 12, column
				// 5, dish 3.
				Unit region = this.map.tiles[e[1] / 10000][e[1] / 100 % 100].getRegion();
				Order walker = (Order) region.cargo.cursor.items[e[1] % 100];
				if (walker.dish != null) {
					drawDish(g, x, y, walker.dish, false);
				}
				break;
			}
			case 8: {
				// 1205 gives row 12 and column 5. A cell with a building draws the building's
				// sprite, otherwise its tile item's.
				game.battle.Square square = this.map.tiles[e[1] / 100][e[1] % 100];
				ShopItem item = (square.getRegion() != null) ? square.getRegion().type : square.getTile();
				SpriteSet set = this.sheets[item.maxLevel / 1000];
				Sprite s = set.sprites[item.maxLevel % 1000];
				int[][] parts = s.getRects(e[4] % s.getFrameCount());
				// The first part's offset is subtracted, so that part lands exactly at (x, y).
				SpriteSet.drawParts(g, set.images, parts, 0, parts.length, x - parts[0][6], y - parts[0][7]);
				break;
			}
			case 9: {
				Order held = ((BattleUnit) this.units.items[e[1]]).target;
				if (held != null && held.dish != null) {
					drawDish(g, x, y, held.dish, false);
				}
				break;
			}
			case 11: {
				BattleUnit carried = (BattleUnit) this.units.items[e[1]];
				// The frame follows the number of carried actions, capped at the last frame of
				// sprite 55.
				this.sprites.draw(g, x, y, 55, Math.min(carried.actionHistory.size, this.sprites.sprites[55].getFrameCount() - 1));
				break;
			}
			case 12:
				this.sprites.draw(g, x, y, e[3], e[4]);
				drawNumber(g, 26, e[1], x, y, 0, 2);
				break;
			case 13: case 14: case 17:
				// Kind 13 draws frame 0, kind 14 frame 1 and kind 17 frame 2 of icon 52.
				this.iconSheet.draw(g, x, y, 52, (e[0] == 17) ? 2 : e[0] - 13);
				break;
			case 15: {
				Dish ordered = ((BattleUnit) this.units.items[e[1]]).orderedDish;
				if (ordered != null) {
					drawDish(g, x, y, ordered, false);
				}
				break;
			}
			default: {
				SpriteSet set = sheetOf(e[0]);
				// For kinds 3 to 6 a part number of 0 or more draws only that one part. Any other
				// case draws the whole frame.
				if (e[8] >= 0 && e[0] >= 3 && e[0] <= 6) {
					Sprite s = set.sprites[e[3]];
					SpriteSet.drawParts(g, set.images, s.getRects(e[4] % s.getFrameCount()), e[8], e[8] + 1, x, y);
				} else {
					set.draw(g, x, y, e[3], e[4]);
				}
				break;
			}
		}
	}

	/** 絵 sprite のコマ frame を (x, y) に置いたときの範囲 {x, y, 幅, 高さ} */
	public int[] frameRect(Sprite sprite, int x, int y, int frame) {
		// The frame wraps by the frame count, so any frame number can be passed.
		int[] r = SpriteSet.bounds(sprite.getRects(frame % sprite.getFrameCount()));
		r[0] += x;
		r[1] += y;
		return r;
	}

	/** 絵の組 sprites の絵 sprite のコマ frame を、範囲の左上を (x, y) にして幅 w、高さ h に伸ばして描く（-1 はそのまま）。 */
	public static void drawFrame(Graphics g, int x, int y, Sprite sprite, int frame, int w, int h) {
		Image[] images = getInstance().sprites.images;
		int[][] parts = sprite.getRects(frame % sprite.getFrameCount());
		int[] r = SpriteSet.bounds(parts);
		// The scale maps the sprite's bounds onto the requested size: bounds 40 wide with w = 80
		// give sx = 2. A negative size or empty bounds keep scale 1.
		float sx = (w < 0 || r[2] == 0) ? 1f : (float) w / r[2];
		float sy = (h < 0 || r[3] == 0) ? 1f : (float) h / r[3];
		for (int[] p : parts) {
			// Parts with a negative p[1], or with a missing or out-of-range image, are skipped.
			if (p[1] >= 0 && p[0] < images.length && images[p[0]] != null) {
				g.drawImage(images[p[0]], x + (p[6] - r[0]) * sx, y + (p[7] - r[1]) * sy, p[4] * sx, p[5] * sy, p[2], p[3], p[4], p[5]);
			}
		}
	}

	/** 画像 image の縦一列（x が column）を、(x, y) から幅 w、高さ h（-1 は画像の高さ）に伸ばして描く。 */
	public static void drawBar(Graphics g, int x, int y, Image image, int column, int w, int h) {
		// The 1-pixel column is stretched to width w.
		g.drawImage(image, x, y, w, (h < 0) ? image.getHeight() : h, column, 0, 1, image.getHeight());
	}

	/** 絵 sprite（画像は images）のコマ frame を (x, y) に、左から value / max の幅だけ描く。 */
	public void drawBar(Graphics g, int x, int y, Sprite sprite, Image[] images, int frame, int value, int max) {
		int[][] parts = sprite.getRects(frame % sprite.getFrameCount());
		int[] r = SpriteSet.bounds(parts);
		// The clip grows with the clamped value: bounds 100 wide, value 30, max 60 show 50 pixels.
		g.clipRect(x + r[0], y + r[1], r[2] * Math.max(0, Math.min(value, max)) / max, r[3]);
		SpriteSet.drawParts(g, images, parts, 0, parts.length, x, y);
		// The clip is restored so later drawing is not cut.
		g.restoreClip();
	}

	/** 画面の幅 screenW に並べる幅: 少なくとも minW */
	public static int fitToScreen(int screenW, int minW) {
		return Math.max(screenW, minW);
	}

	/** 品物の種類 kind の床の上の絵（sprites の 88 番から種類の順） */
	public static int sheetIndexFor(int kind) {
		return 88 + kind;
	}

	/** 画面の下の段（品物の名前や値段）を描く Graphics: 前に残ったクリップと重ね方を戻した g */
	public Graphics beginLayer(Graphics g) {
		// Clip, blend and tint are all reset, so settings left by earlier layers do not carry
		// over.
		g.resetClip();
		g.setBlend(0, 255, 0);
		g.setTint(0, 255, 0);
		return g;
	}

	/** 段の上に重ねる物（メッセージ、差の表示）を描く Graphics。bottom は吹き出しのいちばん下（これより下は段のもの）。 */
	public Graphics beginOverlay(Graphics g, int bottom) {
		g.resetClip();
		return g;
	}

	/**
	 * 字の組 font（symbols の絵。コマ 0..9 が数字、10 が ":"）で prefix、数 value、suffix を続けて (x, y) に描く。
	 * spacing は字の間、anchor は 2 横中央、4 右、64 下端（ほかは左上）。組にない字は描かない。
	 */
	public void drawLabel(Graphics g, int font, String prefix, long value, String suffix, int x, int y, int spacing, int anchor) {
		// The value is written out in decimal between prefix and suffix, and the whole string is
		// drawn in one call.
		this.symbols.drawText(g, x, y, font, prefix + value + suffix, spacing, anchor);
	}

	/** 左上を (x, y) にした drawLabel */
	public void drawLabel(Graphics g, int font, String prefix, long value, String suffix, int x, int y, int spacing) {
		drawLabel(g, font, prefix, value, suffix, x, y, spacing, 0);
	}

	/** 数だけの drawLabel */
	public void drawNumber(Graphics g, int font, long value, int x, int y, int spacing, int anchor) {
		drawLabel(g, font, "", value, "", x, y, spacing, anchor);
	}

	/** 左上を (x, y) にした drawNumber */
	public void drawPlainNumber(Graphics g, int font, long value, int x, int y) {
		drawNumber(g, font, value, x, y, 0, 0);
	}

	/** 料理の皿（drawDish と同じく stampSprite の種類 category の、色違い variant のコマ）。extra は皿の絵のコマに足す。 */
	public void drawDish(Graphics g, int x, int y, int category, int variant, boolean large, int extra) {
		// The category wraps by the number of sprites, and extra shifts the variant frame.
		this.stampSprite.draw(g, x, y, category % this.stampSprite.sprites.length, variant + extra);
	}

	/** 置く前の品物: drawShopItem に、そこで働く店員 staff（null はなし。手に dish）のコマ frame / 4 を重ねる。 */
	public void drawShopItem(Graphics g, ShopItem item, int x, int y, boolean selected, int dir, boolean placed, Staff staff,
			Dish dish, int frame) {
		drawShopItem(g, item, x, y, selected, dir, placed);
		if (staff != null) {
			// The character stands 30 right and 15 down, the middle of the item's cell, and moves
			// at a quarter of the frame rate.
			drawCharacter(g, x + 30, y + 15, 0, frame / 4, staff.slot, 0, -1, 0, dish);
		}
	}

	/** 料理の印（小さい皿） */
	public void drawDishBadge(Graphics g, int x, int y, int category, int variant, boolean shown) {
		drawDish(g, x, y, category, variant, false, 0);
	}

	/** 効果 effect（effectSprite の絵）のコマ frame を (x, y) に描く。 */
	public void drawEffect(Graphics g, int x, int y, int effect, int frame) {
		this.effectSprite.draw(g, x, y, effect, frame);
	}

	/**
	 * 材料 ingredient（表の番号 slot）のアイコン（iconSheet の 9、コマ slot）を左上 (x, y) に、その右に品質 quality を描く。
	 * highlighted なら明るい地の上に、dim なら暗く描く。
	 */
	public void drawIngredient(Graphics g, int x, int y, app.model.Entity ingredient, int quality, boolean dim, boolean highlighted) {
		if (highlighted) {
			g.setColor(250, 250, 240);
			// The backdrop is 18 pixels square, a 1-pixel border around the 16-pixel icon.
			g.fillRect(x - 1, y - 1, 18, 18);
		}
		// Dimmed icons use blend 128, and the blend is reset before the number is drawn.
		g.setBlend(0, dim ? 128 : 255, 0);
		this.iconSheet.draw(g, x, y, 9, ingredient.slot);
		g.setBlend(0, 255, 0);
		drawNumber(g, 26, quality, x + 20, y + 4, 0, 0);
	}

	/** 吹き出し: 横の中央を x、下を y にした、中の幅 width の枠 */
	public void drawBubble(Graphics g, int x, int y, int width) {
		g.setColor(34, 78, 87);
		// The dark box is one pixel wider on every side than the light fill drawn over it, forming
		// a border.
		g.fillRect(x - width / 2 - 5, y - 21, width + 10, 21);
		g.setColor(250, 250, 240);
		g.fillRect(x - width / 2 - 4, y - 20, width + 8, 19);
	}

	/** 横の棒: (x, y) から幅 width に、value / max を塗る（max 0 は空） */
	public void drawGauge(Graphics g, int x, int y, int width, int value, int max) {
		g.setColor(34, 78, 87);
		g.fillRect(x, y, width, 5);
		g.setColor(60, 160, 255);
		// For example, width 42, value 20 and max 40 fill (42 − 2) × 20 / 40 = 20 pixels inside
		// the 1-pixel frame.
		g.fillRect(x + 1, y + 1, (max <= 0) ? 0 : (width - 2) * Math.max(0, Math.min(value, max)) / max, 3);
	}

	/** start から end までを count 等分した index 番目の枠の {左, 右}（右は次の枠と gap あける） */
	public int[] findSlotRect(int start, int end, int gap, int index, int count) {
		// For example, start 0, end 100, gap 4, index 1, count 4 give {25, 46}.
		int left = start + (end - start) * index / count;
		return new int[] {left, start + (end - start) * (index + 1) / count - gap};
	}

	/** 人の上の数（popups）を、世界の座標から (dx, dy) を引いた位置に描く。一つ 30 フレーム出して、少しずつ上げてから除く。 */
	public void drawOverlay(Graphics g, int dx, int dy) {
		// Ages advance once per call, so a popup lasts 30 calls and rises by age / 3, at most 9
		// pixels.
		for (int i = 0; i < this.popups.size; i++) {
			int[] p = (int[]) this.popups.items[i];
			if (p.length == 7) {
				// 出してからのフレーム数を [7] に足した写しに置き換える
				int[] aged = new int[8];
				// The 7-element popup is widened with a zero age, and the list keeps the new
				// array.
				System.arraycopy(p, 0, aged, 0, 7);
				this.popups.items[i] = aged;
				p = aged;
			}
			if (p[7] >= 30) {
				// Stepping i back makes the next pass read the popup that moved into slot i.
				this.popups.removeAt(i--);
				continue;
			}
			int x = p[3] - dx;
			int y = p[4] - dy - p[7] / 3;
			if (p[0] == 1) {
				this.iconAtlas.draw(g, x - 10, y, 79, 1);
			} else if (p[0] == 2) {
				this.iconSheet.draw(g, x - 10, y, 9, p[6]);
			}
			// Gold uses font 25 and the other types 26. The anchor 2 | 64 centres the number and
			// sets its bottom at y.
			drawNumber(g, (p[0] == 1) ? 25 : 26, p[5], x, y, 0, 2 | 64);
			p[7]++;
		}
	}

	/** 出し終えたメッセージ（{String 文, int[] {下げてからのフレーム数}}、古い順。drawMessageLog が出す） */
	private final Animation messageLog = new Animation();

	/** メッセージの一行の高さ */
	private static final int MESSAGE_LINE = 16;

	/**
	 * 出ているメッセージ（pendingMessages。{Integer 種類, String 文}）を、下を bottom にして古いものから上に積んで描く。
	 * 幅は width（-1 は画面の幅から 8 引いたもの）。一つは 40 + 字の数 × 2 フレーム出て、messageLog に移る。
	 */
	public void drawMessages(Graphics g, int bottom, int width) {
		// A 2-element message first gets an age counter. It lives 40 + 2 × length calls, so a
		// 10-character text lasts 60.
		for (int i = 0; i < this.pendingMessages.size; i++) {
			Object[] m = (Object[]) this.pendingMessages.items[i];
			if (m.length == 2) {
				m = new Object[] {m[0], m[1], new int[1]};
				this.pendingMessages.items[i] = m;
			}
			if (++((int[]) m[2])[0] > 40 + String.valueOf(m[1]).length() * 2) {
				this.pendingMessages.removeAt(i--);
				this.messageLog.add(new Object[] {String.valueOf(m[1]), new int[1]});
				// Only the three newest finished messages are kept. The oldest is dropped first.
				if (this.messageLog.size > 3) {
					this.messageLog.removeAt(0);
				}
			}
		}
		int w = (width < 0) ? app.screen.Units.width() - 8 : width;
		// The block ends at bottom, so the oldest message is at the top and the newest at the
		// bottom.
		int y = bottom - MESSAGE_LINE * this.pendingMessages.size;
		for (int i = 0; i < this.pendingMessages.size; i++) {
			g.setColor(34, 78, 87);
			g.fillRect(4, y, w, MESSAGE_LINE - 1);
			drawMarkup(g, String.valueOf(((Object[]) this.pendingMessages.items[i])[1]), 6, y + 2, w - 4, 0xF0F0E0);
			y += MESSAGE_LINE;
		}
	}

	/**
	 * 出し終えたメッセージ（3 つまで）を、出ているメッセージの上に 100 フレーム薄く出す（shown が偽なら数えるだけ）。
	 * 幅は drawMessages と同じ。
	 */
	public void drawMessageLog(Graphics g, int bottom, boolean shown, int width) {
		for (int i = 0; i < this.messageLog.size; i++) {
			// Log entries age even when not shown, so hidden entries still expire after 100 calls.
			if (++((int[]) ((Object[]) this.messageLog.items[i])[1])[0] > 100) {
				this.messageLog.removeAt(i--);
			}
		}
		int w = (width < 0) ? app.screen.Units.width() - 8 : width;
		// The log sits directly above the pending messages, so both stacks end at bottom.
		int y = bottom - MESSAGE_LINE * (this.pendingMessages.size + this.messageLog.size);
		for (int i = 0; shown && i < this.messageLog.size; i++) {
			// The background is drawn translucent, and the text after it at full blend.
			g.setBlend(1, 160, 95);
			g.setColor(34, 78, 87);
			g.fillRect(4, y, w, MESSAGE_LINE - 1);
			g.setBlend(0, 255, 0);
			drawMarkup(g, (String) ((Object[]) this.messageLog.items[i])[0], 6, y + 2, w - 4, 0xC0C0B0);
			y += MESSAGE_LINE;
		}
	}

	/** 変わった値の吹き出しを、下に出ているメッセージの上まで上げる高さ */
	public int bubbleOffset() {
		// The height is 16 pixels for each pending and each logged message.
		return MESSAGE_LINE * (this.pendingMessages.size + this.messageLog.size);
	}

	/** 色の印（<co=…>）の付いた一行を、左上を (x, y)、幅 w、地の色 color で描く。 */
	private static void drawMarkup(Graphics g, String text, int x, int y, int w, int color) {
		ralrarex.android.ui.MessageWindow line = new ralrarex.android.ui.MessageWindow();
		line.setColor(color);
		line.setSize(w, MESSAGE_LINE);
		// Newlines become spaces, so the text stays on one 16-pixel line.
		line.setText(text.replace('\n', ' '));
		// The window is advanced until complete, so the whole line appears at once instead of
		// being typed out.
		while (!line.isComplete()) {
			line.update();
		}
		line.draw(g, x, y);
	}

	/**
	 * コンクールに応募する（応募の要求 58 を決めたとき）。開いているコンクールがなく、応募できて（status 39 が 0）、出す品（開発した品）があれば、
	 * 開いている（unlocked）最初のコンクールに: status 40 にその番号、38 に大会までの月（翌月の 9 時から審査）。
	 */
	public void enterContest() {
		app.model.Scenario contest = openContest();
		// Every condition must hold. An entry already made, status 39 not 0, no dish or no open
		// contest leave the state unchanged.
		if (this.status.values[40] != -1 || this.status.values[39] != 0 || this.playerDish == null || contest == null) {
			return;
		}
		// The contest is chosen from the first unlocked one, by slot.
		this.status.values[40] = contest.slot;
		this.status.values[38] = 1;
	}

	/** 開いている（unlocked）最初のコンクール（なければ null） */
	public app.model.Scenario openContest() {
		// Contests are checked in array order, so the earliest unlocked one is returned.
		for (app.model.Scenario contest : this.contests) {
			if (contest.unlocked) {
				return contest;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ ranking

	/** ランキングを開いたときの窓（[0] 見出し、[2] 文） */
	public static String[] labelKeys = {"ハイスコア", "", "左右のキーでページを切り替えます。"};

	/** 記録した人の名前の既定（ページごと。これと同じなら札を出さない） */
	public static String[] defaultNames = {"", ""};

	/** 読んでいる記録（record.values の番号: 1 最高クリアポイント、2 15 年目までの最高資金） */
	private static int rankSlot = 1;

	/** 記録を読み始める（クリアポイントの記録から）。 */
	public static void selectBestScore() {
		rankSlot = 1;
	}

	public static long getBestScore() {
		return getInstance().record.values[rankSlot];
	}

	/** 年で区切った記録（15 年目までの資金）に移る。 */
	public static void selectYear() {
		rankSlot = 2;
	}

	public static long getYearScore() {
		return getInstance().record.values[rankSlot];
	}

	/** キーが押されているか */
	public static boolean isHeld(int key) {
		// Reads the held state, so it stays true on every frame the key is down.
		return (ralrarex.android.ui.Input.getInstance().getState() & key) != 0;
	}

	/** アイコン icon（icons の絵）の時刻 t のコマを描く。 */
	public static void drawIcon(Graphics g, int x, int y, int icon, int t) {
		// The icon advances one frame every four ticks.
		getInstance().icons.draw(g, x, y, icon, t / 4);
	}

	/**
	 * 人 charId（staffList の番号。-1 は描かない）の札の絵（cardSprite の charId 番）のコマ frame を、(x, y) を下の中央にして描く。
	 * 姿 pose、表情 face、手の皿 dish は床の人の絵のもので、札にはない。
	 */
	public void drawCharacter(Graphics g, int x, int y, int pose, int frame, int charId, int a, int b, int face, Dish dish) {
		// Nothing is drawn for a negative id or when no cards are loaded. The id wraps by the card
		// count.
		if (charId >= 0 && this.cardSprite != null && this.cardSprite.sprites.length > 0) {
			this.cardSprite.draw(g, x, y, charId % this.cardSprite.sprites.length, frame);
		}
	}

	/**
	 * 効果音（sounds.ids[番号]、アセット res/se/番号.ogg。なければ無音）を読み、セーブの音量（options [3] BGM、[4] 効果音。
	 * 0..5、0 は消音）を音のチャンネル 0、1 に渡す。
	 */
	public void loadSounds() throws java.io.IOException {
		ralrarex.android.ui.SoundManager sound = ralrarex.android.ui.SoundManager.getInstance();
		for (int i = 0; i < this.sounds.ids.length; i++) {
			// Every slot from 0 to 31 is loaded from its numbered asset.
			this.sounds.ids[i] = sound.load("res/se/" + i + ".ogg");
		}
		for (int channel = 0; channel < 2; channel++) {
			// Levels 0 to 5 are scaled by 51 to 0 to 255: level 3 gives 153, and level 0 also
			// mutes the channel.
			sound.setVolume(channel, this.options.values[3 + channel] * 51);
			sound.setMuted(channel, this.options.values[3 + channel] == 0);
		}
		// The new settings take effect only after apply.
		sound.apply();
	}

	/** 床の見え方（床の画面が持つ）: 拡大率（百分率）と、世界の座標を画面に移すずれ */
	public interface Camera {
		/**
		 * The zoom is a percentage: 100 draws at scale 1.
		 */
		int getZoom();
		int getOffsetX();
		int getOffsetY();
	}

	public Camera camera;

	/** 光る効果（effect.Effect。ButtonPainter.addEffect が入れ、終わると除く） */
	public final Animation effects = new Animation();

	/** 人の画像 image（imageSet の、frameRect と同じく (x, y) を下の中央にして）を描く。 */
	public void drawUnit(Graphics g, int x, int y, int image, int frame, BattleUnit unit) {
		// The image is placed so (x, y) is its bottom centre.
		int[] r = frameRect(this.imageSet.images[image], x, y, frame);
		g.drawImage(this.imageSet.images[image], r[0], r[1]);
	}

	/** 料理の皿（stampSprite の種類 categoryId 番の、色違い variant のコマ）を描く。 */
	public void drawDish(Graphics g, int x, int y, Dish dish, boolean large) {
		// The category wraps by the number of plate sprites, and the variant picks the frame.
		this.stampSprite.draw(g, x, y, dish.categoryId % this.stampSprite.sprites.length, dish.variant);
	}

	/** 品物（地図の絵の組の maxLevel % 1000 番の、向き dir の段のコマ）を描く。 */
	public void drawShopItem(Graphics g, ShopItem item, int x, int y, boolean selected, int dir, boolean placed) {
		// The frame is chosen from the facing through levelOf.
		this.mapSprite.draw(g, x, y, item.maxLevel % 1000, item.levelOf(dir));
	}

	/**
	 * 15 年目の終わり: 資金を記録（record.values[2]、15 年目までの最高資金）と比べ、上回れば店の名前（ランキングが札の下に出す
	 * record.names[1]）とともに残し、ランキングの場面（3）を積む。
	 */
	public void recordEnding() {
		// Only strictly higher funds replace the record. The cast keeps the low 32 bits of the
		// funds.
		if (this.status.funds[0] > this.record.values[2]) {
			this.record.values[2] = (int) this.status.funds[0];
			this.record.names[1] = this.status.texts[0];
		}
		// The ranking scene is queued whether or not the record changed.
		enqueueScene(3);
	}
}
