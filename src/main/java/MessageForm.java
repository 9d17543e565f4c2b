/*
 * Shows a titled text message with a single OK command. Any command sent to this form sets the
 * display back to the screen passed in as next.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** 
 * 
 * Form that shows a message; OK returns to the given screen.
 * 
 *
 */
public class MessageForm extends Form implements CommandListener {
	Display display;
	Displayable returnTo;
	
	public MessageForm(Displayable next, Display display, String title, String message) {
		super(title);
		append(message);
		this.display = display;
		this.returnTo = next;
		
		addCommand(new Command("OK", Command.OK, 1));
		setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		// Which command fired is not checked.
		this.display.setCurrent(this.returnTo);
	}
}
