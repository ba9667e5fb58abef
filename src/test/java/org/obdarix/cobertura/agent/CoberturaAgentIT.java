package org.obdarix.cobertura.agent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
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

    @Test
    void servesLineCountsOfIncludedClasses() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String app = SampleApp.class.getName();
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-javaagent:" + System.getProperty("agent.jar")
                        + "=includes=SampleApp,excludes=Skipped,output=tcpserver,port=" + port,
                "-cp", System.getProperty("java.class.path"), app).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            BufferedReader out = reader(process.getInputStream());
            for (String line = ""; !"done".equals(line); line = out.readLine()) {
                assertNotNull(line, "the program ended before it was done");
            }
            List<String> lines = read(port);
            assertTrue(lines.contains(app + " 13 3"), lines.toString());
            assertTrue(lines.contains(app + " 20 0"), lines.toString());
            assertFalse(lines.toString().contains("Skipped"), lines.toString());
            assertEquals(lines, read(port));
        } finally {
            process.destroyForcibly();
        }
    }
}
