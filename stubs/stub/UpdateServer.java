package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the update server (not the real one): serves one release, given as JSON
 * {version, title, message, config: {name, word, message, ovpnFile, passEn, pass-file, files, sim}},
 * at http://127.0.0.1:PORT/Connect-File/file.php, its answers encrypted as CryptoUtil expects.
 */
public class UpdateServer {
    public JSONObject release;
    public String password = "password";
    public Map<String, String> lastForm;
    public HttpServer server;

    public UpdateServer(String releaseFile) throws IOException, JSONException {
        release = new JSONObject(new String(Files.readAllBytes(Paths.get(releaseFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Connect-File/file.php", this::handle);
        server.start();
    }

    /** The base that AppUpdater.updateUrl takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Connect-File/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String answer;
        try {
            if (!parse(query).containsKey("OVPN")) {
                JSONObject info = new JSONObject();
                info.put("version", release.getInt("version"));
                info.put("title", release.getString("title"));
                info.put("message", release.getString("message"));
                answer = encrypt(info.toString());
            } else {
                Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                for (String key : new String[]{"versionCode", "versionFile", "packageName", "CheckSign"}) {
                    if (!form.containsKey(key)) {
                        send(exchange, 400, "missing " + key);
                        return;
                    }
                }
                lastForm = form;
                answer = new JSONObject().put("text", encrypt(release.getJSONObject("config").toString())).toString();
            }
        } catch (JSONException | GeneralSecurityException e) {
            send(exchange, 500, e.toString());
            return;
        }
        send(exchange, 200, answer);
    }

    private String encrypt(String text) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) for (String pair : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            map.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
