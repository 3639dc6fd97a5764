package app.sales;

import java.sql.SQLException;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * A procedure that runs another one, made anew for each call by createSource(), on its own
 * connection, and returns that procedure's rows.
 */
public abstract class AbstractQuery extends Procedure {

    private Procedure source;

    /** The procedure that does the work of this call. */
    protected abstract Procedure createSource();

    @Override
    public void execute(XArray parameters) throws SQLException {
	source = createSource();
	source.attach(this);
	source.execute(parameters);
    }

    @Override
    public SQLRow nextRow() throws SQLException {
	return source == null ? null : source.nextRow();
    }

    @Override
    public SQLRowType getReturnType() {
	return source == null ? super.getReturnType() : source.getReturnType();
    }

    @Override
    public SQLRowType getResult() {
	return source == null ? super.getResult() : source.getResult();
    }

    @Override
    public void close() {
	if (source != null) source.close();
	source = null;
    }
}
