/*
 * Stand-in for the game's own server (not rebuilt here): a small HTTP server on loopback that
 * answers a request for any path with the file of that name in its folder (the query is not
 * read), and 404 when there is none. It keeps each request's path and query as they arrived.
 * The example and the tests start it on the port that the manifest's SERVER_LIST names; its
 * folder stubs/gameserver/data holds the server list and the centre's login answer.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
	private final HttpServer server;
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	public GameServer(int port, final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {

			public void handle(HttpExchange exchange) throws IOException {
				requests.add(exchange.getRequestURI().toString());
				File file = new File(folder, exchange.getRequestURI().getPath());
				byte[] body = file.isFile() ? Files.readAllBytes(file.toPath())
						: new byte[0];
				exchange.sendResponseHeaders(file.isFile() ? 200 : 404,
						body.length == 0 ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Path and query of each request, in the order they arrived. */
	public List<String> requests() {
		return requests;
	}
}
