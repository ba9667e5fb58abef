package org.obdarix.cobertura.sample;

/**
 * <p>
 * Program that CoberturaAgentIT runs with the agent, until its stdin closes; the test names its line numbers
 * </p>
 */
public class SampleApp {

    public static void main(String[] args) throws Exception {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += i;
        }
        new Skipped().run(sum);
        // Tells the test that the counted code has finished running.
        System.out.println("done");
        // Blocks until stdin closes, so the counts can be read while the JVM is still alive.
        System.in.read();
    }

    /**
     * Never called, so its line is reported with 0 hits.
     */
    static void neverCalled() {
        System.out.println("never");
    }

    static class Skipped {
        void run(int sum) {
            System.out.println(sum);
        }
    }
}
