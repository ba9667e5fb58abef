package org.obdarix.cobertura.agent;

import java.lang.instrument.Instrumentation;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.obdarix.cobertura.core.instrument.CoberturaInstrument;
import org.obdarix.cobertura.core.output.IOutputRuntimeData;
import org.obdarix.cobertura.core.output.tcp.TCPOutputServer;
import org.obdarix.cobertura.params.AgentBuilder;
import org.obdarix.cobertura.util.LoggingUtil;

public class CoberturaAgent {

    private static final Logger logger = Logger.getLogger(CoberturaInstrument.class.getName());

    /**
     * Single worker thread, marked daemon so the output server task never keeps the JVM alive once
     * the application's own threads end.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(1, runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    /**
     * <p>
     * Agent entry point at JVM startup
     * </p>
     *
     * @param agentArgs agent args
     * @param inst      {@link  Instrumentation}
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        try {
            LoggingUtil.printBanner();
            LoggingUtil.setLogging();
            inst.addTransformer(new CoberturaTransformer(agentArgs));
            // The output server is set up off the startup thread, so premain returns and the
            // application starts without waiting on the socket.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    IOutputRuntimeData outputRuntimeData = new TCPOutputServer();
                    // The port comes from static state filled by the CoberturaTransformer
                    // constructor above, so the transformer must be built first. Without a port
                    // option no server is opened and the hook receives null.
                    ServerSocket serverSocket = AgentBuilder.hasPortOption()
                            ? outputRuntimeData.createOutputServer(AgentBuilder.getPortOption()) : null;
                    registerShutdownHook(inst, serverSocket);
                }
            });

            logger.info("OpenCobertura Attach Started");
        } catch (Exception e) {
            // An exception escaping premain aborts JVM startup.
            throw new RuntimeException(e);
        }
    }

    /**
     * <p>
     * Agent entry point when attached to a running JVM
     * </p>
     *
     * @param agentArgs agent args
     * @param inst      {@link  Instrumentation}
     */
    public static void agentmain(String agentArgs, Instrumentation inst) {
        registerShutdownHook(inst, null);
    }

    /**
     * <p>
     * register jvm shutdown hook, closes the output server and stops the executor
     * </p>
     *
     * @param inst         {@link Instrumentation}
     * @param serverSocket output server socket, may be null
     */
    private static void registerShutdownHook(Instrumentation inst, ServerSocket serverSocket) {

        // Closes the socket before shutting down the executor; shutdown does not interrupt a task
        // that is still running.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
                executorService.shutdown();
                logger.info("Shutdown OpenCobertura Attach Service.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
    }
}
