package app.model;

import game.battle.Dish;
import core.Game;
import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;
import app.screen.BaseScreen;

public final class Recipe extends Entity {


    public String title;
    public int index;
    public int[] ingredientIds;
    public String tag;
    public int status;           // recipe/dish active status
    public boolean queued;  // set when the recipe is added for the first time
    public Recipe() {
    }

    public Recipe(final int id, final String line) {
        this.slot = id;

        // Tab-separated definition record
        final String[] fields = StringUtil.split(line, "\t");
        this.title = fields[0];
        this.index = Integer.parseInt(fields[1]);
        this.ingredientIds = Game.parseInts(fields[2]);
        this.tag = Game.parseText(fields[3]);

        // Non-Japanese build uses a fixed index for this item
        if (!Language.isJapanese() && this.title.equals("Fruit Gelatin")) {
            this.index = 4;
        }
    }

    // Adds the recipe as a dish to the second dish list, ordered by code
    public final void enqueue(final boolean announce) {
        // An active recipe is left alone; queued is raised only when leaving status 0, not when
        // re-enqueued from another status.
        if (this.status != 1) {
            if (this.status == 0) {
                this.queued = true;
            }

            this.status = 1;

            final Companion companion = game.companions[this.index];
            // Two rows filled with -1 and sized from the companion; each ingredient's typeCode (0
            // or 1) picks the row, and the ingredient takes that row's first -1 entry.
            final int[][] slots = {new int[companion.slotCountA], new int[companion.slotCountB]};
            Game.fill(slots, -1);
            for (int i = 0; i < this.ingredientIds.length; ++i) {
                final Heroine heroine = game.heroines[this.ingredientIds[i]];
                final int free = Game.indexOf(slots[heroine.typeCode], -1);
                slots[heroine.typeCode][free] = heroine.slot;
            }

            Dish dish = Dish.create(companion.slot, slots);
            // Recipe dishes get negative codes: slot 0 → -1, slot 4 → -5.
            dish.code = -(this.slot + 1);

            dish.name = this.title;

            // Insert after all entries whose code is not lower
            int j;
            // Skips every entry whose code is >= the new one, keeping the list in descending code
            // order, with the new dish placed after equal codes.
            for (j = 0; j < game.dishLists[1].size && ((Dish) game.dishLists[1].items[j]).code >= dish.code; ++j) {}
            game.dishLists[1].insert(dish, j);
            if (announce) {
                game.addMessage(0, BaseScreen.formatPair("\u6599\u7406\u306b\u300e<co=000080><0></co>\u300f\u304c\u8ffd\u52a0", this.title));
            }
        }
    }

    /**
     * Requires at least one ingredient id.
     */
    public final Heroine getFirstIngredient() {
        return game.heroines[this.ingredientIds[0]];
    }

    public final Companion getDish() {
        return game.companions[this.index];
    }
}
