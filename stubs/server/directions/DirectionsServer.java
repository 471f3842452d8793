/*
 * Stand-in for the directions web service that ZielpunktController.DistanceTask asks (the real
 * one can't be reached here). A small HTTP server on loopback: for the "origin" and "destination"
 * parameters ("street, city") it answers routes[0].legs[0].distance with the great-circle distance
 * between the two places, looked up in places.csv beside this file, its text in km or, under 1 km,
 * in meters; for a place it doesn't know it answers without routes.
 *
 * Start: java -cp target/test-classes directions.DirectionsServer [port] [places.csv]
 * and set the app's "directions_url" setting to http://127.0.0.1:<port>/maps/api/directions/json
 */
package directions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DirectionsServer {
    public static final Path PLACES = Paths.get("stubs/server/directions/places.csv");

    /** Place key ("street, city") to {latitude, longitude}. */
    public static Map<String, double[]> loadPlaces(Path file) throws IOException {
        Map<String, double[]> places = new HashMap<String, double[]>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.split(";");
            if (line.startsWith("#") || f.length < 4) {
                continue;
            }
            places.put(key(f[0], f[1]), new double[]{Double.parseDouble(f[2]), Double.parseDouble(f[3])});
        }
        return places;
    }

    public static String key(String street, String city) {
        return street.trim() + ", " + city.trim();
    }

    public static double distanceKm(double[] from, double[] to) {
        double dLat = Math.toRadians(to[0] - from[0]);
        double dLon = Math.toRadians(to[1] - from[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static HttpServer start(int port, Path placesFile) throws IOException {
        final Map<String, double[]> places = loadPlaces(placesFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/maps/api/directions/json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = new HashMap<String, String>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : (raw == null ? "" : raw).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                double[] from = places.get(query.get("origin"));
                double[] to = places.get(query.get("destination"));
                String body;
                if (from == null || to == null) {
                    body = "{\"routes\":[],\"status\":\"NOT_FOUND\"}";
                } else {
                    double km = distanceKm(from, to);
                    String text = km < 1 ? Math.round(km * 1000) + " m" : String.format(Locale.US, "%.1f km", km);
                    body = String.format(Locale.US, "{\"routes\":[{\"legs\":[{\"distance\":{\"text\":\"%s\",\"value\":%d}}]}],\"status\":\"OK\"}",
                            text, Math.round(km * 1000));
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099,
                args.length > 1 ? Paths.get(args[1]) : PLACES);
        System.out.println("Directions stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/directions/json");
    }
}
