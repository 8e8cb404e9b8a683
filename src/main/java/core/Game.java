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
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.StageGroup;
import ralrarex.android.util.Animation;
import ralrarex.android.util.StringUtil;

/**
 * ゲームの状態とデータ表をまとめて持つ唯一のクラス。
 *
 * 条件の組（checkConditions）は {番号, 引数...} の並びで、すべてが成り立てば真:
 * 0 イベント a 済み、1 イベント a 未了、2 資金 a 以上、3 年 a 以上。ほかの番号（30 の文章の目印など）は成り立つ。
 * 効果の組（applyEffects）: 0 イベント a を済みにする、1 資金に a を足す、2 イベント a を始める、
 * 30 渡された文章をメッセージに出す。
 */
public final class Game {

	/** 整数の並び（値、状態、記録）の入れ物 */
	public static final class Store {
		public final int[] values;
		/** [0] 資金 */
		public final long[] funds = new long[4];
		/** [0] 店の名前 */
		public final String[] texts = new String[4];
		public final int[] counts = new int[8];
		public int count;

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
		public final int[] unlocked = new int[32];
		/** ランキングの名前（ページごと） */
		public final String[] names = new String[2];
	}

	/** 画面に出した値（変わったときだけ描き直すため）。-1 は未表示 */
	public static final class Cache {
		public int shownSales = -1;
		public int shownCost = -1;
		public int shownProfit = -1;
		public long shownFunds = -1L;
		public int shownPrice = -1;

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
		public Stock[] items = new Stock[0];
	}

	private static Game instance;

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
	public final Animation palettes = new Animation();

	/** アイコン（images[1] は矢印） */
	public SpriteSet icons;

	private Game() {
	}

	public static Game getInstance() {
		if (instance == null) {
			instance = new Game();
		}
		return instance;
	}

	// ------------------------------------------------------------------ parsing

