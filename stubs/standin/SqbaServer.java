/*
 * Stand-in for the sqba server (it can't be had here): a plain HTTP server on loopback, at the URL
 * that the app's sqba_server_url resource names. It answers the app's multipart requests in the
 * server's JSON envelope, keeps the registrations and privacy agreements it receives, and serves a
 * files bundle zipped from a folder it is given, with a version and hash derived from the content.
 * Its billing check answers unpaid (verify false) unless a test's own call sets it otherwise.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SqbaServer {
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final String BUNDLE_PATH = "/files/bundle.zip";

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final String url;
    private final Path bundleFolder;
    private volatile byte[] bundle;
    private volatile String filesVersion;
    private final List<Map<String, byte[]>> registrations = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> agreements = new CopyOnWriteArrayList<>();
    private volatile int bundleDownloads;
    private volatile boolean bundleDamaged;
    private volatile boolean useLocalFiles;
    private volatile boolean billingVerified;
    private volatile int errorCode;

    public SqbaServer(String url, File bundleFolder) throws IOException {
        URI uri = URI.create(url);
        this.url = url;
        this.bundleFolder = bundleFolder.toPath();
        setFolderEntries(true);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/api/appcheck", api(fields -> {
            registrations.add(fields);
            return Collections.singletonMap("active", 1);
        }));
        server.createContext("/api/version/check", api(fields -> versionCheck(text(fields, "app_id"))));
        server.createContext("/api/privacy/agreement", api(fields -> {
            Map<String, String> agreement = new LinkedHashMap<>();
            fields.forEach((name, value) -> agreement.put(name, new String(value, StandardCharsets.UTF_8)));
            agreements.add(agreement);
            return Collections.singletonMap("status", 1);
        }));
        server.createContext("/api/billing/android", api(fields -> Collections.singletonMap("verify", billingVerified)));
        server.createContext(BUNDLE_PATH, exchange -> {
            bundleDownloads++;
            byte[] body = bundle.clone();
            if (bundleDamaged) body[body.length / 2] ^= 0x5a;
            send(exchange, "application/zip", body);
        });
    }

    public SqbaServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The registrations received, each as its multipart fields (the icon as its bytes). */
    public List<Map<String, byte[]>> getRegistrations() {
        return registrations;
    }

    public List<Map<String, String>> getAgreements() {
        return agreements;
    }

    public String getFilesVersion() {
        return filesVersion;
    }

    public int getBundleDownloads() {
        return bundleDownloads;
    }

    /** Zips the bundle with or without entries for its folders, as zip writers differ on them. */
    public void setFolderEntries(boolean folderEntries) throws IOException {
        bundle = zip(bundleFolder, folderEntries);
        filesVersion = md5(bundle).substring(0, 8);
    }

    /** Serves the bundle with one byte changed, under the hash of the good one. */
    public void setBundleDamaged(boolean damaged) {
        bundleDamaged = damaged;
    }

    /** Tells the app to use the files in its assets. */
    public void setUseLocalFiles(boolean useLocalFiles) {
        this.useLocalFiles = useLocalFiles;
    }

    /** The purchase check answers paid: a test's call only. */
    public void setBillingVerified(boolean verified) {
        billingVerified = verified;
    }

    /** Every API answer carries this error_code (0: none). */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    private Map<String, Object> versionCheck(String appId) {
        Map<String, Object> files = new LinkedHashMap<>();
        files.put("version", filesVersion);
        files.put("player_group", 0);
        // The app checks the bundle against this hash, keyed with its app id.
        files.put("hash", filesVersion + "-" + md5((filesVersion + appId + md5(bundle)).getBytes(StandardCharsets.UTF_8)));
        files.put("zip", url + BUNDLE_PATH);
        Map<String, Object> main = new LinkedHashMap<>();
        main.put("files", files);
        main.put("need_forced_update", 0);
        main.put("show_rating", 1);
        main.put("time_rating_reset", 1767225600L);
        main.put("is_prod", 0);
        main.put("use_local_files", useLocalFiles ? 1 : 0);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("q", main);
        response.put("b", Collections.singletonMap("banners", Collections.emptyList()));
        response.put("unixtime", System.currentTimeMillis() / 1000);
        return response;
    }

    private interface Api {
        Object answer(Map<String, byte[]> fields);
    }

    private HttpHandler api(Api api) {
        return exchange -> {
            Map<String, Object> envelope = new LinkedHashMap<>();
            Object data = api.answer(readMultipart(exchange));
            envelope.put("error_code", errorCode);
            if (errorCode != 0) {
                envelope.put("error_message", "error " + errorCode);
            } else {
                envelope.put("response", data);
            }
            send(exchange, "application/json", mapper.writeValueAsBytes(envelope));
        };
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The fields of a multipart/form-data body by name; bytes are kept as sent. */
    private static Map<String, byte[]> readMultipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> fields = new LinkedHashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) continue;
            String content = part.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            fields.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return fields;
    }

    private static String text(Map<String, byte[]> fields, String name) {
        byte[] value = fields.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    /** Zips the folder with fixed entry times, so the same content gives the same bytes. */
    private static byte[] zip(Path folder, boolean folderEntries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(folder)) {
            paths = walk.filter(path -> !path.equals(folder) && (folderEntries || !Files.isDirectory(path))).sorted().collect(Collectors.toCollection(ArrayList::new));
        }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path path : paths) {
                String name = folder.relativize(path).toString().replace(File.separatorChar, '/');
                ZipEntry entry = new ZipEntry(Files.isDirectory(path) ? name + "/" : name);
                entry.setTime(0);
                zip.putNextEntry(entry);
                if (!entry.isDirectory()) zip.write(Files.readAllBytes(path));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
