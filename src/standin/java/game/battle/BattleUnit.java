package game.battle;

import app.model.Staff;

/**
 * TEMPORARY, branch floor only: the BattleUnit members that the floor classes (Square, Unit,
 * MapGrid, Order, Cell) and the floor section of core.Game call, declared with no behaviour, so
 * the floor compiles while BattleUnit.java and its pieces are joined on their own branch. Delete
 * src/standin and its compileSourceRoots lines in pom.xml when the joined BattleUnit comes in.
 */
public final class BattleUnit {
	public int kind;
	public int level;
	public int action;
	public int flags;
	public int frameCount;
	public int attackCooldown;
	public float posX;
	public float posY;
	public Unit attacker;
	public Unit captor;
	public Unit target2;
	public Unit mainTarget;
	public Order target;

	public boolean hasOverlay() {
		return false;
	}

	public boolean hasFlag(int mask) {
		return false;
	}

	public void moveToNearest() {
	}

	public void clearCommands() {
	}

	public void releaseTile() {
	}

	public void setPhase(int phase) {
	}

	public void setFacing(int direction) {
	}

	public Staff getStaff() {
		return null;
	}
}
