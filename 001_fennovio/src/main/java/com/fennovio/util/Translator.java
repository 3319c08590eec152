package com.fennovio.util;

import com.fennovio.db.DatabaseManager;
import com.fennovio.log.Debugger;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Keys are the English texts themselves, so English needs no locale file and any missing entry
 * falls back to English.
 */
public class Translator {
    private static Map<String, String> translations = new HashMap<>();
    private static String currentLang = "en"; // Default is en
    private static boolean isInitialized = false;

    /**
     * Runs once per process. If the stored language is missing or blank, "en" is saved back as the
     * setting. A database error means English.
     */
    public static synchronized void init() {
        if (isInitialized) return;

        String savedLang = "en";
        try {
            savedLang = DatabaseManager.getInstance().getSetting("language");
            if (savedLang == null || savedLang.isBlank()) {
                savedLang = "en";
                DatabaseManager.getInstance().setSetting("language", savedLang);
            }
        } catch (Exception e) {
            savedLang = "en";
        }
        currentLang = savedLang;
        
        // If the language is English, no need to load the file, use the keys as is
        if ("en".equals(currentLang)) {
            // translations stays empty for English, because get() returns the key before it ever
            // looks the key up.
            isInitialized = true;
            return;
        }
        
        try {
            File localeFile = new File("assets/locales/" + currentLang + ".json");
            if (!localeFile.exists()) {
                Debugger.error("Translator.init", "Translation file not found: " + localeFile.getAbsolutePath());
                // A missing file or a parse failure still marks the translator initialised, so
                // every lookup then falls back to its key and logs the miss.
                isInitialized = true;
                return;
            }

            ObjectMapper mapper = new ObjectMapper();
            translations = mapper.readValue(localeFile, new TypeReference<Map<String, String>>() {});

        } catch (Exception e) {
            Debugger.error("Translator.init", "Failed to load translation file: " + e.getMessage());
            Debugger.exception("Translator.init", e);
        }
        
        isInitialized = true;
    }

    /**
     * Simple translation.
     * @param key English text (which also acts as the key)
     * @return Translated text or the key itself if not found
     */
    public static String get(String key) {
        // Before init(), every call returns the key untranslated, with no log.
        if (!isInitialized) return key;
        
        if ("en".equals(currentLang)) {
            return key;
        }

        if (translations.containsKey(key)) {
            return translations.get(key);
        }
            
        Debugger.error("Translator.get", "Missing translation for key: " + key);
        return key;
    }

    /**
     * Dynamic translation with substitution of variables like {0}, {1}.
     * @param key English text with placeholders
     * @param args Arguments to substitute
     * @return Translated and substituted text
     */
    public static String get(String key, Object... args) {
        String translated = get(key);
        try {
            // Follows MessageFormat rules, so single quotes in a translation act as escapes and
            // numbers are formatted per the default locale, for example with grouping separators.
            // On a format error, the raw English key is returned with its placeholders unfilled.
            return MessageFormat.format(translated, args);
        } catch (Exception e) {
            Debugger.error("Translator.get", "MessageFormat error for text '" + key + "': " + e.getMessage());
            return key;
        }
    }

    public static String getCurrentLang() {
        return currentLang != null ? currentLang : "en";
    }
}
