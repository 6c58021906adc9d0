/*
 * Stand-in for the error-report server: takes POST /error on localhost, answers 200 and queues
 * each body for a test, or prints it from main.
 */
package co.garlador.garlador;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ErrorReportServer {
    final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private final HttpServer server;

    ErrorReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/error", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ErrorReportServer server = new ErrorReportServer(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        while (true) {
            System.out.println(server.reports.take());
        }
    }
}
