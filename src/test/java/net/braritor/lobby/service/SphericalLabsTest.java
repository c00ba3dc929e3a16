package net.braritor.lobby.service;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.logging.*;
import java.util.zip.GZIPInputStream;
import javax.management.*;

import net.braritor.lobby.client.ProtoAccess;
import net.braritor.lobby.model.Message;
import net.braritor.lobby.server.LobbySession;
import org.junit.jupiter.api.*;

class SphericalLabsTest {

    // Held here, so the handler added below is not lost with a collected logger
    static final Logger ALERTS = Logger.getLogger("SphericalLabs");

    record Request(String method, String path, Headers headers, String json) {}

    final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    final CountDownLatch release = new CountDownLatch(1);
    volatile int status = 200;
    volatile boolean hold;
    final Object known = new Object();
    final ProtoAccess.ObjectProvider provider = new ProtoAccess.ObjectProvider() {
        public Object getObjectId(Object object) { return object == known ? "obj-1" : null; }
        public Object getObjetById(Object id, Class clas) { return null; }
    };
    final LobbySession session = new LobbySession("127.0.0.1", "uid-1", "Android", "14", "2.3", Locale.UK);
    HttpServer server;
    SphericalLabs labs;

    static class Seat {
        static int ignored = 1;
        transient int skipped = 2;
        int row = 3;
        byte[] photo = {1};
    }

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/process/lobby/", exchange -> {
            String json = new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), "UTF-8");
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), json));
            try {
                if (hold) release.await();
            }
            catch (InterruptedException ex) {
            }
            exchange.sendResponseHeaders(status, 2);
            exchange.getResponseBody().write("no".getBytes());
            exchange.close();
        });
        server.start();
        labs = new SphericalLabs(provider);
        labs.setProcessUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/process/lobby/");
        labs.setEnabled(true);
    }

    @AfterEach
    void stop() {
        release.countDown();
        labs.shutdown();
        server.stop(0);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    Request send(LobbySession from, Object param) throws InterruptedException {
        labs.sendMessage(from, new Message("join", param));
        return requests.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void forwardsMessageAsGzippedJsonWithHeaders() throws Exception {
        Request request = send(session, Map.of("table", 7));
        Headers headers = request.headers();
        assertEquals("POST /process/lobby/join {\"table\":7}", request.method() + " " + request.path() + " " + request.json());
        assertEquals("gzip", headers.getFirst("Content-Encoding"));
        assertEquals("127.0.0.1", headers.getFirst("X-Forwarded-For"));
        assertEquals("JSESSIONID=uid-1", headers.getFirst("Cookie"));
        assertEquals("Android 14, 2.3", headers.getFirst("User-Agent"));
        assertEquals("en-GB", headers.getFirst("Accept-Language"));
        DateTimeFormatter.RFC_1123_DATE_TIME.parse(headers.getFirst("Date"));
        await(() -> labs.getSent() == 1);
        assertNotEquals(-1, labs.getRequestTime());

        // A client that reported no platform, and no locale
        headers = send(new LobbySession("127.0.0.1", "uid-2", null, null, "2.3", null), null).headers();
        assertEquals("Java/" + System.getProperty("java.version") + ", 2.3", headers.getFirst("User-Agent"));
        assertEquals("null", headers.getFirst("Accept-Language"));
    }

    @Test
    void writesParameterAsJson() throws Exception {
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("text", "a\"b\n");
        param.put("list", List.of(true, new byte[] {1}, Map.of("k", 1.5)));
        param.put("known", known);
        param.put("seat", new Seat());
        param.put("none", null);
        assertEquals("{\"text\":\"a\\\"b\\u000a\",\"list\":[true,\"[pii data removed]\",{\"k\":1.5}],"
                + "\"known\":\"obj-1\",\"seat\":{\"row\":3,\"photo\":\"[pii data removed]\"},\"none\":null}",
                send(session, param).json());
        assertEquals("\"[pii data removed]\"", send(session, new byte[] {1}).json());
    }

    @Test
    void recordsFailedSends() throws Exception {
        status = 500;
        send(session, null);
        await(() -> String.valueOf(labs.getLastError()).contains("500 for URL") && labs.getLastError().endsWith("\nno"));
        labs.setProcessUrl("nowhere:");
        labs.sendMessage(session, new Message("join", null));
        await(() -> String.valueOf(labs.getLastError()).contains("Unable to get ErrorStream"));
        assertEquals(2, labs.getErrors());
    }

    @Test
    void sendsNothingWhileDisabled() throws Exception {
        labs.setEnabled(false);
        labs.sendMessage(session, new Message("join", null));
        Thread.sleep(1100);
        assertEquals(1, labs.getHitsPerSecond());
        assertTrue(requests.isEmpty());
    }

    @Test
    void dropsMessageAndDisablesWhenOverloaded() throws Exception {
        List<LogRecord> alerts = new ArrayList<>();
        ALERTS.addHandler(new StreamHandler() {
            public void publish(LogRecord record) { alerts.add(record); }
        });
        hold = true;
        labs.setThreadPoolSize(1);
        labs.setThreadPoolMaxSize(1);
        for (int i = 0; i < 102; i++) labs.sendMessage(session, new Message("join", null));
        assertFalse(labs.getEnabled());
        assertEquals(100, labs.getQueueSize());
        assertEquals(Level.SEVERE, alerts.get(0).getLevel());
    }

    @Test
    void monitoredAndTunedOverJmx() throws Exception {
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("net.braritor.lobby:type=SphericalLabs");
        send(session, null);
        await(() -> labs.getSent() == 1);
        assertEquals(List.of(1, 0), List.of(mbeans.getAttribute(name, "Sent"), mbeans.getAttribute(name, "Errors")));
        mbeans.invoke(name, "clear", null, null);
        mbeans.setAttribute(name, new Attribute("ProcessUrl", "nowhere:"));
        mbeans.setAttribute(name, new Attribute("Enabled", false));
        assertEquals(List.of(0, "nowhere:", false), List.of(labs.getSent(), labs.getProcessUrl(), labs.getEnabled()));
    }

    @Test
    void allowsOneRegisteredInstance() {
        assertThrows(IllegalStateException.class, () -> new SphericalLabs(provider));
        labs.shutdown();
        labs = new SphericalLabs(provider);
    }
}
