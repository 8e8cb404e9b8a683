/*
 * Base game object holding a slot index and a bit mask of flags, and caching the shared Game
 * instance in a static field on each construction.
 */
package app.model;

import core.Game;

public class Entity {
    public int            slot;
    public int            flags;
    protected static Game game;

    public Entity() {
        game  = Game.getInstance();
        slot  = -1;
        flags = 0;
    }

    public boolean canAct() {
        return false;
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public boolean isBusy() {
        return false;
    }

}
