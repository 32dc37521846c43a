package imserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Part of the stand-in for the IM server: one client's socket. {@code uid} is 0 until the
 * connection has logged in.
 */
public final class Connection {
	public long uid;
	private final Socket socket;
	final BufferedReader in;
	private final OutputStream out;

	Connection(Socket socket) throws IOException {
		this.socket = socket;
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = socket.getOutputStream();
	}

	/** Writes one JSON line; false when the socket is gone. */
	synchronized boolean send(JSONObject json) {
		try {
			out.write((json.toString() + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
