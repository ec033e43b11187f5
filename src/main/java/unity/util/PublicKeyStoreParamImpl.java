package unity.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import de.schlichtherle.license.KeyStoreParam;

/**
 * The key store parameter of the licence manager: where the public key that
 * verifies a licence would be.
 * <p>
 * This project holds no key: no key store resource exists, so getStream
 * always fails and no licence can be verified. The driver stays in trial mode
 * as UnityDriver decides.
 */
public class PublicKeyStoreParamImpl implements KeyStoreParam {

	private static final String ALIAS = "publiccert";

	public PublicKeyStoreParamImpl() {
	}

	/**
	 * There is no key store.
	 * 
	 * @throws IOException always
	 */
	@Override
	public InputStream getStream() throws IOException {
		throw new FileNotFoundException("No licence key store ships with this driver.");
	}

	@Override
	public String getAlias() {
		return ALIAS;
	}

	/**
	 * No key store, so no store password.
	 */
	@Override
	public String getStorePwd() {
		return null;
	}

	/**
	 * A public key store has no private key password.
	 */
	@Override
	public String getKeyPwd() {
		return null;
	}
}
