package org.obdarix.cobertura.core.instrument;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.obdarix.cobertura.core.data.CoverageData;

public class CoberturaInstrument {

    /**
     * Internal name with slashes, as the INVOKESTATIC owner must be.
     */
    private static final String COVERAGE_DATA = Type.getInternalName(CoverageData.class);

    /**
     * <p>
     * Insert a hit count at the start of each source line of each method, and
     * record every such line with 0 hits
     * </p>
     *
     * @param classBuffer class buffer
     * @param className   internal class name, e.g. java/lang/Object
     * @return the instrumented class
     */
    public byte[] instrument(byte[] classBuffer, String className) {
        String name = className.replace('/', '.');
        ClassNode classNode = new ClassNode();
        // Flags 0 keep the stack map frames and line numbers that the loop below relies on.
        new ClassReader(classBuffer).accept(classNode, 0);
        for (MethodNode method : classNode.methods) {
            // toArray takes a copy, so the calls inserted during the loop are not visited again.
            for (AbstractInsnNode node : method.instructions.toArray()) {
                if (!(node instanceof LineNumberNode)) {
                    continue;
                }
                int line = ((LineNumberNode) node).line;
                // after the frame of a branch target, else the verifier finds no frame there
                AbstractInsnNode at = node.getNext() instanceof FrameNode ? node.getNext() : node;
                InsnList hit = new InsnList();
                hit.add(new LdcInsnNode(name));
                // The Integer constant pushes an int, which matches the "(Ljava/lang/String;I)V"
                // descriptor.
                hit.add(new LdcInsnNode(line));
                hit.add(new MethodInsnNode(Opcodes.INVOKESTATIC, COVERAGE_DATA, "hit", "(Ljava/lang/String;I)V", false));
                method.instructions.insert(at, hit);
                // Registering here, at load time, lets lines that never run show up with 0 hits.
                CoverageData.register(name, line);
            }
        }
        // COMPUTE_MAXS accounts for the two extra stack slots. Frames are not recomputed, which is
        // why the call goes after an existing frame.
        ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        classNode.accept(classWriter);
        return classWriter.toByteArray();
    }
}
