/*
 * Runs a small FTP client over one control socket: the constructor logs in and switches to binary
 * mode, and every later call sends one command line and reads its reply through command and read.
 * Listings and uploads each open a fresh passive data socket, use it for one transfer, then read
 * the server's completion reply on the control socket. The current data socket is kept in a shared
 * field so close can shut it as well. Paths and command text are checked before sending, so no
 * value can add a second command line.
 */
package ixrorio.transfer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FtpClient implements Closeable {
    /**
     * Receives the absolute remote position, which is offset plus bytes sent; throwing an
     * IOException here aborts the upload.
     */
    public interface Progress { void update(long bytes) throws IOException; }
    private final Socket control = new Socket();
    /**
     * Volatile so a close() from another thread sees the transfer socket that is currently open.
     */
    private volatile Socket data;
    private final String host;
    private BufferedReader reader;
    private BufferedWriter writer;

    public FtpClient(String host, int port, String user, String password) throws Exception {
        this.host = host;
        // A failed connect, greeting or login closes the control socket, since no object is left to
        // close it.
        try {
            control.connect(new InetSocketAddress(host, port), 8000); control.setSoTimeout(12000);
            reader = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
            writer = new BufferedWriter(new OutputStreamWriter(control.getOutputStream(), StandardCharsets.UTF_8));
            // The server must greet with 220 before any command; the connect timeout is 8 s and each
            // control read waits up to 12 s.
            expect(read(), 220);
            String r = command("USER " + safe(user.isEmpty() ? "anonymous" : user));
            // A 331 reply asks for a password, which must then give 230; any other USER reply must
            // already be 230.
            if (code(r) == 331) expect(command("PASS " + safe(password)), 230); else expect(r, 230);
            // Binary mode must succeed, but the OPTS UTF8 reply is ignored because some servers reject
            // it.
            expect(command("TYPE I"), 200); command("OPTS UTF8 ON");
        } catch (Exception e) { close(); throw e; }
    }
    // Rejects values that could inject extra commands into the control connection.
    public static String safe(String v) throws IOException { if (v == null || v.indexOf('\r') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\0') >= 0) throw new IOException("قيمة اتصال غير صالحة"); return v; }
    /**
     * Accepts only absolute paths of at most 1500 characters with no backslash and no "." or ".."
     * segment, then collapses repeated slashes, so "/a//b" becomes "/a/b".
     */
    public static String path(String p) throws IOException { safe(p); if (p.length() > 1500 || !p.startsWith("/") || p.indexOf('\\') >= 0) throw new IOException("المسار غير صالح"); for (String s : p.split("/")) if (s.equals("..") || s.equals(".")) throw new IOException("المسار غير صالح"); return p.replaceAll("/{2,}", "/"); }
    /**
     * Takes the first three characters as the status, so "213 1024" gives 213.
     */
    private static int code(String r) throws IOException { if (r.length() < 3) throw new IOException("رد FTP غير مكتمل"); try { return Integer.parseInt(r.substring(0, 3)); } catch (Exception e) { throw new IOException("رد FTP غير صالح"); } }
    private static void expect(String r, int... ok) throws IOException { int c = code(r); for (int v : ok) if (c == v) return; throw new IOException("خادم FTP رفض العملية (" + c + ")"); }
    // Reads one reply; for multi-line replies ("123-") returns the closing "123 " line.
    private String read() throws IOException {
        // Continuation lines of a multi-line reply are skipped, and only the closing line such as
        // "211 End" is returned, after at most 200 lines.
        String line = reader.readLine(); if (line == null) throw new EOFException("انقطع اتصال FTP");
        if (line.length() > 3 && line.charAt(3) == '-') {
            String end = line.substring(0, 3) + " "; for (int i = 0; i < 200; i++) { String n = reader.readLine(); if (n == null) throw new EOFException(); if (n.startsWith(end)) return n; }
            throw new IOException("رد FTP طويل");
        } return line;
    }
    public String command(String cmd) throws IOException { writer.write(safe(cmd) + "\r\n"); writer.flush(); return read(); }
    /**
     * A 550 reply means no such file and returns -1; "213 1024" returns 1024.
     */
    public long size(String path) throws IOException { String r = command("SIZE " + path(path)); if (code(r) == 550) return -1; expect(r, 213); try { return Long.parseLong(r.substring(4).trim()); } catch (Exception e) { throw new IOException("تعذرت قراءة حجم الملف البعيد"); } }
    // Opens a data connection, trying EPSV first and falling back to PASV.
    private Socket passive() throws IOException {
        String r = command("EPSV"); int port = -1;
        // Takes the digits just before the closing delimiter, so "(|||50000|)" yields port 50000.
        if (code(r) == 229) { Matcher m = Pattern.compile("\\(.*?([0-9]{1,5})[^0-9]\\)").matcher(r); if (m.find()) port = Integer.parseInt(m.group(1)); }
        // The last two PASV numbers form the port, so "(10,0,0,1,195,80)" gives 195*256+80 =
        // 50000; the address in the reply is ignored and the control host is used.
        if (port <= 0) { r = command("PASV"); expect(r, 227); Matcher m = Pattern.compile("\\((?:\\d+,){4}(\\d+),(\\d+)\\)").matcher(r); if (! m.find()) throw new IOException("تعذر فتح منفذ FTP السلبي"); port = 256 * Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2)); }
        if (port < 1 || port > 65535) throw new IOException("منفذ بيانات غير صالح");
        Socket s = new Socket(); s.connect(new InetSocketAddress(host, port), 8000); s.setSoTimeout(15000); data = s; return s;
    }
    // Parses MLSD facts, Unix-style LIST lines or Windows-style LIST lines.
    public JSONArray list(String path) throws Exception {
        // Any IOException from MLSD, including a refusal, triggers a retry with LIST.
        path = path(path); String out; try { out = readData("MLSD " + path); } catch (IOException e) { out = readData("LIST " + path); }
        JSONArray arr = new JSONArray();
        for (String raw : out.split("\r?\n")) {
            if (arr.length() >= 10000) break; String name; boolean dir; long size = 0;
            // MLSD facts run up to the first space and only they are lowercased; cdir and pdir
            // entries for the current and parent directory are skipped.
            if (raw.matches("(?i)^.*type=[^;]+;.*")) { int sp = raw.indexOf(' '); if (sp < 0) continue; String f = raw.substring(0, sp).toLowerCase(Locale.ROOT); name = raw.substring(sp + 1); dir = f.contains("type=dir;"); if (f.contains("type=cdir;") || f.contains("type=pdir;")) continue; Matcher sm = Pattern.compile("size=(\\d+);").matcher(f); if (sm.find()) size = Long.parseLong(sm.group(1)); }
            else {
                // The limit of 9 keeps spaces inside the name in the last field; lines whose mode
                // starts with neither d nor - fall through to the Windows format.
                String[] u = raw.trim().split("\\s+", 9);
                if (u.length == 9 && (u[0].startsWith("d") || u[0].startsWith("-"))) { name = u[8]; dir = u[0].startsWith("d"); try { size = Long.parseLong(u[4]); } catch (Exception ignored) {} }
                else { Matcher w = Pattern.compile("^\\d{2}-\\d{2}-\\d{2,4}\\s+\\d{1,2}:\\d{2}[AP]M\\s+(<DIR>|\\d+)\\s+(.+)$", Pattern.CASE_INSENSITIVE).matcher(raw.trim()); if (! w.find()) continue; name = w.group(2); dir = w.group(1).equalsIgnoreCase("<DIR>"); if (! dir) size = Long.parseLong(w.group(1)); }
            }
            // A name holding a NUL makes safe throw, which fails the whole listing.
            if (name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) continue; safe(name);
            arr.put(new JSONObject().put("name", name).put("directory", dir).put("size", size));
        } return arr;
    }
    private String readData(String list) throws IOException {
        Socket ds = passive();
        // A transfer is refused unless the server answers 125 or 150; output is capped at 4 MiB,
        // and the data socket is closed before the 226 or 250 completion reply is read.
        try { expect(command(list), 125, 150); ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] x = new byte[8192]; InputStream in = ds.getInputStream(); int n; while ((n = in.read(x)) != -1) { if (b.size() + n > 4 * 1024 * 1024) throw new IOException("المجلد كبير جداً للعرض"); b.write(x, 0, n); } ds.close(); expect(read(), 226, 250); return b.toString("UTF-8"); }
        finally { try { ds.close(); } catch (Exception ignored) {} data = null; }
    }
    /**
     * Tries CWD on each prefix in turn, so "/a/b" tests "/a" then "/a/b", creating any that fail;
     * the working directory is left at the deepest path.
     */
    public void mkdirs(String path) throws IOException { String p = ""; for (String part : path(path).split("/")) if (! part.isEmpty()) { p += "/" + part; if (code(command("CWD " + p)) >= 400) { expect(command("MKD " + p), 257, 250); expect(command("CWD " + p), 250); } } }
    public void upload(String remote, InputStream in, long offset, long length, Progress progress) throws Exception {
        remote = path(remote); Socket ds = passive(); long sent = 0;
        // REST with reply 350 resumes at offset; exactly length bytes are sent, and closing the
        // data socket marks the end of the file before the completion reply is read.
        try { if (offset > 0) expect(command("REST " + offset), 350); expect(command("STOR " + remote), 125, 150); OutputStream out = ds.getOutputStream(); byte[] b = new byte[256 * 1024]; while (sent < length) { int r = in.read(b, 0, (int) Math.min(b.length, length - sent)); if (r < 0) throw new EOFException("انتهى الملف المحلي قبل الحجم المتوقع"); out.write(b, 0, r); sent += r; progress.update(offset + sent); } out.flush(); ds.close(); expect(read(), 226, 250); }
        finally { try { ds.close(); } catch (Exception ignored) {} data = null; }
    }
    /**
     * The data socket is closed first, then the control socket; errors from either are ignored.
     */
    @Override public void close() { try { if (data != null) data.close(); } catch (Exception ignored) {} try { control.close(); } catch (Exception ignored) {} }
}
