/*
 * Stand-in, not part of the product: a Java agent that lets Elasticsearch 1.7.6 run on Java 9 and
 * later. Its JvmInfo calls RuntimeMXBean.getBootClassPath(), which throws there; this agent
 * rewrites that one call, in that one class, into bootClassPath() below, which gives "" when the
 * boot class path is not supported. Built into target/profiling-agent.jar (see pom.xml).
 */
package stubs;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.management.RuntimeMXBean;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class JvmInfoAgent {

	public static void premain(String args, Instrumentation inst) {
		inst.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String name, Class<?> cls, ProtectionDomain domain, byte[] bytes) {
				if (!"org/elasticsearch/monitor/jvm/JvmInfo".equals(name))
					return null;
				ClassReader reader = new ClassReader(bytes);
				ClassWriter writer = new ClassWriter(reader, 0);
				reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
					@Override
					public MethodVisitor visitMethod(int access, String m_name, String desc, String sig, String[] exceptions) {
						return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, m_name, desc, sig, exceptions)) {
							@Override
							public void visitMethodInsn(int opcode, String owner, String call, String call_desc, boolean itf) {
								if ("java/lang/management/RuntimeMXBean".equals(owner) && "getBootClassPath".equals(call))
									super.visitMethodInsn(Opcodes.INVOKESTATIC, "stubs/JvmInfoAgent", "bootClassPath",
											"(Ljava/lang/management/RuntimeMXBean;)Ljava/lang/String;", false);
								else
									super.visitMethodInsn(opcode, owner, call, call_desc, itf);
							}
						};
					}
				}, 0);
				return writer.toByteArray();
			}
		});
	}

	public static String bootClassPath(RuntimeMXBean bean) {
		return bean.isBootClassPathSupported() ? bean.getBootClassPath() : "";
	}
}
