// Stand-in for the app's web service: a small HTTPS server (the JDK's HttpsServer) on
// 127.0.0.1:443 that answers the init call as InitTask and InitResponse expect, and a plain
// sign-in stand-in for WSCalls' login and Facebook connect (any non-empty name and password, or a
// Facebook id with an e-mail, starts a new session; empty ones are refused). Runs reach it
// through settings alone: a hosts file mapping the service's host names to 127.0.0.1
// (-Djdk.net.hosts.file) and a keystore whose certificate names those hosts, served through
// -Djavax.net.ssl.keyStore and trusted through -Djavax.net.ssl.trustStore (see README.md).
package com.sydazo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class ServiceStandIn {

    public static final String PRODUCTION_DOMAIN = "https://app.imagesvc.example";
    public static final String TESTBED_DOMAIN = "https://apptest.imagesvc.example";

    /** The device fields InitTask sends; init fails when one is missing or empty. */
    private static final String[] INIT_FIELDS = {"platform", "product", "version", "versiontype",
            "phoneid", "timezone", "sr", "lang", "model", "vendor", "resolution", "hwid", "appversion"};

    /** Each request's path and the form it carried, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final HttpsServer mServer;

    public ServiceStandIn() throws Exception {
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        mServer.createContext("/service/V2/init", exchange -> answer(exchange, init(form(exchange))));
        mServer.createContext("/service/V2/login", exchange -> {
            Map<String, String> form = form(exchange);
            signIn(exchange, !isEmpty(form.get("username")) && !isEmpty(form.get("password")));
        });
        mServer.createContext("/service/V2/facebookConnect", exchange -> {
            Map<String, String> form = form(exchange);
            signIn(exchange, !isEmpty(form.get("fbid")) && !isEmpty(form.get("email")));
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private Map<String, String> form(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        requests.add(exchange.getRequestURI().getPath() + " " + body + (cookie == null ? "" : " Cookie: " + cookie));
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static Map<String, String> init(Map<String, String> form) {
        for (String field : INIT_FIELDS) {
            if (isEmpty(form.get(field))) {
                return reply("status", "error", "reason", "missing " + field);
            }
        }
        return reply("status", "ok", "productiondomain", PRODUCTION_DOMAIN, "testbeddomain", TESTBED_DOMAIN);
    }

    /** Plain sign-in stand-in: a good sign-in starts a new session. */
    private static void signIn(HttpExchange exchange, boolean accepted) throws IOException {
        if (!accepted) {
            answer(exchange, reply("status", "error", "reason", "sign-in refused"));
            return;
        }
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/; Secure");
        answer(exchange, reply("status", "ok"));
    }

    private static Map<String, String> reply(String... keysAndValues) {
        Map<String, String> reply = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            reply.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return reply;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static void answer(HttpExchange exchange, Map<String, String> reply) throws IOException {
        byte[] bytes = new JSONObject(reply).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
