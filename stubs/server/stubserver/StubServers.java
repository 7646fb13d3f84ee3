// Stand-in servers: the HTTPS program that answers the app's outside hosts on this machine (see the class comment).
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in servers for the app's outside hosts: its backend and analytics backend, LinkedIn and Twitter.
 * One HTTPS server on port 443, with the self-signed certificate that stubs/make-tls.sh makes for the names in
 * stubs/hosts, answers them all and hands each request to the stand-in of the host it names. The JVM that runs
 * the app maps those names to this machine (-Djdk.net.hosts.file) and trusts the certificate.
 */
public class StubServers {

	public static final int PORT = 443;

	public static Backend backend;
	public static LinkedInStub linkedin;
	public static TwitterStub twitter;
	private static HttpsServer server;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in servers listening on port " + PORT);
		Thread.currentThread().join();
	}

	/** Starts the servers in this JVM unless something already answers on the port. */
	public static synchronized void ensureStarted() throws Exception {
		if (server != null || answering()) {
			return;
		}
		start();
	}

	private static boolean answering() {
		try (Socket socket = new Socket("localhost", PORT)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Gives the servers of this JVM their seed data afresh. */
	public static synchronized void load() throws IOException {
		JsonObject seed;
		try (FileReader reader = new FileReader(System.getProperty("stub.seed", "stubs/server/seed.json"))) {
			seed = JsonParser.parseReader(reader).getAsJsonObject();
		}
		linkedin = new LinkedInStub(seed);
		twitter = new TwitterStub(seed);
		backend = new Backend(seed);
	}

	private static void start() throws Exception {
		load();

		char[] password = "stubpass".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.tls.keystore", "target/stub-tls/keystore.p12"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(PORT), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "stub-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", StubServers::dispatch);
		server.start();
	}

	private static void dispatch(HttpExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		try {
			switch (host) {
			case "api.eventapp.example":
			case "holmes.eventapp.example":
				backend.handle(exchange);
				break;
			case "api.linkedin.com":
			case "www.linkedin.com":
				linkedin.handle(exchange);
				break;
			case "api.twitter.com":
				twitter.handle(exchange);
				break;
			default:
				StubHttp.sendJson(exchange, 404, StubHttp.error("unknown host " + host));
			}
		} catch (Exception e) {
			e.printStackTrace();
			StubHttp.sendJson(exchange, 500, StubHttp.error(String.valueOf(e)));
		} finally {
			exchange.close();
		}
	}
}
