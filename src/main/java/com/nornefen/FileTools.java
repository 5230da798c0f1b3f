/*
 * Provides AES key creation and whole-file AES/CBC encryption and decryption. Keys come either
 * from a passphrase and caller-supplied salt through PBKDF2, or from a random 256-bit generator.
 * replaceWithEncoded reads a file fully into memory and encrypts it through saveFile and
 * encodeFile into a sibling .tmp file. It then deletes the original and renames the temp file into
 * its place. decodeSecretFile reverses this into a separate target file, and both directions build
 * the cipher the same way, so a file decrypts only with the same key bytes.
 */
package com.nornefen;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class FileTools {
  /**
   * Key algorithm name, used by the key generator and when rebuilding key specs from raw key
   * bytes.
   */
  private static final String algorithm = "AES";
  /**
   * Cipher settings shared by encryption and decryption; PKCS5 padding makes the output a whole
   * number of 16-byte blocks, so 20 plaintext bytes become 32.
   */
  private static final String transformation = "AES/CBC/PKCS5Padding";

  /**
   * The same passphrase and salt always yield the same 256-bit key; encodeFile and decodeFile
   * rewrap any key they get as an AES key from its encoded bytes.
   */
  public static SecretKey generateKey(char[] passphraseOrPin, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
    // Number of PBKDF2 hardening rounds to use. Larger values increase
    // computation time.
    final int iterations = 1000;

    // Generate a 256-bit key
    final int outputKeyLength = 256;

    KeySpec keySpec = new PBEKeySpec(passphraseOrPin, salt, iterations, outputKeyLength);
    SecretKey secretKey = factory.generateSecret(keySpec);
    return secretKey;
  }

  /**
   * The key is random and cannot be recreated later, so the caller must keep it to decrypt files.
   */
  public static SecretKey generateKey() throws NoSuchAlgorithmException {

    SecureRandom secureRandomGenerator = new SecureRandom();
    KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
    keyGenerator.init(256, secureRandomGenerator);    //使用256bit长年的密钥
    SecretKey yourKey = keyGenerator.generateKey();
    return yourKey;
  }

  /**
   * Encrypts the whole array in one doFinal call; output is rounded up to the next block, with a
   * full extra block when the input length is already a multiple of 16.
   */
  private static byte[] encodeFile(SecretKey yourKey, byte[] fileData) throws Exception {

    byte[] data = yourKey.getEncoded();

    SecretKeySpec skeySpec = new SecretKeySpec(data   , 0, data.length, algorithm);

    Cipher cipher = Cipher.getInstance(transformation);
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
    byte[] encrypted = cipher.doFinal(fileData);

    return encrypted;
  }

  /**
   * doFinal throws when the input length is not a block multiple or the padding check fails.
   */
  private static byte[] decodeFile(SecretKey yourKey, byte[] fileData) throws Exception {

    Cipher cipher = Cipher.getInstance(transformation);
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(yourKey.getEncoded(), algorithm), new IvParameterSpec(new byte[cipher.getBlockSize()]));

    byte[] decrypted = cipher.doFinal(fileData);
    return decrypted;
  }

  /**
   * Any existing file at filepath is deleted first; if createNewFile fails, the method stops
   * before any encryption is done.
   */
  private static void saveFile(SecretKey yourKey, String filepath, byte[] dataToSave) throws Exception {
    File file = new File(filepath);
    if (file.exists()) {
      file.delete();
    }

    boolean createSuc = file.createNewFile();
    if (!createSuc) {
      throw new IOException("create file failed : " + filepath);
    }


    byte[] filesBytes = encodeFile(yourKey, dataToSave);

    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
    bos.write(filesBytes);
    bos.flush();
    bos.close();
  }

  /**
   * Any exception is printed and swallowed, so callers get null on failure instead of an
   * exception.
   */
  private static byte[] decodeFile(SecretKey yourKey, String filepath) {
    byte[] bs = null;
    try {
      bs = decodeFile(yourKey, readFile(filepath));
    } catch (Exception e) {
      e.printStackTrace();
    }

    return bs;
  }

  /**
   * Loads the whole file into one array whose size comes from File.length().
   */
  private static byte[] readFile(String filepath) throws Exception {
    File file = new File(filepath);

    int size = (int) file.length();
    byte[] contents = new byte[size];

    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
    buf.read(contents);
    buf.close();

    return contents;
  }

  /**
   * The .tmp path is created here, and saveFile then deletes and recreates it before writing the
   * ciphertext.
   */
  public static void replaceWithEncoded(SecretKey key, File srcFile) throws Exception {
    if (srcFile == null || !srcFile.exists()) {
      throw new IllegalArgumentException("srcFile is null or not exist");
    }

    File tmp = new File(srcFile.getAbsolutePath() + ".tmp");

    if (tmp.exists()) {
      tmp.delete();
    }

    boolean createSuc = tmp.createNewFile();
    if (!createSuc) {
      throw new IllegalArgumentException("tmp file call createNewFile() failed");
    }

    byte[] srcData = readFile(srcFile.getAbsolutePath());
    saveFile(key, tmp.getAbsolutePath(), srcData);

    // The original is deleted first so renameTo does not meet an existing target; if the rename
    // still fails, only the .tmp ciphertext remains.
    srcFile.delete();
    boolean renameSuc = tmp.renameTo(srcFile);
    if (!renameSuc) {
      throw new IllegalArgumentException("rename tmp file failed");
    }
  }

  /**
   * Overwrites targetFile and leaves srcFile unchanged; decryption exceptions propagate, unlike in
   * the path overload of decodeFile.
   */
  public static void decodeSecretFile(SecretKey key, File srcFile, File targetFile) throws Exception {
    byte[] encrypteSrcData = readFile(srcFile.getAbsolutePath());

    byte[] decryptedSrcData = decodeFile(key, encrypteSrcData);

    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetFile));
    bos.write(decryptedSrcData);
    bos.flush();
    bos.close();
  }
}
