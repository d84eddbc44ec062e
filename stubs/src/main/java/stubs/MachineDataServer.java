/*
 * Stand-in for the machine-data SOAP server (Comunication driver 5) and the JSON HTTP API
 * (driver 8): one HTTP server on 127.0.0.1 answering from what it is given at start.
 * - POST with a GetSavioData request: request type 1 answers each index's value at number 0,
 *   type 3 each index's value for every number from number to number_last; a missing entry
 *   answers a SOAP fault.
 * - GET /path: the JSON document given for that path, only with the Basic credentials given.
 *
 * java -cp stubs/target/stubs.jar stubs.MachineDataServer port user:password [index:number=value ...] [/path=file.json ...]
 */
package stubs;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MachineDataServer {

    /**
     * data: "index:number" to value; documents: path to JSON text. Port 0 takes a free port.
     */
    public static HttpServer start(int port, String credentials, Map<String, String> data, Map<String, String> documents) throws Exception {
        String authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 200, machineData(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), data));
            } else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "");
            } else {
                String document = documents.get(exchange.getRequestURI().getPath());
                answer(exchange, document == null ? 404 : 200, document == null ? "" : document);
            }
        });
        server.start();
        return server;
    }

    private static String machineData(String request, Map<String, String> data) {
        List<String> indexes = values(request, "index");
        List<String> type = values(request, "type");
        List<String> numbers = new ArrayList<>(List.of("0"));
        if (!type.isEmpty() && type.get(0).equals("3")) {
            numbers.clear();
            int last = Integer.parseInt(values(request, "number_last").get(0));
            for (int number = Integer.parseInt(values(request, "number").get(0)); number <= last; number++) {
                numbers.add(String.valueOf(number));
            }
        }
        StringBuilder body = new StringBuilder();
        for (String number : numbers) {
            for (String index : indexes) {
                String value = data.get(index + ":" + number);
                if (value == null) {
                    return envelope("<SOAP-ENV:Fault><faultstring>No data for index " + index + " number " + number + "</faultstring></SOAP-ENV:Fault>");
                }
                body.append("<mns:index>").append(index).append("</mns:index><mns:value>").append(value).append("</mns:value>");
            }
        }
        return envelope("<mns:GetSavioDataResponse>" + body + "</mns:GetSavioDataResponse>");
    }

    private static String envelope(String body) {
        return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:mns=\"urn:machine-data\"><SOAP-ENV:Body>"
                + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static List<String> values(String request, String tag) {
        List<String> values = new ArrayList<>();
        Matcher matcher = Pattern.compile("<sav:" + tag + ">([^<]*)</sav:" + tag + ">").matcher(request);
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> data = new HashMap<>();
        Map<String, String> documents = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] entry = args[i].split("=", 2);
            if (entry[0].startsWith("/")) {
                documents.put(entry[0], Files.readString(Path.of(entry[1])));
            } else {
                data.put(entry[0], entry[1]);
            }
        }
        start(Integer.parseInt(args[0]), args[1], data, documents);
        System.out.println("Machine-data server on 127.0.0.1:" + args[0]);
    }
}
