package app.sales;

/**
 * A condition on the records a form offers in its list (an SQL condition on the form's table).
 */
public class RecordFilter {

    private final String condition;

    public RecordFilter(String condition) {
	this.condition = condition;
    }

    public String getCondition() {
	return condition;
    }
}
