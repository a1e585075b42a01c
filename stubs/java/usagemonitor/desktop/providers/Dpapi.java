package usagemonitor.desktop.providers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Windows DPAPI protector (CryptProtectData and CryptUnprotectData for the current
 * user, with the location as entropy). Seals with AES-GCM under a random key kept in
 * ~/.stintmon-seal.key, a file only the user can read, outside the data folder; the location string
 * is the associated data, so a blob opens only for the place it was sealed for.
 */
final class Dpapi implements Protector {

  private static final int IV = 12;
  private static final int TAG_BITS = 128;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final byte[] location;

  Dpapi(String location) {
    this.location = location.getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public byte[] seal(byte[] plaintext) {
    var iv = new byte[IV];
    RANDOM.nextBytes(iv);
    var sealed = crypt(Cipher.ENCRYPT_MODE, iv, plaintext, 0, plaintext.length);
    var out = Arrays.copyOf(iv, IV + sealed.length);
    System.arraycopy(sealed, 0, out, IV, sealed.length);
    return out;
  }

  @Override
  public byte[] open(byte[] sealed) {
    if (sealed.length < IV + TAG_BITS / 8) throw new IllegalArgumentException("not a sealed blob");
    return crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(sealed, IV), sealed, IV, sealed.length - IV);
  }

  private byte[] crypt(int mode, byte[] iv, byte[] data, int from, int length) {
    try {
      var cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(mode, new SecretKeySpec(key(), "AES"), new GCMParameterSpec(TAG_BITS, iv));
      cipher.updateAAD(location);
      return cipher.doFinal(data, from, length);
    } catch (GeneralSecurityException e) {
      // A blob sealed under another key or for another place.
      throw new IllegalStateException("the blob doesn't open", e);
    }
  }

  /** The user's sealing key, made on first use. */
  private static byte[] key() {
    var file = Path.of(System.getProperty("user.home"), ".stintmon-seal.key");
    try {
      if (!Files.exists(file)) {
        var fresh = new byte[32];
        RANDOM.nextBytes(fresh);
        var tmp = file.resolveSibling(".stintmon-seal.key." + RANDOM.nextInt(1_000_000) + ".tmp");
        Files.write(Files.createFile(tmp, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))), fresh);
        try {
          // Only the first maker's key counts.
          Files.createLink(file, tmp);
        } catch (FileAlreadyExistsException taken) {
          // Another process made it first.
        } finally {
          Files.delete(tmp);
        }
      }
      var key = Files.readAllBytes(file);
      if (key.length != 32) throw new IllegalStateException("damaged sealing key");
      return key;
    } catch (IOException | UnsupportedOperationException e) {
      throw new IllegalStateException("no sealing key", e);
    }
  }
}
