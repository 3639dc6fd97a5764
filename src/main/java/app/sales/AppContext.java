package app.sales;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data module of a document window: the master form whose record its detail grids follow, the
 * parameters that format their units, and the tables (by name) that the grids add to it.
 */
public class AppContext {
    final BaseForm masterForm;
    final ManagementParams unitFormat;
    private final Map<String, DataRow> tables = new LinkedHashMap<>();

    public AppContext(BaseForm masterForm, ManagementParams unitFormat) {
	this.masterForm = masterForm;
	this.unitFormat = unitFormat;
    }

    /** Adds a table of the module under its name, with the row that holds its current record. */
    public void addTable(String name, DataRow row) {
	tables.put(name, row);
    }
}
