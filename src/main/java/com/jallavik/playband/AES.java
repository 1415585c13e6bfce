package com.jallavik.playband;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES decryption of the band's 16-byte signature block (ECB, no padding).
 * The band's own key is not part of this code: KEY is an all-zero key standing in for it.
 */
public class AES {

	private static final byte[] KEY = new byte[16];

	/**
	 * Returns the decrypted block, or null when the data is not a whole number of 16-byte blocks.
	 */
	public static byte[] DecryptAES(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		}
	}
}
