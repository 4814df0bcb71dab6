/*
 * Exercises InjectCompatMethodsMojo by writing its private fields through reflection and pointing
 * its classes directory at a temporary folder. Most cases copy the compiled Sample class into that
 * folder, wrap one MethodPatch in a ClassPatch that names Sample, and compare the message of
 * whatever exception execute throws. Other cases check that execute returns quietly when there is
 * nothing to do. One case checks that a patch for a method Sample already declares leaves the
 * class file's modification time as it was.
 */
package com.almefen.bytecodecompat.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs the goal with its fields set as Maven's configuration sets them. The jobs that succeed are
 * run in a real Maven build by the invoker project under src/it/consumer.
 */
class InjectCompatMethodsMojoTest {

    /** The class file that the method patches below are applied to. */
    public static class Sample {
        /**
         * Gives Sample its own toString()Ljava/lang/String;, so the patch in
         * leavesClassFileUntouchedWhenEveryMethodExists names a method the class file already
         * declares.
         */
        @Override
        public String toString() {
            return "sample";
        }
    }

    /**
     * Binary name with a dollar sign before Sample, so paths built from it end in
     * InjectCompatMethodsMojoTest$Sample.class, the class file's own name.
     */
    private static final String SAMPLE = Sample.class.getName();

    /**
     * JUnit gives each test, and each parameterized invocation, a fresh folder, so copySample
     * never meets a file left by another case.
     */
    @TempDir
    Path classes;

    /**
     * Passes only if neither execute call throws; the second call uses an existing but empty
     * directory with a null patch list.
     */
    @Test
    void skipsQuietlyWithoutClassesDirectoryOrPatches() throws Exception {
        // The patch has no className, so it would fail if it were applied.
        set(mojo(classes.resolve("absent")), "patches", Collections.singletonList(new InjectCompatMethodsMojo.ClassPatch())).execute();
        set(mojo(classes), "patches", null).execute();
    }

    @Test
    void failsOnClassPatchErrors() throws Exception {
        assertEquals("Patch entry missing className", failure(new InjectCompatMethodsMojo.ClassPatch()));
        // Sample is not copied here, so the lookup of classes/demo/Missing.class fails, and the
        // message carries that full path, built from the dotted name.
        InjectCompatMethodsMojo.ClassPatch missing = set(set(new InjectCompatMethodsMojo.ClassPatch(), "className", "demo.Missing"), "failIfMissingClass", true);
        assertEquals("Target class not found: " + classes.resolve("demo").resolve("Missing.class"), failure(missing));
    }

    @Test
    void leavesClassFileUntouchedWhenEveryMethodExists() throws Exception {
        Path file = copySample();
        // Any write by execute would move the time to the current clock, away from 1000 ms.
        file.toFile().setLastModified(1000L);
        set(mojo(classes), "patches", Collections.singletonList(classPatch(method("toString", "()Ljava/lang/String;", "RETURN_STRING", null, "new", null, null, null)))).execute();
        assertEquals(1000L, file.toFile().lastModified());
    }

    /**
     * Columns are name, descriptor, kind, access, stringValue, fieldOwner, fieldName,
     * fieldDescriptor and the expected message. Blank cells arrive as null and values are trimmed,
     * so the first row has no name and the fourth passes "public sealed" as access.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "     | ()V                   | NO_OP_VOID          |              |    |          |   |   | Method patch missing name",
            "m    |                       | NO_OP_VOID          |              |    |          |   |   | Method patch missing descriptor for m",
            "m    | ()V                   |                     |              |    |          |   |   | Method patch missing kind for m()V",
            "m    | ()V                   | NO_OP_VOID          | public sealed|    |          |   |   | Unsupported access token: sealed",
            "m    | ()I                   | NO_OP_VOID          |              |    |          |   |   | NO_OP_VOID requires return type V but got I",
            "m    | ()I                   | RETURN_NULL         |              |    |          |   |   | RETURN_NULL requires a reference return type, got I",
            "m    | ()Ljava/lang/Object;  | RETURN_STRING       |              | s  |          |   |   | RETURN_STRING requires return type Ljava/lang/String; but got Ljava/lang/Object;",
            "m    | ()Ljava/lang/String;  | RETURN_STRING       |              |    |          |   |   | RETURN_STRING requires stringValue for m()Ljava/lang/String;",
            "m    | ()J                   | RETURN_STATIC_FIELD |              |    |          |   |   | RETURN_STATIC_FIELD requires fieldOwner, fieldName, and fieldDescriptor for m()J",
            "m    | ()J                   | RETURN_STATIC_FIELD |              |    | demo.C   | F | I | Method return type and fieldDescriptor differ for m()J",
            "m    | ()V                   | RETURN_ZERO         |              |    |          |   |   | Unsupported method patch kind: RETURN_ZERO",
    })
    void failsOnMethodPatchErrors(String name, String descriptor, String kind, String access, String stringValue,
                                  String fieldOwner, String fieldName, String fieldDescriptor, String message) throws Exception {
        // Copies Sample so that the named class file is present for every row.
        copySample();
        assertEquals(message, failure(classPatch(method(name, descriptor, kind, access, stringValue, fieldOwner, fieldName, fieldDescriptor))));
    }

    private InjectCompatMethodsMojo mojo(Path classesDirectory) throws Exception {
        return set(new InjectCompatMethodsMojo(), "classesDirectory", classesDirectory.toFile());
    }

    /**
     * Accepts any Exception subtype from execute and returns only its message, so tests compare
     * text, not type.
     */
    private String failure(InjectCompatMethodsMojo.ClassPatch patch) throws Exception {
        InjectCompatMethodsMojo mojo = set(mojo(classes), "patches", Collections.singletonList(patch));
        return assertThrows(Exception.class, mojo::execute).getMessage();
    }

    private Path copySample() throws Exception {
        // The file-system path uses the platform separator, while the resource path below uses '/'
        // with a leading slash to look up from the classpath root. Files.copy without options
        // throws if the file exists, so this runs at most once per test.
        Path file = classes.resolve(SAMPLE.replace('.', File.separatorChar) + ".class");
        Files.createDirectories(file.getParent());
        try (InputStream in = Sample.class.getResourceAsStream("/" + SAMPLE.replace('.', '/') + ".class")) {
            Files.copy(in, file);
        }
        return file;
    }

    private static InjectCompatMethodsMojo.ClassPatch classPatch(InjectCompatMethodsMojo.MethodPatch method) throws Exception {
        return set(set(new InjectCompatMethodsMojo.ClassPatch(), "className", SAMPLE), "methods", Collections.singletonList(method));
    }

    private static InjectCompatMethodsMojo.MethodPatch method(String name, String descriptor, String kind, String access, String stringValue,
                                                              String fieldOwner, String fieldName, String fieldDescriptor) throws Exception {
        InjectCompatMethodsMojo.MethodPatch method = new InjectCompatMethodsMojo.MethodPatch();
        set(set(set(set(method, "name", name), "descriptor", descriptor), "kind", kind), "access", access);
        return set(set(set(set(method, "stringValue", stringValue), "fieldOwner", fieldOwner), "fieldName", fieldName), "fieldDescriptor", fieldDescriptor);
    }

    /**
     * Looks the field up only on the target's runtime class, not its superclasses, and makes
     * private fields writable. It returns the target so calls can be chained.
     */
    private static <T> T set(T target, String fieldName, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(target, value);
        return target;
    }
}
