package unity.util;

import java.util.prefs.Preferences;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseParam;

/**
 * The licence parameters of the driver: the licence subject, where an
 * installed licence key would be kept, and the key store and cipher
 * parameters (which hold no key; see PublicKeyStoreParamImpl).
 */
public class LicenseParamImpl implements LicenseParam {

	private static final String SUBJECT = "PelveLin";

	private final KeyStoreParam keyStoreParam;
	private final CipherParam cipherParam;

	/**
	 * @param keyStoreParam	the key store parameter
	 * @param cipherParam	the cipher parameter
	 */
	public LicenseParamImpl(KeyStoreParam keyStoreParam, CipherParam cipherParam) {
		this.keyStoreParam = keyStoreParam;
		this.cipherParam = cipherParam;
	}

	@Override
	public String getSubject() {
		return SUBJECT;
	}

	/**
	 * The user preferences node of this package; the licence library keeps an
	 * installed licence key there. It is looked up only when asked for, which
	 * happens only when a licence is installed or verified.
	 */
	@Override
	public Preferences getPreferences() {
		return Preferences.userNodeForPackage(LicenseParamImpl.class);
	}

	@Override
	public KeyStoreParam getKeyStoreParam() {
		return keyStoreParam;
	}

	@Override
	public CipherParam getCipherParam() {
		return cipherParam;
	}
}
