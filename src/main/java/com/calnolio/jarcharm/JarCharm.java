/*
 * Rebuilds a jar with a merged manifest, optionally round-trips it through Pack200, then signs it
 * by running the JDK jarsigner tool as a child process. charmJar drives the steps in order: copy
 * entries into a new jar without the old manifest and listed signature files, repack if asked,
 * then sign against one given timestamp URL or a fixed fallback list. The keystore password
 * reaches jarsigner through an environment variable, two gobbler threads drain its output, and the
 * signed jar is read back once to check it still parses. SignerException only moves signing on to
 * the next timestamp URL; other failures surface as JarCharmException.
 */
package com.calnolio.jarcharm;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.glavo.pack200.Pack200;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("WeakerAccess")
public class JarCharm {

    /**
     * Timestamp authority URLs tried in this order when no tsaUrl was given; signing stops at the
     * first one that succeeds.
     */
    private static final String[] tsaUrls = new String[] {
            "http://tsa.starfieldtech.com",
            "http://timestamp.digicert.com",
            "http://sha256timestamp.ws.symantec.com/sha256/timestamp",
            "http://timestamp.comodoca.com/authenticode"
    };

    /**
     * Exact, case-sensitive entry names left out of the copy; the manifest must be skipped because
     * JarOutputStream already writes the merged one, and a second entry of that name would fail as
     * a duplicate.
     */
    private static final Set<String> excludedEntries = new HashSet<>(Arrays.asList(
            "META-INF/MANIFEST.MF",
            "META-INF/CALNOLIO.SF",
            "META-INF/CALNOLIO.RSA"));

    /** Hands the keystore password to jarsigner, so it stays out of the process argument list. */
    private static final String STOREPASS_ENV = "JARCHARM_STOREPASS";

    private final Logger logger;
    private final String keystorePath;
    private final String keystorePassword;
    private final String keyAlias;
    /**
     * Null means jarsigner is resolved from PATH.
     */
    @Nullable private final String javaHome;
    /**
     * Null means the fixed tsaUrls list is tried instead of a single URL.
     */
    @Nullable private final String tsaUrl;


    private final Map<String, String> manifestAttributes;

    /**
     * Leaves javaHome and tsaUrl null: jarsigner from PATH and the fallback timestamp list.
     */
    public JarCharm(Logger logger, String keystorePath, String keystorePassword,
                    String keyAlias, Map<String, String> additionalManifestAttributes) {
        this(logger, keystorePath, keystorePassword, keyAlias, additionalManifestAttributes, null, null);
    }

    public JarCharm(Logger logger,
                    String keystorePath, String keystorePassword, String keyAlias,
                    Map<String, String> additionalManifestAttributes,
                    @Nullable String javaHome,
                    @Nullable String tsaUrl) {
        this.logger = logger;
        this.keystorePath = keystorePath;
        this.keystorePassword = keystorePassword;
        this.keyAlias = keyAlias;
        this.manifestAttributes = additionalManifestAttributes;
        this.javaHome = javaHome;
        this.tsaUrl = tsaUrl;

    }

    public void process(String inputJar, String outputJar, boolean pack200) throws JarCharmException {
        charmJar(inputJar, outputJar, this.keystorePath, this.keystorePassword, this.keyAlias, pack200);
    }

