package unity.query;

import java.io.Serializable;

import unity.annotation.AnnotatedSourceDatabase;

/**
 * A GQDatabaseRef is a reference to a source database used in the global query.
 * Every table reference of the query points to the reference of its database.
 * The special reference PELVELIN_DBREF stands for the Unity engine itself: a node
 * placed on it is executed by Unity rather than by a source database.
 */
public class GQDatabaseRef implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The reference used for every node that Unity itself must execute (for example a join of
     * tables from two sources). It has no source database.
     */
    public static final GQDatabaseRef PELVELIN_DBREF = new GQDatabaseRef(null, "UNITY", false);

    /**
     * The source database, null for PELVELIN_DBREF
     */
    private AnnotatedSourceDatabase database;

    /**
     * The name of the database as used in the query
     */
    private String name;

    /**
     * True if table names sent to the source must be prefixed with the database name
     */
    private boolean useDatabaseName;

    /**
     * Constructor
     * @param db the source database
     * @param name the name of the database as used in the query
     * @param useDatabaseName true if the local table names are prefixed with the database name
     */
    public GQDatabaseRef(AnnotatedSourceDatabase db, String name, boolean useDatabaseName) {
        this.database = db;
        this.name = name;
        this.useDatabaseName = useDatabaseName;
    }

    /**
     * Returns the source database (null for PELVELIN_DBREF)
     */
    public AnnotatedSourceDatabase getDatabase() {
        return database;
    }

    /**
     * Returns the name of the database
     */
    public String getName() {
        return name;
    }

    /**
     * Returns true if table names sent to the source are prefixed with the database name
     */
    public boolean isUseDatabaseName() {
        return useDatabaseName;
    }

    /**
     * Gives "UNITY" for PELVELIN_DBREF.
     */
    public String toString() {
        return name;
    }
}
