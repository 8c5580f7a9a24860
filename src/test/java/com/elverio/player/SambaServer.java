/*
 * Starts a real smbd for tests. The constructor makes a temp folder with a share subfolder and
 * picks a free port. It writes an smb.conf that keeps every state folder and the log inside that
 * temp folder, launches smbd in the foreground, and polls the port until it accepts. Callers write
 * files into share and point clients at url(). They must call stop() to end the process and delete
 * the whole temp tree.
 */
package com.elverio.player;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Test support: Debian's smbd on 127.0.0.1 at a free port, serving one folder as the guest share
 * "share" over SMB1 (jcifs 1.3.17 speaks nothing newer). Its config and state live in a temp folder.
 */
final class SambaServer {
	/**
	 * Folder served as the share; files written here are what clients see under url().
	 */
	final File share;
	final int port;
	private final File dir;
	private final Process process;

	SambaServer() throws Exception {
		dir = Files.createTempDirectory("samba").toFile();
		share = new File(dir, "share");
		share.mkdirs();
		// Binding port 0 lets the OS choose a free port; the socket is closed right away so smbd
		// can bind the same port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		StringBuilder conf = new StringBuilder("[global]\n");
		// Each directory setting gets its own folder under dir, named with spaces turned into
		// dashes, e.g. "pid directory" becomes dir/pid-directory, so smbd writes no state outside
		// the temp folder.
		for (String d : new String[] {"pid directory", "lock directory", "state directory", "cache directory",
				"private dir", "ncalrpc dir"}) {
			File f = new File(dir, d.replace(' ', '-'));
			f.mkdirs();
			conf.append(d).append(" = ").append(f).append('\n');
		}
		conf.append("log file = ").append(dir).append("/smbd.log\n")
				.append("server role = standalone server\nserver min protocol = NT1\n")
				.append("smb ports = ").append(port).append('\n')
				.append("interfaces = lo\nbind interfaces only = yes\nload printers = no\ndisable spoolss = yes\n")
				// Guests act as the user running the tests, who owns the share folder.
				.append("map to guest = Bad User\nguest account = ").append(System.getProperty("user.name")).append('\n')
				.append("[share]\npath = ").append(share).append("\nguest ok = yes\nread only = yes\n");
		File confFile = new File(dir, "smb.conf");
		try (FileWriter w = new FileWriter(confFile)) {
			w.write(conf.toString());
		}
		// In its own process group (no --no-process-group): on SIGTERM smbd signals its whole group.
		process = new ProcessBuilder("smbd", "--foreground", "-s", confFile.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
		// Up to 101 connect attempts (i = 0 to 100) with 100 ms sleeps between failures; the first
		// accepted connection returns from the constructor.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 200);
				return;
			} catch (IOException e) {
				// Gives up early once smbd has exited, e.g. after rejecting its config, rather
				// than waiting out all attempts.
				if (i == 100 || !process.isAlive()) {
					// The process is ended before throwing so it does not outlive the failed
					// constructor; dir is kept so smbd.log and smbd.out can be read.
					process.destroy();
					throw new IOException("smbd did not start, see " + dir, e);
				}
				Thread.sleep(100);
			}
		}
	}

	/** The share's URL, ending in '/'. */
	String url() {
		return "smb://127.0.0.1:" + port + "/share/";
	}

	/** Stops smbd and removes its folder. */
	void stop() throws InterruptedException {
		process.destroy();
		// Waiting for exit first means smbd is gone before its folders are deleted.
		process.waitFor();
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			// Reverse order visits children before their parents, so each folder is already empty
			// when its delete runs.
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
