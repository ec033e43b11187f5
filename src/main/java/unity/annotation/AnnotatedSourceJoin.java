package unity.annotation;

/**
 * A join of an annotated source table, as read from a schema file.
 * @see SourceJoin
 */
public class AnnotatedSourceJoin extends SourceJoin {

	/**
	 * Create an empty join.
	 */
	public AnnotatedSourceJoin() {
		// This adds no state to SourceJoin.
		super();
	}
}
