/*
 * Command-line entry point that reads flag/value pairs from the arguments, loads optional extra
 * manifest attributes from a key=value file and hands both to JarCharm, which rewrites and signs
 * the input jar. A flag that is absent becomes null and is passed on unchanged. A
 * JarCharmException from processing is logged and rethrown, so main ends with that exception.
 */
package com.calnolio.jarcharm;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public class JarCharMain {

    private static final String JAR_INPUT_FILE_ARG = "--jarinputfile";
    private static final String OUTPUT_FILE_ARG = "--outputfile";
    private static final String KEYSTORE_ARG = "--keystore";
    private static final String KEYSTORE_PASSWORD_ARG = "--keystore-password";
    private static final String ALIAS_ARG = "--alias";
    private static final String PACK200_ARG = "--pack200";
    private static final String ADDITIONAL_MANIFEST_ATTRIBUTES_ARG = "--additional-manifest-attributes";

    public static void main(String[] args) throws JarCharmException {
        Logger logger = Logger.getLogger(JarCharMain.class.getName());

        String jarInput = getArgument(JAR_INPUT_FILE_ARG, args);
        String outputFile = getArgument(OUTPUT_FILE_ARG, args);
        String keystore = getArgument(KEYSTORE_ARG, args);
        String keystorePassword = getArgument(KEYSTORE_PASSWORD_ARG, args);
        String alias = getArgument(ALIAS_ARG, args);
        // Boolean.parseBoolean gives false for null, so pack200 is on only when the flag is
        // followed by "true" in any letter case.
        boolean pack200 = Boolean.parseBoolean(getArgument(PACK200_ARG, args));


        String additionalManifestAttributesFileLocation = getArgument(ADDITIONAL_MANIFEST_ATTRIBUTES_ARG, args);

        Map<String, String> manifestAttributes =
                readManifestAttributes(logger, additionalManifestAttributesFileLocation);
        JarCharm jarCharm = new JarCharm(logger, keystore, keystorePassword, alias, manifestAttributes);
        try {
            jarCharm.process(jarInput, outputFile, pack200);
        } catch (JarCharmException e) {
            logger.severe("JarCharmException" + e.getMessage());
            throw e;
        }
    }

    /**
     * Returns the token after the first occurrence of the flag, so later duplicates are ignored; a
     * flag that is the last argument has no value and is treated as absent, so "--alias" alone
     * yields null.
     */
    private static String getArgument(String name, String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals(name) && i < args.length -1) {
                return args[i + 1];
            }
        }
        return null;
    }

    private static Map<String, String> readManifestAttributes(Logger logger,
                                                              String filePath) throws JarCharmException {
        // LinkedHashMap keeps the file's key order; a repeated key keeps its first position but
        // takes the last value.
        Map<String, String> manifestAttributes = new LinkedHashMap<>();
        // The flag is optional: without it no attributes are added.
        if (filePath == null) {
            return manifestAttributes;
        }

        try (FileInputStream inputStream = new FileInputStream(filePath);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;

            while ((line = reader.readLine()) != null) {
                // Splits on "=" with any surrounding spaces: "Key = Value" gives two parts, while
                // "a=b=c" gives three and "Key=" gives one because trailing empty strings are
                // dropped; both of those are logged and skipped.
                String[] parts = line.trim().split("\\s*=\\s*"); // Splitting the line into key and value
                if (parts.length == 2) {
                    manifestAttributes.put(parts[0].trim(), parts[1].trim());
                } else {
                    // Invalid line format, might not contain both key and value
                    logger.severe("Error reading line: <" + line + "> from file " + filePath + ": " +
                            "Could not split into key/value.");
                }
            }
        } catch (IOException e) {
            // A read failure ends the run, so no jar is signed without the requested attributes.
            logger.severe(e.getMessage());
            throw new JarCharmException("IOException while reading " + filePath, e);
        }

        return manifestAttributes;
    }

}
