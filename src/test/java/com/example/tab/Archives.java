/*
 * Builds small test archives on disk from name and content pairs. zip feeds Ant's ZipOutputStream,
 * where the encoding affects only the entry names and contents are always UTF-8. rar assembles a
 * stored archive in memory: a signature, a main header, then for each pair a file header from
 * header() followed by the raw content, with le() writing every field low byte first.
 */
package com.example.tab;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

/** Writes small zip archives, and stored (method 0x30) RAR 4.x archives, for the tests. */
final class Archives {

    /** Names and contents in pairs; a name ending in "/" is a folder. */
    static File zip(File file, String encoding, String... namesAndContents) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        out.setEncoding(encoding);
        for (int i = 0; i < namesAndContents.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndContents[i]));
            out.write(namesAndContents[i + 1].getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        return file;
    }

    /**
     * Names and contents in pairs; a null content makes a folder. A name with characters past
     * Latin-1 is also stored as the header's wide (Unicode) name.
     */
    static File rar(File file, String... namesAndContents) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 });
        header(out, 0x73, 0, new byte[6]);
        for (int i = 0; i < namesAndContents.length; i += 2) {
            String name = namesAndContents[i];
            byte[] data = namesAndContents[i + 1] == null ? new byte[0] : namesAndContents[i + 1].getBytes("UTF-8");
            // Characters above U+00FF don't survive the ISO-8859-1 round trip, so only names that
            // contain such characters set wide.
            boolean wide = !name.equals(new String(name.getBytes("ISO-8859-1"), "ISO-8859-1"));
            ByteArrayOutputStream nameBytes = new ByteArrayOutputStream();
            // Non-ASCII characters become underscores in the plain name, so a two-character CJK
            // name with .txt is stored as __.txt.
            nameBytes.write(name.replaceAll("[^\\x00-\\x7f]", "_").getBytes("ISO-8859-1"));
            if (wide) {
                nameBytes.write(0);
                nameBytes.write(0);
                for (int c = 0; c < name.length(); c++) {
                    // Each group of four characters is led by 0xAA, and each character is two
                    // bytes, low byte first. For that six-character name the name field is 6 + 2 +
                    // 2 + 12 = 22 bytes.
                    if (c % 4 == 0) {
                        nameBytes.write(0xAA);
                    }
                    nameBytes.write(name.charAt(c) & 0xFF);
                    nameBytes.write(name.charAt(c) >> 8);
                }
            }
            CRC32 crc = new CRC32();
            crc.update(data);
            ByteArrayOutputStream fields = new ByteArrayOutputStream();
            le(fields, data.length, 4);
            le(fields, data.length, 4);
            fields.write(0);
            le(fields, crc.getValue(), 4);
            le(fields, 0x21000000L, 4);
            fields.write(20);
            fields.write(0x30);
            le(fields, nameBytes.size(), 2);
            le(fields, namesAndContents[i + 1] == null ? 0x10 : 0x20, 4);
            fields.write(nameBytes.toByteArray());
            // 0x8000 is set on every file header; 0x200 marks a wide name and 0xE0 a null-content
            // folder.
            int flags = 0x8000 | (wide ? 0x200 : 0) | (namesAndContents[i + 1] == null ? 0xE0 : 0);
            header(out, 0x74, flags, fields.toByteArray());
            out.write(data);
        }
        FileOutputStream fileOut = new FileOutputStream(file);
        fileOut.write(out.toByteArray());
        fileOut.close();
        return file;
    }

    /**
     * The stored CRC is the low 16 bits of a CRC32 over type, flags, size and fields. The size
     * adds the 7 header bytes to the fields, so the 6-byte main header gives 13.
     */
    private static void header(ByteArrayOutputStream out, int type, int flags, byte[] fields) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(type);
        le(head, flags, 2);
        le(head, 7 + fields.length, 2);
        head.write(fields);
        CRC32 crc = new CRC32();
        crc.update(head.toByteArray());
        le(out, crc.getValue() & 0xFFFF, 2);
        out.write(head.toByteArray());
    }

    /**
     * Writes the low byte first and drops higher bytes: 0x1234 in 2 bytes gives 0x34, then 0x12.
     */
    private static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)) & 0xFF);
        }
    }
}
