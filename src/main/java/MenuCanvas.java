import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen canvas that shows a background image, an optional centered title and a
 * numbered menu of NamedCommands that can be toggled open and closed.
 * 
 * Key mapping:
 * <ul>
 * <li>1-9: Activate the corresponding menu entry (while the menu is open).</li>
 * <li>UP/DOWN: Move the selection in the menu.</li>
 * <li>FIRE: Activate the selected menu entry.</li>
 * <li>LEFT/RIGHT and 0-9: Ignored.</li>
 * <li>Any other key: Open or close the menu.</li>
 * </ul>
 */
public final class MenuCanvas extends Canvas implements MenuHost {
	/**
	 * Associate a listener with the menu. The listener receives the NamedCommand of a
	 * menu entry when it is activated.
	 * 
	 * @param listener The listener to receive menu events.
	 */
	public final void setCommandListener (CommandListener listener) {
		// The local copy is needed because activateCommand fires events through it directly, not
		// through the superclass.
		super.setCommandListener (listener);
		commandListener = listener;
	}

	/**
	 * The commands of the menu, ordered by priority.
	 */
	private Vector commands = new Vector ();

	/**
	 * The background picture of the menu.
	 */
	private Image backgroundImage;
	
	/**
	 * Is the menu currently open (visible)?
	 */
	private boolean menuOpen;

	/**
	 * Which menuitem has the focus?
	 */
	private int selectedIndex;

	/**
	 * The caption drawn at the top of the canvas.
	 */
	private String title;
	
	/**
	 * The currently active command listener.
	 */
	private CommandListener commandListener;

	/**
	 * Create a new menu instance.
	 * 
	 * @param browser Not used.
	 */
	public MenuCanvas (BrowserCore browser) {
		/* Turn on fullscreen mode. */
		setFullScreenMode (true);
 	}
	
	  /**
   * Add a command to the menu. Only NamedCommands are accepted, other commands are ignored.
   * The commands are kept sorted by their priority.
   * 
   * @param command The command to be added to the list.
   */
	public final void addCommand (Command command) {
		/* Add commands to command vector in their priority order. */
		if (command instanceof NamedCommand) {
			// Only NamedCommands carry the priority, URI and target that the menu needs.
			NamedCommand wnc = (NamedCommand) command;
			
			/* Run though the commands in an attempt to find a command with a higher priority. */
			for (int i = 0; i < commands.size(); i++) {
				// The strictly greater test inserts a new command after all existing ones of equal
				// priority, so equal priorities keep the order in which they were added.
				if (((NamedCommand) commands.elementAt (i)).getPriority () > wnc.getPriority ()) {
					commands.insertElementAt (wnc, i);
					return;
				}
			}
			// This is reached on an empty list or when no command has a higher priority; the
			// command goes to the end.
			commands.addElement (wnc);
		}
	}
	  
	/**
	* Execute the command. Access the commandListener and fire the
	* commandAction event.
	* @param index The index of the command to execute.
	*/
	private void activateCommand (int index) {
		// When the menu is closed, or the index is out of range, nothing is fired, so stale
		// indices are harmless. A null listener also leaves the menu open.
		if (menuOpen && (commandListener != null) && (index >= 0) && (index < commands.size())) {
			NamedCommand activeCommand = (NamedCommand) commands.elementAt (index);
			
			/* Fire the event to the commandListener. */
			commandListener.commandAction (activeCommand, this);

			/* Activating the command closes the menu. */
			menuOpen = false;

			/* Repaint to remove the now hidden menu. */
			repaint ();
		}
	}

	
/**
 * Load the menu from the given parameters and data-stream. Only image streams are handled: the menu entries
 * and the title are taken from the fields and the stream is used as background image.
 * 
 * @param fields The map of values that is expected as properties.
 * @param mime The mime type of the stream.
 * @param length The length of the data.
 * @param data The data-stream of the background image.
 */
public final void loadMenu (Hashtable fields, String mime, long length, InputStream data) {
	// A null mime throws here. Non-image streams leave the menu, title and background unchanged.
	if (mime.startsWith ("image")) {
		/* Build up the commands from the fields 'Text', 'Uri', 'Type', 'Priority' and 'Target' (at most 10 entries). */
		for (int i = 0; i < 10; i++) {
			// Entries are read as Text0/Uri0 through Text9/Uri9. The first index missing either
			// field ends the scan, so later entries are never read.
			String text = (String) fields.get ("Text" + i);
			String uri = (String) fields.get ("Uri" + i);
			
			/* Fetch the type value, if no valid type (1-8) is defined map it to the ITEM type. */
			int type = BrowserCore.parseInt ((String) fields.get ("Type" + i), -1);
			// A missing or unparsable Type gives -1 from parseInt and falls back to ITEM.
			if ((type <= 0) || (type > 8)) {
				type = Command.ITEM;
			}

			/* Add the command to the menu. */
			if ((text != null) && (uri != null)) {
				// A missing Priority defaults to 0. A missing Target is passed on as null.
				addCommand (new NamedCommand (null, type, BrowserCore.parseInt ((String) fields.get ("Priority" + i), 0), uri, (String) fields.get ("Target" + i), text));
			} else {
				// The entries must be numbered without gaps, because the loop stops at the first
				// incomplete one.
				break;
			}
		}
	
		/* Get the menu caption from the field set (if any). */
		setTitle ((String) fields.get ("Title"));

		// If decoding fails, an image loaded earlier is kept and not cleared.
		try {
			/* Try to create the background image. */
			backgroundImage = Image.createImage (data);
		} catch (Exception e) {
			/* Nothing to do, the backgroundImage won't be drawn. */
		}		
	}
}

/**
 * Not used by this canvas.
 */
public final void onShow () {
}

/**
 * Not used by this canvas.
 */
public final void onHide () {
}
	
