/*
 * Checks that CoberturaTransformer instruments only classes matched by an include and by no
 * exclude, and that it rejects an unknown option name.
 */
package org.obdarix.cobertura.agent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoberturaTransformerTest {

    private final CoberturaTransformer transformer = new CoberturaTransformer(
            "includes=com.sample.*:com.demoapp.*,excludes=com.sample.internal,output=tcpserver,port=6300");

    private boolean instruments(String className) throws Exception {
        // Its own compiled class serves as a real class file to transform.
        byte[] classBuffer = Files.readAllBytes(Paths.get(getClass().getResource("CoberturaTransformerTest.class").toURI()));
        // Instrumentation is detected by identity: a skipped class returns the same array.
        return transformer.transform(null, className, null, null, classBuffer) != classBuffer;
    }

    @Test
    void instrumentsIncludedClassesThatNoExcludeMatches() throws Exception {
        assertTrue(instruments("com/sample/Demo"));
        assertTrue(instruments("com/demoapp/Demo"));
        // The excluded package lies inside an included one.
        assertFalse(instruments("com/sample/internal/Demo"));
        assertFalse(instruments("org/other/Demo"));
    }

    @Test
    void refusesUnknownOptionName() {
        // "include" lacks the s of the includes option.
        assertThrows(IllegalArgumentException.class, () -> new CoberturaTransformer("include=com.sample.*"));
    }
}
