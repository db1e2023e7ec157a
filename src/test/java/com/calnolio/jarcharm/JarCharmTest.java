/*
 * Sets up, once for all tests, a keystore, a small unsigned jar that carries leftover signature
 * entries, an attributes file, a Java home whose jarsigner records its arguments, and a time-stamp
 * server on loopback port 8318. The tests then drive JarCharMain.main or JarCharm.process against
 * these shared fixtures. Each test writes to its own file name in the shared temp directory.
 * Outputs are checked by reading every entry through a verifying JarFile, then comparing entry
 * names, manifest main attributes, failure messages and the recorded jarsigner arguments.
 */
package com.calnolio.jarcharm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tsa.TimeStampServer;

/**
 * Runs the tool as its users do, with jarsigner's default TSA URLs sent through the stand-in TSA
 * by the proxy settings that surefire puts in JAVA_TOOL_OPTIONS.
 */
class JarCharmTest {

    /**
     * The class bytes come from the test classpath, so the jar holds a real class file and not
     * made-up content.
     */
    private static final String CLASS_ENTRY = "com/calnolio/jarcharm/JarCharmException.class";

    @TempDir
    static Path dir;
    private static Path input;
    private static Path attributes;
    private static Path javaHome;

    @BeforeAll
    static void setUp() throws Exception {
        // Must run before any signing. The port matches the URL that withJavaHome passes, and
        // start returns only after the socket is bound, so no test can reach the port before it
        // listens.
        TimeStampServer.start(8318);
        // Uses the keytool found on PATH, which writes a PKCS12 store with one RSA key under the
        // alias "signer", valid for 30 days.
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keystore", dir.resolve("keystore.p12").toString(),
                "-storepass", "secret", "-alias", "signer", "-keyalg", "RSA", "-dname", "CN=Tester", "-validity", "30")
                .inheritIO().start();
        // A nonzero exit here would leave the keystore missing, and every later signing would fail
        // for an unrelated reason.
        assertEquals(0, keytool.waitFor());

        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Implementation-Title", "sample");
        input = dir.resolve("input.jar");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(input.toFile()), manifest);
             InputStream classFile = JarCharmException.class.getResourceAsStream("JarCharmException.class")) {
            jar.putNextEntry(new JarEntry(CLASS_ENTRY));
            classFile.transferTo(jar);
            // These names stand for a previous signature's files, but their content is only the
            // name's bytes. The first test expects both to be gone from the signed output.
            for (String stale : List.of("META-INF/CALNOLIO.SF", "META-INF/CALNOLIO.RSA")) {
                jar.putNextEntry(new JarEntry(stale));
                jar.write(stale.getBytes());
            }
        }
        // The three lines test the format: spaces around '=' ("Built-By = tester" must give
        // "tester"), a plain pair, and a line with no '=' that must not stop the run.
        attributes = Files.writeString(dir.resolve("attributes.txt"), "Built-By = tester\nOther=Value\nnot a pair\n");

        // A Java home whose jarsigner writes down its arguments, then runs the real one.
        javaHome = dir.resolve("home");
        // The script saves "$@" to bin/jarsigner.args next to itself ($0.args), then execs the
        // jarsigner of the JVM running the tests. It needs /bin/sh.
        Path jarsigner = Files.createDirectories(javaHome.resolve("bin")).resolve("jarsigner");
        Files.writeString(jarsigner, "#!/bin/sh\necho \"$@\" > \"$0.args\"\nexec '"
                + System.getProperty("java.home") + "/bin/jarsigner' \"$@\"\n");
        // Without the execute bit, launching bin/jarsigner from this home would fail.
        assertTrue(jarsigner.toFile().setExecutable(true));
    }

    private static void run(Path in, Path out, String password, String... more) throws Exception {
        // The extra flags come first, so they win over the ones below.
        List<String> args = new ArrayList<>(List.of(more));
        Collections.addAll(args,
                "--jarinputfile", in.toString(), "--outputfile", out.toString(),
                "--keystore", dir.resolve("keystore.p12").toString(), "--keystore-password", password,
                "--alias", "signer", "--additional-manifest-attributes", attributes.toString());
        // Every call passes the shared attributes file. A test that wants a different file puts
        // its own flag in `more`, which comes first.
        JarCharMain.main(args.toArray(new String[0]));
    }

    /** Opens the jar verifying, checks the class entry is signed and timestamped, and lists the entries. */
    private static List<String> signedEntries(Path jar) throws Exception {
        List<String> names = new ArrayList<>();
        try (JarFile file = new JarFile(jar.toFile(), true)) {
            // JarFile checks an entry's digest and fills in its code signers only after the entry
            // has been read to the end, so every entry is read in full. A tampered entry throws
            // SecurityException here.
            for (JarEntry entry : Collections.list(file.entries())) {
                try (InputStream in = file.getInputStream(entry)) {
                    in.readAllBytes();
                }
                names.add(entry.getName());
            }
            // Looked up after all reads, so verification has finished. Only the first signer is
            // checked for a timestamp.
            CodeSigner[] signers = file.getJarEntry(CLASS_ENTRY).getCodeSigners();
            assertNotNull(signers, "class entry is not signed");
            assertNotNull(signers[0].getTimestamp(), "signature has no timestamp");
        }
        return names;
    }

    @Test
    void commandLineSignsAndTimestampsUnderMergedManifest() throws Exception {
        Path out = dir.resolve("plain.jar");
        run(input, out, "secret");

        List<String> names = signedEntries(out);
        assertFalse(names.contains("META-INF/CALNOLIO.SF"), names.toString());
        assertFalse(names.contains("META-INF/CALNOLIO.RSA"), names.toString());
        // jarsigner names the signature file after the alias in upper case, so alias "signer"
        // gives SIGNER.SF.
        assertTrue(names.contains("META-INF/SIGNER.SF"), names.toString());
        try (JarFile file = new JarFile(out.toFile())) {
            Attributes main = file.getManifest().getMainAttributes();
            // The input manifest's own attribute must survive the merge alongside the two from the
            // file.
            assertEquals("sample", main.getValue("Implementation-Title"));
            assertEquals("tester", main.getValue("Built-By"));
            assertEquals("Value", main.getValue("Other"));
        }
    }

    @Test
    void attributesFileMayBeLeftOutButNotUnreadable() throws Exception {
        Path out = dir.resolve("no-attributes.jar");
        // No --additional-manifest-attributes flag at all, and signing must still succeed.
        JarCharMain.main(new String[] {"--jarinputfile", input.toString(), "--outputfile", out.toString(),
                "--keystore", dir.resolve("keystore.p12").toString(), "--keystore-password", "secret", "--alias", "signer"});
        signedEntries(out);

        Path unread = dir.resolve("unread-attributes.jar");
        Path missing = dir.resolve("missing.txt");
        // The missing path comes through `more`, so it takes precedence over the shared attributes
        // file.
        JarCharmException e = assertThrows(JarCharmException.class,
                () -> run(input, unread, "secret", "--additional-manifest-attributes", missing.toString()));
        assertTrue(e.getMessage().contains("IOException while reading " + missing), e.getMessage());
        // A failed read of the attributes must leave no output jar behind.
        assertFalse(Files.exists(unread));
    }

    @Test
    void pack200RoundTripIsSignedAndLeavesNoPackedFile() throws Exception {
        Path plain = dir.resolve("reference.jar");
        Path packed = dir.resolve("packed.jar");
        run(input, plain, "secret");
        run(input, packed, "secret", "--pack200", "true");

        // Pack200 must change neither the set nor the order of signed entries compared with the
        // plain run.
        assertEquals(signedEntries(plain), signedEntries(packed));
        // The name is the output path with "pack.gz" appended and no separator, which the check
        // expects to have been deleted.
        assertFalse(Files.exists(dir.resolve("packed.jarpack.gz")));
    }

    @Test
    void wrongKeystorePasswordFailsInJarsigner() {
        JarCharmException e = assertThrows(JarCharmException.class,
                () -> run(input, dir.resolve("wrong.jar"), "not-the-password"));
        // The keystore cannot be opened with this password. The check expects the failure to show
        // up as jarsigner's nonzero exit code.
        assertTrue(e.getMessage().startsWith("jarsigner exited with bad error code"), e.getMessage());
    }

    private static JarCharm withJavaHome(String tsaUrl) {
        // The map overrides the file-based attributes used by run, and the test checks for
        // "caller" as Built-By.
        return new JarCharm(Logger.getLogger("test"), dir.resolve("keystore.p12").toString(), "secret", "signer",
                Map.of("Built-By", "caller"), javaHome.toString(), tsaUrl);
    }

    @Test
    void javaHomeAndTsaUrlSignWithThatJarsigner() throws Exception {
        Path out = dir.resolve("caller.jar");
        withJavaHome("http://127.0.0.1:8318/").process(input.toString(), out.toString(), false);

        signedEntries(out);
        try (JarFile file = new JarFile(out.toFile())) {
            assertEquals("caller", file.getManifest().getMainAttributes().getValue("Built-By"));
        }
        String jarsignerArgs = Files.readString(javaHome.resolve("bin/jarsigner.args"));
        // Proves the TSA URL given to the constructor reached the recorded jarsigner command line.
        assertTrue(jarsignerArgs.contains("-tsa http://127.0.0.1:8318/"), jarsignerArgs);
        // The password must reach jarsigner some other way than its arguments, which the script
        // wrote out in plain text.
        assertFalse(jarsignerArgs.contains("secret"), "keystore password in jarsigner's arguments: " + jarsignerArgs);
    }

    @Test
    void tsaUrlWithNothingListeningFails() {
        JarCharmException e = assertThrows(JarCharmException.class,
                () -> withJavaHome("http://127.0.0.1:1/").process(input.toString(), dir.resolve("no-tsa.jar").toString(), false));
        assertTrue(e.getMessage().startsWith("jarsigner exited with bad error code"), e.getMessage());
    }

    @Test
    void missingInputJarIsNamedInTheFailure() {
        Path missing = dir.resolve("missing.jar");
        JarCharmException e = assertThrows(JarCharmException.class, () -> run(missing, dir.resolve("out.jar"), "secret"));
        // The message must contain the missing input path.
        assertTrue(e.getMessage().contains("IOException while processing " + missing), e.getMessage());
    }
}
