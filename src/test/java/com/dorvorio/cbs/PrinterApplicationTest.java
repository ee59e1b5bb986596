/*
 * Checks how PrinterApplication reports a startup failure. One test starts a real server JVM on a
 * port that is already taken. The other calls displayErrorMessage directly and checks its six-line
 * framed layout.
 */
package com.dorvorio.cbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PrinterApplicationTest {

    @Test
    void startOnATakenPortPrintsTheFramedErrorAndExits() throws Exception {
        // Port 0 asks the system for any free port. The socket stays open for the whole block, so
        // the child process cannot bind it.
        try (ServerSocket taken = new ServerSocket(0)) {
            // The child runs with this JVM's java binary and classpath. Its stderr is merged into
            // stdout so one stream carries the whole report.
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                    PrinterApplication.class.getName(), "--server.port=" + taken.getLocalPort()).redirectErrorStream(true).start();
            // The result is true only if the process ends within 60 s. A server that kept running
            // after the error would fail here.
            assertTrue(server.waitFor(60, TimeUnit.SECONDS));
            String output = new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(output.contains("* Error starting the CBS1 Terminal Print server: "), output);
            assertTrue(output.contains("Port " + taken.getLocalPort() + " is already in use"), output);
        }
    }

    @Test
    void errorMessageIsFramedWithTheMessageAndTheErrorsText() {
        // A null message shows how the frame prints an absent message.
        String[] lines = PrinterApplication.displayErrorMessage(null, new IllegalStateException("broken")).split("\n");
        assertEquals(6, lines.length);
        assertEquals("*".repeat(58), lines[0]);
        assertTrue(lines[1].startsWith("* Error starting the CBS1 Terminal Print server: "));
        assertEquals("*", lines[2]);
        // The null message is printed as the text null followed by a trailing space.
        assertEquals("* null ", lines[3]);
        assertEquals("* Error: broken", lines[4]);
        assertEquals(lines[0], lines[5]);
    }
}
