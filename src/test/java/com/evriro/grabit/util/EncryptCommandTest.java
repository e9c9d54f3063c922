package com.evriro.grabit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class EncryptCommandTest {

    @Test
    void encryptPrintsAFormThatDecryptsBack() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "com.evriro.grabit.MainApp", "-encrypt", "secret").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, process.waitFor(), output);

        Matcher matcher = Pattern.compile("the encrypted password: (\\S+)").matcher(output);
        assertTrue(matcher.find(), output);
        String encrypted = matcher.group(1);
        assertNotEquals("secret", encrypted);
        assertEquals("secret", EncryptUtil.decryption(encrypted));
    }
}
