// Stand-in for the game maker's results server (results.example:7878, which the file hosts
// beside this one points at this machine): it stores each result it receives, one line each in
// the file given, and answers 200. Run: java stubs/results/ResultsServer.java [port] [file]
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ResultsServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7878;
        String file = args.length > 1 ? args[1] : "results.txt";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gamesresults/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean ok = "POST".equals(exchange.getRequestMethod()) && body.startsWith("name=");
            if (ok) {
                synchronized (ResultsServer.class) {
                    try (Writer w = new FileWriter(file, true)) {
                        w.write(URLDecoder.decode(body, "UTF-8") + "\n");
                    }
                }
            }
            byte[] answer = (ok ? "stored" : "refused").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ok ? 200 : 400, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("results server on port " + port + ", storing in " + file);
    }
}
