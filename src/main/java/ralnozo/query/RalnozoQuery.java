package ralnozo.query;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import ralnozo.conn.ServerConnection;

import unity.annotation.SourceTable;
import unity.engine.Tuple;
import unity.generic.query.WebQuery;
import unity.operators.ArrayListScan;
import unity.operators.Operator;
import unity.query.GQFieldRef;
import unity.query.GlobalQuery;
import unity.query.LQExprNode;
import unity.query.LQTreeConstants;

/**
* Ralnozo query.
 */
public class RalnozoQuery extends WebQuery {

    private ArrayList<String> projNames; // List of Ralnozo projection names.
    private SourceTable schemaTable; // Schema table.

    /**
     * Create new query.
     * @param url Query URL.
     */
    public RalnozoQuery(String url) {
        super(url);
    }

    /**
     * Set Ralnozo projection names.
     * @param projNames Ralnozo projection names.
     */
    public void setProjNames(ArrayList<String> projNames) {
        this.projNames = projNames;
    }

    /**
     * Set Schema table for Ralnozo query.
     * @param schemaTable Schema table.
     */
    public void setSchemaTable(SourceTable schemaTable) {
        this.schemaTable = schemaTable;
    }

    /**
     * Get Ralnozo projection names.
     * @return Ralnozo projection names.
     */
    public ArrayList<String> getProjNames() {
        return projNames;
    }

    /**
     * Get schema table to validate projection names.
     * @return Ralnozo schema table.
     */
    public SourceTable getSchemaTable() {
        return schemaTable;
    }

    /**
     * Run Ralnozo query.
     * @return Resulting operator after query runs.
     * @throws SQLException Thrown if there is an error running query.
     */
    @Override
    public Operator run() throws SQLException {
        // The table name comes from the "name" property set on the relation when the projection
        // was built.
        String tableName = relation.getProperty("name");
        ArrayList<Tuple> results = ServerConnection.getRecords(getQueryString(), tableName, projNames, schemaTable, parameters, tableRelation, prop);
        // A null result means no response was received; an empty list is passed on as an empty
        // scan.
        if (results == null) {
            throw new SQLException("ERROR: No response returned from server to query.");
        }
        Operator op = filter(new ArrayListScan(results, tableRelation));
        if (proj != null) {
            if (proj.isSelectAll()) {
                setRelation(tableRelation);
            } else {
                // Rebinds the projection's input to the fetched rows, then points each
                // plain-column reference at its matching attribute by name, so the projection
                // operator can find its inputs. Non-AS_IDENTIFIER and non-column expressions are
                // skipped.
                proj.getChild(0).setOutputRelation(op.getOutputRelation());
                ArrayList<LQExprNode> expressions = proj.getExpressions();
                for (LQExprNode field : expressions) {
                    if (field.getType() != LQTreeConstants.AS_IDENTIFIER) {
                        continue;
                    }
                    field = (LQExprNode) field.getChild(0);
                    if (field.getType() != LQTreeConstants.IDENTIFIER) {
                        continue;
                    }
                    GQFieldRef fref = (GQFieldRef) field.getContent();
                    String fieldName = fref.getField().getColumnName();
                    int fieldIndex = relation.getAttributeIndexByName(fieldName);
                    if (fieldIndex >= 0) {
                        relation.getAttribute(fieldIndex).setReference(fref);
                    }
                }
                op = proj.buildOperator(new Operator[]{op}, new GlobalQuery(), null);
                setRelation(proj.getOutputRelation());
            }
        }
        return op;
    }

    /**
     * Get query string of Ralnozo query.
     * @return Ralnozo query string.
     */
    @Override
    public String getQueryString() {
        String params = "";
        // Key and value iterators are walked side by side, which keeps them paired because both
        // come from the same map. Each entry adds &key=value, the value URL-encoded.
        if (!parameters.isEmpty()) {
            Set<String> keys = parameters.keySet();
            Collection<String> vals = parameters.values();
            Iterator<String> keyIter = keys.iterator();
            Iterator<String> valIter = vals.iterator();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                String val = valIter.next();
                params += "&" + key + "=" + URLEncoder.encode(val, StandardCharsets.UTF_8);
            }
        }
        // The token is always sent first as auth_token, even when there are no other parameters.
        String auth_token = prop.getProperty("password");
        return url + "?auth_token=" + auth_token + params;
    }
}
