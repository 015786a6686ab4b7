/*
 * Launches the MIDlet headless and pauses it, then drives the game one update at a time through
 * the canvas's key callbacks and update, checking GameData and painted pixels. The helpers build
 * on each other: hold and press feed keys per update, pageThrough presses on while the bug's phase
 * is 3, and play loads a place as the loading scene does. step dodges the hand, toTarget and
 * findTarget put the bug on the target, feed sucks until the X-ray starts, and sweep waits it out.
 * All tests read the game's statics and the canvas through GameCanvas.instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * The game as the emulator starts it. Each test stops the loop thread (pauseApp) and steps the
 * game itself, pressing keys through the canvas.
 */
public class GameTest
{
    /**
     * Arrows and FIRE go through getGameAction, so these must be the codes the emulated device
     * reports; -6 and -7 match keyBits' soft-key checks.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private GameCanvas canvas;

    @Before
    public void start()
    {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
        // pauseApp calls canvas.stop, so the loop thread ends and only the test calls update from
        // here on.
        MIDletBridge.getMIDletAccess().pauseApp();
        canvas = GameCanvas.instance;
    }

    private void hold(int keyCode, int updates)
    {
        canvas.keyPressed(keyCode);
        // Stops early when the state changes, so a key that switches scene is not applied to the
        // new one; only the first update sees the press, later ones just the held bit.
        for (int state = canvas.state; updates > 0 && canvas.state == state; updates--)
        {
            canvas.update();
        }
        canvas.keyReleased(keyCode);
    }

    private void press(int keyCode)
    {
        hold(keyCode, 1);
    }

    private void pageThrough()
    {
        while (GameData.player.phase == 3)
        {
            press(FIRE);
        }
    }

    // Loads a place's map the way the end of its town-map dialogue does.
    private void play(int stage, int subStage)
    {
        GameData.stage = stage;
        GameData.subStage = subStage;
        canvas.nextState = 3;
        canvas.setScene(0);
        canvas.update();
    }

    // Flies six steps off when the hand has come down over the bug, then waits out its slap.
    private void step()
    {
        if (GameData.mapView.handState != 1)
        {
            canvas.update();
            return;
        }
        // Flies toward the middle of a 256-pixel-wide span, six updates with the arrow held.
        hold(GameData.player.posX < 128 ? RIGHT : LEFT, 6);
        // Also stops once play ends, since a hit or the clock moves state off 3.
        while (GameData.mapView.handState != 0 && canvas.state == 3)
        {
            canvas.update();
        }
    }

    // Puts the bug on the target spot, found through checkTarget; false while there is none.
    private boolean toTarget()
    {
        VampireScene bug = GameData.player;
        int x = bug.posX, y = bug.posY;
        // Tries top-left positions on a 10-pixel grid inside the background, 18 pixels short of
        // each far edge; the target accepts 19 consecutive places each way, and any run of 10 or
        // more holds a multiple of 10. On no hit the bug goes back where it was.
        for (bug.posY = 0; bug.posY <= GameData.mapView.backHeight - 18; bug.posY += 10)
        {
            for (bug.posX = 0; bug.posX <= GameData.mapView.backWidth - 18; bug.posX += 10)
            {
                if (GameData.mapView.checkTarget())
                {
                    return true;
                }
            }
        }
        bug.posX = x;
        bug.posY = y;
        return false;
    }

    private void findTarget()
    {
        // Keeps stepping the game while play lasts and either the hand is active or no target spot
        // is found.
        while (canvas.state == 3 && (GameData.mapView.handState != 0 || !toTarget()))
        {
            step();
        }
    }

    // Presses the digits (and holds the arrows) on the target until the X-ray starts; returns the sucks.
    private int feed(String digits, int... arrows)
    {
        int sucks = 0;
        while (GameData.player.phase < 2 && canvas.state == 3)
        {
            if (GameData.mapView.handState == 1)
            {
                step();
                continue;
            }
            // Counts a suck when the bug is already on the target, or when the hand is idle and
            // toTarget can place it; the order means toTarget never moves a bug that is already on
            // target.
            if (GameData.mapView.checkTarget() || GameData.mapView.handState == 0 && toTarget())
            {
                sucks++;
            }
            for (int i = 0; i < digits.length(); i++)
            {
                // A char widens to its code, so '5' is KEY_NUM5 and maps to bit 64.
                canvas.keyPressed(digits.charAt(i));
            }
            for (int i = 0; i < arrows.length; i++)
            {
                canvas.keyPressed(arrows[i]);
            }
            canvas.update();
            // Clearing held too makes every pass a fresh press of the same keys.
            canvas.keyState.clear();
        }
        return sucks;
    }

    // Runs the X-ray sweep until the bug stops, where the skip prompt shows.
    private void sweep()
    {
        int x, y;
        do
        {
            // Ends after the first update that leaves the bug where it was.
            x = GameData.player.posX;
            y = GameData.player.posY;
            canvas.update();
        }
        while (x != GameData.player.posX || y != GameData.player.posY);
    }

    private int pixel(int x, int y)
    {
        // Paints straight into an off-screen image, skipping repaint; the game area is its
        // top-left 128x160, and the mask drops alpha.
        Image screen = Image.createImage(176, 220);
        canvas.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void theMenuStartsANewGame()
    {
        assertEquals(1, canvas.state);
        // The main menu opens on item 1, so DOWN then UP comes back to the new-game item; the
        // extra update runs the loading scene.
        press(DOWN);
        press(UP);
        press(FIRE);
        canvas.update();
        assertEquals(9, canvas.state);
        assertEquals(0, GameData.stage);
    }

    @Test
    public void quittingClosesTheGame()
    {
        // From item 1, DOWN reaches the exit item.
        press(DOWN);
        press(FIRE);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }

    @Test
    public void theTownMapTellsTheStoryAndOpensThePlace()
    {
        press(FIRE);
        canvas.update();
        assertEquals(3, GameData.player.phase);
        assertEquals(0x301010, pixel(64 + 9, 40 + 9));
        pageThrough();

        press(FIRE);
        String[] hint = GameCanvas.wrapText("还是先去超市转转，那里人多！", 60);
        // Two hint lines per page, (n + 1) / 2 pages: with 5 lines there are 3 pages, the first
        // two DOWNs keep phase 3 and the third ends it.
        for (int page = 1; page < (hint.length + 1) / 2; page++)
        {
            press(DOWN);
            assertEquals(3, GameData.player.phase);
        }
        press(DOWN);
        assertEquals(0, GameData.player.phase);
        assertEquals(40, GameData.player.posY);

        // RIGHT stays held through the first two DOWN updates, so those move diagonally.
        canvas.keyPressed(RIGHT);
        hold(DOWN, 2);
        canvas.keyReleased(RIGHT);
        hold(DOWN, 13);
        press(FIRE);
        pageThrough();
        canvas.update();
        assertEquals(3, canvas.state);
        assertEquals(123, GameData.player.posX);
    }

    @Test
    public void playFliesUnderTheMaskTowardTheTarget()
    {
        play(0, 0);
        // The bug is placed before the map loads, so the camera starts from its new place.
        assertEquals(123 - 64, GameData.mapView.cameraX);
        // The camera starts with the bug at the middle of the 128x160 view: 123 - 64 and 136 - 80.
        assertEquals(136 - 80, GameData.mapView.cameraY);
        assertEquals(3, GameData.player.phase);
        pageThrough();

        canvas.keyPressed(UP);
        hold(LEFT, 1);
        canvas.keyReleased(UP);
        // One update up and left moves 5 each way, 123, 136 to 118, 131.
        assertEquals(118, GameData.player.posX);
        assertEquals(131, GameData.player.posY);
        assertEquals(0, pixel(127, 0));
        assertEquals(0x301010, pixel(GameData.player.posX - GameData.mapView.cameraX + 9, GameData.player.posY - GameData.mapView.cameraY + 9));

        findTarget();
        assertEquals(3, canvas.state);
        assertTrue(GameData.mapView.checkTarget());
    }

    @Test
    public void feedingFillsTheGaugeThenTheXRayLeadsToTheNextPlace()
    {
        play(1, 0);
        // Flying right while sucking: the last suck still starts the sweep.
        assertEquals(25, feed("5", RIGHT));
        assertEquals(2, GameData.player.phase);
        assertTrue(GameData.player.maskOff);
        // FIRE during the X-ray does not leave phase 2.
        press(FIRE);
        assertEquals(2, GameData.player.phase);
        sweep();
        // The soft key after the sweep moves from place 1 to place 2 and opens its story on the
        // town map.
        press(LEFT_SOFT);
        canvas.update();
        assertEquals(9, canvas.state);
        assertEquals(2, GameData.stage);
        assertEquals(3, GameData.player.phase);
    }

    @Test
    public void theHandSwatsABugThatStaysPut()
    {
        play(0, 0);
        pageThrough();
        // Waits for the hand to start, then gives it nine updates with the bug left still.
        while (GameData.mapView.handState == 0)
        {
            canvas.update();
        }
        for (int i = 0; i < 9; i++)
        {
            canvas.update();
        }
        assertEquals(2, canvas.state);
        // Any mapped key leaves game over for the main menu.
        press('1');
        assertEquals(1, canvas.state);
    }

    @Test
    public void theGameEndsWhenTheClockRunsOut()
    {
        play(0, 0);
        pageThrough();
        int start = GameCanvas.tickCount;
        // The clock's fourth cell is drawn at 5:00 and at each m:05, not m:5.
        assertEquals(0xFFFFFF, pixel(36, 154));
        while (canvas.state == 3)
        {
            // Seconds left, as the clock counts them: after 1155 updates 300 - 55 = 245 and 245 %
            // 60 = 5, the 4:05 frame.
            if ((300 - (GameCanvas.tickCount - start) / 21) % 60 == 5)
            {
                assertEquals(0xFFFFFF, pixel(36, 154));
            }
            step();
        }
        // 5:00, one second every 21 updates
        assertEquals(300 * 21, GameCanvas.tickCount - start);
        assertEquals(2, canvas.state);
        // LEFT does nothing in the menu; FIRE takes the new-game item.
        press(LEFT);
        press(FIRE);
        canvas.update();
        assertEquals(9, canvas.state);
    }

    @Test
    public void thePauseMenuGoesBackToTheSamePlay()
    {
        play(0, 0);
        pageThrough();
        hold(RIGHT, 3);
        press(RIGHT_SOFT);
        assertEquals(1, canvas.state);
        int x = GameData.player.posX;
        // An update in the menu must not move the bug; item 0, continue, then returns to the same
        // play without reloading.
        canvas.update();
        press(FIRE);
        assertEquals(3, canvas.state);
        assertEquals(x, GameData.player.posX);
        assertEquals(0, GameData.player.phase);
    }

    @Test
    public void theApartmentGoesRoomByRoomThenEndsAtTheMenu()
    {
        play(2, 2);
        // Every digit at once; the count is the same as with the single key in the school test.
        assertEquals(25, feed("0123456789"));
        sweep();
        press(LEFT_SOFT);
        pageThrough();
        canvas.update();
        assertEquals(3, canvas.state);
        assertEquals(3, GameData.subStage);
        // Room 3 starts with the bug at x 108.
        assertEquals(108, GameData.player.posX);

        feed("0123456789");
        sweep();
        press(FIRE);
        pageThrough();
        assertEquals(1, canvas.state);
        press(FIRE);
        canvas.update();
        assertEquals(9, canvas.state);
        assertEquals(0, GameData.stage);
    }

    @Test
    public void eachPlaceOpensOnlyFromItsSpotOnTheTownMap()
    {
        // Each pair is the top-left corner of a place's spot; one pixel to its left must not open
        // it.
        int[][] corners = { { 72, 113 }, { 242, 77 }, { 124, 37 } };
        for (int stage = 0; stage < 3; stage++)
        {
            GameData.stage = stage;
            canvas.nextState = 9;
            canvas.setScene(0);
            canvas.update();
            pageThrough();
            GameData.player.posX = corners[stage][0] - 1;
            GameData.player.posY = corners[stage][1];
            press(FIRE);
            pageThrough();
            assertEquals(9, canvas.state);
            GameData.player.posX = corners[stage][0];
            press(FIRE);
            pageThrough();
            canvas.update();
            assertEquals(3, canvas.state);
        }
    }

    // Steps the bug from the target until it is off, then puts it back; returns the steps.
    private int reach(int dx, int dy)
    {
        // Counts the starting spot as one step, so reach(-1, 0) + reach(1, 0) - 1 counts each
        // place once: from the 5th of 19, 5 + 15 - 1 = 19.
        int steps = 0;
        for (; GameData.mapView.checkTarget(); steps++)
        {
            GameData.player.posX += dx;
            GameData.player.posY += dy;
        }
        GameData.player.posX -= steps * dx;
        GameData.player.posY -= steps * dy;
        return steps;
    }

    @Test
    public void theTargetIsAStrictTwentyPixelSquare()
    {
        play(2, 1);
        findTarget();
        // Centres strictly inside the 20-pixel square: 19 places each way.
        assertEquals(19, reach(-1, 0) + reach(1, 0) - 1);
        assertEquals(19, reach(0, -1) + reach(0, 1) - 1);
    }

    @Test
    public void theHandHitsOnlyInsideItsBox()
    {
        play(1, 0);
        while (GameData.mapView.handState == 0)
        {
            canvas.update();
        }
        // The box spans x - 6 .. x + 23 and y - 21 .. y + 39 around where the bug was, edges out.
        GameData.player.posX += 23;
        while (GameData.mapView.handState != 0)
        {
            canvas.update();
        }
        assertEquals(3, canvas.state);
        while (GameData.mapView.handState == 0)
        {
            canvas.update();
        }
        // 22 right and 38 down lies inside the box, so the slap ends play.
        GameData.player.posX += 22;
        GameData.player.posY += 38;
        while (canvas.state == 3)
        {
            canvas.update();
        }
        assertEquals(2, canvas.state);
    }

    @Test
    public void theCameraEasesAfterTheBugAndStaysOnTheMap()
    {
        press(FIRE);
        canvas.update();
        pageThrough();
        hold(RIGHT, 9);
        for (int i = 0; i < 40; i++)
        {
            canvas.update();
        }
        // After the bug stops, the camera is left 1 to 3 pixels short of centring it.
        int gap = GameData.player.posX - 64 - GameData.mapView.cameraX;
        assertTrue(gap > 0 && gap < 4);
        hold(RIGHT, 60);
        hold(DOWN, 40);
        // On a 320x192 map the 18-pixel bug stops at 302 and the camera at the right and bottom
        // edges.
        assertEquals(320 - 18, GameData.player.posX);
        assertEquals(320 - 128, GameData.mapView.cameraX);
        assertEquals(192 - 160, GameData.mapView.cameraY);

        GameData.mapView.backWidth = 100;
        GameData.mapView.backHeight = 150;
        canvas.update();
        // With a map smaller than the view, the right-edge limit wins across (100 - 128 = -28) and
        // the top limit wins down (0).
        assertEquals(100 - 128, GameData.mapView.cameraX);
        assertEquals(0, GameData.mapView.cameraY);
    }

    @Test
    public void keysMapToTheGamesBits()
    {
        canvas.keyPressed('5');
        canvas.keyPressed('2');
        canvas.keyPressed(UP);
        canvas.keyPressed(LEFT_SOFT);
        // '5' gives bit 64, '2' bit 8, UP 2048 and the left soft key 262144.
        assertTrue(GameCanvas.isPressed(64) && GameCanvas.isPressed(8) && GameCanvas.isHeld(2048));
        assertTrue(GameCanvas.isPressed(262144) && !GameCanvas.isPressed(524288));
        canvas.keyReleased(UP);
        canvas.update();
        // The update clears pressed, and UP's release clears its held bit; the digits stay held
        // since they were never released.
        assertFalse(GameCanvas.isPressed(64) || GameCanvas.isHeld(2048));
        assertTrue(GameCanvas.isHeld(64) && GameCanvas.isHeld(8));
    }

    @Test
    public void wrapTextKeepsEachLineWithinTheWidth()
    {
        String text = "我是一只嗜血的蚊子，而且只喜欢吃年轻女孩的血";
        String[] lines = GameCanvas.wrapText(text, 60);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
        {
            assertTrue(GameCanvas.font.stringWidth(lines[i]) <= 60);
            if (i + 1 < lines.length)
            {
                // Adding the next line's first character must overflow, so no line could have been
                // longer.
                assertTrue(GameCanvas.font.stringWidth(lines[i] + lines[i + 1].charAt(0)) > 60);
            }
            joined.append(lines[i]);
        }
        assertEquals(text, joined.toString());
    }
}
