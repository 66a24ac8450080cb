/*
 * Turns a validated episode route into a playable HLS address. It POSTs the form from
 * SerieDayRepository.playbackForm to the site's player endpoint, with the series page as Referer,
 * and reads a size-capped HTML reply. It then takes the iframe's src, checks that it points at the
 * player host, and builds an m3u8 URL from its id and backup flag. allowedMedia is a separate gate
 * that accepts only media addresses on the player host or the listed CDN hosts.
 */
package app.obsavio.tv;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;

final class SerieDayEpisodeStream {
    private static final String HOST = "main.24playerhd.com";
    private static final Pattern CDN = Pattern.compile("(?:www\\.)?(?:(?:orbitalkthai|besthubpot|getwaythai|novatrixthai|logthaikey|vectranthai|prospectthai|waterthaipump|thairedone|urbanexthai|zenithalthai|superpumpthai|thaipreset|allurathai|connectopiamthai|itaeclass7won|pixelarthai|prothaifix)\\.com|(?:main|blue|life|game|node|flow|core|hubx|root|play|wave|peak|work|zone)26092026\\.online)");

    private SerieDayEpisodeStream() {}

    static Stream resolve(String apiUrl, String referer) throws Exception {
        if (!SerieDayRepository.detailUrl(referer)) throw new IOException("Invalid series page");
        String payload = SerieDayRepository.playbackForm(apiUrl);
        var connection = (HttpURLConnection) new URL(SerieDayRepository.ORIGIN + "/api/get.php").openConnection();
        try {
            connection.setConnectTimeout(9000);
            connection.setReadTimeout(10000);
            // Redirects are not followed, so any 3xx reply fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("User-Agent", MainActivity.UA);
            connection.setRequestProperty("Referer", referer);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            var bytes = payload.getBytes(StandardCharsets.UTF_8);
            // The declared length must equal the UTF-8 byte count, not the string length.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (var out = connection.getOutputStream()) { out.write(bytes); }
            if (connection.getResponseCode() != 200) throw new IOException("Episode player unavailable");
            String html;
            try (var input = connection.getInputStream(); var output = new ByteArrayOutputStream()) {
                var buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // The size is checked before each write, so the buffer never holds more than
                    // 131072 bytes.
                    if (output.size() + read > 131072) throw new IOException("Invalid player response size");
                    output.write(buffer, 0, read);
                }
                // Turns JSON-escaped slashes into real ones so the iframe src parses as a URL.
                html = new String(output.toByteArray(), StandardCharsets.UTF_8).replace("\\/", "/");
            }
            // If no iframe has a src, attr returns an empty string, which has no scheme and fails
            // validHttps below. A malformed src makes URI.create throw out of resolve.
            String src = Jsoup.parse(html).select("iframe[src]").attr("src");
            var player = URI.create(src);
            // The path must be /index.php or /index followed by letters, digits, '_' or '-' and
            // then .php.
            if (!validHttps(player) || !HOST.equals(player.getHost()) || !player.getPath().matches("/index[a-zA-Z0-9_-]*\\.php")) {
                throw new IOException("Unexpected player address");
            }
            Uri playerUri = Uri.parse(src);
            String id = playerUri.getQueryParameter("id");
            if (id == null || !id.matches("(?i)[0-9a-f]{8,96}")) throw new IOException("Missing media ID");
            String playlist = "1".equals(playerUri.getQueryParameter("backup")) ? "newplaylist_g" : "newplaylist";
            return new Stream("https://" + HOST + "/" + playlist + "/" + id + "/" + id + ".m3u8", src);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Accepts HOST media only under /newplaylist/, /newplaylist_g/ or /m3u8/ ending in .m3u8, and
     * CDN hosts only under /file/. Unparseable input yields false rather than an exception.
     */
    static boolean allowedMedia(String source) {
        try {
            var uri = URI.create(source);
            if (!validHttps(uri)) return false;
            String host = uri.getHost(), path = uri.getPath();
            if (HOST.equals(host) && path.matches("/(?:newplaylist(?:_g)?|m3u8)/[^?#]+\\.m3u8")) return true;
            return CDN.matcher(host).matches() && path.startsWith("/file/");
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Any explicit port is rejected, even :443, along with userinfo and fragments.
     */
    private static boolean validHttps(URI uri) {
        return "https".equals(uri.getScheme()) && uri.getHost() != null
                && uri.getUserInfo() == null && uri.getPort() == -1
                && uri.getFragment() == null;
    }

    /**
     * The Referer sent with the media is the player page src, not the series page.
     */
    static final class Stream {
        final Uri url; final Map<String, String> headers;
        Stream(String media, String referer) {
            url = Uri.parse(media);
            headers = Collections.singletonMap("Referer", referer);
        }
    }
}
