/*
 * Encrypts and decrypts strings with DES under one of two fixed keys, carrying ciphertext as
 * lowercase hex, and also produces MD5 hex digests. Each public DES method picks a Key constant
 * and hands it to encrypt or decrypt, which check it with validate, take the algorithm name from
 * ALGORITHMS at the key's index, and build a new cipher on every call.
 */
package net.talterel.sdk.util;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class AdcEncryptor {
	/**
	 * Each constant pairs an index into ALGORITHMS with key bytes decoded from hex by the outer
	 * toByteArray; a 16-character string gives 8 bytes, the key length DES takes.
	 */
	private enum Key {
		UID(0, "0000000000000000"), WEBUID(1, "1111111111111111");

		private int index;
		private byte[] key;

		Key(int index, String key) {
			this.index = index;
			this.key = toByteArray(key);
		}

		byte[] getKey() {
			return this.key;
		}

		int getIndex() {
			return this.index;
		}

		public static Key valueOf(int index) {
			for (Key key : Key.values()) {
				if (key.getIndex() == index) {
					return key;
				}
			}
			new IllegalArgumentException("Unknown key index: " + index);
			return null;
		}
	}

	/**
	 * Indexed by Key.getIndex(); both entries name the same algorithm, so the two keys differ only
	 * in their bytes.
	 */
	private static final String[] ALGORITHMS = { "DES", "DES" };

	public static String desEncrypt(String value) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException {
		return encrypt(value, Key.UID);
	}

	public static String desDecrypt(String value) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException {
		return decrypt(value, Key.UID);
	}

	public static String desEncryptWeb(String value)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {
		return encrypt(value, Key.WEBUID);
	}

	public static String desDecryptWeb(String value)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {
		return decrypt(value, Key.WEBUID);
	}

	private static String encrypt(String value, Key key)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		validate(key.getIndex());
		String algorithm = ALGORITHMS[key.getIndex()];
		// A bare algorithm name leaves mode and padding to the provider's default, and decrypt
		// resolves the same name so both directions agree.
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getKey(),
				algorithm));
		// Plaintext bytes come from the platform default charset, and each ciphertext byte becomes
		// two hex digits.
		return toHexString(cipher.doFinal(value.getBytes()));
	}

	public static String decrypt(String value, Key key)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		validate(key.getIndex());
		String algorithm = ALGORITHMS[key.getIndex()];
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getKey(),
				algorithm));
		// Reverses encrypt by turning the hex back into bytes, deciphering them and decoding the
		// result with the platform default charset.
		return new String(cipher.doFinal(toByteArray(value)));
	}

	private static String toHexString(byte buffer[]) {
		StringBuffer strbuf = new StringBuffer();
		for (int i = 0; i < buffer.length; i++) {
			// Masking with 0xff maps a negative byte into 0 to 255, and a single digit is padded,
			// so byte 10 becomes "0a" and byte -1 becomes "ff".
			String hex = Integer.toHexString(buffer[i] & 0xff);
			if (hex.length() == 1) {
				strbuf.append("0");
			}
			strbuf.append(hex);
		}
		return strbuf.toString();
	}

	private static byte[] toByteArray(String hexString) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Consumes two characters per byte, so "0aff" gives {10, -1}; an odd-length string makes
		// the last substring run past the end and throw.
		for (int i = 0; i < hexString.length(); i += 2) {
			int data = Integer.parseInt(hexString.substring(i, i + 2), 16);
			bout.write(data);
		}
		return bout.toByteArray();
	}

	private static void validate(int keyIndex) throws NoSuchAlgorithmException,
			InvalidKeyException {
		// The index is range-checked against ALGORITHMS before the Key lookup, and any failure in
		// the lookup is reported as InvalidKeyException.
		if (keyIndex < 0 || keyIndex >= ALGORITHMS.length) {
			throw new NoSuchAlgorithmException("Invalid algorithm index.");
		}
		try {
			Key key = Key.valueOf(keyIndex);
			if (key == null) {
				throw new InvalidKeyException("Invalid key index.");
			}
		} catch (Exception e) {
			throw new InvalidKeyException("Invalid key index.");
		}
	}

	/**
	 * Rejects null or empty input, then hashes the default-charset bytes into 16 bytes, returned
	 * as 32 hex characters.
	 */
	public static String md5(String str) throws NoSuchAlgorithmException {
		if (str == null || str.length() == 0) {
			throw new IllegalArgumentException(
					"String to encript cannot be null or zero length");
		}
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(str.getBytes());
		byte[] hash = md5.digest();
		return hashByte2MD5(hash);
	}

	/*
	 * convert md5 byte[] to md5 string
	 */
	private static String hashByte2MD5(byte b[]) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// Bytes below 0x10 get a leading zero, so 0x05 becomes "05" and every byte takes two
			// characters.
			if ((0xff & b[i]) < 0x10) {
				hexString.append("0"
						+ Integer.toHexString((0xFF & b[i])));
			} else {
				hexString.append(Integer.toHexString(0xFF & b[i]));
			}
		}
		return hexString.toString();
	}
}
