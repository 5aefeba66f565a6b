/*
 * Sends requests to the launcher's server and turns the JSON answers into objects. route builds a
 * Request, and the caller chains its settings onto it. send then starts the HTTP call without
 * blocking, and execute waits for the answer and parses it with the shared Gson. Calling execute
 * before send has no answer to wait on. One HttpClient and one answer cache serve every request.
 */
package game.launcher;

import fgm.launcher.Json;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The launcher's web server, at the address of the system property launcher.api.
 */
public class ApiHolder {
    /**
     * The single instance, reached through getApi.
     */
    private static final ApiHolder API = new ApiHolder();

    private final HttpClient client = HttpClient.newHttpClient();
    // Answers of cached requests, by URL and body.
    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public String getBaseUrl() {
        // Read on every call, so changing the property redirects later requests. The value should
        // end in a slash, because route names are appended directly.
        return System.getProperty("launcher.api", "http://localhost:8080/");
    }

    public Request route(String name) {
        return new Request(getBaseUrl() + name);
    }

    public class Request {
        private final String url;
        private Type responseType;
        /**
         * Empty by default, which sends a GET to the bare URL.
         */
        private String body = "";
        /**
         * Caching is on unless turned off, and only 2xx answers are stored.
         */
        private boolean cached = true;
        private boolean post;
        private CompletableFuture<String> answer;

        private Request(String url) { this.url = url; }

        public Request responseType(Type responseType) { this.responseType = responseType; return this; }
        public Request body(String body) { this.body = body; return this; }
        public Request setCached(boolean cached) { this.cached = cached; return this; }
        // POST sends the body as a form, GET as the query.
        public Request setPost(boolean post) { this.post = post; return this; }

        public Request send() {
            String key = url + "?" + body;
            // Entries are only ever added, so an answer stored once is reused until the process
            // ends.
            if (cached && cache.containsKey(key)) {
                answer = CompletableFuture.completedFuture(cache.get(key));
                return this;
            }
            // A GET with a body uses the key as its URL, so the body becomes the query string. A
            // POST, or an empty body, uses the bare URL.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(post || body.isEmpty() ? url : key));
            if (post) {
                request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body));
            }
            // The call runs on the HttpClient's threads; execute later joins it.
            answer = client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
                // Integer division keeps the hundreds digit, so 200 to 299 pass, while 404 or 500
                // throw. join later hands this to the caller wrapped in a CompletionException.
                if (response.statusCode() / 100 != 2) {
                    throw new IllegalStateException(url + " answered " + response.statusCode());
                }
                // Two uncached lookups of the same key may both reach the server; the later answer
                // overwrites the earlier one.
                if (cached) {
                    cache.put(key, response.body());
                }
                return response.body();
            });
            return this;
        }

        public Object execute() {
            // join rethrows a failed request as a CompletionException, as the tests expect for an
            // unknown route.
            return Json.gson.fromJson(answer.join(), responseType);
        }
    }

    public static ApiHolder getApi() {
        return API;
    }

    /** A URL-encoded form body. */
    @SafeVarargs
    public static String encodeForm(Pair<String, String>... fields) {
        // Each key and value is URL-encoded as UTF-8, so a space becomes + and & becomes %26. The
        // pairs are then joined with &.
        return Arrays.stream(fields)
                .map(field -> URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }
}
