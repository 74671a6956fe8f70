/*
 * URL-encodes text in form style. Letters, digits and " -_.*" stay as they are, a space becomes
 * '+', and every other character is turned into UTF-8 bytes written as %XX in uppercase hex. The
 * static initializer builds the table of safe characters, and staticClinitSuperClone builds it
 * again. encode returns null if the encoding is unsupported, and returns the input string itself
 * when nothing had to change.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import multime.MultiME;

public final class UrlEncoder
{
   /**
    * Indexed by char code; a code of 256 or more is never safe.
    */
   public static boolean safeChars[] = null;
   public static String encoding = null;

   private UrlEncoder()
   {
   }

   static
   {
      MultiME.classLoaded("ba");
      safeChars = new boolean[256];
      for (int i = 'a'; i <= 'z'; i++) {
         safeChars[i] = true;
      }

      for (int i = 'A'; i <= 'Z'; i++) {
         safeChars[i] = true;
      }

      for (int i = '0'; i <= '9'; i++) {
         safeChars[i] = true;
      }

      safeChars[' '] = true;
      safeChars['-'] = true;
      safeChars['_'] = true;
      safeChars['.'] = true;
      safeChars['*'] = true;
      encoding = "UTF-8"; // NOI18N
   }

   public static String encode(String s)
   {
      String ret = null;
      try {
         ret = encodeWith(s, encoding);
      } catch (UnsupportedEncodingException e) {}
      return ret;
   }

   private static String encodeWith(final String string, String enc) throws UnsupportedEncodingException
   {
 
      boolean needToChange = false;
      boolean wroteUnencodedChar = false;
      // Only sets the buffer's starting capacity; the buffer grows as needed.
      int maxBytesPerChar = 10;        
      StringBuffer out = new StringBuffer(string.length());        
      ByteArrayOutputStream buf = new ByteArrayOutputStream(maxBytesPerChar);   
      OutputStreamWriter writer = new OutputStreamWriter(buf, enc);
        
      for (int i = 0; i < string.length(); i++) {
         int c = (int) string.charAt(i);
         if (c < safeChars.length && safeChars[c]) {
            // Example: "a b" becomes "a+b".
            if (c == ' ') { 
               c = '+';
               needToChange = true;
            }
            out.append((char)c);
            wroteUnencodedChar = true;
         } else {
            try { 
               if (wroteUnencodedChar) { 
                  // A fresh writer is made after any run of safe characters, so each encoded run
                  // starts with a new encoder.
                  writer = new OutputStreamWriter(buf, enc);
                  wroteUnencodedChar = false;
               } 

               writer.write (c);
                        
               // A high surrogate followed by a low one is written as a pair so the encoder yields
               // one four-byte sequence, and i++ skips the low half; a lone high surrogate is
               // written alone.
               if (c >= 0xD800 && c <= 0xDBFF) {  
   			    if ( (i+1) < string.length()) {
                     int d = (int) string.charAt(i+1);
                     if (d >= 0xDC00 && d <= 0xDFFF) {                            
                        writer.write (d);
                        i++;						
                     } 
				    } 
               }
               // Flushing pushes the encoded bytes into buf before they are read.
               writer.flush();
            } catch(IOException  e) {
               // A character that fails to encode is dropped and the buffer cleared.
               buf.reset();
               continue;
            }          
            byte[] ba = buf.toByteArray();
            for (int j = 0; j < ba.length; j++) { 
               out.append('%');                
               // The shift binds tighter than the mask, so a negative byte still gives a digit
               // from 0 to 15; 'é' (bytes 0xC3 0xA9) becomes "%C3%A9".
               char ch = digitChar(ba[j] >> 4 & 0xf, 16);
               // digitChar gives lowercase a to f; subtracting 32 makes them uppercase.
               if (isAsciiLetter(ch)) ch-=32;
               out.append(ch);
               ch = digitChar(ba[j] & 0xf, 16);
               if (isAsciiLetter(ch)) ch-=32;
               out.append(ch);                 
            }
            buf.reset();
            needToChange = true;                
         }
      }
        
      return (needToChange? out.toString() : string);
   }


   private static char digitChar(int i, int radix)
   {
      // Returns the zero char for a digit or radix out of range.
      if (i >= radix || i < 0) return 0;
      if (radix < 2 || radix > 36 ) return 0;
      if (i < 10) return (char)((int) '0' + i);
      return (char)((int) 'a' - 10 + i);
	}

	private static boolean isAsciiLetter(char ch) {
		if (ch >= 'a' && ch <= 'z') return true;
		if (ch >= 'A' && ch <= 'Z') return true;
		return false;
	}

   /**
    * Builds the same safe-character table and encoding as the static initializer.
    */
   public static void staticClinitSuperClone()
   {
      MultiME.classLoaded("ba");
      safeChars = null;
      encoding = null;
      safeChars = new boolean[256];
      for (int i = 'a'; i <= 'z'; i++) {
         safeChars[i] = true;
      }

      for (int i = 'A'; i <= 'Z'; i++) {
         safeChars[i] = true;
      }

      for (int i = '0'; i <= '9'; i++) {
         safeChars[i] = true;
      }

      safeChars[' '] = true;
      safeChars['-'] = true;
      safeChars['_'] = true;
      safeChars['.'] = true;
      safeChars['*'] = true;
      encoding = "UTF-8"; // NOI18N
   }

   /**
    * Drops the table and encoding name; encode cannot work until they are built again.
    */
   public static void staticSuperCleaningRoutine()
   {
      safeChars = null;
      encoding = null;
   }
}
