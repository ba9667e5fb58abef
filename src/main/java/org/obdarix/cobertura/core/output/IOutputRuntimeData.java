package org.obdarix.cobertura.core.output;

import java.net.ServerSocket;

/**
 * <p>
 * Serves the coverage data that the running JVM holds
 * </p>
 */
public interface IOutputRuntimeData {

    /**
     * <p>
     * Start serving on the port
     * </p>
     *
     * @param port port to bind
     * @return the bound server socket; closing it stops the server
     */
    ServerSocket createOutputServer(int port);
}
