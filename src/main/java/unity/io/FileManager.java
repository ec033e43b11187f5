package unity.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import unity.util.EncryptDecrypt;

/**
 * Static file functions: opening and closing files, temporary files for the
 * operators that spill to disk, and finding a sources or schema file on disk,
 * at a URL (file:, jar:) or on the class path.
 */
public class FileManager {

	/**
	 * Opens a file for reading.
	 * 
	 * @param fileName	path of the file
	 * @return a buffered stream on the file
	 * @throws IOException if the file cannot be opened
	 */
	public static BufferedInputStream openInputFile(String fileName) throws IOException {
		return new BufferedInputStream(new FileInputStream(fileName));
	}

	/**
	 * Opens a file for writing. An existing file is overwritten.
	 * 
	 * @param fileName	path of the file
	 * @return a buffered stream on the file
	 * @throws IOException if the file cannot be created
	 */
	public static BufferedOutputStream openOutputFile(String fileName) throws IOException {
		return new BufferedOutputStream(new FileOutputStream(fileName));
	}

	/**
	 * Closes a file opened with openInputFile. A null stream is ignored.
	 * 
	 * @param in	the stream
	 * @throws IOException if closing fails
	 */
	public static void closeFile(BufferedInputStream in) throws IOException {
		if (in != null) {
			in.close();
		}
	}

	/**
	 * Writes out and closes a file opened with openOutputFile. A null stream is
	 * ignored.
	 * 
	 * @param out	the stream
	 * @throws IOException if writing or closing fails
	 */
	public static void closeFile(BufferedOutputStream out) throws IOException {
		if (out != null) {
			out.flush();
			out.close();
		}
	}

	/**
	 * Closes a stream, ignoring a null stream and any error.
	 * 
	 * @param in	the stream
	 */
	public static void closeStream(InputStream in) {
		if (in == null) {
			return;
		}
		try {
			in.close();
		} catch (IOException e) {
			// nothing more can be done
		}
	}

	/**
	 * Makes a new, empty file in the temporary directory and returns its path.
	 * The name starts with the given prefix (characters other than letters,
	 * digits, '-' and '_' become '_'), so operators running at the same time
	 * never share a file.
	 * 
	 * @param prefix	start of the file name
	 * @return path of the file
	 * @throws IOException if the file cannot be made
	 */
	public static String createTempFileName(String prefix) throws IOException {
		// A null prefix becomes empty. For example "sort/join 1" becomes "sort_join_1".
		String p = (prefix == null) ? "" : prefix.replaceAll("[^A-Za-z0-9_\\-]", "_");
		// Only the prefix is cut to 60 characters; createTempFile adds its own part, which keeps
		// each name unique.
		if (p.length() > 60) {
			p = p.substring(0, 60);
		}
		// createTempFile makes the file, so the returned path already exists and must be removed
		// with deleteFile.
		File f = File.createTempFile("unity_" + p + "_", ".tmp");
		return f.getPath();
	}

	/**
	 * Deletes a file.
	 * 
	 * @param fileName	path of the file
	 * @return true if it was deleted
	 */
	public static boolean deleteFile(String fileName) {
		// An empty name returns false without touching the file system.
		if (fileName == null || fileName.equals("")) {
			return false;
		}
		return new File(fileName).delete();
	}

	/**
	 * Opens a file given as a path on disk, as a URL (file:, jar:, ...), or as
	 * the name of a resource on the class path, tried in that order.
	 * 
	 * @param location	where the file is
	 * @return a buffered stream on it
	 * @throws IOException if it is found in none of these places or cannot be read
	 */
	public static InputStream getStream(String location) throws IOException {
		if (location == null) {
			throw new FileNotFoundException("No file name given.");
		}
		File f = new File(location);
		// isFile, so a directory of that name falls through to the URL and class path lookups.
		if (f.isFile()) {
			return new BufferedInputStream(new FileInputStream(f));
		}
		if (isURL(location)) {
			return new BufferedInputStream(new URL(location).openStream());
		}
		URL res = findResource(location, null);
		if (res != null) {
			return new BufferedInputStream(res.openStream());
		}
		throw new FileNotFoundException(location);
	}

