/*
 * Shows a paged list of posts for one node and lets the user write a post to it. show builds the
 * list canvas and starts FetchPostsRunnable, whose thread runs fetchNewsPage to build a GET query,
 * download and decompress the reply and fill the list; onPageAction and the load command move
 * pageIndex and fetch again. Writing goes name form, post box, then submitPost, which starts
 * SendPostRunnable to POST the text through sendPost. Both worker methods are static synchronized,
 * so they share the class lock and the static buffer and never run at once.
 */
package unnamed;

import PrileVex.CNewsViewApp;
import PrileVex.PageListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Every field except previousScreen is static, so a new posts screen takes over the display, nodeId
 * and screens of any earlier one.
 */
public final class PostsScreen
    implements CommandListener, PageListener
{

    /**
     * Captures the displayable that is current at construction; restoreDisplay shows it again when
     * Back is chosen on the list.
     */
    public PostsScreen(FakeDisplay disp, long nodeId)
    {
        previousScreen = disp.getCurrent();
        display = disp;
        PostsScreen.nodeId = nodeId;
    }

    /**
     * A new list canvas is made on every call, and it shows the loading text until the fetch
     * thread fills it.
     */
    public final void show()
    {
        newsScreen = new TwoLineListCanvas();
        newsScreen.setHeader(Messages.getMessage(228));
        newsScreen.addText(Messages.getMessage(33));
        newsScreen.addCommand(CNewsViewApp.backCommand);
        newsScreen.addCommand(writeCommand);
        newsScreen.addCommand(loadCommand);
        newsScreen.setCommandListener(this);
        newsScreen.pageListener = this;
        display.setCurrent(newsScreen);
        // Reset before the load thread starts, because that thread reads pageIndex, lastPage and
        // newsScreen.
        pageIndex = 0;
        lastPage = false;
        startNewsLoad();
    }

    /**
     * Builds a fresh form each time, so the name field is refilled from the stored blogUser value
     * and edits made in an abandoned earlier form are lost.
     */
    private void openNameForm()
    {
        buildNameForm();
    }

    /**
     * Afterwards display and every screen field are null, so a fetch thread that is still running
     * finds newsScreen null; its Throwable handler and finally block check for that before
     * touching the screen.
     */
    private void restoreDisplay()
    {
        display.setCurrent(previousScreen);
        display = null;
        nameField = null;
        nameForm = null;
        postBox = null;
        newsScreen = null;
    }

    private void buildNameForm()
    {
        nameForm = new Form(Messages.getMessage(245));
        nameForm.setCommandListener(this);
        nameForm.addCommand(okCommand);
        nameForm.addCommand(CNewsViewApp.backCommand);
        // The name field holds at most 50 characters and starts with the saved blogUser value, or
        // empty when none is saved.
        nameField = new TextField(Messages.getMessage(45), SettingsStore.getValue("blogUser", ""),
                50, TextField.ANY);
        nameForm.append(nameField);
        display.setCurrent(nameForm);
    }

    private void buildPostBox()
    {
        // A new box is made per visit and allows up to 8000 characters, so going back to the name
        // form and forward again starts with empty text.
        postBox = new TextBox(Messages.getMessage(245), null, 8000, TextField.ANY);
        postBox.setCommandListener(this);
        postBox.addCommand(okCommand);
        postBox.addCommand(CNewsViewApp.backCommand);
        // textToolCommand exists only if textToolEnabled was true at class initialization, so the
        // flag must not change after that.
        if(CNewsViewApp.textToolEnabled)
            postBox.addCommand(textToolCommand);
        display.setCurrent(postBox);
    }

    private void submitPost()
    {
        // The status screen is created and shown before the sending thread starts, because
        // sendPost reports its progress and result only through statusScreen.
        statusScreen = new NewsTextCanvas();
        statusScreen.setCommandListener(this);
        statusScreen.addCommand(okCommand);
        statusScreen.setTitle(Messages.getMessage(85));
        display.setCurrent(statusScreen);
        // Nothing is sent when both the post text and the name are empty; the status screen
        // shows a message instead.
        if(postBox.getString().length() == 0 && nameField.getString().length() == 0)
        {
            statusScreen.setText(Messages.getMessage(64));
            return;
        } else
        {
            (new Thread(new SendPostRunnable(this))).start();
            return;
        }
    }

    /**
     * Runs on its own thread through SendPostRunnable and reports back only through
     * statusScreen.
     */
    private static synchronized final void sendPost()
    {
        HttpConnection httpConnection = null;
        DataOutputStream dataOutputStream = null;
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        // Stays -1 when the decompressed reply is empty, and describeErrorCode then receives -1.
        byte result = -1;
        try
        {
            statusScreen.setText(Messages.getMessage(85).concat("..."));
            buffer.setLength(0);
            buffer.append("a=").append(UrlEncoder.encode(nameField.getString()));
            // The name is saved as blogUser before anything is sent, so it is kept even if the
            // request then fails.
            CNewsViewApp.settings.setValue("blogUser", nameField.getString());
            buffer.append("&dbt=0");
            // The node id is sent without its sign, so node -100 and node 100 both post as
            // nid=100; fetchNewsPage sends nodeId unchanged.
            buffer.append("&nid=").append(Math.abs(nodeId));
            buffer.append("&op=13");
            buffer.append("&tse=").append(Calendar.getInstance().getTime().getTime());
            buffer.append("&txt=");
            // An empty post is sent as an encoded single space, so txt always has a value.
            if(postBox.getString().length() > 0)
                buffer.append(UrlEncoder.encode(postBox.getString()));
            else
                buffer.append(UrlEncoder.encode(" "));
            // The encoded parameter string becomes the POST body, and the URL below ends at the
            // question mark with no query.
            String query = CNewsViewApp.encodeRequest(buffer.toString(), "G87Data02.aspx", true);
            buffer.setLength(0);
            buffer.append(query);
            byte body[] = buffer.toString().getBytes();
            buffer.setLength(0);
            buffer.append("http://");
            buffer.append(CNewsViewApp.serverHost);
            buffer.append("/GData.aspx?");
            httpConnection = (HttpConnection)FakeConnector.open(buffer.toString(), 3);
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConnection.setRequestProperty("Content-Length", Integer.toString(body.length));
            httpConnection.setRequestProperty("Connection", "close");
            dataOutputStream = httpConnection.openDataOutputStream();
            dataOutputStream.write(body);
            dataOutputStream.flush();
            // The body stream is closed before the response code is read; the finally block closes
            // it again and ignores any error from that.
            dataOutputStream.close();
            int responseCode = httpConnection.getResponseCode();
            if(responseCode == HttpConnection.HTTP_OK)
            {
                inputStream = httpConnection.openInputStream();
                byteArrayOutputStream = new ByteArrayOutputStream();
                byte chunk[] = new byte[1024];
                int nRead;
                // Reads in 1024-byte chunks until read returns 0 or -1.
                while((nRead = inputStream.read(chunk, 0, chunk.length)) > 0) 
                    byteArrayOutputStream.write(chunk, 0, nRead);
                // the bytes read count, as a reply may give no length (-1)
                int newBytes = Integer.parseInt(SettingsStore.getValue("totalBytes", "0"));
                // Adds the size of the body as received, before decompression: a stored 1500 and a
                // 300-byte reply give 1800. A non-numeric stored value makes parseInt throw, which
                // the Throwable handler reports.
                newBytes += byteArrayOutputStream.size();
                CNewsViewApp.settings.setValue("totalBytes", Integer.toString(newBytes));
                byte response[] = BaseCache.decompress(byteArrayOutputStream.toByteArray());
                int length = response.length;
                // the first byte of the reply is the server's status code
                result = length > 0 ? response[0] : -1;
            } else
            {
                // A non-200 code is shifted by 100 and cut to a byte: 500 gives 600, stored as 88,
                // and 404 gives 504, stored as -8; code 100 maps to 0.
                result = responseCode != 100 ? (byte)(responseCode + 100) : (byte)0;
            }
            if(statusScreen != null)
                statusScreen.setText(TvGuideScreen.describeErrorCode(result));
        }
        catch(OutOfMemoryError e)
        {
            statusScreen.setText(Messages.getMessage(66));
        }
        catch(Throwable throwable)
        {
            buffer.setLength(0);
            Messages.formatError(buffer, throwable);
            if(statusScreen != null)
                statusScreen.setText(buffer.toString());
        }
        finally
        {
            // Each resource is closed in its own try, so a failing close never stops the rest from
            // being closed.
            if(inputStream != null)
                try
                {
                    inputStream.close();
                }
                catch(Throwable ignored) { }
            if(byteArrayOutputStream != null)
                try
                {
                    byteArrayOutputStream.close();
                }
                catch(Throwable ignored) { }
            if(dataOutputStream != null)
                try
                {
                    dataOutputStream.close();
                }
                catch(Throwable ignored) { }
            if(httpConnection != null)
                try
                {
                    httpConnection.close();
                }
                catch(Throwable ignored) { }
        }
    }

    /**
     * Every call starts a new thread; since fetchNewsPage is static synchronized, overlapping
     * loads wait for the class lock instead of running together. If making or starting the thread
     * throws, the error is dropped and the list stays as it is.
     */
    private static void startNewsLoad()
    {
        try
        {
            final Thread task = new Thread(new FetchPostsRunnable());
            task.start();
        }
        catch(Throwable throwable) { }
    }

    /**
     * Reads nodeId, pageIndex and newsScreen when it runs rather than when the thread was started,
     * so it loads the page that is current at that moment.
     */
    private static synchronized final void fetchNewsPage()
    {
        DataInputStream dataInputStream = null;
        try {
            // If Back has already nulled newsScreen this throws, and the Throwable handler and
            // finally block then find it null and leave the screen alone.
            newsScreen.clear();
            newsScreen.addText(Messages.getMessage(33).concat("..."));
            newsScreen.repaint();
            int newsPerPage = Integer.parseInt(SettingsStore.getValue("newsperpage", Integer.toString(CNewsViewApp.defaultNewsPerPage)));
            buffer.setLength(0);
            buffer.append("c=").append(newsPerPage);
            buffer.append("&dbt=0");
            buffer.append("&nid=").append(nodeId);
            buffer.append("&op=14");
            // s is the zero-based offset of the first entry: page index 2 with 10 per page gives
            // s=20.
            buffer.append("&s=").append(pageIndex * newsPerPage);
            // Node 100 on the 3rd sends 142, so the value stays the same all day.
            buffer.append("&tse=").append(
                    nodeId + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) * 14);
            String query = CNewsViewApp.encodeRequest(buffer.toString(), "G87Data02.aspx", true);
            buffer.setLength(0);
            buffer.append("http://");
            buffer.append(CNewsViewApp.serverHost);
            buffer.append("/GData.aspx?");
            buffer.append(query);
            String url = buffer.toString();
            // A null result is reported as a load failure in the else branch below.
            byte[] data = BaseCache.decompress(CNewsViewApp.cache.download(url));
            // Set before parsing, so error replies, short pages and empty pages all block the next
            // page, and only a full page clears it; with 10 per page, 10 entries allow a next page
            // and 7 do not.
            lastPage = true;
                if(data != null)
                {
                    dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
                    // Status 0 means a count and entries follow; any other value is an error code.
                    byte status = dataInputStream.readByte();
                    if(status == 0)
                    {
                        int count = dataInputStream.readInt();
                        if(count > 0)
                        {
                            // a full page means there may be more entries to load
                            if(count == newsPerPage)
                                lastPage = false;
                            for(int index = 0; index < count; index++)
                            {
                                // Each record is an int followed by three UTF strings, and all
                                // four must be read in this order to stay aligned with the next
                                // record.
                                int newsNodeId = dataInputStream.readInt();
                                String cat = dataInputStream.readUTF();
                                String date = dataInputStream.readUTF();
                                String title = dataInputStream.readUTF();
                                buffer.setLength(0);
                                // The first line of an item is the category, a space, the date and
                                // ": ", and the title is its second line.
                                buffer.append(cat).append(' ').append(date);
                                buffer.append(": ");
                                newsScreen.addItem(buffer.toString(), title);
                            }

                            // The first page sets pageNumber to 0; later pages use a one-based
                            // number, so index 2 gives 3.
                            if(pageIndex > 0)
                                newsScreen.pageNumber = pageIndex + 1;
                            else
                                newsScreen.pageNumber = 0;
                        }
                    } else
                    {
                        buffer.setLength(0);
                        // Status 2 gets its own message; for other codes the text is message 88
                        // plus the description of data[0], which is the same byte as status.
                        if(status != 2)
                        {
                            buffer.append(Messages.getMessage(88)).append(": ");
                            buffer.append(TvGuideScreen.describeErrorCode(data[0]));
                        } else
                        {
                            buffer.append(Messages.getMessage(76));
                        }
                        newsScreen.addText(buffer.toString());
                    }
                } else
                {
                    buffer.setLength(0);
                    buffer.append(Messages.getMessage(39));
                    buffer.append(". ");
                    buffer.append(Messages.getMessage(88));
                    buffer.append(": ");
                    newsScreen.addText(buffer.toString());
                }
        } catch(OutOfMemoryError e) {
                // newsScreen is null once Back has left the list while this ran.
                if(newsScreen != null) {
                    newsScreen.clear();
                    newsScreen.addText(Messages.getMessage(66));
                    newsScreen.repaint();
                }
            } catch(Throwable throwable) {
                buffer.setLength(0);
                Messages.formatError(buffer, throwable);
                if(newsScreen != null)
                    newsScreen.addText(buffer.toString());
            } finally {
            if(dataInputStream != null)
                try {
                    dataInputStream.close();
                } catch(Throwable ignored) { }
            if(newsScreen != null)
                newsScreen.repaint();
        }
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // When MultiME.previewCommandAction returns true, the command is not handled here.
        if(MultiME.previewCommandAction(this, command, displayable))
            return;
        if(command == CNewsViewApp.backCommand)
        {
            // Back walks the flow in reverse: post box to name form, name form to list, list to
            // the screen that was current at construction; on any other screen it does nothing.
            if(displayable == nameForm)
                display.setCurrent(newsScreen);
            else
            if(displayable == postBox)
                display.setCurrent(nameForm);
            else
            if(displayable == newsScreen)
                restoreDisplay();
            return;
        }
        // okCommand moves forward: name form to post box, then to submit; from the status screen
        // it returns to the list and reloads.
        if(command == okCommand)
        {
            if(displayable == nameForm)
                buildPostBox();
            else
            if(displayable == postBox)
                submitPost();
            else
            if(displayable == statusScreen)
            {
                // OK on the status screen returns to the list and reloads the page at the current
                // pageIndex.
                display.setCurrent(newsScreen);
                startNewsLoad();
            }
            return;
        }
        if(command == textToolCommand)
        {
            if(displayable == postBox)
                (new TextBoxTool()).open(display, (TextBox)displayable);
            return;
        }
        if(command == writeCommand)
        {
            openNameForm();
            return;
        }
        // Reload keeps pageIndex and fetches the same page again.
        if(command == loadCommand)
            startNewsLoad();
    }

    /**
     * Action 2 goes to the next page unless lastPage; action 3 goes to the previous page unless
     * already on the first; any other code is ignored.
     */
    public final void onPageAction(int type, Displayable current)
    {
        // Works on a copy so pageIndex is written only when a move is allowed, and always before
        // the thread starts; index 1 with action 3 becomes 0 and reloads, while index 0 with
        // action 3 returns without a load.
        int i = pageIndex;
        switch(type)
        {
        case 2:
            if(!lastPage)
                i++;
            else
                return;
            break;

        case 3:
            if(i > 0)
                i--;
            else
                return;
            break;

        default:
            return;
        }
        pageIndex = i;
        startNewsLoad();
    }

    private static Command okCommand;
    private static Command loadCommand;
    private static Command textToolCommand;
    private static Command writeCommand;
    private static boolean featureEnabled;
    /**
     * The only instance field: the displayable that restoreDisplay shows again.
     */
    private Displayable previousScreen;
    private static FakeDisplay display;
    private static TextField nameField;
    private static Form nameForm;
    private static TextBox postBox;
    private static NewsTextCanvas statusScreen;
    private static TwoLineListCanvas newsScreen;
    /**
     * Reused by every method, including both background threads, which take turns, and each use
     * resets it first.
     */
    private static StringBuffer buffer;
    private static long nodeId;
    /**
     * Zero-based page index; show resets it to 0 and onPageAction moves it by one.
     */
    private static int pageIndex;
    /**
     * Set true at the start of each parsed fetch and cleared only by a full page; while it is
     * true, onPageAction will not move forward.
     */
    private static boolean lastPage;

    /**
     * Must stay identical to staticClinitSuperClone; textToolCommand stays null unless the text
     * tool flag is on.
     */
    static 
    {
        MultiME.classLoaded("am");
        featureEnabled = false;
        buffer = new StringBuffer();
        okCommand = new Command(Messages.getMessage(3), Command.OK, 3);
        loadCommand = new Command(Messages.getMessage(80), Command.SCREEN, 6);
        writeCommand = new Command(Messages.getMessage(28), Command.SCREEN, 6);
        featureEnabled = CNewsViewApp.textToolEnabled;
        if(featureEnabled)
            textToolCommand = new Command(Messages.getMessage(168), Command.SCREEN, 5);
    }

	/**
	 * Public entry points for the two Runnable classes, since the worker methods are private.
	 */
	public static void runSendPost(){sendPost();}

	public static void runFetchNewsPage(){fetchNewsPage();}

	/**
	 * Recreates the buffer and commands as the static initializer does; pageIndex, lastPage and
	 * the screen fields are left as they are.
	 */
	public static void staticClinitSuperClone() {
        MultiME.classLoaded("am");
        featureEnabled = false;
        buffer = new StringBuffer();
        okCommand = new Command(Messages.getMessage(3), Command.OK, 3);
        loadCommand = new Command(Messages.getMessage(80), Command.SCREEN, 6);
        writeCommand = new Command(Messages.getMessage(28), Command.SCREEN, 6);
        featureEnabled = CNewsViewApp.textToolEnabled;
        if(featureEnabled)
            textToolCommand = new Command(Messages.getMessage(168), Command.SCREEN, 5);
	}

	/**
	 * Nulls the commands, display and screens and zeroes the paging and node fields; buffer and
	 * previousScreen are left in place.
	 */
	public static void staticSuperCleaningRoutine() {
    	okCommand = null;
    	loadCommand = null;
    	textToolCommand = null;
    	writeCommand = null;
    	featureEnabled = false;
    	display = null;
    	nameForm = null;
    	nameField = null;
    	postBox = null;
    	statusScreen = null;
    	nodeId = 0;
    	newsScreen = null;
    	pageIndex = 0;
    	lastPage = false;
	}
}
