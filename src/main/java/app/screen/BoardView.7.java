package app.screen;

import game.battle.BattleUnit;
import game.battle.Dish;
import game.battle.MapGrid;
import game.battle.Order;
import game.battle.Record;
import game.battle.Square;
import game.battle.Unit;
import core.Game;
import app.model.Entity;
import app.model.Scenario;
import app.model.Staff;

import java.io.IOException;
import java.lang.reflect.Array;
import ralrarex.android.geom.Bounds;
import ralrarex.android.motion.Tween;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.MessageWindow;
import ralrarex.android.util.Animation;

// Board screen: per-frame update, button highlighting and the placement grids.
public final class BoardView extends BaseScreen {
    private static final int[][] buttonPositions = {{3, 4}, {0, 2}, {0, 2}, {0, 2}, {0, 2}, {0, 0}, {0, 0}, {0, 0}};
    public static int viewWidth = 240;
    public static int viewHeight = 216;
    public boolean needsRedraw;
    public int scrollX;
    public int scrollY;
    public int downX;
    public boolean canPlace;
    public int mode;
    private Square cursorTile;
    private int[] cursorRect;
    private int[] ingredientAmounts;
    private boolean autoMove;
    private int cameraX;
    private int cameraY;
    private int fadeTimer;
    private int animFrame;
    private int bannerX;
    private int bannerY;
    private int debugStep;
    private int animCounter2;
    private int activeIndex;
    private boolean[][] blocked;
    private int[][] costGrid;
    private boolean[][] cellBurnt;
    private int targetIndex;
    private int dialogIndex;
    private int[] candidateIds;
    private int[] judgeScores;
    private int[] finalScores;
    private int[] judgeRanks;
    private Dish[] contestants;
    private String[][] judgeComments;
    private int[][] bonusSlots;
    private int[][] judgeFlags;
    private int roundTotal;
    private int cellCount;
    private int nextStage;
    private int selectedSlot;
    private int pendingLevel;
    private int lastIndex;
    private int lastScore;
    private MessageWindow headerView;
    private Animation[] characters;
    private int[][] dirtyRects;
    private int[] sortedValues;
    public int buildProgress;
    public BattleUnit targetUnit;
    public Order activeDish;
    public BattleUnit focusUnit;
    public Square focusTile;
    public int unitType;
    public long startTime2;
    public Animation panel;
    public int coinsSpent;
    public Animation particles;
    protected int scrollY2;
    public Animation animations = new Animation();
    private BattleUnit[] actorPool = new BattleUnit[100];
    private int actorPoolSize = 0;
    private int[][] judgeStates;

