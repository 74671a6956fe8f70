/*
 * Runs an account flow on one Form: it loads the offered plans and registers a profile, logs in
 * with an id and a code, shows account details, and switches a subscription on or off. Each
 * network step clears the form and starts a Runnable on a new Thread. That thread builds a query
 * with a random ts value, passes it through CNewsViewApp.encodeRequest, loads the reply bytes with
 * CNewsViewApp.cache.load and reads a leading error byte. All data lives in static fields that the
 * constructor, commandAction and the worker threads share. The int state records which step is
 * showing, so Next and Back know where to go.
 */
package unnamed;

import PrileVex.CNewsViewApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;

public final class RegistrationScreen implements CommandListener {
	/**
	 * Shown above the two login fields.
	 */
	public static String infoText;
	/**
	 * Shown above the registration form fields.
	 */
	public static String profileHeader;
	/**
	 * When true, the menu and the plan choice are skipped: showMenu goes straight to loading
	 * plans, registration sends the first plan, and account details leave out the plan and toggle
	 * parts. The static block sets it true; only staticSuperCleaningRoutine sets it false.
	 */
	public static boolean skipSelection;
	private static FakeDisplay display;
	/**
	 * Screen that restoreDisplay shows again; when the constructor gets null, it takes whatever
	 * the display currently shows.
	 */
	private static Displayable previousScreen;
	/**
	 * A single Form reused by every step; each step clears it with StringUtil.clearForm and
	 * appends new items.
	 */
	private static Form mainForm;
	/**
	 * Two-entry list, shown only when skipSelection is false; returnToMain reads its
	 * selectedIndex.
	 */
	private static ListCanvas menuForm;
	private static ChoiceGroup genderGroup;
	private static ChoiceGroup planGroup;
	/**
	 * Holds the first name on the registration form but the numeric user id on the login form, and
	 * doLogin parses it as the id.
	 */
	private static TextField firstNameField;
	/**
	 * Holds the last name on registration and the numeric code on login; doLogin sends that code
	 * as ck2.
	 */
	private static TextField lastNameField;
	private static TextField phoneField;
	private static TextField emailField;
	private static TextField cityField;
	private static TextField countryField;
	private static TextField modelField;
	private static TextField birthDateField;
	/**
	 * Set to a new random value on each registration or login and sent as ck1; sessionKey2 and
	 * userId come back from the server. The constructor skips the menu only when all three are
	 * non-zero.
	 */
	public static long sessionKey1;
	public static long sessionKey2;
	public static int userId;
	/**
	 * Last byte of the account-details reply. When it is above 0 and subscriptionFlag is 0, the
	 * toggle command shows a message and sends no request.
	 */
	private static byte accountStatus;
	/**
	 * Byte from the account-details reply. Above 0 gives the toggle command label 225 and act=0 in
	 * doToggle; otherwise label 224 and act=1.
	 */
	private static byte subscriptionFlag;
	private static Command nextCommand;
	private static Command backCommand;
	/**
	 * Created only in doUserInfo when skipSelection is false, and removed again before any toggle.
	 */
	private static Command toggleCommand;
	/**
	 * Current step, compared against the eleven distinct values 1 to 11 that the static block puts
	 * in the fields below.
	 */
	private static int state;
	private static int stateUserInfo;
	private static int stateMenu;
	private static int stateProfileForm;
	private static int stateLoginForm;
	private static int stateVerified;
	private static int stateCodeEntry;
	private static int stateRegistered;
	private static int stateSaving;
	private static int stateLoading;
	private static int stateActivated;
	private static int stateToggled;
	/**
	 * Filled by fetchPlans from the server reply; null while a load runs or after one fails.
	 */
	private static Entry[] plans;

	static {
		// Reports the class load to MultiME under its tag before any other set-up.
		MultiME.classLoaded("bm");
		skipSelection = true;
		stateUserInfo = 1;
		stateMenu = 2;
		stateProfileForm = 3;
		stateLoginForm = 4;
		stateVerified = 5;
		stateCodeEntry = 6;
		stateRegistered = 7;
		stateSaving = 8;
		stateLoading = 9;
		stateActivated = 10;
		stateToggled = 11;
		infoText = Messages.getMessage(206);
		profileHeader = Messages.getMessage(207);
		nextCommand = new Command(Messages.getMessage(3), Command.OK, 2);
		backCommand = new Command(Messages.getMessage(61), Command.BACK, 3);
		try {
			// Any missing or unparsable stored value resets all three to 0, so partial credentials
			// count as none and the constructor shows the menu.
			sessionKey1 = Long.parseLong(SettingsStore.getValue("regid1", "0"));
			sessionKey2 = Long.parseLong(SettingsStore.getValue("regid2", "0"));
			userId = Integer.parseInt(SettingsStore.getValue("reglogin", "0"));
		} catch (Exception e) {
			sessionKey1 = 0;
			sessionKey2 = 0;
			userId = 0;
		}
	}

