/*
 * Runs a local chat-completion server from files bundled on the classpath and asks it for JSON
 * replies that follow a caller-given schema. On first use, generate copies the bundle into the
 * plugin data folder, checking each file's size and SHA-256 hash. It then starts the server on a
 * free loopback port with a fresh API key, waits for its health check, and posts one user message.
 * A background task stops an idle server, and close, also run as a JVM shutdown hook, kills the
 * process and frees a file lock that lets only one owner use the folder at a time. Most state
 * changes happen under one ReentrantLock, so requests run one at a time.
 */
package com.talmevia.ai;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class LocalAiRuntime implements AutoCloseable {
    private static final Gson GSON = new Gson();
    /**
     * Must equal the manifest's "bundle" field or extraction fails; it also names the folder under
     * local-ai, so changing it extracts into a new folder.
     */
    private static final String BUNDLE = "b7248-qwen25-05b-q4km-v1";
    /**
     * The idle task checks every 30 seconds, so an unused server stops somewhere between five
     * minutes and about five and a half minutes after its last use.
     */
    private static final long IDLE_NANOS = Duration.ofMinutes(5).toNanos();
    private final Path root;
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * A short connect timeout suits a loopback target, and the proxy selector makes every request
     * connect directly.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(2)).proxy(noProxy()).build();
    /**
     * Daemon thread, so the idle checker never keeps the JVM running.
     */
    private final ScheduledExecutorService idle = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "InfinityQuest-AI-idle"); thread.setDaemon(true); return thread;
    });
    private final Thread shutdownHook = new Thread(this::close, "InfinityQuest-AI-shutdown");
    /**
     * Volatile so close() can read and kill the process without taking the lock.
     */
    private volatile Process process;
    private volatile boolean closed;
    /**
     * Set only after every manifest file is verified; once true, later starts skip all checks for
     * this instance.
     */
    private boolean extracted;
    /**
     * Opened on first extraction and kept until releaseOwner; the file lock lasts as long as the
     * channel.
     */
    private FileChannel ownerChannel;
    private FileLock ownerLock;
    /**
     * Both are set again on each server start, so they always match the current process.
     */
    private URI endpoint;
    private String apiKey;
    private long lastUsed = System.nanoTime();

    /**
     * The folder is local-ai/BUNDLE under the absolute, normalized plugin data path; the idle
     * check first runs 30 seconds after construction.
     */
    public LocalAiRuntime(Path pluginData) {
        this.root = pluginData.toAbsolutePath().normalize().resolve("local-ai").resolve(BUNDLE);
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        idle.scheduleWithFixedDelay(this::unloadIfIdle, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * Returns the reply content parsed as a JSON object; any failure after the lock is taken stops
     * the server, so the next call starts a new one.
     */
    public JsonObject generate(String prompt, JsonObject schema) throws Exception {
        // Interruptible, so a caller waiting behind a slow request can be cancelled; one request
        // at a time matches the server's --parallel 1.
        lock.lockInterruptibly();
        try {
            if (closed) throw new IOException("Motor local encerrado");
            // Counted in Java chars, not model tokens.
            if (prompt.length() > 18_000) throw new IOException("Contexto excede o limite local");
            startIfNeeded();

            JsonObject message = new JsonObject();
            message.addProperty("role", "user");
            message.addProperty("content", prompt);

            JsonArray messages = new JsonArray();
            messages.add(message);
            JsonObject format = new JsonObject();
            format.addProperty("type", "json_object");
            format.add("schema", schema);
            JsonObject request = new JsonObject();
            request.add("messages", messages);
            request.add("response_format", format);
            request.addProperty("stream", false);
            request.addProperty("max_tokens", 1_200);
            request.addProperty("temperature", 0.5);

            // The bearer token must match LLAMA_API_KEY given to the process at start; a
            // generation may take up to 120 seconds.
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(endpoint.resolve("/v1/chat/completions"))
                    .timeout(Duration.ofSeconds(120)).header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + apiKey)
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(request))).build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) throw new IOException("Motor local HTTP " + response.statusCode());
            // Checked after the whole body arrives: 65,536 chars is allowed, and 65,537 is
            // rejected before parsing.
            if (response.body().length() > 64 * 1024) throw new IOException("Resposta local excessiva");

            JsonObject result = JsonParser.parseString(response.body()).getAsJsonObject();
            JsonObject choice = result.getAsJsonArray("choices").get(0).getAsJsonObject();
            // Any finish reason other than "stop", such as hitting the 1,200-token cap, would
            // leave the JSON cut off, so the reply is refused.
            if (!"stop".equals(choice.get("finish_reason").getAsString())) throw new IOException("Plano local incompleto");
            String content = choice.getAsJsonObject("message").get("content").getAsString();
            if (content.length() > 8_192) throw new IOException("Plano local excessivo");
            // The content is itself a JSON string; anything other than an object throws, and the
            // catch below then stops the server.
            return JsonParser.parseString(content).getAsJsonObject();
        } catch (Exception failure) {
            // Stopping even after a malformed reply resets the server, which costs a full reload
            // on the next call.
            stopProcess();
            throw failure;
        } finally {
            // Also runs on failure, so the idle timer counts from the last attempt.
            lastUsed = System.nanoTime();
            // If close() ran during this call, its tryLock failed, so the owner file lock is freed
            // here instead.
            if (closed) releaseOwner();
            lock.unlock();
        }
    }

    private void startIfNeeded() throws Exception {
        if (closed) throw new IOException("Motor local encerrado");
        if (process != null && process.isAlive()) return;
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "");
        // Only Windows with an amd64 or x86_64 JVM reaches extraction; every other platform fails
        // first.
        if (!os.startsWith("windows") || (!arch.equals("amd64") && !arch.equals("x86_64")))
            throw new IOException("Este pacote de IA suporta Windows x64");
        extractBundle();

        Path bin = root.resolve("windows-x64");
        Path log = root.resolve("engine.log");
        // Keeps exactly one earlier log; an older engine.previous.log is overwritten.
        if (Files.exists(log)) Files.move(log, root.resolve("engine.previous.log"), StandardCopyOption.REPLACE_EXISTING);
        // Let the OS pick a free loopback port for the server.
        int port;
        // Binding to port 0 makes the OS pick a port; the socket closes before the server is told
        // to use that port.
        try (ServerSocket socket = new ServerSocket()) {
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            port = socket.getLocalPort();
        }
        apiKey = UUID.randomUUID().toString();
        endpoint = URI.create("http://127.0.0.1:" + port);
        // Half the cores, clamped to 1..2: 8 cores give 4, then 2; 3 cores give 1; 1 core gives 0,
        // then 1.
        int threads = Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() / 2));
        ProcessBuilder builder = new ProcessBuilder(bin.resolve("llama-server.exe").toString(),
                "--model", root.resolve("model.gguf").toString(), "--host", "127.0.0.1",
                "--port", Integer.toString(port), "--ctx-size", "4096", "--kv-unified", "--parallel", "1",
                "--threads-http", "2",
                "--threads", Integer.toString(threads), "--threads-batch", Integer.toString(threads),
                "--n-gpu-layers", "0", "--batch-size", "128", "--ubatch-size", "128",
                "--offline", "--no-webui", "--no-context-shift").directory(bin.toFile()).redirectErrorStream(true)
                .redirectOutput(log.toFile());
        // Inherited LLAMA_ and GGML_ variables are removed so the host environment cannot change
        // server settings; only the API key is added back.
        builder.environment().keySet().removeIf(key -> key.startsWith("LLAMA_") || key.startsWith("GGML_"));
        builder.environment().put("LLAMA_API_KEY", apiKey);
        // Checked again because extraction can be slow and close() may have run meanwhile.
        if (closed) throw new IOException("Motor local encerrado");
        process = builder.start();
        // The server gets no console input; output and errors both go to engine.log.
        process.getOutputStream().close();
        // Poll the health endpoint until the server is ready or the deadline passes.
        long deadline = System.nanoTime() + Duration.ofSeconds(90).toNanos();
        while (System.nanoTime() < deadline) {
            // Stops waiting as soon as the process exits or close() runs, rather than waiting out
            // the deadline.
            if (closed || !process.isAlive()) throw new IOException("Motor local não iniciou; consulte " + log);
            try {
                HttpResponse<Void> response = http.send(HttpRequest.newBuilder(endpoint.resolve("/health"))
                        .timeout(Duration.ofSeconds(2)).GET().build(), HttpResponse.BodyHandlers.discarding());
                if (response.statusCode() == 200) {
                    System.out.println("[InfinityQuest] IA local carregada (CPU, " + threads + " threads).");
                    return;
                }
            } catch (IOException ignored) {
            }
            // Polls every 250 ms, up to 90 seconds in total; each health request times out after 2
            // seconds.
            Thread.sleep(250);
        }
        throw new IOException("Tempo esgotado ao carregar IA local; consulte " + log);
    }

    private void extractBundle() throws Exception {
        if (extracted) return;
        Files.createDirectories(root);
        // The lock is taken once and kept across server restarts until releaseOwner clears it.
        if (ownerLock == null) {
            ownerChannel = FileChannel.open(root.resolve("runtime.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            try {
                // Returns null when another process holds the lock; it throws
                // OverlappingFileLockException when this JVM already holds it through another
                // channel.
                ownerLock = ownerChannel.tryLock();
            } catch (OverlappingFileLockException busy) {
                releaseOwner();
                throw new IOException("IA já utilizada por outra instância", busy);
            }
            if (ownerLock == null) {
                releaseOwner();
                throw new IOException("IA já utilizada por outro processo");
            }
        }
        JsonObject manifest;
        try (InputStreamReader reader = new InputStreamReader(resource("manifest.json"), StandardCharsets.UTF_8)) {
            manifest = GSON.fromJson(reader, JsonObject.class);
        }
        if (!BUNDLE.equals(manifest.get("bundle").getAsString()))
            throw new IOException("Pacote local incompatível");
        for (JsonElement element : manifest.getAsJsonArray("files")) {
            // Checked once per file so close() or an interrupt can abort a long extraction.
            if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedException();
            JsonObject file = element.getAsJsonObject();
            String name = file.get("path").getAsString();
            Path target = root.resolve(name).normalize();
            // Rejects entries that resolve outside root or contain ".." or a backslash.
            if (!target.startsWith(root) || name.contains("..") || name.contains("\\"))
                throw new IOException("Caminho inválido no pacote");
            String expected = file.get("sha256").getAsString();
            long size = file.get("size").getAsLong();
            // A file is skipped only if both size and hash match; the size check comes first, so a
            // file of the wrong size is never hashed.
            if (Files.isRegularFile(target) && Files.size(target) == size && sha256(target).equals(expected)) continue;
            Files.createDirectories(target.getParent());
            // Data is written to a .part sibling and checked before the move, so the target is
            // only ever replaced by a verified copy.
            Path temporary = target.resolveSibling(target.getFileName() + ".part");
            try {
                try (InputStream input = resource(name)) {
                    Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING);
                }
                if (Files.size(temporary) != size || !sha256(temporary).equals(expected))
                    throw new IOException("Arquivo local corrompido: " + name);
                try {
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException unsupported) {
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // Deletes a leftover .part after a failed copy or check; after a good move there
                // is nothing left to delete.
                Files.deleteIfExists(temporary);
            }
        }
        extracted = true;
    }

    private static InputStream resource(String path) throws IOException {
        // Paths are looked up under /local-ai/ on the classpath; a missing resource becomes an
        // IOException naming the path.
        InputStream stream = LocalAiRuntime.class.getResourceAsStream("/local-ai/" + path);
        if (stream == null) throw new IOException("Pacote incompleto: " + path);
        return stream;
    }

    /**
     * Reads in 1 MiB chunks and returns lowercase hex, so manifest hashes must be lowercase to
     * match with equals.
     */
    private static String sha256(Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(path)) {
            byte[] buffer = new byte[1024 * 1024];
            int length;
            while ((length = input.read(buffer)) != -1) {
                // Lets an interrupt stop hashing of a large file partway through.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                digest.update(buffer, 0, length);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private void unloadIfIdle() {
        // If generate holds the lock, this round is skipped, because a request is running right
        // now.
        if (!lock.tryLock()) return;
        try {
            // Example: with lastUsed at t, a check at t+4:59 leaves the server running, and the
            // next check at t+5:29 stops it.
            if (process != null && System.nanoTime() - lastUsed >= IDLE_NANOS) stopProcess();
        } finally {
            // close() cannot release the owner lock while this round holds the lock.
            if (closed) releaseOwner();
            lock.unlock();
        }
    }

    private void stopProcess() {
        Process current = process;
        if (current == null) return;
        // Forced kill, then up to 2 seconds of waiting; the field is cleared even if the process
        // has not yet exited.
        current.destroyForcibly();
        try {
            current.waitFor(2, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag, so callers and the sha256 and extraction loops still
            // see it.
            Thread.currentThread().interrupt();
        }
        process = null;
    }

    /**
     * Errors are ignored and both fields are cleared, so a later extraction would try to take the
     * lock again.
     */
    private void releaseOwner() {
        try {
            if (ownerLock != null) ownerLock.release();
        } catch (IOException ignored) {
        }
        try {
            if (ownerChannel != null) ownerChannel.close();
        } catch (IOException ignored) {
        }
        ownerLock = null;
        ownerChannel = null;
    }

    @Override
    public void close() {
        // Set first so running generate calls, startup polling and extraction loops see it and
        // stop.
        closed = true;
        idle.shutdownNow();
        Process current = process;
        // Killing without the lock makes a request blocked on the server fail quickly instead of
        // waiting out its timeout.
        if (current != null) current.destroyForcibly();
        // If another thread holds the lock, that thread's finally block frees the owner lock
        // instead.
        if (lock.tryLock()) {
            try {
                stopProcess();
                releaseOwner();
            } finally {
                lock.unlock();
            }
        }
        // Removing a hook while the JVM is shutting down throws IllegalStateException, so that
        // error is ignored here.
        if (Thread.currentThread() != shutdownHook) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    // Always connect directly; the server runs on loopback.
    private static ProxySelector noProxy() {
        return new ProxySelector() {
            @Override public List<Proxy> select(URI uri) { return List.of(Proxy.NO_PROXY); }
            // No proxy is ever used, so there is no failed proxy connection to handle.
            @Override public void connectFailed(URI uri, SocketAddress address, IOException failure) {}
        };
    }
}
