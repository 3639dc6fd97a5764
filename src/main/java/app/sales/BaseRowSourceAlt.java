package app.sales;

import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

/**
 * INF_TRABAJOSPRN (year, department, number, format): the data to print a job (TRABAJOS), as
 * JobPrintReport calls it; the parts are named by year, department and number instead of year and
 * number. PartPrintRowsByNumber (INF_CONTRATOS_TRABAJOS) prints the jobs of the contracts through it.
 */
public class BaseRowSourceAlt extends BaseRowSource {

    @Override
    public void open(XArray params) throws SQLException {
        Iterator<Object> it = params.iterator();
        loadPartByNumber((Integer) it.next(), (String) it.next(), (Integer) it.next(), (Integer) it.next());
    }

    /** Queues the job of the year, department and number for printing in the format. */
    protected void loadPartByNumber(Integer year, String department, Integer number, Integer format) throws SQLException {
        load("SELECT * FROM TRABAJOS WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?", format, year, department, number);
    }
}