	/**
	 * Writes the three credentials under the keys the static block reads, so the next start can go
	 * straight to account details; userId goes through Long.toString, which still parses back as
	 * an int.
	 */
	private static void saveCredentials() {
		CNewsViewApp.settings.setValue("regid1", Long.toString(sessionKey1));
		CNewsViewApp.settings.setValue("regid2", Long.toString(sessionKey2));
		CNewsViewApp.settings.setValue("reglogin", Long.toString(userId));
	}

	/**
	 * Builds both screens with Next and Back wired to this listener. It then shows the stored
	 * account when all three credentials are non-zero, otherwise it starts at the menu. All fields
	 * are static, so a new instance replaces the forms and display of any earlier one.
	 */
	public RegistrationScreen(FakeDisplay fakeDisplay, Displayable displayable) {
		display = fakeDisplay;
		previousScreen = displayable == null ? display.getCurrent() : displayable;
		mainForm = new Form(Messages.getMessage(212));
		mainForm.addCommand(nextCommand);
		mainForm.addCommand(backCommand);
		mainForm.setCommandListener(this);
		menuForm = new ListCanvas();
		menuForm.setListTitle(Messages.getMessage(212));
		menuForm.addCommand(nextCommand);
		menuForm.addCommand(backCommand);
		menuForm.setCommandListener(this);
		if (sessionKey1 != 0 && sessionKey2 != 0 && userId != 0) {
			display.setCurrent(mainForm);
			startUserInfo();
		} else {
			showMenu();
		}
	}

	/**
	 * Dispatches only when MultiME.previewCommandAction returns false. Next moves forward from the
	 * current state: for example, stateProfileForm registers and stateLoginForm logs in. Any state
	 * not listed falls back to restoreDisplay.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (!MultiME.previewCommandAction(this, command, displayable)) {
			if (command == nextCommand) {
				if (state == stateUserInfo) {
					restoreDisplay();
				} else if (state == stateMenu) {
					returnToMain();
				} else if (state == stateLoginForm) {
					startLogin();
				} else if (state == stateVerified || state == stateRegistered || state == stateActivated) {
					if (skipSelection) {
						restoreDisplay();
					} else {
						startUserInfo();
					}
				} else if (state == stateCodeEntry) {
					showLoginForm();
				} else if (state == stateLoading) {
					showMenu();
				} else if (state == stateProfileForm) {
					startRegister();
				} else if (state == stateSaving) {
					startPlanLoad();
				} else if (state == stateToggled) {
					startToggle();
				} else {
					restoreDisplay();
				}
			} else if (command == backCommand) {
				// Without the menu step, Back from the plans or the profile form leaves as from the menu.
				if (state == stateUserInfo || state == stateMenu
						|| skipSelection && (state == stateLoading || state == stateProfileForm)) {
					restoreDisplay();
				} else if (state == stateVerified || state == stateToggled || state == stateActivated) {
					startUserInfo();
				} else if (state == stateCodeEntry) {
					showLoginForm();
				} else if (state == stateLoading) {
					showMenu();
				} else if (state == stateProfileForm) {
					showMenu();
				} else if (state == stateRegistered) {
					showMenu();
				} else if (state == stateSaving) {
					showMenu();
				} else {
					restoreDisplay();
				}
			} else if (command == toggleCommand) {
				// With a positive status byte and no active subscription, the command is removed
				// and message 226 is shown; no request is sent.
				if (accountStatus > 0 && subscriptionFlag == 0) {
					clearToggleCommand();
				} else {
					startToggle();
				}
			} else if (command == ListCanvas.selectCommand && state == stateMenu) {
				returnToMain();
			}
		}
	}

	/**
	 * state is set to stateMenu first, but in the skipSelection path startPlanLoad overwrites it
	 * with stateLoading right away.
	 */
	private static void showMenu() {
		state = stateMenu;
		if (skipSelection) {
			display.setCurrent(mainForm);
			startPlanLoad();
			return;
		}
		menuForm.clear();
		menuForm.append(Messages.getMessage(217));
		menuForm.append(Messages.getMessage(218));
		display.setCurrent(menuForm);
	}

	private static void returnToMain() {
		display.setCurrent(mainForm);
		// Index 1, the second entry, leads to login; any other index, the first included, loads
		// plans for registration.
		if (menuForm.selectedIndex == 1) {
			showLoginForm();
		} else {
			startPlanLoad();
		}
	}

