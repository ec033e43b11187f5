package pig.query;

import unity.engine.Relation;

/**
 * One statement of a Pig Latin script: its text (ending with ';'), the alias it defines and
 * the relation that describes the tuples of that alias.
 */
public class PigOperation
{
	/** Pig Latin statement */
	private String script;

	/** Alias defined by the statement */
	private String alias;

	/** Relation of the tuples of the alias */
	private Relation relation;

	/**
	 * Constructor
	 * 
	 * @param script
	 *            Pig Latin statement, for example "A = LOAD 'file';"
	 * @param alias
	 *            alias defined by the statement
	 * @param relation
	 *            relation of the tuples of the alias
	 */
	public PigOperation(String script, String alias, Relation relation)
	{
		// The script is stored as given and toString returns it unchanged, so a trailing ';' must
		// already be part of the text.
		this.script = script;
		this.alias = alias;
		this.relation = relation;
	}

	/**
	 * @return alias defined by the statement
	 */
	public String getAlias()
	{
		return alias;
	}

	/**
	 * @return relation of the tuples of the alias
	 */
	public Relation getRelation()
	{
		return relation;
	}

	/**
	 * @return the Pig Latin statement
	 */
	@Override
	public String toString()
	{
		// This returns the statement text itself, not a description of the object.
		return script;
	}
}
