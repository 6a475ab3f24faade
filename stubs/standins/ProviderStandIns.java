// Stand-ins for the mail providers' servers, which can't be reached from here. GreenMail serves
// IMAPS (993), POP3S (995) and SMTP (2525, for new mail) to the users of a plain file, and a small
// HTTP server on 80 and HTTPS server on 443 answers the webmail logins that iMail posts, by Host,
// from the same users and GreenMail's mailboxes; a login form posted over plain HTTP is sent on
// to HTTPS, as the providers do. While the system property standins.offline is true, no request
// gets an answer, as when the network drops. The provider names reach them through the hosts
// file and certificate that the build makes (see README).
package standins;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.mail.internet.InternetAddress;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProviderStandIns implements HttpHandler {
	/** host and path of each login form, with the names of its user and password fields */
	private static final Map<String, String[]> LOGINS = new HashMap<String, String[]>();
	static {
		LOGINS.put("login.libero.it/logincheck.php", new String[] { "LOGINID", "PASSWORD" });
		LOGINS.put("mail.tiscali.mobi/login.action", new String[] { "email", "password" });
		LOGINS.put("mobimail.rossoalice.alice.it/cp/ps/Main/login/WrapLogin", new String[] { "u", "password" });
		LOGINS.put("mobimailtin.alice.it/cp/ps/Main/login/WrapLogin", new String[] { "u", "password" });
		LOGINS.put("mobimail.virgilio.it/cp/ps/Main/login/WrapLogin", new String[] { "u", "password" });
		LOGINS.put("webmail.aruba.it/cgi-bin/wapmail", new String[] { "LOGIN", "PASSWD" });
	}

	private final GreenMail mail;
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final HttpServer http;
	private final HttpsServer https;

	public ProviderStandIns(String usersFile) throws Exception {
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(2525, "127.0.0.1", "smtp"),
				new ServerSetup(993, "127.0.0.1", "imaps"), new ServerSetup(995, "127.0.0.1", "pop3s") });
		for (String line : Files.readAllLines(Paths.get(usersFile), StandardCharsets.UTF_8)) {
			String[] user = line.trim().split("\\s+");
			if (user.length == 2 && !line.startsWith("#")) {
				mail.setUser(user[0], user[0], user[1]);
			}
		}
		char[] password = System.getProperty("greenmail.tls.keystore.password").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("greenmail.tls.keystore.file"));
		keys.load(in, password);
		in.close();
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(factory.getKeyManagers(), null, null);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this);
			server.setExecutor(Executors.newCachedThreadPool());
		}
	}

	public ProviderStandIns start() {
		mail.start();
		http.start();
		https.start();
		return this;
	}

	public static void main(String[] args) throws Exception {
		new ProviderStandIns(args.length > 0 ? args[0] : "stubs/users.txt").start();
		System.out.println("Provider stand-ins running");
	}

	public void handle(HttpExchange exchange) {
		if (Boolean.getBoolean("standins.offline")) {
			exchange.close();
			return;
		}
		try {
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			Map<String, String> form = parse(body + "&" + (query == null ? "" : query));
			String[] fields = LOGINS.get(host + path);
			String page;
			if (host.equals("m.libero.it") && path.equals("/mail")) {
				page = inbox(sessions.get(cookie(exchange)));
			} else if (fields == null) {
				send(exchange, 404, "<html><body>Pagina non trovata</body></html>");
				return;
			} else if (!(exchange instanceof HttpsExchange)) {
				exchange.getResponseHeaders().add("Location", "https://" + host + path);
				send(exchange, 301, "<html><body>Usa https</body></html>");
				return;
			} else {
				String user = form.get(fields[0]);
				String password = form.get(fields[1]);
				GreenMailUser account = user == null ? null : mail.getUserManager().getUserByEmail(user);
				if (account == null || !account.getPassword().equals(password)) {
					page = "<html><body>\n<h2>Accesso negato</h2>\n</body></html>";
				} else {
					String session = UUID.randomUUID().toString().replace("-", "");
					sessions.put(session, user);
					exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/"
							+ (host.endsWith("libero.it") ? "; Domain=.libero.it" : ""));
					page = welcome(host, user, session);
				}
			}
			send(exchange, 200, page);
		} catch (Exception e) {
			try {
				send(exchange, 500, "<html><body>" + escape(String.valueOf(e)) + "</body></html>");
			} catch (Exception ignored) {
			}
		}
	}

	/** The page after a login: the lines that the app's parser looks for, by provider. */
	private String welcome(String host, String user, String session) throws Exception {
		StringBuilder page = new StringBuilder("<html><body>\n<h2>Posta di " + escape(user) + "</h2>\n");
		if (host.contains("alice.") || host.contains("virgilio."))
			page.append("<a href=\"/cp/ps/Mail/EmailList?sid=" + session + "&amp;t=" + System.currentTimeMillis()
					+ "\">Posta in arrivo</a>\n");
		if (host.contains("virgilio."))
			page.append("<p>Posta in arrivo >| Hai " + messages(user).size() + " messaggi</p>\n");
		if (host.contains("aruba."))
			page.append("<a href=\"wapmail?SID=" + session + "&amp;Act_Msgs=1\">Posta in arrivo</a>\n");
		return page.append("</body></html>").toString();
	}

	/** The logged-in user's messages, newest first, one line each. */
	private String inbox(String user) throws Exception {
		if (user == null)
			return "<html><body>\n<h2>Sessione scaduta</h2>\n</body></html>";
		StringBuilder page = new StringBuilder("<html><body>\n");
		List<StoredMessage> messages = messages(user);
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		for (int i = messages.size() - 1; i >= 0; i--) {
			StoredMessage message = messages.get(i);
			page.append("<span class=row_mail_from>Da: "
					+ escape(((InternetAddress) message.getMimeMessage().getFrom()[0]).toUnicodeString())
					+ "</span><span class=row_mail_subject>" + escape(message.getMimeMessage().getSubject())
					+ "</span><span class=row_mail_date>" + format.format(message.getReceivedDate()) + "</span>\n");
		}
		return page.append("</body></html>").toString();
	}

	private List<StoredMessage> messages(String user) throws Exception {
		GreenMailUser owner = mail.getUserManager().getUserByEmail(user);
		return mail.getUserManager().getImapHostManager().getInbox(owner).getMessages();
	}

	private static String cookie(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		if (header != null)
			for (String cookie : header.split(";\\s*"))
				if (cookie.startsWith("session="))
					return cookie.substring(8);
		return "";
	}

	private static Map<String, String> parse(String form) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return fields;
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String page) throws Exception {
		byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
