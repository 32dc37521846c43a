/*
 * Splits one Socket between a daemon reader thread, which connects and then runs the read loop,
 * and a single-thread daemon executor for writes, so callers never block on the network. The
 * reader is the only place onConnected, onReceive and onClosed are called, and onClosed always
 * comes after close(). close() shuts the executor and the socket, which makes a blocked readLine
 * fail and ends the loop. A failed write only closes the connection; the reader then reports it.
 */
package am.common.base.support.socket;

import app.debug.ErrorReporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One TCP connection to the IM server: one JSON object per line, UTF-8. The connect and the reads
 * run on the client's own reader thread, the writes on its own writer thread; the listener is
 * called on the reader thread, and onClosed once when the connection ends for any reason.
 */
public final class SocketClient {
	public enum SocketState {
		None, Connecting, Connected
	}

	/** Called on the reader thread. */
	public interface Listener {
		void onConnected(SocketClient client);

		void onReceive(SocketClient client, JSONObject json);

		void onClosed(SocketClient client);
	}

	private static final int CONNECT_TIMEOUT_MILLIS = 10000;

	private final String host;
	private final int port;
	private final Listener listener;
	private final Socket socket = new Socket();
	/**
	 * With one thread, lines go out in the order write() was called and never interleave. As a
	 * daemon it does not keep the JVM alive.
	 */
	private final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable task) {
			Thread thread = new Thread(task, "SocketClient writer");
			thread.setDaemon(true);
			return thread;
		}
	});

	public SocketClient(String host, int port, Listener listener) {
		this.host = host;
		this.port = port;
		this.listener = listener;
	}

	/** Starts the reader thread, which connects and then reads until the connection ends. */
	public void connect() {
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A connect failure, including the timeout, lands in the IOException catch, so
					// onClosed follows without any onConnected.
					socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
					listener.onConnected(SocketClient.this);
					BufferedReader in = new BufferedReader(new InputStreamReader(
							socket.getInputStream(), StandardCharsets.UTF_8));
					String line;
					while ((line = in.readLine()) != null) {
						// Blank lines are skipped. A line that is not a JSON object is reported
						// and dropped without closing the connection.
						if (line.length() == 0) {
							continue;
						}
						try {
							listener.onReceive(SocketClient.this, new JSONObject(line));
						} catch (JSONException e) {
							ErrorReporter.reportError();
						}
					}
				} catch (IOException e) {
					ErrorReporter.log("socket closed: " + e);
				}
				// Reached on end of stream or on any IOException. close runs first, so the writer
				// stops taking work before the listener hears of the end.
				close();
				listener.onClosed(SocketClient.this);
			}
		}, "SocketClient");
		reader.setDaemon(true);
		reader.start();
	}

	/** Queues one line; a failed write closes the connection, which the reader then reports. */
	public void write(final JSONObject json) {
		try {
			writer.execute(new Runnable() {
				@Override
				public void run() {
					try {
						OutputStream out = socket.getOutputStream();
						out.write((json.toString() + "\n").getBytes(StandardCharsets.UTF_8));
						out.flush();
					} catch (IOException e) {
						close();
					}
				}
			});
		} catch (RejectedExecutionException e) {
			// already closed; the reader reports the end of the connection
		}
	}

	/**
	 * May run twice, from a failed write and from the reader. Shutting down an executor again or
	 * closing a closed socket has no further effect.
	 */
	public void close() {
		writer.shutdown();
		try {
			socket.close();
		} catch (IOException e) {
			ErrorReporter.log("socket close: " + e);
		}
	}
}
