/*
 * Decodes Base64 text read from another stream into bytes, one group of four characters at a time.
 * Each refill reads characters until four alphabet or padding characters are collected, skipping
 * carriage returns and line feeds. It then unpacks them into up to three bytes held in buffer and
 * handed out by later read calls. A group ending in padding must be the last thing in the source
 * apart from line breaks, after which the stream reports end of input.
 */
package com.dordarel.vwetr.g.sdk.transfer;

import java.io.IOException;
import java.io.InputStream;

public final class Base64DecodingStream extends InputStream
{

    private InputStream source;
    /**
     * Index of the next decoded byte in buffer, which holds the one to three bytes of the current
     * group, or is null before the first read and after the end.
     */
    private int pos = 0;
    private int[] buffer;
    /**
     * Set once the source is exhausted or a padded group has been decoded, so no further groups
     * are read.
     */
    private boolean eof = false;

    public Base64DecodingStream(InputStream in)
    {
        this.source = in;
    }

    public int read() throws IOException
    {
        if (buffer == null || pos == buffer.length)
        {
            if (eof)
            {
                return -1;
            }
            char[] base64 = new char[4];
            int i = 0;
            for (; true;)
            {
                int b = source.read();
                if (b == -1)
                {
                    // A source that ends partway through a group, for example after two
                    // characters, is malformed input.
                    if (i != 0)
                    {
                        throw new IOException("Bad base64 stream");
                    }
                    buffer = new int[0];
                    eof = true;
                    break;
                } else
                {
                    char ch = (char) b;
                    if (Base64Constants.alphabet.indexOf(ch) != -1
                            || ch == Base64Constants.padding)
                    {
                        base64[i++] = ch;
                    } else if (ch != '\r' && ch != '\n')
                    {
                        throw new IOException("Bad base64 stream");
                    }
                    if (i >= 4)
                    {
                        // Padding may only trail the group: xy=z fails here because a data
                        // character follows padding.
                        boolean paddingStarted = false;
                        for (i = 0; i < 4; i++)
                        {
                            if (base64[i] != Base64Constants.padding)
                            {
                                if (paddingStarted)
                                {
                                    throw new IOException("Bad base64 stream");
                                }
                            } else if (!paddingStarted)
                            {
                                paddingStarted = true;
                            }
                        }
                        int length;
                        // The byte count follows from the trailing padding: two padding characters
                        // leave 1 byte, one leaves 2, and none leaves 3.
                        if (base64[3] == Base64Constants.padding)
                        {
                            int next = source.read();
                            while (next == '\r' || next == '\n')
                            {
                                next = source.read();
                            }
                            if (next != -1)
                            {
                                throw new IOException("Bad base64 stream");
                            }
                            eof = true;
                            if (base64[2] == Base64Constants.padding)
                            {
                                length = 1;
                            } else
                            {
                                length = 2;
                            }
                        } else
                        {
                            length = 3;
                        }
                        int t = 0;
                        for (i = 0; i < 4; i++)
                        {
                            if (base64[i] != Base64Constants.padding)
                            {
                                // Each character contributes its 6-bit alphabet index, the first
                                // at bits 18 to 23 and the last at bits 0 to 5, building a 24-bit
                                // value; padding adds nothing.
                                t |= Base64Constants.alphabet.indexOf(base64[i])
                                        << (3 - i) * 6;
                            }
                        }
                        buffer = new int[length];
                        for (i = 0; i < length; i++)
                        {
                            // Bytes come from the top of that value down. Example: indices 19, 22,
                            // 5, 46 give 0x4D616E, so the bytes are 0x4D, 0x61, 0x6E.
                            buffer[i] = (t >>> (2 - i) * 8) & 0xff;
                        }
                        break;
                    }
                }
            }
            // An empty buffer marks a clean end at a group boundary. Resetting it to null makes
            // later calls take the eof branch and return -1.
            if (buffer.length == 0)
            {
                buffer = null;
                return -1;
            } else
            {
                pos = 0;
            }
        }
        return buffer[pos++];
    }

    public void close() throws IOException
    {
        source.close();
    }
}
