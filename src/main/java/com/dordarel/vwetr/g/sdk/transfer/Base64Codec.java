/*
 * Converts strings to and from Base64 text by pushing their bytes through Base64EncodingStream or
 * Base64DecodingStream into an in-memory buffer. encode turns the string into bytes with the
 * platform default charset and reads the result back as ASCII, and decode does the reverse, so a
 * round trip returns the original text only when both sides share that default charset. Any I/O
 * problem, including malformed input found by the decoding stream, surfaces as a RuntimeException.
 */
package com.dordarel.vwetr.g.sdk.transfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public final class Base64Codec
{
    public static String encode(String aString) throws RuntimeException
    {
        byte[] myData = aString.getBytes();
        // An empty string encodes to an empty string, since flushBlock writes nothing when no
        // bytes are pending.
        byte[] myBase64Bytes = encodeBytes(myData);
        String myBase64String = null;
        try
        {
            myBase64String = new String(myBase64Bytes, "ASCII");
        } catch (UnsupportedEncodingException exc)
        {
            throw new RuntimeException("ASCII is not supported!", exc);
        }

        return myBase64String;
    }

    public static String decode(String base64) throws RuntimeException
    {
        byte[] myBase64Bytes = null;
        try
        {
            myBase64Bytes = base64.getBytes("ASCII");
        } catch (UnsupportedEncodingException exc)
        {
            throw new RuntimeException("ASCII is not supported!", exc);
        }

        byte[] myData = decodeBytes(myBase64Bytes);
        String myDataString = new String(myData);

        return myDataString;
    }

    private static byte[] encodeBytes(byte[] buf)
    {
        Base64EncodingStream stream;
        ByteArrayInputStream instream;
        ByteArrayOutputStream outstream;
        instream = new ByteArrayInputStream(buf);
        outstream = new ByteArrayOutputStream();
        try
        {
            // A line length of 0 disables line breaks, so the output is one unbroken run of
            // four-character groups.
            stream = new Base64EncodingStream(outstream, 0);
            copyStream(instream, stream);
            // copyStream only emits complete three-byte groups, and this call writes any one or
            // two leftover bytes as a padded final group. Example: a five-byte input yields one
            // group from the copy and a padded one here, eight characters in all.
            stream.flushBlock();
        } catch (IOException ioex)
        {
            throw new RuntimeException("Unexpected I/O error", ioex);
        } finally
        {
            try
            {
                instream.close();
            } catch (Throwable t)
            {
            }
            try
            {
                outstream.close();
            } catch (Throwable t)
            {
            }
        }

        // Closing a ByteArrayOutputStream leaves its contents readable, so the bytes can still be
        // returned after the finally block.
        return outstream.toByteArray();
    }

    private static byte[] decodeBytes(byte[] buf)
    {
        Base64DecodingStream stream;
        ByteArrayInputStream instream;
        ByteArrayOutputStream outstream;

        instream = new ByteArrayInputStream(buf);
        outstream = new ByteArrayOutputStream();

        try
        {
            stream = new Base64DecodingStream(instream);
            // The decoding stream throws an IOException saying Bad base64 stream on bad characters
            // or misplaced padding, which becomes the RuntimeException below.
            copyStream(stream, outstream);
        } catch (IOException ioex)
        {
            throw new RuntimeException("Unexpected I/O error", ioex);
        } finally
        {
            try
            {
                instream.close();
            } catch (Throwable t)
            {
            }
            try
            {
                outstream.close();
            } catch (Throwable t)
            {
            }
        }

        return outstream.toByteArray();
    }

    private static void copyStream(InputStream in, OutputStream out)
            throws IOException
    {
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, n);
        }
    }

}
