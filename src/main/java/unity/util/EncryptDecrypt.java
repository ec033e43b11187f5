package unity.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of a user's sources and schema files (the
 * password that SourceBuilder's Set Password asks for, and the driver's
 * <code>password</code> property).
 * <p>
 * An encrypted file is a header followed by the data encrypted with
 * AES/CBC/PKCS5Padding. The header holds:
 * <ul>
 * <li>the 8 bytes "UNITYENC" and a format version byte (1),</li>
 * <li>the PBKDF2 iteration count (4 bytes),</li>
 * <li>a random 16-byte salt and a random 16-byte IV,</li>
 * <li>a 16-byte password check.</li>
 * </ul>
 * PBKDF2WithHmacSHA256 turns the password and the salt into 384 bits: the
 * first 256 are the AES key and the last 128 the password check, so a wrong
 * password is reported before any data is read. Each stream gets its own salt
 * and IV, so one object can encrypt several files.
 * <p>
 * The encrypting stream writes its last block when it is closed, so it must
 * be closed.
 */
public class EncryptDecrypt {

	private static final byte[] MAGIC = "UNITYENC".getBytes(StandardCharsets.US_ASCII);
	private static final int VERSION = 1;
	private static final int ITERATIONS = 65536;
	private static final int MAX_ITERATIONS = 10000000;
	private static final int SALT_SIZE = 16;
	private static final int IV_SIZE = 16;
	private static final int CHECK_SIZE = 16;
	private static final int KEY_SIZE = 32;
	private static final String KDF = "PBKDF2WithHmacSHA256";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final SecureRandom random = new SecureRandom();

	private final char[] password;

	/**
	 * Makes an encrypter and decrypter for a password.
	 * 
	 * @param password	the password
	 * @throws IOException if the password is null or empty
	 */
	public EncryptDecrypt(String password) throws IOException {
		if (password == null || password.length() == 0) {
			throw new IOException("No password given for encryption.");
		}
		this.password = password.toCharArray();
	}

	/**
	 * Returns a stream that encrypts what is written to it into out. The
	 * header is written to out at once. Closing the returned stream writes the
	 * last block and closes out.
	 * 
	 * @param out	where the encrypted file goes
	 * @return the stream to write the plain data to
	 * @throws IOException if writing fails or the cipher is not available
	 */
	public OutputStream getEncryptStream(OutputStream out) throws IOException {
		byte[] salt = new byte[SALT_SIZE];
		byte[] iv = new byte[IV_SIZE];
		random.nextBytes(salt);
		random.nextBytes(iv);
		byte[] derived = derive(salt, ITERATIONS);
		Cipher cipher = makeCipher(Cipher.ENCRYPT_MODE, derived, iv);

		DataOutputStream header = new DataOutputStream(out);
		header.write(MAGIC);
		header.writeByte(VERSION);
		header.writeInt(ITERATIONS);
		header.write(salt);
		header.write(iv);
		header.write(derived, KEY_SIZE, CHECK_SIZE);
		header.flush();
		Arrays.fill(derived, (byte) 0);
		return new CipherOutputStream(out, cipher);
	}

	/**
	 * Returns a stream that decrypts a file written by getEncryptStream. The
	 * header is read from in at once.
	 * 
	 * @param in	the encrypted file
	 * @return the stream of plain data
	 * @throws IOException if the data is not such a file, the password is wrong,
	 * or reading fails
	 */
	public InputStream getDecryptStream(InputStream in) throws IOException {
		DataInputStream header = new DataInputStream(in);
		byte[] magic = new byte[MAGIC.length];
		header.readFully(magic);
		if (!Arrays.equals(magic, MAGIC)) {
			throw new IOException("The file is not encrypted with a password.");
		}
		int version = header.readUnsignedByte();
		if (version != VERSION) {
			throw new IOException("Unknown encrypted file version: " + version);
		}
		int iterations = header.readInt();
		if (iterations < 1 || iterations > MAX_ITERATIONS) {
			throw new IOException("Damaged encrypted file header.");
		}
		byte[] salt = new byte[SALT_SIZE];
		byte[] iv = new byte[IV_SIZE];
		byte[] check = new byte[CHECK_SIZE];
		header.readFully(salt);
		header.readFully(iv);
		header.readFully(check);

		byte[] derived = derive(salt, iterations);
		byte[] expected = Arrays.copyOfRange(derived, KEY_SIZE, KEY_SIZE + CHECK_SIZE);
		if (!MessageDigest.isEqual(expected, check)) {
			Arrays.fill(derived, (byte) 0);
			throw new IOException("Wrong password for the encrypted file.");
		}
		Cipher cipher = makeCipher(Cipher.DECRYPT_MODE, derived, iv);
		Arrays.fill(derived, (byte) 0);
		return new CipherInputStream(in, cipher);
	}

	/**
	 * Tests if a stream starts with the header of an encrypted file, without
	 * consuming anything: the stream must support mark and reset.
	 * 
	 * @param in	a stream that supports mark
	 * @return true if the data starts with the encrypted file header
	 * @throws IOException if reading fails or the stream does not support mark
	 */
	public static boolean isEncrypted(InputStream in) throws IOException {
		if (!in.markSupported()) {
			throw new IOException("The stream does not support mark.");
		}
		in.mark(MAGIC.length);
		try {
			byte[] magic = new byte[MAGIC.length];
			int n = 0;
			while (n < magic.length) {
				int r = in.read(magic, n, magic.length - n);
				if (r < 0) {
					return false;
				}
				n += r;
			}
			return Arrays.equals(magic, MAGIC);
		} finally {
			in.reset();
		}
	}

	/**
	 * Derives the key and the password check from the password and salt.
	 */
	private byte[] derive(byte[] salt, int iterations) throws IOException {
		try {
			KeySpec spec = new PBEKeySpec(password, salt, iterations, (KEY_SIZE + CHECK_SIZE) * 8);
			SecretKeyFactory factory = SecretKeyFactory.getInstance(KDF);
			return factory.generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IOException("Key derivation failed: " + e, e);
		}
	}

	/**
	 * Makes the AES cipher from the first KEY_SIZE bytes of the derived bytes.
	 */
	private static Cipher makeCipher(int mode, byte[] derived, byte[] iv) throws IOException {
		try {
			SecretKeySpec key = new SecretKeySpec(derived, 0, KEY_SIZE, "AES");
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, key, new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IOException("Cipher not available: " + e, e);
		}
	}
}
