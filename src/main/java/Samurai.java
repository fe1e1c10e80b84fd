/*
 * Hosts the game canvas: the constructor creates and shows it, startApp runs its loop and ends the
 * MIDlet when runGameLoop returns true, pauseApp stops the loop and destroyApp requests exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet for the game.
 */
public class Samurai extends MIDlet {

    private static SamuraiGameCanvas game;

    public Samurai() {
        game = new SamuraiGameCanvas(this);
        Display.getDisplay(this).setCurrent(game);
    }

    public void startApp() {
        if (game.runGameLoop()) {
            notifyDestroyed();
        }
    }

    public void pauseApp() {
        game.stopLoop();
    }

    public void destroyApp(boolean unconditional) {
        game.requestExit();
    }
}
