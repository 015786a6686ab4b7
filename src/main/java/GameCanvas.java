/*
 * Runs the game on a full-screen canvas as a state machine driven by a loop thread. Each pass
 * calls update under the canvas lock, then repaints and sleeps out the rest of a 50 ms frame. Key
 * callbacks take the same lock to set bits in keyState, and update clears the pressed bits when it
 * ends, so each press is seen by one update. Scene 0 loads a map and switches to nextState, 1 is
 * the menu and 2 is game over; 3 and 9 pass each tick and frame to the bug and map kept in
 * GameData.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*
 * 全屏画布: 运行游戏循环(每50毫秒刷新一次), 记录按键, 切换场景
 * 状态: 0 加载, 1 菜单, 2 游戏结束, 3 游戏中, 9 城市地图
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Set by the constructor; the static key helpers read keys through it, so a canvas must exist
     * before they are called.
     */
    public static GameCanvas instance;

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static int fontHeight = font.getHeight();

    // 已刷新的次数
    public static int tickCount;

    private static Random rand = new Random();

    private static final String[] MENU_ITEMS = { "继续游戏", "开始游戏", "退出游戏" };

    /*
     * 按住和刚按下的键
     */
    public static final class KeyState
    {
        /**
         * Bits of keys down now: set on press and cleared only by keyReleased.
         */
        public int held;

        /**
         * Bits of keys pressed since the last update, which clears them; a tap pressed and
         * released between two updates still shows here for one update.
         */
        public int pressed;

        /**
         * Drops both sets at once, unlike update, which clears only pressed.
         */
        public void clear()
        {
            held = 0;
            pressed = 0;
        }
    }

    public KeyState keyState = new KeyState();

    public int state;

    // 加载之后进入的状态
    public int nextState;

    // 菜单的第一项: 游戏中为0(继续游戏), 否则为1
    private int menuFirst;

    private int menuIndex;

    private MIDlet midlet;

    /**
     * The only thread allowed to run; run returns once this no longer names it, so stop sets it to
     * null and a second start retires the older thread at its next pass.
     */
    private Thread loop;

    public GameCanvas(MIDlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        instance = this;
    }

    /**
     * Gives null when the resource cannot be read, so callers must check for it.
     */
    public static Image loadImage(String name)
    {
        try
        {
            return Image.createImage(name);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    // min 到 max 之间的随机数, 两端都包括
    public static int random(int min, int max)
    {
        // nextInt(max - min + 1) gives 0 .. max - min, so random(2, 5) draws 0..3 and returns
        // 2..5; a max below min makes the bound non-positive and nextInt throws.
        return min + rand.nextInt(max - min + 1);
    }

    public static boolean isHeld(int keyBits)
    {
        // True when any of the given bits is set, so isHeld(2048 | 8192) tests for up or left.
        return (instance.keyState.held & keyBits) != 0;
    }

    public static boolean isPressed(int keyBits)
    {
        return (instance.keyState.pressed & keyBits) != 0;
    }

    // 文字下面有一个像素的阴影
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color, int color2)
    {
        // The shadow is drawn first, one pixel down and right, so the main colour covers it where
        // they overlap.
        g.setColor(color2);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    // 把文字分成不超过 width 像素宽的行
    public static String[] wrapText(String text, int width)
    {
        Vector lines = new Vector();
        int start = 0;

        // start is the first character of the current line; at each i the width of characters
        // start..i is measured, and if character i would pass width, start..i-1 becomes a line and
        // i begins the next. With 12-pixel characters and width 30, "abcde" gives "ab", "cd", "e".
        for (int i = 1; i <= text.length(); i++)
        {
            // The length test comes first so substringWidth is never asked past the end; each line
            // holds at least one character, even one wider than width, and empty text gives an
            // empty array.
            if (i == text.length() || font.substringWidth(text, start, i + 1 - start) > width)
            {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public void setScene(int scene)
    {
        // Only sets state; the loading for scene 0 happens on the next update, using nextState.
        state = scene;
    }

    public void openMenu(boolean inGame)
    {
        // Within play the list starts at continue (0); otherwise continue is hidden and the cursor
        // starts on the new-game item.
        menuFirst = inGame ? 0 : 1;
        menuIndex = menuFirst;
        state = 1;
    }

    // 时间到了或被手掌打到了
    public void gameOver()
    {
        state = 2;
    }

    public void nextLevel()
    {
        GameData.stage++;
        GameData.subStage = 0;
        nextState = 9;
        setScene(0);
    }

    public synchronized void start()
    {
        loop = new Thread(this);
        loop.start();
    }

    public synchronized void stop()
    {
        // Does not interrupt the thread; it ends at the check at the top of its next pass.
        loop = null;
    }

    public void run()
    {
        while (true)
        {
            long startTime = System.currentTimeMillis();

            synchronized (this)
            {
                // The check and update share the lock with the key callbacks and paint, so no key
                // event lands halfway through an update.
                if (loop != Thread.currentThread())
                {
                    return;
                }
                update();
            }

            // Outside the lock, so paint, which takes it, can run while serviceRepaints waits for
            // it.
            repaint();
            serviceRepaints();

            // A 12 ms pass sleeps 38 ms; a 60 ms pass gives -10 and sleeps 1 ms.
            long wait = 50 - (System.currentTimeMillis() - startTime);
            try
            {
                Thread.sleep(wait > 0 ? wait : 1);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public void update()
    {
        tickCount++;

        switch (state)
        {
            case 0:
                // 先放置蚊子, 地图的镜头要用它的位置
                if (nextState == 9)
                {
                    // The town map is map 0 and a place loads map stage + 1, so stage 0 loads map
                    // 1; state switches in this same update, so loading takes one tick.
                    GameData.player.reset(true);
                    GameData.mapView.load(0);
                }
                else
                {
                    GameData.player.reset(false);
                    GameData.mapView.load(GameData.stage + 1);
                }
                state = nextState;
                break;
            case 1:
                // 2048 is up, 4096 down and 32768 fire (see keyBits); the cursor stays between
                // menuFirst and the last item.
                if (isPressed(2048) && menuIndex > menuFirst)
                {
                    menuIndex--;
                }
                if (isPressed(4096) && menuIndex < MENU_ITEMS.length - 1)
                {
                    menuIndex++;
                }
                if (isPressed(32768))
                {
                    switch (menuIndex)
                    {
                        case 0:
                            state = 3;
                            break;
                        case 1:
                            GameData.stage = 0;
                            GameData.subStage = 0;
                            nextState = 9;
                            setScene(0);
                            break;
                        case 2:
                            // This update and its repaint still finish; the loop returns at its
                            // next check.
                            stop();
                            midlet.notifyDestroyed();
                            break;
                    }
                }
                break;
            case 2:
                // Only mapped keys count: a key that keyBits turns into 0 leaves pressed at 0.
                if (keyState.pressed != 0)
                {
                    openMenu(false);
                }
                break;
            case 3:
            case 9:
                GameData.player.update();
                GameData.mapView.update();
                break;
        }

        // Cleared after every state, so each press reaches exactly one update; held bits stay.
        keyState.pressed = 0;
    }

    protected synchronized void paint(Graphics g)
    {
        // The full-canvas clip lets the black fill cover the whole screen before the game area is
        // narrowed.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // 游戏画面是左上角的 128x160
        g.setClip(0, 0, 128, 160);
        g.setFont(font);

        // State 0 has no case, so a loading frame shows only black.
        switch (state)
        {
            case 1:
                for (int i = menuFirst; i < MENU_ITEMS.length; i++)
                {
                    // Rows start at y 60 however many items are hidden and lie fontHeight + 4
                    // apart; the selected one is yellow and the rest white, all with a blue (255)
                    // shadow.
                    drawText(g, MENU_ITEMS[i], 64, 60 + (i - menuFirst) * (fontHeight + 4), Graphics.HCENTER | Graphics.TOP,
                            i == menuIndex ? 0xFFEA06 : 0xFFFFFF, 255);
                }
                break;
            case 2:
                drawText(g, "游戏结束", 64, 80, Graphics.HCENTER | Graphics.BASELINE, 0xFFEA06, 255);
                break;
            case 3:
            case 9:
                // Map first, then hand, then bug, each drawn over the last.
                GameData.mapView.paint(g);
                GameData.mapView.paintHand(g);
                GameData.player.render(g);
                break;
        }
    }

    protected synchronized void keyPressed(int keyCode)
    {
        int bits = keyBits(keyCode);
        keyState.held |= bits;
        keyState.pressed |= bits;
    }

    protected synchronized void keyReleased(int keyCode)
    {
        keyState.held &= ~keyBits(keyCode);
    }

    /*
     * 数字 d 为 1 << (d + 1), 上 2048, 下 4096, 左 8192, 右 16384, 确定 32768,
     * 左软键 262144, 右软键 524288
     */
    private int keyBits(int keyCode)
    {
        // KEY_NUM0..KEY_NUM9 are consecutive, so '5' gives 1 << 6 = 64; the digits fill bits
        // 1..10, below the arrows at 2048.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            return 1 << (keyCode - KEY_NUM0 + 1);
        }
        // Soft keys are matched by raw code before getGameAction, since MIDP gives them no game
        // action.
        if (keyCode == -6)
        {
            return 262144;
        }
        if (keyCode == -7)
        {
            return 524288;
        }

        // A code whose game action is none of these five, GAME_A..GAME_D included, gives 0 and is
        // ignored.
        switch (getGameAction(keyCode))
        {
            case UP:
                return 2048;
            case DOWN:
                return 4096;
            case LEFT:
                return 8192;
            case RIGHT:
                return 16384;
            case FIRE:
                return 32768;
        }
        return 0;
    }
}
