/*
 * Draws and drives a two-page high score screen: page 0 shows the best clear points and page 1 the
 * best funds up to a year. step() picks a random eligible staff index, loads the sprite set into
 * view, sets mode 0 and passes label keys from indexPairs to enterWith. render() reads view, so it
 * runs between step() and finish(), which clears view. advance() counts ticks, flips pages on two
 * key codes and pops the screen on held key 2. render() uses tick and page to animate the arrows
 * and character and to choose the score.
 */
package app.screen;

import java.io.IOException;
import java.util.Vector;

import app.render.ButtonPainter;
import core.Game;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteSet;

/**
 * ハイスコア画面を表すクラス。
 */
public final class RankForm extends BaseScreen {
    /**
     * Frame counter advanced in advance(); render derives the arrow bob and character frame from
     * it.
     */
    private int tick;
    private int page;
    private int animFrame;
    /**
     * Only 0 is ever assigned; it indexes indexPairs and gates both drawing and input.
     */
    private int mode;
    private int staffIndex;
    private SpriteSet view;
    /**
     * For each mode, two indices into Game.labelKeys that step hands to enterWith.
     */
    private static final int[][] indexPairs = {{0, 2}};

    public RankForm() {
        super(3);
    }

    @Override
    public final int getSetting(int key, int index) {
        // Every key and index reads as 0.
        return 0;
    }

    @Override
    public final void render(Graphics g) {
        super.render(g);
        // Centres a 240x240 area and shifts it down 13; with a 480-wide screen the x offset is
        // (480-240)/2 = 120.
        g.translate((Units.width() - 240) / 2 + 0, (Units.height() - 240) / 2 + 13);

        try {
            Font font = g.getFont();
            Game.selectBestScore();
            // The best score is selected first and is replaced by the year score on page 1.
            long score = Game.getBestScore();
            if (this.page == 1) {
                Game.selectYear();
                score = Game.getYearScore();
            }


                if (this.mode == 0) {
                    data.drawWindow(g, 200, 170, 0, "ハイスコア " + (this.page + 1) + "/2");

                    // tick%20/5 runs 0..3, so the left arrow steps x from 44 to 41 and the right
                    // arrow from 193 to 196, moving in opposite directions.
                    ButtonPainter.drawIcon(g, 1, 44 - this.tick % 20 / 5, 42,
                            data.icons.images[1], 3, 16);

                    ButtonPainter.drawIcon(g, 1, this.tick % 20 / 5 + 193, 42,
                            data.icons.images[1], 1, 18);

                    String text = "最高クリアポイント";
                    if (this.page == 1) {
                        text = formatLocalized("<0>年までの最高資金", 15);
                    }

                    g.setColor(Graphics.rgb(60, 100, 200));
                    // Taking half the text width off x 120 centres the text in the 240-wide area.
                    g.drawString(text, 120.0F - (float)font.stringWidth(text) / 2.0F, 59.0F);

                    this.view.draw(g, 29, 78, 0, 0);
                    this.view.draw(g, 53, 158, 4, this.animFrame);
                    this.view.draw(g, 184, 158, 5, this.animFrame);
                    // Sprite 4's frame count wraps the frame index that sprites 4 and 5 share.
                    this.animFrame = (this.animFrame + 1) %  this.view.sprites[4].getFrameCount();
                    text = data.record.names[this.page + 0];
                    // The character and icon appear only once this page's stored name differs from
                    // its default.
                    if (!text.equals(core.Game.defaultNames[this.page + 0])) {
                        data.drawCharacter(g, 120, 157, 4, data.frameFor(4,  this.tick),  this.staffIndex, 0, -1, 0, null);
                        Game.drawIcon(g, 120, 127, 53,  this.tick);
                    }

                    g.setColor(Graphics.rgb(0, 0, 60));
                    g.drawString(text, 120.0F - (float)font.stringWidth(text) / 2.0F, 166.0F);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString("ﾊｲｽｺｱ", 58.0F, 186.0F);
                    text = "";
                    // Page 0 formats points and page 1 yen; any other page leaves the text empty.
                    if (this.page == 0) {
                        text = formatQuantity("P", score);
                    } else if (this.page == 1) {
                        text = formatYen(score);
                    }

                    g.setColor(Graphics.rgb(200, 100, 60));
                    // Subtracting the full width right-aligns the score so it ends at x 186.
                    g.drawString(text, 186.0F - (float)font.stringWidth(text), 186.0F);
                }
            } finally {
                g.translate(0, 0);
            }

    }

    @Override
    public final boolean step() throws IOException {
        super.step();
        Vector candidates = new Vector();

        int i;
        // An index is eligible when its flags[0] entry is positive, flag 8 is set and flag 256 is
        // not.
        for(i = 0; i < data.record.flags[0].length; ++i) {
            if (data.record.flags[0][i] > 0
                    && data.staffList[i].hasFlag(8)
                    && !data.staffList[i].hasFlag(256)) {
                candidates.addElement(new Integer(i));
            }
        }

        // Stays -1 when there are no candidates. Otherwise it is one randomly chosen staff index,
        // passed to drawCharacter.
        this.staffIndex = -1;
        if (candidates.size() > 0) {
            i = (Integer)candidates.elementAt(core.Game.random(candidates.size()));
            this.staffIndex = i;
        }

        // A new set is built on each step and released in finish.
        this.view = new SpriteSet("img5.inf", "seb5.inf", null, null, null, null, null);
        this.view.loadFrom(ralrarex.android.common.Options.get(1, 3));
        this.mode = 0;

        int[] pair = indexPairs[this.mode];
        // A null entry skips enterWith.
        if (pair != null) {
            i = pair[0];
            enterWith(core.Game.labelKeys[i], core.Game.labelKeys[pair[1]]);
        }

        return true;
    }

    @Override
    public final void applySetting(int key, int value) {
    }

    @Override
    public final boolean advance() throws IOException, InterruptedException {
        super.advance();
        // Wraps to 0 before overflow, so tick%20 stays non-negative.
        this.tick = (this.tick + 1) % Integer.MAX_VALUE;
        if (this.mode == 0) {
            if (Canvases.isPressed(65536)) {
                // Adding 2 keeps the result non-negative: page 0 goes to 1 and page 1 to 0.
                this.page = (this.page - 1 + 2) % 2;
            } else if (Canvases.isPressed(262144)) {
                this.page = (this.page + 1) % 2;
            } else if (Game.isHeld(2)) {
                // The result of popTop becomes the result of advance.
                return loop.popTop();
            }
        }

        return true;
    }

    @Override
    public final boolean finish() {
        super.finish();
        // Guards against finish running before step; nulling view makes a repeat call skip
        // release.
        if (this.view != null) {
            this.view.release();
        }

        this.view = null;
        return true;
    }

    @Override
    public final String toString() {
        return "RankForm:" + this.mode;
    }
}
