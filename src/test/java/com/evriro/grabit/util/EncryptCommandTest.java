/*
 * Runs the grabit command line with -encrypt and checks that the printed value differs from the
 * input and that EncryptUtil.decryption turns it back into the input.
 */
package com.evriro.grabit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evriro.grabit.controller.FxScreens;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class EncryptCommandTest {

    @Test
    void encryptPrintsAFormThatDecryptsBack() throws Exception {
        String output = FxScreens.grabit(Path.of("").toAbsolutePath(), "-encrypt", "secret");
        // The encrypt mode is expected to end with status 1 even though it prints its result.
        assertTrue(output.endsWith("exit status 1"), output);

        Matcher matcher = Pattern.compile("the encrypted password: (\\S+)").matcher(output);
        assertTrue(matcher.find(), output);
        String encrypted = matcher.group(1);
        assertNotEquals("secret", encrypted);
        assertEquals("secret", EncryptUtil.decryption(encrypted));
    }
}
