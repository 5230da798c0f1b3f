/*
 * Checks FileTools with JUnit 4: passphrase keys must be 32 bytes, reproducible for the same
 * passphrase and salt and different for another salt, while random keys must be 32-byte AES keys
 * that differ per call. Both kinds of key must survive an encrypt-in-place and decrypt round trip
 * in a temporary folder that changes the file's bytes and leaves no .tmp sibling. A null or
 * missing file must be refused with IllegalArgumentException.
 */
package com.nornefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.SecretKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileToolsTest {
  /**
   * Gives each test a fresh directory that JUnit deletes afterwards, so the files never clash
   * between tests.
   */
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private static final byte[] SALT = "salt-one".getBytes(StandardCharsets.UTF_8);

  @Test
  public void passphraseKeyIs256BitsAndDependsOnSalt() throws Exception {
    SecretKey key = FileTools.generateKey("1234".toCharArray(), SALT);
    assertEquals(32, key.getEncoded().length);
    // Deriving twice from the same input must give equal bytes, because decryption rebuilds the
    // key this way.
    assertArrayEquals(key.getEncoded(), FileTools.generateKey("1234".toCharArray(), SALT).getEncoded());
    byte[] other = FileTools.generateKey("1234".toCharArray(), "salt-two".getBytes(StandardCharsets.UTF_8)).getEncoded();
    assertFalse(Arrays.equals(key.getEncoded(), other));
  }

  @Test
  public void randomKeyIsNewAes256Key() throws Exception {
    SecretKey key = FileTools.generateKey();
    assertEquals("AES", key.getAlgorithm());
    assertEquals(32, key.getEncoded().length);
    // Two random 256-bit keys colliding is so unlikely that equal bytes signal a fixed or reused
    // key.
    assertFalse(Arrays.equals(key.getEncoded(), FileTools.generateKey().getEncoded()));
  }

  @Test
  public void roundTripWithRandomKey() throws Exception {
    roundTrip(FileTools.generateKey());
  }

  @Test
  public void roundTripWithPassphraseKey() throws Exception {
    roundTrip(FileTools.generateKey("secret".toCharArray(), SALT));
  }

  private void roundTrip(SecretKey key) throws Exception {
    // At 43 bytes the text spans more than one 16-byte AES block.
    byte[] plain = "some text that is longer than one AES block".getBytes(StandardCharsets.UTF_8);
    File src = dir.newFile("data.txt");
    Files.write(src.toPath(), plain);
    FileTools.replaceWithEncoded(key, src);
    assertFalse(Arrays.equals(plain, Files.readAllBytes(src.toPath())));
    // Encryption must not leave its temporary sibling file behind.
    assertFalse(new File(src.getPath() + ".tmp").exists());
    File target = new File(dir.getRoot(), "data.plain");
    FileTools.decodeSecretFile(key, src, target);
    assertArrayEquals(plain, Files.readAllBytes(target.toPath()));
  }

  @Test
  public void replaceWithEncodedRefusesNullOrMissingFile() throws Exception {
    SecretKey key = FileTools.generateKey();
    // A null file must be reported as IllegalArgumentException, the same as a missing one.
    assertThrows(IllegalArgumentException.class, () -> FileTools.replaceWithEncoded(key, null));
    assertThrows(IllegalArgumentException.class,
        () -> FileTools.replaceWithEncoded(key, new File(dir.getRoot(), "missing")));
  }
}
