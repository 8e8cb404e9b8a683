/*
 * Screen 1, shown when startup fails. render covers the screen in black and prints a heading, the
 * exception and a prompt. advance quits the application once key bit 20 (the confirm key) is
 * pressed.
 */
package app.screen;

import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Input;

/** 起動に失敗したときの画面。原因を出し、決定キーでアプリを終える。 */
public final class ErrorForm extends BaseScreen {

    private final Exception error;

    public ErrorForm(Exception error) {
        super(1);
        this.error = error;
    }

    @Override
    public void render(Graphics g) {
        super.render(g);
        g.setColor(0x000000);
        g.fillRect(0, 0, Units.width(), Units.height());
        g.setColor(0xFF6060);
        g.drawString("エラーが発生しました", 8, 8);
        g.setColor(0xFFFFFF);
        // String.valueOf prints "null" for a null error instead of throwing.
        g.drawString(String.valueOf(this.error), 8, 28);
        g.drawString("決定キーで終了します", 8, 48);
    }

    @Override
    public boolean advance() throws java.io.IOException, InterruptedException {
        super.advance();
        // The press check fires only on the frame the key goes down, so holding the key from an
        // earlier screen does not quit.
        if (Input.getInstance().isPressed(1 << 20)) {
            this.app.quit();
        }
        return true;
    }
}
