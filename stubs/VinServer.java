// Stand-in for the outside servers that VINfo asks and that can't be reached here: the config
// page that lists the service URLs, NHTSA's VIN decoder, and Edmunds' VIN, maintenance, recall and
// safety services. Each answer is worked out from the request and from vehicles.txt beside this
// file. Needs only the JDK:  java stubs/VinServer.java [port]   (8080 by default, 0 for any free
// port); it prints the address that it listens on.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VinServer {
    // VIN characters and the values that the check digit gives them; I, O and Q are never used.
    static final String VIN_CHARS = "0123456789ABCDEFGHJKLMNPRSTUVWXYZ";
    static final String VIN_VALUES = "0123456789" + "12345678" + "12345" + "7" + "9" + "23456789";
    static final int[] WEIGHTS = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};
    // Model-year codes of the 10th character, from 1980 on, repeating every 30 years.
    static final String YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789";

    static final List<String[]> records = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        Path data = Path.of(VinServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolveSibling("vehicles.txt");
        for (String line : Files.readAllLines(data))
            if (!line.isBlank() && !line.startsWith("#"))
                records.add(line.split(" \\| ", -1));

        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", VinServer::handle);
        server.start();
        System.out.println("VinServer listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    @SuppressWarnings("unchecked")
    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        Matcher m;
        if (path.equals("/weburls")) {
            send(exchange, 200, "text/html", urlPage("http://" + exchange.getRequestHeaders().getFirst("Host")));
        } else if ((m = Pattern.compile("/api/vehicles/decodevin/(.*)").matcher(path)).matches()) {
            // The format query parameter is ignored and the answer is always XML, whereas NHTSA's
            // decoder also answers in JSON or CSV when format asks for it.
            send(exchange, 200, "text/xml", decode(m.group(1).toUpperCase()));
        } else if ((m = Pattern.compile("/api/vehicle/v2/vins/(.*)").matcher(path)).matches()) {
            Object vehicle = edmundsVehicle(m.group(1).toUpperCase());
            if (vehicle != null)
                send(exchange, 200, "application/json", json(vehicle));
            else
                send(exchange, 400, "application/json", json(object("status", "BAD_REQUEST",
                        "message", "The VIN is not valid or not known")));
        } else if (path.endsWith("/actionrepository/findbymodelyearid")) {
            List<Object> actions = new ArrayList<>();
            for (String[] r : findAll("maintenance", param(query, "modelyearid")))
                actions.add(object("action", r[3], "item", r[4], "intervalMileage", r[2], "itemDescription", r[5]));
            send(exchange, 200, "application/json", json(object("actionHolder", actions)));
        } else if (path.endsWith("/recallrepository/findbymodelyearid")) {
            List<Object> recalls = new ArrayList<>();
            for (String[] r : findAll("recall", param(query, "modelyearid")))
                recalls.add(object("recallNumber", r[2], "componentDescription", r[3],
                        "defectConsequence", r[4], "defectCorrectiveAction", r[5]));
            send(exchange, 200, "application/json", json(object("recallHolder", recalls)));
        } else if ((m = Pattern.compile("/api/vehicle/v2/styles/(.*)/safety").matcher(path)).matches()
                && !findAll("safety", m.group(1)).isEmpty()) {
            // Each rating's dotted path, such as nhtsa.frontCrash.driver, becomes nested objects.
            Map<String, Object> ratings = new LinkedHashMap<>();
            for (String[] r : findAll("safety", m.group(1))) {
                Map<String, Object> at = ratings;
                String[] keys = r[2].split("\\.");
                for (int i = 0; i < keys.length - 1; i++)
                    at = (Map<String, Object>) at.computeIfAbsent(keys[i], k -> new LinkedHashMap<String, Object>());
                at.put(keys[keys.length - 1], r[3]);
            }
            send(exchange, 200, "application/json", json(ratings));
        } else {
            send(exchange, 404, "application/json", json(object("status", "NOT_FOUND")));
        }
    }

    // The page that the app reads its service URLs from: each marker, then the URL in a <div>.
    static String urlPage(String base) {
        return "<html><body><h1>VINfo service URLs</h1>\n"
                + "<p>#VINFOURLNHTSA</p><div>" + base + "/api/vehicles/decodevin/[VIN]?format=xml</div>\n"
                + "<p>#VINFOURLEDMUNDS</p><div>" + base + "/api/vehicle/v2/vins/[VIN]?fmt=json</div>\n"
                + "<p>#VINFOURLEDMUNDSMAINTENANCE</p><div>" + base
                + "/v1/api/maintenance/actionrepository/findbymodelyearid?modelyearid=[MYID]&amp;fmt=json</div>\n"
                + "<p>#VINFOURLEDMUNDSRECALL</p><div>" + base
                + "/v1/api/maintenance/recallrepository/findbymodelyearid?modelyearid=[MYID]&amp;fmt=json</div>\n"
                + "<p>#VINFOURLEDMUNDSSAFETY</p><div>" + base + "/api/vehicle/v2/styles/[STYLEID]/safety?fmt=json</div>\n"
                + "</body></html>\n";
    }

    // Why the VIN is malformed, or null when its characters and check digit are right.
    static String vinError(String vin) {
        if (vin.length() != 17)
            return "6 - Incomplete VIN: it has " + vin.length() + " characters, not 17";
        int sum = 0;
        for (int i = 0; i < vin.length(); i++) {
            int at = VIN_CHARS.indexOf(vin.charAt(i));
            if (at < 0)
                return "400 - Invalid character in position " + (i + 1) + ": " + vin.charAt(i);
            sum += (VIN_VALUES.charAt(at) - '0') * WEIGHTS[i];
        }
        char check = (sum % 11 == 10) ? 'X' : (char) ('0' + sum % 11);
        if (vin.charAt(8) != check)
            return "1 - Check Digit (9th position) does not calculate properly: " + check + " expected";
        if (YEAR_CODES.indexOf(vin.charAt(9)) < 0)
            return "11 - Incorrect Model Year code: " + vin.charAt(9);
        return null;
    }

    static int modelYear(String vin) {
        int year = 1980 + YEAR_CODES.indexOf(vin.charAt(9));
        // A letter in the 7th position marks the cycle from 2010 on.
        return (Character.isLetter(vin.charAt(6)) && year < 2010) ? year + 30 : year;
    }

    // NHTSA's answer: one DecodedVariable for each variable, empty values and an error text when
    // the VIN is malformed or not in the data. No white space between tags, as the app reads text.
    static String decode(String vin) {
        String error = vinError(vin);
        String[] wmi = (error == null) ? find("wmi", vin.substring(0, 3)) : null;
        String[] car = (error == null) ? find("vehicle", vin.substring(0, 8)) : null;
        if (error == null && (wmi == null || car == null))
            error = "7 - Manufacturer or vehicle not known: " + vin.substring(0, 8);
        // Only these 15 variables are returned, most of them filled from the data file or left
        // empty, whereas NHTSA's decoder returns a much longer list of variables for each VIN.
        String[][] variables = {
                {"191", "Error Text", "0 - VIN decoded clean. Check Digit (9th position) is correct"},
                {"26", "Make", wmi != null ? wmi[2] : ""}, {"27", "Manufacturer Name", wmi != null ? wmi[3] : ""},
                {"28", "Model", car != null ? car[2] : ""},
                {"29", "Model Year", error == null ? String.valueOf(modelYear(vin)) : ""},
                {"34", "Series", ""}, {"38", "Trim", ""}, {"39", "Vehicle Type", ""}, {"75", "Plant Country", ""},
                {"5", "Body Class", ""}, {"14", "Doors", ""}, {"9", "Engine Number of Cylinders", ""},
                {"13", "Displacement (L)", ""}, {"24", "Fuel Type - Primary", ""}, {"15", "Drive Type", ""}};
        if (error != null) {
            variables[0][2] = error;
            variables[1][2] = variables[2][2] = variables[3][2] = "";
        } else {
            String[] details = {car[3], car[4], wmi[4], wmi[5], car[5], car[6], car[7], car[8], car[9], car[10]};
            for (int i = 0; i < details.length; i++)
                variables[5 + i][2] = details[i];
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Response><Count>"
                + variables.length + "</Count><SearchCriteria>VIN:" + escape(vin) + "</SearchCriteria><Results>");
        for (String[] v : variables)
            xml.append("<DecodedVariable><Value>").append(escape(v[2])).append("</Value><Variable>")
                    .append(escape(v[1])).append("</Variable><VariableId>").append(v[0])
                    .append("</VariableId></DecodedVariable>");
        return xml.append("</Results></Response>").toString();
    }

    // Edmunds' answer for a VIN, or null when it is malformed or not in the data.
    static Object edmundsVehicle(String vin) {
        if (vinError(vin) != null)
            return null;
        String[] wmi = find("wmi", vin.substring(0, 3));
        String[] car = find("vehicle", vin.substring(0, 8));
        String[] year = find("modelyear", vin.substring(0, 8), String.valueOf(modelYear(vin)));
        if (wmi == null || car == null || year == null)
            return null;
        List<Object> styles = new ArrayList<>();
        for (String[] s : findAll("style", year[3]))
            styles.add(object("id", s[2], "name", s[3], "trim", s[4]));
        String make = wmi[2].charAt(0) + wmi[2].substring(1).toLowerCase();
        return object("make", object("name", make, "niceName", wmi[2].toLowerCase()),
                "model", object("name", car[2], "niceName", car[2].toLowerCase()),
                "engine", object("cylinder", car[7], "size", car[8], "fuelType", car[9].toLowerCase()),
                "drivenWheels", car[10].toLowerCase(),
                "numOfDoors", car[6],
                "manufacturerCode", car[11],
                "categories", object("vehicleStyle", car[5], "vehicleType", wmi[4].toLowerCase()),
                "vin", vin,
                "years", List.of(object("id", year[3], "year", year[2], "styles", styles)));
    }

    // The first record of the kind whose leading fields are the keys given.
    static String[] find(String kind, String... keys) {
        for (String[] r : records)
            if (r[0].equals(kind) && Arrays.equals(r, 1, keys.length + 1, keys, 0, keys.length))
                return r;
        return null;
    }

    static List<String[]> findAll(String kind, String key) {
        List<String[]> found = new ArrayList<>();
        for (String[] r : records)
            if (r[0].equals(kind) && r[1].equals(key))
                found.add(r);
        return found;
    }

    static String param(String query, String name) {
        Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query == null ? "" : query);
        return m.find() ? m.group(1) : "";
    }

    static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                out.append(out.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return out.length() == 0 ? "{}" : out.append('}').toString();
        }
        if (value instanceof List) {
            for (Object item : (List<?>) value)
                out.append(out.length() == 0 ? "[" : ",").append(json(item));
            return out.length() == 0 ? "[]" : out.append(']').toString();
        }
        for (char c : String.valueOf(value).toCharArray())
            out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return "\"" + out + "\"";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
