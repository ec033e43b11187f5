/*
 * Keeps a statement's positional parameters in the order they are parsed: addParameter numbers
 * each from 1 and links a parse node, a field reference named "?n" and a Parameter to one another.
 * getParameter checks a 1-based index, and the setters go through it.
 */
package unity.query;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import unity.generic.jdbc.Parameter;
import unity.parser.SimpleNode;

public class GlobalCommand implements Serializable {

    private static final long serialVersionUID = 3087997720388186192L;

    protected ArrayList<Parameter> parameters;

    public GlobalCommand() {
        parameters = new ArrayList<Parameter>(1);
    }

    public void addParameter(SimpleNode node) {
        // Numbers follow call order, so on an empty list the first call gets 1 and the name "?1".
        int paramNum = parameters.size() + 1;

        GQFieldRef gqfr = new GQFieldRef(null, "?" + paramNum, null);
        node.setReference(gqfr);

        Parameter p = new Parameter(paramNum);
        p.setFieldRef(gqfr);
        // The two-way link lets code holding either the field reference or the Parameter reach the
        // other.
        gqfr.setReference(p);
        parameters.add(p);
    }

    public Parameter getParameter(int index) throws SQLException {
        // JDBC-style 1-based index: with three parameters, 0 and 4 throw.
        if (index > 0 && index <= parameters.size()) {
            Parameter p = parameters.get(index - 1);
            if (p == null) {
                throw new SQLException("ERROR: Unable to retrieve a parameter with index: " + index);
            }
            return p;
        } else {
            throw new SQLException("Invalid parameter index specified: " + index);
        }
    }

    public void setParameter(int index, Object value, int type) throws SQLException {
        Parameter p = getParameter(index);
        p.setValue(value, type);
    }

    public void setParameterNull(int index, int type) throws SQLException {
        Parameter p = getParameter(index);
        p.setNullValue(type);
    }

    public void clearParameters() {
        for (Iterator<Parameter> itr = parameters.iterator(); itr.hasNext();) {
            Parameter param = itr.next();
            // Reset puts back the "?" placeholder text as VARCHAR rather than null.
            param.setValue("?", Types.VARCHAR);
        }
    }

    /**
     * Returns the database information for the command
     */
    public String getDatabaseInfo() {
        return "UNITY";
    }

}