    @SuppressWarnings("Duplicates")
    private void charmJar(String inputJar, String outputJar,
                          String keystorePath, String keystorePassword, String keyAlias,
                          boolean pack200) throws JarCharmException {
        File tempDir = null;
        try {
            // The input jar stays open through signing, but it is only used to read the old
            // manifest; writeUnsignedJar opens its own handle.
            try (JarFile jar = new JarFile(inputJar)) {
                tempDir = createTempDirectory();
                logger.fine("*** Charming: " + inputJar + " ***");

                logger.finest("Getting old manifest...");
                Manifest manifest = jar.getManifest();
                logger.finest("done.");

                logger.finest("Adding new attributes to manifest...");
                // mergeAttributes works on a copy, so the open JarFile's manifest is not changed;
                // attributes from the file override same-named main attributes.
                manifest = mergeAttributes(manifest, this.manifestAttributes);
                logger.finest("done.");

                logger.finest("Creating new Jar, with new manifest and without old acme signature files...");
                writeUnsignedJar(inputJar, manifest, outputJar);
                logger.finest("done.");

                if (pack200) {
                    // Appended with no separator: "app.jar" gives "app.jarpack.gz".
                    String packedOutputJar = outputJar + "pack.gz";

                    logger.finest("Pack200 enabled!");

                    logger.finest("Packing...");
                    packJar(outputJar, packedOutputJar);
                    // The unsigned jar is deleted only after packJar has read it, and unpackJar
                    // then writes a fresh file at the same path, so signing below works on the
                    // unpacked bytes.
                    deleteFile(outputJar);
                    logger.finest("done.");

                    logger.finest("Unpacking...");
                    unpackJar(packedOutputJar, outputJar);
                    logger.finest("done.");

                    logger.finest("Deleting packed file...");
                    deleteFile(packedOutputJar);
                    logger.finest("done.");
                }

                logger.finest("Signing new jar...");
                if(tsaUrl != null) {
                    logger.fine("Using tsa url: " + tsaUrl);
                    try {
                        // With a fixed URL there is one attempt; a SignerException ends the run
                        // instead of falling back.
                        runJarsigner(javaHome, outputJar, keystorePath, keystorePassword, keyAlias, logger, tsaUrl);
                    } catch (SignerException e) {
                        throw new JarCharmException("Failed to verify jar", e);
                    }
                } else {
                    // Tries each fallback URL in turn: if the first two raise SignerException and
                    // the third succeeds, the loop breaks at index 2. Only SignerException leads
                    // to another attempt; a non-zero jarsigner exit or an IOException ends signing
                    // at once.
                    for(int i=0;i<tsaUrls.length;i++) {
                        try {
                            logger.fine("Using tsa url: " + tsaUrls[i]);
                            runJarsigner(javaHome, outputJar, keystorePath, keystorePassword, keyAlias, logger, tsaUrls[i]);
                            break;
                        } catch (SignerException e) {
                            logger.severe("Exception while signing of jar: " + e.getMessage());
                            // At the last index (i = 3 with four URLs) the failure is rethrown
                            // instead of retried.
                            if(i+1 >= tsaUrls.length)
                                throw new JarCharmException("Failed to verify jar", e);
                        }
                    }
                }

                logger.fine("done.");
                logger.finest("Have a nice day!");
            }
        } catch (IOException e) {
            // IOExceptions from every step, including the read-back after signing, are wrapped
            // with the input path.
            throw new JarCharmException("IOException while processing " + inputJar, e);
        } finally {
            // tempDir is set only after the input jar opened, so a failed open skips this;
            // File.delete removes only an empty directory.
            if (tempDir != null) {
                //noinspection ResultOfMethodCallIgnored
                tempDir.delete();
            }
        }
    }

    @SuppressWarnings("Duplicates")
    private void writeUnsignedJar(String originalJarPath, Manifest manifest, String newJarPath) throws IOException {
        // Reopens the input rather than reusing charmJar's handle; entries are streamed in the
        // order the zip directory lists them.
        try (JarFile originalJar = new JarFile(originalJarPath)) {
            try (JarOutputStream jos = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(newJarPath)), manifest)) {

                Enumeration<JarEntry> entries = originalJar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry jarEntry = entries.nextElement();
                    String name = jarEntry.getName();
                    if (! excludedEntries.contains(name)) {
                        // Only the name is carried into the new entry, so the original entry's
                        // time, sizes and other metadata are not reused.
                        jos.putNextEntry(new JarEntry(name));
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        InputStream is = originalJar.getInputStream(jarEntry);
                        while ((bytesRead = is.read(buffer)) != -1) {
                            jos.write(buffer, 0, bytesRead);
                        }
                        is.close();
                        jos.closeEntry();
                    }
                }

