/*
 * Stand-in for the servers Micro calls (api.busapp.example, micro-server.example,
 * destinations.example, motd-host.example): one HTTPS server on this machine that computes every
 * answer from micro-data.txt and the request. The host names point here through a hosts file
 * (-Djdk.net.hosts.file) and a keystore whose certificate names them all.
 * Alone: java stubs/server/cl/pelbeto/micro/server/MicroServer.java KEYSTORE PASSWORD [PORT [DATA]]
 */
package cl.pelbeto.micro.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MicroServer {
    static final String BASE = "https://micro-server.example";
    static final String[] DENSITIES = {"low", "medium", "high", "xhigh", "xxhigh", "xxxhigh"};
    // the overlay data's extent: longitude min, max, latitude min, max
    static final double[] EXTENT = {-70.993652, -70.41275, -33.6695, -33.246727};
    static final double METRES_A_MINUTE = 300;

    final Map<String, String[]> stops = new LinkedHashMap<>();      // code -> name, lat, lon
    final Map<String, Map<String, List<String>>> services = new LinkedHashMap<>(); // code -> dir -> stops
    final List<String[]> buses = new ArrayList<>();                 // plate, service, dir, lat, lon
    final Map<String, Integer> reports = new HashMap<>();
    final Set<String> reporters = new HashSet<>();
    String[] motd = {"0", ""};
    final byte[] bin, markerImage;

    MicroServer(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (line.startsWith("#") || f.length < 2) continue;
            switch (f[0]) {
                case "stop": stops.put(f[1], new String[]{f[2], f[3], f[4]}); break;
                case "service":
                    Map<String, List<String>> dirs = new HashMap<>();
                    dirs.put("i", Arrays.asList(f[2].split(",")));
                    dirs.put("r", Arrays.asList(f[3].split(",")));
                    services.put(f[1], dirs);
                    break;
                case "bus": buses.add(Arrays.copyOfRange(f, 1, 6)); break;
                case "motd": motd = new String[]{f[1], f[2]}; break;
            }
        }
        bin = overlayData();
        markerImage = png(24, 24, new Color(0x2E7D32));
    }

    public static HttpsServer start(String keystore, String password, int port, String dataFile) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        MicroServer micro = new MicroServer(dataFile);
        server.createContext("/", micro::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        start(args[0], args[1], port, args.length > 3 ? args[3] : "stubs/server/micro-data.txt");
        System.out.println("Micro servers' stand-in listening on 127.0.0.1:" + port);
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json";
        Matcher image = Pattern.compile("/(overlays|banner)/(\\w+)\\.png").matcher(path);
        if (path.equals("/micro_ws_latest.php")) body = utf8(arrivals(q));
        else if (path.equals("/micro_report_out_of_service.php")) body = utf8(report(q.get("plate"), q.get("ins")));
        else if (path.equals("/micro_get_route.php")) body = utf8(route(q.get("service"), q.get("dir")));
        else if (path.equals("/micro_get_destination.php")) body = utf8(destination(q.get("service")));
        else if (path.equals("/overlays/overlays.json")) body = utf8(overlayIndex());
        else if (path.equals("/overlays/busstops.bin")) body = bin;
        else if (path.equals("/overlays/balloon.php")) body = utf8(balloon(q.get("class"), q.get("id")));
        else if (path.equals("/motd/motd.json")) body = utf8("{\"prob\": " + motd[0] + ", \"msg\": " + str(motd[1]) + "}");
        else if (image.matches()) {
            type = "image/png";
            // a banner is at least twice as wide as high; the IQ one and the Pelbeto one differ
            body = image.group(1).equals("overlays") ? markerImage
                    : image.group(2).equals("IQ") ? png(320, 100, new Color(0xEF6C00)) : png(320, 50, new Color(0x1565C0));
        } else if (path.startsWith("/ads/")) {
            type = "text/html";
            body = utf8("<html><body>Micro " + path.substring(5) + "</body></html>");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Next buses of each service (or of the one asked for) at a stop, nearest first. */
    String arrivals(Map<String, String> q) {
        // stop codes are known in capitals, and answered so
        String code = q.getOrDefault("busStop", "").toUpperCase(), service = q.getOrDefault("service", "");
        String source = q.getOrDefault("bannerSource", "PELBETO"), ins = q.getOrDefault("ins", "");
        String[] stop = stops.get(code);
        StringBuilder sb = new StringBuilder("{\"queryType\": ").append(str(service.isEmpty() ? "busStop" : "single"));
        sb.append(", \"busStop\": {\"code\": ").append(str(code)).append(", \"name\": ").append(str(stop == null ? "null" : stop[0]))
                .append(", \"latitude\": ").append(stop == null ? "0" : stop[1])
                .append(", \"longitude\": ").append(stop == null ? "0" : stop[2]).append("}");
        sb.append(", \"externalAds\": ").append(source.equals("PELBETO"));
        sb.append(", \"bannerUrl\": ").append(str(BASE + "/banner/" + source + ".png"));
        sb.append(", \"bannerLink\": ").append(str(BASE + "/ads/" + source)).append(", \"service\": [");
        if (stop == null) {
            return sb.append("{\"code\": ").append(str(service)).append(", \"isAvailable\": false, \"reason\": \"Paradero invalido.\"}]}").toString();
        }
        List<String> asked = new ArrayList<>();
        for (String s : services.keySet())
            if (service.isEmpty() ? stopsAt(s, code) : s.equals(service)) asked.add(s);
        if (asked.isEmpty()) asked.add(service);
        String sep = "";
        for (String s : asked) {
            sb.append(sep).append("{\"code\": ").append(str(s));
            sep = ", ";
            List<double[]> coming = new ArrayList<>();   // distance, bus index
            for (int i = 0; i < buses.size(); i++) {
                String[] bus = buses.get(i);
                if (bus[1].equals(s) && services.get(s).get(bus[2]).contains(code))
                    coming.add(new double[]{metres(stop, bus[3], bus[4]), i});
            }
            if (!stopsAt(s, code) || coming.isEmpty()) {
                sb.append(", \"isAvailable\": false, \"reason\": ").append(str(stopsAt(s, code)
                        ? "No hay buses que se dirijan al paradero." : "Servicio no se detiene en este paradero.")).append("}");
                continue;
            }
            coming.sort((a, b) -> Double.compare(a[0], b[0]));
            sb.append(", \"isAvailable\": true, \"nextBus\": [");
            for (int n = 0; n < Math.min(2, coming.size()); n++) {
                String plate = buses.get((int) coming.get(n)[1])[0];
                long d = Math.round(coming.get(n)[0]);
                synchronized (this) {
                    sb.append(n == 0 ? "" : ", ").append("{\"time\": ").append(str(time(d)))
                            .append(", \"distance\": ").append(str(d + " mts.")).append(", \"plate\": ").append(str(plate))
                            .append(", \"reports\": ").append(reports.getOrDefault(plate, 0))
                            .append(", \"userReported\": ").append(reporters.contains(plate + "|" + ins) ? 1 : 0).append("}");
                }
            }
            sb.append("]}");
        }
        return sb.append("]}").toString();
    }

    static String time(long metres) {
        double minutes = metres / METRES_A_MINUTE;
        if (metres < 200) return "Llegando.";
        if (minutes < 5) return "Menos de 5 min.";
        if (minutes >= 30) return "Mas de 30 min.";
        return "Entre " + (int) minutes + " Y " + ((int) minutes + 4) + " min.";
    }

    synchronized String report(String plate, String ins) {
        reports.merge(plate, 1, Integer::sum);
        reporters.add(plate + "|" + ins);
        return "{\"data\": " + reports.get(plate) + "}";
    }

    String route(String service, String dir) {
        if (!services.containsKey(service) || !services.get(service).containsKey(dir))
            return "{\"status\": \"unknown_service\"}";
        List<String> quoted = new ArrayList<>();
        for (String code : services.get(service).get(dir)) quoted.add(str(code));
        return "{\"status\": \"ok\", \"data\": [" + String.join(", ", quoted) + "]}";
    }

    String destination(String service) {
        if (!services.containsKey(service)) return "{\"status\": \"unknown_service\"}";
        return "{\"status\": \"ok\", \"data\": {\"i\": " + str(lastStopName(service, "i"))
                + ", \"r\": " + str(lastStopName(service, "r")) + "}}";
    }

    String balloon(String overlayClass, String code) {
        if (!"1".equals(overlayClass) || !stops.containsKey(code)) return "{\"status\": \"not_found\"}";
        List<String> at = new ArrayList<>();
        for (String s : services.keySet()) if (stopsAt(s, code)) at.add(s);
        return "{\"status\": \"ok\", \"data\": {\"title\": " + str(stops.get(code)[0])
                + ", \"body\": " + str("Recorridos: " + String.join(", ", at)) + ", \"url\": \"\"}}";
    }

    /** The index OverlaySpec reads: the bus stop overlay, with the hashes and sizes of its files. */
    String overlayIndex() {
        StringBuilder sizes = new StringBuilder(), hashes = new StringBuilder();
        String imageHash = str(md5(markerImage));
        for (String d : DENSITIES) {
            sizes.append(sizes.length() == 0 ? "" : ", ").append(str(d)).append(": ").append(markerImage.length);
            hashes.append(hashes.length() == 0 ? "" : ", ").append(str(d)).append(": ").append(imageHash);
        }
        return "{\"MapOverlays\": {\"OverlayClassList\": {\"OverlayClassArray\": [{\"id\": 1, \"name\": \"Paraderos\","
                + " \"status\": \"active\", \"bin_url\": " + str(BASE + "/overlays/busstops.bin")
                + ", \"bin_local_path\": \"busstops.bin\", \"image_url\": " + str(BASE + "/overlays/busstop.png")
                + ", \"image_local_path\": \"busstop.png\", \"dynamic_balloon_content_url\": " + str(BASE + "/overlays/balloon.php")
                + ", \"bin_hash\": " + str(md5(bin)) + ", \"bin_size\": " + bin.length
                + ", \"balloon_title_prefix\": \"\", \"balloon_content_prefix\": \"\""
                + ", \"image_size\": {" + sizes + "}, \"image_hash\": {" + hashes + "}}]}}}";
    }

    /**
     * Header of four big-endian doubles (the extent), then 7 bytes a stop: the code as a letter
     * nibble and a 12-bit number, and 20-bit x (longitude) and y (latitude) over the extent.
     */
    byte[] overlayData() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (double e : EXTENT) out.writeDouble(e);
        double max = Math.pow(2, 20) - 1;
        for (Map.Entry<String, String[]> stop : stops.entrySet()) {
            Matcher m = Pattern.compile("P([A-P])(\\d{1,4})").matcher(stop.getKey());
            if (!m.matches() || Integer.parseInt(m.group(2)) > 4095) continue;
            int number = Integer.parseInt(m.group(2));
            long x = Math.round((Double.parseDouble(stop.getValue()[2]) - EXTENT[0]) / (EXTENT[1] - EXTENT[0]) * max);
            long y = Math.round((Double.parseDouble(stop.getValue()[1]) - EXTENT[2]) / (EXTENT[3] - EXTENT[2]) * max);
            out.write(new byte[]{(byte) (((m.group(1).charAt(0) - 'A') << 4) | (number >> 8)), (byte) number,
                    (byte) (((x >> 16) << 4) | (y >> 16)), (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y});
        }
        return bytes.toByteArray();
    }

    boolean stopsAt(String service, String code) {
        Map<String, List<String>> dirs = services.get(service);
        return dirs != null && (dirs.get("i").contains(code) || dirs.get("r").contains(code));
    }

    String lastStopName(String service, String dir) {
        List<String> codes = services.get(service).get(dir);
        return stops.get(codes.get(codes.size() - 1))[0];
    }

    static double metres(String[] stop, String lat, String lon) {
        double la1 = Math.toRadians(Double.parseDouble(stop[1])), la2 = Math.toRadians(Double.parseDouble(lat));
        double dla = la2 - la1, dlo = Math.toRadians(Double.parseDouble(lon) - Double.parseDouble(stop[2]));
        double a = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static byte[] png(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
