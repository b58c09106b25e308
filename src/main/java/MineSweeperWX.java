/*
 * Entry point that stores itself in a static field and shows the difficulty menu from its
 * constructor, so the lifecycle methods have nothing to do.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MineSweeperWX extends MIDlet {
	/**
	 * DifficultyMenu reads this field to get the Display.
	 */
	public static MIDlet midlet;
	
    public MineSweeperWX() {
        midlet = this;
        DifficultyMenu menu = new DifficultyMenu("マインスイーパー");
        Display.getDisplay(this).setCurrent(menu);
    }

    public final void startApp() throws MIDletStateChangeException {
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
}
