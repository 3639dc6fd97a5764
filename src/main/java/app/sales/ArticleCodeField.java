package app.sales;

import java.util.function.Function;

/**
 * Input of the units of an article, with the decimals of units of the management parameters
 * (PARGEST.ESCALAU); its static helpers give the units columns of grids and the units format of
 * reports with the same decimals.
 */
public class ArticleCodeField extends DecimalField {

    /** Units may be negative: a line gives back units. */
    public ArticleCodeField(int columns, ManagementParams params) {
	this(columns, params, true);
    }

    /** @param signed negative units are accepted */
    public ArticleCodeField(int columns, ManagementParams params, boolean signed) {
	super(columns, params.unitDecimals(), signed);
    }

    /** A column of units read from the table. */
    public static void addUnitsColumn(CobrosTable table, String column, String caption, int width,
	    ManagementParams params) {
	table.addDecimalColumn(column, caption, width, params.unitDecimals());
    }

    /** A column of units in an editing grid. */
    public static void addUnitsColumn(DataTable2 table, String column, String caption, int width, ManagementParams params) {
	table.addDecimalColumn(column, caption, width, params.unitDecimals());
    }

    /** A column of units computed from each row. */
    public static void addUnitsColumn(CobrosTable table, String caption, int width, ManagementParams params,
	    Function<DataRow, Object> units) {
	table.addComputedColumn(caption, width, params.unitDecimals(), units);
    }

    /** The format of units in the columns of reports. */
    public static DecimalFormatter quantityFormat(int width, ManagementParams params) {
	return new DecimalFormatter(width, params.unitDecimals());
    }
}
