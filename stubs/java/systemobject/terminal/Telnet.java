package systemobject.terminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * Stand-in for JSystem's Telnet terminal, not the framework: a telnet connection through
 * commons-net, whose input a thread gathers until it ends.
 */
public class Telnet {
	private final String host;
	private final int port;
	private final TelnetClient client = new TelnetClient();
	private final StringBuilder input = new StringBuilder();
	private volatile boolean inputEnded;

	public Telnet(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void connect() throws IOException {
		client.connect(host, port);
		inputEnded = false;
		Thread reader = new Thread(this::gatherInput, "telnet " + host + ":" + port);
		reader.setDaemon(true);
		reader.start();
	}

	private void gatherInput() {
		InputStream in = client.getInputStream();
		byte[] buffer = new byte[4096];
		try {
			for (int count; (count = in.read(buffer)) >= 0;) {
				synchronized (input) {
					input.append(new String(buffer, 0, count, StandardCharsets.UTF_8));
				}
			}
		} catch (IOException e) {
			// the connection was closed
		}
		inputEnded = true;
	}

	/** @return all text received since the last call, at once */
	public String readInputBuffer() {
		synchronized (input) {
			String text = input.toString();
			input.setLength(0);
			return text;
		}
	}

	/** @return true once the peer has ended the input */
	public boolean isScrallEnd() {
		return inputEnded;
	}

	/** Writes the text; the flag is not used (the code always passes false). */
	public void sendString(String text, boolean flag) throws IOException {
		if (!client.isConnected()) {
			throw new IOException(String.format("Not connected to %s:%d", host, port));
		}
		OutputStream out = client.getOutputStream();
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	public void disconnect() throws IOException {
		client.disconnect();
	}
}
