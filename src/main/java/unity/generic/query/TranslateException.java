package unity.generic.query;

import java.sql.SQLException;

/**
 * Thrown when a query cannot be translated for a web source and must not be handed to Unity.
 */
public class TranslateException extends SQLException {

	private static final long serialVersionUID = 1L;

	/**
	 * Being an SQLException, it passes through every method that declares SQLException.
	 */
	public TranslateException(String message) {
		super(message);
	}
}
