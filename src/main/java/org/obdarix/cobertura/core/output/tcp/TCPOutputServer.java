package org.obdarix.cobertura.core.output.tcp;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.obdarix.cobertura.core.data.CoverageData;
import org.obdarix.cobertura.core.output.IOutputRuntimeData;

public class TCPOutputServer implements IOutputRuntimeData {

    /**
     * <p>
     * Bind the port and answer each connection with the current counts, one
     * "class line hits" line per source line, until the socket is closed
     * </p>
     */
    @Override
    public ServerSocket createOutputServer(int port) {
        try {
            // Binding before the thread starts means a port already in use fails the caller at
            // once, as UncheckedIOException.
            ServerSocket serverSocket = new ServerSocket(port);
            Thread thread = new Thread(() -> {
                // Closing the socket makes accept throw, and this check then ends the loop.
                while (!serverSocket.isClosed()) {
                    // Connections are served one at a time. Each gets the full dump and is closed,
                    // so a client reads until end of stream.
                    try (Socket socket = serverSocket.accept();
                         Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
                        CoverageData.write(writer);
                    } catch (IOException e) {
                        // socket closed at shutdown, or the client left
                    }
                }
            }, "OpenCobertura-TCPOutputServer");
            // As a daemon, this thread does not keep the JVM alive once main returns.
            thread.setDaemon(true);
            thread.start();
            return serverSocket;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