                jos.flush();
            }
        }
    }

    private static File createTempDirectory() throws IOException {
        // Creates a uniquely named temp file, then replaces it with a directory at the same path;
        // the delete must succeed first or mkdir would find the name taken.
        final File temp = File.createTempFile("temp", Long.toString(System.nanoTime()));
        if(!(temp.delete())) {
            throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
        }
        if(!(temp.mkdir())) {
            throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
        }
        return temp;
    }

    private static Manifest mergeAttributes(Manifest manifest,
                            Map<String, String> newAttributes) {
        // A jar without a manifest starts from an empty one.
        Manifest newManifest = manifest != null ? new Manifest(manifest) : new Manifest();
        putAttributes(newManifest, newAttributes);
        return newManifest;
    }

    private static void putAttributes(Manifest manifest, Map<String, String> attributes) {
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            // Only main attributes are set; a name already present is overwritten, so file values
            // win over the jar's own.
            manifest.getMainAttributes().put(new Attributes.Name(entry.getKey()), entry.getValue());
        }
    }


    private static void unpackJar(String packedOutputJar,
                           String outputJar) throws IOException {
        // Rebuilds a plain jar from the packed stream, recreating the file deleted after packing.
        Pack200.Unpacker unpacker = Pack200.newUnpacker();
        try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(outputJar))) {
            try (FileInputStream fileInputStream = new FileInputStream(packedOutputJar)) {
                unpacker.unpack(fileInputStream, jarOutputStream);
            }
        }
    }

    private static void packJar(String outputJar,
                         String packedOutputJar) throws IOException {
        Pack200.Packer packer = Pack200.newPacker();
        Map<String, String> properties = packer.properties();

        // Disable segmenting completely.
        properties.put(Pack200.Packer.SEGMENT_LIMIT, "-1");


        try (FileOutputStream fileOutputStream = new FileOutputStream(packedOutputJar)) {
            try (JarInputStream jarInputStream = new JarInputStream(new FileInputStream(outputJar))) {
                packer.pack(jarInputStream, fileOutputStream);
            }
        }
    }


    /**
     * A missing file is ignored, and a failed delete is not reported.
     */
    private static void deleteFile(String path) {
        File file = new File(path);
        if(file.exists())
            //noinspection ResultOfMethodCallIgnored
            file.delete();
    }

    /**
     * Drains one child-process stream on its own thread, so jarsigner cannot stall on a full pipe
     * while the caller waits for it to exit.
     */
    private static final class StreamGobbler extends Thread {

        private final BufferedReader reader;

        /**
         * Stays null until run finishes; it is set in finally so a read error still leaves a
         * value.
         */
        private String output;

        private StreamGobbler(InputStream inputStream) {
            this.reader = new BufferedReader(new InputStreamReader(inputStream));
        }

        @Override
        public void run() {
            StringBuilder gobbledOutputBuilder = new StringBuilder();
            try (this.reader) {
                String nextLine;
                while ((nextLine = this.reader.readLine()) != null) {
                    // Lines are joined with no separator, so "a" then "b" become "ab".
                    gobbledOutputBuilder.append(nextLine);
                }
            } catch (IOException e) {
                gobbledOutputBuilder.append("\nException occured: ").append(e.getMessage());
            } finally {
                this.output = gobbledOutputBuilder.toString();
            }
        }

        String getOutput() {
            return this.output;
        }
    }

    /**
     * Marks a failure of the read-back check; charmJar treats it as a reason to try the next
     * timestamp URL.
     */
    private static final class SignerException extends Exception {
        public SignerException(Throwable e) {
            super(e);
        }

    }

    /**
     * Runs jarsigner once with one timestamp URL, waits for it, reads the jar back, then checks
     * the exit code.
     */
    private static void runJarsigner(@Nullable String javaHome, String jar, String keystorePath,
                                     String keystorePassword, String keyAlias, Logger logger, String tsa)
            throws JarCharmException, IOException, SignerException {

        Process process;
        StreamGobbler errorGobbler, outputGobbler;
        try {
            ProcessBuilder builder = new ProcessBuilder(buildJarsignerCommand(javaHome, jar, keystorePath, keyAlias, tsa));
            // Only the variable name appears in the command; jarsigner reads the password from the
            // child's environment through -storepass:env.
            builder.environment().put(STOREPASS_ENV, keystorePassword);
            process = builder.start();

            // any error message and any output is handled by a StreamGobbler (for stderr and stdout respectively)
            outputGobbler = new StreamGobbler(process.getInputStream());
            errorGobbler = new StreamGobbler(process.getErrorStream());
            outputGobbler.start();
            errorGobbler.start();
        } catch (IOException e) {
            // A failure to start jarsigner is not a SignerException, so no fallback URL is tried.
            throw new JarCharmException("IOException while jarsigner was running", e);
        }

        int exitValue;
        try {
            exitValue = process.waitFor();
            // Joining after waitFor makes both outputs complete before the finally block logs
            // them.
            outputGobbler.join();
            errorGobbler.join();

            // reads the signed jar to check that it is still readable
            readAllEntries(jar);

        } catch (InterruptedException e) {
            throw new JarCharmException("jarsigner was interrupted", e);
        } finally {
            // Output can still be null here if waiting was interrupted before a gobbler finished.
            if (outputGobbler.getOutput() != null && !outputGobbler.getOutput().isEmpty()) {
                logger.info(outputGobbler.getOutput());
            }

            if (errorGobbler.getOutput() != null && !errorGobbler.getOutput().isEmpty()) {
                logger.severe(errorGobbler.getOutput());
            }
        }


        // Checked only after the read-back succeeds; this JarCharmException is not caught by the
        // fallback loop.
        if (exitValue != 0) {
            throw new JarCharmException("jarsigner exited with bad error code: " + exitValue);
        }
    }

    /**
     * Reads every entry header and discards it; a NullPointerException raised while reading
     * becomes a SignerException, while IOException passes through.
     */
    private static void readAllEntries(String jar) throws IOException, SignerException {
        try (JarInputStream jarInputStream = new JarInputStream(new FileInputStream(jar))) {
            //noinspection StatementWithEmptyBody
            while (jarInputStream.getNextEntry() != null) {
                // nop
            }
        } catch (NullPointerException e) {
            throw new SignerException(e);
        }
    }

    private static String[] buildJarsignerCommand(@Nullable String javaHome, String jar, String keystorePath,
        String keyAlias, String tsa) {

        // Without javaHome, jarsigner is resolved from PATH. With it, "/opt/jdk" gives
        // "/opt/jdk/bin/jarsigner".
        return new String[]{
                (javaHome == null ? "": javaHome + "/bin/" ) + "jarsigner",
                "-keystore", keystorePath,
                "-storepass:env", STOREPASS_ENV,
                "-tsa", tsa,
                jar, keyAlias
        };
    }


}
