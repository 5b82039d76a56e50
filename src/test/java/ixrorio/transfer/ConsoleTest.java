package ixrorio.transfer;

import static ixrorio.transfer.GroupingTest.add;
import static ixrorio.transfer.GroupingTest.cnt;
import static ixrorio.transfer.GroupingTest.ps3Pkg;
import static ixrorio.transfer.GroupingTest.sfo;
import static ixrorio.transfer.GroupingTest.stfs;
import static ixrorio.transfer.GroupingTest.xex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import ixrorio.stubs.Ftp;
import ixrorio.stubs.Receiver;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.TreeSet;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConsoleTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    Bridge bridge = new Bridge(folder -> {}, true);
    FtpServer ftp;
    Receiver receiver;
    File console;

    @Before
    public void start() throws Exception {
        bridge.start();
        console = dir.newFolder("console");
        ftp = Ftp.start(new FtpServerFactory(), "127.0.0.1", 2121, new File(console, "ftp"));
        receiver = new Receiver("127.0.0.1", 12800, new File(console, "receiver"));
    }

    @After
    public void stop() {
        bridge.close();
        ftp.stop();
        receiver.close();
    }

    static String http(int port, String request) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** A request as the page sends it; single quotes in body stand for double ones. */
    static JSONObject post(Bridge bridge, String route, String body) throws Exception {
        String r = http(17654, "POST " + route + " HTTP/1.1\r\nHost: 127.0.0.1:17654\r\nContent-Type: application/json\r\nAuthorization: Bearer "
                + bridge.token() + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body.replace('\'', '"'));
        return new JSONObject(new String(r.substring(r.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
    }

    JSONObject post(String route, String body) throws Exception { return post(bridge, route, body); }

    boolean refused(String route, String body) throws Exception { return post(route, body).has("error"); }

    /** Queues the named groups of g; options are further body fields, such as ",'destination':'auto'". */
    JSONObject queue(JSONObject g, String options, String... names) throws Exception {
        JSONArray ids = new JSONArray();
        for (String name : names) ids.put(g.getJSONObject(name).getString("id"));
        return post("/queue", "{'groups':" + ids + options + "}");
    }

    void connect(String device, int port) throws Exception {
        assertTrue(post("/connect", "{'ip':'127.0.0.1','device':'" + device + "','port':" + port + "}").getBoolean("connected"));
    }

    JSONObject job(String name) throws Exception {
        JSONArray jobs = bridge.state(false).getJSONArray("jobs");
        for (int i = 0; i < jobs.length(); i++) if (jobs.getJSONObject(i).getString("name").equals(name)) return jobs.getJSONObject(i);
        return null;
    }

    JSONObject await(String name, String status) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(5)) if (job(name).getString("status").equals(status)) return job(name);
        fail(name + " never became " + status + ": " + job(name));
        return null;
    }

    void action(String name, String action) throws Exception {
        post("/job", "{'id':'" + job(name).getString("id") + "','action':'" + action + "'}");
    }

    static byte[] random(byte[] header, int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return GroupingTest.put(b, 0, header);
    }

    @Test
    public void controlGateChecksEveryRequest() throws Exception {
        String json = "Content-Type: application/json\r\nAuthorization: Bearer " + bridge.token() + "\r\nContent-Length: 2\r\n\r\n{}";
        assertTrue(http(17654, "POST /state HTTP/1.1\r\nHost: 10.0.0.5:17654\r\n" + json).startsWith("HTTP/1.1 403"));
        assertTrue(http(17654, "POST /state HTTP/1.1\r\nHost: localhost:17654\r\nOrigin: https://other.example\r\n" + json).startsWith("HTTP/1.1 403"));
        String preflight = http(17654, "OPTIONS /state HTTP/1.1\r\nHost: 127.0.0.1:17654\r\nOrigin: https://transfer-portal.example\r\n\r\n");
        assertTrue(preflight, preflight.startsWith("HTTP/1.1 204") && preflight.contains("Access-Control-Allow-Origin: https://transfer-portal.example\r\n")
                && preflight.contains("Access-Control-Allow-Headers: Authorization, Content-Type\r\n"));
        assertTrue(http(17654, "GET /state HTTP/1.1\r\nHost: 127.0.0.1:17654\r\n\r\n").startsWith("HTTP/1.1 405"));
        assertTrue(http(17654, "POST /state HTTP/1.1\r\nHost: 127.0.0.1:17654\r\nContent-Type: text/plain\r\n\r\n").startsWith("HTTP/1.1 415"));
        assertTrue(http(17654, "POST /state HTTP/1.1\r\nHost: 127.0.0.1:17654\r\n" + json.replace(bridge.token(), "0" + bridge.token().substring(1))).startsWith("HTTP/1.1 400"));
        String state = http(17654, "POST /state HTTP/1.1\r\nHost: localhost:17654\r\nOrigin: https://transfer-portal.example\r\n" + json);
        assertTrue(state.startsWith("HTTP/1.1 200") && state.contains("\"groups\":[]") && state.contains("Access-Control-Allow-Origin"));
        assertFalse(post("/state", "{'includeGroups':false}").has("groups"));
    }

    @Test
    public void connectRefusesBadSettingsAndChecksEachConsole() throws Exception {
        assertTrue(Bridge.localIp("172.31.0.9") && Bridge.localIp("192.168.1.10") && !Bridge.localIp("172.32.0.9") && !Bridge.localIp("10.0.0.01"));
        assertTrue(refused("/connect", "{'ip':'8.8.8.8','device':'PS3'}"));
        assertTrue(refused("/connect", "{'ip':'127.0.0.1','device':'WII','port':2121}"));
        assertTrue(refused("/connect", "{'ip':'127.0.0.1','device':'PS3','port':70000}"));
        assertTrue(refused("/connect", "{'ip':'127.0.0.1','device':'PS4','port':2121}"));
        // A refused login leaves no connection open on the server.
        assertTrue(refused("/connect", "{'ip':'127.0.0.1','device':'PS3','port':2121,'username':'bob','password':'x'}"));
        FtpStatistics statistics = ((DefaultFtpServer) ftp).getServerContext().getFtpStatistics();
        for (int i = 0; i < 50 && statistics.getCurrentConnectionNumber() > 0; i++) Thread.sleep(100);
        assertEquals(0, statistics.getCurrentConnectionNumber());
        assertFalse(bridge.state().getBoolean("connected"));
        connect("PS3", 2121);
        connect("XBOX 360", 2121);
        connect("PS4", 12800);
        connect("PS5", 12800);
        assertEquals("PS5 12800", GroupingTest.fields(bridge.state(), "device", "port"));
    }

    static String listing(JSONArray entries) throws Exception {
        TreeSet<String> names = new TreeSet<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            names.add(e.getString("name") + (e.getBoolean("directory") ? "/" : ":" + e.getLong("size")));
        }
        return names.toString();
    }

    @Test
    public void browseAndMkdirStayInsideTheWritableRoots() throws Exception {
        connect("PS3", 2121);
        assertTrue(post("/mkdir", "{'path':'/dev_hdd0/GAMES/New/Deep'}").getBoolean("ok"));
        assertTrue(new File(console, "ftp/dev_hdd0/GAMES/New/Deep").isDirectory());
        assertTrue(refused("/mkdir", "{'path':'/dev_hdd0/gamesx'}"));
        assertTrue(refused("/mkdir", "{'path':'/dev_hdd0/GAMES/../x'}"));
        assertFalse(new File(console, "ftp/dev_hdd0/gamesx").exists());
        Files.write(new File(console, "ftp/dev_hdd0/GAMES/a b.bin").toPath(), new byte[5]);
        assertEquals("[New/, a b.bin:5]", listing(post("/browse", "{'path':'/dev_hdd0//GAMES'}").getJSONArray("entries")));
        // A server that refuses MLSD is listed through LIST.
        CommandFactoryFactory commands = new CommandFactoryFactory();
        commands.addCommand("MLSD", (session, context, request) -> session.write(new DefaultFtpReply(502, "no")));
        FtpServerFactory factory = new FtpServerFactory();
        factory.setCommandFactory(commands.createCommandFactory());
        FtpServer old = Ftp.start(factory, "127.0.0.1", 2122, new File(console, "ftp"));
        try {
            connect("XBOX 360", 2122);
            assertEquals("[New/, a b.bin:5]", listing(post("/browse", "{'path':'/dev_hdd0/GAMES'}").getJSONArray("entries")));
        } finally {
            old.stop();
        }
    }

    @Test
    public void queueSendsEachXboxFormatToItsFolderAndRefusesWhatDoesNotFit() throws Exception {
        JSONObject g = add(bridge, dir.getRoot(), "Halo/default.xex", xex(1), "X/4D530910/000D0000/ARCADE", stfs("Arcade", 0x4D530910, 0xD0000),
                "X/4D530910/000D0000/ARCADE.data/Data0000", new byte[3], "dlc", stfs("Extra", 0x58410001, 2), "god", stfs("God", 1, 0x7000),
                "G/4D530911/00007000/GAME", stfs("Half God", 0x4D530911, 0x7000), "a.pkg", ps3Pkg("BLUS12345"),
                "P/PS3_GAME/PARAM.SFO", sfo("No Eboot", "BLUS00001"), "s.iso.0", new byte[5], "s.iso.2", new byte[5]);
        assertTrue(queue(g, "", "Halo").has("error"));
        connect("XBOX 360", 2121);
        for (String name : new String[]{"God", "Half God", "a", "No Eboot"}) assertTrue(name, queue(g, "", name).has("error"));
        assertTrue(queue(g, ",'destination':'/Hdd1/System'", "Halo").has("error"));
        queue(g, ",'destination':'auto'", "Halo", "Arcade", "Extra");
        assertTrue(queue(g, "", "Halo").has("error"));
        post("/start", "{}");
        await("Extra", "done");
        assertArrayEquals(xex(1), Files.readAllBytes(new File(console, "ftp/Hdd1/Games/Halo/default.xex").toPath()));
        assertTrue(new File(console, "ftp/Hdd1/Content/0000000000000000/4D530910/000D0000/ARCADE.data/Data0000").isFile());
        assertArrayEquals(stfs("Extra", 0x58410001, 2), Files.readAllBytes(new File(console, "ftp/Hdd1/Content/0000000000000000/58410001/00000002/dlc").toPath()));
        connect("PS3", 2121);
        for (String name : new String[]{"Halo", "No Eboot", "s.iso"}) assertTrue(name, queue(g, "", name).has("error"));
    }

    @Test
    public void startSendsOverFtpResumesAndKeepsExistingFiles() throws Exception {
        byte[] eboot = random(new byte[0], 24 << 20);
        JSONObject g = add(bridge, dir.getRoot(), "a.pkg", ps3Pkg("BLUS12345"), "Games/T/PS3_GAME/PARAM.SFO", sfo("Folder", "BLUS00002"),
                "Games/T/PS3_GAME/USRDIR/EBOOT.BIN", eboot, "g.iso.0", new byte[7], "g.iso.1", new byte[9]);
        connect("PS3", 2121);
        queue(g, ",'destination':'auto'", "a", "Folder", "g.iso");
        post("/start", "{}");
        await("Folder", "sending");
        action("Folder", "pause");
        await("Folder", "paused");
        File sent = new File(console, "ftp/dev_hdd0/GAMES/T/PS3_GAME/USRDIR/EBOOT.BIN");
        assertTrue(sent.length() < eboot.length);
        action("Folder", "resume");
        await("Folder", "done");
        assertEquals(job("Folder").getLong("size"), job("Folder").getLong("verified"));
        assertArrayEquals(eboot, Files.readAllBytes(sent.toPath()));
        assertArrayEquals(ps3Pkg("BLUS12345"), Files.readAllBytes(new File(console, "ftp/dev_hdd0/packages/a.pkg").toPath()));
        assertEquals(9, new File(console, "ftp/dev_hdd0/PS3ISO/g.iso.1").length());
        // A file that this job did not write is replaced only when overwrite is set.
        Files.write(new File(console, "ftp/dev_hdd0/packages/a.pkg").toPath(), new byte[3]);
        action("a", "remove");
        queue(g, ",'destination':'/dev_hdd0/packages'", "a");
        post("/start", "{}");
        assertTrue(await("a", "error").getString("message").contains("موجود مسبقاً"));
        action("a", "remove");
        queue(g, ",'destination':'/dev_hdd0/packages','overwrite':true", "a");
        post("/start", "{}");
        await("a", "done");
        assertEquals(256, new File(console, "ftp/dev_hdd0/packages/a.pkg").length());
    }

    @Test
    public void startHasTheReceiverPullAPackageWithPauseAndResume() throws Exception {
        byte[] pkg = random(cnt("EP0001-CUSA01234_00-X", 0), 24 << 20);
        JSONObject g = add(bridge, dir.getRoot(), "four.pkg", pkg);
        connect("PS4", 12800);
        queue(g, "", "four");
        post("/start", "{}");
        File got = new File(console, "receiver/four.pkg");
        for (long end = System.currentTimeMillis() + 10000; (job("four").getInt("taskId") < 0 || got.length() == 0) && System.currentTimeMillis() < end; ) Thread.sleep(5);
        action("four", "pause");
        await("four", "paused");
        action("four", "resume");
        assertTrue(await("four", "sent").getString("message").contains("حسب المستقبِل"));
        assertArrayEquals(pkg, Files.readAllBytes(got.toPath()));
    }

    @Test
    public void fileServerServesRangesToTheConsoleOnly() throws Exception {
        // A receiver that answers without a task id and leaves the pulling to this test.
        JSONArray urls = new JSONArray();
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 12801), 0);
        fake.createContext("/api/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (body.contains("packages")) urls.put(body);
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("{}".getBytes());
            x.close();
        });
        fake.start();
        try {
            byte[] pkg = random(cnt("EP0001-CUSA01234_00-X", 0), 10000);
            JSONObject g = add(bridge, dir.getRoot(), "four.pkg", pkg);
            connect("PS4", 12801);
            queue(g, "", "four");
            post("/start", "{}");
            await("four", "submitted");
            String path = new JSONObject(urls.getString(0)).getJSONArray("packages").getString(0).replaceFirst("http://[^/]+", "");
            // Overlapping ranges count once toward what the console has pulled.
            for (int from : new int[]{1000, 0, 3000}) {
                String part = http(17655, "GET " + path + " HTTP/1.1\r\nRange: bytes=" + from + "-" + (from + 5999 - from / 3) + "\r\n\r\n");
                assertTrue(part, part.startsWith("HTTP/1.1 206") && part.contains("Content-Range: bytes " + from + "-" + (from + 5999 - from / 3) + "/10000\r\n"));
                assertTrue(part.endsWith("\r\n\r\n" + new String(pkg, from, 6000 - from / 3, StandardCharsets.ISO_8859_1)));
            }
            assertTrue(http(17655, "GET " + path + " HTTP/1.1\r\nRange: bytes=10000-\r\n\r\n").startsWith("HTTP/1.1 416"));
            assertTrue(http(17655, "GET " + path + " HTTP/1.1\r\nRange: bytes=-5\r\n\r\n").startsWith("HTTP/1.1 416"));
            assertTrue(http(17655, "HEAD " + path + " HTTP/1.1\r\n\r\n").endsWith("Content-Length: 10000\r\n\r\n"));
            assertEquals("", http(17655, "GET " + path.substring(0, path.length() - 1) + "x HTTP/1.1\r\n\r\n"));
            assertEquals("", http(17655, "GET /share/unknown/x HTTP/1.1\r\n\r\n"));
            Thread.sleep(1500);
            assertEquals(8000, await("four", "sending").getLong("sent"));
            assertTrue(http(17655, "GET " + path + " HTTP/1.1\r\n\r\n").endsWith(new String(pkg, 9000, 1000, StandardCharsets.ISO_8859_1)));
            assertTrue(await("four", "sent").getString("message").contains("لا يقدّم تأكيد"));
        } finally {
            fake.stop(0);
        }
    }

    @Test
    public void jobsMoveUpAndDownAndAreCancelledAndRemoved() throws Exception {
        JSONObject g = add(bridge, dir.getRoot(), "a.pkg", ps3Pkg("BLUS00001"), "b.pkg", ps3Pkg("BLUS00002"), "c.pkg", ps3Pkg("BLUS00003"));
        connect("PS3", 2121);
        queue(g, ",'destination':'auto'", "a", "b", "c");
        action("c", "up");
        action("a", "down");
        action("b", "down");
        action("a", "up");
        assertEquals("[a, c, b]", order());
        action("c", "cancel");
        assertEquals("cancelled", job("c").getString("status"));
        // Queued jobs only move past queued neighbours.
        action("b", "up");
        assertEquals("[a, c, b]", order());
        assertTrue(refused("/job", "{'id':'" + job("a").getString("id") + "','action':'pause'}"));
        assertTrue(refused("/job", "{'id':'" + job("a").getString("id") + "','action':'resume'}"));
        action("c", "remove");
        assertEquals("[a, b]", order());
    }

    String order() throws Exception {
        JSONArray jobs = bridge.state(false).getJSONArray("jobs");
        String[] names = new String[jobs.length()];
        for (int i = 0; i < names.length; i++) names[i] = jobs.getJSONObject(i).getString("name");
        return java.util.Arrays.toString(names);
    }
}
