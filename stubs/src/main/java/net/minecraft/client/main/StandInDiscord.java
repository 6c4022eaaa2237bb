// Stand-in for the Discord app's local IPC (not the real Discord): a unix socket discord-ipc-0 that answers the handshake and prints each frame.
package net.minecraft.client.main;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.EOFException;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class StandInDiscord {
	private static ServerSocketChannel server;
	private static Path socket;

	private StandInDiscord() {}

	/**
	 * Listens on discord-ipc-0 in the folder DiscordPresence tries first: the first of $XDG_RUNTIME_DIR, $TMPDIR,
	 * $TMP, $TEMP that is set, else /tmp. Set one of them when launching the JVM to choose the folder. Returns the socket path.
	 */
	public static synchronized Path start() throws IOException {
		if (server != null) return socket;
		String dir = "/tmp";
		for (String env : new String[] {"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"}) {
			if (System.getenv(env) != null) { dir = System.getenv(env); break; }
		}
		socket = Path.of(dir, "discord-ipc-0");
		Files.createDirectories(socket.getParent());
		if (Files.exists(socket)) {
			// A socket left by an earlier run is removed; a live one (a real Discord) is left alone.
			try (SocketChannel probe = SocketChannel.open(UnixDomainSocketAddress.of(socket))) {
				throw new IOException("discord-ipc-0 is already served in " + dir);
			} catch (IOException refused) {
				if (refused.getMessage() != null && refused.getMessage().startsWith("discord-ipc-0")) throw refused;
				Files.delete(socket);
			}
		}
		server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(socket));
		Thread t = new Thread(StandInDiscord::acceptLoop, "stand-in-discord");
		t.setDaemon(true);
		t.start();
		System.out.println("[discord] listening on " + socket);
		return socket;
	}

	public static synchronized void stop() throws IOException {
		if (server == null) return;
		server.close();
		server = null;
		Files.deleteIfExists(socket);
	}

	private static void acceptLoop() {
		ServerSocketChannel s = server;
		while (s != null && s.isOpen()) {
			try {
				SocketChannel ch = s.accept();
				Thread t = new Thread(() -> serve(ch), "stand-in-discord-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException closed) {
				return;
			}
		}
	}

	/** Op 0 (handshake) gets a READY dispatch, op 1 (command) echoes its cmd and nonce, op 2 (close) ends the link. */
	private static void serve(SocketChannel ch) {
		try (ch) {
			while (true) {
				ByteBuffer header = read(ch, 8);
				int op = header.getInt();
				String json = StandardCharsets.UTF_8.decode(read(ch, header.getInt())).toString();
				System.out.println("[discord] op=" + op + " " + json);
				if (op == 0) {
					// Any handshake gets READY here, with no client id check and no config object,
					// unlike Discord.
					write(ch, 1, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"nonce\":null,\"data\":{\"v\":1,\"user\":{\"id\":\"0\",\"username\":\"stand-in\"}}}");
				} else if (op == 1) {
					JsonObject in = JsonParser.parseString(json).getAsJsonObject(), out = new JsonObject();
					out.add("cmd", in.get("cmd"));
					out.add("evt", JsonNull.INSTANCE);
					out.add("nonce", in.get("nonce"));
					out.add("data", JsonNull.INSTANCE);
					// Data is always null here; Discord answers a command such as SET_ACTIVITY
					// with its result in data.
					write(ch, 1, out.toString());
				} else if (op == 2) {
					return;
				} else if (op == 3) {
					write(ch, 4, json);
				}
			}
		} catch (IOException | RuntimeException gone) {
			// The client closed the link, or sent a command that is not JSON.
		}
	}

	private static ByteBuffer read(SocketChannel ch, int n) throws IOException {
		if (n < 0 || n > 1_000_000) throw new IOException("bad frame length " + n);
		ByteBuffer b = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
		while (b.hasRemaining()) if (ch.read(b) < 0) throw new EOFException();
		return b.flip();
	}

	private static void write(SocketChannel ch, int op, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ByteBuffer b = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(op).putInt(body.length).put(body).flip();
		while (b.hasRemaining()) ch.write(b);
	}
}
