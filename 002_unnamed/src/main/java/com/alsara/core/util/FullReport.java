package com.alsara.core.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption of a client's chat text (groups with message encryption on).
 * <p>
 * An instance is the client's RSA key pair: init makes it, getPublicKey is the public key that goes to
 * the client (Base64 of its X.509 form), and decrypt turns what the client encrypted with that key
 * (Base64) back into text. The secret obtained that way is the client's key for its messages:
 * encryptText and decryptText encrypt and decrypt the (URL-encoded) message text with it, AES keyed by
 * the MD5 of the secret, the cipher text written in Base64.
 */
public final class FullReport {
	private KeyPair keyPair;

	public void init() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keyPair = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getPublicKey() {
		return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
	}

	/**
	 * @param value Base64 of text encrypted with the public key
	 * @return the text, or "" when value is no such cipher text
	 */
	public String decrypt(String value) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(value)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return "";
		}
	}

	public static String encryptText(String text, String key) throws GeneralSecurityException {
		byte[] data = messageCipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(data);
	}

	public static String decryptText(String text, String key) throws GeneralSecurityException {
		byte[] data = messageCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getMimeDecoder().decode(text));
		return new String(data, StandardCharsets.UTF_8);
	}

	private static Cipher messageCipher(int mode, String key) throws GeneralSecurityException {
		if (key.length() == 0) {
			throw new GeneralSecurityException("no key");
		}
		byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
		return cipher;
	}
}
