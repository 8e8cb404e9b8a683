package ralrarex.android.ui;

/** 絵の組の一つの絵に付く状態（0 使える、1 閉じている）と選んだ番号（-1 なし）。 */
public class Widget {

	public int state;
	public int index;

	public void setState(int state) {
		this.state = state;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
