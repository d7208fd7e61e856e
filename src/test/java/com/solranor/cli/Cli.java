package com.solranor.cli;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.h2.tools.Server;

/**
 * Test helper: an H2 TCP server for the stand-in driver, shared by the tests of one run, and the
 * program run as users run it, in a child JVM whose output (stdout and stderr) is collected.
 */
public final class Cli {
    public static final int PORT = startServer();

    private final Process process;
    private final StringBuffer out = new StringBuffer();
    private final Thread reader;
    private int seen;
    int exitCode;

    /** With terminal the child gets a pseudo-terminal from script(1), as in a user's shell. */
    Cli(Path dir, boolean terminal, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ConsoleApplication.class.getName()));
        command.addAll(List.of(args));
        if (terminal) {
            String line = command.stream().map(a -> "'" + a.replace("'", "'\\''") + "'").collect(Collectors.joining(" "));
            command = List.of("script", "-qec", "stty cols 120 rows 40; exec " + line, "/dev/null");
        }
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        builder.environment().remove("TERM");
        process = builder.start();
        reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
                // the child is gone
            }
        });
        reader.start();
    }

    /** Runs the program in a fresh working directory with this standard input, to its end. */
    static Cli run(String stdin, String... args) throws Exception {
        return new Cli(Files.createTempDirectory("cli"), false, args).write(stdin).finish();
    }

    /** In a terminal, starts a statement that runs for long, then presses Ctrl+C. */
    static Cli cancelLongStatement(Path dir, String... args) throws Exception {
        Cli cli = new Cli(dir, true, args);
        cli.await("master=> ").write("select count(*) from system_range(1,100000) a, system_range(1,100000) b;\n");
        Thread.sleep(2000);
        return cli.write("\u0003");
    }

    /** A port nothing listens on. */
    static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public interface Action {
        void run() throws Exception;
    }

    /** What the action prints on standard output. */
    public static String printed(Action action) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    /** V1 connection options for the test server, then the given ones. */
    static String[] v1(String... more) {
        return with(new String[] {"--username", "u", "--password", "p", "-p", String.valueOf(PORT)}, more);
    }

    static String[] blue(String... more) {
        return with(new String[] {"-h", "localhost", "-p", String.valueOf(PORT), "--access-token", "x"}, more);
    }

    private static String[] with(String[] first, String[] more) {
        List<String> all = new ArrayList<>(List.of(first));
        all.addAll(List.of(more));
        return all.toArray(new String[0]);
    }

    Cli write(String text) throws IOException {
        process.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().flush();
        return this;
    }

    /** Waits until the output holds text after what the last await found. */
    Cli await(String text) throws InterruptedException {
        int at;
        for (int i = 0; (at = out.indexOf(text, seen)) < 0; i++) {
            if (i == 600) {
                fail("no '" + text + "' in: " + out.substring(seen));
            }
            Thread.sleep(100);
        }
        seen = at + text.length();
        return this;
    }

    Cli finish() throws Exception {
        process.getOutputStream().close();
        if (!process.waitFor(90, TimeUnit.SECONDS)) {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            fail("still running: " + out);
        }
        reader.join();
        exitCode = process.exitValue();
        return this;
    }

    String out() {
        return out.toString();
    }

    private static int startServer() {
        try {
            Path dir = Files.createTempDirectory("h2");
            return Server.createTcpServer("-tcpPort", "0", "-ifNotExists", "-baseDir", dir.toString()).start().getPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
