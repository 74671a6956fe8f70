package unnamed;

import PrileVex.CNewsViewApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class StringUtil
{
	static
	{
		MultiME.classLoaded("cl");
	}
	
	/*	The following routine wraps a long text string so that it fits into the rectangle (x, y, width, height).
		Line breaking is:

			1) done clever if possible, that is the break is at a space or linefeed character.
			2) otherwise forced after MAX_WORD_LENGTH characters.

		Font's charsWidth method is used to calculate the text's width.
	 */

	public static void drawWrappedText(Graphics g, int x, int y, int width, int height, char[] s, Font font)
	{
		// very simple line breaking
		// simply find chars for lines, don't care about spacing within the line

		final int MAX_WORD_LENGTH = 50;
		// k marks where the current word began, so that (i - k) caps a run without breaks at
		// MAX_WORD_LENGTH chars and forces a break there.
		int i = 0;
		int k = 0;
		int pos_y = y;
		int len = s.length;
		final int DY = font.getHeight();
		int start = 0;
		int end = 0;

		try
		{
			while (i < len && pos_y < height)
			{
				// skip heading spaces
				while (i < len - 1 && s[i] == ' ')
				{
					i++;
				}
				// skip content
				while (i < len && s[i] != ' ' && s[i] != '\n' && s[i] != '\r' && (i - k) < MAX_WORD_LENGTH)
				{
					i++;
				}

				// Step back onto the last char so that s[i] and the width calls below stay inside
				// the array.
				if (i == len)
				{
					i--;
				}

				// if 1) this is not the end of the string
				// and 2) current string chunk is smaller than r.width
				// and 3) this chunk ends just here
				if (i < len - 1 && font.charsWidth(s, start, i - start + 1) < width && s[i] == ' ')
				{
					end = i;
					k = end;
					continue;
				}
				else
				/*if current chunk got too large*/
				if (font.charsWidth(s, start, i - start) > width)
				{
					// and set end pos to the last end pos
					if (end == start)
					{
						// set end to current i
						end = i;
						while (font.charsWidth(s, start, end - start + 1) > width)
						{
							// this means, even one char is already too wide
							// but also doesn't matter, lets just print it
							end--;
						}
					}
				}
				else
				{
					end = i;
				}

				if (s[end] == '\r' || s[end] == '\n')
				{
					end--;
				}

				// A positive langVersion draws the line right-aligned at width - x instead of
				// left-aligned at x.
				if (Messages.langVersion > 0)
				{
					g.drawChars(s, start, end - start + 1, width - (x), pos_y, Graphics.RIGHT | Graphics.TOP);
				}
				else
				{
					g.drawChars(s, start, end - start + 1, x, pos_y, Graphics.LEFT | Graphics.TOP);
				}

				pos_y += DY;
				// The last char of the text has been drawn, so nothing is left to wrap.
				if (end == len - 1)
				{
					break;
				}

				// AFTER the drawn string
				// (optionally go onwards)
				i = end + 1;
				while (i < len && s[i] == ' ')
				{
					i++;
				}
				// start from previous end+1
				start = end = k = i;

				if (s[i] == '\n' || s[i] == '\r')
				{
					while (i < len && (s[i] == '\n' || s[i] == '\r'))
					{
						i++;
					}
					// three or more break chars, such as \r\n\r\n, hold a blank line
					if (i > 4 && i < len && (s[i - 3] == '\n' || s[i - 3] == '\r'))
					{
						if (s[i - 1] == '\n' || s[i - 1] == '\r')
						{
							pos_y += DY; // begin a new paragraph
						}
					}
					end = i;
					start = i;
					k = i;
				}

			}
		}
		catch (Exception e)
		{
			// stop drawing silently
		}
	}
	
	/*	Joins a Vector of strings delimited by the specified delimiter.
		If unique is set only non-duplicated strings are added.
*/
	public static String join(Vector v, char delim, boolean unique)
	{
		// A null or empty Vector gives "". With unique, an element is kept only if no earlier
		// element has an equal string.
		StringBuffer result = new StringBuffer();
		if(v!=null && v.size() > 0)
		{
			for(int i = 0; i < v.size(); i++)
			{
				if(unique)
				{
					int k;
					for(k = 0; k < i; k++)
					{
						if(v.elementAt(i).toString().compareTo(v.elementAt(k).toString()) == 0)
							break;
					}
					if(k==i)
					{
						result.append(v.elementAt(i).toString());
						result.append(delim);
					}
				}
				else
				{
					result.append(v.elementAt(i).toString());
					result.append(delim);
				}
			}
			// Drop the trailing delimiter. At least one element was appended, because element 0 is
			// never a duplicate.
			result.setLength(result.length()-1);
		}
		return result.toString();
	}
	
	/*	Splits a given String by the supplied delimiter.
*/
	public static Vector split(String str, char delim)
	{
	    // Null or "" gives an empty Vector. Empty fields are kept, so "a##b" gives "a", "", "b"
	    // and "a#" gives "a", "".
	    Vector v = new Vector();
	    if(str!=null && str.length() > 0)
	    {
		    int i=0, start=0;
		    for(; i<str.length(); i++)
		    {
		        if(str.charAt(i)==delim)
		        {
		        	v.addElement(str.substring(start, i));
		        	start=i+1;
		        }
		    }
		    v.addElement(str.substring(start, i));
	    }
	    return v;
	}
	
	// *** Misc. ***
	
	/**
	 * Unescapes specified <i>text</i>.
	 * Converts the two-character sequence backslash-n to CR LF and the combining acute accent to an apostrophe.
	 */
	public static String unescapeNewlines(String text)
	{
		// The replacement is done in place, so the length never changes: the two chars backslash
		// and n become the two chars CR and LF. A null text throws.
		char ch[] = text.toCharArray();
		for(int i=0, cnt=ch.length-1; i<=cnt; i++)
		{
			if(i<cnt && ch[i]=='\\' && ch[i+1]=='n')
			{
				ch[i] = '\r';
				ch[i+1] = '\n';
				// Skip the LF just written so it is not tested again.
				i++;
			}
			else if(ch[i]=='\u0301')
			{
				ch[i] = '\'';
			}
		}
		return new String(ch);
	}
	
	// *** UTF8/16 encoding/decoding ***
	
	/**
	 * Returns a Java String (a UTF16 string) from the unicode <i>utfBytes</i> encoded UTF8 byte array.
	 */
	public static String decodeUtf8(byte[] utfBytes, int offset, int length)
	{
		StringBuffer buf = new StringBuffer();
		int k=offset+length;
		for(int i=offset; i < k; i++)
		{
			char utfChar='?';
			if((utfBytes[i] & 0x80)==0x00) // 1 byte UTF8
			{
				// A lead byte that matches none of the patterns below, such as a continuation
				// byte, gives '?'.
				utfChar = (char)utfBytes[i]; // cut off highbyte
			}
			else if((utfBytes[i] & 0xE0)==0xC0) // 2 bytes UTF8
			{
				utfChar = 0;
				utfChar |= (char)(utfBytes[i]&0x1F)<<6;
				utfChar |= (char)(utfBytes[++i]&0x3F)<<0;
			}
			else if((utfBytes[i] & 0xF0)==0xE0) // 3 bytes UTF8
			{
				utfChar = 0;
				utfChar |= (char)(utfBytes[i]&0x0F)<<12;
				utfChar |= (char)(utfBytes[++i]&0x3F)<<6;
				utfChar |= (char)(utfBytes[++i]&0x3F)<<0;
			}
			else if((utfBytes[i] & 0xF8)==0xF0) // 4 bytes UTF8, two UTF16 chars
			{
				int codePoint = 0;
				codePoint |= (utfBytes[i]&0x07)<<18;
				codePoint |= (utfBytes[++i]&0x3F)<<12;
				codePoint |= (utfBytes[++i]&0x3F)<<6;
				codePoint |= (utfBytes[++i]&0x3F)<<0;
				buf.append((char)(0xD800 + ((codePoint - 0x10000) >> 10)));
				utfChar = (char)(0xDC00 + (codePoint & 0x3FF));
			}
			buf.append(utfChar);
		}
		return buf.toString();
	}
	
	/**
	 * Converts a Java String to UTF8 readable byte array.
	 */
	public static byte[] encodeUtf8(String s)
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try
        {
            // Each char is a single UTF16 unit: below 0x80 it takes 1 byte, below 0x800 it takes 2
            // bytes, otherwise 3 bytes.
            for(int i=0, cnt=s.length(); i<cnt; i++)
            {
                int c=0;
                c |= (int)(s.charAt(i)&0xFFFF);
                if(c>=0x00 && c<0x80)
                {
                	bout.write((byte)(c&0xFF));
                    continue;
                }
                if(c>0x7F && c<0x0800)
                {
                	bout.write((byte)(((c>>>6)&0x1F)|0xC0));
                }
                else
                {
	                if(c>0x07FF && c<0x010000)
	                {
	                	bout.write((byte)(((c>>>12)&0x0F)|0xE0));
	                }
	                else
	                {
		                if(c>0x00FFFF && c<0x0FFFFF)
		                {
		                	bout.write((byte)(((c>>>18)&0x07)|0xF0));
		                	bout.write((byte)(((c>>>12)&0x3F)|0x80));
		                }
		                else
		                {
		                	continue;
		                }
	                }
	                bout.write((byte)(((c>>>6)&0x3F)|0x80));
                }
                bout.write((byte)((c&0x3F)|0x80));
            };
            bout.flush();
        }
		catch(Exception e)
        {
            // return what has been encoded so far
        }
		return bout.toByteArray();
	}
	
	/**
	 * Converts given UTF16 encoded <i>utf16String</i> into a byte array.
	 */
	public static byte[] encodeUtf16(String utf16String)
	{
		ByteArrayOutputStream bout = null;
		DataOutputStream dout = null;
		try
		{
			bout = new ByteArrayOutputStream();
			dout = new DataOutputStream(bout);
			// write a special UTF16 leader sign for parser to recognize its UTF16
			dout.writeChar(0xFEFF);
			dout.writeChars(utf16String);
			dout.close();
			bout.flush();
			return bout.toByteArray();
		}
		catch(OutOfMemoryError oome)
		{
			CNewsViewApp.onOutOfMemory();
			oome = null;
			return null;
		}
		catch(Throwable t)
		{
			return null;
		}
		finally
		{
			// Returns null on any failure. An out-of-memory error is also reported to
			// CNewsViewApp.
			if(bout!=null) try{bout.close();}catch(Throwable t){t = null;}
		}
	}
	
	/**
	 * Converts a UTF16 encoded byte array into a <i>Java String</i>.
	 */
	public static String decodeUtf16(byte[] utf16Bytes)
	{
		StringBuffer buf = new StringBuffer();
		DataInputStream din = new DataInputStream(new ByteArrayInputStream(utf16Bytes));
		try
		{
			// read and skip the special UTF16 leader sign
			din.readChar();
			while(true) buf.append(din.readChar());
		}
		catch(OutOfMemoryError oome)
		{ 	CNewsViewApp.onOutOfMemory(); return null;
		}
		catch(IOException ioe)
		{
			return buf.toString();
		}
	}
	
	// *** Base64 encoding/decoding ***
	
    // Base 64 table
    // generated prgrammatically in static initializer
    private static char base64Chars[] = new char[64];
    /**
     * Standard base64 alphabet: indices 0-25 are A-Z, 26-51 are a-z, 52-61 are 0-9, 62 is '+' and
     * 63 is '/'.
     */
    static
    {
		int i = 0 ;
		char c1, c2, c3 ;
		for(c1 = 'A'; c1 <= 'Z'; ++c1 )
		{
		    base64Chars[ i++] = c1;
		}
		
		for(c2 = 'a'; c2 <= 'z'; ++c2 )
		{
		    base64Chars[ i++] = c2;
		}
		
		for( c3 = '0'; c3 <= '9'; ++c3 )
		{
		    base64Chars[ i++] = c3;
		}
		
		base64Chars[ i++] = '+';
		base64Chars[ i++] = '/';
    }
    
    /**
     * Creates the base64 encoded <code>String</code> for the specified <i>data</i>.
     */
    public static String base64Encode(byte[] data)
    {
		int iCurrIn;
		int iCurrOut;
		
		int in0, in1, in2, lengthIn = data.length;
		int c1, c2, c3, c4;
		// number of significant output characters, the rest is padding
		int lengthOut = ( lengthIn * 4 + 2 ) / 3;
		char[] dataOut = new char[ ( lengthIn + 2 ) / 3 * 4 ];
		
		for(iCurrIn = 0, iCurrOut = 0; iCurrIn < lengthIn; )
		{
		    in0 = data[iCurrIn++] & 0xff;
		    // Missing bytes of the final group count as 0. Their output positions lie at or past
		    // lengthOut and are written as padding.
		    in1 = iCurrIn < lengthIn ? data[iCurrIn++] & 0xff : 0;
		    in2 = iCurrIn < lengthIn ? data[iCurrIn++] & 0xff : 0;
		    
		    c1 = in0 >>> 2;
		    c2 = ( in0 & 0x03 ) << 4 | in1 >>> 4;
		    c3 = ( in1 & 0x0f ) << 2 | in2 >>> 6;
		    c4 = in2 & 0x3f;
		    
		    dataOut[iCurrOut++] = base64Chars[c1];
		    dataOut[iCurrOut++] = base64Chars[c2];
		    dataOut[iCurrOut] =
		    iCurrOut < lengthOut ? base64Chars[c3] : 0x3D;
		    iCurrOut++;
		    dataOut[iCurrOut] =
		    iCurrOut < lengthOut ? base64Chars[c4] : 0x3D;
		    iCurrOut++;
		}
		
		return new String( dataOut );
    }
    
    // *** BEGIN: MIME types ***
    
    public static String jpegMimeType = "image/jpeg";
    public static String octetStreamMimeType = "application/octet-stream";
    
	// *** END: MIME types ***
    
	public static void clearForm(Form f){
		// Deleting from the last index down keeps the remaining indices valid. A null form is
		// ignored.
		if(f!=null) for(int i=f.size()-1;i>=0;i--)
		{
			f.delete(i);
		}
	}
	
	/**
	 * Random number generator seeded with the current time
	 */
	private static Random random = new Random(Calendar.getInstance().getTime().getTime());
	
	static
	{
		String[] origStrArr = {jpegMimeType, octetStreamMimeType};
		String[] replStrArr = {Messages.getMessage(145), Messages.getMessage(169)};
	}
	
	public static long nextRandomLong()
	{
		return Math.abs(random.nextLong());
	}
	
	public static int nextRandomInt()
	{
		return Math.abs(random.nextInt());
	}
	
	/**
	 * This method splits the supplied string and appends a blanc space after every fourth character and returns a "readable" string.
	 */
	public static String groupBy4(String s)
	{
		StringBuffer b = new StringBuffer();
		int i, k=s.length();
		// Example: "12345678" gives "1234 5678", and "123456" gives "1234 56". The last group
		// holds what is left, and a short or empty string is returned unchanged.
		for(i=4; i<k; i+=4)
		{
			b.append(s.substring(i-4, i));
			b.append(' ');
		}
		b.append(s.substring(i-4, k));
		return b.toString();
	}
	
	public static String removeSpaces(String s)
	{
		StringBuffer b = new StringBuffer(s.length());
		char[] ch = s.toCharArray();
		for(int i=0, k=s.length(); i<k; i++)
		{
			if(ch[i]!=' ')
			{
				b.append(ch[i]);
			}
		}
		return b.toString();
	}
	
	/**
	 * Repeats the static initialisers: it resets the fields and refills base64Chars.
	 */
	public static void staticClinitSuperClone(){
		MultiME.classLoaded("cl");

		StringUtil.base64Chars = new char[64];
		StringUtil.jpegMimeType = "image/jpeg";
		StringUtil.octetStreamMimeType = "application/octet-stream";
		StringUtil.random = new Random(java.util.Calendar.getInstance().getTime().getTime());
		String[] origStrArr = new String[2];
		origStrArr[0] = jpegMimeType;
		origStrArr[1] = octetStreamMimeType;
		String[] replStrArr = new String[2];
		replStrArr[0] = Messages.getMessage(145);
		replStrArr[1] = Messages.getMessage(169);

		int i = 0;
		for(char c1='A';c1 <= 'Z'; c1++)
			base64Chars[i++] = c1;
		for(char c2='a';c2 <= 'z'; c2++)
			base64Chars[i++] = c2;
		for(char c3='0';c3 <= '9'; c3++)
			base64Chars[i++] = c3;
		base64Chars[i++] = '+';
		base64Chars[i++] = '/';
	}
	
	/**
	 * After this, base64Encode throws until staticClinitSuperClone has run again.
	 */
	public static void staticSuperCleaningRoutine(){
		base64Chars = null;
		jpegMimeType = null;
		octetStreamMimeType = null;
		random = null;
	}

}
