package app.sales;

import bd4.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

/**
* Gestiona cabeceras del diario.
*
* Esta clase se usa típicamente en conjunción con la de gestión de apuntes.
 */
public class JournalEntry extends AbstractLineEditor {


	private PreparedStatement linesStatement;

	private PreparedStatement hasLinesStatement;

	private JournalLine lines;

	private DocumentStore relatedQuery;

	private FiscalYearInfo periodLimits;

	private AutoNumberAllocator numberSequence;

	private GregorianCalendar calendar; // Variable para reciclado



    /**
     * Constructor.
     */
    public JournalEntry() {
    }


    /**
	* {@inheritDoc}
	*/

    @Override
    public void execute(XArray argList) throws SQLException {

        String command;

        command = (String)argList.get(0);

        // "DUPLICAR" is handled here; every other command goes to the base class.
        if (command.equals("DUPLICAR")) {
            duplicate(argList);
        } else {
            super.execute(argList);
        }
    }


    /**
     * Define la principal tabla.
     *
     * @throws SQLException si ocurre algún error.
     */

    @Override
    public void defineTable() throws SQLException {
        setTable("ASIENTOS", "CODIGO", true);
    }


    /**
     * Devuelve las columnas para configurar el gestor de registros.
     *
     * @return las columnas para configurar el gestor de registros, o nulo si no hay ninguna restricción única.
	 * Cada elemento del array es un grupo de columnas, separadas por comas, que forman una clave única.
     */

    @Override
    protected String[] getUniqueKeys() {

        String[] keys;

        keys = new String[1];

        // The document pair is a unique key only when the option is true. Otherwise no unique key
        // is declared.
        if (isDocumentNumbered()) {
            keys[0] = "DOCANYO,DOCNUMERO";
        } else {
            return null;
        }

        return keys;
    }


    /**
     * Inserta un asiento.
     *
     * @throws SQLException si ocurre algún error.
     */

    @Override
    public void insertRow() throws SQLException {

        // The date check and numbering run before the row is written. New entries start in journal
        // 1 with zero debit and credit totals.
        checkDate(getRow());

        assignDocumentNumber(false);

        setValue("DIARIO", 1);

        setValue("DEBE", Amounts.ZERO);

        setValue("HABER", Amounts.ZERO);

        super.insertRow();
    }


    /**
     * Actualiza un asiento.
     *
     * @throws SQLException si ocurre algún error.
     */

    @Override
    public void updateRow() throws SQLException {

        // Both the old and the new date must pass, so an entry can be neither moved out of nor
        // into a closed or locked range.
        checkDate(getBufferRow());

        checkDate(getRow());

        assignDocumentNumber(true);

        // Line dates are changed before the header row is written.
        updateLinesDate();

        super.updateRow();
    }


    /**
     * Borra un asiento.
     *
     * @throws SQLException si ocurre algún error.
     */

    @Override
    public void deleteRow() throws SQLException {

        Integer entry;
        ResultSet rs;
        List related;

        checkDate(getBufferRow());

        if (lines == null) {
            lines = new JournalLine();
            lines.attach(this);
        }

        // Lines arrive last line first and are removed without renumbering, since all of them go.
        // Each removal reverses its ledger posting.
        entry = (Integer)getBufferRow().get("CODIGO");

        rs = queryLines(entry);

        lines.defineTable();

        while (rs.next()) {

            lines.getBufferRow().set(rs);

            lines.renumberLines(false); // Se borra la línea sin renumerar las demás.
        }

        // References are collected before the header is deleted and released after it.
        related = findLinesFor(entry);

        super.deleteRow();

        relatedQuery.deleteAll(related);
    }





    private boolean isDocumentNumbered() {

        Boolean f;

        f = (Boolean)getOption();
        
        return f != null && f;
    }

    /**
     * Asigna el año y el número de documento del asiento.
     */
    private void assignDocumentNumber(boolean usePrevious) throws SQLException {

        SQLRow row;
        SQLRow beforeIt;
        Integer year;
        Integer number;

        row = getRow();

        if (isDocumentNumbered() == false) {
            row.setNull("DOCANYO");
            row.setNull("DOCNUMERO");
            return;
        }

        beforeIt = getBufferRow();

        year = getYear(row);

        number = row.getInteger("DOCNUMERO");

        // Since && binds tighter than ||, a number is reassigned when it is zero, or when it
        // equals the old number while the year changed. Example: number 7 kept while the date
        // moves to another year gets the next number of the new year on update, but is cleared to
        // null on insert. Any other number, and null, is kept as given.
        if (number != null && (number == 0 || number.equals(beforeIt.getInteger("DOCNUMERO")) && year.equals(getYear(beforeIt)) == false)) {

            if (usePrevious) {
                number = nextEntryNumber(year);
            } else {
                number = null;
            }
        }

        row.set("DOCANYO", year);

        row.set("DOCNUMERO", number);
    }

    private int getYear(SQLRow row) {

        java.util.Date d;

        if (calendar == null) {
            calendar = new GregorianCalendar(); // La zona horaria predeterminada es la del ordenador local.
        }

        d = row.getDate("FECHA");

        calendar.setTime(d);

        return calendar.get(GregorianCalendar.YEAR);
    }

    private Integer nextEntryNumber(Integer year) throws SQLException {

        XArray floor;

        if (numberSequence == null) {
            numberSequence = new AutoNumberAllocator();
            numberSequence.attach(this);
        }

        // Numbering is per year: the year is passed as the fixed leading value of the
        // DOCANYO,DOCNUMERO key.
        floor = new XArray(1);
        
        floor.add(year);

        return numberSequence.nextValue(true, "ASIENTOS", "DOCANYO,DOCNUMERO", floor);
    }



