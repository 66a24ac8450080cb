package app.obsavio.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class WowEpisodeStream {

    private static final int MAX_RESPONSE_BYTES = 2500000;

    private static final String SOURCE = "https://wow-drama.com";

    private static final String PLAYER = "https://getplay-cdn.com";

    private static final String USER_AGENT =

        "Mozilla/5.0 (iPhone; CPU iPhone OS 18_0 like Mac OS X) "

            + "AppleWebKit/605.1.15 Mobile/15E148 Safari/604.1";

    private static final int REQUEST_TIMEOUT_MS = 10_000;

    private static final Pattern EMBED =

        Pattern.compile(

            "https://getplay-cdn\\.com/embed/([a-f0-9]{32})(?:[/?#\"'<\\s]|$)",

            Pattern.CASE_INSENSITIVE);

    private WowEpisodeStream() {

    }

    static Stream resolve(String episodeId) throws Exception {

        if (episodeId == null || !episodeId.matches("\\d{1,12}")) {

            throw new IOException("Invalid episode");

        }

        String episode =

            SOURCE + "/?p=" + episodeId;

        Response page =

            request(episode, null, null);

        String body;

        String nonce =

            scriptValue(page.body, "miruNonce");

        if (nonce.isEmpty()) {

            String security =

                scriptValue(page.body, "miru_security");

            if (security.isEmpty()) {

                throw new IOException("Player unavailable");

            }

            body =

                "action=miru_custom_player&post_id="

                    + episodeId

                    + "&security="

                    + URLEncoder.encode(

                        security,

                        "UTF-8");

        } else {

            body =

                "action=miru_get_api_player_url&ep_id="

                    + episodeId

                    + "&server_idx=0&nonce="

                    + URLEncoder.encode(

                        nonce,

                        "UTF-8");

        }

        Map<String,String> playerHeaders =

            new HashMap<>();

        playerHeaders.put(

            "Content-Type",

            "application/x-www-form-urlencoded; charset=UTF-8");

        playerHeaders.put(

            "Origin",

            SOURCE);

        playerHeaders.put(

            "Referer",

            episode);

        playerHeaders.put(

            "X-Requested-With",

            "XMLHttpRequest");

        if (!page.cookies.isEmpty()) {

            playerHeaders.put(

                "Cookie",

                page.cookies);

        }

        Response player =

            request(

                SOURCE + "/wp-admin/admin-ajax.php",

                body,

                playerHeaders);

        String embed =

            playerUrl(player.body);

        Matcher match =

            EMBED.matcher(embed);

        if (!match.find()) {

            throw new IOException(

                "Player identity unavailable");

        }

        String md5 =

            match.group(1);

        Map<String,String> mediaHeaders =

            new HashMap<>();

        mediaHeaders.put(

            "Origin",

            PLAYER);

        mediaHeaders.put(

            "Referer",

            PLAYER + "/embed/" + md5);

        mediaHeaders.put(

            "User-Agent",

            USER_AGENT);

        Map<String,String> headers =

            new HashMap<>(mediaHeaders);

        headers.put(

            "Content-Type",

            "application/json");

        String parent =

            new URL(SOURCE).getHost();

        Response tokenResponse =

            request(

                PLAYER + "/api/tokenplay",

                new JSONObject()

                    .put("md5", md5)

                    .put("parent", parent)

                    .toString(),

                headers);

        JSONObject payload =

            new JSONObject(tokenResponse.body);

        String token =

            payload.optString("token");

        long expires =

            payload.optLong("expires");

        if (!token.matches(

                "[a-fA-F0-9]{64}")

            || expires <= System.currentTimeMillis() / 1000L) {

            throw new IOException(

                "Invalid playback response");

        }

        String query =

            "token="

                + token

                + "&expires="

                + expires

                + "&parent="

                + parent;

        String streamId =

            md5;

        if (payload.has("stream_id")

            || payload.has("session_id")) {

            streamId =

                payload.optString(

                    "stream_id");

            String session =

                payload.optString(

                    "session_id");

            if (!streamId.matches(

                    "[a-fA-F0-9]{64}")

                || !session.matches(

                    "[a-fA-F0-9]{8}")) {

                throw new IOException(

                    "Invalid stream identity");

            }

            query +=

                "&sid=" + session;

        }

        return new Stream(

            PLAYER

                + "/api/stream/"

                + streamId

                + "/index.m3u8?"

                + query,

            mediaHeaders);

    }

    private static String playerUrl(String value) {

        try {

            JSONObject payload =

                new JSONObject(value);

            Object data =

                payload.opt("data");

            if (data instanceof String) {

                return (String) data;

            }

            JSONObject object =

                data instanceof JSONObject

                    ? (JSONObject) data

                    : payload;

            return object.optString(

                "url",

                object.optString(

                    "player_url"));

        } catch (JSONException ignored) {

            return value;

        }

    }

    private static String scriptValue(

            String html,

            String key) {

        Pattern pattern =

            Pattern.compile(

                "(?:\\b"

                    + key

                    + "\\s*=|[\"']"

                    + key

                    + "[\"']\\s*:)\\s*[\"']([^\"']+)[\"']",

                Pattern.CASE_INSENSITIVE);

        Matcher match =

            pattern.matcher(html);

        return match.find()

            ? match.group(1)

            : "";

    }

    // Fetches over HTTPS from the allowed hosts only, following at most three same-host redirects.
    private static Response request(

            String address,

            String body,

            Map<String,String> headers)

        throws Exception {

        long deadline =

            System.nanoTime()

                + TimeUnit.SECONDS.toNanos(15);

        URL url =

            new URL(address);

        String cookies =

            "";

        for (int redirect = 0;

             redirect <= 3;

             redirect++) {

            validateNetwork(url);

            if (Thread.currentThread().isInterrupted()

                || System.nanoTime() > deadline) {

                throw new IOException("Request expired");

            }

            HttpURLConnection connection =

                (HttpURLConnection) url.openConnection();

            try {

                connection.setInstanceFollowRedirects(false);

                connection.setConnectTimeout(REQUEST_TIMEOUT_MS);

                connection.setReadTimeout(REQUEST_TIMEOUT_MS);

                connection.setUseCaches(false);

                connection.setRequestProperty(

                    "User-Agent",

                    USER_AGENT);

                connection.setRequestProperty(

                    "Accept",

                    "*/*");

                if (headers != null) {

                    headers.forEach(

                        connection::setRequestProperty);

                }

                if (body != null) {

                    connection.setRequestMethod("POST");

                    connection.setDoOutput(true);

                    byte[] data =

                        body.getBytes(

                            StandardCharsets.UTF_8);

                    connection.setFixedLengthStreamingMode(

                        data.length);

                    try (OutputStream stream =

                            connection.getOutputStream()) {

                        stream.write(data);

                    }

                }

                int status =

                    connection.getResponseCode();

                List<String> returnedCookies =

                    new ArrayList<>();

                connection.getHeaderFields()

                    .forEach((name, values) -> {

                        if ("set-cookie".equalsIgnoreCase(name)) {

                            for (String value : values) {

                                returnedCookies.add(

                                    value.split(

                                        ";",

                                        2)[0]);

                            }

                        }

                    });

                if (!returnedCookies.isEmpty()) {

                    cookies =

                        String.join(

                            "; ",

                            returnedCookies);

                }

                if (status >= 300

                    && status < 400) {

                    String location =

                        connection.getHeaderField(

                            "Location");

                    if (location == null) {

                        throw new IOException(

                            "Invalid redirect");

                    }

                    url =

                        new URL(

                            url,

                            location);

                    if (!url.getHost()

                        .equals(

                            new URL(

                                address)

                                .getHost())) {

                        throw new IOException(

                            "Invalid redirect host");

                    }

                    if (status == 303) {

                        body =

                            null;

                    }

                    continue;

                }

                if (status < 200 || status >= 300) {

                    throw new IOException(

                        "Source HTTP "

                            + status);

                }

                InputStream stream =

                    connection.getInputStream();

                try {

                    ByteArrayOutputStream output =

                        new ByteArrayOutputStream();

                    byte[] buffer =

                        new byte[8192];

                    int count;

                    while ((count =

                            stream.read(buffer))

                        != -1) {

                        if (Thread.currentThread().isInterrupted()

                            || System.nanoTime()

                                > deadline) {

                            throw new IOException(

                                "Request expired");

                        }

                        if (output.size()

                            + count

                            > MAX_RESPONSE_BYTES) {

                            throw new IOException(

                                "Response is too large");

                        }

                        output.write(

                            buffer,

                            0,

                            count);

                    }

                    return new Response(

                        new String(

                            output.toByteArray(),

                            StandardCharsets.UTF_8),

                        cookies);

                } finally {

                    stream.close();

                }

            } finally {

                connection.disconnect();

            }

        }

        throw new IOException("Too many redirects");

    }

    private static void validateNetwork(URL url)

        throws IOException {

        if (!"https".equals(url.getProtocol())

            || url.getPort() != -1

            || url.getUserInfo() != null

            || url.getRef() != null

            || (!SOURCE.equals(

                    "https://" + url.getHost())

                && !PLAYER.equals(

                    "https://" + url.getHost()))) {

            throw new IOException("Invalid playback host");

        }

    }

    private static final class Response {

        final String body;

        final String cookies;

        Response(String body, String cookies) {

            this.body = body;

            this.cookies = cookies;

        }

    }

    static final class Stream {

        final String url;

        final Map<String,String> headers;

        Stream(

                String url,

                Map<String,String> headers) {

            this.url = url;

            this.headers = headers;

        }

    }

}
