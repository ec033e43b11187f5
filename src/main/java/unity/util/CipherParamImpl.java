package unity.util;

import de.schlichtherle.license.CipherParam;

/**
 * The cipher parameter of the licence manager.
 * <p>
 * The licence library requires a password for the cipher that protects an
 * installed licence key, and checks that it has at least six characters with
 * letters and digits. This is a fixed value of this project: it unlocks
 * nothing, no licence file made for it exists, and none ships, so the driver
 * stays in trial mode as UnityDriver decides.
 */
public class CipherParamImpl implements CipherParam {

	private static final String KEY_PASSWORD = "cipher2048";

	public CipherParamImpl() {
	}

	@Override
	public String getKeyPwd() {
		return KEY_PASSWORD;
	}
}
