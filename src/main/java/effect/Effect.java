/*
 * Short-lived visual effects drawn over an Actor, each lasting about 400 ms. start resets an
 * instance for one kind and records the start time. draw picks a rendering by kind (0 to 4; any
 * other value draws nothing) and derives a fading alpha and a growth from 50 ms frames since the
 * start. update moves the effect and returns true from frame 8 on, which tells the caller to drop
 * it. The payload must match the casts for its kind, and only kinds 0 and 1 read startX and
 * startY, so motion from update affects only those two.
 */
package effect;

import android.graphics.Matrix;

import core.Game;
import ralrarex.android.gui.Actor;
import ralrarex.android.gui.Timeline;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import game.battle.BattleUnit;
import game.battle.Order;
import game.battle.Square;
import app.model.ShopItem;

public final class Effect {
	public Actor actor;
	public int kind;
	public float startX;
	public float startY;
	public float velocityX;
	public float velocityY;
	public float accelerationX;
	public float accelerationY;
	/**
	 * Wall-clock milliseconds at start; both draw and update derive the frame index from it.
	 */
	public long startTime;
	public long duration;
	protected long lastUpdate;
	public Object payload;
	/**
	 * Reuses the instance by overwriting every field draw and update read; motion starts at rest,
	 * so callers set velocity or acceleration after this call.
	 */
	public final void start(Actor parent, int effectKind, float x, float y, Timeline timeline, Object payload) {
		this.actor = parent;
		this.kind = effectKind;
		this.startX = x;
		this.startY = y;
		this.startTime = System.currentTimeMillis();
		this.lastUpdate = this.startTime;
		this.payload = payload;
		if (timeline != null) {
			this.duration = timeline.getDuration();
		} else {
			this.duration = 0;
		}
		this.velocityX = 0.0f;
		this.velocityY = 0.0f;
		this.accelerationX = 0.0f;
		this.accelerationY = 0.0f;
	}
	public final void draw(Graphics g) {
		float zoomScale = this.actor.getZoom() / 100.0f;
		// Frame index in 50 ms steps: 120 ms elapsed gives frame 2.
		int frame = (int)(System.currentTimeMillis() - this.startTime) / 50;
		if (this.kind == 0) {
			// The kind 0 payload is an Object[] of an Image and a float[6]: destination width and
			// height, then a source rectangle rounded to whole pixels when drawn.
			Object[] imageAndRect = (Object[])this.payload;
			Image img = (Image)imageAndRect[0];
			float[] posInfo = (float[])imageAndRect[1];
			// Fades by 18 per frame, so frame 8 gives 16 and frame 9 would draw nothing.
			int alpha = 160 - frame * 18;
			if (alpha > 0) {
				// Half the growth is subtracted from x and y, so the image expands around its
				// centre.
				float zSize = frame * 2.5f * zoomScale;
				float x = this.actor.getX() + this.startX * zoomScale - zSize / 2.0f;
				float y = this.actor.getY() + this.startY * zoomScale - zSize / 2.0f;
				float width = posInfo[0] * zoomScale + zSize;
				float height = posInfo[1] * zoomScale + zSize;
				g.setBlend(1, alpha, 255 - alpha);
				g.drawImage(img, x, y, width, height, (int)(posInfo[2] + 0.5f), (int)(posInfo[3] + 0.5f), (int)(posInfo[4] + 0.5f), (int)(posInfo[5] + 0.5f));
				g.setBlend(0, 255, 0);
			}
		} else if (this.kind == 1) {
			Game game = Game.getInstance();
			// Kind 1 reads frame (1, 0) of sprite set 59: entry 1 picks the image, 2 to 5 the
			// source rectangle, and 6 and 7 an offset added to the start position.
			int[] posInfo = game.imageSet.sprites[59].getFrame(1, 0);
			int alpha = 180 - frame * 20;
			if (alpha > 0) {
				float zSize = frame * 3 * zoomScale;
				float x = this.actor.getX() + (this.startX + posInfo[6]) * zoomScale - zSize / 2.0f;
				float y = this.actor.getY() + (this.startY + posInfo[7]) * zoomScale - zSize / 2.0f;
				float width = posInfo[4] * zoomScale + zSize;
				float height = posInfo[5] * zoomScale + zSize;
				g.setBlend(1, alpha, 255 - alpha);
				g.drawImage(game.imageSet.images[posInfo[1]], x, y, width, height, posInfo[2], posInfo[3], posInfo[4], posInfo[5]);
				g.setBlend(0, 255, 0);
			}
		} else if (this.kind == 2) {
			int[] posInfo = null;
			Game game = Game.getInstance();
			// Kind 2 ghosts a BattleUnit only while it is busy and still in game.units, using the
			// first counters row whose first entry is 1.
			BattleUnit unit = (BattleUnit)this.payload;
			if (unit.isBusy()) {
				if (game.units.indexOf(unit) == -1) return;
				if (unit.historyCount > 0) {
					for (int k = 0; k < unit.historyCount; k++) {
						if (unit.counters[k][0] == 1) {
							posInfo = unit.counters[k];
							break;
						}
					}
					if (posInfo != null) {
						int alpha = 128 - frame * 15;
						if (alpha > 0) {
							int area[] = unit.currentArea();
							if (area != null) {
								int h = area[3];
								// The matrix and anti-alias setting are restored in finally, so a
								// failure inside drawUnit cannot leave later drawing transformed.
								Matrix saved = g.getMatrix();
								boolean antiAlias = g.isAntiAlias();
								float ratio = 2 + frame * 0.3f;
								try {
									float cameraScale = game.camera.getZoom() / 100.0f;
									Matrix m = new Matrix();

									// The steps run in order: map content into actor space,
									// enlarge by ratio (2 at frame 0, 3.2 at frame 4) about
									// posInfo[5], posInfo[6] - h/2, then apply the camera zoom
									// about the actor origin.
									m.postScale(zoomScale, zoomScale);
									m.postTranslate(actor.getX(), actor.getY());

									m.postScale(ratio, ratio, this.actor.getX() + (int)(posInfo[5] * zoomScale), this.actor.getY() + (int)((posInfo[6] - h / 2) * zoomScale));
									m.postScale(cameraScale, cameraScale, this.actor.getX(), this.actor.getY());
									// Shifts down by 24 * (1 - cameraScale) * zoomScale: 12 pixels
									// at camera zoom 50 and actor zoom 100, none at camera zoom
									// 100.
									m.postTranslate(0, +12 * (1.0f - cameraScale) * zoomScale * 2.0f);
									g.setMatrix(m);

									g.setBlend(1, alpha, 255 - alpha);
									g.setAntiAlias(true);
									game.drawUnit(g, posInfo[5], posInfo[6], posInfo[3], posInfo[4], unit);
									g.setBlend(0, 255, 0);

								} finally {
									g.setAntiAlias(antiAlias);
									g.setMatrix(saved);
								}
							}
							return;
						}
					}
				}
			}
		} else if (this.kind == 4) {
			Game game = Game.getInstance();
			// Kind 4 enlarges an Order's dish at its source position; with no source or no
			// position nothing is drawn.
			Order order = (Order)this.payload;
			int[] posInfo = null;
			if (order.source != null) {
				posInfo = order.source.getPosition(order.count);
			}
			if (posInfo != null) {
				int alpha = 220 - frame * 23;
				if (alpha > 0) {
					int x = posInfo[0] + game.camera.getOffsetX();
					int y = posInfo[1] + game.camera.getOffsetY();
					// Orders with a registration are drawn 4 pixels higher, and the scale anchor
					// below sits 3 pixels above the dish.
					if (order.registration != null) y -= 4;
					Matrix saved = g.getMatrix();
					boolean antiAlias = g.isAntiAlias();
					float ratio = 2 + frame * 0.5f;
					try {
						float cameraScale = game.camera.getZoom() / 100.0f;
						Matrix m = new Matrix();

						m.postScale(zoomScale, zoomScale);
						m.postTranslate(actor.getX(), actor.getY());

						m.postScale(ratio, ratio, this.actor.getX() + (int)(x * zoomScale), this.actor.getY() + (int)((y - 3) * zoomScale));
						m.postScale(cameraScale, cameraScale, this.actor.getX(), this.actor.getY());
						m.postTranslate(0, +12 * (1.0f - cameraScale) * zoomScale * 2.0f);
						g.setMatrix(m);

						g.setBlend(1, alpha, 255 - alpha);
						g.setAntiAlias(true);
						game.drawDish(g, x, y, order.dish, true);
						g.setBlend(0, 255, 0);

					} finally {
						g.setAntiAlias(antiAlias);
						g.setMatrix(saved);
					}
				}
			}
		} else if (this.kind == 3) {
			Game game = Game.getInstance();
			// The kind 3 payload is {column, row, shop item index, direction}.
			int[] posInfo = (int[])this.payload;
			int col = posInfo[0];
			int row = posInfo[1];
			ShopItem item = game.shopItems[posInfo[2]];
			int dir = posInfo[3];
			int ox, oy;
			ox = Game.screenX(col, row) + game.camera.getOffsetX();
			oy = Game.screenY(col, row) + game.camera.getOffsetY();
			// h and v locate the item's footprint centre: for offsets 1 and 1 both terms vanish,
			// giving ox + 30 and oy + 15 - groupId; for offsets 2 and 1, h = ox + 15 and v = oy +
			// 8 - groupId, since -15/2 truncates to -7.
			int h = ox + 30 + (-(item.getOffsetX(dir) - 1) + (item.getOffsetY(dir) - 1)) * 30 / 2;
			int v = oy + 15 + (-(item.getOffsetX(dir) - 1) - (item.getOffsetY(dir) - 1)) * 15 / 2 - item.groupId;
			float yOfs = 0;
			// For these item kinds at level 0 or 3, taken from levelOf for the direction, the item
			// image is lifted by 8 zoomed pixels.
			if (item.kind == 14
					|| item.kind == 29 || item.kind == 30 || item.kind == 65
					|| item.kind == 24
					|| item.kind == 22 || item.kind == 25 || item.kind == 26) {
				int level = item.levelOf(dir);
				if (level == 3 || level == 0) {
					yOfs = -8*zoomScale;
				}
			}

			int alpha = 128 - frame * 15;
			if (alpha > 0) {
				Matrix saved = g.getMatrix();
				boolean antiAlias = g.isAntiAlias();
				float ratio = 1 + frame * 0.05f;
				try {
					float cameraScale = game.camera.getZoom() / 100.0f;
					Matrix m = new Matrix();

					m.postScale(zoomScale, zoomScale);
					m.postTranslate(actor.getX(), actor.getY());

					m.postScale(ratio, ratio, this.actor.getX() + (int)(h * zoomScale), this.actor.getY() + (int)(v * zoomScale));
					// Applied after the ratio scale, so the lift is not enlarged along with the
					// item.
					m.postTranslate(0, yOfs);
					m.postScale(cameraScale, cameraScale, this.actor.getX(), this.actor.getY());
					m.postTranslate(0, +12 * (1.0f - cameraScale) * zoomScale * 2.0f);
					g.setMatrix(m);

					g.setBlend(1, alpha, 255 - alpha);
					g.setAntiAlias(true);
					game.drawShopItem(g, item, ox, oy - game.map.tiles[row][col].getTileBonus(), false, dir, true);

					// the marker is drawn without the item's vertical offset
					m.reset();

					m.postScale(zoomScale, zoomScale);
					m.postTranslate(actor.getX(), actor.getY());

					m.postScale(ratio, ratio, this.actor.getX() + (int)(h * zoomScale), this.actor.getY() + (int)(v * zoomScale));
					m.postScale(cameraScale, cameraScale, this.actor.getX(), this.actor.getY());
					m.postTranslate(0, +12 * (1.0f - cameraScale) * zoomScale * 2.0f);
					g.setMatrix(m);

					Square square = game.map.tiles[row][col];
					// Sprite 37 goes at the tile's pixel position, raised by the same groupId used
					// in v.
					game.sprites.draw(g, square.pixelX + game.camera.getOffsetX(), square.pixelY + game.camera.getOffsetY() - item.groupId, 37, 0);
					g.setBlend(0, 255, 0);

				} finally {
					g.setAntiAlias(antiAlias);
					g.setMatrix(saved);
				}
			}
		}
	}
	public final boolean update() {
		double oldVx, oldVy;
		// From frame 8 (400 ms) on it reports the effect as finished without moving it.
		if ((int)(System.currentTimeMillis() - this.startTime) / 50 >= 8) return true;
		oldVx = this.velocityX;
		oldVy = this.velocityY;
		double dt = (System.currentTimeMillis() - this.lastUpdate) / 1000.0;
		// Position advances with the velocity from before this step; acceleration is applied only
		// afterwards.
		this.startX += this.velocityX * dt;
		this.startY += this.velocityY * dt;
		this.velocityX += this.accelerationX * dt;
		this.velocityY += this.accelerationY * dt;
		// a velocity stops once the acceleration has turned its sign
		if (((oldVx >= 0) && (this.velocityX < 0)) || ((this.velocityX >= 0) && (oldVx < 0))) {
			// Example: velocity 100 with acceleration -400 over 0.3 s would become -20, so it is
			// set to 0 instead of reversing.
			this.velocityX = 0.0f;
		}
		if (((oldVy >= 0) && (this.velocityY < 0)) || ((this.velocityY >= 0) && (oldVy < 0))) {
			this.velocityY = 0.0f;
		}
		lastUpdate = System.currentTimeMillis();
		return false;
	}
}
