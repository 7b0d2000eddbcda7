package com.selvania.ezprint;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A loopback listener on the raw printing port that keeps the bytes of each connection as a job. */
class Printer implements AutoCloseable {
	/**
	 * Copy-on-write because the accept thread appends while the test thread reads size and
	 * entries.
	 */
	final List<byte[]> jobs = new CopyOnWriteArrayList<byte[]>();
	private final ServerSocket server;

	Printer() throws IOException {
		server = new ServerSocket();
		// Address reuse lets the next test bind the same port right after close.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 9100));
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
						// Blocks until the client closes, so connections are taken strictly one
						// after another.
						jobs.add(in.readAllBytes());
					}
				}
			} catch (IOException closed) {
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void close() throws IOException {
		// Closing the server makes accept throw, which ends the loop quietly.
		server.close();
	}
}
