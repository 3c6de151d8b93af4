package com.obdetor.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A stand-in for the policy server, for running and testing the client on this machine. It is not
 * a real server: it keeps everything in memory, knows only the cabinets, end users and hot folders
 * it is given, and answers just the requests the client sends (ping, login, logout, protect and
 * unprotect) over HTTPS on the loopback address.
 * <p>
 * The HTTP layer is written by hand over an SSLServerSocket, because the client looks up the header
 * "Set-Cookie" case-sensitively. Each connection carries one POST and is closed after the answer.
 */
public class PolicyServerStandIn {

	private static final String STORE_PASSWORD = "changeit";
	private static final Pattern COOKIE = Pattern.compile("(?:^|;)\\s*JSESSIONID=([^;\\s]+)");
	private static final Pattern PATH = Pattern.compile("/(.*)/services/filesecure;type=(\\d+)");
	private static final int KEY_LENGTH = 16;
	private static final int BLOCK_LENGTH = 16;
	private static final Set<Integer> TYPES = Set.of(5, 6, 27, 46, 56, 57, 58, 66);

	private final File keyStore;
	private final Map<String, String> cabinets = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> endUsers = new ConcurrentHashMap<>();
	private final Map<String, Boolean> hotFolders = new ConcurrentHashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, ProtectedFile> files = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final AtomicLong fileCounter = new AtomicLong();
	private volatile int sessionTimeout = 1800;
	private volatile String psId = "PS-1";
	private volatile SSLServerSocket serverSocket;

	/** A server session; it expires after sessionTimeout seconds without a request. */
	private static class Session {
		volatile long lastActivity;
		volatile boolean loggedIn;
	}

	/** What the server remembers of a protected file. */
	private static class ProtectedFile {
		byte[] dataKey;
		String clientVersion;
		boolean advanced;
		long fileSize;
	}

