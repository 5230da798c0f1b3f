/*
 * Runs a command-line round trip: builds a key, encrypts the named file in place with FileTools,
 * then decrypts it into a sibling file. A passphrase, if given, yields a key tied to a fixed salt;
 * otherwise a fresh random key is used, which this program neither prints nor stores.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;

import com.nornefen.FileTools;

/** A caller's part: encrypts FILE in place, then decrypts it to FILE.plain. */
public class Example {
  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: java -cp target/classes example/Example.java FILE [PASSPHRASE]");
      // Exit code 2 marks a usage error, kept apart from code 1 for a rejected file.
      System.exit(2);
    }
    File file = new File(args[0]);
    SecretKey key = args.length > 1
        ? FileTools.generateKey(args[1].toCharArray(), "example-salt".getBytes(StandardCharsets.UTF_8))
        : FileTools.generateKey();
    // Prints only the key's size and algorithm, for example 32 encoded bytes times 8 gives 256
    // bits.
    System.out.println("key: " + key.getEncoded().length * 8 + " bits, " + key.getAlgorithm());
    try {
      FileTools.replaceWithEncoded(key, file);
    } catch (IllegalArgumentException e) {
      System.err.println(e.getMessage());
      // Rejections such as a missing file arrive as IllegalArgumentException, per the tests.
      System.exit(1);
    }
    System.out.println("encrypted in place: " + file);
    // For example, notes.txt decrypts to notes.txt.plain.
    File plain = new File(file.getPath() + ".plain");
    FileTools.decodeSecretFile(key, file, plain);
    System.out.println("decrypted to: " + plain);
  }
}
