/*
 * Reads a stream to the end into a string and closes streams without exposing checked exceptions.
 * readStreamToString copies the data in 1 KB chunks, decodes it, and closes both streams in
 * finally, on success and on failure. A null source gives "".
 */
package com.talmevex.adsdk.base.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils
{
    /**
     * Read from an InputStream until it's end and returns a string with file contents, this will also
     * automatically close streams, both the source stream and the {@code ByteArrayOutputStream}
     */
    public static String readStreamToString(InputStream source)
    {
        if (source == null)
            {
                return "";
            }
        ByteArrayOutputStream localOutputStream = null;

        try
        {
            localOutputStream = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            for (int cnt; (cnt = source.read(data)) != -1;)
            {
                localOutputStream.write(data, 0, cnt);
            }
            // ByteArrayOutputStream.toString() decodes with the platform default charset.
            final String response = localOutputStream.toString();
            return response;
        }
        catch (IOException ignored) { return ""; }
        finally
        {
            closeQuietly(source);
            if (localOutputStream != null)
            {
                closeQuietly(localOutputStream);
            }
        }
    }

    public static void closeQuietly(Closeable stream)
    {
        try
        {
            if (stream != null)
            {
                stream.close();
            }
        }
        catch (RuntimeException rethrown)
        {
            // Runtime exceptions from close are rethrown. Only checked exceptions, such as
            // IOException, are swallowed.
            throw rethrown;
        }
        catch (Exception ignored) { }
    }
}
