/*
 * Tracks one serving of a dish: its source placement, count, state, a flag bitmask starting at 6
 * (bits 1 and 2) and an animation frame. release and finish both set state 5, clear the session's
 * active order if it is this one, and blank out this order in the shared registration list. finish
 * also bumps a status counter, and discard adds the dish to the discarded list first. save writes
 * the dish and registration as list indices. load reads them back but only queues the registration
 * index in the static eventQueue, which must exist before load is called.
 */
package game.battle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import core.Game;
import ralrarex.android.util.Animation;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.StreamUtil;

public final class Order {
	public static Animation eventQueue;
	public Placement source;
	public Dish dish;
	public int count;
	public int state;
	public int flags;
	/** Animation frame of the plate while it is made or served. */
	public int frame;
	public BattleUnit registration;

	public Order() {
		this.dish = null;
		this.flags = 6;
	}

	public Order(Placement source) {
		this.source = source;
		this.dish = null;
		this.flags = 6;
	}

	public Order(Placement source, Dish dish) {
		this.source = source;
		this.dish = dish;
		this.flags = 6;
	}

	/**
	 * Clears the third element of every registration entry holding this order instead of removing
	 * the entry, so the list keeps its size; does nothing when registration is already null.
	 */
	private void unregister() {
		if (this.registration != null) {
			Game game = Game.getInstance();
			for (int i = 0; i < game.registrations.size; i++) {
				Object entry[] = (Object[]) game.registrations.items[i];
				if (entry[2] != this) {
					continue;
				}
				entry[2] = null;
			}
			this.registration = null;
		}
	}

	public final void release() {
		Game game = Game.getInstance();
		this.state = 5;
		if (game.session.activeOrder == this) {
			game.session.activeOrder = null;
		}
		this.unregister();
	}

	public final void load(InputStream inputStream) throws IOException {
		int index = StreamUtil.readInt(inputStream);
		this.dish = (Dish) Game.getInstance().dishes.items[index];
		this.count = StreamUtil.readInt(inputStream);
		this.state = StreamUtil.readInt(inputStream);
		this.flags = StreamUtil.readInt(inputStream);
		this.registration = null;
		index = StreamUtil.readInt(inputStream);
		eventQueue.add(new Object[]{this, new Integer(index)});
	}

	/**
	 * source is not written, so a loaded order keeps whatever source it was constructed with.
	 */
	public final void save(OutputStream outputStream) throws IOException {
		Game game = Game.getInstance();
		StreamUtil.writeInt(outputStream, game.dishIndex(this.dish));
		StreamUtil.writeInt(outputStream, this.count);
		StreamUtil.writeInt(outputStream, this.state);
		StreamUtil.writeInt(outputStream, this.flags);
		if (this.registration == null) {
			StreamUtil.writeInt(outputStream, -1);
		} else {
			StreamUtil.writeInt(outputStream, game.unitLists[1].indexOf(this.registration));
		}
	}

	public final boolean hasFlags(int mask) {
		return BitUtil.has(this.flags, mask);
	}

	public final void finish() {
		Game data = Game.getInstance();
		this.state = 5;
		if (data.session.activeOrder == this) {
			data.session.activeOrder = null;
		}
		data.status.values[54]++;
		this.unregister();
	}

	public final void addFlags(int mask) {
		this.flags |= mask;
	}

	public final void discard() {
		Game.getInstance().discarded.add(this.dish);
		this.finish();
	}

	public final void removeFlags(int mask) {
		this.flags = BitUtil.clear(this.flags, mask);
	}

	public final void setAnimation(int frame) {
		this.frame = frame;
	}

	public final void advanceAnimation(int step) {
		this.frame += step;
	}
}