	/**
	 * Both fields are numeric, 25 characters at most, and are recreated on each call, so earlier
	 * input is dropped.
	 */
	private static void showLoginForm() {
		state = stateLoginForm;
		StringUtil.clearForm(mainForm);
		mainForm.append(infoText);
		firstNameField = new TextField(Messages.getMessage(195), "", 25, TextField.NUMERIC);
		mainForm.append(firstNameField);
		lastNameField = new TextField(Messages.getMessage(92), "", 25, TextField.NUMERIC);
		mainForm.append(lastNameField);
	}

	/**
	 * The form is cleared here on the command thread; fetchPlans then runs on its own thread and
	 * appends its progress line.
	 */
	private static void startPlanLoad() {
		state = stateLoading;
		StringUtil.clearForm(mainForm);
		new Thread(new PlanLoadJob()).start();
	}

	/**
	 * Reply layout: an error byte, then on 0 an int count and that many records of one int and
	 * three UTF strings. A non-zero byte, or a count of 0, shows message 88 with the described
	 * code; a count of 0 passes code 16. Out of memory goes to CNewsViewApp.onOutOfMemory, and any
	 * other throwable is formatted onto the form. The stream is closed in finally in every case.
	 */
	private static void fetchPlans() {
		StringBuffer buffer = new StringBuffer();
		DataInputStream stream = null;
		try {
			// Cleared first so a failed load leaves no old list for showPlanForm or doRegister.
			plans = null;
			buffer.setLength(0);
			buffer.append(Messages.getMessage(33));
			buffer.append("...");
			mainForm.append(buffer.toString());
			buffer.setLength(0);
			// Keys appear in alphabetical order here and in the other hand-built queries; ts is a
			// new random int on each call.
			buffer.append("op=1");
			buffer.append("&ts=");
			buffer.append(StringUtil.nextRandomInt());
			// The request text and the target name go through encodeRequest, and the result
			// becomes the query string after "/PUser.aspx?".
			String obfuscated = CNewsViewApp.encodeRequest(buffer.toString(), "B49PUser.aspx", true);
			buffer.setLength(0);
			buffer.append("http://");
			buffer.append(CNewsViewApp.serverHost);
			buffer.append("/PUser.aspx?");
			buffer.append(obfuscated);
			stream = new DataInputStream(
					new ByteArrayInputStream(CNewsViewApp.cache.load(buffer.toString(), true)));
			// 0 means success; any other value goes to TvGuideScreen.describeErrorCode for the
			// message text.
			byte errorCode = stream.readByte();
			// Removes the "..." progress line before the result is shown.
			StringUtil.clearForm(mainForm);
			if (errorCode == 0) {
				int count = stream.readInt();
				// A negative count makes this allocation throw, and the Throwable branch shows
				// that error on the form.
				plans = new Entry[count];
				for (int i = 0; i < count; i++) {
					plans[i] = new Entry(stream.readInt(),
							stream.readUTF(), stream.readUTF(),
							stream.readUTF());
				}
				// With no plans, state stays stateLoading, so Next goes back through showMenu and
				// Back follows the stateLoading branches.
				if (count > 0) {
					showPlanForm();
				} else {
					buffer.setLength(0);
					buffer.append(Messages.getMessage(88));
					buffer.append(": ");
					buffer.append(TvGuideScreen.describeErrorCode((byte) 16));
					mainForm.append(buffer.toString());
				}
			} else {
				buffer.setLength(0);
				buffer.append(Messages.getMessage(88));
				buffer.append(": ");
				buffer.append(TvGuideScreen.describeErrorCode(errorCode));
				mainForm.append(buffer.toString());
			}
		} catch (OutOfMemoryError e) {
			StringUtil.clearForm(mainForm);
			CNewsViewApp.onOutOfMemory();
		} catch (Throwable e) {
			StringUtil.clearForm(mainForm);
			buffer.setLength(0);
			Messages.formatError(buffer, e);
			mainForm.append(buffer.toString());
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Builds the registration form: eight text fields of up to 50 characters, a two-option gender
	 * choice and, unless skipSelection is set, a plan choice. The plan entries follow the order of
	 * plans, so the selected index maps straight to a plan.
	 */
	private static void showPlanForm() {
		state = stateProfileForm;
		display.setCurrent(mainForm);
		StringUtil.clearForm(mainForm);
		mainForm.append(profileHeader);
		firstNameField = new TextField(Messages.getMessage(196), "", 50, TextField.ANY);
		mainForm.append(firstNameField);
		lastNameField = new TextField(Messages.getMessage(197), "", 50, TextField.ANY);
		mainForm.append(lastNameField);
		phoneField = new TextField(Messages.getMessage(198), "", 50, TextField.ANY);
		mainForm.append(phoneField);
		emailField = new TextField(Messages.getMessage(199), "", 50, TextField.ANY);
		mainForm.append(emailField);
		String[] genderOptions = {
			Messages.getMessage(208),
			Messages.getMessage(209)};
		genderGroup = new ChoiceGroup(Messages.getMessage(200), ChoiceGroup.EXCLUSIVE, genderOptions, null);
		mainForm.append(genderGroup);
		cityField = new TextField(Messages.getMessage(201), "", 50, TextField.ANY);
		mainForm.append(cityField);
		countryField = new TextField(Messages.getMessage(202), "", 50, TextField.ANY);
		mainForm.append(countryField);
		modelField = new TextField(Messages.getMessage(203), "", 50, TextField.ANY);
		mainForm.append(modelField);
		birthDateField = new TextField(Messages.getMessage(204), "", 50, TextField.ANY);
		mainForm.append(birthDateField);
		// Each title joins the plan's value and name with a space: a value that prints as 5 and
		// the name Basic give "5 Basic".
		String[] planTitles = new String[plans.length];
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < plans.length; i++) {
			buffer.setLength(0);
			buffer.append(plans[i].value);
			buffer.append(' ');
			buffer.append(plans[i].name);
			planTitles[i] = buffer.toString();
		}
		if (!skipSelection) {
			planGroup = new ChoiceGroup(Messages.getMessage(210), ChoiceGroup.EXCLUSIVE, planTitles, null);
			mainForm.append(planGroup);
		}
	}

	/**
	 * The form is cleared before doRegister appends its progress line from the new thread.
	 */
	private static void startRegister() {
		StringUtil.clearForm(mainForm);
		new Thread(new RegisterJob()).start();
	}

	/**
	 * Sends op=2 with a new random ck1, the chosen plan id and every form field URL-encoded. On a
	 * 0 reply it reads userId as an int and sessionKey2 as a long, saves all three credentials and
	 * moves to stateRegistered.
	 */
	private static void doRegister() {
		StringBuffer buffer = new StringBuffer();
		DataInputStream stream = null;
		SortedStringList queryParams = new SortedStringList();
		try {
			// Set before the request so that an error reply or an exception leaves stateSaving,
			// where Next reloads plans and Back shows the menu.
			state = stateSaving;
			buffer.setLength(0);
			buffer.append(Messages.getMessage(33));
			buffer.append("...");
			mainForm.append(buffer.toString());
			// Parameters are joined in the order insertSorted leaves them, not in the order they
			// are added here.
			queryParams.insertSorted("op=2");
			buffer.setLength(0);
			buffer.append("ck1=");
			sessionKey1 = StringUtil.nextRandomLong();
			buffer.append(sessionKey1);
			queryParams.insertSorted(buffer.toString());
			buffer.setLength(0);
			buffer.append("plid=");
			// Without a plan choice the first plan's id is sent; plans holds at least one entry,
			// because showPlanForm runs only when the count is above 0.
			if (!skipSelection) {
				buffer.append(plans[planGroup.getSelectedIndex()].id);
			} else {
				buffer.append(plans[0].id);
			}
			queryParams.insertSorted(buffer.toString());
			buffer.setLength(0);
			buffer.append("fname=");
			buffer.append(UrlEncoder.encode(firstNameField.getString()));
			queryParams.insertSorted(buffer.toString());
			buffer.setLength(0);
			buffer.append("lname=");
			buffer.append(UrlEncoder.encode(lastNameField.getString()));
			queryParams.insertSorted(buffer.toString());
			buffer.setLength(0);
			buffer.append("phone=");
			buffer.append(UrlEncoder.encode(phoneField.getString()));
			queryParams.insertSorted(buffer.toString());
			buffer.setLength(0);
			buffer.append("email=");
			buffer.append(UrlEncoder.encode(emailField.getString()));
			queryParams.insertSorted(buffer.toString());
			buffer.setLength(0);
			buffer.append("gender=");
			// Choice index 0 or 1 is sent as gender=1 or gender=2.
			buffer.append(genderGroup.getSelectedIndex() + 1);
			queryParams.insertSorted(buffer.toString());
			buffer.setLength(0);
			buffer.append("city=");
			buffer.append(UrlEncoder.encode(cityField.getString()));
			queryParams.insertSorted(buffer.toString());
			buffer.setLength(0);
			buffer.append("country=");
			buffer.append(UrlEncoder.encode(countryField.getString()));
			queryParams.insertSorted(buffer.toString());
			buffer.setLength(0);
			buffer.append("model=");
			buffer.append(UrlEncoder.encode(modelField.getString()));
			queryParams.insertSorted(buffer.toString());
			buffer.setLength(0);
			buffer.append("bdate=");
			buffer.append(UrlEncoder.encode(birthDateField.getString()));
			queryParams.insertSorted(buffer.toString());
			buffer.setLength(0);
			buffer.append("ts=");
			buffer.append(StringUtil.nextRandomInt());
			queryParams.insertSorted(buffer.toString());
			int paramCount = queryParams.size();
			buffer.setLength(0);
			for (int i = 0; i < paramCount; i++) {
				buffer.append((String) queryParams.elementAt(i));
				buffer.append('&');
			}
			// Drops the trailing '&': "op=2&ts=7&" becomes "op=2&ts=7". The list always holds at
			// least op=2 and ts, so the buffer is never empty here.
			buffer.setLength(buffer.length() - 1);
			String obfuscated = CNewsViewApp.encodeRequest(buffer.toString(), "B49PUser.aspx", true);
			buffer.setLength(0);
			buffer.append("http://");
			buffer.append(CNewsViewApp.serverHost);
			buffer.append("/PUser.aspx?");
			buffer.append(obfuscated);
			stream = new DataInputStream(
					new ByteArrayInputStream(CNewsViewApp.cache.load(buffer.toString(), true)));
			byte errorCode = stream.readByte();
			StringUtil.clearForm(mainForm);
			if (errorCode == 0) {
				mainForm.append(Messages.getMessage(219));
				userId = stream.readInt();
				sessionKey2 = stream.readLong();
				// Credentials reach the settings only after both reads succeed, so a short reply
				// throws before anything is written there.
				saveCredentials();
				state = stateRegistered;
			} else {
				buffer.setLength(0);
				buffer.append(Messages.getMessage(88));
				buffer.append(": ");
				buffer.append(TvGuideScreen.describeErrorCode(errorCode));
				mainForm.append(buffer.toString());
			}
		} catch (OutOfMemoryError e) {
			StringUtil.clearForm(mainForm);
			CNewsViewApp.onOutOfMemory();
		} catch (Throwable e) {
			StringUtil.clearForm(mainForm);
			buffer.setLength(0);
			Messages.formatError(buffer, e);
			mainForm.append(buffer.toString());
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * The form is cleared before doLogin appends its progress line from the new thread.
	 */
	private static void startLogin() {
		StringUtil.clearForm(mainForm);
		new Thread(new LoginJob()).start();
	}

	/**
	 * Sends op=3 with a new random ck1, the typed code as ck2 and the numeric id. On a 0 reply it
	 * reads sessionKey2, saves the credentials and moves to stateVerified.
	 */
	private static void doLogin() {
		StringBuffer buffer = new StringBuffer();
		DataInputStream stream = null;
		try {
			// Set first so that any failure leaves stateCodeEntry, where Next and Back both return
			// to the login form.
			state = stateCodeEntry;
			buffer.setLength(0);
			buffer.append(Messages.getMessage(33));
			buffer.append("...");
			mainForm.append(buffer.toString());
			buffer.setLength(0);
			buffer.append("ck1=");
			sessionKey1 = StringUtil.nextRandomLong();
			buffer.append(sessionKey1);
			buffer.append("&ck2=");
			// The code is appended as typed, with no space removal or URL encoding.
			buffer.append(lastNameField.getString());
			buffer.append("&id=");
			// Spaces are removed before parsing, so "12 34" is sent as id=1234. Text that is still
			// not a number throws NumberFormatException, which the Throwable branch shows on the
			// form.
			userId = Integer.parseInt(StringUtil.removeSpaces(firstNameField.getString()));
			buffer.append(userId);
			buffer.append("&op=3");
			buffer.append("&ts=");
			buffer.append(StringUtil.nextRandomInt());
			String obfuscated = CNewsViewApp.encodeRequest(buffer.toString(), "B49PUser.aspx", true);
			buffer.setLength(0);
			buffer.append("http://");
			buffer.append(CNewsViewApp.serverHost);
			buffer.append("/PUser.aspx?");
			buffer.append(obfuscated);
			stream = new DataInputStream(
					new ByteArrayInputStream(CNewsViewApp.cache.load(buffer.toString(), true)));
			byte errorCode = stream.readByte();
			StringUtil.clearForm(mainForm);
			if (errorCode == 0) {
				mainForm.append(Messages.getMessage(219));
				sessionKey2 = stream.readLong();
				saveCredentials();
				state = stateVerified;
			} else {
				buffer.setLength(0);
				buffer.append(Messages.getMessage(88));
				buffer.append(": ");
				buffer.append(TvGuideScreen.describeErrorCode(errorCode));
				mainForm.append(buffer.toString());
			}
		} catch (OutOfMemoryError e) {
			StringUtil.clearForm(mainForm);
			CNewsViewApp.onOutOfMemory();
		} catch (Throwable e) {
			StringUtil.clearForm(mainForm);
			buffer.setLength(0);
			Messages.formatError(buffer, e);
			mainForm.append(buffer.toString());
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * In stateUserInfo both Next and Back leave through restoreDisplay.
	 */
	private static void startUserInfo() {
		state = stateUserInfo;
		StringUtil.clearForm(mainForm);
		new Thread(new UserInfoJob()).start();
	}

	/**
	 * Shows the saved screen and drops every UI reference, display included; credentials, plans
	 * and state are kept. The flow needs a new RegistrationScreen to show again, because the
	 * constructor is what recreates the forms.
	 */
	private static void restoreDisplay() {
		display.setCurrent(previousScreen);
		display = null;
		previousScreen = null;
		mainForm = null;
		genderGroup = null;
		firstNameField = null;
		lastNameField = null;
		phoneField = null;
		emailField = null;
		cityField = null;
		countryField = null;
		modelField = null;
		birthDateField = null;
		planGroup = null;
		menuForm = null;
	}

	/**
	 * Sends op=4 with the three stored credentials. Reply: an error byte, two UTF strings, the
	 * subscription byte, two more UTF strings only when skipSelection is false, and then the
	 * status byte. The read order follows that layout, so changing skipSelection changes how much
	 * is read before the status byte.
	 */
	private static void doUserInfo() {
		StringBuffer buffer = new StringBuffer();
		DataInputStream stream = null;
		try {
			buffer.setLength(0);
			buffer.append(Messages.getMessage(33));
			buffer.append("...");
			mainForm.append(buffer.toString());
			buffer.setLength(0);
			buffer.append("ck1=");
			buffer.append(sessionKey1);
			buffer.append("&ck2=");
			buffer.append(sessionKey2);
			buffer.append("&id=");
			buffer.append(userId);
			buffer.append("&op=4");
			buffer.append("&ts=");
			buffer.append(StringUtil.nextRandomInt());
			String obfuscated = CNewsViewApp.encodeRequest(buffer.toString(), "B49PUser.aspx", true);
			buffer.setLength(0);
			buffer.append("http://");
			buffer.append(CNewsViewApp.serverHost);
			buffer.append("/PUser.aspx?");
			buffer.append(obfuscated);
			stream = new DataInputStream(
					new ByteArrayInputStream(CNewsViewApp.cache.load(buffer.toString(), true)));
			byte errorCode = stream.readByte();
			StringUtil.clearForm(mainForm);
			if (errorCode == 0) {
				mainForm.append(Messages.getMessage(211));
				buffer.setLength(0);
				// userId and sessionKey2 come from memory, not from the reply; sessionKey2 is
				// shown through groupBy4 under label 92, the same label as the login code field.
				buffer.append(Messages.getMessage(195));
				buffer.append(": ");
				buffer.append(userId);
				mainForm.append(buffer.toString());
				buffer.setLength(0);
				buffer.append(Messages.getMessage(92));
				buffer.append(": ");
				buffer.append(StringUtil.groupBy4(Long.toString(sessionKey2)));
				mainForm.append(buffer.toString());
				buffer.setLength(0);
				buffer.append(Messages.getMessage(213));
				buffer.append(": ");
				buffer.append(stream.readUTF());
				mainForm.append(buffer.toString());
				buffer.setLength(0);
				buffer.append(Messages.getMessage(214));
				buffer.append(": ");
				buffer.append(stream.readUTF());
				mainForm.append(buffer.toString());
				subscriptionFlag = stream.readByte();
				if (!skipSelection) {
					// The label follows the current flag, 225 when the flag is above 0 and 224
					// otherwise; this is the only place the command is created.
					if (subscriptionFlag > 0) {
						toggleCommand = new Command(Messages.getMessage(225), Command.SCREEN, 4);
					} else {
						toggleCommand = new Command(Messages.getMessage(224), Command.SCREEN, 4);
					}
					mainForm.addCommand(toggleCommand);
					// Both strings are read here in stream order, though the form then shows
					// status, expiry and plan in a different order.
					String planTitle = stream.readUTF();
					String expiryDate = stream.readUTF();
					buffer.setLength(0);
					buffer.append(Messages.getMessage(221));
					buffer.append(": ");
					if (subscriptionFlag == 0) {
						buffer.append(Messages.getMessage(223));
					} else {
						buffer.append(Messages.getMessage(222));
					}
					mainForm.append(buffer.toString());
					buffer.setLength(0);
					buffer.append(Messages.getMessage(216));
					buffer.append(": ");
					buffer.append(expiryDate);
					mainForm.append(buffer.toString());
					buffer.setLength(0);
					buffer.append(Messages.getMessage(215));
					buffer.append(": ");
					buffer.append(planTitle);
					mainForm.append(buffer.toString());
				}
				accountStatus = stream.readByte();
			} else {
				buffer.setLength(0);
				buffer.append(Messages.getMessage(88));
				buffer.append(": ");
				buffer.append(TvGuideScreen.describeErrorCode(errorCode));
				mainForm.append(buffer.toString());
			}
		} catch (OutOfMemoryError e) {
			StringUtil.clearForm(mainForm);
			CNewsViewApp.onOutOfMemory();
		} catch (Throwable e) {
			StringUtil.clearForm(mainForm);
			buffer.setLength(0);
			Messages.formatError(buffer, e);
			mainForm.append(buffer.toString());
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * The toggleCommand path calls this on its own when no subscription is active but the status
	 * byte is positive; it leaves stateToggled, where Next starts a toggle and Back reloads
	 * details.
	 */
	private static void clearToggleCommand() {
		mainForm.removeCommand(toggleCommand);
		toggleCommand = null;
		state = stateToggled;
		StringUtil.clearForm(mainForm);
		mainForm.append(Messages.getMessage(226));
	}

	/**
	 * The form is cleared before doToggle appends its progress line from the new thread.
	 */
	private static void startToggle() {
		StringUtil.clearForm(mainForm);
		new Thread(new ToggleJob()).start();
	}

	/**
	 * Sends op=5 with the stored credentials and act=0 when subscriptionFlag is above 0, act=1
	 * otherwise. The toggle command is removed first, so it cannot be pressed again while the
	 * request runs.
	 */
	private static void doToggle() {
		StringBuffer buffer = new StringBuffer();
		DataInputStream stream = null;
		try {
			mainForm.removeCommand(toggleCommand);
			toggleCommand = null;
			buffer.setLength(0);
			buffer.append(Messages.getMessage(33));
			buffer.append("...");
			mainForm.append(buffer.toString());
			buffer.setLength(0);
			buffer.append("act=");
			if (subscriptionFlag > 0) {
				buffer.append(0);
			} else {
				buffer.append(1);
			}
			buffer.append("&ck1=");
			buffer.append(sessionKey1);
			buffer.append("&ck2=");
			buffer.append(sessionKey2);
			buffer.append("&id=");
			buffer.append(userId);
			buffer.append("&op=5");
			buffer.append("&ts=");
			buffer.append(StringUtil.nextRandomInt());
			String obfuscated = CNewsViewApp.encodeRequest(buffer.toString(), "B49PUser.aspx", true);
			buffer.setLength(0);
			buffer.append("http://");
			buffer.append(CNewsViewApp.serverHost);
			buffer.append("/PUser.aspx?");
			buffer.append(obfuscated);
			stream = new DataInputStream(
					new ByteArrayInputStream(CNewsViewApp.cache.load(buffer.toString(), true)));
			byte errorCode = stream.readByte();
			StringUtil.clearForm(mainForm);
			if (errorCode == 0) {
				mainForm.append(Messages.getMessage(83));
			} else {
				buffer.setLength(0);
				buffer.append(Messages.getMessage(88));
				buffer.append(": ");
				buffer.append(TvGuideScreen.describeErrorCode(errorCode));
				mainForm.append(buffer.toString());
			}
			// stateActivated is set for both a success reply and an error reply, so Next and Back
			// then act the same; an exception skips this line and leaves the earlier state.
			state = stateActivated;
		} catch (OutOfMemoryError e) {
			StringUtil.clearForm(mainForm);
			CNewsViewApp.onOutOfMemory();
		} catch (Throwable e) {
			StringUtil.clearForm(mainForm);
			buffer.setLength(0);
			Messages.formatError(buffer, e);
			mainForm.append(buffer.toString());
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Public entry points that the job classes call from their threads.
	 */
	public static void fetchPlansTask() {
		fetchPlans();
	}

	public static void registerTask() {
		doRegister();
	}

	public static void loginTask() {
		doLogin();
	}

	public static void userInfoTask() {
		doUserInfo();
	}

	public static void toggleTask() {
		doToggle();
	}

	/**
	 * Repeats the static initializer's work, restoring its values after staticSuperCleaningRoutine
	 * has cleared them.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bm");
		skipSelection = true;
		stateUserInfo = 1;
		stateMenu = 2;
		stateProfileForm = 3;
		stateLoginForm = 4;
		stateVerified = 5;
		stateCodeEntry = 6;
		stateRegistered = 7;
		stateSaving = 8;
		stateLoading = 9;
		stateActivated = 10;
		stateToggled = 11;
		infoText = Messages.getMessage(206);
		profileHeader = Messages.getMessage(207);
		nextCommand = new Command(Messages.getMessage(3), Command.OK, 2);
		backCommand = new Command(Messages.getMessage(61), Command.BACK, 3);
		try {
			sessionKey1 = Long.parseLong(SettingsStore.getValue("regid1", "0"));
			sessionKey2 = Long.parseLong(SettingsStore.getValue("regid2", "0"));
			userId = Integer.parseInt(SettingsStore.getValue("reglogin", "0"));
		} catch (Exception e) {
			sessionKey1 = 0;
			sessionKey2 = 0;
			userId = 0;
		}
	}

	/**
	 * Resets every static field to null, 0 or false, skipSelection and the state constants
	 * included; until staticClinitSuperClone runs again, all state fields read 0.
	 */
	public static void staticSuperCleaningRoutine() {
		infoText = null;
		profileHeader = null;
		skipSelection = false;
		display = null;
		previousScreen = null;
		mainForm = null;
		menuForm = null;
		genderGroup = null;
		planGroup = null;
		firstNameField = null;
		lastNameField = null;
		phoneField = null;
		emailField = null;
		cityField = null;
		countryField = null;
		modelField = null;
		birthDateField = null;
		sessionKey1 = 0;
		sessionKey2 = 0;
		userId = 0;
		accountStatus = 0;
		subscriptionFlag = 0;
		nextCommand = null;
		backCommand = null;
		toggleCommand = null;
		state = 0;
		stateUserInfo = 0;
		stateMenu = 0;
		stateProfileForm = 0;
		stateLoginForm = 0;
		stateVerified = 0;
		stateCodeEntry = 0;
		stateRegistered = 0;
		stateSaving = 0;
		stateLoading = 0;
		stateActivated = 0;
		stateToggled = 0;
		plans = null;
	}

	/**
	 * Runs doLogin on the thread that startLogin creates; each job class below follows the same
	 * pattern for its own task.
	 */
	public static final class LoginJob implements Runnable {
		static {
			MultiME.classLoaded("ag");
		}

		public final void run() {
			loginTask();
		}

		/**
		 * Reports the class load again, as this class's static block does.
		 */
		public static void staticClinitSuperClone() {
			MultiME.classLoaded("ag");
		}

		/**
		 * Has nothing to clear, since the class keeps no state.
		 */
		public static void staticSuperCleaningRoutine() {
		}
	}

	/**
	 * Runs fetchPlans on the thread that startPlanLoad creates.
	 */
	public static final class PlanLoadJob implements Runnable {
		static {
			MultiME.classLoaded("bl");
		}

		public final void run() {
			fetchPlansTask();
		}

		public static void staticClinitSuperClone() {
			MultiME.classLoaded("bl");
		}

		public static void staticSuperCleaningRoutine() {
		}
	}

	/**
	 * Runs doRegister on the thread that startRegister creates.
	 */
	public static final class RegisterJob implements Runnable {
		static {
			MultiME.classLoaded("br");
		}

		public final void run() {
			registerTask();
		}

		public static void staticClinitSuperClone() {
			MultiME.classLoaded("br");
		}

		public static void staticSuperCleaningRoutine() {
		}
	}

	/**
	 * Runs doToggle on the thread that startToggle creates.
	 */
	public static final class ToggleJob implements Runnable {
		static {
			MultiME.classLoaded("bv");
		}

		public final void run() {
			toggleTask();
		}

		public static void staticClinitSuperClone() {
			MultiME.classLoaded("bv");
		}

		public static void staticSuperCleaningRoutine() {
		}
	}

	/**
	 * Runs doUserInfo on the thread that startUserInfo creates.
	 */
	public static final class UserInfoJob implements Runnable {
		static {
			MultiME.classLoaded("y");
		}

		public final void run() {
			userInfoTask();
		}

		public static void staticClinitSuperClone() {
			MultiME.classLoaded("y");
		}

		public static void staticSuperCleaningRoutine() {
		}
	}
}