    /**
     * One frame of the board. recursionDepth > 0 marks a nested call, which stops once another
     * screen is current. skipExtras leaves out the mode 0 simulation and updateScreen. Returns
     * true unless a nested call finds another screen current or a command handler says otherwise.
     */
    private boolean update(int recursionDepth, boolean skipExtras) throws IOException {
        // Recomputed every frame so the view follows canvas size changes. The bottom 24 px are not
        // part of the board view.
        viewWidth = Canvases.width() + 0;
        viewHeight = Canvases.height() - 24;
        debugStep = 1;
        // The picked selection is cleared at the start of each frame.
        GameData.pickedId = -1;
        GameData.pickedList = null;
        GameData.pickedRow = -1;
        GameData.pickedSlot = -1;
        debugStep = 2;
        boolean result;
        // A pending request skips the whole frame.
        if (pendingRequest != null) {
            result = true;
        } else if (recursionDepth > 0 && ScreenManager.currentScreen() != this) {
            result = false;
        } else {
            if (GameData.activeCook != null && GameData.activeJobs != null) {
                // Walks backwards because removeAt shifts the later elements down.
                for (int i = GameData.activeJobs.size - 1; i >= 0; i--) {
                    int staffIndex = (Integer) GameData.activeJobs.elements[i];
                    Staff staff = GameData.staffs[staffIndex];
                    BattleUnit cook = GameData.findUnitById(staff.id);
                    if (cook == null || cook.mainTarget == null) {
                        GameData.activeJobs.removeAt(i);
                    }
                }
            }
            // Runs after the pruning above, so losing the last active job also ends the
            // development.
            if (GameData.activeCook != null && (GameData.activeJobs == null || GameData.activeJobs.size == 0)) {
                GameData.resetJobs();
                enterByName("\u5546\u54c1\u958b\u767a\u304c\u4e2d\u6b62\u3055\u308c\u307e\u3057\u305f");
            }
            // values[42] is -1 when there is no pending contest result. The block clears it at the
            // end, so it runs once per result.
            if (mode == 0 && GameData.variables.values[42] != -1) {
                Scenario scenario = GameData.scenarios[GameData.variables.values[40]];
                int prize = scenario.chanceFor(GameData.variables.values[42]);
                // Result 0 takes the prize branch. Any other value takes the participation branch.
                if (GameData.variables.values[42] == 0) {
                    GameData.popups.entries[11].open();
                    GameData.showMessage(160, scenario.title + "\t" + formatYen((long) prize), new int[]{prize, 6});
                    // scenario.finished makes the bonus prizes pay out only once per scenario.
                    // Later wins still get the main prize.
                    if (!scenario.finished) {
                        for (int i = 0; i < scenario.bonusPrizes.length; i++) {
                            int[] entry = scenario.bonusPrizes[i];
                            // In prize entries, -1 and -2 are special reward codes paid as {0,
                            // amount, 6} and {25, amount}. Any other value is an index into
                            // GameData.proposals and pays {9, index, count}.
                            if (entry[0] == -1) {
                                GameData.enqueueReward(new int[]{0, entry[1], 6}, 1,
                                        formatPair("\u526f\u8cde\u300e<co=000080>\u91d1</co><0>\u7372\u5f97", formatYen((long) entry[1])));
                            } else if (entry[0] == -2) {
                                GameData.enqueueReward(new int[]{25, entry[1]}, 1,
                                        formatLocalized("\u526f\u8cde\u300e<co=000080>\u3059\u3057\u30b3\u30a4\u30f3</co>\u300f<0>\u679a\u7372\u5f97",
                                        entry[1]));
                            } else {
                                GameData.enqueueReward(new int[]{9, entry[0], entry[1]}, 1,
                                        formatPair("\u526f\u8cde\u300e<co=000080><0></co>\u300f<1>\u500b\u7372\u5f97",
                                        GameData.proposals[entry[0]].title + "\t" + entry[1]));
                            }
                        }
                        scenario.finished = true;
                    }
                    GameData.variables.values[43]++;
                    GameData.applyEffects(scenario.effects, true, scenario.title, null, 0);
                    scenario.setPhase(2);
                    if (!GameData.hasEvent(248)) {
                        GameData.triggerEvent(248);
                    }
                    // values[79] counts non-zero results since the last zero result. Event 252
                    // fires once that count reaches 3.
                    GameData.variables.values[79] = 0;
                } else {
                    if (!GameData.hasEvent(235)) {
                        GameData.triggerEvent(235);
                    } else {
                        GameData.flagValues[235] = 1;
                        GameData.triggerEvent(161);
                    }
                    for (int i = 0; i < scenario.entryPrizes.length; i++) {
                        int[] entry = scenario.entryPrizes[i];
                        if (entry[0] == -1) {
                            GameData.enqueueReward(new int[]{0, entry[1], 6}, 0,
                                    formatPair("\u53c2\u52a0\u8cde\u300e<co=000080>\u91d1</co>\u300f<0>\u7372\u5f97",
                                    formatYen((long) entry[1])));
                        } else if (entry[0] == -2) {
                            GameData.enqueueReward(new int[]{25, entry[1]}, 0,
                                    formatLocalized("\u53c2\u52a0\u8cde\u300e<co=000080>\u3059\u3057\u30b3\u30a4\u30f3</co>\u300f<0>\u679a\u7372\u5f97",
                                    entry[1]));
                        } else {
                            GameData.enqueueReward(new int[]{9, entry[0], entry[1]}, 0,
                                    formatPair("\u53c2\u52a0\u8cde\u300e<co=000080><0></co>\u300f<1>\u500b\u7372\u5f97",
                                    GameData.proposals[entry[0]].title + "\t" + entry[1]));
                        }
                    }
                    GameData.variables.values[79]++;
                    if (GameData.variables.values[79] >= 3 && !GameData.hasEvent(252)) {
                        GameData.triggerEventWith(252, null);
                    }
                }
                contestants = null;
                GameData.variables.values[42] = -1;
                GameData.variables.values[40] = -1;
            }
            debugStep = 5;
            int hour = GameData.variables.values[4] / 3600;
            // The modulo wraps to 0 instead of overflowing, so the counter never goes negative.
            animCounter2 = (animCounter2 + 1) % Integer.MAX_VALUE;
            if (mode == 7) {
                // Cooking contest judging sequence
                Scenario scenario = GameData.scenarios[GameData.variables.values[40]];
                // Created once and reused for every contest.
                if (headerView == null) {
                    headerView = new MessageWindow();
                    headerView.setColor(Colors.rgb(7, 7, 7));
                    headerView.setCapacity(1000);
                    headerView.setSize(210.0F, 34.0F);
                    headerView.setLineCount(1);
                    headerView.setTextSize(32);
                    if (!isAltLocale()) {
                        headerView.setLineSpacing(10);
                    }
                }
                if (dialogIndex == -1) {
                    // Option bit 1048576 runs the whole judging step twice per frame, doubling its
                    // speed. Every counter below is counted in steps, not frames.
                    int passes = Options.isEnabled(1048576) ? 2 : 1;
                    for (int pass = 0; pass < passes; pass++) {
                        headerView.update();
                        // lastScore counts steps while the header text is fully shown. Speech
                        // resets it, and the stages use it as a reading delay.
                        if (headerView.isComplete()) {
                            lastScore++;
                        }
                        roundTotal++;
                        // Each character has an action queue. The head action's [0] is its kind
                        // and [1] its step count.
                        for (int i = 0; i < characters.length; i++) {
                            if (characters[i].size != 0) {
                                Animation actions = characters[i];
                                int[] action = (int[]) characters[i].elements[0];
                                int[] position = judgeFlags[i];
                                int kind = action[0];
                                // Kind 2 walks toward (action[2], action[3]) by at most 2 px
                                // horizontally and 1 px vertically per step, and only 1 px
                                // horizontally while also moving vertically. For example, from
                                // (100, 7) to (120, 7) takes 10 steps; the action is dropped on
                                // the step after it arrives.
                                if (kind == 2) {
                                    int dx = Game.clamp(action[2] - position[0], -2, 2);
                                    int dy = Game.clamp(action[3] - position[1], -1, 1);
                                    if (dy != 0) {
                                        dx = Game.clamp(dx, -1, 1);
                                    }
                                    position[0] += dx;
                                    position[1] += dy;
                                    if (dx == 0 && dy == 0) {
                                        actions.removeAt(0);
                                    } else {
                                        action[1]++;
                                    }
                                } else if (kind == 3) {
                                    action[1]++;
                                    if (action[1] == 10) {
                                        for (int j = 0; j < dirtyRects.length; j++) {
                                            dirtyRects[j] = new int[]{0, 0};
                                        }
                                    }
                                    if (action[1] == 20) {
                                        actions.removeAt(0);
                                        actions.add(new int[]{2, 0, 130, judgeFlags[i][1]});
                                        actions.add(new int[]{7, 4});
                                    }
                                } else if (kind == 7) {
                                    actions.removeAt(0);
                                    this.nextStage = action[1];
                                    roundTotal = 0;
                                } else if (kind == 5) {
                                    action[1]++;
                                    if (action[2] != -1 && action[1] >= GameData.stats.entries[83].level() * Game.costTable[83][1]) {
                                        actions.removeAt(0);
                                    }
                                } else if (kind == 6) {
                                    action[1]++;
                                    if (action[2] != -1 && action[1] >= action[2]) {
                                        actions.removeAt(0);
                                    }
                                } else if (kind == 4) {
                                    action[1]++;
                                    if (action[2] != -1 && action[1] >= action[2]) {
                                        actions.removeAt(0);
                                    }
                                } else {
                                    action[1]++;
                                }
                            }
                        }
                        Object[] speech = null;
                        for (int i = 0; i < dirtyRects.length; i++) {
                            int[] state = dirtyRects[i];
                            if (state != null) {
                                int kind = state[0];
                                int t = state[1];
                                if (kind == 1) {
                                    state[1]++;
                                    int max = 100;
                                    // The last contestant's judges count for 100 steps, the others
                                    // for 50.
                                    if (cellCount != candidateIds.length - 1) {
                                        max = 50;
                                    }
                                    if (t == max) {
                                        if (cellCount == candidateIds.length - 1) {
                                            // On the last contestant the judges are staggered by
                                            // 10 steps each (-5, -15, -25, ...), so their counters
                                            // reach -2 and 0 one after another. Otherwise every
                                            // judge starts at -5 together.
                                            dirtyRects[i] = new int[]{2, -5 - i * 10};
                                        } else {
                                            dirtyRects[i] = new int[]{2, -5};
                                        }
                                    }
                                } else if (kind == 2) {
                                    // Judge counters advance only after the header text has been
                                    // complete for 20 steps, so each comment is given time to be
                                    // read.
                                    if (lastScore >= 20) {
                                        state[1]++;
                                    }
                                    // t holds the value from before this step's increment, so each
                                    // judge speaks once, on the step its counter passes -2, and
                                    // only if it has a comment for the current contestant.
                                    if (t == -2 && judgeComments[cellCount][i] != null) {
                                        speech = new Object[]{new Integer(i), judgeComments[cellCount][i]};
                                    }
                                    // The stage moves on only when the last judge's counter
                                    // reaches 0. This relies on the last judge being the slowest
                                    // to count up.
                                    if (i == dirtyRects.length - 1 && t == 0) {
                                        this.nextStage = 5;
                                        roundTotal = 0;
                                    }
                                } else {
                                    state[1]++;
                                }
                            }
                        }
                        int oldStage = this.nextStage;
                        switch (this.nextStage) {
                            case 0:
                                speech = new Object[]{new Integer(-2),
                                        formatPair("<co=60,100,200><0></co>\u3078\u3088\u3046\u3053\u305d\u3002\n\u5404\u9078\u624b\u3001\u8abf\u7406\u306f\u5927\u8a70\u3081\u3092\u8fce\u3048\u3066\u3044\u307e\u3059",
                                        scenario.title)};
                                this.nextStage = 1;
                                break;
                            case 1:
                                if (lastScore == 20) {
                                    headerView.setText("");
                                }
                                if (lastScore == 60) {
                                    for (int i = 0; i < characters.length; i++) {
                                        characters[i].clear();
                                        characters[i].add(new int[]{1, 0});
                                    }
                                    speech = new Object[]{new Integer(-2),
                                            "\u6642\u9593\u306b\u306a\u308a\u307e\u3057\u305f\u3002\u5148\u982d\u306e\u65b9\u304b\u3089\u5be9\u67fb\u54e1\u5e2d\u3078\u6599\u7406\u3092\u304a\u9858\u3044\u3057\u307e\u3059\u3002"};
                                    this.nextStage = 2;
                                }
                                break;
                            case 2:
                                if (lastScore >= 5) {
                                    int y = judgeFlags[cellCount][1];
                                    characters[cellCount].clear();
                                    characters[cellCount].add(new int[]{2, 0, 120, y});
                                    characters[cellCount].add(new int[]{2, 0, 160, 7});
                                    characters[cellCount].add(new int[]{3, 0});
                                    this.nextStage = 3;
                                }
                                break;
                            case 3:
                                if (roundTotal == 20) {
                                    speech = new Object[]{new Integer(-2),
                                            formatPair("\uff74\uff9d\uff84\uff98\uff70No<0> <co=60,100,200><1></co>\u3002\n\u6599\u7406\u306f<co=60,100,200><2></co>\u3067\u3059\u3002",
                                            cellCount + 1 + "\t" + GameData.staffs[candidateIds[cellCount]].name + "\t" + contestants[cellCount].name)};
                                }
                                break;
                            case 4:
                                if (roundTotal == 5) {
                                    for (int i = 0; i < dirtyRects.length; i++) {
                                        dirtyRects[i] = new int[]{1, 0};
                                    }
                                }
                                break;
                            case 5:
                                if (roundTotal == 10) {
                                    // Score bands are <= 15, 16-20, 21-25, 26-29 and 30 or more.
                                    // The top band's text starts with a newline, so it gets no
                                    // separator. In the alternate locale the separator is empty
                                    // rather than a space.
                                    int score = judgeScores[cellCount];
                                    String msg = formatLocalized("\u5408\u8a08<co=60,100,200><0>\u70b9</co>\u3067\u3057\u305f\u3002",
                                            score);
                                    if (score <= 15) {
                                        msg = msg + (isAltLocale() ? "" : " ") + localize("\u304a\u5e30\u308a\u4e0b\u3055\u3044\u3002");
                                    } else if (score <= 20) {
                                        msg = msg + (isAltLocale() ? "" : " ") + localize("\u304a\u4e0b\u304c\u308a\u304f\u3060\u3055\u3044\u3002");
                                    } else if (score <= 25) {
                                        msg = msg + (isAltLocale() ? "" : " ") + localize("\u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3059\u3002");
                                    } else if (score <= 29) {
                                        msg = msg + (isAltLocale() ? "" : " ") + localize("\u7d20\u6674\u3089\u3057\u3044\u3002");
                                    } else {
                                        msg = msg + localize("\n\u6e80\u70b9\u3067\u3059!! \u6e80\u70b9\u304c\u51fa\u307e\u3057\u305f!!");
                                    }
                                    speech = new Object[]{new Integer(-2), msg};
                                    finalScores[cellCount] = score;
                                    characters[cellCount].clear();
                                    // <= 15 queues a 40-step kind 6 action and > 20 an endless
                                    // kind 5 action. Scores 16-20 leave the character idle.
                                    if (score <= 15) {
                                        characters[cellCount].add(new int[]{6, 0, 40});
                                    } else if (score > 20) {
                                        characters[cellCount].add(new int[]{5, 0, 20});
                                    }
                                }
                                if (roundTotal > 10) {
                                    if (lastScore == 20) {
                                        headerView.setText("");
                                    }
                                    if (lastScore == 25) {
                                        int x = judgeFlags[cellCount][0];
                                        int y = judgeFlags[cellCount][1];
                                        if (cellCount + 1 < candidateIds.length) {
                                            // Sends the contestant back 20 px left for each
                                            // contestant still to come. For example, with 4
                                            // entries and cellCount 1, that is x - 40.
                                            characters[cellCount].add(new int[]{2, 0, x - (judgeFlags.length - cellCount - 1) * 20, y});
                                        } else {
                                            this.nextStage = 6;
                                        }
                                    }
                                    if (lastScore == 35) {
                                        for (int i = 0; i < dirtyRects.length; i++) {
                                            dirtyRects[i] = null;
                                        }
                                        // cellCount advances only while another contestant
                                        // remains. The last one leaves stage 5 through the
                                        // lastScore == 25 branch into stage 6.
                                        if (cellCount + 1 < candidateIds.length) {
                                            cellCount++;
                                        }
                                        this.nextStage = 2;
                                    }
                                }
                                break;
                            case 6:
                                // roundTotal is 1 only on the first step after entering this
                                // stage, because the change resets it to 0 and the next step
                                // increments it before the switch. That makes this block run once.
                                if (roundTotal == 1) {
                                    for (int i = 0; i < characters.length; i++) {
                                        int x = judgeFlags[i][0];
                                        int y = judgeFlags[i][1];
                                        characters[i].clear();
                                        characters[i].add(new int[]{2, 0, x, y + 4});
                                    }
                                    for (int i = 0; i < dirtyRects.length; i++) {
                                        dirtyRects[i] = null;
                                    }
                                    // The last contestant was kept at candidateIds.length - 1 in
                                    // stage 5, so this moves cellCount one past it.
                                    cellCount++;
                                }
                                if (lastScore == 20) {
                                    headerView.setText("");
                                }
                                if (lastScore >= 25) {
                                    speech = new Object[]{new Integer(-2),
                                            "\u53b3\u6b63\u306a\u5be9\u67fb\u304c\u7d42\u4e86\u3057\u307e\u3057\u305f\u3002\n\u4eca\u56de\u306e\u512a\u52dd\u8005\u306f\u2026"};
                                    this.nextStage = 7;
                                }
                                break;
                            case 7:
                                if (lastScore == 20) {
                                    headerView.setText("");
                                }
                                if (lastScore >= 25) {
                                    speech = new Object[]{new Integer(-2),
                                            formatPair("\uff74\uff9d\uff84\uff98\uff70No<0> <co=60,100,200><1></co>\u3055\u3093\u3067\u3059!!\n\u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3057\u305f\u3002",
                                            selectedSlot + 1 + "\t" + GameData.staffs[candidateIds[selectedSlot]].name)};
                                    this.nextStage = 8;
                                    for (int i = 0; i < characters.length; i++) {
                                        characters[i].clear();
                                        // Kind 5 and kind 4 actions with -1 as their length never
                                        // end on their own; only the next clear() removes them.
                                        if (selectedSlot == i) {
                                            characters[i].add(new int[]{5, 0, -1});
                                        } else {
                                            characters[i].add(new int[]{4, 0, -1});
                                        }
                                    }
                                    // Only a win by the last slot (characters.length - 1) starts
                                    // the clouds, unlocks 11 and, in stage 8, earns the closing
                                    // line and stage 9.
                                    if (selectedSlot == characters.length - 1) {
                                        initClouds();
                                        GameData.unlock(11);
                                    }
                                }
                                break;
                            case 8:
                                if (lastScore == 35) {
                                    headerView.setText("");
                                }
                                if (lastScore >= 40) {
                                    String t;
                                    // The extra-prize wording appears only if the last slot won,
                                    // the scenario's bonus prizes have not been paid yet and there
                                    // is at least one.
                                    if (selectedSlot == characters.length - 1 && !scenario.finished && scenario.bonusPrizes.length > 0) {
                                        t = formatPair("\u8cde\u91d1<co=60,100,200><0></co>\u3068\u526f\u8cde\u304c\u8d08\u3089\u308c\u307e\u3059\u3002",
                                                formatYen((long) scenario.prizeMoney));
                                    } else {
                                        t = formatPair("\u8cde\u91d1<co=60,100,200><0></co>\u304c\u8d08\u3089\u308c\u307e\u3059",
                                                formatYen((long) scenario.prizeMoney));
                                    }
                                    if (selectedSlot == characters.length - 1) {
                                        t = t + localize("\n\u7686\u69d8\u76db\u5927\u306a\u62cd\u624b\u3067\u304a\u8fce\u3048\u304f\u3060\u3055\u3044!!");
                                    } else {
                                        t = t + localize("\n\u305d\u308c\u3067\u306f\u6b21\u56de\u307e\u305f\u304a\u4f1a\u3044\u3057\u307e\u3057\u3087\u3046!!");
                                    }
                                    speech = new Object[]{new Integer(-2), t};
                                    if (selectedSlot == characters.length - 1) {
                                        this.nextStage = 9;
                                    } else {
                                        this.nextStage = 10;
                                    }
                                }
                                break;
                            case 9:
                                if (lastScore == 35) {
                                    headerView.setText("");
                                }
                                if (lastScore >= 40) {
                                    speech = new Object[]{new Integer(-2),
                                            formatPair("\u4ee5\u4e0a\u3067<0>\u3092\u9589\u4f1a\u3057\u307e\u3059\u3002\u3067\u306f\u3055\u3088\u3046\u306a\u3089\u3002",
                                            scenario.title)};
                                    this.nextStage = 10;
                                }
                                break;
                            case 10:
                                if (lastScore >= 40) {
                                    int rank = judgeRanks[judgeRanks.length - 1];
                                    // bestRank -1 means no rank yet. A lower rank replaces the
                                    // stored one.
                                    if (scenario.bestRank == -1 || rank < scenario.bestRank) {
                                        scenario.bestRank = rank;
                                    }
                                    GameData.finishBattle(rank);
                                    exitWith(0);
                                }
                                break;
                            default:
                                break;
                        }
                        // Any stage change, whether from the switch above or from a queued kind 7
                        // action, restarts the per-stage step count, so the roundTotal == N checks
                        // count from stage entry.
                        if (oldStage != this.nextStage) {
                            roundTotal = 0;
                        }
                        // speech[0] below 0 is an announcer id stored as given. Otherwise it is a
                        // judge slot mapped through scenario.judgeIds, with pendingLevel taken
                        // from the current contestant's bonusSlots row. lastScore is reset so the
                        // delays keyed on it count from the new text.
                        if (speech != null) {
                            int speaker = (Integer) speech[0];
                            headerView.setText((String) speech[1]);
                            lastScore = 0;
                            if (speaker < 0) {
                                lastIndex = speaker;
                            } else {
                                lastIndex = scenario.judgeIds[speaker];
                                pendingLevel = bonusSlots[cellCount][speaker];
                            }
                        }
                        // Text that has stayed complete for 65 steps is cleared, unless a stage
                        // above replaced it first.
                        if (lastScore >= 65) {
                            lastIndex = -1;
                            headerView.setText("");
                        }
                    }
                }
                if (particles != null) {
                    for (int i = particles.size - 1; i >= 0; i--) {
                        int[] piece = (int[]) particles.elements[i];
                        piece[1] += Game.randomInt(2) + 1;
                        // Pieces fall 1-2 px per frame, 1 px less near the wrap of the 30-step
                        // half cycle (phase mod 30 in 0-3 or 27-29).
                        if (piece[3] % 30 < 4 || 26 < piece[3] % 30) {
                            piece[1]--;
                        }
                        // piece[3] is a phase in 0-59 that advances by 1-5 each frame. Its half
                        // (below or above 30) sets the low bit of piece[2]. x drifts right for
                        // phases 11-19 and left for 31-49.
                        piece[3] = (piece[3] + 1 + Game.randomInt(5)) % 60;
                        if (piece[3] < 30) {
                            piece[2] = piece[2] / 2 * 2;
                        }
                        if (piece[3] >= 30) {
                            piece[2] = piece[2] / 2 * 2 + 1;
                        }
                        if (10 < piece[3] && piece[3] < 20) {
                            piece[0]++;
                        }
                        if (30 < piece[3] && piece[3] < 50) {
                            piece[0]--;
                        }
                        // Pieces are dropped below y 152. Walking backwards keeps removeAt from
                        // skipping the next piece.
                        if (piece[1] > 152) {
                            particles.removeAt(i);
                        }
                    }
                }
                result = true;
            } else {
                // The target is dropped once it is in state 8 or 1 or has left GameData.units.
                if (targetUnit != null && (targetUnit.state == 8 || targetUnit.state == 1 || GameData.units.indexOf(targetUnit) == -1)) {
                    targetUnit = null;
                }
                if (activeDish != null && (activeDish.status != 0 || activeDish.owner == null)) {
                    activeDish = null;
                }
                // Pans from (bannerX, bannerY) to the focus over 5 interpolation steps, ending
                // after 6 frames, or after 10 frames when autoMove is set. Without focusUnit,
                // focusTile must be set.
                if (mode == 5 || needsRedraw) {
                    int toX;
                    int toY;
                    if (focusUnit != null) {
                        toX = (int) focusUnit.posX;
                        toY = (int) focusUnit.posY - 10 - focusUnit.elevation;
                    } else {
                        toX = focusTile.pixelX + 30;
                        toY = focusTile.pixelY + 15;
                    }
                    placeAt(Tween.interpolate(bannerX, toX, 5, animFrame, 0), Tween.interpolate(bannerY, toY, 5, animFrame, 0));
                    fadeTimer = 40;
                    if (autoMove) {
                        if (++animFrame >= 10) {
                            autoMove = false;
                            GameData.triggerEvent(251);
                            resetMap();
                        }
                    } else if (++animFrame >= 6) {
                        if (mode == 5) {
                            setMode(0);
                        } else {
                            needsRedraw = false;
                        }
                    }
                }
                // While a pan is running the rest of the simulation does not advance.
                if (needsRedraw) {
                    result = true;
                } else {
                    GameData.tick();
                    GameData.updateCamera();
                    if (mode == 6) {
                        // animCounter2 values 0-3 ease the camera in. step is animCounter2 - 5, so
                        // the tile is removed at frame 13, redrawn at frame 14 and the sequence
                        // ends at frame 23.
                        if (animCounter2 <= 3) {
                            MapGrid map = GameData.mapGrid;
                            // The camera may show 90 px beyond the map's left and right edges and
                            // 45 px above the top, but nothing below the bottom.
                            int x = Game.clamp(GameData.variables.values[5] - viewWidth / 2, map.left - 90, map.left + map.width + 90 - viewWidth);
                            int y = Game.clamp(GameData.variables.values[6] - viewHeight / 2, map.top - 45, map.height + map.top - viewHeight);
                            cameraX = Tween.interpolate(ingredientAmounts[0], x, 3, animCounter2, 50);
                            cameraY = Tween.interpolate(ingredientAmounts[1], y, 3, animCounter2, 50);
                        }
                        int step = animCounter2 - 5;
                        if (step == 8) {
                            GameData.setPhase(7);
                            int[] rect = this.cursorRect;
                            GameData.mapGrid.beginRedraw(rect[0], rect[1], rect[2], rect[3]);
                            // Rendering is off between the removal and the redraw, so the gap is
                            // never drawn half updated.
                            GameData.mapGrid.rendering = false;
                            GameData.mapGrid.removeTile(cursorTile, true);
                            GameData.mapGrid.endRedraw(rect[0], rect[1], rect[2], rect[3]);
                        }
                        if (step == 9) {
                            int[] rect = this.cursorRect;
                            GameData.mapGrid.beginRedraw(rect[0], rect[1], rect[2], rect[3]);
                            GameData.mapGrid.redraw(rect[0], rect[1], rect[2], rect[3]);
                            GameData.mapGrid.rendering = true;
                            GameData.mapGrid.endRedraw(rect[0], rect[1], rect[2], rect[3]);
                        }
                        if (step >= 18) {
                            // values[34] counts the remaining repeats. At 0 a scene is queued and
                            // the mode ends; otherwise the map resets for the next repeat.
                            if (--GameData.variables.values[34] <= 0) {
                                GameData.enqueueScene(100);
                                setMode(0);
                            } else {
                                resetMap();
                            }
                            GameData.triggerEvent(154);
                        }
                    } else if (mode == 0) {
                        debugStep = 10;
                        if (GameData.staffs[Game.ITEM_INDEX].status == 0 && GameData.mapGrid.byType[46].size > 0
                                && !GameData.hasEvent(238) && GameData.hasRoom()) {
                            GameData.triggerEvent(238);
                            GameData.staffs[Game.ITEM_INDEX].setStatus(1);
                            GameData.playerFlags.values[12] = 1;
                            GameData.saveAll();
                        }
                        // Rankings refresh when values[47] + 1 is a multiple of 40, and always on
                        // the first call.
                        boolean refreshRanking = (GameData.variables.values[47] + 1) % 40 == 0;
                        if (sortedValues == null) {
                            // sortedValues has room for 256 scores, so all the ingredient lists
                            // together must stay within that.
                            sortedValues = new int[256];
                            refreshRanking = true;
                        }
                        if (refreshRanking) {
                            // sampleCount is 70% of lists 0 and 1 only, at least 1. For example,
                            // 10 + 5 dishes give 10. The floor keeps the division below away from
                            // zero.
                            int sampleCount = Game.max((GameData.ingredientLists[0].size + GameData.ingredientLists[1].size) * 70 / 100, 1);
                            int count = 0;
                            for (int i = 0; i < GameData.ingredientLists.length; i++) {
                                Animation list = GameData.ingredientLists[i];
                                for (int j = 0; j < list.size; j++) {
                                    Dish dish = (Dish) list.elements[j];
                                    sortedValues[count] = dish.currentScore();
                                    count++;
                                }
                            }
                            // Sort the scores in ascending order
                            for (int i = 0; i < count - 1; i++) {
                                for (int j = count - 1; j > i; j--) {
                                    if (sortedValues[j - 1] > sortedValues[j]) {
                                        int swap = sortedValues[j];
                                        sortedValues[j] = sortedValues[j - 1];
                                        sortedValues[j - 1] = swap;
                                    }
                                }
                            }
                            GameData.topScore = 0;
                            GameData.topAverage = 0;
                            if (count > 0) {
                                // After the ascending sort this is the lowest score, and the
                                // average is over the lowest sampleCount scores.
                                GameData.topScore = sortedValues[0];
                                for (int i = 0; i < sampleCount; i++) {
                                    GameData.topAverage += sortedValues[i];
                                }
                                GameData.topAverage /= sampleCount;
                            }
                        }
                        animations.update();
                        if (!skipExtras) {
                            // Dish cooldowns tick down only in day modes 0 and 1.
                            if (GameData.variables.values[26] == 1 || GameData.variables.values[26] == 0) {
                                for (int i = 0; i < GameData.ingredientLists[0].size; i++) {
                                    Dish dish = (Dish) GameData.ingredientLists[0].elements[i];
                                    if (dish.cooldown > 0) {
                                        dish.cooldown--;
                                    }
                                }
                            }
                            if (GameData.variables.values[61] > 0) {
                                GameData.variables.values[61]--;
                                // checkHarvest runs once, on the frame the countdown reaches 0.
                                if (GameData.variables.values[61] == 0) {
                                    checkHarvest();
                                }
                            }
                            for (int i = 0; i < GameData.mapGrid.spots.length; i++) {
                                int decay = 1;
                                if (GameData.variables.values[43] > 0) {
                                    decay = 2;
                                }
                                // Spot cooldowns fall by 1 per frame, or by 2 while values[43] is
                                // above 0, and never below 0.
                                GameData.mapGrid.spots[i].cooldown = Game.max(GameData.mapGrid.spots[i].cooldown - decay, 0);
                            }
                            int currentHour = GameData.currentHour();
                            // The guest interval eases from 30 to 20 as mood rises over 200. It is
                            // 15 while values[43] is above 0, 1.5 times longer from 22:00 to 05:59
                            // and 0.75 times as long from 12:00 to 15:59. For example, 20 becomes
                            // 30 at night. A guest moves with a chance of 1 in the interval each
                            // frame.
                            int guestInterval = Tween.interpolate(30, 20, 200, GameData.customerMood(), 0);
                            if (GameData.variables.values[43] > 0) {
                                guestInterval = 15;
                            }
                            if (21 < currentHour || currentHour < 6) {
                                guestInterval = guestInterval * 150 / 100;
                            }
                            if (Game.randomInt(Game.max(12 <= currentHour && currentHour <= 15 ? guestInterval * 75 / 100 : guestInterval, 1)) == 0) {
                                moveGuest();
                            }
                            processCommands();
                            // At most one queued message is handled per frame, and only while
                            // nothing is pending. Empty text applies the reward with the flag set
                            // and shows nothing.
                            if (GameData.pendingMessages.size == 0 && GameData.messageQueue.size > 0) {
                                Object[] message = (Object[]) GameData.messageQueue.elements[0];
                                GameData.messageQueue.removeAt(0);
                                String text = (String) message[2];
                                GameData.applyReward((int[]) message[0], text.length() == 0, null, null);
                                if (text.length() > 0) {
                                    int kind = (Integer) message[1];
                                    if (kind == 6) {
                                        GameData.showMessageAt(kind, (String) message[2], 0, 100);
                                    } else {
                                        GameData.showNotice(kind, (String) message[2]);
                                    }
                                }
                            }
                            int eventCount = GameData.timedEvents.size;
                            for (int i = 0; i < eventCount; i++) {
                                Record rec = (Record) GameData.timedEvents.elements[i];
                                // A record bound to an hour waits for that hour. Then its hour is
                                // cleared so the countdown keeps running on later frames whatever
                                // the hour.
                                if (rec.hour != -1) {
                                    // Events bound to an hour wait until that hour starts
                                    if (hour != rec.hour) {
                                        continue;
                                    }
                                    rec.hour = -1;
                                }
                                rec.countdown--;
                                if (rec.countdown <= 0) {
                                    GameData.timedEvents.removeAt(i);
                                    GameData.variables.values[9] = rec.subjectId;
                                    GameData.applyEffects(GameData.resolveId(rec.effectId), true, rec.title, rec.text, rec.param);
                                    // Stepping i and eventCount back after removeAt keeps the next
                                    // record from being skipped.
                                    i--;
                                    eventCount--;
                                }
                            }
                            debugStep = 13;
                            // Group 1 resets its progress and runs every ready entity each frame.
                            GameData.lineProgress[1] = 0;
                            Entity[] entities = GameData.actorGroups[1];
                            for (int i = 0; i < entities.length; i++) {
                                if (entities[i].isReady()) {
                                    entities[i].run();
                                }
                            }
                            if (GameData.nextEventDelay <= 0) {
                                int[] progress = GameData.lineProgress;
                                groups: for (int i = 2; i < GameData.actorGroups.length; i++) {
                                    Entity[] group = GameData.actorGroups[i];
                                    // Groups 2 and up are walked one entity at a time from the
                                    // position kept in lineProgress. The walk stops at the first
                                    // entity that runs, then waits 40-79 frames. Progress is never
                                    // rewound here.
                                    while (progress[i] < group.length) {
                                        Entity entity = group[progress[i]];
                                        if (entity.isReady() && entity.run()) {
                                            GameData.nextEventDelay = Game.randomInt(40) + 40;
                                            break groups;
                                        }
                                        progress[i]++;
                                    }
                                }
                            } else {
                                GameData.nextEventDelay--;
                            }
                            if (recursionDepth == 0) {
                                GameData.uiPanels.panels[6].refresh();
                                GameData.uiPanels.panels[7].refresh();
                            }
                            int ticks;
                            // Clock ticks per frame: 2400 in day mode 3. 120 in modes 1 and 2 on
                            // day 0 or day 71 and later, and 120 from 11:00 to 22:59. 480
                            // otherwise.
                            if (GameData.variables.values[26] == 3) {
                                ticks = 2400;
                            } else {
                                int dayMode = GameData.variables.values[26];
                                boolean outsideDays = !(GameData.dayIndex() != 0 && 71 > GameData.dayIndex());
                                int hourNow = GameData.currentHour();
                                if (outsideDays && (dayMode == 1 || dayMode == 2)) {
                                    ticks = 120;
                                } else if (23 > hourNow && hourNow >= 11) {
                                    ticks = 120;
                                } else {
                                    ticks = 480;
                                }
                            }
                            // Modes 1 and 2 stop the clock on days 0-10, overriding the values
                            // above.
                            if (GameData.variables.values[26] == 1 || GameData.variables.values[26] == 2) {
                                int day = GameData.dayIndex();
                                if (day >= 0 && day < 11) {
                                    ticks = 0;
                                }
                            }
                            advanceClock(ticks);
                            debugStep = 14;
                            // A one-time check guarded by values[12]. It fires when the clock
                            // passes the end of a day (86400 seconds) on date values 15, 2, 3. The
                            // flags are saved before the command takes over.
                            if (GameData.variables.values[12] == 0 && GameData.variables.values[1] == 15 && GameData.variables.values[2] == 2
                                    && GameData.variables.values[3] == 3 && ticks + GameData.variables.values[4] >= 86400) {
                                GameData.variables.values[12] = 1;
                                GameData.playerFlags.values[11] = 1;
                                GameData.saveAll();
                                GameData.showMessage(101, GameData.variables.texts[0] + "\t16", null);
                                return canHandle(new Command(13));
                            }
                            debugStep = 15;
                            // An earlier step may have switched screens. In that case the rest of
                            // the frame is skipped.
                            if (!isCurrent()) {
                                return true;
                            }
                            // Every 200 frames, layer 4 units that are idle and unoccupied get
                            // action 12 for 40.
                            if (--GameData.variables.values[36] <= 0) {
                                GameData.variables.values[36] = 200;
                                for (int i = 0; i < GameData.mapGrid.layers[4].size; i++) {
                                    Unit unit = (Unit) GameData.mapGrid.layers[4].elements[i];
                                    if (unit.timer <= 0 && unit.occupant == null) {
                                        unit.setAction(12, 40);
                                    }
                                }
                            }
                            // After 9:00 on a contest day, the staff with the highest scores[1] is
                            // chosen, skipping status 2 and keeping the first on ties. With no
                            // such staff the contest ends with rank -99.
                            if (GameData.variables.values[40] != -1 && GameData.variables.values[38] == 0 && GameData.currentHour() >= 9) {
                                Scenario scenario = GameData.scenarios[GameData.variables.values[40]];
                                Staff best = null;
                                for (int i = 0; i < GameData.staffRoster.size; i++) {
                                    Staff candidate = (Staff) GameData.staffRoster.elements[i];
                                    if (candidate.status == 2 || best != null && candidate.scores[1] <= best.scores[1]) {
                                        candidate = best;
                                    }
                                    best = candidate;
                                }
                                if (best != null) {
                                    GameData.variables.values[41] = best.id;
                                    GameData.variables.values[9] = best.id;
                                    GameData.showMessage(158, scenario.title + "\t" + best.name, null);
                                    initLevel();
                                    return true;
                                }
                                GameData.triggerEvent(159);
                                GameData.finishBattle(-99);
                            }
                            debugStep = 133;
                            // Events and goal progress run only while a development is active and
                            // some roster unit is in state 3.
                            boolean developing = GameData.activeCook != null;
                            if (developing) {
                                developing = false;
                                for (int i = 0; i < GameData.rosters[0].size && !developing; i++) {
                                    if (((BattleUnit) GameData.rosters[0].elements[i]).state == 3) {
                                        developing = true;
                                    }
                                }
                            }
                            if (developing) {
                                int i = 0;
                                while (i < GameData.pendingEvents.size) {
                                    int[] event = (int[]) GameData.pendingEvents.elements[i];
                                    if (--event[2] > 0) {
                                        break;
                                    }
                                    Animation candidates = new Animation();
                                    Animation visible = new Animation();
                                    for (int j = 0; j < GameData.rosters[0].size; j++) {
                                        BattleUnit unit = (BattleUnit) GameData.rosters[0].elements[j];
                                        if (unit.state == 3 && unit.currentTask() == null) {
                                            candidates.add(unit);
                                            // Tests the unit's 10x34 box against the view inset by
                                            // 20 px, shifted by the camera.
                                            if (Bounds.intersects(unit.posX + (0 - cameraX), unit.posY + (24 - cameraY), 10.0F, 34.0F,
                                                    viewWidth - 20, viewHeight - 20)) {
                                                visible.add(unit);
                                            }
                                        }
                                    }
                                    // Prefer units that are on screen
                                    if (visible.size != 0) {
                                        candidates = visible;
                                    }
                                    if (candidates.size == 0) {
                                        i++;
                                        continue;
                                    }
                                    int pick = Game.randomInt(candidates.size);
                                    BattleUnit chosen = (BattleUnit) candidates.elements[pick];
                                    // A negative event[1] gives direction -1. Only one event
                                    // starts per frame.
                                    int direction = event[1] < 0 ? -1 : 0;
                                    chosen.startEvent(event[0], event[1], direction);
                                    GameData.pendingEvents.removeAt(0);
                                    break;
                                }
                                // goalValue rises by 1 per frame up to goalMax. Command 60 is sent
                                // once, when it reaches 75% with an empty goal mask or 90% in any
                                // case. For example, with goalMax 400 that is 300 or 360.
                                GameData.goalValue = Game.min(GameData.goalValue + 1, GameData.goalMax);
                                if (GameData.goalStage == 0
                                        && (GameData.goalValue >= GameData.goalMax * 75 / 100 && Game.bitCount(GameData.goalMask) == 0
                                        || GameData.goalValue >= GameData.goalMax * 90 / 100)) {
                                    Command command = new Command(60);
                                    command.actor = GameData.activeCook;
                                    command.product = GameData.activeCook.getProduct();
                                    command.option = 0;
                                    canHandle(command);
                                    GameData.goalStage = 1;
                                }
                                // Finishing needs a full goal, no pending events, no busy state-3
                                // unit, no lock, an empty mask and all cleared entries at 0.
                                if (GameData.goalValue >= GameData.goalMax && GameData.pendingEvents.size == 0) {
                                    boolean done = true;
                                    for (int j = 0; j < GameData.rosters[0].size; j++) {
                                        BattleUnit unit = (BattleUnit) GameData.rosters[0].elements[j];
                                        if (unit.state == 3 && unit.currentTask() != null) {
                                            done = false;
                                        }
                                    }
                                    if (done) {
                                        done = !GameData.isLocked();
                                    }
                                    if (done) {
                                        done = Game.bitCount(GameData.goalMask) == 0;
                                    }
                                    if (done) {
                                        for (int j = 0; j < GameData.cleared.length; j++) {
                                            if (GameData.cleared[j] != 0) {
                                                done = false;
                                            }
                                        }
                                    }
                                    // values[31] counts qualifying frames without resetting
                                    // between them. The 10th one advances goalStage 1 to 2, or
                                    // ends stage 2.
                                    if (done && ++GameData.variables.values[31] >= 10) {
                                        GameData.variables.values[31] = 0;
                                        if (GameData.goalStage == 1) {
                                            GameData.triggerEvent(177);
                                            GameData.goalStage = 2;
                                            return canHandle(new Command(61));
                                        }
                                        if (GameData.goalStage == 2) {
                                            GameData.triggerEvent(178);
                                            return canHandle(new Command(23));
                                        }
                                    }
                                }
                            }
                            BattleUnit current = null;
                            try {
                                // Units act in reverse order. An exception stops the loop for this
                                // frame. The failing unit is moved to the nearest spot if it lacks
                                // flag 2 and has non-zero kind and energy; otherwise it is
                                // removed.
                                for (int i = GameData.units.size - 1; i >= 0; i--) {
                                    current = (BattleUnit) GameData.units.elements[i];
                                    current.act();
                                }
                            } catch (Exception e) {
                                if (!current.hasFlag(2) && current.kind != 0 && current.energy != 0) {
                                    current.moveToNearest();
                                } else {
                                    GameData.removeUnit(current);
                                }
                            }
                            debugStep = 134;
                            Animation queue = null;
                            try {
                                int i = GameData.units.size - 1;
                                queue = null;
                                for (; i >= 0; i--) {
                                    current = (BattleUnit) GameData.units.elements[i];
                                    // Units whose tick returns false are collected and removed
                                    // after the loop, so the list is not changed while it is being
                                    // walked.
                                    if (!current.tick()) {
                                        if (queue == null) {
                                            queue = new Animation();
                                        }
                                        queue.add(current);
                                    } else {
                                        current.smoothPosition();
                                    }
                                }
                            } catch (Exception e) {
                                if (!current.hasFlag(2) && current.kind != 0 && current.energy != 0) {
                                    current.moveToNearest();
                                } else {
                                    GameData.removeUnit(current);
                                }
                            }
                            debugStep = 135;
                            if (queue != null) {
                                for (int i = 0; i < queue.size; i++) {
                                    try {
                                        GameData.removeUnit((BattleUnit) queue.elements[i]);
                                    } catch (Exception e) {}
                                }
                            }
                            computeDirtyRects();
                            debugStep = 22;
                            // Gathers flag 8 units for the object updates, growing the pool by 5
                            // slots when full.
                            actorPoolSize = 0;
                            for (int i = 0; i < GameData.units.size; i++) {
                                BattleUnit scanU = (BattleUnit) GameData.units.elements[i];
                                if (scanU.hasFlag(8)) {
                                    if (actorPoolSize >= actorPool.length) {
                                        BattleUnit[] grown = new BattleUnit[actorPool.length + 5];
                                        System.arraycopy(actorPool, 0, grown, 0, actorPool.length);
                                        actorPool = grown;
                                    }
                                    actorPool[actorPoolSize] = scanU;
                                    actorPoolSize++;
                                }
                            }
                            // Redraws are held off while objects update. An object that throws is
                            // removed, and i steps back to cover the shifted list.
                            GameData.mapGrid.redrawEnabled = false;
                            boolean changed = false;
                            for (int i = 0; i < GameData.mapGrid.objects.size; i++) {
                                try {
                                    if (((Unit) GameData.mapGrid.objects.elements[i]).update(actorPool, actorPoolSize)) {
                                        changed = true;
                                    }
                                } catch (Exception e) {
                                    GameData.mapGrid.objects.removeAt(i);
                                    i--;
                                }
                            }
                            GameData.mapGrid.redrawEnabled = true;
                            for (int i = 0; i < GameData.mapGrid.layers[4].size; i++) {
                                Unit unit = (Unit) GameData.mapGrid.layers[4].elements[i];
                                int level = unit.computeLevel();
                                if (level != unit.level) {
                                    unit.level = level;
                                    for (int a = 0; a < unit.parts.length; a++) {
                                        for (int b = 0; b < unit.parts[a].length; b++) {
                                            unit.parts[a][b].invalidate();
                                        }
                                    }
                                }
                            }
                            // Layers are flushed only when some object reported a change.
                            if (changed) {
                                GameData.world.flushLayers();
                            }
                            // Clears the used slots so the pool does not keep removed units alive.
                            for (int i = 0; i < actorPoolSize; i++) {
                                actorPool[i] = null;
                            }
                            // The spawn queue is checked every 20 frames. The head is dequeued
                            // only when it finds a target; otherwise it retries 20 frames later.
                            GameData.variables.values[37] = (GameData.variables.values[37] + 1) % 20;
                            if (GameData.spawnQueue.size > 0 && GameData.variables.values[37] == 0) {
                                BattleUnit newU = (BattleUnit) GameData.spawnQueue.elements[0];
                                newU.goal = newU.findNearbyTarget();
                                if (newU.goal != null) {
                                    newU.setPhase(0);
                                    newU.releaseTile();
                                    newU.clearCommands();
                                    Square sq = newU.goal.tile;
                                    newU.walkTo(0, sq.gridX, sq.gridY, 0, -1);
                                    newU.destination = newU.goal;
                                    newU.waitCount = 0;
                                    GameData.spawnQueue.removeAt(0);
                                }
                            }
                            updateWorkerAssignments();
                        }
                        // Runs in mode 0 even when skipExtras skips the simulation.
                        GameData.flush();
                    } else if (mode == 1 && buildProgress > 0) {
                        buildProgress--;
                    }
                    result = true;
                    // Nested calls never run updateScreen; only the top level does.
                    if (recursionDepth == 0 && !skipExtras) {
                        result = updateScreen();
                    }
                    int removedCount = 0;
                    try {
                        // Walks backwards so units removed during the loop do not shift entries
                        // still to be visited. The list is cleared afterwards even if a removal
                        // throws.
                        for (int i = GameData.mapGrid.removals.size - 1; i >= 0; i--) {
                            Unit unit = (Unit) GameData.mapGrid.removals.elements[i];
                            if (unit.pendingRemoval) {
                                unit.remove(true);
                                removedCount++;
                            }
                        }
                        if (removedCount > 0) {
                            checkHarvest();
                        }
                    } catch (Exception e) {}
                    if (GameData.mapGrid.removals.size > 0) {
                        GameData.mapGrid.removals.clear();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Moves the highlight to a button's cell from Game.pixelTable, only while no dialog is open.
     * Entries in buttonPositions are {column, row} indices.
     */
    private void updateButton(int buttonIndex) {
        if (this.dialogIndex == -1) {
            int[] buttonPos = buttonPositions[buttonIndex];
            if (buttonPos != null) {
                int px = buttonPos[0];
                int py = buttonPos[1];
                // Short-circuiting means unitTypes[activeIndex] is read only when one of the three
                // button cases matches. For button 1, activeIndex must then be a valid index.
                // Large units use column 9.
                int first = (buttonIndex == 1 || buttonIndex == 2 && this.targetIndex == -1 || buttonIndex == 4 && this.activeIndex != -1)
                        && GameData.unitTypes[this.activeIndex].isLarge() ? 9 : px;
                // Button 2 uses row 16 while a target is set.
                int second = buttonIndex == 2 && this.targetIndex != -1 ? 16 : py;
                this.placeAt(Game.pixelTable[first], Game.pixelTable[second]);
            }
        }
    }

    /**
     * Rebuilds the placement grids for the active unit. Arrays are indexed [y][x] and reallocated
     * only when the map's size changes.
     */
    private void updateGrids(Square tile) {
        MapGrid map = GameData.mapGrid;
        int w = map.columns();
        int h = map.rows();
        if (this.blocked == null || this.blocked.length != h || this.blocked[0].length != w) {
            int[] d = new int[]{h, w};
            this.blocked = (boolean[][]) Array.newInstance(Boolean.TYPE, d);
        }
        if (this.costGrid == null || this.costGrid.length != h || this.costGrid[0].length != w) {
            int[] d = new int[]{h, w};
            this.costGrid = (int[][]) Array.newInstance(Integer.TYPE, d);
        }
        for (int y = 0; y < this.blocked.length; ++y) {
            for (int x = 0; x < this.blocked[y].length; ++x) {
                this.costGrid[y][x] = this.placementResult(this.activeIndex, x, y, tile);
                // A cell is blocked exactly when its placement cost is 0.
                this.blocked[y][x] = this.costGrid[y][x] == 0;
            }
        }

        if (this.cellBurnt == null || this.cellBurnt.length != h || this.cellBurnt[0].length != w) {
            int[] d = new int[]{h, w};
            this.cellBurnt = (boolean[][]) Array.newInstance(Boolean.TYPE, d);
        }

        for (int y = 0; y < this.cellBurnt.length; ++y) {
            for (int x = 0; x < this.cellBurnt[y].length; ++x) {
                // A cell is marked when checkPlacement with the flag set returns 0.
                this.cellBurnt[y][x] = this.checkPlacement(this.activeIndex, x, y, tile, true) == 0;
            }
        }
    }
}
