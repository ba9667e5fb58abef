/*
 * Decides for each loaded class whether to instrument it. The agent argument string is parsed once
 * into include and exclude regex rules. Each transform call checks the class name against those
 * rules, hands matching classes to CoberturaInstrument and returns all others unchanged.
 */
package org.obdarix.cobertura.agent;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import org.obdarix.cobertura.core.instrument.CoberturaInstrument;
import org.obdarix.cobertura.params.AbstractAgentBuilder;
import org.obdarix.cobertura.params.AgentBuilder;

public class CoberturaTransformer implements ClassFileTransformer {

    AbstractAgentBuilder abstractAgentBuilder = new AgentBuilder();

    public CoberturaTransformer(String agentArgs) {
        abstractAgentBuilder.parseAgentArgs(agentArgs);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classBuffer) {

        // Excludes are checked first, so a class that matches both lists is left untouched.
        if (abstractAgentBuilder.isExclude(className)) {
            return classBuffer;
        }

        if (abstractAgentBuilder.isInclude(className)) {
            return modifyClass(classBuffer, className);
        }
        // No include rule matched, so an empty include list means no class is instrumented.
        return classBuffer;
    }

    /**
     * <p>
     * Instrument the class
     * </p>
     *
     * @param classBuffer class buffer
     * @param className   internal class name, e.g. java/lang/Object
     * @return byte[]
     */
    private byte[] modifyClass(byte[] classBuffer, String className) {
        return new CoberturaInstrument().instrument(classBuffer, className);
    }
}
