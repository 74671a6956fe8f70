/*
 * Stand-in for the news servers of the news MIDlet (data.news.example, the sources of
 * sources.txt, news.example: any host but service.example), which are not to be had. GData.aspx
 * op=1 (configuration), op=2 (headlines of a node, from the host's own nodes), op=3 (an
 * article), op=4 (a picture), op=10/12 (topics, regions), op=13 (a new post), op=14 (a page of
 * posts); plist2.txt (the sources), ufunc.aspx (logged), ttool.aspx (transliteration), tv.aspx
 * (TV guide), PUser.aspx (the account, UserService). Each reply is computed from the request and
 * the files below DATA_FOLDER/news (formats: the comments at the top of each file there).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

public final class NewsService {

    /** The key the phone XORs GData.aspx queries with before sending them as q=. */
    public static final String GDATA_KEY = "G87Data02.aspx";

    private final File news;

    public NewsService(File data) {
        this.news = new File(data, "news");
    }

    /** The reply to a request for path on host, or null (404) when there is none. */
    public byte[] reply(String host, String path, Hashtable query) throws IOException {
        if ("/plist2.txt".equals(path)) {
            return sources();
        }
        if ("/ufunc.aspx".equals(path)) {
            // op=1 a change of source (afrom, ato), op=2 a call-back request (to): logged only
            System.out.println("stub server: ufunc.aspx " + new TreeMap(query));
            return "1".equals(query.get("op")) || "2".equals(query.get("op")) ? new byte[0] : null;
        }
        if ("/ttool.aspx".equals(path)) {
            // the text with Latin letters made Cyrillic, UTF-8, not gzipped
            return translit((String) query.get("txt")).getBytes(StandardCharsets.UTF_8);
        }
        if ("/tv.aspx".equals(path)) {
            return tv(query);
        }
        if ("/PUser.aspx".equals(path)) {
            return new UserService(news).reply(query);
        }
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
            if (!headlines(out, nodes(host), number(query, "nid", 0), number(query, "ts", 0),
                    (String) query.get("flt"), (String) query.get("adflt"))) {
                return null;
            }
        } else if ("3".equals(op)) {
            article(out, number(query, "nid", -1));
        } else if ("10".equals(op) || "12".equals(op)) {
            items(out, new File(news, "10".equals(op) ? "topics.txt" : "regions.txt"));
        } else if ("13".equals(op)) {
            post(out, number(query, "nid", -1), (String) query.get("a"),
                    (String) query.get("txt"));
        } else if ("14".equals(op)) {
            posts(out, number(query, "nid", -1), number(query, "s", 0), number(query, "c", 10));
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
        Hashtable config = StubServer.table(new File(news, "config.txt"));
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
    private boolean headlines(DataOutputStream out, File nodes, long nid, long ts, String flt,
            String adflt) throws IOException {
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

    /** The host's own nodes folder, hosts/HOST/nodes, or else nodes (data.news.example's). */
    private File nodes(String host) {
        File own = new File(news, "hosts/" + host + "/nodes");
        return host != null && host.matches("[A-Za-z0-9.-]+") && own.isDirectory() ? own
                : new File(news, "nodes");
    }

    private static boolean passes(String value, String filter) {
        return filter == null || filter.length() == 0 || value.equals("-")
                || value.equals(filter);
    }

    /** A data file time "yyyy-MM-dd HH:mm" (UTC) in milliseconds since 1970. */
    private static long time(String text) {
        try {
            return utc("yyyy-MM-dd HH:mm").parse(text.trim()).getTime();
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

    // ---------------------------------------------------------------- plist2.txt

    /** The lines of sources.txt as UTF-16LE text after the mark FF FE, each ending in CR LF. */
    private byte[] sources() throws IOException {
        List lines = StubServer.lines(new File(news, "sources.txt"));
        StringBuffer text = new StringBuffer("\uFEFF");
        for (int i = 0; i < lines.size(); i++) {
            text.append((String) lines.get(i)).append("\r\n");
        }
        return text.toString().getBytes(StandardCharsets.UTF_16LE);
    }

    // ---------------------------------------------------------------- op=10, op=12

    /** err 0, int n, n times (int id, UTF title, UTF subtitle), from lines "id|title|subtitle". */
    private void items(DataOutputStream out, File file) throws IOException {
        List lines = StubServer.lines(file);
        out.writeByte(0);
        out.writeInt(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            String[] f = ((String) lines.get(i)).split("\\|", 3);
            out.writeInt(Integer.parseInt(f[0]));
            out.writeUTF(f[1]);
            out.writeUTF(f.length > 2 ? f[2] : "");
        }
    }

    // ---------------------------------------------------------------- op=13, op=14

    /**
     * Appends "time|name|text" (now, UTC; line breaks as \n) to posts/NID.txt; err 0. Refused:
     * no such file 1 (not found), an empty text 2 (no data), an empty name 4 (not registered).
     */
    private void post(DataOutputStream out, long nid, String name, String text)
            throws IOException {
        File file = new File(news, "posts/" + nid + ".txt");
        int err = !file.isFile() ? 1 : text == null || text.trim().length() == 0 ? 2
                : name == null || name.trim().length() == 0 ? 4 : 0;
        if (err == 0) {
            String line = utc("yyyy-MM-dd HH:mm").format(new Date()) + "|"
                    + name.trim().replace('|', '/') + "|"
                    + text.trim().replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\\n")
                    + "\n";
            Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.APPEND);
        }
        out.writeByte(err);
    }

    /**
     * err 0, int n, n times (int id, UTF name, UTF time, UTF text): posts/NID.txt newest first
     * from the start-th, at most count. No such file: err 1; an empty page: err 2.
     */
    private void posts(DataOutputStream out, long nid, long start, long count)
            throws IOException {
        File file = new File(news, "posts/" + nid + ".txt");
        if (!file.isFile()) {
            out.writeByte(1);
            return;
        }
        List lines = StubServer.lines(file);
        int first = lines.size() - 1 - (int) Math.max(0, start);
        int n = (int) Math.max(0, Math.min(count, first + 1));
        out.writeByte(n == 0 ? 2 : 0);
        if (n > 0) {
            out.writeInt(n);
            for (int i = first; i > first - n; i--) {
                String[] p = ((String) lines.get(i)).split("\\|", 3);
                out.writeInt(i + 1);
                out.writeUTF(p[1]);
                out.writeUTF(p[0]);
                out.writeUTF(p[2]);
            }
        }
    }

    // ---------------------------------------------------------------- ttool.aspx

    /** The text with each Latin letter group of translit.txt ("latin|cyrillic") replaced. */
    private String translit(String text) throws IOException {
        List table = StubServer.lines(new File(news, "translit.txt"));
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length();) {
            String to = text.substring(i, i + 1);
            int length = 1;
            for (int j = 0; j < table.size(); j++) {
                String[] row = ((String) table.get(j)).split("\\|", 2);
                if (text.regionMatches(true, i, row[0], 0, row[0].length())) {
                    to = Character.isUpperCase(text.charAt(i))
                            ? row[1].substring(0, 1).toUpperCase() + row[1].substring(1) : row[1];
                    length = row[0].length();
                    break;
                }
            }
            out.append(to);
            i += length;
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- tv.aspx

    private static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    /**
     * op=2: int 2n, n times (int id, UTF name) from tv/channels.txt. op=3 (chs ids "1:4", d the
     * date M/d/yyyy, dt hours added to the listed times): int 3n, n times (UTF time, UTF
     * channel, UTF title), each asked channel in turn, from tv/ID.txt. Both gzipped; nothing to
     * list: the one byte 2 (no data).
     */
    private byte[] tv(Hashtable query) throws IOException {
        List channels = StubServer.lines(new File(news, "tv/channels.txt"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int n;
        if ("2".equals(query.get("op"))) {
            n = channels.size() * 2;
            out.writeInt(n);
            for (int i = 0; i < channels.size(); i++) {
                String[] c = ((String) channels.get(i)).split("\\|", 2);
                out.writeInt(Integer.parseInt(c[0]));
                out.writeUTF(c[1]);
            }
        } else if ("3".equals(query.get("op"))) {
            Vector items = new Vector();
            Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            try {
                date.setTime(utc("M/d/yyyy").parse((String) query.get("d")));
            } catch (ParseException e) {
                throw new IllegalArgumentException("bad date " + query.get("d"));
            }
            long shift = number(query, "dt", 0) * 60;
            String[] asked = ((String) query.get("chs")).split(":");
            Hashtable names = StubServer.table(new File(news, "tv/channels.txt"));
            for (int a = 0; a < asked.length; a++) {
                File file = new File(news, "tv/" + Integer.parseInt(asked[a].trim()) + ".txt");
                String name = (String) names.get(asked[a].trim());
                List lines = name != null && file.isFile() ? StubServer.lines(file) : new Vector();
                // the listed days around the asked one whose times, shifted, fall on it
                for (int k = -1; k <= 2 && lines.size() > 0; k++) {
                    Calendar day = (Calendar) date.clone();
                    day.add(Calendar.DATE, k);
                    String dayName = DAYS[day.get(Calendar.DAY_OF_WEEK) - 1];
                    for (int i = 0; i < lines.size(); i++) {
                        String[] p = ((String) lines.get(i)).split("\\|", 3);
                        long minute = k * 1440 + Integer.parseInt(p[1].substring(0, 2)) * 60
                                + Integer.parseInt(p[1].substring(3, 5)) + shift;
                        if ((p[0].equals("*") || p[0].indexOf(dayName) >= 0)
                                && minute >= 0 && minute < 1440) {
                            items.addElement(String.format("%02d:%02d", minute / 60, minute % 60));
                            items.addElement(name);
                            items.addElement(p[2]);
                        }
                    }
                }
            }
            n = items.size();
            out.writeInt(n);
            for (int i = 0; i < n; i++) {
                out.writeUTF((String) items.elementAt(i));
            }
        } else {
            return null;
        }
        out.flush();
        return n == 0 ? new byte[] {2} : gzip(bytes.toByteArray());
    }

    // ---------------------------------------------------------------- helpers

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** A number from the query, or the default when absent; anything else throws. */
    private static long number(Hashtable query, String name, long otherwise) {
        String value = (String) query.get(name);
        return value == null || value.length() == 0 ? otherwise : Long.parseLong(value.trim());
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(data);
        out.close();
        return bytes.toByteArray();
    }
}
