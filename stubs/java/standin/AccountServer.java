/*
 * Answers HTTP on loopback from in-memory accounts, tokens, password-reset requests and uploaded
 * diet bodies. The request handler and the public accessors share one lock, so a request and a
 * check never interleave. Sign-up, login and password reset need no token; every other route needs
 * a Bearer token issued by POST /oauth/token.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the two services the app talks to over HTTP: the Auth0 sign-in service (sign up,
 * log in, password reset, user metadata) and the LYS backend (delete account, diet codes, light
 * diet upload). It keeps accounts, tokens, the diet codes it was given and what was uploaded in
 * memory, and listens on loopback only.
 *
 * Start: {@code java standin.AccountServer PORT [DIET_CODE ...]}
 */
public class AccountServer {

    private static class Account {
        final String email;
        final String password;
        final String name;
        JsonObject metadata;

        Account(String email, String password, String name) {
            this.email = email;
            this.password = password;
            this.name = name;
        }
    }

    private final HttpServer server;
    private final Set<String> dietCodes;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<String> passwordResets = new ArrayList<>();
    private final List<String> diets = new ArrayList<>();

    /**
     * @param port      loopback port, 0 for any free one
     * @param dietCodes the only diet codes that redeem
     */
    public AccountServer(int port, String... dietCodes) throws IOException {
        this.dietCodes = new HashSet<>(Arrays.asList(dietCodes));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        AccountServer accountServer = new AccountServer(Integer.parseInt(args[0]),
                Arrays.copyOfRange(args, 1, args.length));
        accountServer.start();
        System.out.println("Account server on http://127.0.0.1:" + accountServer.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Creates an account as the sign-up call does.
     */
    public synchronized void addAccount(String email, String password, String name) {
        accounts.put(email.toLowerCase(), new Account(email, password, name));
    }

    public synchronized boolean hasAccount(String email) {
        return accounts.containsKey(email.toLowerCase());
    }

    /**
     * @return the emails that asked for a password reset, in order
     */
    public synchronized List<String> getPasswordResets() {
        return new ArrayList<>(passwordResets);
    }

    /**
     * @return the metadata last stored for the account, or null
     */
    public synchronized JsonObject getMetadata(String email) {
        Account account = accounts.get(email.toLowerCase());
        return account == null ? null : account.metadata;
    }

    /**
     * @return the bodies of the diet uploads, in order
     */
    public synchronized List<String> getSubmittedDiets() {
        return new ArrayList<>(diets);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String text = read(exchange.getRequestBody());
        JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        Account user = accounts.get(tokens.get(bearerToken(exchange)));

        if (route.equals("POST /signup")) {
            String email = string(body, "email");
            String password = string(body, "password");
            if (email.isEmpty() || password.isEmpty() || accounts.containsKey(email.toLowerCase())) {
                reply(exchange, 400, null);
                return;
            }
            addAccount(email, password, string(body, "name"));
            reply(exchange, 200, new JsonObject());
        } else if (route.equals("POST /oauth/token")) {
            Account account = accounts.get(string(body, "email").toLowerCase());
            if (account == null || !account.password.equals(string(body, "password"))) {
                reply(exchange, 401, null);
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, account.email.toLowerCase());
            JsonObject result = new JsonObject();
            // Tokens issued here never expire, and the reply carries name and email. Auth0's token
            // endpoint instead answers with token_type and expires_in, and it has no name or email
            // fields.
            result.addProperty("access_token", token);
            result.addProperty("name", account.name);
            result.addProperty("email", account.email);
            reply(exchange, 200, result);
        } else if (route.equals("POST /password-reset")) {
            String email = string(body, "email");
            if (!accounts.containsKey(email.toLowerCase())) {
                reply(exchange, 404, null);
                return;
            }
            passwordResets.add(email);
            reply(exchange, 200, new JsonObject());
        } else if (user == null) {
            reply(exchange, 401, null);
        } else if (route.equals("POST /user/metadata")) {
            user.metadata = body;
            reply(exchange, 200, new JsonObject());
        } else if (route.equals("DELETE /user")) {
            accounts.remove(user.email.toLowerCase());
            tokens.values().removeIf(email -> email.equals(user.email.toLowerCase()));
            reply(exchange, 200, new JsonObject());
        } else if (route.equals("POST /diet-codes")) {
            String code = string(body, "code");
            if (!dietCodes.contains(code)) {
                reply(exchange, 404, null);
                return;
            }
            JsonObject key = new JsonObject();
            key.addProperty("deviceId", code);
            key.addProperty("sasToken", UUID.randomUUID().toString());
            reply(exchange, 200, key);
        } else if (route.startsWith("POST /diets/")) {
            String code = URLDecoder.decode(route.substring("POST /diets/".length()), "UTF-8");
            if (!dietCodes.contains(code)) {
                reply(exchange, 403, null);
                return;
            }
            diets.add(text);
            reply(exchange, 200, new JsonObject());
        } else {
            reply(exchange, 404, null);
        }
    }

    private static String bearerToken(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private static String string(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
