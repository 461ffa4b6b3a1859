/*
 * Helpers for the server: a uniform random int in an inclusive range, a newline-terminated UTF-8
 * JSON reply that echoes a request hash with an optional result, decryption of Base64 AES payloads
 * keyed by a token, and a recursive scan that collects .jar files as URLs.
 */
package ru.eldatia.caunt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

	private static Random random = new Random();
	
	public static int randomInt(int min, int max) {
		// The +1 makes max inclusive: randomInt(3, 5) draws nextInt(3) in 0..2 and returns 3..5;
		// min above max gives a non-positive bound and nextInt throws.
		return min + random.nextInt(max - min + 1);
	}
	
	public static byte[] makeResponse(String hash) {
		return makeResponse(hash, (JsonElement) null);
	}
	
	public static byte[] makeResponse(String hash, String result) {
		return makeResponse(hash, new JsonPrimitive(result));
	}
	
	public static byte[] makeResponse(String hash, JsonElement result) {
		JsonObject response = new JsonObject();
		response.addProperty("hash", hash);
		if(result != null) {
			response.add("result", result);
		}
		// The trailing newline frames each reply as one line, so a client calling readLine gets
		// exactly one reply.
		return new StringBuilder(response.toString()).append("\n").toString().getBytes(StandardCharsets.UTF_8);
	}
	
	// data is Base64 of AES/ECB/PKCS5Padding, keyed with the SHA-256 of the token
	public static String decrypt(String data, String key) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// SHA-256 always yields 32 bytes, so the key is AES-256 whatever the token length.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"));
			// The fresh decoder reports malformed UTF-8 as a CharacterCodingException, an
			// IOException, instead of substituting characters.
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(cipher.doFinal(Base64.getDecoder().decode(data)))).toString();
		} catch(GeneralSecurityException | IllegalArgumentException e) {
			// Bad Base64 raises IllegalArgumentException, and a wrong key usually fails the
			// padding check; both surface as IOException.
			throw new IOException("Cannot decrypt data", e);
		}
	}
	
	public static List<URL> getLibs(File dir) {
		List<URL> libs = new ArrayList<URL>();
		// If dir is missing or not a directory, listFiles returns null and this loop throws
		// NullPointerException.
		for(File file : dir.listFiles()) {
			if(file.isDirectory()) {
				// Subfolders are scanned depth-first, so jars at any depth are returned and files
				// of other types are skipped.
				libs.addAll(getLibs(file));
			} else if(file.getName().endsWith(".jar")) {
				try {
					libs.add(file.toURI().toURL());
				} catch(MalformedURLException e) {
					System.err.println(new StringBuilder("Cannot load game library ").append(file).toString());
				}
			}
		}
		return libs;
	}
}
