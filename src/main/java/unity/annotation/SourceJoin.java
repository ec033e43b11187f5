package unity.annotation;

/**
 * A join between two tables, from a key of one table to a key of the other.  The keys are known
 * by table and key name and, once GlobalSchema.linkForeignKeysAndJoinsAll has run, as objects.
 * @see SourceKey
 * @see SourceTable
 */
public class SourceJoin {

	/** The join name. */
	protected String joinName;

	/** The join type. */
	protected int type;

	/** The name of the table the join starts from. */
	protected String fromTableName;

	/** The name of the key the join starts from. */
	protected String fromKeyName;

	/** The name of the table the join goes to. */
	protected String toTableName;

	/** The name of the key the join goes to. */
	protected String toKeyName;

	/** The key the join starts from, once linked. */
	protected SourceKey fromKey;

	/** The key the join goes to, once linked. */
	protected SourceKey toKey;

	/**
	 * Create an empty join.
	 */
	public SourceJoin() {
	}

	public void setJoinName(String name) { joinName = name; }

	public void setType(int type) { this.type = type; }

	public String getFromTableName() { return fromTableName; }
	public void setFromTableName(String name) { fromTableName = name; }

	public String getFromKeyName() { return fromKeyName; }
	public void setFromKeyName(String name) { fromKeyName = name; }

	public String getToTableName() { return toTableName; }
	public void setToTableName(String name) { toTableName = name; }

	public String getToKeyName() { return toKeyName; }
	public void setToKeyName(String name) { toKeyName = name; }

	public SourceKey getFromKey() { return fromKey; }
	public void setFromKey(SourceKey key) { fromKey = key; }

	public SourceKey getToKey() { return toKey; }
	public void setToKey(SourceKey key) { toKey = key; }

	/**
	 * Get the XML serialization of this join, opening and closing tags included.
	 * @return the XML of the join
	 */
	public String toXML() {
		// Unlike SourceForeignKey, this writes its own opening and closing tags.
		StringBuilder buf = new StringBuilder(500);
		buf.append("     <JOIN>\n");
		buf.append("        <joinName>" + CommonMethods.exportString(joinName) + "</joinName>\n");
		// Only the table and key names are written; the linked fromKey and toKey objects are not,
		// so a join read back has only names until it is linked again.
		buf.append("        <fromKeyName>" + CommonMethods.exportString(fromKeyName) + "</fromKeyName>\n");
		// The type field is written under the tag joinType, not type.
		buf.append("        <joinType>" + type + "</joinType>\n");
		buf.append("        <toTableName>" + CommonMethods.exportString(toTableName) + "</toTableName>\n");
		buf.append("        <fromTableName>" + CommonMethods.exportString(fromTableName) + "</fromTableName>\n");
		buf.append("        <toKeyName>" + CommonMethods.exportString(toKeyName) + "</toKeyName>\n");
		// No trailing newline; the caller adds the separator between joins.
		buf.append("     </JOIN>");
		return buf.toString();
	}
}
