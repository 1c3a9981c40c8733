/*
 * Stand-in for the licence server (stubs/): a small HTTP server on this machine that refuses
 * every licence request, whatever it is sent. Each answer is a refusal page: status 403, a
 * blank PNG as the page's picture, a Title saying the licence was refused and one menu entry,
 * Exit, of the EXIT command type. It never grants.
 *
 * Run: java stubs/LicenceServer.java [port]   (default 8765, the port the JAD names)
 */

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

public class LicenceServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] page = png.toByteArray();

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                String request = new String(body.readAllBytes(), "UTF-8");
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + " Url=" + exchange.getRequestHeaders().getFirst("Url") + " body=" + request + " -> 403");
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.getResponseHeaders().set("Title", "Licence refused");
            exchange.getResponseHeaders().set("Text0", "Exit");
            exchange.getResponseHeaders().set("Uri0", "exit");
            exchange.getResponseHeaders().set("Type0", "7");
            exchange.getResponseHeaders().set("Priority0", "1");
            exchange.sendResponseHeaders(403, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        System.out.println("Licence server stand-in on http://localhost:" + port + "/ (refuses every request)");
    }
}
