package core;

import java.util.Random;

import app.model.Companion;
import app.model.Heroine;
import app.model.Proposal;
import app.model.Recipe;
import app.model.Staff;
import app.model.Stage;
import app.screen.GameLoop;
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

	// ------------------------------------------------------------------ the units (people on the floor)

	// ------------------------------------------------------------------ boot, save data and authentication

	/** 起動画面のあとに出す画面 */
	public Scene firstForm = app.screen.CookingScreen.create("開店準備中");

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
	public app.model.ShopItem[] shopItems = new app.model.ShopItem[0], flaggedChips = new app.model.ShopItem[0];
	public app.model.Scenario[] contests = new app.model.Scenario[0];
	public app.model.Event[] rankings = new app.model.Event[0];

	/** 最後の認証の失敗の文 */
	private static String errorMessage = "認証に失敗しました。";

	private static java.io.File saveFile() {
		return new java.io.File(ralrarex.android.ui.IApplication.getInstance().getFilesDir(), "save.dat");
	}

	/** 組み込みのリソースと、アプリのファイルからセーブデータを読む。セーブがなければ（読めなければ）false。 */
	public boolean hasData() {
		try {
			resourceData[1][4] = ralrarex.android.data.ResourceStore.load(1, 4);
		} catch (java.io.IOException e) {
			resourceData[1][4] = null;
		}
		try {
			java.io.InputStream in = new java.io.FileInputStream(saveFile());
			try {
				for (int i = 0; i < this.record.values.length; i++) {
					this.record.values[i] = ralrarex.android.util.StreamUtil.readInt(in);
				}
				for (int r = 0; r < this.record.flags.length; r++) {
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
			} finally {
				in.close();
			}
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/** 新しいセーブデータにする（認証までの起動回数は 30）。 */
	public void initData() {
		fill(this.record.values, 0);
		this.record.values[5] = 30;
		this.record.flags = new byte[2][0];
		fill(this.record.unlocked, 0);
		for (int i = 0; i < this.record.names.length; i++) {
			this.record.names[i] = "";
		}
		fill(this.options.values, 0);
		this.options.values[3] = 3;
		this.options.values[4] = 3;
	}

	/** セーブデータをアプリのファイルに書く。 */
	public void save() throws java.io.IOException {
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
		} finally {
			out.close();
		}
		if (!tmp.renameTo(saveFile())) {
			throw new java.io.IOException("cannot write " + saveFile());
		}
	}

	/**
	 * ライセンスサーバー（UrlConfig の registUrl）に問い合わせる。通れば返事（1 行目 OK、2 行目 データの版）、
	 * 断られれば IOException（文は getErrorMessage）。
	 */
	public byte[] authenticate(String user, String score) throws java.io.IOException {
		if (ralrarex.config.UrlConfig.registUrl == null) {
			ralrarex.config.UrlConfig.initUrls(ralrarex.config.UrlConfig.carrierId);
		}
		errorMessage = "認証サーバーに接続できませんでした。";
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				ralrarex.config.UrlConfig.registUrl + "&user=" + user + "&score=" + score).openConnection();
		try {
			int code = c.getResponseCode();
			java.io.InputStream in = (code == 200) ? c.getInputStream() : c.getErrorStream();
			byte[] reply = (in == null) ? new byte[0] : ralrarex.android.util.IoUtil.readAll(in);
			String[] lines = StringUtil.split(new String(reply, "UTF-8"), "\n");
			if (code != 200 || lines.length == 0 || !lines[0].trim().equals("OK")) {
				errorMessage = "認証に失敗しました。" + ((lines.length > 1) ? "\n" + lines[1].trim() : "");
				throw new java.io.IOException("licence refused: " + code);
			}
			return reply;
		} finally {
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
		group.stages = new ralrarex.android.ui.SubStage[game.mapSprite.sprites.length];
		for (int i = 0; i < group.stages.length; i++) {
			group.stages[i] = new ralrarex.android.ui.SubStage();
			group.stages[i].rows = new int[game.mapSprite.sprites[i].getFrameCount()][][];
			for (int f = 0; f < group.stages[i].rows.length; f++) {
				group.stages[i].rows[f] = game.mapSprite.sprites[i].getRects(f);
			}
		}
		game.stageGroups = new StageGroup[] {group};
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
		Object[] sorted = table.clone();
		java.util.Arrays.sort(sorted, new java.util.Comparator<Object>() {
			public int compare(Object a, Object b) {
				return sortKey(a, key) - sortKey(b, key);
			}
		});
		if (key != 1) {
			return sorted;
		}
		int size = 0;
		for (Object o : sorted) {
			size = Math.max(size, sortKey(o, 1) + 1);
		}
		Object[] byKind = (Object[]) java.lang.reflect.Array.newInstance(table.getClass().getComponentType(), size);
		for (Object o : sorted) {
			byKind[sortKey(o, 1)] = o;
		}
		return byKind;
	}

	private static int sortKey(Object o, int key) {
		switch (key) {
			case 1: return ((app.model.ShopItem) o).kind;
			case 2: return ((app.model.Requirement) o).stage;
			default: return ((app.model.Entity) o).slot;
		}
	}

	// ------------------------------------------------------------------ the shop floor screen and the simulation
}
