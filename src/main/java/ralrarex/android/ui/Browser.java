/*
 * Opens a URL outside the app with an ACTION_VIEW intent.
 */
package ralrarex.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/** アプリの外でページを開く。 */
public final class Browser {

	private Browser() {
	}

	/** url を開くアプリを起こす。開けるアプリがなければ false。 */
	public static boolean open(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Started in a new task so the page opens apart from the game's own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			IApplication.getInstance().startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			// Only a missing handler app is reported as false; other failures are not caught here.
			return false;
		}
	}
}
