/*
 * Holds the UI string table loaded from the resource "/lang.lng": an int count n, then n UTF
 * strings stored at indexes 1 to n, leaving index 0 empty. getMessage returns a placeholder when
 * the table is missing or the id is too large. loadMessages also parses langVersion from message
 * 229.
 */
package unnamed;

import java.io.DataInputStream;

import multime.MultiME;

public final class Messages
{
	static
	{
		MultiME.classLoaded("bc");
	}

	private static String messages[];
	public static int langVersion = 0;

	public static String getMessage(int id)
	{
		// For example, with no table loaded getMessage(5) returns "msg id: 5".
		if (messages == null || id >= messages.length) {
			return "msg id: " + id;
		}
		return messages[id];
	}

	public static void formatError(StringBuffer tbuf, Throwable e)
	{
		// Clears tbuf first; the text ends with ". " and a carriage return.
		tbuf.setLength(0);
		tbuf.append(getMessage(39));
		tbuf.append(". ");
		tbuf.append(getMessage(88));
		tbuf.append(": ");
		if (e.getMessage() != null) {
			tbuf.append(e.getMessage());
		} else {
			tbuf.append(e.toString());
		}

		tbuf.append(". ");
		tbuf.append(getMessage(102));

		tbuf.append(". ");
		tbuf.append('\r');
	}

	public static boolean loadMessages()
	{
		DataInputStream in = null;
		boolean ok = false;
		try
		{
			in = new DataInputStream(
				MultiME.getResourceAsStream(new Object().getClass(), "/lang.lng", "bc"));
			int n = in.readInt();
			// One extra slot so ids count from 1.
			messages = new String[n + 1];
			for (int i = 1; i <= n; i++)
			{
				messages[i] = in.readUTF();
			}

			ok = true;
		}
		catch (Exception e)
		{
			ok = false;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Throwable tt) { }
			}
		}

		try
		{
			// Runs even when loading failed. A placeholder or a null entry fails to parse, which
			// sets langVersion to 0.
			langVersion = Integer.parseInt(getMessage(229));
		}
		catch (Exception ex)
		{
			langVersion = 0;
		}

		return ok;
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("bc");
		langVersion = 0;
	}

	public static void staticSuperCleaningRoutine()
	{
		langVersion = 0;
		messages = null;
	}

}
