/*
 * Sends one AES-GCM encrypted request to a computer over TCP and returns its decrypted reply. The
 * fields stage, transport and attempts record progress so that diagnosis can turn an exception
 * into a status line. When a link-local IPv6 address and an interface are known, send starts with
 * the transport that last worked, which all instances share through prefer6, and retries over the
 * other transport after an early failure.
 */
package pad.voice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.SocketFactory;

class Link {
  static volatile boolean prefer6;
  final String host;
  String transport = "IPv4";
  String attempts = "";
  boolean audio;
  String stage = Language.tr("连接", "Connect");
  final Inet6Address local6;
  private final SecretKeySpec key;

  /**
   * The spec is "IPv4|base64 key" or "IPv4|base64 key|fe80 address". Any other shape, an octet
   * over 255 or a key that does not decode to 32 bytes throws IllegalArgumentException.
   */
  Link(String spec) {
    String[] parts = spec.split("[|]", -1);
    if (parts.length != 2 && parts.length != 3 || !parts[0].matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) throw new IllegalArgumentException();
    host = parts[0];
    for (String octet : host.split("[.]")) {
      if (Integer.parseInt(octet) > 255) throw new IllegalArgumentException();
    }
    local6 = parts.length == 3 ? parse6(parts[2]) : null;
    byte[] raw = Base64.getDecoder().decode(parts[1]);
    if (raw.length != 32) throw new IllegalArgumentException();
    key = new SecretKeySpec(raw, "AES");
  }

  static Inet6Address parse6(String value) {
    // Accepts only fe80-prefixed literals of hex digits and colons with no zone suffix, so
    // getByName parses a literal rather than looking up a name.
    if (!value.matches("(?i)fe80:[0-9a-f:]{2,34}")) throw new IllegalArgumentException();
    try {
      InetAddress parsed = InetAddress.getByName(value);
      if (parsed instanceof Inet6Address && parsed.isLinkLocalAddress()) return (Inet6Address) parsed;
    } catch (UnknownHostException ignored) {}
    throw new IllegalArgumentException();
  }

  String diagnosis(Exception e) {
    String reason = e instanceof SocketTimeoutException ? stage + Language.tr("超时", " timed out") :
      e instanceof NoRouteToHostException ? Language.tr("无法到达电脑，请检查 Wi-Fi", "Computer unreachable. Check Wi-Fi.") :
      e instanceof ConnectException ? Language.tr("连接失败，请检查电脑是否在线", "Connection failed. Check computer.") :
      e instanceof EOFException && stage.equals(Language.tr("认证", "Authentication")) ? Language.tr("认证中断，请重新扫码", "Authentication interrupted. Scan again.") :
      e instanceof SecurityException ? Language.tr("请允许声键访问局域网", "Allow local network access") :
      stage + Language.tr("失败 · ", " failed · ") + e.getClass().getSimpleName();
    return "○  " + host + " · " + attempts + transport + " " + reason;
  }

  String send(String text, int port) throws Exception { return send(text, port, null, null); }
  String send(String text, int port, SocketFactory factory, NetworkInterface target) throws Exception {
    // IPv6 goes first only when it last succeeded and both the local address and an interface are
    // known.
    boolean local = prefer6 && local6 != null && target != null;
    try { return exchange(text, port, factory, target, local); }
    catch (IOException first) {
      // Only a failure before the computer answered is retried over the other transport
      if (local6 == null || target == null || !stage.equals(Language.tr("连接", "Connect")) && !stage.equals(Language.tr("等待电脑响应", "Waiting for computer"))) throw first;
      // Recorded so that diagnosis names the first transport's failure if the retry also fails.
      attempts = transport + (first instanceof SocketTimeoutException ? Language.tr(" 超时，", " timed out, ") : Language.tr(" 不通，", " unreachable, "));
      return exchange(text, port, factory, target, !local);
    }
  }

  String exchange(String text, int port, SocketFactory factory, NetworkInterface target, boolean local) throws Exception {
    stage = Language.tr("连接", "Connect");
    transport = local ? "IPv6" : "IPv4";
    // The link-local address is scoped to the target interface's index so the connection leaves
    // through that interface.
    InetAddress address = local ? Inet6Address.getByAddress(null, local6.getAddress(), target.getIndex()) : InetAddress.getByName(host);
    // NO_PROXY keeps a default proxy from handling the local connection.
    Socket socket = factory == null ? new Socket(Proxy.NO_PROXY) : factory.createSocket();
    try (socket) {
      // Allows 2 s to connect, then 3.5 s for each read.
      socket.connect(new InetSocketAddress(address, port), 2000); socket.setSoTimeout(3500);
      DataInputStream input = new DataInputStream(socket.getInputStream());
      DataOutputStream output = new DataOutputStream(socket.getOutputStream());
      byte[] challenge = new byte[32], iv = new byte[12];
      stage = Language.tr("等待电脑响应", "Waiting for computer");
      input.readFully(challenge);
      stage = Language.tr("加密", "Encryption");
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
      // The trailing AAD byte marks the direction: 0 for request, 1 for reply
      cipher.updateAAD(challenge); cipher.updateAAD(new byte[] {0});
      byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
      // The request frame is a 4-byte length, a 12-byte IV, then the ciphertext with its 16-byte
      // GCM tag.
      output.writeInt(iv.length + encrypted.length); output.write(iv); output.write(encrypted); output.flush();
      stage = Language.tr("认证", "Authentication");
      // A request that carries audio waits up to four minutes for the reply.
      if (audio) socket.setSoTimeout(240000);
      int length = input.readInt();
      // 28 bytes is a 12-byte IV plus a 16-byte tag, which is an empty reply. Anything over 64 KiB
      // is rejected before the buffer is allocated.
      if (length < 28 || length > 65536) throw new IOException();
      byte[] body = new byte[length - iv.length];
      // The IV array is reused to hold the reply's own IV.
      input.readFully(iv); input.readFully(body);
      stage = Language.tr("解密", "Decryption");
      // A tag or challenge mismatch throws from doFinal. That exception is not an IOException, so
      // send passes it on without retrying.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
      cipher.updateAAD(challenge); cipher.updateAAD(new byte[] {1});
      String result = new String(cipher.doFinal(body), StandardCharsets.UTF_8);
      // Only a completed exchange updates the shared transport preference.
      prefer6 = local;
      return result;
    }
  }
}
