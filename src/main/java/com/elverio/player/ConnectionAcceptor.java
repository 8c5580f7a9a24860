/*
 * Accepts connections on the server's listening socket in an endless loop and hands each accepted
 * socket to a new ClientHandler. The loop ends only when accept throws, as it does once
 * StreamServer.close closes that socket.
 */
package com.elverio.player;

import java.io.IOException;
import java.net.Socket;

class ConnectionAcceptor implements Runnable {

    final StreamServer server;

    ConnectionAcceptor(StreamServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket client = server.serverSocket.accept();
                new ClientHandler(server, client);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
