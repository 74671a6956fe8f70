package unnamed;

import PrileVex.CNewsViewApp;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import multime.FakeDisplay;
import multime.MultiME;
import multime.io.FakeConnector;

// BEGIN FORM CLASS

/**
 * This class implements a submit mechanism for submitting messages via SMS.
 */
public final class SmsSendForm implements CommandListener, Runnable
{
	static
	{
		MultiME.classLoaded("cm");
	}
	
	public CNewsViewApp app;
	public FakeDisplay display;
	public Displayable previousDisplayable;
		
	public Form mainForm, editForm;
	public TextField payloadField;
	public ChoiceGroup recipientChoice;
	
	// configuration data
	public static String[] names;
	public static String[] numbers;
	public static String[] messagePrefixes;
	public static String[] fieldLabels;
	public static String header;
	public static boolean loaded = false;
	
	// Commands
	public static Command sendCommand = new Command(Messages.getMessage(156), Command.SCREEN, 3);
	
	// **************** CONSTRUCTOR SECTION *********
	
	public static void parseConfig(String data)
	{
		// Layout: a header, then groups of four fields (name, number, prefix, label). Example: 9
		// items give 2 entries, and incomplete trailing groups are ignored.
		Vector configItems = StringUtil.split(data, '#');
		try
		{
			int i = 0, n = 0;
			
			// parse SMS submit form header (optionally multiline)
			header = (String)configItems.elementAt(n++);
			
			// count number of SMS submit items
			names = new String[(configItems.size()-1)/4];
			numbers = new String[(configItems.size()-1)/4];
			messagePrefixes = new String[(configItems.size()-1)/4];
			fieldLabels = new String[(configItems.size()-1)/4];
			
			// parse submit items
			for(i=0; i < names.length; i++)
			{
				names[i] 			= (String)configItems.elementAt(n++);
				numbers[i] 			= (String)configItems.elementAt(n++);
				messagePrefixes[i] 	= (String)configItems.elementAt(n++);
				fieldLabels[i] 		= (String)configItems.elementAt(n++);
			}
			
			loaded = true;
		}
		catch(Throwable t)
		{ 
			loaded = false;
		}
	}
	
	/**
	 * Expects parseConfig to have filled header and names. Otherwise unescapeNewlines(header)
	 * throws on null.
	 */
	public SmsSendForm(CNewsViewApp theApp, Displayable parent)
	{
		// set application
		this.app = theApp;
		
		// get display
		this.display = FakeDisplay.getDisplay(this.app);
		
		// save parent displayable
		this.previousDisplayable = parent;
		
		// create the first form with list of recipients to choose from
		mainForm = new Form(Messages.getMessage(156));
		mainForm.append(new StringItem(StringUtil.unescapeNewlines(header),null));
		recipientChoice = new ChoiceGroup("",ChoiceGroup.EXCLUSIVE,names,null);
		mainForm.append(recipientChoice);
		mainForm.addCommand(sendCommand);
		mainForm.addCommand(CNewsViewApp.backCommand);
		mainForm.setCommandListener(this);
	}
	
	// **************** HELPER SECTION *********
	
	public final void show()
	{
		display.setCurrent(mainForm);
	}
	
	private void close()
	{
		// After this the instance is no longer usable, because its forms and display are released.
		display.setCurrent(previousDisplayable);
		
		// release components that are not needed anymore
		payloadField = null;
		editForm = null;
		recipientChoice = null;
		mainForm = null;
		app = null;
		display = null;
	}
	
	// **************** EVENT HANDLING SECTION *********
	
	public final void commandAction(Command c, Displayable d)
	{
		// give MultiME a chance to handle any preview events first
		if(MultiME.previewCommandAction(this, c, d))
		{
			return;
		}
		
		if(c==CNewsViewApp.backCommand)
		{
			close();
		}
		else if(c==sendCommand)
		{
			// if second form not yet initialized and fieldLabel.length > 0
			if(editForm == null && fieldLabels[recipientChoice.getSelectedIndex()].length() > 0)
			{
				// show second form
				showEditForm();
			}
			else
			{
				// send in background
				sendInBackground();
			}
		}
	}
	
	private final void sendInBackground()
	{
		// The status text replaces the recipient list, and run later overwrites it with the
		// result.
		display.setCurrent(mainForm);
		mainForm.deleteAll();
		mainForm.append(new StringItem(Messages.getMessage(85) +"...", null));
		// Sending runs on its own thread so that commandAction returns before the message goes
		// out.
		new Thread(this).start();
	}
	
	private void showEditForm()
	{
		editForm = new Form(Messages.getMessage(156));
		payloadField = new TextField(
			StringUtil.unescapeNewlines(fieldLabels[recipientChoice.getSelectedIndex()]),
			"",
			75,
			TextField.ANY);
		editForm.append(payloadField);
		editForm.addCommand(sendCommand);
		editForm.addCommand(CNewsViewApp.backCommand);
		editForm.setCommandListener(this);
		display.setCurrent(editForm);
	}
	
	public final void run()
	{
		// Back may release mainForm while this thread still reports to it.
		Form form = mainForm;
		try
		{
			MessageConnection message = null;
			try
			{
				int selectedIndex = recipientChoice.getSelectedIndex();
				// send using WMA
				String recipient = "sms://"+numbers[selectedIndex];
				message = (MessageConnection) FakeConnector.open(recipient);
				TextMessage msg = (TextMessage) message.newMessage(MessageConnection.TEXT_MESSAGE);// new text message
				msg.setAddress(recipient);// set recipient
				
				// compose message from prefix and given payload
				String text = messagePrefixes[selectedIndex];
				if(payloadField!=null) text += payloadField.getString();
				msg.setPayloadText(text);// set message text
				
				// send the message
				message.send(msg);
				
				// display message sent
				form.deleteAll();
				form.append(new StringItem(Messages.getMessage(6) + ". ", null));
				form.removeCommand(sendCommand);
			}
			catch(Throwable t)
			{
				// display any error message sending the message
				form.deleteAll();
				form.append(new StringItem(Messages.getMessage(47) + ": " + t.getMessage(), null));
			}
			// Only a connection that was actually opened needs closing. Its error has already been
			// shown.
			if(message == null) return;
			try
			{
				// close message connection
				message.close();
			}
			catch(IOException ioe)
			{
				// display caught error
				form.deleteAll();
				form.append(new StringItem(Messages.getMessage(47) + ": " + ioe.getMessage(), null));
			}
		}
		catch(Exception e)
		{
			// display any error message sending the message
			form.deleteAll();
			form.append(new StringItem(Messages.getMessage(47) + ": " + e.getMessage(), null));
		}
	}
	
	public static void staticClinitSuperClone(){
		MultiME.classLoaded("cm");
		loaded = false;
		sendCommand = new Command(Messages.getMessage(156), Command.SCREEN, 3);
	}
	
	public static void staticSuperCleaningRoutine(){
		names = null;
		numbers = null;
		messagePrefixes = null;
		fieldLabels = null;
		header = null;
		loaded = false;
		sendCommand = null;
	}
}
