package com.cyderel.retrobox.utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Decodes an ECM (v1) CD image back into the plain image: the sync, header, EDC and ECC that the
 * ECM form leaves out of each sector are rebuilt.
 */
public class UnEcm {
    private static final int[] EDC = new int[256], EXP = new int[510], LOG = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int c = i;
            // Table for the reflected 32-bit EDC: entry i is byte i put through eight
            // shift-and-xor steps with 0xD8018001.
            for (int k = 0; k < 8; k++) c = (c >>> 1) ^ ((c & 1) != 0 ? 0xD8018001 : 0);
            EDC[i] = c;
        }
        // GF(2^8) over x^8 + x^4 + x^3 + x^2 + 1
        for (int i = 0, x = 1; i < 255; i++, x = (x << 1) ^ (x >= 0x80 ? 0x11D : 0)) {
            // EXP holds the 255 powers twice, so mul can look up LOG[a] + LOG[b], at most 508,
            // without taking it mod 255.
            EXP[i] = EXP[i + 255] = x;
            LOG[x] = i;
        }
    }

    /** Returns 0 on success, 1 when the input is unreadable or no valid ECM file. */
    public static int dec(String in, String out) {
        try (DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(in)));
             OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            // readInt is big-endian, so the four bytes must read 'E', 'C', 'M', 0 in file order.
            if (is.readInt() != 0x45434D00) return 1; // "ECM\0"
            byte[] s = new byte[2352];
            int edc = 0;
            while (true) {
                // type in bits 0-1, count - 1 in bits 2-6 and in 7 bits of each following byte
                // while bit 7 is set; a count - 1 of 0xFFFFFFFF ends the records
                int c = is.readUnsignedByte(), type = c & 3;
                // Example: first byte 0x0D gives type 1 and count - 1 = 3, so four mode-1 sectors
                // follow, and bit 7 is clear, so no more count bytes follow.
                long count = (c >> 2) & 0x1F;
                for (int shift = 5; (c & 0x80) != 0; shift += 7) {
                    c = is.readUnsignedByte();
                    count |= (long) (c & 0x7F) << shift;
                }
                if (count == 0xFFFFFFFFL) break;
                for (count++; count > 0; ) {
                    // Mode 2 output starts at byte 16: sync and header are rebuilt only for the
                    // EDC and parity and never written.
                    int at = 16, len = 2336;
                    if (type == 0) { // raw bytes
                        at = 0;
                        // For type 0, count is a byte count, copied in chunks of at most 2352
                        // bytes.
                        len = (int) Math.min(count, s.length);
                        is.readFully(s, 0, len);
                        count -= len;
                    } else {
                        if (type == 1) { // mode 1: address and 2048 data bytes kept
                            at = 0;
                            len = 2352;
                            // Sync field: 0x00, ten 0xFF, 0x00. Byte 15 holds the mode.
                            s[0] = s[11] = 0;
                            Arrays.fill(s, 1, 11, (byte) 0xFF);
                            is.readFully(s, 12, 3);
                            s[15] = 1;
                            is.readFully(s, 16, 2048);
                            // EDC over bytes 0..0x80F goes to 0x810..0x813, followed by eight zero
                            // bytes before the P parity at 0x81C.
                            putEdc(s, 0, 0x810);
                            Arrays.fill(s, 0x814, 0x81C, (byte) 0);
                        } else { // mode 2 form 1 / form 2: sub-header (stored twice) and data kept
                            is.readFully(s, 20, type == 2 ? 0x804 : 0x918);
                            // The second sub-header copy is mirrored into 16..19 so the EDC and
                            // parity cover both copies.
                            System.arraycopy(s, 20, s, 16, 4);
                            putEdc(s, 16, type == 2 ? 0x808 : 0x91C);
                            Arrays.fill(s, 12, 16, (byte) 0); // form 1 ECC sees a zero header
                        }
                        // Form 2 sectors carry no P/Q parity, only the EDC.
                        if (type != 3) {
                            parity(s, 43, 24, 1, 43, 1032, 0x81C); // P
                            parity(s, 26, 43, 43, 44, 1118, 0x8C8); // Q
                        }
                        count--;
                    }
                    os.write(s, at, len);
                    // Running EDC over every output byte, compared with the trailer once the end
                    // marker is read.
                    edc = edc(edc, s, at, len);
                }
            }
            // The trailer is little-endian, and readInt reads big-endian, hence the byte reversal.
            return Integer.reverseBytes(is.readInt()) == edc ? 0 : 1;
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
    }

    private static int edc(int crc, byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) crc = (crc >>> 8) ^ EDC[(crc ^ b[i]) & 0xFF];
        return crc;
    }

    // EDC of len bytes from off, stored little-endian right after them
    private static void putEdc(byte[] s, int off, int len) {
        int crc = edc(0, s, off, len);
        for (int i = 0; i < 4; i++) s[off + len + i] = (byte) (crc >>> (8 * i));
    }

    private static int mul(int a, int b) {
        // Zero has no logarithm, so it is handled apart.
        return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]];
    }

    // Reed-Solomon parity (ECMA-130) over the 16-bit words from byte 12, one byte plane at a time:
    // codeword j has len words, word k at (j * jump + k * step) % size; its two parity words go to
    // word j and count + j from byte out. They make the sum of the codeword's words, and the sum
    // weighted by alpha^(n-1-i) for word i of n, both zero.
    private static void parity(byte[] s, int count, int len, int jump, int step, int size, int out) {
        for (int b = 0; b < 2; b++) {
            for (int j = 0; j < count; j++) {
                int sum = 0, h = 0;
                for (int k = 0; k < len; k++) {
                    int v = s[12 + 2 * ((j * jump + k * step) % size) + b] & 0xFF;
                    sum ^= v;
                    h = mul(h, 2) ^ v;
                }
                // p * (1 + alpha) = sum + h * alpha^2, and 1 + alpha is 3
                int p = mul(sum ^ mul(h, 4), EXP[255 - LOG[3]]);
                s[out + 2 * j + b] = (byte) p;
                // The second parity word is p ^ sum, which makes the plain sum over the whole
                // codeword zero.
                s[out + 2 * (count + j) + b] = (byte) (p ^ sum);
            }
        }
    }
}
