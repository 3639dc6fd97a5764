/*
 * Moves a work order's material lines to another warehouse. execute reads year, department, number
 * and the new warehouse from args in that order. It first checks that the job has neither FACANYO
 * nor PREFACTURA set, and only then rewrites lines, so a refused job leaves every line untouched.
 * Each line is loaded through a WorkOrderMaterials helper attached to this procedure, given the
 * new ALMACEN and updated one at a time.
 */
package app.sales;

import bd4.jdbc.Procedure;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

public class JobMaterialChangeWarehouse extends Procedure {
    private PreparedStatement jobStmt;
    private PreparedStatement linesStmt;
    private WorkOrderMaterials lineProcessor;

    @Override
    public void execute(XArray args) throws SQLException {
        Iterator iterator = args.iterator();
        Integer year = (Integer) iterator.next();
        String department = (String) iterator.next();
        Integer number = (Integer) iterator.next();
        Integer newWarehouse = (Integer) iterator.next();
        assert !iterator.hasNext();
        loadJob(year, department, number);
        moveLines(year, department, number, newWarehouse);
    }

    /**
     * Tests FACANYO before PREFACTURA, so a job with both set is reported as invoiced; execute
     * ignores the returned set and uses only the checks.
     */
    private ResultSet loadJob(Integer year, String department, Integer number) throws SQLException {
        if (jobStmt == null)
            jobStmt = prepare(
                    "SELECT EXCLUSIVE FACANYO,PREFACTURA"
                            + " FROM TRABAJOS WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?"
            );
        int index = 1;
        jobStmt.setObject(index++, year);
        jobStmt.setObject(index++, department);
        jobStmt.setObject(index++, number);
        ResultSet job = jobStmt.executeQuery();
        job.next();
        if (job.getObject("FACANYO") != null) throw new SQLException("El trabajo est\u00e1 facturado.");
        if (job.getObject("PREFACTURA") != null) throw new SQLException("El trabajo tiene prefactura.");
        return job;
    }

    /**
     * The ALMACEN<>? filter picks only lines not yet in the new warehouse, so a second run with
     * the same target finds no lines and updates nothing.
     */
    private void moveLines(Integer year, String department, Integer number, Integer newWarehouse) throws SQLException {
        if (linesStmt == null)
            linesStmt = prepare(
                    "SELECT LINEA FROM TRABAMAT"
                            + " WHERE ALMACEN<>? ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?"
            );
        if (lineProcessor == null) {
            lineProcessor = new WorkOrderMaterials();
            lineProcessor.attach(this);
        }
        // Both helper calls run before every batch, not only when the helper is first created.
        lineProcessor.defineTable();
        lineProcessor.setEnabled(false);
        int index = 1;
        linesStmt.setObject(index++, newWarehouse);
        linesStmt.setObject(index++, year);
        linesStmt.setObject(index++, department);
        linesStmt.setObject(index++, number);
        ResultSet lines = linesStmt.executeQuery();
        // Lines are visited in LINEA order, and each one is found by the full job key plus its
        // line number before its warehouse is set.
        while (lines.next()) {
            Integer line = (Integer) lines.getObject("LINEA");
            lineProcessor.find(year, department, number, line);
            lineProcessor.getRow().set("ALMACEN", newWarehouse);
            lineProcessor.update();
        }
    }

    @Override
    public void close() {
        closeQuietly(jobStmt);
        jobStmt = null;
        closeQuietly(linesStmt);
        linesStmt = null;
        closeQuietly(lineProcessor);
    }
}
