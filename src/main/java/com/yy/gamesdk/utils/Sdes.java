package com.yy.gamesdk.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES as the role report's protocol needs it.
 */
public class Sdes {

	/**
	 * 3DES in ECB mode with PKCS5 padding; key is 24 bytes.
	 */
	public static byte[] des3EncodeECB(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
		return cipher.doFinal(data);
	}
}
