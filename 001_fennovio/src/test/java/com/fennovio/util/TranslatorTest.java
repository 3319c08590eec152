/*
 * Checks the Spanish locale file against the source. Every Translator.get call whose key is
 * written as string literals must have an entry in assets/locales/es.json that keeps each {n}
 * placeholder. With language set to es, Translator fills arguments into the Spanish text and
 * returns an unknown key unchanged.
 */
package com.fennovio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennovio.db.DatabaseManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class TranslatorTest {
    /**
     * Matches Translator.get( followed by one or more string literals joined by +, and captures
     * the literals. A call whose key is a variable does not match and is not checked.
     */
    private static final Pattern CALL = Pattern.compile("Translator\\.get\\(\\s*((?:\"(?:[^\"\\\\]|\\\\.)*\"\\s*\\+?\\s*)+)");
    /**
     * A quoted string body in which a backslash escapes the next character, so \" does not end the
     * literal.
     */
    private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\d+\\}");

    @Test
    void everyLiteralKeyHasItsSpanishTextWithItsPlaceholders() throws Exception {
        // Both paths are resolved against the working directory, so the test must run from the
        // folder above 001_fennovio.
        Map<String, String> es = new ObjectMapper().readValue(new File("assets/locales/es.json"),
                new TypeReference<Map<String, String>>() {});
        List<Path> sources;
        try (Stream<Path> files = Files.walk(Path.of("001_fennovio/src/main/java"))) {
            sources = files.filter(p -> p.toString().endsWith(".java")).toList();
        }
        int keys = 0;
        for (Path source : sources) {
            Matcher call = CALL.matcher(Files.readString(source));
            while (call.find()) {
                StringBuilder key = new StringBuilder();
                // Joins the literals and turns \n and \" back into the characters they stand for,
                // so "Line\n" + "two" becomes the runtime key with a real line break.
                Matcher literal = LITERAL.matcher(call.group(1));
                while (literal.find()) key.append(literal.group(1).replace("\\n", "\n").replace("\\\"", "\""));
                String text = es.get(key.toString());
                assertTrue(text != null, source.getFileName() + ": no entry for " + key);
                // Each placeholder in the key must appear somewhere in the Spanish text; their
                // order there is free.
                Matcher placeholder = PLACEHOLDER.matcher(key);
                while (placeholder.find()) assertTrue(text.contains(placeholder.group()), key + " loses " + placeholder.group());
                keys++;
            }
        }
        // More than 100 keys guards against the pattern or the source path silently matching
        // nothing.
        assertTrue(keys > 100, "keys found: " + keys);
    }

    @Test
    void spanishSavedGivesFormattedSpanishTexts() {
        DatabaseManager db = DatabaseManager.getInstance();
        // The saved language is restored in finally, since DatabaseManager settings outlast the
        // test.
        String saved = db.getSetting("language");
        db.setSetting("language", "es");
        try {
            // init reads the language setting again, so the es set just above takes effect.
            Translator.init();
            assertEquals("es", Translator.getCurrentLang());
            assertEquals("Descargando la actualización (42%)...", Translator.get("Downloading update ({0}%)...", 42));
            assertEquals("Parte 2/3", Translator.get("Part {0}/{1}", 2, 3));
            // A key with no entry comes back as written, and with no arguments its {0} stays in
            // place.
            assertEquals("no such key {0}", Translator.get("no such key {0}"));
        } finally {
            db.setSetting("language", saved);
        }
    }
}