	/** "1,2,3" → {1, 2, 3}。"" は要素数 0。 */
	public static int[] parseInts(String s) {
		String[] parts = StringUtil.split(s, ",");
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = Integer.parseInt(parts[i].trim());
		}
		return result;
	}

	/** "1,2&3,4" → {{1, 2}, {3, 4}} */
	public static int[][] parseIntTable(String s) {
		String[] rows = StringUtil.split(s, "&");
		int[][] result = new int[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			result[i] = parseInts(rows[i]);
		}
		return result;
	}

	/** "1,2&3|4" → {{{1, 2}, {3}}, {{4}}} */
	public static int[][][] parseIntTables(String s) {
		String[] tables = StringUtil.split(s, "|");
		int[][][] result = new int[tables.length][][];
		for (int i = 0; i < tables.length; i++) {
			result[i] = parseIntTable(tables[i]);
		}
		return result;
	}

	/** 文の欄: "\n" と書かれたところを改行にする。 */
	public static String parseText(String s) {
		return StringUtil.replace(s, "\\n", "\n");
	}

	// ------------------------------------------------------------------ numbers and arrays

	public static void setSeed(long seed) {
		random.setSeed(seed);
	}

	/** 0 以上 n 未満（n が 0 以下なら 0） */
	public static int random(int n) {
		return (n <= 0) ? 0 : random.nextInt(n);
	}

	public static int max(int a, int b) {
		return Math.max(a, b);
	}

	public static int min(int a, int b) {
		return Math.min(a, b);
	}

	public static int clamp(int v, int lo, int hi) {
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

	public static int indexOf(int[] a, int v) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == v) {
				return i;
			}
		}
		return -1;
	}

	public static int[] copyIds(int[] a) {
		return a.clone();
	}

	public static int[][] copyMatrix(int[][] a) {
		int[][] b = new int[a.length][];
		for (int i = 0; i < a.length; i++) {
			b[i] = a[i].clone();
		}
		return b;
	}

	public static int[][][] copyCube(int[][][] a) {
		int[][][] b = new int[a.length][][];
		for (int i = 0; i < a.length; i++) {
			b[i] = copyMatrix(a[i]);
		}
		return b;
	}

	/** Integer の並び → int[] */
	public static int[] toIntArray(Animation list) {
		int[] result = new int[list.size];
		for (int i = 0; i < list.size; i++) {
			result[i] = ((Integer) list.items[i]).intValue();
		}
		return result;
	}

	/** 月（0..11）→ 季節（0..3） */
	public static int toIndex(int month) {
		return month / 3;
	}

	/** 格子のずれ (x, y) を turn 回、右に 90 度回す: (x, y) → (-y, x) */
	public int[] rotate(int x, int y, int turn) {
		for (int i = 0; i < (turn & 3); i++) {
			int t = x;
			x = -y;
			y = t;
		}
		return new int[] {x, y};
	}

	/** 料理の色の番号（なければ足す） */
	public int paletteIndex(int[] palette) {
		int i = this.palettes.indexOf(palette);
		if (i < 0) {
			this.palettes.add(palette);
			i = this.palettes.size - 1;
		}
		return i;
	}

	// ------------------------------------------------------------------ events and messages

	public boolean checkConditions(int[][] groups) {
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
		for (int[] e : effects) {
			int a = (e.length > 1) ? e[1] : 0;
			switch (e[0]) {
				case 0: markEventDone(a); break;
				case 1: this.status.funds[0] += a; break;
				case 2: runEvent(a, title, text); break;
				case 30:
					if (announce && text != null) {
						addMessage(0, String.valueOf(text));
					}
					break;
				default: break;
			}
		}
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
		markEventDone(id);
		if (id < this.eventMessages.length && this.eventMessages[id] != null && this.eventMessages[id].length() > 0) {
			addMessage(0, StringUtil.format(this.eventMessages[id], (args == null) ? "" : args));
		}
	}

	public void addMessage(int channel, String text) {
		this.messageQueue.add(new Object[] {Integer.valueOf(channel), text});
	}

	/** 表示に使う値を計算し直す。 */
	public void refresh() {
		this.cache.clear();
	}

	/** フレームごとの処理。 */
	public void update() {
	}

	// ------------------------------------------------------------------ drawing

	public static boolean isFocused(Scene scene) {
		return scene == GameLoop.getInstance().currentScene();
	}

	/** 240×240 の中央に、高さ 16 の見出しの付いた窓を描く。 */
	public void drawWindow(Graphics g, int w, int h, int vpos, String title) {
		int left = 120 - w / 2;
		int top = 120 - h / 2 + vpos;
		g.setColor(0x202060);
		g.fillRect(left, top, w, h);
		g.setColor(0x4040A0);
		g.fillRect(left, top, w, 16);
		g.setColor(0xFFFFFF);
		g.drawRect(left, top, w, h);
		g.drawString(title, left + 4, top + 2);
	}

	public void drawInnerFrame(Graphics g, int left, int top, int right, int bottom) {
		g.setColor(0xA0A0E0);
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

	/** レーンの部品ごとの皿の位置（20 か所、マスの箱の左上からの画素）: 手前の辺 → 中央 → 先の辺 */
	public static final int[][][] shapeOffsets = new int[neighborOffsets.length][20][2];

	static {
		for (int k = 0; k < shapeOffsets.length; k++) {
			int[] n = neighborOffsets[k];
			int[] from = {30 + 15 * (n[2] - n[3]), 15 + 15 * (n[2] + n[3]) / 2};
			int[] to = {30 + 15 * (n[4] - n[5]), 15 + 15 * (n[4] + n[5]) / 2};
			for (int i = 0; i < 10; i++) {
				shapeOffsets[k][i][0] = from[0] + (30 - from[0]) * i / 10;
				shapeOffsets[k][i][1] = from[1] + (15 - from[1]) * i / 10;
				shapeOffsets[k][i + 10][0] = 30 + (to[0] - 30) * i / 10;
				shapeOffsets[k][i + 10][1] = 15 + (to[1] - 15) * i / 10;
			}
		}
	}

	/** マス (col, row) の 60×30 の菱形を囲む箱の左上の x（MapGrid.pixelToGrid の逆） */
	public static int screenX(int col, int row) {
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
		this.status.values[5] = px + 30;
		this.status.values[6] = py + 15;
	}

	/** 二つの範囲 {x, y, 幅, 高さ} を囲む範囲（a は null でもよい） */
	public short[] mergeBounds(short[] a, short[] b) {
		if (a == null) {
			return b;
		}
		int left = Math.min(a[0], b[0]);
		int top = Math.min(a[1], b[1]);
		int right = Math.max(a[0] + a[2], b[0] + b[2]);
		int bottom = Math.max(a[1] + a[3], b[1] + b[3]);
		return new short[] {(short) left, (short) top, (short) (right - left), (short) (bottom - top)};
	}

	/** Unit の並び → Unit[] */
	public static Unit[] toArray(Animation list) {
		Unit[] result = new Unit[list.size];
		System.arraycopy(list.items, 0, result, 0, list.size);
		return result;
	}

	public static int sum(int[] a) {
		int n = 0;
		for (int v : a) {
			n += v;
		}
		return n;
	}

	/** 床の引き表（unitsWithFlag の答え）を捨てる。 */
	public static void resetCache() {
		if (instance != null && instance.map != null) {
			instance.map.clearCache();
		}
	}

	/** 置いた物の種類を覚える（一度置いた種類は開いたままになる）。 */
	public static void noteItemType(ShopItem item) {
		item.unlockForKind(item.kind);
	}

	/** 月（0 が 1 月）→ 季節の向き: 0 春（3..5 月）、1 夏、2 秋、3 冬（12..2 月） */
	public static int seasonalDirection(int month) {
		return (month + 10) % 12 / 3;
	}

	/** 一日の秒（43200 が正午） */
	public int getClockTime() {
		return this.status.values[4];
	}

	/** 一日の秒 → 0 昼（9..17 時）、1 朝夕（5..9 時、17..20 時）、2 夜 */
	public static int phaseOf(int seconds) {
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
		return currentId == -1 || newId >= currentId;
	}

	/** 番号の文（タブ区切りの args で <0>... を埋める）をメッセージに出す。 */
	public void showNotice(int msgId, String args) {
		if (msgId < this.eventMessages.length && this.eventMessages[msgId] != null && this.eventMessages[msgId].length() > 0) {
			addMessage(0, StringUtil.format(this.eventMessages[msgId], (args == null) ? "" : args));
		}
	}

	/** 倉庫の上限: 床にある倉庫（種類 62）の容量の合計 */
	public int getStorageLimit() {
		int limit = 0;
		for (int i = 0; this.map != null && i < this.map.byType[62].size; i++) {
			limit += ((Unit) this.map.byType[62].items[i]).type.useSlots[0];
		}
		return limit;
	}

	public int dishIndex(Dish dish) {
		return this.dishes.indexOf(dish);
	}

	/** 人を一人出す（kind 0 店員、1 客。staffId は Staff.slot）。 */
	public BattleUnit spawnUnit(int kind, int staffId) {
		BattleUnit unit = new BattleUnit();
		unit.kind = kind;
		for (int i = 0; i < this.staffList.length; i++) {
			if (this.staffList[i].slot == staffId) {
				unit.level = i;
			}
		}
		this.units.add(unit);
		this.unitLists[kind].add(unit);
		return unit;
	}

	public void removeUnit(BattleUnit unit) {
		this.units.remove(unit);
		for (Animation list : this.unitLists) {
			list.remove(unit);
		}
	}

	/** その店員（Staff.slot）の人。いなければ null */
	public BattleUnit findUnitForStaff(int staffId) {
		for (int i = 0; i < this.units.size; i++) {
			BattleUnit unit = (BattleUnit) this.units.items[i];
			Staff staff = unit.getStaff();
			if (staff != null && staff.slot == staffId) {
				return unit;
			}
		}
		return null;
	}


	// ------------------------------------------------------------------ the units (people on the floor)

	// ------------------------------------------------------------------ boot, save data and authentication

	// ------------------------------------------------------------------ the shop floor screen and the simulation
}
