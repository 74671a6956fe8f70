/*
 * Loads a list of items from the server, shows them in a ListCanvas, and saves the chosen item as
 * a filter value in the settings before telling the app. All state is static, so each new instance
 * replaces the one before. The constructor builds the canvas and starts loading on a background
 * thread. The response is decoded and read as a status byte, an item count, then one int and two
 * UTF strings per item. Back or a selection returns to the screen saved by show and clears the
 * references.
 */
package unnamed;

import PrileVex.CNewsViewApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.MultiME;

public final class ItemListScreen
	implements CommandListener
{
// Форма редактирования фильтра/исключений

	static
	{
		MultiME.classLoaded("bu");
	}
	
	private static Command cmdSelect = new Command(Messages.getMessage(3), Command.OK, 3);
	
	private static Command cmdConfirm = new Command(Messages.getMessage(19), Command.SCREEN, 3);
	

    private static ListCanvas listScreen; 


  
	private static FakeDisplay display;
	private static Displayable previousScreen;
	private static CNewsViewApp app;
	/**
	 * Mode 0 picks op 12, title 240 and key "ADFLT"; any other value picks op 10, title 239 and
	 * key "FLT".
	 */
	private static int mode;

	/**
	 * Reused for the request URL and then for each row's text.
	 */
	private static StringBuffer textBuffer = new StringBuffer();
	/**
	 * Row i shows items[i]. The extra row from message 241 has no entry, so with 3 items row 3
	 * fails the sel < items.length test and saves an empty filter.
	 */
	private static Entry items[] = null;

	public static final Displayable getListScreen() { return listScreen; }

	public ItemListScreen(CNewsViewApp app, int mode)
	{

		ItemListScreen.app = app;
		ItemListScreen.display = FakeDisplay.getDisplay(app);
		ItemListScreen.mode = mode;

	    listScreen = new ListCanvas(); 

		listScreen.setListTitle((mode == 0)
			? Messages.getMessage(240)
			: Messages.getMessage(239)
		);
		listScreen.setMessage(Messages.getMessage(33) + "...");

		listScreen.addCommand(CNewsViewApp.backCommand);
		listScreen.addCommand(cmdConfirm);
		listScreen.addCommand(cmdSelect);

		listScreen.setCommandListener(this);
		startLoad(false);
	}

	private static void startLoad(final boolean force) {
		try{
			// Network and parsing run on a new thread so the UI stays responsive; a failure to
			// start it is ignored.
			new Thread(new Runnable () {
				public void run() {
					reload(force);
				}
			}).start();
		} catch (Throwable e) {
			
		}
	}

	private static final void loadItems()
	{
		DataInputStream dis = null;
		try
		{
			// Cleared first, so a selection made during loading saves an empty filter.
			ItemListScreen.items = null; 
			listScreen.clear();
			listScreen.setMessage(Messages.getMessage(33) + "...");  
			listScreen.repaint();
 
			textBuffer.setLength(0);
			textBuffer.append("http://");
			textBuffer.append(CNewsViewApp.serverHost);
			textBuffer.append("/GData.aspx?op=");
			if (mode == 0) {
				textBuffer.append(12);
			} else {
				textBuffer.append(10);
			}

			// A null result makes the ByteArrayInputStream constructor throw, which ends in the
			// catch below and shows message 154.
			byte[] bytes = CNewsViewApp.cache.load(textBuffer.toString(), true);			
			dis = new DataInputStream(new ByteArrayInputStream(bytes));

			byte errcode = dis.readByte();
			// Status 0 means success; any other code is shown through
			// TvGuideScreen.describeErrorCode.
			if (errcode == 0)  
			{
				int count = dis.readInt();
				// each item takes at least an int and two UTF length prefixes
				if (count < 0 || count > dis.available() / 8) {
					// For example, 40 bytes left after the count allow at most 5 items; a larger
					// or negative count ends here.
					throw new IOException();
				}
				ItemListScreen.items = new Entry[count];

				for (int i = 0; i < count; i++)  
				{
					items[i] = new Entry(dis.readInt(), dis.readUTF(), dis.readUTF(), null);
					textBuffer.setLength(0);
					textBuffer.append(items[i].name);
					// A row reads "name - value", or just the name when the value is empty.
					if (items[i].value.length() > 0)
					{
						textBuffer.append(" - ");
						textBuffer.append(items[i].value);
					}

					listScreen.append(textBuffer.toString());
				}

				listScreen.append(Messages.getMessage(241));
			}
			else
			{
				textBuffer.setLength(0);
				textBuffer.append(Messages.getMessage(154));
				textBuffer.append(": ");
				textBuffer.append(TvGuideScreen.describeErrorCode(errcode));

				listScreen.clear();
				listScreen.setMessage(textBuffer.toString());  
			}
		}
		catch (Throwable e)
		{
			listScreen.clear();                                     
			listScreen.setMessage(Messages.getMessage(154));
		}
		finally
		{
			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch (Throwable e) { }
			}

			// Repainting in finally shows the result of success, error and failure alike.
			listScreen.repaint();
		}
	}

	public static void show(Displayable currentScreen)
	{
		// A null argument keeps whatever the display shows now as the return target.
		previousScreen = (currentScreen == null)
			? display.getCurrent()
			: currentScreen;

		display.setCurrent(listScreen);
	}

	private static void clear()
	{
		// After this the screen must be built again with a new instance before show works.
		display = null;
		listScreen = null;
		app = null;
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (MultiME.previewCommandAction(this, c, d)) return;
		if (c == CNewsViewApp.backCommand)
		{
			// Back from any other displayable is ignored.
			if (d == listScreen)
			{
				display.setCurrent(previousScreen); clear();  
				return;
			}
		}
		else if (c == cmdSelect || c == cmdConfirm || c == ListCanvas.selectCommand)
		{
			applySelection();
		}
		
	}

	private final void applySelection()
	{
	   String filter = "";
	   int sel = listScreen.selectedIndex;
	   if (sel != -1 && items != null && sel < items.length) {
		   // A nonzero id is saved as its decimal text, for example 7 becomes "7"; id 0 saves the
		   // item's name instead.
		   filter = items[sel].id != 0 ? Integer.toString(items[sel].id) : items[sel].name;
		}
	
		SettingsStore store = CNewsViewApp.settings;
		store.setValue((mode == 0)
			? "ADFLT"
			: "FLT", filter);

		// Called after the value is saved, so the app reads the new filter.
		app.onFilterChanged();
		display.setCurrent(previousScreen); clear();
	}

	public static void reload(boolean direct)
	{
		loadItems();
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("bu");
		cmdSelect = new Command(Messages.getMessage(3), Command.OK, 3);
		cmdConfirm = new Command(Messages.getMessage(19), Command.SCREEN, 3);
		textBuffer = new StringBuffer();
		items = null;
	}

	public static void staticSuperCleaningRoutine()
	{
		cmdSelect = null;
		cmdConfirm = null;
		listScreen = null;
		display = null;
		previousScreen = null;
		app = null;
		mode = 0;
		items = null;
	}
}
