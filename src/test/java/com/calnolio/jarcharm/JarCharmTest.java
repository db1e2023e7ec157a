package com.calnolio.jarcharm;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarCharmTest {

    @TempDir
    static Path dir;

    private static String[] args(Path in, Path out, String password, String... more) throws Exception {
        Path attributes = Files.writeString(dir.resolve("attributes.txt"), "Built-By = tester\nOther=Value\nnot a pair\n");
        String[] base = {
                "--jarinputfile", in.toString(), "--outputfile", out.toString(),
                "--keystore", dir.resolve("keystore.p12").toString(), "--keystore-password", password,
                "--alias", "signer", "--additional-manifest-attributes", attributes.toString()};
        String[] all = java.util.Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    @Test
    void missingInputJarIsNamedInTheFailure() throws Exception {
        Path missing = dir.resolve("missing.jar");
        JarCharmException e = assertThrows(JarCharmException.class,
                () -> JarCharMain.main(args(missing, dir.resolve("out.jar"), "secret")));
        assertTrue(e.getMessage().contains("IOException while processing " + missing), e.getMessage());
    }
}
