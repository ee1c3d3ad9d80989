// Stand-in for the two outside services that the app asks and that cannot be reached here: the stolen-vehicle
// search (ricerca_targa.asp, answers HTML) and the insurance (RCA) service (proxycopertura, answers XML).
// One small HTTP server on loopback that answers from a data file of vehicles (vehicles.csv) and from the
// tokens it issued, in the form that the app's own parsing reads.
package plateservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PlateServicesServer {

    private static final int PLATE = 0, TYPE = 1, CHASSIS = 2, THEFT_REPORT = 3, INSURED = 4,
            BRAND = 5, MODEL = 6, ENGINE_CC = 7, HORSEPOWER = 8, FUEL = 9;

    private final Map<String, String[]> vehicles = new HashMap<>();
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    private final HttpServer server;

    public PlateServicesServer(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                String[] vehicle = line.split(";", -1);
                vehicles.put(vehicle[PLATE], vehicle);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ricerca_targa.asp", exchange -> answer(exchange, "text/html", stolenSearch(query(exchange))));
        server.createContext("/proxycopertura", exchange -> answer(exchange, "text/xml", insurance(query(exchange))));
        server.start();
    }

    /** The address of one service, ready for the app's query string. */
    public String url(String service) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + service + "?";
    }

    public void stop() {
        server.stop(0);
    }

    private String stolenSearch(Map<String, String> query) {
        String plate = query.getOrDefault("NumeroTarga1", "").trim().toUpperCase();
        if (plate.isEmpty()) {
            return "<html><body><p>Errore di run-time: numero di targa mancante</p></body></html>";
        }
        String[] vehicle = vehicles.get(plate);
        if (vehicle == null || vehicle[THEFT_REPORT].isEmpty()) {
            return "<html><body><p>Risultato: nessun veicolo rubato corrisponde ai dati inseriti</p><hr></body></html>";
        }
        return "<html><body><h3>Ricerca veicoli rubati</h3>"
                + "<p>Risultato: la targa ricercata risulta rubata</p>"
                + "<p>Targa: " + plate + "\tTelaio: " + vehicle[CHASSIS] + "\tModello: " + vehicle[MODEL]
                + "\tFabbrica: " + vehicle[BRAND] + "\tTipo: " + vehicle[TYPE] + "</p>"
                + "<p>" + vehicle[THEFT_REPORT] + "</p><hr><p>Consultazione pubblica</p></body></html>";
    }

    private String insurance(Map<String, String> query) {
        if ("generaToken".equals(query.get("servizio"))) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return xml("<token>" + token + "</token>");
        }
        if (!tokens.contains(query.get("token"))) {
            return xml("<code>01</code><description>Token non valido</description>");
        }
        String[] vehicle = vehicles.get(query.getOrDefault("plate", "").trim().toUpperCase());
        if (vehicle == null || !vehicle[TYPE].equals(query.get("tipoVeicolo"))) {
            return xml("<code>02</code><description>Veicolo non trovato</description>");
        }
        boolean insured = Boolean.parseBoolean(vehicle[INSURED]);
        return xml("<code>00</code><description>" + (insured ? "Copertura trovata" : "Nessuna copertura") + "</description>"
                + "<assicurato>" + insured + "</assicurato><marcaNome>" + vehicle[BRAND] + "</marcaNome>"
                + "<modelloNome>" + vehicle[MODEL] + "</modelloNome><cilindrata>" + vehicle[ENGINE_CC] + "</cilindrata>"
                + "<cavalli>" + vehicle[HORSEPOWER] + "</cavalli><alimentazione>" + vehicle[FUEL] + "</alimentazione>");
    }

    private static String xml(String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><risposta>" + content + "</risposta>";
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
