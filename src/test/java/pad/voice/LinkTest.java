/*
 * Tests Link against a one-shot local server that plays the other side of its exchange. The server
 * writes a 32-byte random challenge and reads one length-prefixed request. It then answers with a
 * length, a 12-byte nonce and an AES-GCM body built by seal. The tests cover which pairing specs
 * the constructor accepts, that a reply opens only when sealed with direction byte 1, and the text
 * diagnosis returns for each failing stage.
 */
package pad.voice;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Before;
import org.junit.Test;

public class LinkTest {
  /**
   * The key shared by every Link built from spec, which carries it Base64-encoded after the
   * address.
   */
  static final byte[] key = new byte[32];
  static final String spec = "127.0.0.1|" + Base64.getEncoder().encodeToString(key);

  interface Reply { void write(DataOutputStream out, byte[] challenge) throws Exception; }

  /**
   * diagnosis text is compared in English, so the language is reset before each test.
   */
  @Before public void english() throws IOException { Language.load("en", LanguageTest.rows("")); }

  /** Serves one exchange: a challenge, then the request frame is read and reply answers it. */
  static int serve(Reply reply) throws IOException {
    ServerSocket server = new ServerSocket(0);
    Thread thread = new Thread(() -> {
      // Putting server in try-with-resources closes the listening socket after one client, so each
      // port serves a single exchange.
      try (server; Socket socket = server.accept()) {
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.write(challenge);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The request body is read and discarded; only its int length prefix is used.
        in.readFully(new byte[in.readInt()]);
        reply.write(out, challenge);
        out.flush();
      } catch (Exception ignored) {}
    });
    thread.setDaemon(true);
    thread.start();
    return server.getLocalPort();
  }

  static byte[] seal(byte[] challenge, int direction, String text) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The 12-byte IV matches the 12 bytes each reply writes ahead of the body, so the Link can
    // open the body with the IV it reads.
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, new byte[12]));
    // The challenge and a direction byte are both authenticated, which ties a reply to this
    // exchange and to one direction.
    cipher.updateAAD(challenge);
    cipher.updateAAD(new byte[] {(byte) direction});
    return cipher.doFinal(text.getBytes("UTF-8"));
  }

  @Test public void specNeedsIpv4AndA32ByteKeyAndOnlyALinkLocalIpv6() {
    String key16 = Base64.getEncoder().encodeToString(new byte[16]);
    // Rejected cases: no key, an octet above 255, a hostname, a 16-byte key, a non-link-local IPv6
    // address, and an extra trailing field.
    for (String bad : new String[] {"127.0.0.1", "256.0.0.1|" + spec.split("[|]")[1], "localhost|" + spec.split("[|]")[1], "127.0.0.1|" + key16, spec + "|2001:db8::1", spec + "|fe80::1|x"}) {
      assertThrows(bad, IllegalArgumentException.class, () -> new Link(bad));
    }
    assertNotNull(new Link(spec + "|fe80::1").local6);
    assertNull(new Link(spec).local6);
  }

  @Test public void repliesAreOpenedOnlyWithTheReplyDirection() throws Exception {
    // The length prefix counts the nonce plus the ciphertext with its 16-byte tag, e.g. 12 + 15 +
    // 16 = 43 for the 15-character JSON.
    int port = serve((out, challenge) -> { byte[] body = seal(challenge, 1, "{\"app\":\"Shell\"}"); out.writeInt(12 + body.length); out.write(new byte[12]); out.write(body); });
    assertEquals("{\"app\":\"Shell\"}", new Link(spec).send("{}", port));
    Link link = new Link(spec);
    int echoed = serve((out, challenge) -> { byte[] body = seal(challenge, 0, "{}"); out.writeInt(12 + body.length); out.write(new byte[12]); out.write(body); });
    // A reply sealed with direction 0 fails the tag check, and send passes the AEADBadTagException
    // through.
    Exception error = assertThrows(AEADBadTagException.class, () -> link.send("{}", echoed));
    assertEquals("○  127.0.0.1 · IPv4 Decryption failed · AEADBadTagException", link.diagnosis(error));
  }

  @Test public void failuresAreDiagnosedByStage() throws Exception {
    Link refused = new Link(spec);
    int closed;
    // Binding port 0 and closing the socket gives a port with nothing listening, so the connect
    // fails.
    try (ServerSocket free = new ServerSocket(0)) { closed = free.getLocalPort(); }
    final int port = closed;
    Exception error = assertThrows(IOException.class, () -> refused.send("{}", port));
    assertTrue(refused.diagnosis(error).endsWith("IPv4 Connection failed. Check computer."));

    Link hungUp = new Link(spec);
    // The server sends its challenge and closes without a reply, so reading the reply ends early.
    int silent = serve((out, challenge) -> {});
    error = assertThrows(IOException.class, () -> hungUp.send("{}", silent));
    assertTrue(hungUp.diagnosis(error).endsWith("Authentication interrupted. Scan again."));

    Link tooShort = new Link(spec);
    // 27 is one byte short of the 12-byte nonce plus 16-byte tag that any sealed reply carries,
    // and the failure is reported as an IOException at the authentication stage.
    int shortReply = serve((out, challenge) -> out.writeInt(27));
    error = assertThrows(IOException.class, () -> tooShort.send("{}", shortReply));
    assertTrue(tooShort.diagnosis(error).endsWith("Authentication failed · IOException"));
  }
}
