/*
 * Stand-in for the news servers of the news MIDlet (data.news.example, and any host but
 * service.example), which are not to be had. GData.aspx op=1 (configuration), op=2 (headlines of
 * a node), op=3 (an article) and op=4 (a picture), each computed from the request and the files
 * below DATA_FOLDER/news (formats: the comments at the top of each file there).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

public final class NewsService {

    /** The key the phone XORs GData.aspx queries with before sending them as q=. */
    public static final String GDATA_KEY = "G87Data02.aspx";

    private final File news;

    public NewsService(File data) {
        this.news = new File(data, "news");
    }

    /** The reply to a request for path, or null (404) when there is none. */
    public byte[] reply(String path, Hashtable query) throws IOException {
        if (!"/GData.aspx".equals(path)) {
            return null;
        }
        if (query.get("q") != null) {
            query = decodeRequest((String) query.get("q"), GDATA_KEY);
        }
        String op = (String) query.get("op");
        if ("4".equals(op)) {
            // the picture's PNG bytes as they are, not gzipped
            File png = new File(news, "pictures/" + number(query, "nid", -1) + ".png");
            return png.isFile() ? Files.readAllBytes(png.toPath()) : null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if ("1".equals(op)) {
            config(out);
        } else if ("2".equals(op)) {
            if (!headlines(out, number(query, "nid", 0), number(query, "ts", 0),
                    (String) query.get("flt"), (String) query.get("adflt"))) {
                return null;
            }
        } else if ("3".equals(op)) {
            article(out, number(query, "nid", -1));
        } else {
            return null;
        }
        out.flush();
        return gzip(bytes.toByteArray());
    }

    /**
     * The query of a q= request: base64 of the UTF-8 query bytes, each XORed with the key's
     * characters in turn (the q value arrives already URL-decoded).
     */
    public static Hashtable decodeRequest(String q, String key) {
        byte[] b = Base64.getDecoder().decode(q.trim());
        for (int i = 0; i < b.length; i++) {
            b[i] ^= (byte) key.charAt(i % key.length());
        }
        String query = new String(b, StandardCharsets.UTF_8);
        System.out.println("stub server: q= decodes to " + query);
        return StubServer.parseQuery(query);
    }

    // ---------------------------------------------------------------- op=1

    /**
     * err 0, int menu mask (bit 1 << (code + 1) for each menu code listed), boolean text tool,
     * UTF SMS configuration, UTF feedback header; from config.txt lines "key|value".
     */
    private void config(DataOutputStream out) throws IOException {
        Hashtable config = new Hashtable();
        List lines = StubServer.lines(new File(news, "config.txt"));
        for (int i = 0; i < lines.size(); i++) {
            String[] kv = ((String) lines.get(i)).split("\\|", 2);
            config.put(kv[0].trim(), kv.length > 1 ? kv[1] : "");
        }
        int mask = 0;
        String[] codes = ((String) config.get("menu")).split(",");
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].trim().length() > 0) {
                mask |= 1 << (Integer.parseInt(codes[i].trim()) + 1);
            }
        }
        out.writeByte(0);
        out.writeInt(mask);
        out.writeBoolean("true".equals(config.get("texttool")));
        out.writeUTF((String) config.get("sms"));
        out.writeUTF((String) config.get("feedback"));
    }

    // ---------------------------------------------------------------- op=2

    /**
     * long timestamp (the newest entry time of all nodes), int sections, each: int id, byte type,
     * int code, UTF title, int entries, each: int id, byte level (1 when newer than ts), UTF
     * title. Entries pass the filters when a filter is empty or equals their topic (flt) or
     * region (adflt), or their value is "-". False when the node has no file.
     */
    private boolean headlines(DataOutputStream out, long nid, long ts, String flt,
            String adflt) throws IOException {
        File nodes = new File(news, "nodes");
        File node = new File(nodes, nid + ".txt");
        if (!node.isFile()) {
            return false;
        }
        long newest = 0;
        File[] all = nodes.listFiles();
        for (int i = 0; i < all.length; i++) {
            List lines = StubServer.lines(all[i]);
            for (int j = 0; j < lines.size(); j++) {
                String[] f = ((String) lines.get(j)).split("\\|", 6);
                if (f[0].equals("E")) {
                    newest = Math.max(newest, time(f[2]));
                }
            }
        }
        Vector sections = new Vector();
        Vector current = null;
        List lines = StubServer.lines(node);
        for (int i = 0; i < lines.size(); i++) {
            String[] f = ((String) lines.get(i)).split("\\|", 6);
            if (f[0].equals("S")) {
                current = new Vector();
                current.addElement(f);
                sections.addElement(current);
            } else if (f[0].equals("E") && passes(f[3], flt) && passes(f[4], adflt)) {
                current.addElement(f);
            }
        }
        out.writeLong(newest);
        out.writeInt(sections.size());
        for (int i = 0; i < sections.size(); i++) {
            Vector section = (Vector) sections.elementAt(i);
            String[] s = (String[]) section.elementAt(0);
            out.writeInt(Integer.parseInt(s[1]));
            out.writeByte(Integer.parseInt(s[2]));
            out.writeInt(Integer.parseInt(s[3]));
            out.writeUTF(s[4]);
            out.writeInt(section.size() - 1);
            for (int j = 1; j < section.size(); j++) {
                String[] e = (String[]) section.elementAt(j);
                out.writeInt(Integer.parseInt(e[1]));
                out.writeByte(time(e[2]) > ts ? 1 : 0);
                out.writeUTF(e[5]);
            }
        }
        return true;
    }

    private static boolean passes(String value, String filter) {
        return filter == null || filter.length() == 0 || value.equals("-")
                || value.equals(filter);
    }

    /** A data file time "yyyy-MM-dd HH:mm" (UTC) in milliseconds since 1970. */
    private static long time(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text.trim()).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad time " + text);
        }
    }

    // ---------------------------------------------------------------- op=3

    /**
     * err 0, UTF title, int n, n times (byte type, UTF text), from articles/ID.txt: the first line
     * is the title, each further line "type|text". An unknown id: err 1 alone.
     */
    private void article(DataOutputStream out, long id) throws IOException {
        File file = new File(news, "articles/" + id + ".txt");
        if (!file.isFile()) {
            out.writeByte(1);
            return;
        }
        List lines = StubServer.lines(file);
        out.writeByte(0);
        out.writeUTF((String) lines.get(0));
        out.writeInt(lines.size() - 1);
        for (int i = 1; i < lines.size(); i++) {
            String[] item = ((String) lines.get(i)).split("\\|", 2);
            out.writeByte(Integer.parseInt(item[0]));
            out.writeUTF(item[1]);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** A number from the query, or the default when absent; anything else throws. */
    private static long number(Hashtable query, String name, long otherwise) {
        String value = (String) query.get(name);
        return value == null || value.length() == 0 ? otherwise : Long.parseLong(value.trim());
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(data);
        out.close();
        return bytes.toByteArray();
    }
}
