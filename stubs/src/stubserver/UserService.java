/*
 * Stand-in for the news servers' account service, PUser.aspx, which is not to be had: a sign-in
 * and billing stand-in. Queries always come q= encoded with the key "B49PUser.aspx". op=1 the
 * plans, op=2 registers (a new id and key), op=3 logs in, op=4 the user info; op=5 (switching the
 * paid subscription) always answers 6, "Subscription not paid": nothing here makes one paid.
 * Replies are gzipped and start with the error byte. Formats: the tops of DATA_FOLDER/news/
 * plans.txt and users.txt.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Hashtable;
import java.util.List;

public final class UserService {

    /** The key the phone XORs PUser.aspx queries with before sending them as q=. */
    public static final String PUSER_KEY = "B49PUser.aspx";

    /** The profile fields of op=2 in the order users.txt keeps them after id and key. */
    private static final String[] FIELDS = {"plid", "fname", "lname", "phone", "email", "gender",
        "city", "country", "model", "bdate"};

    private final File news;

    public UserService(File news) {
        this.news = news;
    }

    public byte[] reply(Hashtable query) throws IOException {
        query = NewsService.decodeRequest((String) query.get("q"), PUSER_KEY);
        String op = (String) query.get("op");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if ("1".equals(op)) {
            // err 0, int n, n times (int id, UTF title, UTF price, UTF description); none: err 2
            List plans = StubServer.lines(new File(news, "plans.txt"));
            out.writeByte(plans.isEmpty() ? 2 : 0);
            if (!plans.isEmpty()) {
                out.writeInt(plans.size());
                for (int i = 0; i < plans.size(); i++) {
                    String[] p = ((String) plans.get(i)).split("\\|", 4);
                    out.writeInt(Integer.parseInt(p[0]));
                    out.writeUTF(p[1]);
                    out.writeUTF(p[2]);
                    out.writeUTF(p[3]);
                }
            }
        } else if ("2".equals(op)) {
            register(out, query);
        } else if ("3".equals(op) || "4".equals(op)) {
            // the id's line and its key: an unknown id err 4 (not registered), another key err 3
            String[] user = user((String) query.get("id"));
            String ck2 = (String) query.get("ck2");
            int err = user == null ? 4 : ck2 == null || !user[1].equals(ck2.trim()) ? 3 : 0;
            out.writeByte(err);
            if (err == 0 && "3".equals(op)) {
                // long key: the phone keeps it as regid2
                out.writeLong(Long.parseLong(user[1]));
            } else if (err == 0) {
                // UTF name, UTF phone, byte paid (always 0), UTF plan, UTF paid until, byte status
                String[] plan = plan(user[2]);
                out.writeUTF((user[3] + " " + user[4]).trim());
                out.writeUTF(user[5]);
                out.writeByte(0);
                out.writeUTF(plan == null ? "" : plan[1]);
                out.writeUTF("-");
                out.writeByte(0);
            }
        } else if ("5".equals(op)) {
            // a billing stand-in: never paid, whatever the request or the data say
            out.writeByte(6);
        } else {
            return null;
        }
        out.flush();
        return NewsService.gzip(bytes.toByteArray());
    }

    /**
     * Appends "id|key|plid|fname|...|bdate" to users.txt, the id one past the highest there, the
     * key 12 random digits; err 0, int id, long key. A plan not in plans.txt: err 1.
     */
    private void register(DataOutputStream out, Hashtable query) throws IOException {
        if (plan((String) query.get("plid")) == null) {
            out.writeByte(1);
            return;
        }
        File file = new File(news, "users.txt");
        int id = 1;
        long key = 100000000000L + (long) (Math.random() * 900000000000L);
        synchronized (UserService.class) {
            List users = StubServer.lines(file);
            for (int i = 0; i < users.size(); i++) {
                String line = (String) users.get(i);
                id = Math.max(id, Integer.parseInt(line.substring(0, line.indexOf('|'))) + 1);
            }
            StringBuffer line = new StringBuffer().append(id).append('|').append(key);
            for (int i = 0; i < FIELDS.length; i++) {
                String value = (String) query.get(FIELDS[i]);
                line.append('|').append(value == null ? "" : value.trim().replace('|', '/')
                        .replace('\r', ' ').replace('\n', ' '));
            }
            Files.write(file.toPath(), line.append('\n').toString()
                    .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        }
        out.writeByte(0);
        out.writeInt(id);
        out.writeLong(key);
    }

    /** The fields of the line of users.txt for an id, or null. */
    private String[] user(String id) throws IOException {
        return find("users.txt", id, 12);
    }

    /** The fields of the line of plans.txt for an id, or null. */
    private String[] plan(String id) throws IOException {
        return find("plans.txt", id, 4);
    }

    private String[] find(String name, String id, int fields) throws IOException {
        List lines = StubServer.lines(new File(news, name));
        for (int i = 0; id != null && i < lines.size(); i++) {
            String[] f = ((String) lines.get(i)).split("\\|", fields);
            if (f[0].trim().equals(id.trim()) && f.length == fields) {
                return f;
            }
        }
        return null;
    }
}
