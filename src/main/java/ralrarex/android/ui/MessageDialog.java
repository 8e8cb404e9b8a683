package ralrarex.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

/**
 * ゲームのスレッドから出す確認ダイアログ。show は答えが出るまで待つ。
 * type 3 は「はい／いいえ」、それ以外は「OK」だけ。
 */
public class MessageDialog {

	/** 「はい」「OK」の答え */
	public static final int YES = 4;

	/** 「いいえ」の答え */
	public static final int NO = 8;

	private final int type;
	private final String title;
	private String message = "";
	private volatile int result = NO;

	public MessageDialog(int type, String title) {
		this.type = type;
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int show() {
		final IApplication app = IApplication.getInstance();
		final CountDownLatch answered = new CountDownLatch(1);
		app.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder b = new AlertDialog.Builder(app).setTitle(title).setMessage(message)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface d) {
								answered.countDown();
							}
						});
				b.setPositiveButton(type == 3 ? "はい" : "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						result = YES;
						answered.countDown();
					}
				});
				if (type == 3) {
					b.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							answered.countDown();
						}
					});
				}
				b.show();
			}
		});
		try {
			answered.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return this.result;
	}
}
