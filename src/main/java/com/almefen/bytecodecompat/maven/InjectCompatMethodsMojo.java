/*
 * Adds methods with fixed, generated bodies to compiled class files in the build output directory
 * after compilation. Each configured ClassPatch names a class file, which is parsed with
 * Javassist's ClassFile. Each of its MethodPatch entries is checked against the existing methods
 * by name plus descriptor, then skipped or replaced. A body of one of four kinds is then built and
 * added, and the file is written back only when at least one method was added. Static helpers
 * check the configuration, check the descriptor's return type against the kind, turn access words
 * into flags, and size the locals and stack.
 */
package com.almefen.bytecodecompat.maven;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javassist.Modifier;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;
import javassist.bytecode.DuplicateMemberException;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(
        name = "inject-compat-methods",
        defaultPhase = LifecyclePhase.PROCESS_CLASSES,
        threadSafe = true
)
public class InjectCompatMethodsMojo extends AbstractMojo {

    /**
     * Root that dotted class names are resolved against; it is read-only and set to the project's
     * compiled output directory.
     */
    @Parameter(defaultValue = "${project.build.outputDirectory}", required = true, readonly = true)
    private File classesDirectory;

    /**
     * Class patches are applied in list order, and each one reads and writes its own class file.
     */
    @Parameter(required = true)
    private List<ClassPatch> patches = new ArrayList<>();

    @Override
    public void execute() throws MojoExecutionException {
        // A missing output directory or an empty patch list ends the goal quietly instead of
        // failing the build.
        if (classesDirectory == null || !classesDirectory.exists()) {
            getLog().info("No classes directory found, skipping.");
            return;
        }

        if (patches == null || patches.isEmpty()) {
            getLog().info("No bytecode compatibility patches configured, skipping.");
            return;
        }

        for (ClassPatch patch : patches) {
            patchClass(patch);
        }
    }

