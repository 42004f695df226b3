/*
 * Shows a form whose title comes from the static titleBuffer and whose text comes from textBuffer.
 * Both are read only in the constructor, so callers must fill the buffers before creating the
 * screen. Its single back command hands control to the owner's showScreen(1).
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class InfoScreen extends Form implements CommandListener {

	private midlet midlet;
	/**
	 * Changing this buffer later does not affect a screen that already exists.
	 */
	public static StringBuffer textBuffer = new StringBuffer("");
	public static StringBuffer titleBuffer = new StringBuffer("");
	private final Command okCommand = new Command(TextRenderer.texts[14], Command.BACK, 2);
	private StringItem infoItem = null;

	public InfoScreen(midlet owner) {
		super(titleBuffer.toString());
		new Command(TextRenderer.texts[16], Command.BACK, 2);
        
	    	midlet = owner;
	    	infoItem = new StringItem("", textBuffer.toString());
	        
			append(infoItem);
			addCommand(okCommand); 
			setCommandListener(this);
	}

	/**
	 * Only okCommand is added, so every command event leads back to screen 1.
	 */
	public final void commandAction(Command comm,Displayable disp) {
		
		 this.midlet.showScreen(1);
		 
	}
}
