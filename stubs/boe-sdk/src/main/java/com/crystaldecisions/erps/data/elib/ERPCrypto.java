/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.erps.data.elib;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of short texts such as passwords: AES keyed by a digest of the given key,
 * the result written as Base64 so that a properties file can hold it.
 */
public class ERPCrypto
{
	private static Cipher cipher(int mode, byte[] key) throws GeneralSecurityException
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"));
		return cipher;
	}

	public static String iceEncryptUTF8(byte[] key, String text) throws IOException
	{
		try
		{
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(sealed);
		} catch (GeneralSecurityException e)
		{
			throw new IOException("Cannot encrypt", e);
		}
	}

	public static String iceDecryptUTF8(byte[] key, String text) throws IOException
	{
		try
		{
			byte[] plain = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text));
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e)
		{
			throw new IOException("Not an encrypted text: " + text, e);
		}
	}
}
