/*
 * Stand-in for the receiver app on a PS4 or PS5, written from Bridge's calls alone. POST
 * /api/install takes package URLs and downloads them into one folder in the background;
 * /api/get_task_progress reports the real byte counts of that download; pause, resume (with a
 * Range request from where the file stopped) and stop act on it; /api/status and /api/is_exists
 * answer from the tasks and the folder. An unknown task gets {"status":"fail"}.
 */
package ixrorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Receiver implements Closeable {
    final HttpServer http;
    final File folder;
    final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    static final class Task {
        String[] urls;
        File[] files;
        // Set by the download thread once every URL's length is known, read by progress requests.
        volatile long[] lengths;
        volatile int item, error;
        volatile boolean paused, stopped;
        Thread thread;
    }

    public Receiver(String host, int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/api/", this::handle);
        http.start();
    }

    void handle(HttpExchange x) throws IOException {
        JSONObject out;
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            out = answer(x.getRequestURI().getPath(), body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            out = null;
        }
        byte[] b = (out == null ? "{\"status\":\"fail\"}" : out.toString()).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(200, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    synchronized JSONObject answer(String route, JSONObject in) throws Exception {
        JSONObject ok = new JSONObject().put("status", "success");
        if (route.equals("/api/status")) return ok.put("tasks", tasks.size());
        if (route.equals("/api/is_exists")) {
            boolean exists = false;
            for (String name : folder.list()) exists |= name.contains(in.getString("title_id"));
            return ok.put("exists", exists);
        }
        if (route.equals("/api/install")) {
            JSONArray packages = in.getJSONArray("packages");
            Task t = new Task();
            int id = tasks.size() + 1;
            t.urls = new String[packages.length()];
            t.files = new File[t.urls.length];
            String name = in.optString("name").replaceAll("[^A-Za-z0-9 ._-]", "_");
            for (int i = 0; i < t.urls.length; i++) {
                t.urls[i] = packages.getString(i);
                t.files[i] = new File(folder, (name.isEmpty() ? "task" + id : name) + (t.urls.length > 1 ? "-" + i : "") + ".pkg");
                new FileOutputStream(t.files[i]).close();
            }
            tasks.put(id, t);
            start(t);
            return ok.put("task_id", id);
        }
        Task t = tasks.get(in.optInt("task_id", -1));
        if (t == null) return new JSONObject().put("status", "fail");
        if (route.equals("/api/get_task_progress")) {
            long total = 0, done = 0;
            for (int i = 0; i < t.files.length; i++) {
                total += t.lengths == null ? 0 : t.lengths[i];
                done += t.files[i].length();
            }
            return ok.put("length_total", total).put("transferred_total", done).put("length", t.lengths == null ? 0 : t.lengths[t.item])
                    .put("transferred", t.files[t.item].length()).put("error", t.error);
        }
        if (route.equals("/api/pause_task")) t.paused = true;
        else if (route.equals("/api/resume_task")) {
            t.paused = false;
            t.thread.join();
            start(t);
        } else if (route.equals("/api/stop_task")) t.stopped = true;
        else return new JSONObject().put("status", "fail");
        return ok;
    }

    void start(Task t) {
        t.thread = new Thread(() -> {
            try {
                if (t.lengths == null) {
                    long[] lengths = new long[t.urls.length];
                    for (int i = 0; i < lengths.length; i++) {
                        HttpURLConnection c = connect(t.urls[i], "HEAD");
                        lengths[i] = c.getContentLengthLong();
                        c.disconnect();
                    }
                    t.lengths = lengths;
                }
                for (int i = 0; i < t.urls.length; i++) {
                    t.item = i;
                    long have = t.files[i].length();
                    if (have >= t.lengths[i]) continue;
                    HttpURLConnection c = connect(t.urls[i], "GET");
                    // A partial file continues where it stopped.
                    if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
                    if (c.getResponseCode() != (have > 0 ? 206 : 200)) throw new IOException("HTTP " + c.getResponseCode());
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(t.files[i], true)) {
                        byte[] b = new byte[64 * 1024];
                        for (int n; (n = in.read(b)) > 0; ) {
                            out.write(b, 0, n);
                            if (t.paused || t.stopped) return;
                        }
                    }
                }
            } catch (Exception e) {
                t.error = 1;
            }
        }, "receiver-download");
        t.thread.start();
    }

    static HttpURLConnection connect(String url, String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        c.setRequestMethod(method);
        c.setConnectTimeout(8000);
        c.setReadTimeout(15000);
        return c;
    }

    @Override
    public void close() {
        for (Task t : tasks.values()) t.stopped = true;
        http.stop(0);
    }
}
