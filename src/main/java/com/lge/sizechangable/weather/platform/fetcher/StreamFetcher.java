/*
 * Downloads a URL's body into an app-private file and reopens such files for reading.
 * fetchStreamFromServer asks for gzip and unwraps the body only when the server labels it gzip. It
 * copies the body to the file in 1 KB chunks and reports SUCCESS or FAIL instead of throwing.
 * getInputStreamFromFile opens the same file name and returns null when it cannot.
 */
package com.lge.sizechangable.weather.platform.fetcher;

import android.content.Context;

import com.lge.sizechangable.weather.platform.util.WLog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class StreamFetcher {

    private static final String TAG = "StreamFetch";

    /**
     * The same value serves as both the connect and the read timeout, so each phase may wait up to
     * 25 seconds.
     */
    private static final int TIMEOUT_MILLISEC = 25000;

    public static StreamFetcherStatus fetchStreamFromServer(Context context, URL url,
            String outputFilePath) {

        // result becomes SUCCESS only after the whole copy finishes; any exception leaves it FAIL.
        StreamFetcherStatus result = StreamFetcherStatus.FAIL;

        HttpURLConnection htmlConn = null;
        InputStream htmlInputStream = null;
        FileOutputStream fileOutputStream = null;

        WLog.dh(TAG, "fetch:<" + url.toString() + ">");
        try {
            // get url connection
            htmlConn = (HttpURLConnection) url.openConnection();
            htmlConn.setReadTimeout(TIMEOUT_MILLISEC);
            htmlConn.setConnectTimeout(TIMEOUT_MILLISEC);

            // to use GZIP
            htmlConn.setRequestProperty("Accept-Encoding", "gzip");

            // check encoding type
            String encoding = htmlConn.getContentEncoding();
            // Reading the content encoding connects to the server, so the Accept-Encoding header
            // must be set before this line. The body is wrapped only when the response header says
            // gzip.
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                htmlInputStream = new GZIPInputStream(htmlConn.getInputStream());
            } else {
                htmlInputStream = htmlConn.getInputStream();
            }

            // write content to file
            fileOutputStream = context.openFileOutput(outputFilePath, Context.MODE_PRIVATE);

            // read data
            byte[] buf = new byte[1024];
            int readLen = 0;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((readLen = htmlInputStream.read(buf)) > 0) {
                fileOutputStream.write(buf, 0, readLen);
            }
            fileOutputStream.close();
            htmlInputStream.close();
            htmlConn.disconnect();

            // set return value
            WLog.d(TAG, "SUCCESS");
            result = StreamFetcherStatus.SUCCESS;
        } catch (SocketTimeoutException ste) { 
            ste.printStackTrace();
            WLog.e(TAG, "SocketTimeoutException");
            result = StreamFetcherStatus.FAIL;
        } catch (Exception e) {
            WLog.e(TAG, "Exception");
            e.printStackTrace();
            result = StreamFetcherStatus.FAIL;
        } finally {
            // Runs on both paths, so a failure mid-copy still releases the stream, the file and
            // the connection. An IOException while closing is only printed and does not change
            // result.
            try {
                if (htmlInputStream != null) {
                    htmlInputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (htmlConn != null) {
                    htmlConn.disconnect();
                }
            } catch (IOException i) {
                i.printStackTrace();
            }
        }

        return result;
    }

    public static InputStream getInputStreamFromFile(Context context, String outputFilePath) {
        FileInputStream fis = null;

        // using openFileInput when reading files on storage
        try {
            // The name resolves against the app's private files directory. A missing file is
            // caught and null is returned, so callers must check for null.
            fis = context.openFileInput(outputFilePath);
        } catch (Exception e) {
            e.printStackTrace(); 
        }

        return fis;
    }
}
