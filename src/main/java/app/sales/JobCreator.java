package app.sales;

import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * XNEW_TRABAJO (values): creates a job (TRABAJOS) from a map of its columns, as XNEW_AVISO
 * (NewJobProcedure) creates a notice. ANYO and NUMERO must be null: the year is the one of FECHA
 * (today when not given) and the number the next of the year and department; DEPARTAMENTO is
 * required and kept in upper case, SITUACION is '0' when not given. Returns ANYO, DEPARTAMENTO,
 * NUMERO and FECHA.
 */
public class JobCreator extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("DEPARTAMENTO", Types.CHAR);
        rowType.add("NUMERO", Types.INTEGER);
        rowType.add("FECHA", Types.DATE);
    }

    {
        setRowType(rowType);
    }

    private FiscalYearResolver years;
    private AbstractLineEditor jobs;
    private SQLRow result;

    @Override
    public void execute(XArray parameters) throws SQLException {
        if (parameters.size() != 1 || !(parameters.get(0) instanceof XMap))
            throw new SQLException("XNEW_TRABAJO sólo admite un parámetro de tipo 'Map' con los datos del nuevo trabajo.");
        XMap values = (XMap) parameters.get(0);
        for (String key : new String[] {"ANYO", "NUMERO"})
            if (values.get(key) != null) throw new SQLException("La columna " + key + " debe ser NULL.");
        String department = values.getString("DEPARTAMENTO");
        if (department == null) throw new SQLException("Falta el departamento del trabajo.");
        XDate date = values.getDate("FECHA") == null ? new XDate() : values.getDate("FECHA");
        if (years == null) {
            years = new FiscalYearResolver();
            years.attach(this);
            jobs = new AbstractLineEditor();
            jobs.attach(this);
        }
        jobs.setTable("TRABAJOS", "ANYO,DEPARTAMENTO,NUMERO", true);
        SQLRow job = jobs.getRow();
        job.set(values);
        job.set("DEPARTAMENTO", department.toUpperCase());
        job.set("ANYO", years.yearOf(date));
        job.set("FECHA", date);
        if (job.isNull("SITUACION")) job.set("SITUACION", "0");
        jobs.insert();
        result = createRow(rowType);
        for (String column : new String[] {"ANYO", "DEPARTAMENTO", "NUMERO", "FECHA"}) result.set(column, job.get(column));
    }

    @Override
    public SQLRow nextRow() {
        SQLRow row = result;
        result = null;
        return row;
    }

    @Override
    public void close() {
        closeQuietly(years);
        closeQuietly(jobs);
    }
}
