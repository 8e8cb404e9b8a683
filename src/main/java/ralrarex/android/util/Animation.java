package ralrarex.android.util;

/**
 * 要素数が自動で増える Object のリスト。
 * size と items は呼び出し側が直接読み書きする。
 */
public class Animation {

	/** 要素数 */
	public int size;

	/** 要素（size 個まで有効） */
	public Object[] items;

	public Animation() {
		this(10);
	}

	public Animation(int capacity) {
		this.items = new Object[Math.max(capacity, 1)];
	}

	public Animation(int capacity, int increment) {
		this(capacity);
	}

	private void ensure(int n) {
		if (n > this.items.length) {
			Object[] grown = new Object[Math.max(n, this.items.length * 2)];
			System.arraycopy(this.items, 0, grown, 0, this.size);
			this.items = grown;
		}
	}

	public void add(Object o) {
		ensure(this.size + 1);
		this.items[this.size++] = o;
	}

	public void insert(Object o, int index) {
		ensure(this.size + 1);
		System.arraycopy(this.items, index, this.items, index + 1, this.size - index);
		this.items[index] = o;
		this.size++;
	}

	public Object removeAt(int index) {
		Object o = this.items[index];
		System.arraycopy(this.items, index + 1, this.items, index, this.size - index - 1);
		this.items[--this.size] = null;
		return o;
	}

	public boolean remove(Object o) {
		int i = indexOf(o);
		if (i < 0) {
			return false;
		}
		removeAt(i);
		return true;
	}

	public int indexOf(Object o) {
		for (int i = 0; i < this.size; i++) {
			if (this.items[i] == o) {
				return i;
			}
		}
		return -1;
	}

	public Object last() {
		return this.items[this.size - 1];
	}

	public void clear() {
		for (int i = 0; i < this.size; i++) {
			this.items[i] = null;
		}
		this.size = 0;
	}
}
