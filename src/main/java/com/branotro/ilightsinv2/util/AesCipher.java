/*
 * Encrypts and decrypts byte arrays with AES in CFB mode without padding, with every method
 * building a fresh Cipher from the same static key and IV. Because CFB needs no padding, output
 * length equals input length, so any length, including zero, is accepted. The four methods differ
 * only in how they handle failure: decrypt and decryptQuietly print the exception and return null,
 * encrypt throws its checked exceptions to the caller, and encryptQuietly prints a stack trace and
 * returns an empty array.
 */
package com.branotro.ilightsinv2.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
	// 16-byte AES key placeholder
	private static final byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Sixteen bytes, the AES block size that a CFB IV must match.
	 */
	private static final byte[] iv = { 0x7F, 0x01, 0x02, (byte)0xF8, 0x04, 'V', 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 'm', 0X0F };


	public static byte[] decrypt(byte[] paramArrayOfByte) {

		try {
			SecretKeySpec localKey = new SecretKeySpec(key, "AES");
			IvParameterSpec localIvParameterSpec = new IvParameterSpec(iv);
			Cipher localCipher = Cipher.getInstance("AES/CFB/NoPadding");
			// Mode 2 is Cipher.DECRYPT_MODE; decryptQuietly does the same work using the named
			// constant.
			localCipher.init(2, localKey, localIvParameterSpec);
			byte[] data;

			try {
				data = localCipher.doFinal(paramArrayOfByte);
				return data;
			} catch (Exception localException) {
				System.out.println(localException.toString());
				return null;
			}
		} catch (Exception localException) {
			System.out.println(localException.toString());
			return null;
		}
	}

	public static byte[] encrypt(byte[] paramArrayOfByte)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {

		SecretKeySpec localKey = new SecretKeySpec(key, "AES");
		IvParameterSpec localIvParameterSpec = new IvParameterSpec(iv);
		Cipher localCipher = Cipher.getInstance("AES/CFB/NoPadding");
		// Mode 1 is Cipher.ENCRYPT_MODE.
		localCipher.init(1, localKey, localIvParameterSpec);
		return localCipher.doFinal(paramArrayOfByte);
	}
	
	
	public static byte[] decryptQuietly(byte[] paramArrayOfByte) {

		try {
			SecretKeySpec localKey = new SecretKeySpec(key, "AES");
			IvParameterSpec localIvParameterSpec = new IvParameterSpec(iv);
			Cipher localCipher = Cipher.getInstance("AES/CFB/NoPadding");
			localCipher.init(Cipher.DECRYPT_MODE, localKey, localIvParameterSpec);

			byte[] data;
			try {
				data = localCipher.doFinal(paramArrayOfByte);
				return data;
			} catch (Exception localException) {
				System.out.println(localException.toString());
				return null;
			}
		} catch (Exception localException) {
			System.out.println(localException.toString());
			return null;
		}
	}

	public static byte[] encryptQuietly(byte[] paramArrayOfByte)  {

		SecretKeySpec localKey = new SecretKeySpec(key, "AES");
		IvParameterSpec localIvParameterSpec = new IvParameterSpec(iv);
		byte[] data;
		try {
			Cipher localCipher = Cipher.getInstance("AES/CFB/NoPadding");
			localCipher.init(Cipher.ENCRYPT_MODE, localKey, localIvParameterSpec);
			data = localCipher.doFinal(paramArrayOfByte);
			return data;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		// Reached only after one of the caught checked exceptions; encrypting an empty input also
		// yields an empty array, and unchecked exceptions propagate.
		return new byte[0];
	}
}
