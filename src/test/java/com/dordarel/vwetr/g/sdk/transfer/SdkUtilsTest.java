/*
 * Robolectric tests for the SdkUtils helpers and the Base64 codec with its stream wrappers,
 * covering digests, locale region codes, file and time parsing, zip extraction and URL building.
 * Each test checks exact outputs, so the expected values double as worked examples of each
 * helper's edge cases.
 */
package com.dordarel.vwetr.g.sdk.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.galvatro.zx0jl.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SdkUtilsTest {

    @Test
    public void digestsAreTheStandardOnesInUpperCaseHex() {
        // Both helpers give upper-case hexadecimal; the "abc" values are the well-known test
        // vectors.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", SdkUtils.md5("abc"));
        // Empty input gives different results per helper: md5 returns the text "null", while sha1
        // returns an empty string.
        assertEquals("null", SdkUtils.md5(""));
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", SdkUtils.sha1("abc"));
        assertEquals("", SdkUtils.sha1(""));
    }

    @Test
    public void regionFirstLineTimesDigitsAndJsonReads() throws Exception {
        // Each setQualifiers call switches the locale before the next lookup: zh-rCN maps to 0,
        // zh-rHK to 1 and en-rUS to 2.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals(0, SdkUtils.getRegionType(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setQualifiers("zh-rHK");
        assertEquals(1, SdkUtils.getRegionType(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertEquals(2, SdkUtils.getRegionType(RuntimeEnvironment.getApplication()));

        File root = TestSupport.phone();
        // A missing file reads as "0", and an existing one gives its first line trimmed, so "  12
        // \nx" gives "12".
        assertEquals("0", SdkUtils.readFirstLine(new File(root, "none").getPath()));
        assertEquals("12", SdkUtils.readFirstLine(TestSupport.write(new File(root, "v.txt"), "  12 \nx").getPath()));

        assertTrue(SdkUtils.formatCurrentTime(3).matches("\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(SdkUtils.formatCurrentTimeWith("HH:mm").matches("\\d{2}:\\d{2}"));
        // The first argument picks the pattern: with 0, date-times ten seconds apart give 10000
        // and an unparseable date gives 0; with 4, 10:00 to 10:01 gives 60000.
        assertEquals(10000, SdkUtils.dateDiffMillis(0, "2020-01-01 00:00:00", "2020-01-01 00:00:10"));
        assertEquals(0, SdkUtils.dateDiffMillis(0, "bad", "2020-01-01 00:00:10"));
        assertEquals(60000, SdkUtils.dateDiffMillis(4, "10:00", "10:01"));

        // Only digits are kept and joined, so "v1.2.3" becomes 123 and a string with no digits
        // gives 0.
        assertEquals(123, SdkUtils.parseLongDigits("v1.2.3"));
        assertEquals(0, SdkUtils.parseLongDigits("none"));
        assertEquals(0.0, SdkUtils.parseDoubleSafe("x"), 0);
        JSONObject json = new JSONObject("{\"n\":5,\"d\":1.5,\"s\":\"t\"}");
        assertEquals(5, SdkUtils.optLong(json, "n"));
        assertEquals(1.5, SdkUtils.optDouble(json, "d"), 0);
        assertEquals("t", SdkUtils.optString(json, "s"));
        // A non-numeric value reads as 0, and a missing key reads as an empty string.
        assertEquals(0, SdkUtils.optLong(json, "s"));
        assertEquals("", SdkUtils.optString(json, "missing"));
    }

    @Test
    public void unzipSkipsEntriesLeavingTheFolderAndRemovesTheArchive() throws Exception {
        File root = TestSupport.phone();
        File archive = new File(root, "pkg.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));
        // The archive holds a directory entry, a file inside it, and an entry whose name climbs
        // above the target with "../".
        for (String name : new String[] { "dir/", "dir/a.txt", "../escape.txt" }) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes());
        }
        out.close();
        File target = new File(root, "unpacked");
        assertTrue(SdkUtils.unzip(archive.getPath(), target.getPath()));
        assertTrue(new File(target, "dir/a.txt").isFile());
        // The climbing entry must not land outside the target, and a successful unzip deletes the
        // archive.
        assertFalse(new File(root, "escape.txt").exists());
        assertFalse(archive.exists());
        assertFalse(SdkUtils.unzip(new File(root, "missing.zip").getPath(), target.getPath()));
    }

    @Test
    public void urlsAreBuiltAndRead() throws Exception {
        // Pairs are added after "?" as form-encoded key=value, each followed by "&", so the space
        // in "v w" becomes "+".
        assertEquals("http://a.example/x?k=v+w&", SdkUtils.buildUrl("http://a.example/x", new JSONObject("{\"k\":\"v w\"}")));
        // A base already ending in "?" gets no second one.
        assertEquals("http://a.example/x?", SdkUtils.buildUrl("http://a.example/x?", new JSONObject()));
        assertEquals("2", SdkUtils.getQueryParam("b", "http://a.example/?a=1&b=2&c=3"));
        // Names must match whole, so "ab" does not match "b".
        assertEquals("", SdkUtils.getQueryParam("ab", "http://a.example/?b=2"));
    }

    @Test
    public void base64RoundTripsWithPadding() throws Exception {
        assertEquals("YQ==", Base64Codec.encode("a"));
        assertEquals("YWI=", Base64Codec.encode("ab"));
        assertEquals("aGVsbG8gd29ybGQ=", Base64Codec.encode("hello world"));
        assertEquals("hello world", Base64Codec.decode("aGVsbG8gd29ybGQ="));
        assertEquals("ab", Base64Codec.decode("YWI="));

        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        // The second argument is the line length, so CRLF separates each run of four output
        // characters.
        Base64EncodingStream encoder = new Base64EncodingStream(encoded, 4);
        encoder.write("abcdefg".getBytes());
        encoder.close();
        // Seven bytes make two full groups plus one leftover byte, which gives 4+4+4 characters,
        // the last padded with "==".
        assertEquals("YWJj\r\nZGVm\r\nZw==", encoded.toString());
        Base64DecodingStream decoder = new Base64DecodingStream(
                new ByteArrayInputStream("YWJjZGVmZw==".getBytes()));
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        for (int b; (b = decoder.read()) != -1;) {
            decoded.write(b);
        }
        decoder.close();
        assertEquals("abcdefg", decoded.toString());
    }
}
