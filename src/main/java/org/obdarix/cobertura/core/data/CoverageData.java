package org.obdarix.cobertura.core.data;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>
 * Line hit counts of the instrumented classes, called by their inserted code
 * </p>
 */
public class CoverageData {

    /**
     * Class name with dots, then source line, then hit count. Both levels are concurrent maps, so
     * instrumented code on any thread can count without locking.
     */
    private static final ConcurrentMap<String, ConcurrentMap<Integer, AtomicLong>> COUNTS =
            new ConcurrentHashMap<>();

    /**
     * <p>
     * Record a source line of an instrumented class, with 0 hits
     * </p>
     *
     * @param className class name with dots
     * @param line      source line
     */
    public static void register(String className, int line) {
        COUNTS.computeIfAbsent(className, name -> new ConcurrentHashMap<>())
                .putIfAbsent(line, new AtomicLong());
    }

    /**
     * <p>
     * Count one run of a source line
     * </p>
     *
     * @param className class name with dots
     * @param line      source line
     */
    public static void hit(String className, int line) {
        // Only a class and line passed to register first can be counted. For any other, get
        // returns null and this throws NullPointerException.
        COUNTS.get(className).get(line).incrementAndGet();
    }

    /**
     * <p>
     * Write one "class line hits" line per source line, sorted here so that hits stay two hash lookups
     * </p>
     *
     * @param writer where to write
     */
    public static void write(Writer writer) throws IOException {
        // The TreeMap copies sort the keys. Counts are still read live, so a count may still
        // change while the output is being written.
        for (Map.Entry<String, ConcurrentMap<Integer, AtomicLong>> clazz : new TreeMap<>(COUNTS).entrySet()) {
            for (Map.Entry<Integer, AtomicLong> line : new TreeMap<>(clazz.getValue()).entrySet()) {
                // AtomicLong's toString prints its current value.
                writer.write(clazz.getKey() + " " + line.getKey() + " " + line.getValue() + "\n");
            }
        }
    }
}
