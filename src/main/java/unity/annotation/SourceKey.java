package unity.annotation;

import java.util.ArrayList;

/**
 * Holds an ordered list of fields forming a key. keyType 1 is primary, 2 is foreign, 3 is
 * candidate.
 */
public class SourceKey {

	/** The fields that make up this key.*/
	protected ArrayList<SourceField> key;
	/**Type of key: 1 = Primary, 2 = Foreign, 3 = Candidate*/
	protected int keyType;
	/**Name for key*/
	protected String keyName;
	/**SourceTable this key is associated with*/
	protected SourceTable table;

	/**
	 * Starts with no fields and keyType 0 until setKeyType is called.
	 */
	public SourceKey(SourceTable newTable) {
		key = new ArrayList<SourceField>();
		table = newTable;
	}

	/**
	 * No table is set, and the list is stored as given, so callers share it.
	 */
	public SourceKey(ArrayList<SourceField> newKey, int type, String name) {
		key = newKey;
		keyType = type;
		keyName = name;
	}

	public boolean containsField(SourceField sf) {
		return key.contains(sf);
	}

	/**
	 * @param fields list of fields to test
	 * @return true if the number of fields in fields exactly matches
   * the set of fields in key.
	 */
	public boolean matchKeyFields(ArrayList<SourceField> fields){
		// Order is ignored; membership is tested with equals on SourceField.
		if (key.size() != fields.size())
			return false;
		for (int i = 0; i < key.size(); i++)
			if (fields.indexOf(key.get(i)) == -1)
				return false;
		return true;
	}

	/**
	 * @param fields list of fields to test
	 * @return true if ALL fields in this list are in the key
   * (possibly less than all of them).
	 */
	public boolean subsetOfKeyFields(ArrayList<SourceField> fields){
		// An empty list always counts as a subset.
		for (int i = 0; i < fields.size(); i++)
			if (key.indexOf(fields.get(i)) == -1)
				return false;
		return true;
	}

	public SourceKey(SourceTable table, ArrayList<SourceField> keyFields, int type, String name) {
		this.table = table;
		this.key = keyFields;
		this.keyType = type;
		this.keyName = name;
	}

	public ArrayList<SourceField> getFields() { return key; }

	public String getName() { return keyName; }
	public void setName(String name) { keyName = name; }

	public int getKeyType() { return keyType; }
	public void setKeyType(int type) { keyType = type; }

	public SourceTable getTable() { return table; }
	public void setTable(SourceTable st) { table = st; }

	/**
	 * Adds a Source Field to the Key
	 */
	public void addField(SourceField sf)
	{
		key.add(sf);
	}

	public String toString() {
		StringBuilder buf = new StringBuilder(2000);
		// Types other than 1, 2 and 3 get no header line.
		if (keyType == 1)
			buf.append("    Primary Key\n");
		else if (keyType == 2)
			buf.append("    Foreign Key\n");
		else if (keyType == 3)
			buf.append("    Candidate Key\n");
		buf.append(" Key Name: " + keyName + "\n");
		buf.append(" Key Type: " + keyType + "\n");
		if (key != null) {
			buf.append(" Fields in Key: ");
			for (int i = 0; i < key.size(); i++) {
				SourceField sf = key.get(i);
				if (sf != null)
					buf.append("  " + sf.getColumnName());
			}
		}
		return buf.toString();
	}

  /**
   * Writes the opening tag only; toXML supplies the body and the closing tag. Any type other than
   * 1 or 2 opens as a candidate key.
   */
  public String keyTypeToXML(){
		String s;
    if (keyType == 1)
			s = "     <PRIMARYKEY>\n";
		else if (keyType == 2)
			s = "     <FOREIGNKEY>\n";
		else
			s = "     <CANDIDATEKEY>\n";
		return s;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder(2000);
		buf.append("        <keyName>" + CommonMethods.exportString(keyName)+"</keyName>\n");
		buf.append("        <keyType>" + keyType + "</keyType>\n");
		buf.append("        <FIELDS>\n");

		// Null entries in the key are skipped.
		for (int i = 0; i < key.size(); i++)
			if (key.get(i) != null)
				buf.append("        " + key.get(i).toXMLKey() + "\n");

		buf.append("        </FIELDS>\n");
		// Each type but 2 gets the closing tag of what keyTypeToXML opens; SourceForeignKey writes its own.
		if (keyType == 1)
			buf.append("     </PRIMARYKEY>");
		else if (keyType != 2)
			buf.append("     </CANDIDATEKEY>");
		return buf.toString();
	}

	/**
	 * Column names joined by ", ", e.g. "id, name"; an empty key gives "".
	 */
	public String getFieldList() {
		StringBuilder buf = new StringBuilder(50);
		for (int i = 0; i < key.size(); i++) {
			if (i != 0)
				buf.append(", ");
			buf.append(key.get(i).getColumnName());
		}
		return buf.toString();
	}

}// SourceKey
