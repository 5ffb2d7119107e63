/*
 * Stand-in for the game's server, on 127.0.0.1: it serves the files of a folder (GET, honouring
 * "Range: bytes=a-b", sending Content-Length) and takes the POSTed log frames of HttpConnGame
 * (0xae, length, payload, 0xaf), decodes them and prints each log line, keeping it in logs.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class GameServer {
	public static final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
	public static volatile File root;
	private static HttpServer server;

	/** Serves folder on 127.0.0.1:port; a second call only changes the folder. */
	public static synchronized void start(int port, File folder) throws IOException {
		root = folder;
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", GameServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "game-server");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				for (String line : decodeFrame(exchange.getRequestBody().readAllBytes()).split("\n")) {
					System.out.println("[log server] " + line);
					logs.add(line);
				}
				exchange.sendResponseHeaders(200, -1);
				return;
			}
			File file = new File(root, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			int from = 0;
			int to = data.length - 1;
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (range != null && range.startsWith("bytes=")) {
				String[] ends = range.substring(6).split("-", -1);
				from = Integer.parseInt(ends[0].trim());
				if (ends[1].trim().length() > 0) {
					to = Math.min(to, Integer.parseInt(ends[1].trim()));
				}
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			}
			exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
			OutputStream out = exchange.getResponseBody();
			out.write(data, from, to - from + 1);
			out.close();
		} catch (RuntimeException e) {
			exchange.sendResponseHeaders(400, -1);
		} finally {
			exchange.close();
		}
	}

	/** The log text of one frame: the payload's bytes less (i*i+4i)%10, then a short and a UTF string. */
	static String decodeFrame(byte[] frame) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
		if (in.readUnsignedByte() != 0xae) {
			throw new IOException("no frame start");
		}
		byte[] payload = new byte[in.readInt()];
		in.readFully(payload);
		if (in.readUnsignedByte() != 0xaf) {
			throw new IOException("no frame end");
		}
		for (int i = 1; i <= payload.length; i++) {
			payload[i - 1] = (byte) (payload[i - 1] - (i * i + i * 4) % 10);
		}
		DataInputStream body = new DataInputStream(new ByteArrayInputStream(payload));
		body.readShort();
		return body.readUTF();
	}
}
