/*
 * Models a dish built from two rows of ingredient ids. create derives its stats, levels, grade,
 * points and tier from the shared Game data, and load and save stream the same fields in one fixed
 * order. Raw stat totals are spent on per-stat levels whose cost depends on the category, with
 * stats 0 and 1 counted as basic. levelIndex, levelPrice and costAt turn the level counts into a
 * grade and a price. buildName joins the main ingredient with one random other ingredient and
 * numbers the result until no dish in the shared lists uses it. The static data field is shared by
 * all instances and is filled on first construction.
 */
package game.battle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.model.Companion;
import app.model.Heroine;
import app.model.Recipe;
import app.model.Staff;
import core.Game;
import ralrarex.android.util.Animation;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Dish {
	/**
	 * Display labels for the four stats, indexed like totals and progress; labelChars holds a
	 * one-character form of each.
	 */
	public static final String[] labels = new String[]{"旨味", "食感", "香り", "彩り"};
	public static final String[] labelChars = new String[]{"旨", "食", "香", "彩"};
	/**
	 * Bounds read by levelIndex, which maps a count to the index of the last step not above it.
	 */
	protected static final int[] levelSteps = {0, 2, 6, 10, 15, 20, 25, 30, 35};
	/**
	 * Point bounds shared by updateTier and progressPercent; each step of 30 points is one tier.
	 */
	protected static final int[] thresholds = {0, 30, 60, 90, 120, 150, 180, 210, 240};
	/**
	 * Shared game data, filled by the first init and then read by every instance and by static
	 * create.
	 */
	protected static Game data;
	private static int[][] matrix = new int[2][8];
	private static int[] scratchInts = new int[2];
	public int code;
	public String name;
	public int categoryId;
	/**
	 * Two rows of heroine ids, with row 0 starting with the main ingredient and -1 marking an
	 * empty slot; qualities, percents and scaledStats are parallel arrays of the same shape.
	 */
	public int[][] ingredientIds;
	public int grade;
	public int[] totals;
	/**
	 * Eight values, read by getDetail as four rows of two and by levelFor as rate levels; init
	 * fills them with 2.
	 */
	public int[] extras;
	public boolean[] flags;
	public boolean locked;
	public int bonus;
	public int[][] qualities;
	public int[][] percents;
	public int[][][] scaledStats;
	public int variant;
	/**
	 * Current level of each of the four stats, starting at 1 and capped at 30 by create's spending
	 * loop.
	 */
	public int[] progress;
	/**
	 * Levels gained on basic stats (0 and 1) and on the other stats; both counts start at 1, and
	 * secondaryCount drives grade and price.
	 */
	public int primaryCount;
	public int secondaryCount;
	public int points;
	public int tier;
	public int reserved;
	/** Wait before the dish goes onto a lane; waiting customers cut it short. */
	public int cooldown;
	public int[] palette;

	public Dish() {
		this.init();
	}

	public Dish(Dish dish) {
		this.init();
		this.copyFrom(dish);
	}

	/**
	 * Returns the index of the last step not above scoreValue. For example, 7 gives 3 because 10
	 * is the first step above it; 35 or more gives 8, and a negative value gives -1.
	 */
	public static int levelIndex(int scoreValue) {
		int i;
		for (i = 0; i < levelSteps.length; i++) {
			if (scoreValue < levelSteps[i]) {
				return i - 1;
			}
		}
		return levelSteps.length - 1;
	}

	// Points needed for the next level of a stat; the dish category weights basic and other stats differently.
	private static int computeValue(int slot, int stat, int level) {
		// From level 30 on no further level exists, so -1 is returned. Otherwise the base is level
		// + 10 + level / 2, so level 4 gives 16; category 2 makes that 32 for basic stats and 12
		// for the others, category 0 does the reverse, and other categories keep 16.
		if (level >= 30) {
			return -1;
		} else {
			int n = level + 10 + level / 2;
			if (slot == 2) {
				if (isBasic(stat)) {
					n = n * 200 / 100;
				} else {
					n = n * 75 / 100;
				}
			}
			if (slot == 0) {
				if (isBasic(stat)) {
					n = n * 75 / 100;
				} else {
					n = n * 200 / 100;
				}
			}
			if (slot == 1) {
				if (!isBasic(stat)) {
					n = n * 100 / 100;
				}
			}
			if (slot == 3) {
				if (!isBasic(stat)) {
					n = n * 100 / 100;
				}
			}
			if (slot == 4) {
				if (!isBasic(stat)) {
					n = n * 100 / 100;
				}
			}
			return n;
		}
	}

	/**
	 * Price of a level from costAt; when doubled, the price is twice as large and rounded down to
	 * a multiple of 50, so level 1 costs 300 or 600.
	 */
	public static int levelPrice(int level, boolean doubled) {
		int price = costAt(level);
		if (doubled) {
			price *= 2;
			price = price / 50 * 50;
		}
		return price;
	}

	/**
	 * Builds a new dish for the companion at companionIndex, whose slot becomes the category.
	 * ingredientSets needs at least two rows, and its first entry must be a real heroine id,
	 * because the main heroine is read from ingredientIds[0][0].
	 */
	public static Dish create(int companionIndex, int[][] ingredientSets) {
		int i;
		int j;
		Dish dish = new Dish();
		dish.categoryId = data.companions[companionIndex].slot;
		for (i = 0; i < dish.ingredientIds.length; i++) {
			dish.ingredientIds[i] = Game.copyIds(ingredientSets[i]);
			dish.qualities[i] = new int[dish.ingredientIds[i].length];
			dish.percents[i] = new int[dish.ingredientIds[i].length];
			dish.scaledStats[i] = new int[dish.ingredientIds[i].length][4];
			for (j = 0; j < dish.ingredientIds[i].length; j++) {
				Heroine heroine;
				if (dish.ingredientIds[i][j] == -1)
					continue;
				// Each present ingredient starts at quality 2 and full weight. Side ingredients in
				// row 0 count at 30% when their slot equals the main ingredient's id and at 50%
				// otherwise, so a stat of 40 scales to 12 or 20.
				dish.qualities[i][j] = 2;
				dish.percents[i][j] = 100;
				if (i == 0 && j != 0) {
					heroine = data.heroines[dish.ingredientIds[i][j]];
					if (dish.mainIngredientId() == heroine.slot) {
						dish.percents[i][j] = 30;
					} else {
						dish.percents[i][j] = 50;
					}
				}
				heroine = data.heroines[dish.ingredientIds[i][j]];
				for (int k = 0; k < 4; k++) {
					dish.scaledStats[i][j][k] = heroine.statValues[k] * dish.percents[i][j] / 100;
				}
			}
		}
		Heroine main = data.heroines[dish.ingredientIds[0][0]];
		// Totals add the unscaled stat values of every present ingredient in both rows.
		for (i = 0; i < dish.ingredientIds.length; i++) {
			for (j = 0; j < dish.ingredientIds[i].length; j++) {
				if (dish.ingredientIds[i][j] == -1)
					continue;
				Heroine ingredient = data.heroines[dish.ingredientIds[i][j]];
				for (int k = 0; k < ingredient.statValues.length; k++) {
					dish.totals[k] = dish.totals[k] + ingredient.statValues[k];
				}
			}
		}
		// Gauge values and season flags come from the main ingredient alone.
		System.arraycopy(main.gaugeValues, 0, dish.extras, 0, main.gaugeValues.length);
		for (i = 0; i < main.inSeason.length; i++) {
			dish.flags[i] = main.inSeason[i];
		}
		// Spend the collected stat points on levels until the next level is unaffordable.
		for (i = 0; i < dish.totals.length; i++) {
			while (true) {
				int cost;
				// Levels start at 1 from init, and once a stat reaches 30 its leftover points are
				// dropped. For example, in category 1 with 30 points in stat 2, costs of 11 and 13
				// raise it to level 3; the next cost of 14 exceeds the remaining 6, and
				// secondaryCount rises from 1 to 3.
				if (dish.progress[i] >= 30) {
					dish.totals[i] = 0;
					break;
				}
				if (dish.totals[i] < (cost = dish.scoreAt(i, dish.progress[i])))
					break;
				dish.totals[i] = dish.totals[i] - cost;
				dish.progress[i] = dish.progress[i] + 1;
				if (isBasic(i)) {
					dish.primaryCount = dish.primaryCount + 1;
					continue;
				}
				dish.secondaryCount = dish.secondaryCount + 1;
			}
		}
		// Grade follows only the levels gained on non-basic stats; points sum the rarity of all
		// present ingredients and feed updateTier.
		dish.grade = levelIndex(dish.secondaryCount);
		dish.points = 0;
		for (i = 0; i < dish.ingredientIds.length; i++) {
			for (j = 0; j < dish.ingredientIds[i].length; j++) {
				if (dish.ingredientIds[i][j] == -1)
					continue;
				Heroine ingredient = data.heroines[dish.ingredientIds[i][j]];
				dish.points = dish.points + ingredient.rarity;
			}
		}
		dish.updateTier();
		return dish;
	}

	// Tiered cost: 200 per level for the first five, then 150, 100 and 50 for every further level.
	public static int costAt(int level) {
		// The level is shifted down by one first and the base is 300, so level 1 costs 300, level
		// 8 costs 1600, level 12 costs 2150 and level 0 gives 100.
		level--;
		int cost = 300 + Game.min(level, 5) * 200;
		cost += 150 * Game.min(level = Game.max(level - 5, 0), 5);
		cost += 100 * Game.min(level = Game.max(level - 5, 0), 5);
		return cost + 50 * Game.max(level - 5, 0);
	}

	public static boolean isBasic(int stat) {
		return stat == 0 || stat == 1;
	}

	/**
	 * Sets the defaults both constructors rely on. copyFrom and load assume these array sizes,
	 * since they copy into the existing totals, progress, extras and flags arrays and fill exactly
	 * two ingredient rows.
	 */
	private void init() {
		if (data == null) {
			data = Game.getInstance();
		}
		this.name = "";
		this.totals = new int[4];
		this.progress = new int[4];
		Game.fill(this.progress, 1);
		this.extras = new int[8];
		Game.fill(this.extras, 2);
		this.primaryCount = 1;
		this.secondaryCount = 1;
		this.categoryId = 0;
		this.ingredientIds = new int[2][0];
		this.qualities = new int[2][0];
		this.percents = new int[2][0];
		this.scaledStats = new int[2][0][];
		this.palette = new int[6];
		this.flags = new boolean[4];
		this.locked = false;
		this.points = 0;
		this.tier = 0;
	}

	/**
	 * Reads extras as a grid of four rows by two columns, so row 3, col 1 is extras[7].
	 */
	public final int getDetail(int row, int col) {
		return this.extras[row * 2 + col];
	}

	public final int rateFor(Staff staff) {
		int level = this.levelFor(staff);
		return Heroine.rateSteps[level];
	}

	/**
	 * Prices the dish at its secondaryCount level, doubled only when useFlag is set and hasFlag is
	 * true.
	 */
	public final int scoreFor(boolean useFlag) {
		boolean flagged = useFlag ? this.hasFlag() : false;
		return Dish.levelPrice(this.secondaryCount, flagged);
	}

	public final Dish copy() {
		Dish dish = new Dish();
		dish.copyFrom(this);
		return dish;
	}

	/**
	 * palette is assigned rather than copied, so both dishes refer to the same shared palette
	 * array, matching how load and save handle it by index. Fields not assigned here, such as
	 * locked, keep the target's own values. The arraycopy calls use this dish's lengths, so the
	 * source arrays must be at least that long.
	 */
	public final void copyFrom(Dish dish) {
		this.code = dish.code;
		this.name = dish.name;
		this.categoryId = dish.categoryId;
		this.grade = dish.grade;
		this.secondaryCount = dish.secondaryCount;
		this.primaryCount = dish.primaryCount;
		this.points = dish.points;
		this.tier = dish.tier;
		this.bonus = dish.bonus;
		this.palette = dish.palette;
		this.variant = dish.variant;
		this.ingredientIds = Game.copyMatrix(dish.ingredientIds);
		this.qualities = Game.copyMatrix(dish.qualities);
		this.percents = Game.copyMatrix(dish.percents);
		this.scaledStats = Game.copyCube(dish.scaledStats);
		System.arraycopy(dish.extras, 0, this.extras, 0, this.extras.length);
		System.arraycopy(dish.flags, 0, this.flags, 0, this.flags.length);
		System.arraycopy(dish.totals, 0, this.totals, 0, this.totals.length);
		System.arraycopy(dish.progress, 0, this.progress, 0, this.progress.length);
	}

	/**
	 * Reads fields in exactly the order save writes them. Each ingredient row is preceded by its
	 * length and each entry carries four scaled stats, while totals and progress are read
	 * interleaved per stat.
	 */
	public final void load(InputStream inputStream) throws IOException {
		this.code = StreamUtil.readInt(inputStream);
		this.name = StreamUtil.readString(inputStream);
		this.categoryId = StreamUtil.readInt(inputStream);
		this.primaryCount = StreamUtil.readInt(inputStream);
		this.secondaryCount = StreamUtil.readInt(inputStream);
		this.grade = StreamUtil.readInt(inputStream);
		this.points = StreamUtil.readInt(inputStream);
		this.tier = StreamUtil.readInt(inputStream);
		this.variant = StreamUtil.readInt(inputStream);
		for (int row = 0; row < this.ingredientIds.length; ++row) {
			int count = StreamUtil.readInt(inputStream);
			this.ingredientIds[row] = new int[count];
			this.qualities[row] = new int[count];
			this.percents[row] = new int[count];
			this.scaledStats[row] = new int[count][4];
			for (int col = 0; col < this.ingredientIds[row].length; ++col) {
				this.ingredientIds[row][col] = StreamUtil.readInt(inputStream);
				this.qualities[row][col] = StreamUtil.readInt(inputStream);
				this.percents[row][col] = StreamUtil.readInt(inputStream);
				for (int k = 0; k < this.scaledStats[row][col].length; ++k) {
					this.scaledStats[row][col][k] = StreamUtil.readInt(inputStream);
				}
			}
		}
		for (int row = 0; row < 4; ++row) {
			this.totals[row] = StreamUtil.readInt(inputStream);
			this.progress[row] = StreamUtil.readInt(inputStream);
		}
		for (int col = 0; col < this.extras.length; col++) {
			this.extras[col] = StreamUtil.readInt(inputStream);
		}
		for (int col = 0; col < this.flags.length; col++) {
			this.flags[col] = StreamUtil.readBoolean(inputStream);
		}
		// The palette is stored as an index into the shared palette list and resolved to that
		// list's array.
		this.palette = (int[]) data.palettes.items[StreamUtil.readInt(inputStream)];
		this.bonus = StreamUtil.readInt(inputStream);
		this.locked = StreamUtil.readBoolean(inputStream);
		// Names longer than 30 characters are cut to 30. A dish with a negative code takes its
		// name and category from recipe -code - 1 when that recipe exists, so code -1 uses recipe
		// 0 and code -3 uses recipe 2.
		if (this.name.length() > 30) {
			this.name = this.name.substring(0, 30);
		}
		if (!this.isValid()) {
			Recipe recipe = data.recipes[-this.code - 1];
			if (recipe != null) {
				this.name = recipe.title;
				this.categoryId = recipe.index;
			}
		}
	}

	/**
	 * Writes the layout that load reads; the palette must be one of the shared palettes so that
	 * paletteIndex can locate it.
	 */
	public final void save(OutputStream outputStream) throws IOException {
		StreamUtil.writeInt(outputStream, this.code);
		StreamUtil.writeString(outputStream, this.name);
		StreamUtil.writeInt(outputStream, this.categoryId);
		StreamUtil.writeInt(outputStream, this.primaryCount);
		StreamUtil.writeInt(outputStream, this.secondaryCount);
		StreamUtil.writeInt(outputStream, this.grade);
		StreamUtil.writeInt(outputStream, this.points);
		StreamUtil.writeInt(outputStream, this.tier);
		StreamUtil.writeInt(outputStream, this.variant);
		for (int row = 0; row < this.ingredientIds.length; ++row) {
			StreamUtil.writeInt(outputStream, this.ingredientIds[row].length);
			for (int col = 0; col < this.ingredientIds[row].length; col++) {
				StreamUtil.writeInt(outputStream, this.ingredientIds[row][col]);
				StreamUtil.writeInt(outputStream, this.qualities[row][col]);
				StreamUtil.writeInt(outputStream, this.percents[row][col]);
				for (int k = 0; k < this.scaledStats[row][col].length; ++k) {
					StreamUtil.writeInt(outputStream, this.scaledStats[row][col][k]);
				}
			}
		}
		for (int row = 0; row < 4; ++row) {
			StreamUtil.writeInt(outputStream, this.totals[row]);
			StreamUtil.writeInt(outputStream, this.progress[row]);
		}
		for (int col = 0; col < this.extras.length; col++) {
			StreamUtil.writeInt(outputStream, this.extras[col]);
		}
		for (int col = 0; col < this.flags.length; col++) {
			StreamUtil.writeBoolean(outputStream, this.flags[col]);
		}
		StreamUtil.writeInt(outputStream, data.paletteIndex(this.palette));
		StreamUtil.writeInt(outputStream, this.bonus);
		StreamUtil.writeBoolean(outputStream, this.locked);
	}

	/**
	 * Cost of raising a stat from the given level under this dish's category; returns -1 at level
	 * 30 or above.
	 */
	public final int scoreAt(int stat, int level) {
		return computeValue(this.categoryId, stat, level);
	}

	/**
	 * Uses the staff member's getSalary value as an index into extras, so it must lie between 0
	 * and 7. The result is capped at the last index of Heroine.rateSteps so rateFor never reads
	 * past it.
	 */
	public final int levelFor(Staff staff) {
		int skill = staff.getSalary();
		return Game.min(this.extras[skill], Heroine.rateSteps.length - 1);
	}

	/**
	 * Picks one of the four flags by converting status value 2 through Game.toIndex, whose result
	 * must be 0 to 3.
	 */
	public final boolean hasFlag() {
		Game data = Game.getInstance();
		return this.flags[Game.toIndex(data.status.values[2])];
	}

	public final int currentScore() {
		return this.scoreFor(true);
	}

	/**
	 * Cost of the next level of a stat at its current progress, or -1 once that stat has reached
	 * 30.
	 */
	public final int currentScoreAt(int stat) {
		return computeValue(this.categoryId, stat, this.progress[stat]);
	}

	/**
	 * Delegates to copy and never calls Object.clone.
	 */
	@Override
	public final Object clone() {
		return this.copy();
	}

	/**
	 * Derives a display name that no dish in data.dishLists uses. Ingredients are gathered in row
	 * order, so the main ingredient comes first when present; with no ingredients a fixed fallback
	 * name is used, and with one the main ingredient's kind.
	 */
	public final String buildName() {
		String baseName;
		Game game = Game.getInstance();
		Animation ingredients = new Animation();
		for (int i = 0; i < this.ingredientIds.length; i++) {
			for (int j = 0; j < this.ingredientIds[i].length; j++) {
				if (this.ingredientIds[i][j] == -1)
					continue;
				ingredients.add(data.heroines[this.ingredientIds[i][j]]);
			}
		}
		Heroine main = this.mainIngredient();
		if (ingredients.size == 0) {
			baseName = "酢飯";
		} else if (ingredients.size == 1) {
			baseName = main.kind;
		} else {
			// parts[0] supplies the first half of the name, parts[1] the second half.
			int[] parts = {-1, -1};
			// The main ingredient fills the first half when its values[1] is 0 and the second half
			// otherwise. side then names the half still empty, and one random remaining ingredient
			// with text for that half fills it; parts hold slot values used as heroine indices.
			if (main.values[1] == 0) {
				parts[0] = main.slot;
			} else {
				parts[1] = main.slot;
			}
			ingredients.removeAt(0);
			int side = parts[0] == -1 ? 0 : 1;
			int best = Integer.MIN_VALUE;
			for (int n = 0; n < ingredients.size; ++n) {
				Heroine heroine = (Heroine) ingredients.items[n];
				if (heroine.texts[side].length() == 0 || best >= heroine.values[side])
					continue;
				best = heroine.values[side];
			}
			Animation candidates = new Animation();
			for (int n = 0; n < ingredients.size; ++n) {
				Heroine heroine = (Heroine) ingredients.items[n];
				if (heroine.texts[side].length() <= 0)
					continue;
				candidates.add(new Integer(heroine.slot));
			}
			if (candidates.size > 0) {
				int pick = Game.random(candidates.size);
				parts[side] = (Integer) candidates.items[pick];
			}
			// With one half filled, that heroine's name is used; with both filled, the first
			// heroine's texts[0] is joined to the second heroine's texts[1].
			if (parts[0] == -1 && parts[1] != -1) {
				baseName = game.heroines[parts[1]].name;
			} else if (parts[0] != -1 && parts[1] == -1) {
				baseName = game.heroines[parts[0]].name;
			} else if (parts[0] == -1 && parts[1] == -1) {
				baseName = "酢飯";
			} else {
				baseName = game.heroines[parts[0]].texts[0] + game.heroines[parts[1]].texts[1];
			}
		}
		// room is the byte budget left under 14 bytes in the platform default charset; a numbered
		// attempt reserves one more byte for the number.
		int room = 14 - baseName.getBytes().length;
		// Append a number until the name is not used by any existing dish.
		for (int number = 0; ; number++) {
			int space = number > 0 ? room - 1 : room;
			// Categories 1 and 2 add a longer suffix when at least 4 bytes remain, a shorter one
			// when at least 2 remain, and none otherwise. With room 4, attempt 0 gets the longer
			// suffix and later attempts get the shorter one plus the number.
			String suffix = this.categoryId == 1 ? (space >= 4 ? "軍艦" : (space >= 2 ? "艦" : "")) : (this.categoryId == 2 ? (space >= 4 ? "巻き" : (space >= 2 ? "巻" : "")) : "");
			if (suffix.length() > 0) {
				suffix = " " + StringUtil.convert(suffix);
			}
			String candidate = StringUtil.convert(baseName) + suffix;
			if (number > 0) {
				candidate = candidate + String.valueOf(number);
			}
			// Every dish in every shared list is compared, this one included if listed. Numbers 1,
			// 2 and so on give distinct candidates, so the loop ends once a number is unused.
			boolean unique = true;
			search:
			for (int list = 0; list < data.dishLists.length; list++) {
				for (int k = 0; k < data.dishLists[list].size; k++) {
					if (((Dish) data.dishLists[list].items[k]).name.equals(candidate)) {
						unique = false;
						break search;
					}
				}
			}
			if (unique) {
				return candidate;
			}
		}
	}

	/**
	 * Assumes row 0 is not empty; mainIngredient is the variant that returns null for an empty row
	 * or -1.
	 */
	public final int mainIngredientId() {
		return this.ingredientIds[0][0];
	}

	/**
	 * Maps a point value to hundredths of a tier, then subtracts the current tier. Values from 0
	 * to 29 give 100 to 199. For example, 75 at tier 2 lands between 60 and 90, giving 300 + 50 =
	 * 350 minus 200, so 150. A value of 240 or more gives 900 before the subtraction.
	 */
	public final int progressPercent(int value) {
		int percent = 0;
		int baseTier = this.tier;
		int i = 0;
		while (i < thresholds.length) {
			if (value < thresholds[i]) {
				int span = thresholds[i] - thresholds[i - 1];
				value -= thresholds[i - 1];
				percent = i * 100 + value * 100 / span;
				break;
			}
			++i;
		}
		if (value >= thresholds[thresholds.length - 1]) {
			percent = thresholds.length * 100;
		}
		return (percent -= 100 * baseTier);
	}

	public final Heroine mainIngredient() {
		return this.ingredientIds[0].length == 0 || this.ingredientIds[0][0] == -1 ? null : data.heroines[this.ingredientIds[0][0]];
	}

	public final Companion category() {
		return this.categoryId == -1 ? null : Game.getInstance().companions[this.categoryId];
	}

	/**
	 * Negative codes mark a dish tied to a recipe, which load uses to restore its name and
	 * category.
	 */
	public final boolean isValid() {
		return this.code >= 0;
	}

	/**
	 * Counts the thresholds at or below points, stopping at 5. Since the first threshold is 0, 0
	 * points give tier 1 and 95 points give tier 4.
	 */
	public final void updateTier() {
		this.tier = 0;
		this.tier = 0;
		while (this.tier < 5 && this.points >= thresholds[this.tier]) {
			++this.tier;
		}
	}
}
