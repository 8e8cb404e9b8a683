/*
 * Constant lookup tables over eight indices 0 to 7, where index i pairs the values i / 2 and i %
 * 2. The string arrays label each index, and the other tables group indices by their first or
 * second value.
 */
package app.model;

public final class AgeTables {
    public static final int[][] ageGenderPairs = {new int[]{0, 0}, new int[]{0, 1}, new int[]{1, 0}, new int[]{1, 1}, new int[]{2, 0}, new int[]{2, 1}, new int[]{3, 0}, new int[]{3, 1}};
    public static final String[] ageGroupShort = {"子供", "子供", "若者", "若者", "中年", "中年", "年配", "年配"};
    public static final String[] ageGroupLong = {"少年", "少女", "若い男性", "若い女性", "中年男性", "中年女性", "年配男性", "年配女性"};
    public static final int[][] pairIndexA = {new int[]{0, 1}, new int[]{2, 3}, new int[]{4, 5}, new int[]{6, 7}};
    public static final int[][] parityGroups = {new int[]{0, 2, 4, 6}, new int[]{1, 3, 5, 7}};
    public static final int[][] reversedPairs = {new int[]{6, 7}, new int[]{4, 5}, new int[]{2, 3}, new int[]{0, 1}};
}
