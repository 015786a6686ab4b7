/*
 * Entry point: the first startApp builds the canvas, map and bug and opens the main menu; every
 * startApp shows the canvas and starts a new loop, which pauseApp and destroyApp stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * 游戏入口
 */
public final class GameMIDlet extends MIDlet
{
    private GameCanvas canvas;

    protected void startApp()
    {
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
            GameData.mapView = new MapView();
            GameData.player = new VampireScene();
            canvas.openMenu(false);
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp()
    {
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional)
    {
        canvas.stop();
    }
}
