package app.screen;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.model.Staff;
import game.battle.Dish;
import ralrarex.android.ui.Input;

/** The cooking contest (judging on the floor screen, mode 7) and the product development panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContestTest extends OnTheFloor {

    private Object field(String name) throws Exception {
        Field f = BoardView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(board);
    }

    /**
     * Places the development room (kind 27) through the build window and lets it be built: a cook (a staff
     * member with flag 2) is hired and develops the first dish on the menu, which the panel shows.
     */
    private Dish develop() throws Exception {
        Dish dish = Dish.create(0, new int[][] {{0}, {3}});
        dish.name = "entry";
        game.dishLists[0].insert(dish, 0); // the menu
        choose(5, 1);
        confirmAt(28, 30);
        key(2);
        waitFor(() -> game.activeCook != null);
        assertTrue(((Staff) game.hiredStaff.items[0]).hasFlag(2));
        assertSame(dish, game.activeCook.getProduct());
        assertSame(dish, game.selected);
        return dish;
    }

    @Test
    public void anAppliedContestIsJudgedAndPaysThePrize() throws Exception {
        Dish dish = develop();
        for (int i = 0; i < 4; i++) {
            dish.progress[i] = 6; // well above the rivals' scores (18 and 21 of 30)
        }
        // the development runs to its end: the review (request 60), the goal reached (61), the product done (23)
        for (int id : new int[] {60, 61, 23}) {
            waitFor(() -> loop.currentScene() instanceof CookingScreen && ((CookingScreen) loop.currentScene()).mode == id, 60000);
            Input.getInstance().press(1 << 20);
            waitFor(() -> loop.currentScene() == board);
            Input.getInstance().release(1 << 20);
        }
        waitFor(() -> game.activeCook == null && game.selected == null);
        assertSame(dish, game.playerDish); // the product enters the contest
        // the last day of February, just before 12:10, when the contest application comes up
        game.status.values[2] = 1;
        game.status.values[3] = 3;
        game.status.values[4] = 43000;
        waitFor(() -> loop.currentScene() instanceof CookingScreen && ((CookingScreen) loop.currentScene()).mode == 58, 60000);
        Input.getInstance().press(1 << 20); // apply
        waitFor(() -> game.status.values[40] == 0, 60000);
        Input.getInstance().release(1 << 20);
        assertEquals(1, game.status.values[38]); // held next month
        waitFor(() -> board.mode == 7, 120000);
        long won = game.statistics[0][6][0]; // the month's prizes (item 6) paid into the funds
        assertEquals(2, game.status.values[2]);
        int[] scores = (int[]) field("entryScores");
        int[] ranks = (int[]) field("entryRanks");
        assertEquals(3, scores.length);
        assertEquals(18, scores[0]);
        assertEquals(21, scores[1]);
        assertEquals(0, ranks[2]);
        assertEquals(1, ranks[1]);
        assertEquals(2, ranks[0]);
        assertEquals(2, field("winnerIndex"));
        waitFor(() -> board.mode == 0 && game.status.values[40] == -1, 240000);
        // the prize money (1000) and the winner's extra prize (500, paid with its message)
        waitFor(() -> game.statistics[0][6][0] >= won + 1500, 60000);
    }

    @Test
    public void developmentRaisesTheProductsStats() throws Exception {
        Dish dish = develop();
        int level = dish.progress[0];
        int quality = dish.primaryCount;
        dish.totals[0] = dish.currentScoreAt(0) - 1; // a point short of the next level
        int skill = ((Staff) game.hiredStaff.items[0]).skillLevels[1];
        // the cook's first event gives the first stat its cooking skill's points (a popup), which the panel moves in
        waitFor(() -> dish.progress[0] > level && game.dropTimers[0] == 0);
        assertEquals(level + 1, dish.progress[0]);
        assertEquals(skill - 1, dish.totals[0]);
        assertEquals(quality + 1, dish.primaryCount); // the quality bubble's change
    }
}
