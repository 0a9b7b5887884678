/*
 * Backend stand-in: a small working replacement for the company's server, which is not part of this
 * repository. It serves the app's two paths over HTTPS on 127.0.0.1 (the app always uses https://):
 * POST /auth/mlogin (its form body only) and /mobile/api?m=<code>&sid=<session> (GET, or POST with a
 * form body), answering in the app's text protocol, "OK%%<payload>" or "ER%%<message>", and 401
 * for an unknown or closed session. Each area's endpoints live in a class of their own (AccountApi, ...) that
 * registers its codes here (see the constructor); all of them read and change one Store.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    /** One API call: its params (query and form body), and the account of its session. */
    public static class Request {
        public final Map<String, String> params;
        public final Store.Account user;

        Request(Map<String, String> params, Store.Account user) {
            this.params = params;
            this.user = user;
        }

        /** The param's value, or "" when it was not sent. */
        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public boolean has(String name) {
            return params.containsKey(name);
        }

        /** A whole-number param, or 0 when it is absent or not a number. */
        public int id(String name) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    public interface Handler {
        /** Returns the reply body, made with ok() or er(). */
        String handle(Request request) throws Exception;
    }

    /** Thrown by a handler for a session that must go back to the login screen. */
    public static class Unauthorized extends Exception {
    }

    public static String ok(Object payload) {
        return "OK%%" + payload;
    }

    public static String er(String message) {
        return "ER%%" + message;
    }

    public final Store store;
    private final Map<String, Handler> routes = new HashMap<>();
    private HttpsServer server;

    public BackendServer(Store store) {
        this.store = store;
        AccountApi.register(this);
        ChatApi.register(this);
        CustomerApi.register(this);
        CurrencyApi.register(this);
        ReportApi.register(this);
        ReminderApi.register(this);
    }

    public void route(String code, Handler handler) {
        routes.put(code, handler);
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one) and returns the port. */
    public int start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/auth/mlogin", exchange -> serve(exchange, null));
        server.createContext("/mobile/api", exchange -> serve(exchange, "api"));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(HttpExchange exchange, String kind) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> params = new HashMap<>();
            if (kind != null) {
                parse(exchange.getRequestURI().getRawQuery(), params);
            }
            try (InputStream in = exchange.getRequestBody()) {
                parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
            }
            synchronized (store) {
                if (kind == null) {
                    body = AccountApi.login(store, new Request(params, null));
                } else {
                    Store.Account user = store.sessionAccount(params.get("sid"));
                    Handler handler = routes.get(params.get("m"));
                    if (user == null) {
                        throw new Unauthorized();
                    }
                    body = handler == null ? er("Unknown request") : handler.handle(new Request(params, user));
                }
            }
        } catch (Unauthorized e) {
            status = 401;
            body = er("Session expired");
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = er(String.valueOf(e));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /**
     * The TLS context from the key store named by the system properties backend.tls.keystore and
     * backend.tls.password (made by the build with keytool). Built with the Conscrypt provider,
     * which Robolectric puts first, taken out for the moment: the JDK's TLS engine must initialise
     * its curves with the JDK's own EC provider, or every connection is reset.
     */
    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("backend.tls.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.tls.keystore"))) {
            keyStore.load(in, password);
        }
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) {
            Security.removeProvider(conscrypt.getName());
        }
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            context.createSSLEngine();
            return context;
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }
    }
}
