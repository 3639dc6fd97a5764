/*
 * Moves a job to another department and renumbers it there. execute refuses an unchanged
 * department, adjusts the job's terms to the new department, and then rewrites its DEPARTAMENTO
 * and NUMERO keys. The terms step must come first because its updates match on the old department,
 * so after the move they would find no row. The new number is kept in a one-column row that
 * nextRow hands out once per successful execute.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

public class JobsChangeDept extends Procedure {
    private PreparedStatement departmentStmt;
    private PreparedStatement jobStmt;
    private PreparedStatement resetTermsStmt;
    private PreparedStatement clearVatStmt;
    private PreparedStatement clearTaxStmt;
    private PreparedStatement moveJobStmt;
    private AutoNumberAllocator numberLookup;
    /**
     * Set by moveToDepartment and cleared by nextRow, so the result row is handed out at most once
     * per move.
     */
    private boolean pending;
    private final SQLRow row = createRow(rowType);

    @Override
    public void execute(XArray args) throws SQLException {
        Iterator iterator = args.iterator();
        Integer year = (Integer) iterator.next();
        String department = (String) iterator.next();
        Integer number = (Integer) iterator.next();
        String newDepartment = (String) iterator.next();
        assert !iterator.hasNext();
        if (department.equals(newDepartment)) throw new SQLException("No se ha cambiado el departamento.");
        applyDepartmentTerms(year, department, number, newDepartment);
        moveToDepartment(year, department, number, newDepartment);
    }

    /**
     * Terms are reset only when the current D.CONTADO is false and the new department's CONTADO is
     * true. Line VAT types are cleared only when I.EXENTO is false and the new S.EXENTO is true. A
     * job whose department already has the flag set keeps its values.
     */
    private void applyDepartmentTerms(Integer year, String department, Integer number, String newDepartment) throws SQLException {
        ResultSet job = loadJob(year, department, number);
        boolean contado = job.getBoolean("D.CONTADO");
        boolean exento = job.getBoolean("I.EXENTO");
        ResultSet dept = loadDepartment(newDepartment);
        if (!contado && dept.getBoolean("CONTADO"))
            resetJobTerms(year, department, number);
        if (!exento && dept.getBoolean("S.EXENTO"))
            clearJobVat(year, department, number);
    }

    /**
     * The join reads the current department's D.CONTADO and its VAT series' I.EXENTO along with
     * the job. A job with FACANYO or PREFACTURA set raises an error before any update runs.
     */
    private ResultSet loadJob(Integer year, String department, Integer number) throws SQLException {
        if (jobStmt == null)
            jobStmt = prepare(
                    "SELECT EXCLUSIVE FACANYO,PREFACTURA,D.CONTADO,I.EXENTO FROM TRABAJOS,DEPARTAMENTOS D,IVASREP I"
                            + " WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=? AND DEPARTAMENTO=D.CODIGO AND D.IVASERIE=I.CODIGO"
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

    private ResultSet loadDepartment(String department) throws SQLException {
        if (departmentStmt == null) departmentStmt = prepare("SELECT CONTADO,S.EXENTO FROM DEPARTAMENTOS,IVASREP S WHERE CODIGO=? AND IVASERIE=S.CODIGO");
        departmentStmt.setObject(1, department);
        ResultSet dept = departmentStmt.executeQuery();
        dept.next();
        return dept;
    }

    /**
     * Sets FORMAPAGO to 1 and all three discounts to 0; zero rows updated throws before the move.
     */
    private void resetJobTerms(Integer year, String department, Integer number) throws SQLException {
        if (resetTermsStmt == null)
            resetTermsStmt = prepare(
                    "UPDATE TRABAJOS SET FORMAPAGO=1,DTOCOM=0,DTOESP=0,DTOPPAG=0 WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?"
            );
        int index = 1;
        resetTermsStmt.setObject(index++, year);
        resetTermsStmt.setObject(index++, department);
        resetTermsStmt.setObject(index++, number);
        if (resetTermsStmt.executeUpdate() == 0) throw new SQLException();
    }

    /**
     * Clears TIPOIVA on the job's TRABAMAT lines and then its TRABAMOB lines. Neither update count
     * is checked, so a job without lines of either kind passes.
     */
    private void clearJobVat(Integer year, String department, Integer number) throws SQLException {
        if (clearTaxStmt == null)
            clearTaxStmt = prepare("UPDATE TRABAMAT SET TIPOIVA=NULL WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
        int index = 1;
        clearTaxStmt.setObject(index++, year);
        clearTaxStmt.setObject(index++, department);
        clearTaxStmt.setObject(index++, number);
        clearTaxStmt.executeUpdate();
        if (clearVatStmt == null)
            clearVatStmt = prepare("UPDATE TRABAMOB SET TIPOIVA=NULL WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
        int index1 = 1;
        clearVatStmt.setObject(index1++, year);
        clearVatStmt.setObject(index1++, department);
        clearVatStmt.setObject(index1++, number);
        clearVatStmt.executeUpdate();
    }

    /**
     * The number is allocated before the update so the moved job receives it. When zero rows are
     * moved the method throws before pending is set, so nextRow returns null.
     */
    private void moveToDepartment(Integer year, String department, Integer number, String newDepartment) throws SQLException {
        Integer jobNumber = nextJobNumber(year, newDepartment);
        if (moveJobStmt == null)
            moveJobStmt = prepare(
                    "UPDATE CASCADE TRABAJOS SET DEPARTAMENTO=?,NUMERO=? WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?"
            );
        int index = 1;
        moveJobStmt.setObject(index++, newDepartment);
        moveJobStmt.setObject(index++, jobNumber);
        moveJobStmt.setObject(index++, year);
        moveJobStmt.setObject(index++, department);
        moveJobStmt.setObject(index++, number);
        if (moveJobStmt.executeUpdate() == 0) throw new SQLException();
        row.set("NUMERO", jobNumber);
        pending = true;
    }

    /**
     * The allocator is attached to this procedure on first use and reused afterwards; year and the
     * new department are its condition values for TRABAJOS keyed by ANYO,DEPARTAMENTO,NUMERO.
     */
    private Integer nextJobNumber(Integer year, String department) throws SQLException {
        if (numberLookup == null) {
            numberLookup = new AutoNumberAllocator();
            numberLookup.attach(this);
        }
        XArray conditionValues = new XArray();
        conditionValues.add(year);
        conditionValues.add(department);
        return numberLookup.nextValue(true, "TRABAJOS", "ANYO,DEPARTAMENTO,NUMERO", conditionValues);
    }

    /**
     * Example: after one execute, the first call returns the row holding the new NUMERO and the
     * second call returns null.
     */
    @Override
    public SQLRow nextRow() {
        boolean wasPending = pending;
        pending = false;
        return wasPending ? row : null;
    }

    @Override
    public void close() {
        closeQuietly(departmentStmt);
        departmentStmt = null;
        closeQuietly(jobStmt);
        jobStmt = null;
        closeQuietly(resetTermsStmt);
        resetTermsStmt = null;
        closeQuietly(clearVatStmt);
        clearVatStmt = null;
        closeQuietly(clearTaxStmt);
        clearTaxStmt = null;
        closeQuietly(moveJobStmt);
        moveJobStmt = null;
        closeQuietly(numberLookup);
    }

    /**
     * Static, so it is filled in the static block before any instance's row field calls createRow
     * with it.
     */
    private static final SQLRowType rowType = new SQLRowType();

    static {
        rowType.add("NUMERO", Types.INTEGER);
    }
}
