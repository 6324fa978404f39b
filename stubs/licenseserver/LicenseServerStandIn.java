/*
 * Stand-in for the vendor's license server, which can't be had here: it always refuses. It serves
 * HTTPS on port 443 of 127.0.0.1 with its own certificate (server.p12, trusted through the tests'
 * trust store); a setting of the run points the code's host names at this machine
 * (jdk.net.hosts.file, see stubs/hosts and surefire's argLine).
 * - SOAP calls (registrycentral/ClientLicenses.asmx, License/Configuration.asmx): the reply to a
 *   call M of namespace N is <MResponse xmlns="N"><MResult>false</MResult></MResponse>.
 * - registrycentral/Maintenance.ashx: 403, no maintenance info.
 * - registrycentral/DeviceLimit.ashx: the unsigned refusal "1|0|nonce|package|deviceId|0:".
 * Start (from the project's root): its main, or startProcess() from a test, which runs it in a
 * JVM of its own (Robolectric's Conscrypt provider breaks the JDK's TLS server in the test's JVM).
 */
package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class LicenseServerStandIn {
	private static Process process;

	/**
	 * Runs the stand-in in a JVM of its own unless one listens already. It ends with this JVM, however
	 * this one ends (it watches its parent), and holds none of this JVM's pipes (its output goes to
	 * target/licenseserver.log), so a halted test JVM leaves nothing that keeps Maven waiting.
	 */
	public static synchronized void startProcess() throws Exception {
		if (process != null || isListening())
			return;
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				LicenseServerStandIn.class.getName(), String.valueOf(ProcessHandle.current().pid()))
				.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
				.redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/licenseserver.log")))
				.start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
		for (int i = 0; i < 300 && !isListening(); i++)
			Thread.sleep(100);
	}

	private static boolean isListening() {
		try (Socket socket = new Socket("127.0.0.1", 443)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Serves until it is stopped or, given a process id, until that process ends. */
	public static void main(String[] args) throws Exception {
		if (args.length > 0)
			ProcessHandle.of(Long.parseLong(args[0])).ifPresentOrElse(
					parent -> parent.onExit().thenRun(() -> System.exit(0)), () -> System.exit(0));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream("stubs/licenseserver/server.p12")) {
			keyStore.load(is, "standin".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", LicenseServerStandIn::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.endsWith(".asmx"))
				reply(exchange, 200, "text/xml; charset=utf-8", refuseSoapCall(exchange.getRequestBody()));
			else if (path.endsWith("/DeviceLimit.ashx")) {
				Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
				reply(exchange, 200, "text/plain; charset=utf-8", String.format("1|0|%s|%s|%s|0:",
						query.get("nonce"), query.get("package"), query.get("deviceId")));
			} else
				reply(exchange, path.endsWith(".ashx") ? 403 : 404, "text/plain", "refused");
		} catch (Exception e) {
			reply(exchange, 500, "text/plain", e.toString());
		}
	}

	private static String refuseSoapCall(InputStream request) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element envelope = factory.newDocumentBuilder().parse(request).getDocumentElement();
		Element call = null;
		for (Node body = envelope.getFirstChild(); body != null; body = body.getNextSibling())
			if ("Body".equals(body.getLocalName()))
				for (Node child = body.getFirstChild(); child != null && call == null; child = child.getNextSibling())
					if (child instanceof Element)
						call = (Element) child;
		if (call == null)
			throw new IOException("No SOAP call in the request.");
		String method = call.getLocalName();
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<" + method + "Response xmlns=\"" + call.getNamespaceURI() + "\">"
				+ "<" + method + "Result>false</" + method + "Result>"
				+ "</" + method + "Response></soap:Body></soap:Envelope>";
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> values = new HashMap<>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0)
					values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		return values;
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
