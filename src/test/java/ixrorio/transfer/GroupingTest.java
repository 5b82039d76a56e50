package ixrorio.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GroupingTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    final Bridge bridge = new Bridge(folder -> {}, true);
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};

    /** A picked file as MainActivity gives it; reads are cut to 64 KiB and slowed a little, as a provider's are. */
    static MetadataReader.Source file(File root, String relative, byte[] data) throws IOException {
        File f = new File(root, relative);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return new MetadataReader.Source() {
            public String name() { return f.getName(); }
            public String relative() { return relative; }
            public long size() { return f.length(); }
            public InputStream open(long offset) throws Exception {
                InputStream in = new FileInputStream(f);
                in.skip(offset);
                return new FilterInputStream(in) {
                    @Override public int read(byte[] b, int o, int n) throws IOException {
                        try { Thread.sleep(2); } catch (InterruptedException e) { throw new IOException(e); }
                        return super.read(b, o, Math.min(n, 65536));
                    }
                };
            }
        };
    }

    /** Adds relative path and content pairs in one selection and returns the groups by name. */
    JSONObject add(Object... pairs) throws Exception { return add(bridge, dir.getRoot(), pairs); }

    static JSONObject add(Bridge bridge, File root, Object... pairs) throws Exception {
        List<MetadataReader.Source> sources = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) sources.add(file(root, (String) pairs[i], (byte[]) pairs[i + 1]));
        bridge.addSources(sources);
        JSONObject byName = new JSONObject();
        JSONArray groups = bridge.state().getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) byName.put(groups.getJSONObject(i).getString("name"), groups.getJSONObject(i));
        return byName;
    }

    String cover(JSONObject group) throws Exception {
        return bridge.call("/cover", new JSONObject().put("id", group.getString("id")), bridge.token()).getString("cover");
    }

    static byte[] put(byte[] b, int at, Object v) {
        byte[] x = v instanceof String ? ((String) v).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) v;
        System.arraycopy(x, 0, b, at, x.length);
        return b;
    }

    static byte[] sfo(String title, String id) {
        ByteBuffer b = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{0, 'P', 'S', 'F'}).putInt(0x101).putInt(52).putInt(68).putInt(2);
        b.putShort((short) 0).putShort((short) 0x204).putInt(16).putInt(16).putInt(0);
        b.putShort((short) 6).putShort((short) 0x204).putInt(16).putInt(16).putInt(16);
        return put(put(put(b.array(), 52, "TITLE\0TITLE_ID\0"), 68, title), 84, id);
    }

    static byte[] ps3Pkg(String id) { return put(put(new byte[256], 0, "\u007fPKG"), 0x30, "UP0001-" + id + "_00-GAME"); }

    /** A CNT package with entries {id, data} from 0x800 on; count may lie about the table. */
    static byte[] cnt(String contentId, int count, Object... entries) {
        byte[] b = put(put(new byte[8192], 0, "\u007fCNT"), 0x40, contentId);
        ByteBuffer h = ByteBuffer.wrap(b).putInt(0x10, count).putInt(0x18, 0x400);
        for (int i = 0, at = 0x800; i < entries.length; at += ((byte[]) entries[i + 1]).length, i += 2) {
            h.putInt(0x400 + i * 16, (Integer) entries[i]).putInt(0x400 + i * 16 + 16, at).putInt(0x400 + i * 16 + 20, ((byte[]) entries[i + 1]).length);
            put(b, at, entries[i + 1]);
        }
        return b;
    }

    static byte[] xex(int titleId) {
        ByteBuffer b = ByteBuffer.allocate(600).put("XEX2".getBytes()).putInt(20, 1).putInt(24, 0x40006).putInt(28, 400).putInt(412, titleId);
        return b.array();
    }

    static byte[] stfs(String title, int titleId, int contentType) {
        ByteBuffer b = ByteBuffer.allocate(0x1800).put("LIVE".getBytes()).putInt(0x360, titleId).putInt(0x344, contentType).putInt(0x1712, PNG.length);
        return put(put(b.array(), 0x411, title.getBytes(StandardCharsets.UTF_16BE)), 0x171a, PNG);
    }

    // One ISO 9660 directory record.
    static int record(byte[] b, int at, int extent, int size, String name) {
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putInt(at + 2, extent).putInt(at + 10, size);
        b[at] = (byte) (34 + name.length());
        b[at + 32] = (byte) name.length();
        put(b, at + 33, name);
        return at + b[at];
    }

    @Test
    public void looseFilesGetTheirTitlesFromEachFormat() throws Exception {
        byte[] ps5 = new byte[0x1000 + 8192];
        ByteBuffer.wrap(ps5).order(ByteOrder.LITTLE_ENDIAN).put("\u007fFIH".getBytes()).putLong(88, 0x1000);
        put(ps5, 0x1000, cnt("EP0001-PPSA00001_00-X", 1, 0x2000, "{\"titleId\":\"PPSA01234\",\"localizedParameters\":{\"en-US\":{\"titleName\":\"Astro\"}}}".getBytes()));
        // The root directory's first sector is padding, so PS3_GAME stands at the start of its second.
        byte[] iso = new byte[47104];
        put(iso, 32769, "CD001");
        record(iso, 32768 + 156, 18, 4096, "");
        record(iso, 38912, 20, 2048, "PS3_GAME");
        record(iso, record(iso, 40960, 21, 100, "PARAM.SFO;1"), 22, PNG.length, "ICON0.PNG;1");
        put(put(iso, 43008, sfo("Disc Game", "BLES00001")), 45056, PNG);
        JSONObject g = add("a.pkg", ps3Pkg("BLUS12345"),
                "b.pkg", cnt("EP0001-CUSA01234_00-X", 2, 0x1000, sfo("Four", "CUSA04444"), 0x1200, PNG),
                "c.pkg", ps5, "d.iso", iso, "e", stfs("Arcade", 0x58410001, 0xD0000), "f.xex", xex(0x4D5307E6),
                "icon.png", PNG, "cover.jpg", PNG, "PARAM.SFO", sfo("x", "y"));
        assertEquals(6, g.length());
        assertEquals("BLUS12345 pkg PS3", fields(g.getJSONObject("a"), "titleId", "format", "deviceHint"));
        assertEquals("CUSA04444 pkg PS4 embedded", fields(g.getJSONObject("Four"), "titleId", "format", "deviceHint", "titleSource"));
        assertEquals(Bridge.base64(PNG), cover(g.getJSONObject("Four")));
        assertEquals("PPSA01234 pkg PS5", fields(g.getJSONObject("Astro"), "titleId", "format", "deviceHint"));
        assertEquals("BLES00001 iso PS3", fields(g.getJSONObject("Disc Game"), "titleId", "format", "deviceHint"));
        assertEquals(Bridge.base64(PNG), cover(g.getJSONObject("Disc Game")));
        assertEquals("58410001 000D0000 stfs XBOX 360", fields(g.getJSONObject("Arcade"), "titleId", "contentType", "format", "deviceHint"));
        assertEquals(Bridge.base64(PNG), cover(g.getJSONObject("Arcade")));
        assertEquals("4D5307E6 xex XBOX 360", fields(g.getJSONObject("f"), "titleId", "format", "deviceHint"));
    }

    static String fields(JSONObject o, String... keys) throws Exception {
        StringBuilder s = new StringBuilder();
        for (String k : keys) s.append(s.length() == 0 ? "" : " ").append(o.get(k));
        return s.toString();
    }

    @Test
    public void foldersAndSplitImagesBecomeOneGroupEach() throws Exception {
        JSONObject g = add("Games/Title/PS3_GAME/PARAM.SFO", sfo("Folder Game", "BLUS00002"), "Games/Title/PS3_GAME/ICON0.PNG", PNG,
                "Games/Title/PS3_GAME/USRDIR/EBOOT.BIN", new byte[10], "Games/Title/Extra/default.xex", xex(1),
                "Halo/default.xex", xex(0x4D5307E6), "Halo/maps/a.map", new byte[10],
                "Xbox/4D530910/000D0000/ARCADE", stfs("Live Game", 0x4D530910, 0xD0000), "Xbox/4D530910/000D0000/ARCADE.data/Data0000", new byte[10],
                "game.iso.0", new byte[10], "game.iso.1", new byte[10]);
        assertEquals(4, g.length());
        // Extra/default.xex lies inside the PS3 folder, which claims it first.
        assertEquals("4 ps3-folder PS3 BLUS00002 embedded", fields(g.getJSONObject("Folder Game"), "fileCount", "format", "deviceHint", "titleId", "titleSource"));
        assertEquals(Bridge.base64(PNG), cover(g.getJSONObject("Folder Game")));
        assertEquals("2 xex-folder XBOX 360 4D5307E6", fields(g.getJSONObject("Halo"), "fileCount", "format", "deviceHint", "titleId"));
        assertEquals("2 content-folder 4D530910 000D0000", fields(g.getJSONObject("Live Game"), "fileCount", "format", "titleId", "contentType"));
        assertEquals("2 split-iso PS3 20", fields(g.getJSONObject("game.iso"), "fileCount", "format", "deviceHint", "size"));
    }

    @Test
    public void damagedHeadersKeepFilenameDefaults() throws Exception {
        JSONObject g = add("Broken/PS3_GAME/PARAM.SFO", java.util.Arrays.copyOf(sfo("Lost", "BLUS00003"), 30),
                "table.pkg", cnt("EP0001-CUSA05555_00-X", 0x8000));
        assertEquals("ps3-folder  filename", fields(g.getJSONObject("Broken"), "format", "titleId", "titleSource"));
        // A CNT table past the end of the file leaves the file listed with base data and a warning.
        assertEquals("unknown filename", fields(g.getJSONObject("table"), "format", "titleSource"));
        assertTrue(g.getJSONObject("table").has("warning"));
    }

    @Test
    public void selectionLimitsAndEmptySelections() throws Exception {
        add("only.png", PNG);
        assertFalse(bridge.state().getString("selectionError").isEmpty());
        Object[] many = new Object[402];
        for (int i = 0; i < many.length; i += 2) { many[i] = "f" + i + ".bin"; many[i + 1] = new byte[0]; }
        assertEquals(200, add(many).length());
        assertEquals("", bridge.state().getString("selectionError"));
        add(many);
        assertEquals(400, bridge.state().getJSONArray("groups").length());
        assertThrows(IOException.class, () -> add("late.bin", new byte[1]));
    }
}
