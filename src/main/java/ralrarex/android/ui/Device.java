/*
 * Singleton holding whether the device is active, changed through setActive and setInactive; the
 * flag is volatile, so a change made on one thread is seen by others.
 */
package ralrarex.android.ui;

/** 端末の状態（画面ロックや背景に回ったか）。 */
public final class Device {

	private static final Device instance = new Device();

	private volatile boolean active = true;

	private Device() {
	}

	public static Device getInstance() {
		return instance;
	}

	public void setActive() {
		this.active = true;
	}

	public void setInactive() {
		this.active = false;
	}

	public boolean isActive() {
		return this.active;
	}

	/** 端末の種類（Configuration の UI_MODE_TYPE、アプリがなければ -1）。 */
	public static int getType() {
		IApplication app = IApplication.getInstance();
		// The mask keeps only the type bits of uiMode, dropping the night-mode bits.
		return (app == null) ? -1 : app.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK;
	}
}
