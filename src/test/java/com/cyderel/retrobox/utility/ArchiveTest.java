/*
 * Builds 7z, RAR and ECM files in a temporary folder and checks that FileUtils and Un7zip list and
 * extract them and that UnEcm restores the plain image. has7zRom judges ROMs by the console saved
 * through ConsoleSettings, so each test saves a console before calling it. The tests then read
 * Un7zip's item list, expecting has7zRom to have left the listing there. The RAR and ECM helpers
 * assemble headers, checksums, and the sectors' EDC and Reed-Solomon parity, so the decoders get
 * well-formed input.
 */
package com.cyderel.retrobox.utility;

import android.content.Context;

import com.cyderel.retrobox.console.ConsoleSettings;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * 18 ASCII bytes, used as every archived file's content and as the start of the ECM image.
     */
    private final byte[] rom = "a small game image".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void sevenZipListsAndExtractsThroughUn7zip() throws Exception {
        File archive = sevenZip(tmp.newFile("pack.7z"), rom, "games/", "games/game.gba", "README");
        new ConsoleSettings(context).setConsoleByCode("GBA");
        assertTrue(FileUtils.has7zRom(context, archive));
        // Three entries were written, yet two items are expected: the folder entry is not counted.
        // Item 1 is therefore README, whose name has no dot and so gives a null extension.
        assertEquals(2, Un7zip.getNumItems());
        assertEquals("games/game.gba", Un7zip.getItemName(0));
        assertNull(Un7zip.getItemExtension(1));

        // The out folder is not made beforehand, so extraction is expected to create it and its
        // games subfolder.
        File outDir = new File(tmp.getRoot(), "out");
        assertEquals(0, FileUtils.extractSevenZip(archive.getPath(), outDir.getPath(), null));
        assertArrayEquals(rom, Files.readAllBytes(new File(outDir, "games/game.gba").toPath()));
        assertTrue(new File(outDir, "README").isFile());
    }

    @Test
    public void rarListsAndExtractsThroughUn7zip() throws Exception {
        File archive = tmp.newFile("game.rar");
        Files.write(archive.toPath(), rar("game.sfc", rom, "notes.txt", new byte[3]));
        new ConsoleSettings(context).setConsoleByCode("SNES");
        assertTrue(FileUtils.has7zRom(context, archive));
        assertEquals("notes.txt", Un7zip.getItemName(1));

        File outDir = new File(tmp.getRoot(), "game");
        assertEquals(0, FileUtils.extractSevenZip(archive.getPath(), outDir.getPath(), null));
        assertArrayEquals(rom, Files.readAllBytes(new File(outDir, "game.sfc").toPath()));

        // Under GBA the same archive has no .gba entry, so it must no longer count as holding a
        // ROM.
        new ConsoleSettings(context).setConsoleByCode("GBA");
        assertFalse(FileUtils.has7zRom(context, archive));
    }

    @Test
    public void ecmDecodesBackToThePlainImage() throws Exception {
        // Copying 18 bytes into 40 pads the raw part with zeros.
        byte[] head = Arrays.copyOf(rom, 40);
        byte[] sector = mode1Sector(2, rom);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(head);
        plain.write(sector);
        File in = tmp.newFile("game.bin.ecm");
        Files.write(in.toPath(), ecm(head, sector));
        File out = new File(tmp.getRoot(), "game.bin");

        assertEquals(0, UnEcm.dec(in.getPath(), out.getPath()));
        assertArrayEquals(plain.toByteArray(), Files.readAllBytes(out.toPath()));

        // The flipped byte lies in the trailing EDC, so the decoded bytes stay the same but no
        // longer match it, and 1 is expected.
        byte[] broken = ecm(head, sector);
        broken[broken.length - 1] ^= 1; // wrong image checksum at the end
        Files.write(in.toPath(), broken);
        assertEquals(1, UnEcm.dec(in.getPath(), out.getPath()));
    }

    /** A 7z archive at file holding data under each name; a name ending in '/' is a folder. */
    public static File sevenZip(File file, byte[] data, String... names) throws IOException {
        try (SevenZOutputFile out = new SevenZOutputFile(file)) {
            for (String name : names) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(name);
                // Entries named with a trailing '/' become folders and get no data; every other
                // entry gets the same bytes.
                entry.setDirectory(name.endsWith("/"));
                out.putArchiveEntry(entry);
                if (!entry.isDirectory()) {
                    out.write(data);
                }
                out.closeArchiveEntry();
            }
        }
        return file;
    }

    /**
     * A RAR 4 archive holding name/data pairs stored (method 0x30). No tool here writes RAR, so the
     * blocks are put together by hand: marker, archive header, one file header per file, end.
     */
    public static byte[] rar(Object... files) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{'R', 'a', 'r', '!', 0x1A, 0x07, 0x00});
        block(out, 0x73, 0, new byte[6]);
        // Arguments must alternate a String name and its byte[] data; an odd count fails at
        // files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            byte[] name = ((String) files[i]).getBytes(StandardCharsets.US_ASCII);
            byte[] data = (byte[]) files[i + 1];
            CRC32 crc = new CRC32();
            crc.update(data);
            // 25 fixed bytes: two 4-byte sizes, 1 host byte, 4 CRC, 4 time, 1 version, 1 method, 2
            // name length, 4 attributes.
            ByteBuffer head = ByteBuffer.allocate(25 + name.length).order(ByteOrder.LITTLE_ENDIAN);
            // packed and unpacked size, host OS, file CRC, time, version 2.0, stored, name size, attributes
            head.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue())
                    .putInt(0x21 << 16).put((byte) 20).put((byte) 0x30).putShort((short) name.length)
                    .putInt(0x20).put(name);
            // The data is written after its header, outside the block's size and CRC, so a reader
            // skips it using the packed size that opens the body.
            block(out, 0x74, 0x8000, head.array());
            out.writeBytes(data);
        }
        block(out, 0x7B, 0x4000, new byte[0]);
        return out.toByteArray();
    }

    // CRC (low 16 bits of the CRC32 of the rest of the block), type, flags, size, body
    private static void block(ByteArrayOutputStream out, int type, int flags, byte[] body) {
        // The CRC slot is written as zero first. The CRC32 then covers offset 2 to the end, that
        // is type, flags, size and body, and its low 16 bits overwrite offset 0. The archive
        // header block, for example, is 13 bytes.
        ByteBuffer b = ByteBuffer.allocate(7 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 0).put((byte) type).putShort((short) flags).putShort((short) (7 + body.length)).put(body);
        CRC32 crc = new CRC32();
        crc.update(b.array(), 2, b.capacity() - 2);
        b.putShort(0, (short) crc.getValue());
        out.writeBytes(b.array());
    }

    /** The ECM form of the plain image raw + sectors: a raw-bytes record, then mode-1 records. */
    public static byte[] ecm(byte[] raw, byte[]... sectors) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{'E', 'C', 'M', 0});
        record(out, 0, raw.length);
        out.writeBytes(raw);
        int edc = edc(0, raw, 0, raw.length);
        // A mode-1 record keeps only the 3 address bytes at 12 and the 2048 data bytes at 16, so
        // the decoder must rebuild sync, mode, EDC and parity. The running edc still covers the
        // full 2352-byte sector as it appears in the plain output.
        for (byte[] s : sectors) {
            record(out, 1, 1);
            out.write(s, 12, 3);
            out.write(s, 16, 2048);
            edc = edc(edc, s, 0, s.length);
        }
        // Count 0x100000000 gives n = 0xFFFFFFFF, written as FC FF FF FF 3F.
        record(out, 0, 0x100000000L); // end
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(edc).array());
        return out.toByteArray();
    }

    // type in bits 0-1, count - 1 in bits 2-6 and 7 bits per further byte while bit 7 is set
    private static void record(ByteArrayOutputStream out, int type, long count) {
        long n = count - 1;
        // Example: count 40 gives n = 39; 0x07 << 2 = 0x1C plus 0x80, since 39 > 0x1F, gives 0x9C.
        // Then 39 >>> 5 = 1 is written as 0x01.
        out.write((int) (type | (n & 0x1F) << 2 | (n > 0x1F ? 0x80 : 0)));
        for (n >>>= 5; n > 0; n >>>= 7) {
            out.write((int) (n & 0x7F | (n > 0x7F ? 0x80 : 0)));
        }
    }

    private static int edc(int edc, byte[] b, int off, int len) {
        // Bits are taken low first, XORing the constant whenever a 1 shifts out. Passing the
        // previous result as the seed continues one checksum across calls, as ecm does over raw
        // and then each sector.
        for (int i = off; i < off + len; i++) {
            edc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                edc = (edc >>> 1) ^ ((edc & 1) != 0 ? 0xD8018001 : 0);
            }
        }
        return edc;
    }

    /** A full mode-1 CD sector: sync, address (second s), mode 1, data, EDC, zeros, P and Q parity. */
    static byte[] mode1Sector(int second, byte[] data) {
        byte[] s = new byte[2352];
        // Sync is 0x00, ten 0xFF, 0x00; s[12] and s[14] stay zero, so only the middle address byte
        // is set.
        Arrays.fill(s, 1, 11, (byte) 0xFF);
        s[13] = (byte) second;
        s[15] = 1;
        System.arraycopy(data, 0, s, 16, data.length);
        // The EDC covers header and data, bytes 0 to 0x80F, and is stored low byte first at 0x810;
        // bytes 0x814 to 0x81B stay zero.
        int edc = edc(0, s, 0, 0x810);
        for (int i = 0; i < 4; i++) {
            s[0x810 + i] = (byte) (edc >>> (8 * i));
        }
        // P covers 86 × 24 = 2064 bytes from offset 12 and writes 172 bytes at 0x81C. Q covers 52
        // × 43 = 2236 bytes, which include those P bytes, so P must come first; Q's 104 bytes end
        // exactly at 2352.
        eccBlock(s, 86, 24, 2, 86, 0x81C);
        eccBlock(s, 52, 43, 86, 88, 0x8C8);
        return s;
    }

    // Reed-Solomon product code of ECMA-130 over the bytes from 12, in the byte-wise form
    private static void eccBlock(byte[] s, int majorCount, int minorCount, int majorMult, int minorInc, int dest) {
        int size = majorCount * minorCount;
        for (int major = 0; major < majorCount; major++) {
            // Bytes pair into 16-bit words: major >> 1 picks the word and major & 1 its byte. For
            // Q, major 3 starts at 87 and steps by 88 modulo 2236.
            int index = (major >> 1) * majorMult + (major & 1), a = 0, b = 0;
            for (int minor = 0; minor < minorCount; minor++) {
                int t = s[12 + index] & 0xFF;
                index = (index + minorInc) % size;
                a = times2(a ^ t);
                b ^= t;
            }
            // a is a Horner sum weighted by powers of 2 and b a plain XOR. The search finds the
            // first parity byte p with p ^ 2p = v, and the second is p ^ b.
            int v = times2(a) ^ b;
            a = 0;
            while ((a ^ times2(a)) != v) {
                a++;
            }
            s[dest + major] = (byte) a;
            s[dest + major + majorCount] = (byte) (a ^ b);
        }
    }

    private static int times2(int x) {
        // When bit 7 is set, XOR with 0x11D clears bit 8 and reduces the value, e.g. 0x80 becomes
        // 0x1D.
        return (x << 1) ^ ((x & 0x80) != 0 ? 0x11D : 0);
    }
}
