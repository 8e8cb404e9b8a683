package ralrarex.android.util;

/** 作業用の場所（人の描画が一つ持つ）。 */
public class WorkArea {
}
