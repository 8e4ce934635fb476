package torsalor.baidu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Baidu PCS server and its sign-in page (not Baidu's code): an HTTPS server on
 * 127.0.0.1:443 that does, on a local folder, the REST calls TorsalorBaiduPCS makes. The sign-in
 * page /oauth/2.0/authorize redirects to login_success with a new access token; calls with an
 * unknown token get an error JSON. Its own program:
 * java stubs/pcs/java/torsalor/baidu/PcsServer.java FOLDER [KEYSTORE.p12 [PASSWORD]]
 */
public class PcsServer implements HttpHandler {

	public static final String URL_SUCCESS = "https://openapi.baidu.com/oauth/2.0/login_success";
	public static final long QUOTA = 2L << 30;

	private final File mRoot;
	private final Set<String> mTokens = Collections.synchronizedSet(new HashSet<String>());

	private PcsServer(File root) throws IOException {
		mRoot = root.getCanonicalFile();
	}

	/**
	 * Serves folder with the certificate of the PKCS12 keystore; stop() the returned server.
	 */
	public static HttpsServer start(File folder, String keystore, String password) throws Exception {
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keyStore.load(in, password.toCharArray());
		}
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password.toCharArray());
		final SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", new PcsServer(folder));
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]), args.length > 1 ? args[1] : "target/test-keystore.p12", args.length > 2 ? args[2] : "changeit");
		System.out.println("Baidu PCS stand-in on https://127.0.0.1:443 serving " + args[0]);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			final Map<String, String> q = new HashMap<String, String>();
			final String query = ex.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				final int eq = pair.indexOf('=');
				if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			final String path = ex.getRequestURI().getPath();
			if (path.equals("/oauth/2.0/authorize")) {
				// Every request to this path gets a new token at once: no sign-in page is shown
				// and client_id, redirect_uri and the other query values are ignored. An OAuth 2.0
				// authorization endpoint, by contrast, requires a client_id and signs the user in
				// first.
				final String token = UUID.randomUUID().toString();
				// Tokens are never removed, so the expires_in announced in the redirect is not
				// enforced. OAuth 2.0 access tokens, by contrast, stop being accepted once that
				// time has passed.
				mTokens.add(token);
				ex.getResponseHeaders().set("Location", URL_SUCCESS + "#expires_in=2592000&access_token=" + token);
				send(ex, 302, "text/html", new byte[0]);
			} else if (path.equals("/oauth/2.0/login_success")) {
				send(ex, 200, "text/html", "<html><body>Signed in.</body></html>".getBytes(StandardCharsets.UTF_8));
			} else if (!mTokens.contains(q.get("access_token"))) {
				error(ex, 401, 110, "Access token invalid or no longer valid");
			} else if (path.equals("/rest/2.0/pcs/quota")) {
				json(ex, "{\"quota\":" + QUOTA + ",\"used\":" + used(mRoot) + "}");
			} else if (path.equals("/rest/2.0/pcs/file")) {
				file(ex, q);
			} else {
				error(ex, 404, 31023, "param error");
			}
		} catch (Exception e) {
			error(ex, 500, 31021, String.valueOf(e).replace("\"", "'").replace("\\", "/"));
		}
	}

	private void file(HttpExchange ex, Map<String, String> q) throws IOException {
		final String method = String.valueOf(q.get("method"));
		final File f = resolve(q.get("path"));
		if (method.equals("mkdir")) {
			if (f.exists()) error(ex, 400, 31061, "file already exists");
			else if (!f.mkdirs()) error(ex, 500, 31021, "mkdir failed");
			else json(ex, entry(f));
		} else if (method.equals("upload")) {
			final byte[] body = ex.getRequestBody().readAllBytes();
			final String type = ex.getRequestHeaders().getFirst("Content-Type");
			final byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
			final int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), Arrays.copyOfRange(body, start, indexOf(body, boundary, start)));
			json(ex, entry(f));
		} else if (method.equals("move") || method.equals("copy")) {
			final File from = resolve(q.get("from")), to = resolve(q.get("to"));
			if (!from.exists()) error(ex, 404, 31066, "file does not exist");
			else if (to.exists()) error(ex, 400, 31061, "file already exists");
			else {
				to.getParentFile().mkdirs();
				if (method.equals("move")) Files.move(from.toPath(), to.toPath());
				else copy(from, to);
				json(ex, "{\"extra\":{\"list\":[{\"from\":\"" + name(from) + "\",\"to\":\"" + name(to) + "\"}]}}");
			}
		} else if (!f.exists()) {
			error(ex, 404, 31066, "file does not exist");
		} else if (method.equals("meta")) {
			json(ex, "{\"list\":[" + entry(f) + "]}");
		} else if (method.equals("list") || method.equals("search")) {
			final List<File> files = new ArrayList<File>();
			if (method.equals("list")) files.addAll(Arrays.asList(f.listFiles()));
			else search(f, String.valueOf(q.get("wd")), "1".equals(q.get("re")), files);
			final String by = String.valueOf(q.get("by"));
			Comparator<File> order = Comparator.comparing(File::getName);
			if (by.equals("time")) order = Comparator.comparingLong(File::lastModified);
			else if (by.equals("size")) order = Comparator.comparingLong(file -> file.isFile() ? file.length() : 0);
			files.sort("desc".equals(q.get("order")) ? order.reversed() : order);
			String list = "";
			for (File file : files) list += (list.isEmpty() ? "" : ",") + entry(file);
			json(ex, "{\"list\":[" + list + "]}");
		} else if (method.equals("delete")) {
			delete(f);
			json(ex, "{\"request_id\":" + System.nanoTime() + "}");
		} else if (method.equals("download") && f.isFile()) {
			send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
		} else {
			error(ex, 400, 31023, "param error");
		}
	}

	private File resolve(String path) throws IOException {
		final File f = new File(mRoot, path == null ? "" : path).getCanonicalFile();
		if (!f.toPath().startsWith(mRoot.toPath())) throw new IOException("path outside the folder");
		return f;
	}

	private String name(File f) {
		final String path = f.getPath().substring(mRoot.getPath().length()).replace(File.separatorChar, '/');
		return (path.isEmpty() ? "/" : path).replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private String entry(File f) {
		return "{\"path\":\"" + name(f) + "\",\"ctime\":" + f.lastModified() / 1000 + ",\"mtime\":" + f.lastModified() / 1000
				+ ",\"size\":" + (f.isFile() ? f.length() : 0) + ",\"isdir\":" + (f.isDirectory() ? 1 : 0) + "}";
	}

	private static void search(File dir, String wd, boolean recursive, List<File> found) {
		for (File f : dir.listFiles()) {
			if (f.getName().contains(wd)) found.add(f);
			if (recursive && f.isDirectory()) search(f, wd, true, found);
		}
	}

	private static long used(File f) {
		if (f.isFile()) return f.length();
		long size = 0;
		for (File child : f.listFiles()) size += used(child);
		return size;
	}

	private static void copy(File from, File to) throws IOException {
		if (!from.isDirectory()) {
			Files.copy(from.toPath(), to.toPath());
			return;
		}
		to.mkdir();
		for (File f : from.listFiles()) copy(f, new File(to, f.getName()));
	}

	private static void delete(File f) {
		if (f.isDirectory()) for (File child : f.listFiles()) delete(child);
		f.delete();
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		for (int i = from; i <= data.length - part.length; i++) {
			if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) return i;
		}
		return -1;
	}

	private static void json(HttpExchange ex, String json) throws IOException {
		send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
		send(ex, status, "application/json", ("{\"error_code\":" + code + ",\"error_msg\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

}
