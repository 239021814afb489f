package pad.voice;

import static org.junit.Assert.*;

import org.junit.Test;

public class VocabularyTest {
  @Test public void termsAreTrimmedDedupedAndJoined() {
    Vocabulary terms = new Vocabulary("  Kubernetes \n\n\u3000Gradle\r\nKubernetes\u2028Vosk");
    assertEquals("Kubernetes\nGradle\nVosk", terms.lines);
    assertEquals("Kubernetes, Gradle, Vosk", terms.prompt);
    assertTrue(terms.valid());
  }

  @Test public void limitCountsUtf8BytesWithSeparators() {
    String a = "a".repeat(98), b = "b".repeat(99);
    // bytes counts the joined prompt, e.g. 98 + 2 for ", " + 99 = 199, which is still valid while
    // one byte more is not.
    assertEquals(199, new Vocabulary(a + "\n" + b).bytes);
    assertTrue(new Vocabulary(a + "\n" + b).valid());
    assertFalse(new Vocabulary(a + "\n" + b + "b").valid());
    assertFalse(new Vocabulary("语".repeat(67)).valid());
  }

  @Test public void promptMarkersAndControlCharactersAreUnsafe() {
    assertTrue(new Vocabulary("a<|b").unsafe);
    assertTrue(new Vocabulary("a\tb").unsafe);
    assertFalse(new Vocabulary("a\tb").valid());
    // A CRLF pair counts as a line break, not as a control character.
    assertFalse(new Vocabulary("a\r\nb").unsafe);
  }
}
