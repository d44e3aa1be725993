/*
 * Stand-in for the app's string decoder, util.Background. It decodes nothing: loadImage answers an encoded
 * string with the value that util/background.tsv beside it gives under that exact string (the stand-in's own
 * settings: addresses on loopback, at the game's server stand-in), and throws for one that the file lacks.
 */
package util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Background {
    /** An encoded string. */
    public static class boolean_ {
        final String encoded;

        public boolean_(String encoded) {
            this.encoded = encoded;
        }
    }

    /** A key; the stand-in does not use it. */
    public static class imgpath {
    }

    public static imgpath keyds(String key) {
        return new imgpath();
    }

    static Map<String, String> settings;

    public static String loadImage(boolean_ value, imgpath key) throws IOException {
        if (settings == null) {
            settings = readSettings();
        }
        String setting = settings.get(value.encoded);
        if (setting == null) {
            throw new IllegalArgumentException("No stand-in value for " + value.encoded);
        }
        return setting;
    }

    static Map<String, String> readSettings() throws IOException {
        Map<String, String> settings = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Background.class.getResourceAsStream("background.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split("\t", 2);
                if (fields.length == 2) {
                    settings.put(fields[0], fields[1]);
                }
            }
        }
        return settings;
    }
}
