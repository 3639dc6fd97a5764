package bd4.jdbc;

import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the procedures that run report procedures by name (INFORMESPDF). Each report is loaded
 * once with {@link #loadReport(String)}, run inside this procedure, and handed out by
 * {@link #getReport(String)}.
 */
public abstract class ReportSource extends Procedure {
    /** Row type of a pass that returns no file: one progress message per row. */
    protected static final SQLRowType defaultRowType = new SQLRowType();
    static {
        defaultRowType.add("MENSAJE", Types.CHAR);
    }

    private final Map<String, Procedure> reports = new HashMap<>();

    /** Loads the report procedure registered under name, unless it is loaded already. */
    public void loadReport(String name) throws SQLException {
        if (!reports.containsKey(name)) reports.put(name, lookup(name));
    }

    /** The report loaded under name, or null. */
    public Procedure getReport(String name) {
        return reports.get(name);
    }
}
