/*
 * A stand-in for an internet radio station (a SHOUTcast v1 server), which can't be had here.
 * On 127.0.0.1 it serves /radio.pls (the playlist the app's track list links to), /7.html (the
 * SHOUTcast v1 status line, counted from its real listeners) and /stream (an endless generated
 * WAV tone, sent in real time until the listener leaves).
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubRadio {

    public static final int DEFAULT_PORT = 8765;
    static final String STATION = "Local Radio";
    static final String SONG = "Stub Radio - 440 Hz tone";
    static final int MAX_LISTENERS = 32;
    /** 8 kHz mono 8-bit PCM: 8000 bytes a second, 64 kbit/s. */
    private static final int RATE = 8000;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicInteger current = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> unique = ConcurrentHashMap.newKeySet();

    private StubRadio(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/radio.pls", exchange -> send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:"
                + port() + "/stream\nTitle1=" + STATION + "\nLength1=-1\nVersion=2\n"));
        server.createContext("/7.html", exchange -> send(exchange, "text/html", "<html><body>" + current.get() + ",1," + peak.get() + ","
                + MAX_LISTENERS + "," + unique.size() + "," + RATE * 8 / 1000 + "," + SONG + "</body></html>"));
        server.createContext("/stream", this::stream);
        server.start();
    }

    /** Port 0 picks a free port. */
    public static StubRadio start(int port) {
        try {
            return new StubRadio(port);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(current.incrementAndGet(), Math::max);
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", STATION);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            byte[] second = tone();
            for (int tenth = 0; ; tenth = (tenth + 1) % 10) {
                out.write(second, tenth * RATE / 10, RATE / 10);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException ignored) {
            // The listener went away or the radio stopped.
        } finally {
            current.decrementAndGet();
            exchange.close();
        }
    }

    /** A WAV header whose sizes say "unknown" (all ones), as a live stream has no end. */
    private static byte[] wavHeader() {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return header.array();
    }

    /** One second of a 440 Hz tone; a whole number of cycles, so it loops without a click. */
    private static byte[] tone() {
        byte[] samples = new byte[RATE];
        for (int i = 0; i < RATE; i++)
            samples[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / RATE));
        return samples;
    }

    public static void main(String[] args) {
        String env = System.getenv("RADIO_PORT");
        StubRadio radio = start(Integer.getInteger("radio.port", env != null ? Integer.parseInt(env) : DEFAULT_PORT));
        System.out.println("Stub radio on http://127.0.0.1:" + radio.port() + "/radio.pls");
    }
}
