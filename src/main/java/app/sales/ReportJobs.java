package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XMap;

/**
 * INF_TRABAJOS (criteria), as JobListReport calls it: the jobs (TRABAJOS) with their client's
 * name. The criteria map gives ANYO, DEPARTAMENTO, NUMERO, RESPONSABLE, CLIENTE, PROYECTO, TAREA
 * the registration dates REGINI and REGFIN and the finishing dates FININI and FINFIN, each ignored
 * when null, and SITUACION, the codes
 * of the situations listed (e.g. "0F3").
 */
public class ReportJobs extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("DEPARTAMENTO", Types.CHAR);
        rowType.add("NUMERO", Types.INTEGER);
        rowType.add("FECHA", Types.DATE);
        rowType.add("FECHAFIN", Types.DATE);
        rowType.add("SITUACION", Types.CHAR);
        rowType.add("CLIENTE", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("PROYECTO", Types.INTEGER);
        rowType.add("RESPONSABLE", Types.INTEGER);
        rowType.add("TAREA", Types.CHAR);
        rowType.add("REFERENCIA", Types.CHAR);
        rowType.add("DESCRIP", Types.CHAR);
        rowType.add("TOTALMAT", Types.DECIMAL);
        rowType.add("TOTALMOB", Types.DECIMAL);
        rowType.add("IMPORTEFAC", Types.DECIMAL);
    }

    private String situations;

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XMap criteria = (XMap) parameters.get(0);
        situations = criteria.getString("SITUACION");
        StringBuilder sql = new StringBuilder("SELECT ANYO,DEPARTAMENTO,NUMERO,FECHA,FECHAFIN,SITUACION,CLIENTE,X.NOMBREF,PROYECTO,RESPONSABLE,TAREA,"
            + "REFERENCIA,DESCRIP,TOTALMAT,TOTALMOB,IMPORTEFAC FROM TRABAJOS,CLIENTES C,CONTACTOS X"
            + " WHERE CLIENTE=C.CODIGO AND C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO");
        for (String column : new String[] { "ANYO", "DEPARTAMENTO", "NUMERO", "RESPONSABLE", "CLIENTE", "PROYECTO", "TAREA" })
            where(sql, column + "=?", criteria.get(column));
        where(sql, "FECHA>=?", criteria.get("REGINI"));
        where(sql, "FECHA<=?", criteria.get("REGFIN"));
        where(sql, "FECHAFIN>=?", criteria.get("FININI"));
        where(sql, "FECHAFIN<=?", criteria.get("FINFIN"));
        open(rowType, sql.append(" ORDER BY ANYO,DEPARTAMENTO,NUMERO"));
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        row.set("NOMBRE", rs.getObject("X.NOMBREF"));
        return situations == null || situations.indexOf(rs.getString("SITUACION").trim()) >= 0;
    }
}
