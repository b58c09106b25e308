/*
 * Shows a three-item list of difficulty levels. When an item is chosen, it starts a game canvas
 * with that level's mine count, runs the canvas on its own thread and makes it the current screen.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class DifficultyMenu extends List implements CommandListener {
	private int mines;
	
    public DifficultyMenu(String title) {
		super(title, Choice.IMPLICIT);
        setTitle("マインスイーパー");
        append("かんたん", null);
        append("ふつう", null);
        append("むずい", null);
        addCommand(new Command("", Command.SCREEN, 0));
        setCommandListener(this);
	}

	/**
	 * Any command starts a game. Index 0, 1 and 2 map to 20, 40 and 60 mines, and any other index,
	 * such as -1 with nothing selected, maps to 50.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		switch (getSelectedIndex()) {
			case 0:
				mines = 20;
				break;
			case 1:
				mines = 40;
				break;
			case 2:
				mines = 60;
				break;
			default:
				mines = 50;
				break;
		}

		MinesweeperCanvas canvas = new MinesweeperCanvas(false, mines);
        Display.getDisplay(MineSweeperWX.midlet).setCurrent(canvas);
        new Thread(canvas).start();
	}
}
