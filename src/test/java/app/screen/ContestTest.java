package app.screen;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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

    @Test
    public void anAppliedContestIsJudgedAndPaysThePrize() throws Exception {
        Dish dish = Dish.create(0, new int[][] {{0}, {3}});
        dish.name = "entry";
        for (int i = 0; i < 4; i++) {
            dish.progress[i] = 6; // well above the rivals' scores (18 and 21 of 30)
        }
        game.playerDish = dish;
        if (game.hiredStaff.size == 0) {
            game.hiredStaff.add(game.staffList[6]); // the cook enters
        }
        // the last day of February, just before 12:10, when the contest application comes up
        game.status.values[2] = 1;
        game.status.values[3] = 3;
        game.status.values[4] = 43000;
        waitFor(() -> loop.currentScene() instanceof CookingScreen && ((CookingScreen) loop.currentScene()).mode == 58, 20000);
        Input.getInstance().press(1 << 20); // apply
        waitFor(() -> game.status.values[40] == 0, 20000);
        Input.getInstance().release(1 << 20);
        assertEquals(1, game.status.values[38]); // held next month
        waitFor(() -> board.mode == 7, 120000);
        long funds = game.status.funds[0]; // the shop stands still while the judges judge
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
        // the prize money (1000), the winner's extra prize (500) and the contest's effect (1000)
        waitFor(() -> game.status.funds[0] >= funds + 2500, 20000);
    }

    @Test
    public void developmentRaisesTheProductsStats() throws Exception {
        Dish dish = Dish.create(0, new int[][] {{0}, {3}});
        int level = dish.progress[0];
        int points = dish.totals[0];
        int quality = dish.primaryCount;
        int toNext = dish.currentScoreAt(0) - points;
        game.dropCounters[0] = toNext + 1; // enough points for one level and one more point
        game.dropTimers[0] = 1;
        game.selected = dish; // the panel shows the product and moves the points into its stats
        waitFor(() -> game.dropCounters[0] == 0 && game.dropTimers[0] == 0, 20000);
        assertEquals(level + 1, dish.progress[0]);
        assertEquals(1, dish.totals[0]);
        assertEquals(quality + 1, dish.primaryCount); // the quality bubble's change
    }
}
