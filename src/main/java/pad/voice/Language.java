/*
 * Keeps the UI language and translates strings: load swaps in a map from English text to the
 * chosen language's text, and tr returns the Chinese argument under zh, otherwise the mapped or
 * plain English. The volatile fields let other threads see a new load.
 */
package pad.voice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Language {
  /**
   * The order matches names(), and the empty first entry stands for the system default.
   */
  static final List<String> codes = Arrays.asList("", "zh", "en", "ja", "ko", "es", "pt", "fr", "de", "ru");
  static volatile String code = Locale.getDefault().getLanguage();
  private static volatile Map<String, String> translations = Collections.emptyMap();

  static String[] names() {
    return new String[] {tr("跟随系统", "System default"), "简体中文", "English", "日本語", "한국어", "Español", "Português", "Français", "Deutsch", "Русский"};
  }

  static void load(String lang, InputStream stream) throws IOException {
    // en gives column 0 and ja to ru give 1 to 7; zh, the empty code and unknown codes give a
    // negative value, so no rows are read and the map stays empty.
    int column = codes.indexOf(lang) - 2;
    Map<String, String> loaded = new HashMap<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"))) {
      if (column > 0) {
        String line;
        while ((line = reader.readLine()) != null) {
          String[] row = line.split("\t", -1);
          // Each row needs eight columns: the English key, then ja through ru.
          if (row.length != codes.size() - 2) throw new IOException("Invalid translation row");
          loaded.put(row[0], row[column]);
        }
      }
    }
    translations = loaded;
    // An empty or unknown code falls back to en.
    code = codes.indexOf(lang) > 0 ? lang : "en";
  }

  static boolean chinese() {
    return "zh".equals(code);
  }

  static String tr(String zh, String en) {
    if (chinese()) return zh;
    // A trailing space is kept out of the lookup: "Connect " looks up "Connect" and then appends
    // the space again.
    if (en.endsWith(" ")) {
      String prefix = en.substring(0, en.length() - 1);
      return translations.getOrDefault(prefix, prefix) + " ";
    }
    return translations.getOrDefault(en, en);
  }
}