    /**
     * Direct number selection runs first. Digits then skip the navigation switch, so a digit that
     * the device maps to a game action is still ignored.
     */
    protected final void keyPressed(int keyCode) {
    	/* If the menu is open the entries can be activated directly using the keys 1-9. */
    	if (menuOpen && (keyCode >= '1') && (keyCode <= '9')) {
    		/* Translate the key to the menu entry index ('1' is the first entry). */
    		int index = keyCode - '1';
    		// An index past the end falls through, and the digit is then ignored below.
    		if ((index >= 0) && (index < commands.size ())) {
    			/* Execute the command. */
    			activateCommand (index);
    			return;
    		}
    	}

    	/* Navigation within the menu. */
    	switch (((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) ? 0 : getGameAction (keyCode)) {
		// FIRE acts only while the menu is open, because activateCommand checks menuOpen.
		case Canvas.FIRE:
			/* Execute the selected command. */
			activateCommand (selectedIndex);
			return;
			
		case Canvas.UP:
			/* Move the cursor up one position (until the first position has been reached). */
			selectedIndex--;
			// With an empty command list, UP leaves selectedIndex at 0.
			if (selectedIndex < 0) {
				selectedIndex = 0;
			}
			
			/* The new highlighting also requires a redraw. */
			repaint ();
			return;
				
		case Canvas.DOWN:
			/* Move the cursor down one position (until the last position has been reached). */
			selectedIndex++;
			// With an empty list this sets selectedIndex to -1, and FIRE then does nothing because
			// of the range check in activateCommand.
			if (selectedIndex >= commands.size ()) {
				selectedIndex = commands.size () - 1;
			}
			
			/* The new highlighting also requires a redraw. */
			repaint ();
			return;
				
		case Canvas.RIGHT:
		case Canvas.LEFT:
			/* Do nothing (deactivate keys). */
			return;
    	}
	
		/* Check defined keys. */
		switch (keyCode)
    	{
			// Digits are consumed here so they never toggle the menu. This includes 1-9 while the
			// menu is closed.
			case KEY_NUM0:
			case KEY_NUM1:               
			case KEY_NUM2:                
			case KEY_NUM3:                
			case KEY_NUM4:                
			case KEY_NUM5:               
			case KEY_NUM6:                
			case KEY_NUM7:                
			case KEY_NUM8:                
			case KEY_NUM9:
				/* Number keys are ignored here. */
				return;
				
			// Every unmapped key toggles the menu. This includes soft keys, since the canvas is
			// full-screen.
			default:
				/* Toggle the menu state (open-close). */
				menuOpen = !menuOpen;
				
				/* And repaint the canvas. */
				repaint ();
    	}
    }

	protected final void paint (Graphics g) {
		int width = getWidth ();
		int height = getHeight ();

		/* Get the current font in order to paint the title and menu text. */
		Font font = g.getFont ();
		
		/* Height of the title bar and of the bottom bar. */
		int fontHeight = font.getHeight () + 6;

		/* Fill the background in black. */
		g.setColor (0x000000);
		g.fillRect (0, 0, width, height);

		/* Paint the background image if we have one. */
		if (backgroundImage != null) {
			/* Center the backgroundImage on the screen. */
			g.drawImage (backgroundImage, (width - backgroundImage.getWidth ()) / 2, (height - backgroundImage.getHeight ()) / 2, Graphics.TOP | Graphics.LEFT);
		}
		
		/* Do we have a caption displayed we need to paint that as well. */
		if (title != null) {
			/* Fill the background of the caption bar. */
			g.setColor (0x333333);
			g.fillRect (0, 0, width, fontHeight);
			
			/* Caption is drawn in white, horizontally centered. */
			int captionWidth = font.stringWidth (title);
	
			/* Advance to the right place and paint. */
			g.setColor (0xffffff);
			// The y of 3 matches the padding included in fontHeight.
			g.drawString (title, (width - captionWidth) / 2, 3, Graphics.TOP | Graphics.LEFT);
		}
	
		/* Do we need to paint a menu? */
	    if (menuOpen) {
			/* Find the maximum width of the menu entries. */
			int iconWidth = 0;
			
			/* Each entry reserves the space of the fontheight + 6. */
			int iconHeight = font.getHeight () + 6;
	
			/* Compute the maximum needed iconWidth so that all entries get the same width. */
			for (int i = 0; i < commands.size (); i++) {
				NamedCommand namedCommand = (NamedCommand) commands.elementAt (i);

				/* Get the label of the current entry. */
				String menu = "" + (i + 1) + ".  " + namedCommand.getLabel ();
				
				/* Is the label wider then any of the other entries? */
				int menuWidth = font.stringWidth (menu);
				if (menuWidth > iconWidth) {
					iconWidth = menuWidth;
				}
			}
		
			/* The entries are stacked vertically at the bottom of the screen, in the order of the command list. */
			for (int y = 0, i = height - (commands.size () * iconHeight); y < commands.size (); y++, i += iconHeight) {
				/* Get the current entry. */
				NamedCommand namedCommand = (NamedCommand) commands.elementAt (y);

				/* Determine the text to use for the entry. */
				String menu = "" + (y + 1) + ".  " + namedCommand.getLabel ();
			
				/* Background color of the entry (light grey if selected). */
				if (selectedIndex == y) {
					g.setColor (0xdddddd);
				} else {
					g.setColor (0xffffff);
				}
	
				/* Fill the background of the entry. */
				g.fillRect (0, i, iconWidth + 10, iconHeight);

				/* Border of the entry (red if selected). */
				if (selectedIndex == y) {
					g.setColor (0xff0000);
				} else {
					g.setColor (0x888888);
				}
				// One pixel is subtracted from the height so the outline of each entry stays
				// within its own row.
				g.drawRect (0, i, iconWidth + 10, iconHeight - 1);
			
				/* Paint the text of the entry. */
				if (selectedIndex == y) {
					// The alpha byte is ignored by setColor, so this is black, the same as the
					// unselected text.
					g.setColor (0xff000000);
				} else {
					g.setColor (0x000000);
				}
				g.drawString (menu, 5, i + 3, Graphics.TOP | Graphics.LEFT);
			}
		} else {

			/* Bottom bar in black. */
			g.setColor (0x000000);
			g.fillRect (0, height - fontHeight, width, fontHeight);
		
			/* Compute the width of the "Menu" string. */
			int menuWidth = font.stringWidth ("Menu");
		
			/* Corner points of the tab behind the "Menu" label. */
			int menuTab[] = { 
				0, height - fontHeight,
				menuWidth + 10, height - fontHeight,
				menuWidth + 10, height,
				menuWidth + 30, height,
			};
		
			/* And fill the tab in grey. */
			g.setColor (0x333333);
			g.fillRect (0, height - fontHeight, menuWidth + 10, fontHeight);
			// Points 2 to 7 form the slanted edge to the right of the rectangle, spanning 20
			// pixels at the bottom.
			g.fillTriangle (menuTab [2], menuTab [3], menuTab [4], menuTab [5], menuTab [6], menuTab [7]);
			
			/* The label is drawn in white. */
			g.setColor (0xff<<16 | 0xff<<8 | 0xff);
			g.drawString ("Menu", 5, height - fontHeight + 3, Graphics.TOP | Graphics.LEFT);
		}
    }
/**
 * Set a title string for the menu.
 * 
 * The title is drawn by the canvas itself, the title of the superclass is cleared.
 * 
 * @param caption The text to display as caption for the current canvas.
 */
public final void setTitle (String caption) {
	/* Set the internal canvas title and clear the title of the superclass. */
	title = caption;
	// Clearing the superclass title keeps the platform from also showing a title.
	super.setTitle (null);
}}