    private List findLinesFor(Integer entry) throws SQLException {

        if (relatedQuery == null) {
            relatedQuery = new DocumentStore();
            relatedQuery.attach(this);
        }

        return relatedQuery.find("ASIENTOS", "CODIGO", new Object[]{entry});
    }


    /**
     * Busca si el asiento contiene líneas (apuntes).
     *
     * @return
     * devuelve verdadero si y sólo si el asiento contiene una o más líneas (apuntes).
     */
    public boolean hasLines() throws SQLException {

        Integer entry;
        ResultSet rs;

        if (hasLinesStatement == null) {
            hasLinesStatement = prepare("SELECT ASIENTO FROM APUNTES ORDER BY ASIENTO,LINEA INDEX ASIENTO=?");
            // Only existence matters, so one fetched row is enough.
            hasLinesStatement.setFetchSize(1);
        }

        // Uses the new row's CODIGO, which must be set.
        entry = getRow().getInteger("CODIGO");

        assert(entry != null);

        hasLinesStatement.setObject(1, entry);
        
        rs = hasLinesStatement.executeQuery();

        return rs.next();
    }




    /**
     * Si se cambia la fecha del asiento también hay que cambiar la fecha de las líneas asociadas.
     */
    private void updateLinesDate() throws SQLException {

        ResultSet rs;
        SQLRow row1;
        SQLRow row2;

        // Nothing is done unless FECHA changed.
        if (sameValue(getRow().get("FECHA"), getBufferRow().get("FECHA"))) {
            return;
        }

        if (lines == null) {
            lines = new JournalLine();
            lines.attach(this);
        }

        rs = queryLines((Integer)getRow().get("CODIGO"));

        lines.defineTable();

        while (rs.next()) {

            row1 = lines.getRow();

            row2 = lines.getBufferRow();

            row2.set(rs);

            // The new row is a copy of the stored line that differs only in FECHA.
            // JournalLine.updateRow then reverses the old posting and adds the same amount under
            // the new date.
            row1.set(row2);

            row1.set("FECHA", getRow().get("FECHA"));

            lines.updateRow();
        }
    }

    private ResultSet queryLines(Integer entry) throws SQLException {

        ResultSet rs;

        if (linesStatement == null) {
            // Rows come in descending line order.
            linesStatement = prepare("SELECT EXCLUSIVE * FROM APUNTES ORDER BY ASIENTO DESC,LINEA DESC INDEX ASIENTO=?");
        }

        linesStatement.setObject(1, entry);

        rs = linesStatement.executeQuery();
        return rs;
    }


    // Comprueba que esté en el rango del ejercicio contable.

    private void checkDate(SQLRow row) throws SQLException {

        XDate date;
        XDate since;
        XDate until2;
        XDate exp;

        if (periodLimits == null) { // Sólo se crea cuando se necesita.
            periodLimits = new FiscalYearInfo();
            periodLimits.attach(this);
        }

        date = row.getDate("FECHA");

        since = periodLimits.getPeriodDate(0);

        until2 = periodLimits.getPeriodDate(13);

        exp = periodLimits.getLockDate();

        // Both limits are inclusive.
        if (date.compareTo(since) < 0 || date.compareTo(until2) > 0) {
            throw new SQLException("La fecha del asiento '" + date.getDMY() + "' no es válida.\nSólo se pueden introducir asientos entre las fechas '" + since.getDMY() + "' y '" + until2.getDMY() + "'.");
        }

        // A date equal to the lock date is rejected too.
        if (exp != null && date.compareTo(exp) <= 0) {
            throw new SQLException("Los asientos están bloqueados hasta '" + exp.getDMY() + "'.");
        }
    }


    /**
     * Duplica un asiento y sus líneas
     *
     * @param argList lista con "DUPLICAR" seguido del código del asiento a duplicar.
     * @throws SQLException si ocurre algún error.
     */

    private void duplicate(XArray argList) throws SQLException {

        Iterator it;
        String name;
        Integer entry1;
        SQLRow row;
        Integer entry2;
        ResultSet rs;
        SQLRow gw;

        // The list must hold exactly "DUPLICAR" followed by the entry code. Extra items only fail
        // when assertions are enabled.
        it = argList.iterator();
        
        name = (String)it.next();

        assert(name.equals("DUPLICAR"));

        entry1 = (Integer)it.next();

        assert(it.hasNext() == false);

        defineTable();

        find(new Object[]{entry1});

        row = getRow();

        // Clearing CODIGO lets the auto key assign a new code, which is read back after insertRow.
        // Totals restart at zero.
        row.setNull("CODIGO");

        row.setNull("DOCNUMERO");

        row.set("DEBE", Amounts.ZERO);

        row.set("HABER", Amounts.ZERO);

        insertRow();

        entry2 = row.getInteger("CODIGO");

        rs = queryLines(entry1);

        if (lines == null) {
            lines = new JournalLine();
            lines.attach(this);
        }

        lines.defineTable();

        gw = lines.getRow();

        // The same row object is refilled for each line under the new code. JournalLine.insertRow
        // applies the amount checks and ledger posting again.
        while (rs.next()) {

            gw.set(rs);

            gw.set("ASIENTO", entry2);

            lines.insertRow();
        }

        finishCommand();
    }


    /**
     * Cierra el gestor de registros relacionados con el asiento.
     */

    @Override
    public void close() {
        super.close();

        closeQuietly(linesStatement);
        linesStatement = null;

        closeQuietly(hasLinesStatement);
        hasLinesStatement = null;

        closeQuietly(lines);

        closeQuietly(relatedQuery);

        closeQuietly(periodLimits);

        closeQuietly(numberSequence);
    }


}
