/*
 * Builds a JSON summary of a game file by sniffing its first 1536 bytes through a Source: display
 * name, title id, container format, device hint and, when found, a base64 PNG cover. inspect
 * starts from base's filename-derived defaults, then branches on the four magic bytes. Each branch
 * pulls fields from fixed header offsets, and the CNT and ISO branches go on to read embedded
 * tables or directories. All file access goes through read, which bounds every range against the
 * source size, while u32, u16 and text decode fields from the buffers it returns. sfo and apply
 * together copy TITLE and TITLE_ID into the result.
 */
package ixrorio.transfer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class MetadataReader {

    /**
     * Random-access view of the file being inspected; open must return a stream positioned at the
     * given byte offset, and size is what read checks every range against.
     */
    public interface Source {
        String name();
        String relative();

        long size();

        InputStream open(long offset) throws Exception;
    }

    // Unsigned 32-bit read; yields 0 when the range lies outside the buffer.
    static long u32(byte[] b, int i, boolean littleEndian) {
        if (i < 0 || i + 4 > b.length) {
            return 0L;
        }
        // Always assembles the most significant byte first, so with littleEndian the bytes are
        // taken from i+3 down to i; bytes 01 02 03 04 give 0x01020304 big-endian and 0x04030201
        // little-endian, and the long casts keep the top byte from going negative.
        return ((long) (b[i + (littleEndian ? 3 : 0)] & 0xff) << 24)
                | ((long) (b[i + (littleEndian ? 2 : 1)] & 0xff) << 16)
                | ((long) (b[i + (littleEndian ? 1 : 2)] & 0xff) << 8)
                | (b[i + (littleEndian ? 0 : 3)] & 0xff);
    }

    /**
     * Little-endian 16-bit read with no range check, so callers must already know i+1 is inside
     * the buffer; sfo ensures this by validating the entry table size first.
     */
    static int u16(byte[] b, int i) {
        return (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8);
    }

    // Decodes a field, cut at the first NUL and trimmed.
    static String text(byte[] b, int offset, int maxLength, Charset cs) {
        if (offset < 0 || offset > b.length) return "";
        // An offset equal to the length yields an empty string; maxLength is clipped to the bytes
        // that remain.
        int length = Math.min(maxLength, b.length - offset);
        String value = new String(b, offset, length, cs);
        int z = value.indexOf('\0');
        return (z >= 0 ? value.substring(0, z) : value).trim();
    }

    static byte[] read(Source source, long offset, int len) throws Exception {
        // Rejects negative values, lengths above 4 MiB and any range running past the end of the
        // source; len is compared with size minus offset so the check cannot overflow.
        if (offset < 0 || len < 0 || len > 4 * 1024 * 1024 || offset > source.size() || len > source.size() - offset) {
            throw new IOException("بيانات ملف غير صالحة");
        }
        byte[] buffer = new byte[len];
        int offs = 0;
        try (InputStream input = source.open(offset)) {
            // InputStream.read may return fewer bytes than asked, so it loops until the buffer is
            // full and turns an early end of stream into EOFException rather than returning a
            // partly zero buffer.
            while (offs < len) {
                int l = input.read(buffer, offs, len - offs);
                if (l < 0) throw new EOFException();
                offs += l;
            }
        }
        return buffer;
    }

    // Parses the string entries of a PARAM.SFO table.
    static Map<String, String> sfo(byte[] sfo) throws Exception {
        Map<String, String> out = new HashMap<>();
        // A missing or short header yields an empty map, never an exception, so callers can pass
        // any bytes.
        if (sfo.length < 20 || sfo[0] != 0 || sfo[1] != 'P' || sfo[2] != 'S' || sfo[3] != 'F') {
            return out;
        }
        // Header fields are little-endian: key-table start at 8, data-table start at 12, entry
        // count at 16, then 16-byte entries from offset 20.
        long keyTable = u32(sfo, 8, true);
        long dataTable = u32(sfo, 12, true);
        long count = u32(sfo, 16, true);
        // The count cap and the table-size check guarantee every entry's fixed fields lie inside
        // the buffer; for example 3 entries need 20 + 48 = 68 bytes.
        if (count > 4096 || 20L + count * 16L > sfo.length) {
            return out;
        }
        for (int i = 0; i < count; i++) {
            int entry = 20 + i * 16;
            // Each entry holds a 16-bit key offset at +0, a 16-bit type at +2, a payload length at
            // +4 and a payload offset at +12, the two offsets being relative to the key and data
            // tables.
            long keyAt = keyTable + u16(sfo, entry);
            long payloadAt = dataTable + u32(sfo, entry + 12, true);
            long length = u32(sfo, entry + 4, true);
            // Entries whose key or payload falls outside the buffer are skipped one by one instead
            // of aborting the whole table.
            if (keyAt >= sfo.length
                    || payloadAt > sfo.length
                    || length > sfo.length - payloadAt) {
                continue;
            }
            String key = text(sfo, (int) keyAt, Math.min(128, sfo.length
                    - (int) keyAt), StandardCharsets.UTF_8);
            // Only entries of type 0x204 or 4 are stored; other types have their key decoded but
            // are dropped.
            if (u16(sfo, entry + 2) == 0x204 || u16(sfo, entry + 2) == 4) {
                out.put(key, text(sfo, (int) payloadAt, (int) length, StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    static boolean png(byte[] b) {
        // Checks only the first four signature bytes and a 512 KiB ceiling, so larger icons are
        // discarded even when valid.
        return b != null
                && b.length >= 8
                && b.length <= 512 * 1024
                && (b[0] & 0xff) == 0x89
                && b[1] == 'P'
                && b[2] == 'N'
                && b[3] == 'G';
    }

    static JSONObject base(Source source) throws Exception {
        // The extension is stripped case-insensitively, e.g. Game.PKG becomes Game; other fields
        // start empty or unknown, and titleSource stays filename until an embedded title replaces
        // the name.
        return new JSONObject()
                .put("name", source.name().replaceFirst("(?i)\\.(pkg|iso|xex)$", ""))
                .put("titleId", "")
                .put("format", "unknown")
                .put("deviceHint", "")
                .put("titleSource", "filename");
    }

    public static JSONObject inspect(Source source) throws Exception {
        JSONObject m = base(source);
        if (source.size() < 4) return m;
        // At most 1536 bytes are read, so later header offsets must be checked against
        // header.length or rely on u32 and text returning 0 or empty.
        byte[] header = read(source, 0, (int) Math.min(source.size(), 1536));
        String magic = new String(header, 0, 4, StandardCharsets.ISO_8859_1);
        long base = 0;
        // A FIH wrapper stores, as a little-endian long at offset 88, where the inner container
        // starts; the header is re-read from there and that position becomes base for every later
        // offset.
        if (magic.equals("\u007fFIH")) {
            if (header.length < 96) return m;
            base = ByteBuffer.wrap(header, 88, 8)
                    .order(ByteOrder.LITTLE_ENDIAN).getLong();
            m.put("deviceHint", "PS5");
            // The inner start must leave a full 1536-byte header before the end of the file,
            // otherwise only the device hint is reported.
            if (base <= 0 || base > source.size() - 1536) return m;
            header = read(source, base, 1536);
            magic = new String(header, 0, 4, StandardCharsets.ISO_8859_1);
        }
        if (magic.equals("\u007fCNT")) {
            m.put("format", "pkg");
            // Keeps PS5 when the FIH branch already set it.
            if (m.getString("deviceHint").isEmpty()) m.put("deviceHint", "PS4");
            String contentId = text(header, 0x40, 0x30, StandardCharsets.US_ASCII);
            Matcher id = Pattern.compile("(?:CUSA|PPSA)[0-9]{5}").matcher(contentId);
            if (id.find()) m.put("titleId", id.group());
            // The CNT header is big-endian: entry count at 0x10 and entry-table offset at 0x18,
            // both relative to base.
            long total = u32(header, 0x10, false);
            long tableOffset = u32(header, 0x18, false);
            // Capping at 0x10000 entries keeps the table read at 32 bytes each, at most 2 MiB,
            // within read's 4 MiB limit.
            if (total == 0 || total > 0x10000) return m;
            byte[] table = read(source, base + tableOffset, (int) total * 32);
            for (int i = 0; i < total; i++) {
                int at = i * 32;
                long entryId = u32(table, at, false), flags = u32(table, at + 8, false);
                long off = u32(table, at + 16, false), length = u32(table, at + 20, false);
                // Entries with the top flag bit set, zero length or more than 2 MiB are skipped.
                if ((flags & 0x80000000L) != 0 || length == 0 || length > 2 * 1024 * 1024) continue;
                // The entry id chooses the decoder: 0x1000 is parsed as an SFO table, 0x2000 as
                // JSON, 0x1200 as a PNG icon.
                if (entryId == 0x1000) {
                    apply(m, sfo(read(source, base + off, (int) length)));
                } else if (entryId == 0x2000) {
                    // Invalid JSON here throws out of inspect. Only the en-US titleName is used, a
                    // present titleId overrides the one taken from the content id, and the hint
                    // becomes PS5 whenever this entry exists.
                    JSONObject data = new JSONObject(new String(read(source, base + off, (int) length), StandardCharsets.UTF_8));
                    JSONObject locales = data.optJSONObject("localizedParameters");
                    JSONObject english = locales == null ? null : locales.optJSONObject("en-US");
                    String name = english == null ? "" : english.optString("titleName");
                    if (!name.isEmpty()) m.put("name", name).put("titleSource", "embedded");
                    String title = data.optString("titleId");
                    if (!title.isEmpty()) m.put("titleId", title);
                    m.put("deviceHint", "PS5");
                } else if (entryId == 0x1200) {
                    byte[] icon = read(source, base + off, (int) length);
                    if (png(icon)) m.put("cover", Bridge.base64(icon));
                }
            }
        } else if (magic.equals("\u007fPKG")) {
            m.put("format", "pkg").put("deviceHint", "PS3");
            // This container reads its content id at 0x30 instead of 0x40 and accepts any four
            // capital letters before the five digits.
            String contentId = text(header, 0x30, 0x30, StandardCharsets.US_ASCII);
            Matcher id = Pattern.compile("[A-Z]{4}[0-9]{5}").matcher(contentId);
            if (id.find()) m.put("titleId", id.group());
        } else if (magic.equals("LIVE") || magic.equals("PIRS") || magic.equals("CON ")) {
            m.put("format", "stfs").put("deviceHint", "XBOX 360");
            // Re-reads from offset 0 up to 0x971a bytes, because the fields used here lie beyond
            // the 1536-byte header.
            byte[] h = read(source, 0, (int) Math.min(source.size(), 0x971a));
            if (h.length > 0x491) {
                // The title is UTF-16BE, up to 0x100 bytes (128 characters), starting at 0x411.
                String title = text(h, 0x411, 0x100, StandardCharsets.UTF_16BE);
                if (!title.isEmpty()) {
                    m.put("name", title).put("titleSource", "embedded");
                }
                // Both ids are big-endian u32 values printed as eight uppercase hex digits, e.g.
                // 255 becomes 000000FF; a short range makes u32 return 0, giving 00000000.
                m.put("titleId",
                                String.format(Locale.ROOT, "%08X",
                                        u32(h, 0x360, false)))
                        .put("contentType",
                                String.format(Locale.ROOT, "%08X",
                                        u32(h, 0x344, false)));
            }
            if (h.length > 0x171a) {
                // The big-endian value at 0x1712 is taken as the thumbnail byte count, with the
                // image starting at 0x171a; it must be positive, at most 16 KiB and fully inside
                // h.
                long thumbnailSize = u32(h, 0x1712, false);
                if (thumbnailSize > 0
                        && thumbnailSize <= 16 * 1024
                        && 0x171a + thumbnailSize <= h.length) {
                    byte[] thumbnail = Arrays.copyOfRange(
                            h, 0x171a, (int) thumbnailSize + 0x171a);
                    if (png(thumbnail)) {
                        m.put("cover", Bridge.base64(thumbnail));
                    }
                }
            }
        } else if (magic.equals("XEX2")) {
            m.put("format", "xex").put("deviceHint", "XBOX 360");
            // Count of 8-byte header entries at offset 20, each a big-endian key then a value; the
            // 64 cap keeps them within 24 + 512 bytes, inside the 1536-byte header.
            long n = u32(header, 20, false);
            if (n > 64 || 24L + n * 8L > header.length) {
                return m;
            }
            for (int i = 0; i < n; i++) {
                int at = 24 + i * 8;
                // For key 0x40006 the value is an absolute file offset; 24 bytes are read there
                // and the big-endian word at 12 becomes the title id, and only the first match is
                // used.
                if (u32(header, at, false) == 0x40006) {
                    long off = u32(
                            header, at + 4, false);
                    byte[] execution = read(source, off, 24);
                    m.put("titleId",
                            String.format(Locale.ROOT, "%08X", u32(execution, 12, false)));
                    break;
                }
            }
        } else if (source.name().toLowerCase(Locale.ROOT).endsWith(".iso")) {
            m.put("format", "iso");
            // Any failure while walking the ISO is swallowed, so a damaged image still reports
            // format iso with filename defaults.
            try {
                // Reads the primary volume descriptor at sector 16 (16 × 2048 = 32768) and
                // confirms its identifier at bytes 1 to 5.
                byte[] pvd = read(source, 32768, 2048);
                if (new String(pvd, 1, 5, StandardCharsets.US_ASCII).equals("CD001")) {
                    // The root directory record starts at 156; its extent and data length come
                    // from the little-endian halves at 158 and 166.
                    long[] root = isoFind(source, u32(pvd, 158, true), u32(pvd, 166, true), "PS3_GAME");
                    // PS3 is hinted only when a PS3_GAME directory exists at the root; PARAM.SFO
                    // and ICON0.PNG are then looked up inside it, their extents turned into byte
                    // offsets by multiplying by 2048.
                    if (root != null) {
                        m.put("deviceHint", "PS3");
                        long[] sfoExtent = isoFind(source, root[0], root[1], "PARAM.SFO");
                        if (sfoExtent != null && sfoExtent[1] <= 1024 * 1024) {
                            apply(m, sfo(read(source, sfoExtent[0] * 2048, (int) sfoExtent[1])));
                        }
                        long[] icon = isoFind(source, root[0], root[1], "ICON0.PNG");
                        if (icon != null && icon[1] <= 2 * 1024 * 1024) {
                            byte[] png = read(source, icon[0] * 2048, (int) icon[1]);
                            if (png(png)) m.put("cover", Bridge.base64(png));
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return m;
    }

    // Looks up a name in an ISO 9660 directory; returns {extent, size} or null.
    static long[] isoFind(Source source, long extent, long size, String name) throws Exception {
        // Directories over 1 MiB are treated as not found.
        if (size < 0 || size > 1024 * 1024) return null;
        byte[] directory = read(source, extent * 2048, (int) size);
        int at = 0;
        while (at < directory.length) {
            int record = directory[at] & 0xff;
            // A zero length byte marks padding to the end of a 2048-byte sector, so scanning jumps
            // to the next sector boundary, e.g. from 2100 to 4096.
            if (record == 0) {
                at = ((at / 2048) + 1) * 2048;
                continue;
            }
            // A record shorter than the 33-byte fixed part plus one name byte, or one running past
            // the buffer, ends the search with null.
            if (record < 34 || at + record > directory.length) return null;
            // The name length is at +32 and the name at +33; a ;1-style version suffix is stripped
            // and the match ignores case.
            int length = directory[at + 32] & 0xff;
            if (33 + length <= record) {
                String entry = text(directory, at + 33, length, StandardCharsets.US_ASCII)
                        .replaceFirst(";[0-9]+$", "");
                if (entry.equalsIgnoreCase(name)) {
                    // Returns the little-endian halves of the extent (at +2) and the data length
                    // (at +10).
                    return new long[]{u32(directory, at + 2, true), u32(directory, at + 10, true)};
                }
            }
            at += record;
        }
        return null;
    }

    /**
     * A non-empty TITLE replaces the name and marks it embedded, while TITLE_ID replaces titleId
     * whenever present, even if empty.
     */
    static void apply(JSONObject m, Map<String, String> values) throws Exception {
        String title = values.get("TITLE");
        String id = values.get("TITLE_ID");
        if (title != null && !title.isEmpty()) m.put("name", title).put("titleSource", "embedded");
        if (id != null) m.put("titleId", id);
    }
}
