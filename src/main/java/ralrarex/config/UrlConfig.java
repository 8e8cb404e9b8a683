/*
 * Static configuration shared across the app: network and edition flags, a lazily read platform
 * name, and service URLs that initUrls derives from a single package address. toAssetName maps a
 * requested file name to the name under which it is stored as an asset.
 */
package ralrarex.config;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;

/**
 * サーバーのURL、ネットワーク利用可否、
 * デモ版／正式版などの構成情報を保持する。
 *
 */
public final class UrlConfig {

	/** ネットワークが利用可能かどうか */
	public static boolean online = true;

	/**
	 * 実行環境ID
	 */
	public static int mode = 1;

	/** キャリアID */
	public static String carrierId = "NULLGWDOCOMO";

	/** デモ版かどうか */
	public static boolean demo = false;

	/** テストプレイ版かどうか */
	public static boolean testing = false;

	/** プラットフォーム名 */
	private static String platform;

	public static int slotCount;
	public static String registUrl; // 会員登録
	public static String rankingUrl; // ランキング
	public static String registScoreUrl; // スコア登録
	public static String getScoreUrl; // スコア取得
	public static String assetUrl; // アセット置き場
	public static String homeUrl; // ホームページ
	public static String saveUrl; // セーブ
	public static String jarUrl; // jarのURL

	private static boolean[] flags = null;

	/**
	 * The platform property is read on the first call and cached in the static field.
	 */
	public static String getPlatform() {
		if (platform == null) {
			platform = IApplication.getInstance().getAppProperty("microedition.platform");
		}
		return platform;
	}

	public static void initUrls(String cid) {
		int i = "sushi_android_en".indexOf('_');
		if (i != -1) {
			"sushi_android_en".substring(0, i);
		}
		String basePath;
		String domain;
		String tokenPart;

		jarUrl = "http://portal.example/PATH_TOKEN/gm58/sushi_android_en.jar";
		// basePath keeps everything up to and including the last slash, so each script name is
		// appended straight to it.
		basePath = jarUrl.substring(0, jarUrl.lastIndexOf('/') + 1);
		// Searching for the slash from index 7 skips the seven-character scheme prefix, leaving
		// scheme and host plus a slash.
		domain = basePath.substring(0, basePath.indexOf("/", 7)) + "/";
		// Every service URL below shares these query parameters and then appends the same pid.
		tokenPart = "uid=" + 1 + "&" + "sid=" + "PL91" + "&";
		registUrl = basePath + "regist.php?" + tokenPart + "pid=" + 58;
		rankingUrl = basePath + "ranking.php?" + tokenPart + "pid=" + 58;
		registScoreUrl = basePath + "regist_score.php?" + tokenPart + "pid=" + 58;
		getScoreUrl = basePath + "get_score.php?" + tokenPart + "pid=" + 58;

		assetUrl = basePath + 903 + "/";

		homeUrl = domain + "?" + tokenPart + "from=" + "gm" + 58;
		saveUrl = basePath + "save.php?" + tokenPart + "pid=" + 58;

		jarUrl = "http://portal.example/PATH_TOKEN/gm58/sushi_android_en.jar";
		// The home page is chosen by the device language.
		homeUrl = Language.isJapanese() ? "http://portal.example/android/?pid=58&from=on50" : "http://portal.example/android/en/?pid=58&from=on50";
	}

	/**
	 * URLに含まれる拡張子を、
	 * アセットとして格納されている形式の拡張子に書き換える。
	 *
	 * ※ gifはpng、mldはoggに書き換える。
	 *
	 * @param url URL
	 * @return アセット名
	 */
	public static String toAssetName(String url) {
		url = StringUtil.replace(url, ".gif", ".png");
		url = StringUtil.replace(url, ".mld", ".ogg");
		return url;
	}

}
