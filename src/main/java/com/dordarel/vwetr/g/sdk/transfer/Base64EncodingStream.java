/*
 * Encodes bytes written to it as Base64 characters on the wrapped stream, packing every three
 * bytes into a 24-bit value and emitting four characters per group. A trailing partial group waits
 * until flushBlock or close emits it with padding. When lineMax is positive, a CRLF precedes a
 * group once lineMax characters have gone out on the current line.
 */
package com.dordarel.vwetr.g.sdk.transfer;

import java.io.IOException;
import java.io.OutputStream;

public final class Base64EncodingStream extends OutputStream
{

    private int buffer = 0;
    private int count = 0;
    private int lineCount = 0;
    private int lineMax = 0;
    private OutputStream out = null;

    public Base64EncodingStream(OutputStream out, int lineMax)
    {
        this.out = out;
        this.lineMax = lineMax;
    }

    public void write(int b) throws IOException
    {
        // The first byte lands in bits 16 to 23, the second in bits 8 to 15 and the third in bits
        // 0 to 7.
        buffer |= (b & 0xff) << (16 - count * 8);
        if (++count == 3)
        {
            flushBlock();
        }
    }

    public void close() throws IOException
    {
        flushBlock();
        out.close();
    }

    protected void flushBlock() throws IOException
    {
        if (count == 0)
            return;
        // lineCount grows by 4 per group, so a break occurs only when lineMax is a multiple of 4.
        if (lineMax > 0 && lineCount == lineMax)
        {
            out.write("\r\n".getBytes());
            lineCount = 0;
        }

        char[] base64 = new char[4];
        // Shifting left 8 and then unsigned right 26 isolates bits 18 to 23; the next lines take
        // bits 12 to 17, 6 to 11 and 0 to 5. Example: a lone byte 0x4D gives indices 19 and 16
        // followed by two padding characters.
        base64[0] = Base64Constants.alphabet.charAt(buffer << 8 >>> 26);
        base64[1] = Base64Constants.alphabet.charAt(buffer << 14 >>> 26);
        base64[2] = (count >= 2) ? Base64Constants.alphabet.charAt(buffer << 20 >>> 26)
                : Base64Constants.padding;
        base64[3] = (count >= 3) ? Base64Constants.alphabet.charAt(buffer << 26 >>> 26)
                : Base64Constants.padding;
        out.write(base64[0]);
        out.write(base64[1]);
        out.write(base64[2]);
        out.write(base64[3]);

        lineCount += 4;
        count = 0;
        buffer = 0;
    }
}
