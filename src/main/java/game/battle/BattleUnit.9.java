package game.battle;

import game.Game;
import ralrarex.android.anim.Animation;

public final class BattleUnit {
	private static Game game;
	public int action;
	public Unit target2, mainTarget, attacker;
	public int budget, level, offsetY,
		attackPower, group, rank, actionId,
		bonus2, frame2;
	public float posX, baseY2;
	public Animation commands, actionHistory;
	private float[][] cellWeights = null;
	public int[][] counters;
	public int armor, baseAttack;

	/**
	 * Stops the command animation before dropping the reference, so it does not keep running after
	 * the unit is cleared; action goes back to 8.
	 */
	public final void reset() {
		action = 8;
		attacker = null;
		if (commands != null) {
			commands.stop();
		}
		commands = null;
		cellWeights = null;
		counters = null;
	}

	/** Returns the placement on the region the target unit faces, if that region holds one. */
	public final Placement getEntity() {
		Placement entity = null;
		if (target2 != null) {
			int direction = target2.getDirection();
			if (direction != -1) {
				// Row 1 of a direction offset shifts the column (x) and row 0 shifts the index
				// within it (y), relative to the target's cell.
				Region[] column = game.map.regions[target2.cell.x
						+ Game.directionOffsets[direction][1]];
				byte y = target2.cell.y;
				Region region = column[Game.directionOffsets[direction][0] + y];
				if (region.getTerrain() == 3) {
					entity = region.getTile().placement;
				}
			}
		}
		return entity;
	}

	public final Unit getSprite() {
		return findTargetUnit((PathNode[][]) null);
	}

	public final void refresh() {
		beginTurn(true);
	}

	/**
	 * True only when both a main target and the game's effect list are present.
	 */
	public final boolean hasOverlay() {
		return mainTarget != null && game.effectList != null;
	}

	public final Object[] findListEntry() {
		// Linear scan comparing slot 1 of each entry to this unit by identity; returns null when
		// none matches.
		for (int i = 0; i < game.entries.size; ++i) {
			Object[] entry = (Object[]) game.entries.items[i];
			if (entry[1] == this) {
				return entry;
			}
		}
		return null;
	}

	public final int getHealthPercent() {
		int maxHp = Game.clamp(
				computeMaxHp() / 200, 1);
		// Example: a divisor of 5 with a value of 3 gives 3 * 100 / 5 = 60.
		return actionHistory.value * 100 / maxHp;
	}

}
