/*
 * Stand-in for the social network's server (http://www.social.example/index.php?app=api&mod=M&act=A):
 * an in-memory HTTP server on a loopback port. The app reaches it through the JVM's proxy
 * settings, so requests arrive with absolute URIs on whatever host the app names. Answers
 * the API at /index.php, uploaded pictures under /data/uploads/ and /thumb.php?...&url=X.
 */
package social.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SocialServer {
	/** One API call's handler: the answer's body. */
	interface Route {
		String answer(Store store, Call call);
	}

	private final HttpServer http;
	private final Store store = new Store();
	private final Map<String, Route> routes = new HashMap<>();

	private SocialServer(HttpServer http) {
		this.http = http;
		OauthApi.addRoutes(routes);
		FeedApi.addRoutes(routes);
		PostApi.addRoutes(routes);
		ProfileApi.addRoutes(routes);
		FriendApi.addRoutes(routes);
		MessageApi.addRoutes(routes);
		AlbumApi.addRoutes(routes);
		http.createContext("/", this::handle);
	}

	/** Starts a server on 127.0.0.1 at the port (0: a free one). */
	public static SocialServer start(int port) throws IOException {
		HttpServer http = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		SocialServer server = new SocialServer(http);
		http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		SocialServer server = start(Integer.parseInt(args[0]));
		System.out.println("Social network stand-in listening on 127.0.0.1:" + server.getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String path = uri.getPath();
			if (path.endsWith("/index.php")) {
				String answer = answer(new Call(exchange));
				send(exchange, 200, "application/json; charset=utf-8",
						answer.getBytes(StandardCharsets.UTF_8));
				return;
			}
			String image = path.endsWith("/thumb.php") ? Call.query(uri.getRawQuery()).get("url") : path;
			byte[] bytes;
			synchronized (store) {
				bytes = store.image(image);
			}
			if (bytes == null) {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 200, bytes[0] == (byte) 0x89 ? "image/png" : "image/jpeg", bytes);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private String answer(Call call) {
		synchronized (store) {
			String mod = call.get("mod");
			Route route = routes.get(mod + "/" + call.get("act"));
			if (route == null) {
				return Json.text("Unknown call");
			}
			if (!mod.equals("Oauth")) {
				call.me = store.caller(call);
				if (call.me == null) {
					return Json.text("Invalid oauth_token");
				}
			}
			return route.answer(store, call);
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}
}
