/*
 * Build step run after aapt (java src/build/ResourceIds.java target/resources.ap_). R.java is
 * hand-written with its types numbered alphabetically (color=0x7f01 ... xml=0x7f06), but Debian's
 * aapt always gives type 1 to "attr" and numbers the others in its own order. This renumbers the
 * types of the package in place: the type ids of the typeSpec and type chunks, the order of the
 * type-name pool, and every reference to a moved id in resources.arsc and in each compiled XML
 * file. Entries keep aapt's order, which is by name because the values files are written sorted;
 * the test of R catches a file that is not.
 */
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class ResourceIds {
    private static final int XML = 0x0003;
    private static final int XML_START_ELEMENT = 0x0102;
    private static final int XML_RESOURCE_MAP = 0x0180;
    private static final int TABLE_PACKAGE = 0x0200;
    private static final int TABLE_TYPE = 0x0201;
    private static final int TABLE_TYPE_SPEC = 0x0202;
    private static final int NO_ENTRY = -1;

    /** New type id by old type id; index 0 is unused, as type ids start at 1. */
    private final int[] typeIds = new int[256];

    public static void main(final String[] args) throws Exception {
        final Path apk = Paths.get(args[0]);
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, Integer> methods = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(apk))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                files.put(entry.getName(), in.readAllBytes());
                methods.put(entry.getName(), entry.getMethod());
            }
        }
        final ResourceIds ids = new ResourceIds();
        final ByteBuffer table = order(files.get("resources.arsc"));
        // The table's header is followed by its global string pool, then the package.
        int chunk = table.getShort(2);
        while (table.getShort(chunk) != TABLE_PACKAGE) chunk += table.getInt(chunk + 4);
        ids.renumberPackage(table, chunk);
        for (final Map.Entry<String, byte[]> file : files.entrySet()) {
            final ByteBuffer data = order(file.getValue());
            if (file.getKey().endsWith(".xml") && data.getShort(0) == XML) ids.remapXml(data);
        }
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk))) {
            for (final Map.Entry<String, byte[]> file : files.entrySet()) {
                final ZipEntry entry = new ZipEntry(file.getKey());
                entry.setMethod(methods.get(file.getKey()));
                if (entry.getMethod() == ZipEntry.STORED) {
                    final CRC32 crc = new CRC32();
                    crc.update(file.getValue());
                    entry.setSize(file.getValue().length);
                    entry.setCrc(crc.getValue());
                }
                out.putNextEntry(entry);
                out.write(file.getValue());
                out.closeEntry();
            }
        }
    }

    private static ByteBuffer order(final byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Types that hold entries take ids 1, 2, ... in name order; the empty ones (aapt's "attr")
     * follow, so every old id still has a place in the type-name pool.
     */
    private void renumberPackage(final ByteBuffer table, final int pack) {
        final int pool = pack + table.getInt(pack + 268);
        final int count = table.getInt(pool + 8);
        final int offsets = pool + table.getShort(pool + 2);
        final List<String> names = new ArrayList<>();
        for (int index = 0; index < count; index++) names.add(string(table, pool, index));
        final boolean[] used = new boolean[count + 1];
        final int end = pack + table.getInt(pack + 4);
        for (int chunk = pack + table.getShort(pack + 2); chunk < end; chunk += table.getInt(chunk + 4)) {
            // aapt writes a spec for "attr" even when it has no entries.
            if (table.getShort(chunk) == TABLE_TYPE_SPEC && table.getInt(chunk + 12) > 0) {
                used[table.get(chunk + 8)] = true;
            }
        }
        final List<Integer> order = new ArrayList<>();
        for (int id = 1; id <= count; id++) if (used[id]) order.add(id);
        order.sort((first, second) -> names.get(first - 1).compareTo(names.get(second - 1)));
        for (int id = 1; id <= count; id++) if (!used[id]) order.add(id);
        final int[] oldOffsets = new int[count];
        for (int index = 0; index < count; index++) oldOffsets[index] = table.getInt(offsets + 4 * index);
        for (int index = 0; index < count; index++) {
            typeIds[order.get(index)] = index + 1;
            table.putInt(offsets + 4 * index, oldOffsets[order.get(index) - 1]);
        }
        for (int chunk = pack + table.getShort(pack + 2); chunk < end; chunk += table.getInt(chunk + 4)) {
            final int type = table.getShort(chunk);
            if (type == TABLE_TYPE_SPEC || type == TABLE_TYPE) {
                table.put(chunk + 8, (byte) typeIds[table.get(chunk + 8)]);
            }
            if (type == TABLE_TYPE) remapEntries(table, chunk);
        }
    }

    /** Reads entry index of a string pool, in UTF-8 or UTF-16 as its flags say. */
    private static String string(final ByteBuffer data, final int pool, final int index) {
        final boolean utf8 = (data.getInt(pool + 16) & 0x100) != 0;
        int at = pool + data.getInt(pool + 20) + data.getInt(pool + data.getShort(pool + 2) + 4 * index);
        if (utf8) {
            at += (data.get(at) & 0x80) != 0 ? 2 : 1;
            int length = data.get(at) & 0xff;
            if ((length & 0x80) != 0) length = ((length & 0x7f) << 8) | (data.get(++at) & 0xff);
            return new String(data.array(), at + 1, length, StandardCharsets.UTF_8);
        }
        int length = data.getShort(at) & 0xffff;
        if ((length & 0x8000) != 0) length = ((length & 0x7fff) << 16) | (data.getShort(at += 2) & 0xffff);
        return new String(data.array(), at + 2, 2 * length, StandardCharsets.UTF_16LE);
    }

    /** Simple entries hold one value; complex ones (styles) a parent and a bag of named values. */
    private void remapEntries(final ByteBuffer table, final int chunk) {
        final int count = table.getInt(chunk + 12);
        final int entries = chunk + table.getInt(chunk + 16);
        for (int index = 0; index < count; index++) {
            final int offset = table.getInt(chunk + table.getShort(chunk + 2) + 4 * index);
            if (offset == NO_ENTRY) continue;
            final int entry = entries + offset;
            final int size = table.getShort(entry);
            if ((table.getShort(entry + 2) & 1) == 0) {
                remapValue(table, entry + size);
                continue;
            }
            table.putInt(entry + 8, id(table.getInt(entry + 8)));
            for (int map = 0; map < table.getInt(entry + 12); map++) {
                final int at = entry + size + 12 * map;
                table.putInt(at, id(table.getInt(at)));
                remapValue(table, at + 4);
            }
        }
    }

    private void remapXml(final ByteBuffer xml) {
        for (int chunk = xml.getShort(2); chunk < xml.limit(); chunk += xml.getInt(chunk + 4)) {
            final int type = xml.getShort(chunk);
            if (type == XML_RESOURCE_MAP) {
                for (int at = chunk + 8; at < chunk + xml.getInt(chunk + 4); at += 4) xml.putInt(at, id(xml.getInt(at)));
            } else if (type == XML_START_ELEMENT) {
                final int attributes = chunk + 16 + xml.getShort(chunk + 24);
                for (int index = 0; index < xml.getShort(chunk + 28); index++) {
                    remapValue(xml, attributes + xml.getShort(chunk + 26) * index + 12);
                }
            }
        }
    }

    /** A Res_value: size, res0, dataType, then data, which names a resource for types 1 and 2. */
    private void remapValue(final ByteBuffer data, final int value) {
        final int type = data.get(value + 3);
        if (type == 1 || type == 2) data.putInt(value + 4, id(data.getInt(value + 4)));
    }

    private int id(final int resource) {
        if (resource >>> 24 != 0x7f) return resource;
        return (resource & 0xff00ffff) | typeIds[(resource >> 16) & 0xff] << 16;
    }
}
