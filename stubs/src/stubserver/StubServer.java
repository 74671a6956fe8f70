/*
 * Stand-in for the servers the suite talks to, which are not to be had. One program on loopback
 * answers every host: the phone reaches it as its HTTP proxy, and the request's host picks the
 * service. Each reply is computed from the request and the data files below the data folder.
 * It also counts and logs the datagrams that come to UDP 127.0.0.1:9000 (the news MIDlet's
 * PingTask sends them to host.example:9000).
 *
 * Usage: java stubserver.StubServer PORT DATA_FOLDER
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class StubServer implements HttpHandler, Runnable {

    private final File data;
    private HttpServer http;
    /** The UDP port of the pings, where the phone sends them. */
    private static final int UDP_PORT = 9000;
    private DatagramSocket udp;
    private int pings;

    public StubServer(File data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(new File(args[1]));
        server.start(Integer.parseInt(args[0]));
        System.out.println("stub server on 127.0.0.1:" + args[0] + ", data " + args[1]);
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", this);
        http.start();
        try {
            udp = new DatagramSocket(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), UDP_PORT));
            Thread thread = new Thread(this, "stub server UDP " + UDP_PORT);
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            System.out.println("stub server: no pings on UDP " + UDP_PORT + ": " + e);
        }
    }

    public void stop() {
        http.stop(0);
        if (udp != null) {
            udp.close();
        }
    }

    /** Receives the pings until stop closes the socket: each is counted and logged in hex. */
    public void run() {
        DatagramSocket socket = udp;
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            System.out.println("stub server: ping " + ++pings + " from "
                    + packet.getAddress().getHostAddress() + ":" + packet.getPort() + ": "
                    + HexFormat.ofDelimiter(" ").formatHex(buffer, 0, packet.getLength()));
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost()
                : exchange.getRequestHeaders().getFirst("Host");
        String path = uri.getPath();
        Hashtable query = parseQuery(uri.getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            // a form body (the news posts, op=13): its fields join those of the query
            query.putAll(parseQuery(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)));
        }
        System.out.println("stub server: " + host + " " + path
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        byte[] reply;
        try {
            reply = reply(host, path, uri.getRawQuery(), query);
        } catch (Exception e) {
            System.out.println("stub server: " + e);
            reply = null;
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        }
        exchange.close();
    }

    private byte[] reply(String host, String path, String rawQuery, Hashtable query)
            throws IOException {
        if ("service.example".equals(host)) {
            return weather(path, rawQuery, query);
        }
        return new NewsService(data).reply(host, path, query);
    }

    // ---------------------------------------------------------------- weather (service.example)

    private byte[] weather(String path, String rawQuery, Hashtable query) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (path.equals("/GetAtt.aspx")) {
            // int count of keys and values together, then int key and UTF value for each line
            List lines = lines("weather/att/" + safe((String) query.get("F")) + ".txt");
            out.writeInt(lines.size() * 2);
            for (int i = 0; i < lines.size(); i++) {
                String[] kv = ((String) lines.get(i)).split("\\|", 2);
                out.writeInt(Integer.parseInt(kv[0]));
                out.writeUTF(kv[1]);
            }
        } else if (path.endsWith(".dat")) {
            // a list page: lines code|label become code/label pairs
            List lines = lines("weather" + path.substring(2, path.length() - 4) + ".txt");
            out.writeInt(lines.size() * 2);
            for (int i = 0; i < lines.size(); i++) {
                String[] pair = ((String) lines.get(i)).split("\\|", 2);
                out.writeUTF(pair[0]);
                out.writeUTF(pair[1]);
            }
        } else if (path.equals("/w/l/l.aspx")) {
            // the 19 labels of the language, then the names in it of the 8-character city ids
            String lang = safe((String) query.get("l"));
            List labels = lines("weather/l/" + lang + ".txt");
            Vector strings = new Vector(labels);
            int amp = rawQuery.indexOf('&');
            String ids = amp < 0 ? "" : rawQuery.substring(amp + 1);
            for (int i = 0; i + 8 <= ids.length(); i += 8) {
                String name = cityName(lang, ids.substring(i, i + 8));
                if (name != null) {
                    strings.addElement(name);
                }
            }
            out.writeInt(strings.size());
            for (int i = 0; i < strings.size(); i++) {
                out.writeUTF((String) strings.elementAt(i));
            }
        } else if (path.equals("/w/w.aspx")) {
            forecast(out, safe((String) query.get("l")), safe((String) query.get("c")),
                    "F".equals(query.get("u")));
        } else {
            return null;
        }
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Forecast lines: each line of the city's file is "day|celsius|condition"; day and
     * condition are words looked up in the language's word list. The last item is the PNG of
     * the first day's condition: int length and its bytes.
     */
    private void forecast(DataOutputStream out, String lang, String city, boolean fahrenheit)
            throws IOException {
        List days = lines("weather/f/" + city + ".txt");
        Hashtable words = table(file("weather/" + lang + "/words.txt"));
        out.writeInt(days.size() + 1);
        String firstCondition = null;
        for (int i = 0; i < days.size(); i++) {
            String[] f = ((String) days.get(i)).split("\\|");
            int t = Integer.parseInt(f[1]);
            if (fahrenheit) {
                t = Math.round(t * 9 / 5f) + 32;
            }
            out.writeUTF(words.get(f[0]) + ": " + (t > 0 ? "+" : "") + t
                    + (fahrenheit ? "F" : "C") + ", " + words.get(f[2]));
            if (firstCondition == null) {
                firstCondition = f[2];
            }
        }
        byte[] png = Files.readAllBytes(file("weather/img/" + firstCondition + ".png").toPath());
        out.writeInt(png.length);
        out.write(png);
    }

    /** The name of a city in a language, found in that language's city pages. */
    private String cityName(String lang, String id) throws IOException {
        File[] pages = file("weather/" + lang + "/c").listFiles();
        for (int i = 0; pages != null && i < pages.length; i++) {
            List lines = Files.readAllLines(pages[i].toPath(), StandardCharsets.UTF_8);
            for (int j = 0; j < lines.size(); j++) {
                String line = (String) lines.get(j);
                if (line.startsWith(id + "|")) {
                    return line.substring(9);
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    private File file(String name) {
        return new File(data, name);
    }

    private List lines(String name) throws IOException {
        return lines(file(name));
    }

    /** The "key|value" lines of a data file as a table (a value "" where a line has no '|'). */
    static Hashtable table(File file) throws IOException {
        List lines = lines(file);
        Hashtable table = new Hashtable();
        for (int i = 0; i < lines.size(); i++) {
            String[] kv = ((String) lines.get(i)).split("\\|", 2);
            table.put(kv[0].trim(), kv.length > 1 ? kv[1] : "");
        }
        return table;
    }

    /** The lines of a UTF-8 data file that are neither empty nor comments ('#' first). */
    static List lines(File file) throws IOException {
        List all = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        Vector lines = new Vector();
        for (int i = 0; i < all.size(); i++) {
            String line = (String) all.get(i);
            if (line.trim().length() > 0 && !line.startsWith("#")) {
                lines.addElement(line);
            }
        }
        return lines;
    }

    /** A request value used in a file name: no path separators or dots. */
    private static String safe(String value) {
        if (value == null || !value.matches("[A-Za-z0-9!_-]+")) {
            throw new IllegalArgumentException("bad value " + value);
        }
        return value;
    }

    static Hashtable parseQuery(String raw) {
        Hashtable query = new Hashtable();
        if (raw == null) {
            return query;
        }
        String[] parts = raw.split("&");
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                query.put(parts[i].substring(0, eq),
                        URLDecoder.decode(parts[i].substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
