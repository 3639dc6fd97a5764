package app.sales;

import lib.util.ValueSource;

/**
 * A condition on the records a form offers in its list (an SQL condition on the form's table), and
 * the fields whose filled values the records must equal.
 */
public class RecordFilter {

    private final String condition;
    private final DataRow fields = new DataRow();

    public RecordFilter(String condition) {
	this.condition = condition;
    }

    public String getCondition() {
	return condition;
    }

    /** Limits the list to the records whose column equals the field, when the field is filled. */
    public void addField(String column, ValueSource field) {
	fields.bind(column, field);
    }

    /** The columns of the filled fields with their values. */
    DataRow getValues() {
	DataRow values = new DataRow();
	for (int i = 1; i <= fields.size(); i++)
	    if (fields.getValue(i) != null) values.set(fields.getColumnName(i), fields.getValue(i));
	return values;
    }
}
