/*
 * Serves one connection: the constructor starts a daemon thread that reads the request line and
 * headers, works out the byte range, then holds the server's shared reader while seeking and
 * writing the answer. Error answers go through sendPlainText, and an InterruptedException from it
 * ends the handling in run. Being daemons, these threads do not keep the process alive.
 */
package com.elverio.player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * One HTTP request of the StreamServer, answered on its own daemon thread. Whatever the path,
 * the answer is the server's file with the content type the server was given: the whole file
 * (200), or the part a "Range: bytes=a-b" header asks for (206). The socket is closed after the
 * one answer.
 */
class ClientHandler implements Runnable {

    private final StreamServer server;

    private final Socket socket;

    ClientHandler(StreamServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
        // Starting the thread in the constructor means creating the handler is all the server does
        // per connection.
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run() {
        try {
            handleRequest();
        } catch (InterruptedException ie) {
            // sendPlainText has answered and closed the socket.
        }
    }

    private void handleRequest() throws InterruptedException {
        Properties header = new Properties();
        try {
            // ISO-8859-1 maps each byte to one char, so header bytes are read as they are.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));

            // Request line: method, path and version, e.g. "GET /song.mkv HTTP/1.1".
            String requestLine = in.readLine();
            if (requestLine == null || new StringTokenizer(requestLine).countTokens() < 2) {
                StreamServer.sendPlainText(socket, "400 Bad Request", "BAD REQUEST: Syntax error.");
            }

            // Headers up to the blank line, keyed in lower case.
            String line = in.readLine();
            while (line != null && line.trim().length() > 0) {
                int p = line.indexOf(':');
                if (p >= 0) {
                    // Lower case lets "Range" or "RANGE" be found as "range"; a repeated header
                    // keeps its last value.
                    header.put(line.substring(0, p).trim().toLowerCase(), line.substring(p + 1).trim());
                }
                line = in.readLine();
            }
        } catch (IOException ioe) {
            StreamServer.sendPlainText(socket, "500 Internal Server Error",
                    "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
        }

        long fileLength = 0;
        try {
            fileLength = server.source.length();
        } catch (IOException ioe) {
            StreamServer.sendPlainText(socket, "500 Internal Server Error",
                    "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
        }

        String status = "200 OK";
        long start = 0;
        // Without a Range header the answer is the whole file, 0 to length - 1; an empty file
        // gives end -1 and a Content-Length of 0.
        long end = fileLength - 1;
        Properties responseHeader = new Properties();
        responseHeader.put("Accept-Ranges", "bytes");

        String range = header.getProperty("range");
        if (range != null) {
            if (!range.startsWith("bytes=") || range.indexOf('-') < 0) {
                StreamServer.sendPlainText(socket, "400 Bad Request", "BAD REQUEST: Range: " + range);
            }
            String spec = range.substring("bytes=".length());
            int minus = spec.indexOf('-');
            try {
                String first = spec.substring(0, minus).trim();
                String last = spec.substring(minus + 1).trim();
                if (first.length() == 0) {
                    // "bytes=-n" asks for the last n bytes.
                    start = fileLength - Long.parseLong(last);
                    if (start < 0) {
                        start = 0;
                    }
                } else {
                    // With 1000 bytes, "bytes=100-" keeps end 999, as does "bytes=100-5000" since
                    // 5000 is not below 999; "bytes=100-199" ends at 199.
                    start = Long.parseLong(first);
                    if (last.length() > 0 && Long.parseLong(last) < end) {
                        end = Long.parseLong(last);
                    }
                }
            } catch (NumberFormatException nfe) {
                StreamServer.sendPlainText(socket, "400 Bad Request", "BAD REQUEST: Range: " + range);
            }
            // A start past the end, such as "bytes=1200-" on 1000 bytes, cannot be served.
            if (start < 0 || start > end) {
                StreamServer.sendPlainText(socket, "416 Requested Range Not Satisfiable",
                        "Requested range not satisfiable: " + range);
            }
            status = "206 Partial Content";
            // For 100-199 of 1000 bytes this is "bytes 100-199/1000", with a Content-Length of
            // 100.
            responseHeader.put("Content-Range", "bytes " + start + "-" + end + "/" + fileLength);
        }
        responseHeader.put("Content-Length", String.valueOf(end - start + 1));

        // The server has one reader for all its connections, so its position is held from the
        // seek until the body is written.
        synchronized (server.reader) {
            try {
                server.reader.seek(start);
            } catch (IOException ioe) {
                StreamServer.sendPlainText(socket, "500 Internal Server Error",
                        "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            }
            // The body is copied from the reader through a 64000-byte buffer.
            StreamServer.writeResponse(socket, status, server.mimeType, responseHeader, server.reader,
                    (int) (end - start + 1), new byte[64000], null);
        }
    }
}