	/** A request that is answered with an error status. */
	private static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/**
	 * Uses the PKCS12 key store at the given path (password "changeit"), creating it with the JDK's
	 * keytool when it does not exist.
	 */
	public PolicyServerStandIn(File keyStore) throws IOException {
		this.keyStore = keyStore;
		if (keyStore.exists()) {
			return;
		}
		File parent = keyStore.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		ProcessBuilder builder = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD,
				"-keypass", STORE_PASSWORD);
		builder.redirectErrorStream(true);
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				throw new IOException("keytool exited with " + exitCode + ": " + output.trim());
			}
		} catch (InterruptedException e) {
			throw new IOException("Interrupted while waiting for keytool", e);
		}
	}

	public void addCabinet(String id, String passphrase) {
		cabinets.put(id, passphrase);
	}

	public void addEndUser(String repCode, Map<String, String> params) {
		endUsers.put(repCode, new LinkedHashMap<>(params));
	}

	public void addHotFolder(String id, boolean advanced) {
		hotFolders.put(id, advanced);
	}

	public void setSessionTimeout(int seconds) {
		this.sessionTimeout = seconds;
	}

	public void setPsId(String psId) {
		this.psId = psId;
	}

	/** Listens on 127.0.0.1; port 0 picks any free port. */
	public void start(int port) throws IOException {
		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keyStore)) {
				store.load(in, STORE_PASSWORD.toCharArray());
			}
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(store, STORE_PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50,
					InetAddress.getByName("127.0.0.1"));
		} catch (GeneralSecurityException e) {
			throw new IOException("Can not use the key store " + keyStore, e);
		}
		SSLServerSocket listening = serverSocket;
		startDaemon(() -> {
			while (!listening.isClosed()) {
				try {
					Socket socket = listening.accept();
					startDaemon(() -> serve(socket), "standin-connection");
				} catch (IOException e) {
					// The socket was closed by stop, or one accept failed; the loop condition decides.
				}
			}
		}, "standin-accept");
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			// Closed already.
		}
	}

	/** Forgets every session, as if the server had expired them all. */
	public void expireSessions() {
		synchronized (sessions) {
			sessions.clear();
		}
	}

	private static void startDaemon(Runnable task, String name) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket socket) {
		try (socket) {
			socket.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty()) {
				return; // e.g. the certificate installer, which only shakes hands
			}
			Map<String, String> headers = new HashMap<>();
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
				}
			}
			int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
			byte[] body = in.readNBytes(length);
			String[] parts = requestLine.split(" ");
			Matcher matcher = PATH.matcher(parts.length > 1 ? parts[1] : "");
			OutputStream out = socket.getOutputStream();
			if (!matcher.matches()) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
						.getBytes(StandardCharsets.US_ASCII));
			} else {
				answer(out, matcher.group(1), Integer.parseInt(matcher.group(2)), headers.get("cookie"), body);
			}
			out.flush();
		} catch (IOException | RuntimeException e) {
			// A broken connection or a malformed request: the connection is simply closed.
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (line.size() > 8192) {
				throw new IOException("Line too long");
			}
			line.write(b);
		}
		if (b == -1 && line.size() == 0) {
			return null;
		}
		String text = line.toString(StandardCharsets.ISO_8859_1);
		return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
	}

	private void answer(OutputStream out, String appName, int type, String cookie, byte[] body) throws IOException {
		Matcher cookieMatcher = COOKIE.matcher(cookie == null ? "" : cookie);
		String sessionId = cookieMatcher.find() ? cookieMatcher.group(1) : null;
		long now = System.currentTimeMillis();
		Session session;
		String newSessionId = null;
		synchronized (sessions) {
			session = sessionId == null ? null : sessions.get(sessionId);
			if (session != null && now - session.lastActivity > sessionTimeout * 1000L) {
				sessions.remove(sessionId);
				session = null;
			}
			if (session == null) {
				newSessionId = newSessionId();
				session = new Session();
				sessions.put(newSessionId, session);
			}
			session.lastActivity = now;
		}

		String response;
		try {
			if (newSessionId != null && type != 5) {
				throw new Failure(2, "There is no logged-in session.");
			}
			response = handle(type, appName, newSessionId != null ? newSessionId : sessionId, session, body);
		} catch (Failure f) {
			response = "<response><request-status><return-value>" + f.code + "</return-value><error-message>"
					+ escape(f.getMessage()) + "</error-message><display-message>" + escape(f.getMessage())
					+ "</display-message></request-status></response>";
		} catch (GeneralSecurityException | ReflectiveOperationException e) {
			e.printStackTrace();
			out.write("HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
					.getBytes(StandardCharsets.US_ASCII));
			return;
		}

		byte[] data = response.getBytes(StandardCharsets.UTF_16LE);
		StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\n");
		head.append("Content-Type: text/xml; charset=UTF-16LE\r\n");
		head.append("Content-Length: ").append(data.length).append("\r\n");
		if (newSessionId != null) {
			head.append("Set-Cookie: JSESSIONID=").append(newSessionId).append("; Path=/\r\n");
		}
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
		out.write(data);
	}

	private String newSessionId() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return hex(bytes).toUpperCase();
	}

	private String handle(int type, String appName, String sessionId, Session session, byte[] body)
			throws Failure, GeneralSecurityException, ReflectiveOperationException {
		if (!TYPES.contains(type)) {
			throw new Failure(6, "Unknown request type " + type + ".");
		}
		Element details = required(parseRequest(body), "request-details");
		String ok = "<request-status><return-value>1</return-value></request-status>";
		switch (type) {
		case 5:
			return "<response>" + ok + "<session-time-out>" + sessionTimeout + "</session-time-out><ps-id>"
					+ escape(psId) + "</ps-id></response>";
		case 46:
			Element fileServer = required(details, "file-server");
			String passphrase = cabinets.get(requiredText(fileServer, "id"));
			if (passphrase == null || !passphrase.equals(requiredText(fileServer, "passphrase"))) {
				throw new Failure(3, "Invalid cabinet id or passphrase.");
			}
			session.loggedIn = true;
			return "<response>" + ok + "</response>";
		case 58:
			Map<String, String> expected = endUsers.get(requiredText(required(details, "repository"), "rep-code"));
			Map<String, String> given = new HashMap<>();
			Element params = child(required(details, "auth-details"), "params");
			NodeList list = params == null ? null : params.getElementsByTagName("param");
			for (int i = 0; list != null && i < list.getLength(); i++) {
				given.put(requiredText((Element) list.item(i), "name"), text((Element) list.item(i), "value"));
			}
			if (expected == null) {
				throw new Failure(3, "Unknown repository.");
			}
			for (Map.Entry<String, String> entry : expected.entrySet()) {
				if (!entry.getValue().equals(given.get(entry.getKey()))) {
					throw new Failure(3, "Invalid end-user credentials.");
				}
			}
			session.loggedIn = true;
			return "<response>" + ok + "</response>";
		case 6:
			synchronized (sessions) {
				sessions.remove(sessionId);
			}
			return "<response>" + ok + "</response>";
		case 57:
			requireLogin(session);
			return unprotect(details, ok);
		default:
			requireLogin(session);
			return protect(details, appName, ok);
		}
	}

	private static void requireLogin(Session session) throws Failure {
		if (!session.loggedIn) {
			throw new Failure(2, "The session is not logged in.");
		}
	}

	private String protect(Element details, String appName, String ok)
			throws Failure, GeneralSecurityException, ReflectiveOperationException {
		Element org = required(details, "org-file-details");
		requiredText(org, "file-name");
		ProtectedFile file = new ProtectedFile();
		try {
			file.fileSize = Long.parseLong(requiredText(org, "file-size").trim());
		} catch (NumberFormatException e) {
			throw new Failure(5, "file-size is not a number.");
		}
		file.clientVersion = requiredText(org, "client-version");
		Element hotFolder = child(details, "hot-folder");
		if (hotFolder != null) {
			Boolean advanced = hotFolders.get(requiredText(hotFolder, "id").trim());
			if (advanced == null) {
				throw new Failure(7, "Unknown hot folder.");
			}
			file.advanced = advanced;
		}
		file.dataKey = new byte[32];
		random.nextBytes(file.dataKey);
		byte[] suffix = new byte[4];
		random.nextBytes(suffix);
		String fileId = "F" + fileCounter.incrementAndGet() + hex(suffix);
		String digest = text(org, "file-digest");
		if (digest == null) {
			digest = text(org, "time-stamp");
		}
		String encryptionDetails = encryptionDetails(file, fileId, child(details, "crypto-details"));
		files.put(fileId, file);

		String header = "<header><urls><url>" + escape("https://localhost:" + getPort() + "/" + appName)
				+ "</url></urls><ps-id>" + escape(psId) + "</ps-id><file-id>" + fileId + "</file-id><file-size>"
				+ file.fileSize + "</file-size><file-digest>" + escape(digest == null ? "0" : digest)
				+ "</file-digest><cvc>1</cvc><fv>1</fv></header>";
		return "<response>" + ok + encryptionDetails + "<file-details><file-id>" + fileId
				+ "</file-id></file-details><ps-id>" + escape(psId) + "</ps-id><advanced-protection>"
				+ (file.advanced ? 1 : 0) + "</advanced-protection>" + header + "</response>";
	}

	private String unprotect(Element details, String ok)
			throws Failure, GeneralSecurityException, ReflectiveOperationException {
		String fileId = requiredText(required(details, "file-details"), "file-id");
		String requestPsId = requiredText(details, "ps-id");
		ProtectedFile file = files.get(fileId);
		if (file == null) {
			throw new Failure(4, "Unknown file id.");
		}
		if (!psId.equals(requestPsId)) {
			throw new Failure(8, "The ps-id does not match this server.");
		}
		return "<response>" + ok + encryptionDetails(file, fileId, child(details, "crypto-details"))
				+ "<irm-aware>" + (file.advanced ? 1 : 0) + "</irm-aware></response>";
	}

	/**
	 * The encryption-details block: the data key either encrypted with the key the client derives
	 * from its own secret, or, with crypto-details, wrapped for the client's crypto handler.
	 */
	private String encryptionDetails(ProtectedFile file, String fileId, Element crypto)
			throws Failure, GeneralSecurityException, ReflectiveOperationException {
		String key;
		if (crypto == null) {
			key = "<data-enc-key>" + hex(aes(derivedKey(file, fileId), file.dataKey)) + "</data-enc-key>";
		} else {
			key = requestData(file.dataKey, requiredText(crypto, "public-key"), requiredText(crypto, "request-key"));
		}
		return "<encryption-details><algo>2</algo><key-length>" + KEY_LENGTH + "</key-length><block-length>"
				+ BLOCK_LENGTH + "</block-length>" + key + "<key-encrypted>1</key-encrypted></encryption-details>";
	}

	/** The AES-256 key the client rebuilds: hex SHA-1 of fileId + psId + secret, cut to 32 characters. */
	private byte[] derivedKey(ProtectedFile file, String fileId)
			throws GeneralSecurityException, ReflectiveOperationException {
		String secret = clientSecret(file.clientVersion.startsWith("3."));
		byte[] digest = sha1((fileId + psId + secret).getBytes(StandardCharsets.UTF_16LE));
		return hex(digest).substring(0, 32).getBytes(StandardCharsets.US_ASCII);
	}

	/** The client's own secret, taken from the client classes at run time. */
	private static String clientSecret(boolean instanceClient) throws ReflectiveOperationException {
		if (!instanceClient) {
			Method method = Class.forName("com.obdetor.fs.ws.client.WSClientLibrary").getDeclaredMethod("getSecretKey");
			method.setAccessible(true);
			return (String) method.invoke(null);
		}
		Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
		Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Class<?> clientClass = Class.forName("com.obdetor.fs.ws.client.WSClient");
		Object client = unsafeClass.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null), clientClass);
		Method method = clientClass.getDeclaredMethod("getAlphabetKey");
		method.setAccessible(true);
		return (String) method.invoke(client);
	}

	/** The request-data block for a client that sent crypto-details. */
	private static String requestData(byte[] dataKey, String publicKeyHex, String requestKeyHex) throws Failure {
		try {
			byte[] requestKey = unhex(requestKeyHex.trim()); // AES refuses anything but 16, 24 or 32 bytes
			PublicKey publicKey = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(unhex(publicKeyHex.trim())));
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] wrapped = rsa.doFinal(dataKey);
			byte[] keyPart = Arrays.copyOf(dataKey, KEY_LENGTH);
			byte[] plain = ("<key>" + hex(wrapped) + "</key><key-digest>" + hex(sha1(keyPart)) + "</key-digest>")
					.getBytes(StandardCharsets.UTF_16LE);
			byte[] padded = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
			return "<request-data><data>" + hex(aes(requestKey, padded)) + "</data><digest>" + hex(sha1(plain))
					+ "</digest><size>" + plain.length + "</size></request-data>";
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new Failure(5, "Invalid crypto-details: " + e.getMessage());
		}
	}

	private static Element parseRequest(byte[] body) throws Failure {
		String text = new String(body, StandardCharsets.UTF_16LE).replaceFirst("^\uFEFF", "");
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
			Element root = document.getDocumentElement();
			if (!"request".equals(root.getNodeName())) {
				throw new Failure(5, "The root element is not request.");
			}
			return root;
		} catch (Failure f) {
			throw f;
		} catch (Exception e) {
			throw new Failure(5, "The request is not valid XML: " + e.getMessage());
		}
	}

	/** The first child element with the given name, or null. */
	private static Element child(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(node.getNodeName())) {
				return (Element) node;
			}
		}
		return null;
	}

	/** The child element with the given name; refused when it is missing or the name comes twice below parent. */
	private static Element required(Element parent, String name) throws Failure {
		Element element = child(parent, name);
		if (element == null) {
			throw new Failure(5, "Missing element " + name + ".");
		}
		if (parent.getElementsByTagName(name).getLength() > 1) {
			throw new Failure(5, "Repeated element " + name + ".");
		}
		return element;
	}

	/** The text of the first child element with the given name, or null when it is missing or blank. */
	private static String text(Element parent, String name) {
		Element element = child(parent, name);
		String text = element == null ? null : element.getTextContent();
		return text == null || text.trim().isEmpty() ? null : text;
	}

	private static String requiredText(Element parent, String name) throws Failure {
		String text = text(parent, name);
		if (text == null) {
			throw new Failure(5, "Missing element " + name + ".");
		}
		return text;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	private static byte[] sha1(byte[] data) throws GeneralSecurityException {
		return MessageDigest.getInstance("SHA-1").digest(data);
	}

	private static byte[] aes(byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}

	private static String hex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	private static byte[] unhex(String text) {
		return HexFormat.of().parseHex(text);
	}

	/**
	 * Options: --port N (8443), --keystore FILE (policy-server.p12), --cabinet ID=PASSPHRASE,
	 * --end-user REPCODE=name:value,name:value, --hot-folder ID[=advanced], --session-timeout SECONDS,
	 * --ps-id ID. Without cabinets or end users it knows cabinet 10=PASSPHRASE; without hot folders,
	 * hot folder 93 (basic).
	 */
	public static void main(String[] args) throws Exception {
		int port = 8443;
		File store = new File("policy-server.p12");
		Map<String, String> cabinets = new LinkedHashMap<>();
		Map<String, Map<String, String>> endUsers = new LinkedHashMap<>();
		Map<String, Boolean> hotFolders = new LinkedHashMap<>();
		Map<String, String> settings = new HashMap<>();
		for (int i = 0; i < args.length; i += 2) {
			String option = args[i];
			if (i + 1 == args.length) {
				fail("Missing value for " + option);
			}
			String value = args[i + 1];
			int eq = value.indexOf('=');
			if ("--port".equals(option)) {
				port = Integer.parseInt(value);
			} else if ("--keystore".equals(option)) {
				store = new File(value);
			} else if ("--cabinet".equals(option) && eq > 0) {
				cabinets.put(value.substring(0, eq), value.substring(eq + 1));
			} else if ("--end-user".equals(option) && eq > 0) {
				Map<String, String> params = new LinkedHashMap<>();
				for (String pair : value.substring(eq + 1).split(",")) {
					int colon = pair.indexOf(':');
					if (colon <= 0) {
						fail("Expected name:value in " + value);
					}
					params.put(pair.substring(0, colon), pair.substring(colon + 1));
				}
				endUsers.put(value.substring(0, eq), params);
			} else if ("--hot-folder".equals(option)) {
				hotFolders.put(eq > 0 ? value.substring(0, eq) : value, value.endsWith("=advanced"));
			} else if ("--session-timeout".equals(option) || "--ps-id".equals(option)) {
				settings.put(option, value);
			} else {
				fail("Unknown option " + option + " " + value);
			}
		}
		if (cabinets.isEmpty() && endUsers.isEmpty()) {
			cabinets.put("10", "PASSPHRASE");
		}
		if (hotFolders.isEmpty()) {
			hotFolders.put("93", false);
		}
		PolicyServerStandIn server = new PolicyServerStandIn(store);
		cabinets.forEach(server::addCabinet);
		endUsers.forEach(server::addEndUser);
		hotFolders.forEach(server::addHotFolder);
		server.setSessionTimeout(Integer.parseInt(settings.getOrDefault("--session-timeout", "1800")));
		server.setPsId(settings.getOrDefault("--ps-id", "PS-1"));
		server.start(port);
		System.out.println("Policy server stand-in listening on https://localhost:" + server.getPort() + "/<app-name>");
		Thread.currentThread().join();
	}

	private static void fail(String problem) {
		throw new IllegalArgumentException(problem + " (see the comment on main for the options)");
	}
}
