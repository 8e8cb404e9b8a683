package ralrarex.android.ui;

/** 絵の組（ShopItem.maxLevel / 1000 で選ぶ）。 */
public class StageGroup {

	/** 組の中の絵（maxLevel % 1000 で選ぶ） */
	public SubStage[] stages = new SubStage[0];
}