	/**
	 * Finds an XML file (such as a sources file): a file on disk is returned as
	 * its path; else a resource on the class path is returned as a local path if
	 * it is a plain file, or as its URL (for example jar:file:...!/name.xml) if
	 * it is inside a jar. A name found nowhere, or already a URL, is returned as
	 * it is.
	 * 
	 * @param fileName	path or resource name of the file
	 * @param loader	class loader to search first, may be null
	 * @return the path or URL of the file
	 */
	public static String getXMLFile(String fileName, ClassLoader loader) {
		if (fileName == null) {
			return null;
		}
		// Here exists() is used, so a directory of that name is returned as it is.
		if (new File(fileName).exists() || isURL(fileName)) {
			return fileName;
		}
		URL res = findResource(fileName, loader);
		if (res == null) {
			return fileName;
		}
		// File(URI) throws IllegalArgumentException for a URI it cannot map, such as one with a
		// host part, and toURI fails on text that is not a valid URI; then the raw URL path is
		// returned.
		if (res.getProtocol().equals("file")) {
			try {
				return new File(res.toURI()).getPath();
			} catch (URISyntaxException | IllegalArgumentException e) {
				return res.getPath();
			}
		}
		return res.toString();
	}

	/**
	 * Opens a sources or schema file that may be encrypted with a password
	 * (by EncryptDecrypt, as SourceBuilder writes it when a password is set).
	 * A file that is not encrypted is read as it is, since files written before
	 * the password was set are plain.
	 * 
	 * @param location	path, URL or class path name of the file (see getStream)
	 * @param password	the password
	 * @param info		the connection properties (the file needs none of them)
	 * @return a stream of the plain file
	 * @throws IOException if the file cannot be read or the password is wrong
	 */
	public static InputStream getDecryptedStream(String location, String password, Properties info)
			throws IOException {
		InputStream in = getStream(location);
		// Makes sure the stream supports mark and reset before isEncrypted looks at it, so the
		// same stream can still be returned whole.
		if (!in.markSupported()) {
			in = new BufferedInputStream(in);
		}
		try {
			if (!EncryptDecrypt.isEncrypted(in)) {
				return in;
			}
			return new EncryptDecrypt(password).getDecryptStream(in);
		} catch (IOException e) {
			closeStream(in);
			throw e;
		}
	}

	/**
	 * Opens the built-in function mapping (unity/mapping/.mapping). The maker's
	 * mapping was bundled encoded; this project ships none and has no decoder
	 * for it. The file it ships is a plain blank placeholder (an empty mapping),
	 * so this hands the stream on as it is and uses none of the other
	 * arguments.
	 * 
	 * @param in		the mapping resource
	 * @param key		unused
	 * @param kdf		unused
	 * @param alg		unused
	 * @param iter		unused
	 * @param keyBits	unused
	 * @param transform	unused
	 * @return in, unchanged
	 * @throws IOException never; declared for callers that read the stream
	 */
	public static InputStream getDecryptedStream(InputStream in, String key, String kdf, String alg,
			int iter, int keyBits, String transform) throws IOException {
		return in;
	}

	/**
	 * Tests if a location is a URL with a scheme of two or more letters (so a
	 * Windows drive such as C:\ is not taken for one).
	 */
	private static boolean isURL(String location) {
		int colon = location.indexOf(':');
		// At least two characters must come before the colon. "C:\data" has its colon at index 1
		// and counts as a path, while "file:/x" has it at index 4.
		if (colon < 2) {
			return false;
		}
		for (int i = 0; i < colon; i++) {
			char c = location.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.')) {
				return false;
			}
		}
		// The scheme must start with a letter, so "1ab:x" is not a URL.
		return Character.isLetter(location.charAt(0));
	}

	/**
	 * Finds a class path resource with the given loader, the thread's context
	 * loader, then this class's loader.
	 */
	private static URL findResource(String name, ClassLoader loader) {
		// Class loaders take names split by '/' with no leading slash, so "\schemas\a.xml" becomes
		// "schemas/a.xml".
		String n = name.replace('\\', '/');
		while (n.startsWith("/")) {
			n = n.substring(1);
		}
		// A name made only of slashes finds nothing.
		if (n.length() == 0) {
			return null;
		}
		// The first hit wins. A null loader, whether the one given or a missing context loader, is
		// skipped.
		ClassLoader[] loaders = { loader, Thread.currentThread().getContextClassLoader(),
				FileManager.class.getClassLoader() };
		for (int i = 0; i < loaders.length; i++) {
			if (loaders[i] != null) {
				URL url = loaders[i].getResource(n);
				if (url != null) {
					return url;
				}
			}
		}
		return null;
	}
}
