/*
 * Runs CheckAndStart as a separate JVM in a fresh temporary folder, pointing it at a local HTTP
 * server that serves a version list and file bodies, then checks which local files were replaced.
 * Each test starts from a local list giving new.txt version 1 and old.txt version 2, their
 * contents, and a copied jre7/bin/javaw.exe. Every launch must exit with status 0 and leave
 * started.txt holding the expected launch command, even when the server is unreachable.
 */
package com.garmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class CheckAndStartTest
{
    private static final String LOCAL = "new.txt 1\r\nold.txt 2\r\n";
    /**
     * The server raises new.txt from 1 to 2, keeps old.txt at 2, adds a nested file, and lists a
     * path that climbs out of the folder.
     */
    private static final String SERVER = "new.txt 2\r\nold.txt 2\r\nsub/dir/a.txt 1\r\n../outside.txt 9\r\n";
    private Path dir;

    @Before
    public void setUp() throws Exception
    {
        dir = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "run");
        Files.write(dir.resolve("files.txt"), LOCAL.getBytes());
        Files.write(dir.resolve("new.txt"), "local new".getBytes());
        Files.write(dir.resolve("old.txt"), "local old".getBytes());
        Files.createDirectories(dir.resolve("jre7/bin"));
        Files.copy(Paths.get("../stubs/jre7/bin/javaw.exe"), dir.resolve("jre7/bin/javaw.exe"), StandardCopyOption.COPY_ATTRIBUTES);
    }

    @Test
    public void downloadsNewerFilesInsideTheFolder() throws Exception
    {
        // Every listed path is served, including the escaping one, so only the client's own check
        // can keep it from being written.
        update(Map.of("files.txt", SERVER, "new.txt", "server new", "old.txt", "server old",
                "sub/dir/a.txt", "server a", "../outside.txt", "outside"));
        assertEquals("server new", read("new.txt"));
        assertEquals("local old", read("old.txt"));
        assertEquals("server a", read("sub/dir/a.txt"));
        assertFalse(Files.exists(dir.resolve("../outside.txt")));
        assertEquals(SERVER, read("files.txt"));
    }

    @Test
    public void failedDownloadKeepsTheOldFile() throws Exception
    {
        // Only the list is served and each file request gets a 404, so new.txt, though newer on
        // the server, cannot be fetched and the stored list must stay unchanged.
        update(Map.of("files.txt", SERVER));
        assertEquals("local new", read("new.txt"));
        assertEquals(LOCAL, read("files.txt"));
    }

    @Test
    public void unreachableServerChangesNothing() throws Exception
    {
        // Port 1 on the loopback address is expected to refuse connections.
        launch("http://127.0.0.1:1/");
        assertEquals(LOCAL, read("files.txt"));
        assertEquals("local new", read("new.txt"));
        assertEquals("local old", read("old.txt"));
        // Five entries are files.txt, new.txt, old.txt, jre7 and started.txt, so nothing else was
        // created.
        assertEquals(5, dir.toFile().list().length);
    }

    private void update(Map<String, String> files) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String body = files.get(x.getRequestURI().getPath().substring(1));
            // A length of -1 sends no body with the 404; for these ASCII bodies the char count
            // equals the byte count.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
            if (body != null)
                x.getResponseBody().write(body.getBytes());
            x.close();
        });
        server.start();
        try
        {
            launch("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        } finally
        {
            server.stop(0);
        }
    }

    private void launch(String url) throws Exception
    {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Durl=" + url,
                "-cp", System.getProperty("java.class.path"), "com.garmelix.CheckAndStart")
                .directory(dir.toFile()).inheritIO().start();
        assertEquals(0, p.waitFor());
        Path started = dir.resolve("started.txt");
        // started.txt may appear or fill after the process has exited, so it is polled up to 50
        // times at 100 ms, about five seconds.
        for (int i = 0; i < 50 && (!Files.exists(started) || Files.size(started) == 0); i++)
            Thread.sleep(100);
        assertEquals("jre7/bin/javaw.exe -jar Test.jar\n", read("started.txt"));
    }

    private String read(String name) throws Exception
    {
        return new String(Files.readAllBytes(dir.resolve(name)));
    }
}
