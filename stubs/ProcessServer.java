// Stand-in for the processing service that SphericalLabs forwards lobby messages to, which cannot
// be had here. Run with: java stubs/ProcessServer.java [port]
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class ProcessServer {

    private static final String PATH = "/process/lobby/";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            String command = exchange.getRequestURI().getPath().substring(PATH.length());
            Headers headers = exchange.getRequestHeaders();
            int status = 200;
            String answer;
            try {
                InputStream body = exchange.getRequestBody();
                if ("gzip".equals(headers.getFirst("Content-Encoding"))) body = new GZIPInputStream(body);
                byte[] json = body.readAllBytes();
                StringBuilder line = new StringBuilder(command);
                for (String name : new String[] {"X-Forwarded-For", "Cookie", "User-Agent", "Accept-Language", "Date"}) {
                    line.append(" | ").append(name).append(": ").append(headers.getFirst(name));
                }
                System.out.println(line.append(" | ").append(new String(json, StandardCharsets.UTF_8)));
                answer = "processed " + command + ": " + json.length + " bytes of JSON";
            }
            catch (IOException ex) {
                status = 400;
                answer = ex.toString();
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("ProcessServer on http://localhost:" + port + PATH);
    }
}