    /**
     * Validates the class name, locates the class file, and applies each method patch to one
     * in-memory ClassFile. All I/O and bytecode errors are wrapped in MojoExecutionException.
     */
    private void patchClass(ClassPatch patch) throws MojoExecutionException {
        if (patch.className == null || patch.className.trim().isEmpty()) {
            throw new MojoExecutionException("Patch entry missing className");
        }

        // Dots become directory separators, so "a.b.C" resolves to a/b/C.class under
        // classesDirectory.
        Path classFilePath = classesDirectory.toPath().resolve(patch.className.replace('.', File.separatorChar) + ".class");
        if (!Files.exists(classFilePath)) {
            // With failIfMissingClass left at false, an absent class only logs a warning and the
            // remaining patches still run.
            if (patch.failIfMissingClass) {
                throw new MojoExecutionException("Target class not found: " + classFilePath);
            }
            getLog().warn("Target class not found, skipping: " + patch.className);
            return;
        }

        try {
            ClassFile classFile;
            // The input stream is closed before any write, so the same path can be reopened for
            // output below.
            try (DataInputStream in = new DataInputStream(Files.newInputStream(classFilePath))) {
                classFile = new ClassFile(in);
            }
            boolean changed = false;

            if (patch.methods != null) {
                for (MethodPatch methodPatch : patch.methods) {
                    // Identity is name plus descriptor, so an overload with a different descriptor
                    // does not count as existing.
                    if (methodExists(classFile, methodPatch.name, methodPatch.descriptor)) {
                        if (!methodPatch.overwriteExisting) {
                            getLog().info("Method already exists, skipping: " + patch.className + "#" + methodPatch.name + methodPatch.descriptor);
                            continue;
                        }
                        // The old method is removed before the new one is added. Otherwise
                        // addMethod would meet a duplicate name and descriptor.
                        removeMethod(classFile, methodPatch.name, methodPatch.descriptor);
                    }

                    classFile.addMethod(buildMethod(classFile, methodPatch));
                    changed = true;
                    getLog().info("Injected method: " + patch.className + "#" + methodPatch.name + methodPatch.descriptor);
                }
            }

            // The file is left untouched when every method patch was skipped as already present.
            if (changed) {
                try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(classFilePath))) {
                    classFile.write(out);
                }
            }
        } catch (IOException | BadBytecode | DuplicateMemberException e) {
            throw new MojoExecutionException("Failed patching class " + patch.className, e);
        }
    }

    private static boolean methodExists(ClassFile cf, String name, String descriptor) {
        for (MethodInfo mi : cf.getMethods()) {
            if (mi.getName().equals(name) && mi.getDescriptor().equals(descriptor)) {
                return true;
            }
        }
        return false;
    }

    private static void removeMethod(ClassFile cf, String name, String descriptor) {
        List<MethodInfo> methods = cf.getMethods();
        for (int i = 0; i < methods.size(); i++) {
            MethodInfo mi = methods.get(i);
            if (mi.getName().equals(name) && mi.getDescriptor().equals(descriptor)) {
                methods.remove(i);
                return;
            }
        }
    }

    /**
     * Creates a MethodInfo in the class's own constant pool, so LDC and GETSTATIC entries land in
     * that pool. It then emits a body chosen by kind and attaches it as the Code attribute.
     */
    private MethodInfo buildMethod(ClassFile classFile, MethodPatch patch) throws BadBytecode, MojoExecutionException {
        validateMethodPatch(patch);

        ConstPool cp = classFile.getConstPool();
        MethodInfo mi = new MethodInfo(cp, patch.name, patch.descriptor);
        int accessFlags = parseAccessFlags(patch.access);
        mi.setAccessFlags(accessFlags);

        Bytecode bc = new Bytecode(cp);
        // max_locals must cover the receiver and every parameter, even though none of the
        // generated bodies reads a local.
        bc.setMaxLocals(computeMaxLocals(patch.descriptor, Modifier.isStatic(accessFlags)));

        switch (patch.kind) {
            case "NO_OP_VOID":
                // Only a method with a V return type may get a bare RETURN.
                ensureReturnType(patch.descriptor, "V", patch.kind);
                bc.addOpcode(Opcode.RETURN);
                bc.setMaxStack(0);
                break;

            case "RETURN_NULL":
                // Any single-character return descriptor is rejected, which covers primitive
                // returns and V, before ACONST_NULL is emitted.
                ensureReferenceReturnType(patch.descriptor, patch.kind);
                bc.addOpcode(Opcode.ACONST_NULL);
                bc.addOpcode(Opcode.ARETURN);
                bc.setMaxStack(1);
                break;

            case "RETURN_STRING":
                ensureReturnType(patch.descriptor, "Ljava/lang/String;", patch.kind);
                if (patch.stringValue == null) {
                    throw new MojoExecutionException("RETURN_STRING requires stringValue for " + patch.name + patch.descriptor);
                }
                // The string becomes a constant-pool entry pushed by LDC, so the stack peaks at
                // one slot.
                bc.addLdc(patch.stringValue);
                bc.addOpcode(Opcode.ARETURN);
                bc.setMaxStack(1);
                break;

            case "RETURN_STATIC_FIELD":
                // All three field coordinates are required because GETSTATIC is emitted from them
                // directly.
                if (patch.fieldOwner == null || patch.fieldName == null || patch.fieldDescriptor == null) {
                    throw new MojoExecutionException("RETURN_STATIC_FIELD requires fieldOwner, fieldName, and fieldDescriptor for " + patch.name + patch.descriptor);
                }
                ensureReturnType(patch.descriptor, methodReturnDescriptor(patch.descriptor), patch.kind);
                // The method's return descriptor must equal the field descriptor exactly. For
                // example, "()J" needs fieldDescriptor "J".
                if (!methodReturnDescriptor(patch.descriptor).equals(patch.fieldDescriptor)) {
                    throw new MojoExecutionException("Method return type and fieldDescriptor differ for " + patch.name + patch.descriptor);
                }
                // The owner may be written with dots; it is converted to slash form for the
                // constant pool.
                bc.addGetstatic(toInternalName(patch.fieldOwner), patch.fieldName, patch.fieldDescriptor);
                addTypedReturn(bc, patch.fieldDescriptor);
                // A long or double field takes two stack slots and any other type takes one.
                bc.setMaxStack(fieldSlotSize(patch.fieldDescriptor));
                break;

            default:
                throw new MojoExecutionException("Unsupported method patch kind: " + patch.kind);
        }

        mi.setCodeAttribute(bc.toCodeAttribute());
        return mi;
    }

    /**
     * Checks only that name, descriptor and kind are non-null and non-empty. The descriptor's
     * syntax is not checked here.
     */
    private static void validateMethodPatch(MethodPatch patch) throws MojoExecutionException {
        if (patch.name == null || patch.name.isEmpty()) {
            throw new MojoExecutionException("Method patch missing name");
        }
        if (patch.descriptor == null || patch.descriptor.isEmpty()) {
            throw new MojoExecutionException("Method patch missing descriptor for " + patch.name);
        }
        if (patch.kind == null || patch.kind.isEmpty()) {
            throw new MojoExecutionException("Method patch missing kind for " + patch.name + patch.descriptor);
        }
    }

    private static String toInternalName(String className) {
        return className.replace('.', '/');
    }

    private static void ensureReferenceReturnType(String methodDescriptor, String kind) throws MojoExecutionException {
        String ret = methodReturnDescriptor(methodDescriptor);
        // The condition is true for any one-character return descriptor, so only multi-character
        // descriptors pass.
        if (ret.length() == 1 && !"L".equals(ret.substring(0, 1)) && !"[".equals(ret.substring(0, 1))) {
            throw new MojoExecutionException(kind + " requires a reference return type, got " + ret);
        }
    }

    private static void ensureReturnType(String methodDescriptor, String expected, String kind) throws MojoExecutionException {
        String ret = methodReturnDescriptor(methodDescriptor);
        if (!expected.equals(ret)) {
            throw new MojoExecutionException(kind + " requires return type " + expected + " but got " + ret);
        }
    }

    /**
     * Takes everything after the last ')'. For example, "(I)Ljava/lang/String;" gives
     * "Ljava/lang/String;".
     */
    private static String methodReturnDescriptor(String methodDescriptor) {
        return methodDescriptor.substring(methodDescriptor.lastIndexOf(')') + 1);
    }

    /**
     * A null or blank string gives PUBLIC alone. Otherwise the whitespace-separated words are
     * OR-ed together, so "public static" gives 0x0001 | 0x0008 = 0x0009. Any other word throws
     * IllegalArgumentException.
     */
    private static int parseAccessFlags(String access) {
        if (access == null || access.trim().isEmpty()) {
            return Modifier.PUBLIC;
        }
        int flags = 0;
        for (String token : access.trim().split("\\s+")) {
            switch (token) {
                case "public": flags |= Modifier.PUBLIC; break;
                case "private": flags |= Modifier.PRIVATE; break;
                case "protected": flags |= Modifier.PROTECTED; break;
                case "static": flags |= Modifier.STATIC; break;
                case "final": flags |= Modifier.FINAL; break;
                case "bridge": flags |= AccessFlag.BRIDGE; break;
                case "synthetic": flags |= AccessFlag.SYNTHETIC; break;
                default:
                    throw new IllegalArgumentException("Unsupported access token: " + token);
            }
        }
        return flags;
    }

    /**
     * Picks the return opcode from the first character of the descriptor. Every int-like type (I,
     * Z, B, S, C) uses IRETURN, and objects and arrays use ARETURN.
     */
    private static void addTypedReturn(Bytecode bc, String descriptor) {
        switch (descriptor.charAt(0)) {
            case 'L':
            case '[':
                bc.addOpcode(Opcode.ARETURN);
                break;
            case 'I':
            case 'Z':
            case 'B':
            case 'S':
            case 'C':
                bc.addOpcode(Opcode.IRETURN);
                break;
            case 'J':
                bc.addOpcode(Opcode.LRETURN);
                break;
            case 'F':
                bc.addOpcode(Opcode.FRETURN);
                break;
            case 'D':
                bc.addOpcode(Opcode.DRETURN);
                break;
            case 'V':
                bc.addOpcode(Opcode.RETURN);
                break;
            default:
                throw new IllegalArgumentException("Unsupported return descriptor: " + descriptor);
        }
    }

    /**
     * Uses the JVM rule that long and double values fill two stack slots.
     */
    private static int fieldSlotSize(String descriptor) {
        char c = descriptor.charAt(0);
        return (c == 'J' || c == 'D') ? 2 : 1;
    }

    /**
     * Counts local slots, starting at 1 for the implicit receiver of an instance method. For
     * "(JLjava/lang/String;[I)V" on an instance method, the trace gives 1, then 3 after J, 4 after
     * the String and 5 after [I, so the result is 5.
     */
    private static int computeMaxLocals(String descriptor, boolean isStatic) {
        int locals = isStatic ? 0 : 1;
        // Parsing assumes the descriptor starts with '(' and contains ')'.
        int i = 1; // after '('
        while (descriptor.charAt(i) != ')') {
            switch (descriptor.charAt(i)) {
                case 'L':
                    locals++;
                    // An object parameter takes one slot, and the scan jumps past the ';' that
                    // ends its class name.
                    i = descriptor.indexOf(';', i) + 1;
                    break;
                case '[':
                    locals++;
                    // An array of any depth counts as one reference slot. The scan skips the
                    // leading '[' characters, then either a single primitive character or a whole
                    // L...; name.
                    i++;
                    while (descriptor.charAt(i) == '[') i++;
                    if (descriptor.charAt(i) == 'L') {
                        i = descriptor.indexOf(';', i) + 1;
                    } else {
                        i++;
                    }
                    break;
                case 'J':
                case 'D':
                    // Long and double parameters each take two local slots.
                    locals += 2;
                    i++;
                    break;
                case 'Z':
                case 'B':
                case 'C':
                case 'S':
                case 'I':
                case 'F':
                    locals++;
                    i++;
                    break;
                default:
                    // Any other character, such as V inside the parentheses, makes the descriptor
                    // invalid.
                    throw new IllegalArgumentException("Bad method descriptor: " + descriptor);
            }
        }
        return locals;
    }

    /**
     * One configured target class, together with the methods to add to it.
     */
    public static class ClassPatch {
        @Parameter(required = true)
        private String className;

        /**
         * Decides whether an absent class file fails the build or is only logged as a warning.
         */
        @Parameter(defaultValue = "false")
        private boolean failIfMissingClass;

        @Parameter(required = true)
        private List<MethodPatch> methods = new ArrayList<>();
    }

    /**
     * One method to add, given by name, JVM descriptor, access words and a body kind.
     */
    public static class MethodPatch {
        @Parameter(required = true)
        private String name;

        @Parameter(required = true)
        private String descriptor;

        /**
         * Space-separated words from public, private, protected, static, final, bridge and
         * synthetic.
         */
        @Parameter(defaultValue = "public")
        private String access;

        /**
         * Supported kinds:
         * - NO_OP_VOID
         * - RETURN_NULL
         * - RETURN_STRING      (provide stringValue)
         * - RETURN_STATIC_FIELD (provide fieldOwner/fieldName/fieldDescriptor)
         */
        @Parameter(required = true)
        private String kind;

        /**
         * When true, an existing method with the same name and descriptor is replaced instead of
         * skipped.
         */
        @Parameter(defaultValue = "false")
        private boolean overwriteExisting;

        /**
         * Only read for RETURN_STRING, where it must be non-null.
         */
        @Parameter
        private String stringValue;

        /**
         * Only read for RETURN_STATIC_FIELD. Dotted or slashed class names are both accepted.
         */
        @Parameter
        private String fieldOwner;

        @Parameter
        private String fieldName;

        /**
         * Must equal the method's return descriptor, and its first character selects the return
         * opcode.
         */
        @Parameter
        private String fieldDescriptor;
    }
}
