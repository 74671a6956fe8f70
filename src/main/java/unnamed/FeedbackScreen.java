/*
 * Asks for a phone number on a form, sends it as a query parameter of a GET request through the
 * shared cache's download, and shows the progress. parseHeader must run before construction. If it
 * left no field label, the constructor returns early and every instance field stays null. Send
 * goes from commandAction to startSend, which shows progress and starts run on a new thread. Back
 * goes through close, which restores returnScreen and drops the references.
 */
package unnamed;

import PrileVex.CNewsViewApp;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;

public final class FeedbackScreen
	implements CommandListener, Runnable
{
	public CNewsViewApp app;
	public FakeDisplay display;
	public Displayable returnScreen;

	public Form form;
	public TextField phoneField;

	static {
		MultiME.classLoaded("bs");
	}

	/**
	 * Set only by parseHeader; while it is null the constructor builds no form.
	 */
	private static String fieldLabel = null;
	public static String formTitle = null;

	public static Command sendCommand = new Command(Messages.getMessage(247), Command.SCREEN, 3);

	public static String getTitle() {
		// Falls back to message 246 when no title was parsed or it is empty.
		if (formTitle == null || formTitle.length() == 0) return Messages.getMessage(246);
		return formTitle;
	}

	/**
	 * Takes parts 0 and 1 of the split on '#'. If fewer parts come back, elementAt throws and the
	 * catch swallows it, which can leave fieldLabel set while formTitle keeps its earlier value.
	 */
	public static void parseHeader(String text) {
		try {
			Vector parts = StringUtil.split(text, '#');
			fieldLabel = (String)parts.elementAt(0);
			formTitle = (String)parts.elementAt(1);
		} catch (Throwable e) {
			
		}
	}

	public FeedbackScreen(CNewsViewApp app, Displayable returnScreen) {
		if (fieldLabel == null) return;
		this.app = app;
		this.display = FakeDisplay.getDisplay(this.app);
		this.returnScreen = returnScreen;

		form = new Form(getTitle());
		// Holds at most 75 characters under the PHONENUMBER constraint.
		phoneField = new TextField(StringUtil.unescapeNewlines(fieldLabel), "", 75, TextField.PHONENUMBER);

		form.append(phoneField);
		form.addCommand(sendCommand); 
		form.addCommand(CNewsViewApp.backCommand);
		form.setCommandListener(this);
	}

	public final void show() {
		display.setCurrent(form);
	}

	private void close() {
		display.setCurrent(returnScreen);

		phoneField = null;
		form = null;
		app = null;
		display = null;
	}

	public final void commandAction(Command c, Displayable d) {
		// A true result from previewCommandAction consumes the command before this class sees it.
		if (MultiME.previewCommandAction(this, c, d)) return;
		if (c == CNewsViewApp.backCommand) {
			close();
			return;
		}

		if (c == sendCommand) {
			startSend();
		}
	}

	private final void startSend() {
		display.setCurrent(form);
		form.deleteAll();
		form.append(new StringItem(Messages.getMessage(85) + "...", null));
		// The request runs on its own thread so the UI is not blocked while it waits.
		new Thread(this).start();
	}

	public final void run() {       
		StringBuffer sb = null;
		
		try {
			// Removing the command stops a second request from being started on this form.
			form.removeCommand(sendCommand);
			form.deleteAll();
			form.append(new StringItem(Messages.getMessage(85) + ". ", null));    
			sb = new StringBuffer();
			sb.append("http://");
			sb.append("data.news.example");
			sb.append("/ufunc.aspx?op=");
			sb.append(2);
			sb.append("&to=");
			sb.append(UrlEncoder.encode(this.phoneField.getString()));
			// The response is discarded. Only sending the request matters; a failed one returns null.
			if (CNewsViewApp.cache.download(sb.toString()) == null) return;
			// Reached only when download returned a body; the form then switches to message 6.
			form.deleteAll();      
			form.append(new StringItem(Messages.getMessage(6) + ". ", null));    
		} catch (Exception e) {
			
		}
	}

	/**
	 * Sets the static fields back to their initial values.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bs");
		fieldLabel = null;
		formTitle = null;
		sendCommand = new Command(Messages.getMessage(247), Command.SCREEN, 3);
	}

	/**
	 * Drops the static references.
	 */
	public static void staticSuperCleaningRoutine() {
		fieldLabel = null;
		formTitle = null;
		sendCommand = null;
	}
}
