package unnamed;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.alsara.core.util.Base64Decoder;
import com.alsara.core.util.Base64Encoder;

import lombok.SneakyThrows;

/**
 * Decrypts Base64 content with one of two bundled RSA public keys.
 */
public final class PublicKeyDecryptor {
  /**
   * Packed public key data used by {@link #decryptPrimary(String)}.
   */
  private static final byte[] primaryKeyData = new byte[0];

  /**
   * Packed public key data used by {@link #decryptSecondary(String)}.
   */
  private static final byte[] secondaryKeyData = new byte[0];

  /**
   * @param content Base64 encoded cipher text
   * @return the decrypted bytes, or null on any failure
   */
  public static byte[] decryptPrimary(String content) {
    try {
      // Security.addProvider returns -1 without adding when the provider is already installed, so
      // calling it on every decrypt adds no duplicates.
      Security.addProvider(new BouncyCastleProvider());
      byte[] encryptedByte = Base64Decoder.decode(content);
      String strPublicKey = Base64Encoder.extractString(primaryKeyData);
      PublicKey pubKey = parsePublicKey(strPublicKey);
      byte[] verifiedByte = null;
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      // Decrypting with the public key recovers data encrypted with the matching private key, and
      // PKCS#1 padding is stripped.
      cipher.init(Cipher.DECRYPT_MODE, pubKey);
      // Only one RSA block is handled, so input longer than the key modulus makes doFinal throw,
      // which gives null.
      verifiedByte = cipher.doFinal(encryptedByte);
      return verifiedByte;
    } catch (Exception ex) {
      // Bad Base64, a bad key or a padding mismatch all end here, so callers must check for null.
      return null;
    }

  }

  /**
   * @param content Base64 encoded cipher text
   * @return the decrypted bytes, or null on any failure
   */
  public static byte[] decryptSecondary(String content) {
    try {
      // Same steps as decryptPrimary, using the second key's data.
      Security.addProvider(new BouncyCastleProvider());
      byte[] encryptedByte = Base64Decoder.decode(content);
      String strPublicKey = Base64Encoder.extractString(secondaryKeyData);
      PublicKey pubKey = parsePublicKey(strPublicKey);
      byte[] verifiedByte = null;
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.DECRYPT_MODE, pubKey);
      verifiedByte = cipher.doFinal(encryptedByte);
      return verifiedByte;
    } catch (Exception ex) {
      return null;
    }

  }

  /**
   * @param pubstr Base64 encoded X.509 public key
   * @return the RSA public key
   */
  @SneakyThrows
  private static PublicKey parsePublicKey(String pubstr) {
    Security.addProvider(new BouncyCastleProvider());
    byte[] keybytes = Base64Decoder.decode(pubstr);
    X509EncodedKeySpec keyspec = new X509EncodedKeySpec(keybytes);
    KeyFactory keyfac = KeyFactory.getInstance("RSA");
    PublicKey pubkey = keyfac.generatePublic(keyspec);
    return pubkey;
  }

}
