/*
 * Serves one SMB file over HTTP on localhost so a local player can read it by URL. The constructor
 * opens the file for reading, binds an ephemeral port and starts a daemon thread running
 * ConnectionAcceptor, which hands each connection to ClientHandler. The static writeResponse and
 * sendPlainText write one HTTP/1.0 response and close the socket; the shared reader field is the
 * file they stream from. close stops the accept thread and then closes the reader.
 */
package com.elverio.player;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

public class StreamServer {

    final ServerSocket serverSocket;

    final String mimeType;

    final jcifs.smb.SmbFile source;

    jcifs.smb.SmbRandomAccessFile reader;

    private Thread serverThread;

    public StreamServer(jcifs.smb.SmbFile source, String mimeType) throws IOException {
        this.mimeType = mimeType;
        this.source = source;
        this.reader = new jcifs.smb.SmbRandomAccessFile(source, "r");
        // Port 0 lets the system choose a free port; getUrl reads the real port back.
        this.serverSocket = new ServerSocket(0);
        this.serverThread = new Thread(new ConnectionAcceptor(this));
        serverThread.setName("Stream over HTTP");
        // As a daemon, the accept thread does not keep the process alive on its own.
        serverThread.setDaemon(true);
        serverThread.start();
    }

    /**
     * Always throws InterruptedException after the reply is written, so the caller stops handling
     * that request.
     */
    static void sendPlainText(Socket socket, String status, String text)
            throws InterruptedException {
        writeResponse(socket, status, "text/plain", null, null, 0, null, text);
        throw new InterruptedException();
    }

    /**
     * Writes status, headers, a blank line and then either sizeOfData bytes from data or the text;
     * the socket is closed on every path.
     */
    static void writeResponse(Socket socket, String status, String contentType,
            Properties header, jcifs.smb.SmbRandomAccessFile data, int sizeOfData, byte[] copyBuffer,
            String text) {
        try {
            OutputStream os = socket.getOutputStream();
            PrintWriter pw = new PrintWriter(os);

            /* HTTP Status line */
            pw.print("HTTP/1.0 " + status + " \r\n");

            /* Content Type and charset */
            if (contentType != null)
                pw.print("Content-Type: " + contentType + "\r\n");

            /* Meta headers */
            if (header != null) {
                Enumeration e = header.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    String value = header.getProperty(key);
                    pw.print(key + ": " + value + "\r\n");
                }
            }
            // The blank line ends the headers, and the flush sends the PrintWriter's buffered text
            // before body bytes go straight to the stream.
            pw.print("\r\n");
            pw.flush();

            /* File content */
            if (data != null) {
                // Copies from the file's current position, so the caller must seek it to the start
                // of the wanted range first.
                copyStream(data, os, copyBuffer, sizeOfData);
            } else {
                if (text != null) {
                    pw.print(text);
                    pw.flush();
                }
            }
            os.flush();
            os.close();
        } catch (IOException ioe) {
            /* Couldn't write? No can do. */
            try {
                socket.close();
            } catch (Throwable t) {
            }
        } finally {
            try {
                socket.close();
            } catch (Throwable t) {
            }
        }
    }

    private static void copyStream(jcifs.smb.SmbRandomAccessFile input, OutputStream output,
            byte[] buffer, long sizeOfData) {
        try {
            while (sizeOfData > 0) {
                // With 10000 bytes and a 4096-byte buffer, reads ask for 4096, 4096 and then 1808
                // bytes.
                int bytesToRead = (int) Math.min(sizeOfData, buffer.length);
                int bytesRead = input.read(buffer, 0, bytesToRead);
                // A negative count means end of file, so the copy stops short and sends fewer
                // bytes than asked.
                if (bytesRead < 0)
                    return;
                output.write(buffer, 0, bytesRead);
                sizeOfData -= bytesRead;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /*
     * Returns url on which this server instance is responding.
     */
    public String getUrl(String filename) throws UnsupportedEncodingException {
        // The host is always localhost, and the filename is URL-encoded as UTF-8.
        String baseUrl = "http://localhost:" + serverSocket.getLocalPort();
        return filename != null ? baseUrl + '/'
                + URLEncoder.encode(filename, "UTF-8") : baseUrl;
    }

    public void close() {
        Log.d("SMART_KARAOKE_PLAYER", "Closing stream over http");
        try {
            // Closing the socket makes accept throw, which ends the accept loop, so join can
            // return.
            serverSocket.close();
            serverThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
