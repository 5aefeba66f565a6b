package webserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.*;
import java.util.zip.CRC32;

/**
 * Stand-in for the launcher's web server, run from the project's root. Arguments: the port, then
 * "migrate" to make launchers migrate.
 */
public class LauncherServer {
    static final Path CLIENTS = Paths.get("stubs/client");
    // Each login's current tokens: a new sign-in replaces the older ones.
    static final Map<String, String> refreshTokens = new ConcurrentHashMap<>(), accessTokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        Properties accounts = new Properties();
        accounts.load(Files.newBufferedReader(Paths.get("stubs/server/accounts.properties")));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/auth", exchange -> {
            Map<String, String> form = form(exchange);
            String login = form.getOrDefault("login", "");
            answer(exchange, result(!login.isEmpty() && accounts.getProperty(login, "").equals(form.get("password")) ? login : null));
        });
        server.createContext("/refresh", exchange -> answer(exchange, result(refreshTokens.get(form(exchange).getOrDefault("RefreshToken", "")))));
        server.createContext("/migrate", exchange -> answer(exchange, ("{\"result\": " + Arrays.asList(args).contains("migrate") + "}").getBytes()));
        server.createContext("/profile", exchange -> {
            Map<String, String> form = form(exchange);
            answer(exchange, accessTokens.containsKey(form.getOrDefault("accessToken", "")) ? profile(form.get("name")) : null);
        });
        server.createContext("/updates/", exchange -> answer(exchange, Files.readAllBytes(CLIENTS.resolve(exchange.getRequestURI().getPath().substring(9)))));
        server.start();
    }

    // A signed-in login gets new tokens; null is a refusal.
    static synchronized byte[] result(String login) {
        if (login == null) {
            return "{\"result\": false}".getBytes();
        }
        refreshTokens.values().remove(login);
        accessTokens.values().remove(login);
        String refreshToken = UUID.randomUUID().toString(), accessToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, login);
        accessTokens.put(accessToken, login);
        return new Gson().toJson(Map.of("result", true, "RefreshToken", refreshToken, "JWT", UUID.randomUUID().toString(), "AccessToken", accessToken,
                "Nickname", login, "Uuid", UUID.nameUUIDFromBytes(login.getBytes()).toString())).getBytes();
    }

    // The client's settings from <name>.json, with each file of the folder <name>: path, size and CRC-32.
    static byte[] profile(String name) throws IOException {
        Map<String, Object> profile = new Gson().fromJson(Files.readString(CLIENTS.resolve(name + ".json")), Map.class);
        Map<String, Object> remoteFiles = new HashMap<>();
        try (Stream<Path> files = Files.walk(CLIENTS.resolve(name))) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String path = CLIENTS.resolve(name).relativize(file).toString().replace('\\', '/');
                CRC32 digest = new CRC32();
                digest.update(Files.readAllBytes(file));
                remoteFiles.put(path, Map.of("path", path, "size", Files.size(file), "digest", String.valueOf(digest.getValue())));
            }
        }
        profile.put("name", name);
        profile.put("remoteFiles", remoteFiles);
        return new Gson().toJson(profile).getBytes();
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        return Arrays.stream(new String(exchange.getRequestBody().readAllBytes()).split("&"))
                .map(field -> URLDecoder.decode(field, StandardCharsets.UTF_8).split("=", 2)).filter(pair -> pair.length == 2)
                .collect(Collectors.toMap(pair -> pair[0], pair -> pair[1], (first, second) -> second));
    }

    // No answer is a refusal: 403.
    static void answer(HttpExchange exchange, byte[] answer) throws IOException {
        exchange.sendResponseHeaders(answer != null ? 200 : 403, answer != null && answer.length > 0 ? answer.length : -1);
        exchange.getResponseBody().write(answer != null ? answer : new byte[0]);
        exchange.close();
    }
}
