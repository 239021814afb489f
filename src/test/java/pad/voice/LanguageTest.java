/*
 * Tests Language.load and Language.tr against tab-separated rows. The first column is the English
 * key, and the other seven are ja, ko, es, pt, fr, de and ru, in the order the code list here
 * uses. tr returns its first argument for zh, and its second for en or for an unknown code, which
 * load turns into en.
 */
package pad.voice;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;

public class LanguageTest {
  static ByteArrayInputStream rows(String text) { return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)); }

  /**
   * Language holds static state, so it is reset to English after each test to keep later tests
   * seeing English text.
   */
  @After public void english() throws IOException { Language.load("en", rows("")); }

  @Test public void loadPicksTheColumnAndTrKeepsATrailingSpace() throws IOException {
    Language.load("de", rows("Connected\tja\tko\tes\tpt\tfr\tVerbunden\tru\n"));
    // The lookup ignores the trailing space of "Connected ", and the translation gets that space
    // back.
    assertEquals("Verbunden ", Language.tr("已连接 ", "Connected "));
    assertEquals("Unknown", Language.tr("未知", "Unknown"));
    // A malformed row is not rejected for zh or for an unknown code; the next test shows it is
    // rejected for ja.
    Language.load("zh", rows("bad row"));
    assertEquals("已连接", Language.tr("已连接", "Connected"));
    Language.load("xx", rows("bad row"));
    assertEquals("en", Language.code);
    assertEquals("Connected", Language.tr("已连接", "Connected"));
  }

  @Test public void rowsWithoutEightColumnsAreRejected() {
    IOException error = assertThrows(IOException.class, () -> Language.load("ja", rows("Send\t送信\tko\tes\tpt\tfr\tde\n")));
    assertEquals("Invalid translation row", error.getMessage());
  }

  /** Every English string the code passes to tr has a row with all seven translations. */
  @Test public void catalogueCoversEveryTranslatedString() throws IOException {
    Map<String, String[]> catalogue = new HashMap<>();
    for (String row : Files.readAllLines(Paths.get("src/main/assets/ui.tsv"))) catalogue.put(row.split("\t")[0], row.split("\t", -1));
    // Matches tr calls with two string literals, escaped quotes allowed, and captures the second,
    // English one; calls that pass variables are not found.
    Pattern call = Pattern.compile("tr\\(\"(?:[^\"\\\\]|\\\\.)*\",\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\)");
    int found = 0;
    for (Path source : Files.newDirectoryStream(Paths.get("src/main/java/pad/voice"), "*.java")) {
      Matcher matcher = call.matcher(Files.readString(source));
      while (matcher.find()) {
        // Drops one trailing space to match how row keys are written, e.g. "Connected " looks up
        // "Connected".
        String english = matcher.group(1).replaceAll(" $", "");
        String[] row = catalogue.get(english);
        assertNotNull("no row for " + english, row);
        for (String column : row) assertFalse("empty translation of " + english, column.isBlank());
        found++;
      }
    }
    // Checks that the pattern really matched calls, so a broken regex cannot pass by finding
    // nothing.
    assertTrue(found > 100);
    for (String code : new String[] {"ja", "ko", "es", "pt", "fr", "de", "ru"}) {
      Language.load(code, new FileInputStream("src/main/assets/ui.tsv"));
      assertNotEquals("Settings", Language.tr("设置", "Settings"));
    }
  }
}
