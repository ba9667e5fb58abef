/*
 * Runs SampleApp in a separate JVM with the agent jar that the agent.jar system property names,
 * and checks the coverage lines it serves over TCP. The program prints "done" and then blocks on
 * stdin, so the test reads the counts while it still runs, then closes stdin to let it exit.
 */
package org.obdarix.cobertura.agent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.obdarix.cobertura.sample.SampleApp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoberturaAgentIT {

    private static BufferedReader reader(InputStream in) {
        return new BufferedReader(new InputStreamReader(in));
    }

    /**
     * Reads every line until the server closes the connection. Refused connections are retried 100
     * ms apart, and the last error is rethrown after 51 failed attempts, about five seconds.
     */
    private static List<String> read(int port) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return reader(socket.getInputStream()).lines().collect(Collectors.toList());
            } catch (IOException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static Process start(String agentArgs) throws IOException {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-javaagent:" + System.getProperty("agent.jar") + "=" + agentArgs,
                "-cp", System.getProperty("java.class.path"), SampleApp.class.getName()).redirectErrorStream(true).start();
    }

    @Test
    void servesLineCountsOfIncludedClasses() throws Exception {
        // Binding port 0 yields a free port, which is released again so that the child JVM can
        // bind it.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String app = SampleApp.class.getName();
        Process process = start("includes=SampleApp,excludes=Skipped,output=tcpserver,port=" + port);
        try {
            BufferedReader out = reader(process.getInputStream());
            // Starting from an empty string forces the first readLine. A null means the output
            // ended before "done".
            for (String line = ""; !"done".equals(line); line = out.readLine()) {
                assertNotNull(line, "the program ended before it was done");
            }
            List<String> lines = read(port);
            assertTrue(lines.contains(app + " 13 3"), lines.toString());
            assertTrue(lines.contains(app + " 21 0"), lines.toString());
            assertFalse(lines.toString().contains("Skipped"), lines.toString());
            // A second read must match, since the counts stay fixed while the program waits on
            // stdin.
            assertEquals(lines, read(port));
            // Closing stdin ends System.in.read, so main returns.
            process.getOutputStream().close();
            assertTrue(process.waitFor(10, TimeUnit.SECONDS), "the JVM did not exit after main");
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    void runsAndExitsWithoutPort() throws Exception {
        Process process = start("includes=SampleApp");
        try {
            process.getOutputStream().close();
            assertTrue(process.waitFor(10, TimeUnit.SECONDS), "the JVM did not exit after main");
            // Error output is merged into this stream by redirectErrorStream.
            String output = reader(process.getInputStream()).lines().collect(Collectors.joining("\n"));
            assertFalse(output.contains("Exception"), output);
        } finally {
            process.destroyForcibly();
        }
    }
}
