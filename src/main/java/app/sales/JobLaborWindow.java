/*
 * Edits the labor lines of a job as a detail form whose master is the parent's job form, with one
 * row per line keyed by year, department, number and line. Changing the operator or the work date
 * runs updateHoliday, which asks the FESTIVO procedure whether the date is a holiday and then lets
 * updatePrice choose the hourly price and cost. Ticking the holiday box calls updatePrice
 * directly. lastOperator and lastDate hold the values last acted on, so newRecord clears them and
 * afterLoad sets them from the loaded line. Each loaded row also refreshes the job's labor total
 * and status.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.Callback;
import lib.util.ConstantValue;
import lib.util.ObjectUtil;
import lib.util.ValueHolder;
import lib.util.XDate;

class JobLaborWindow extends FormBase {
    final PreInvoiceDialogs parent;
    private final TextField lineNumber;
    private final TextField operator;
    private final TextField operatorNote;
    /**
     * Filled by the operator lookup; updatePrice copies one of the two cost values into cost,
     * taking the holiday one when the holiday box is ticked.
     */
    private final ValueHolder costPerHour;
    private final ValueHolder costPerHourHoliday;
    private final DateField workDate;
    private final DecimalField hours;
    private final DecimalField price;
    private final DecimalField discount;
    private final ValueHolder cost;
    private final TaxTypeBase taxRate;
    private final CheckBox holiday;
    private final TextArea remarks;
    private final TextArea internalRemarks;
    /**
     * Sale prices of the operator's category, filled by the CATEGORIAS lookup; updatePrice divides
     * them by the job's cost divisor before using them.
     */
    private final ValueHolder salePrice;
    private final ValueHolder salePriceHoliday;
    /**
     * Operator and date already acted on; they are compared with the fields to tell a real change
     * from a repeated event.
     */
    private Object lastOperator;
    private XDate lastDate;

    JobLaborWindow(PreInvoiceDialogs parent) {
        super(parent, "TRABAMOB", "Mano de obra");
        this.parent = parent;
        lineNumber = new LookupField(4);
        operator = new LookupField(parent.database.getLevelLimit());
        operatorNote = new TextField(40);
        costPerHour = new ValueHolder();
        costPerHourHoliday = new ValueHolder();
        workDate = new DateField();
        hours = new DecimalField(5, 2);
        price = new DecimalField(5, 2, false);
        discount = new DecimalField(4, 2, false);
        cost = new ValueHolder();
        taxRate = new TaxTypeBase(parent.job::taxTypeById);
        holiday = new CheckBox("Festivo");
        remarks = new TextArea();
        internalRemarks = new TextArea();
        salePrice = new ValueHolder();
        salePriceHoliday = new ValueHolder();
        setProcedure("FRM_TRABAMOB");

        buildFields();
        buildLookups();
        buildDataPanel();
    }

    private void buildFields() {
        DataRow columns = getRow();
        // ANYO, DEPARTAMENTO and NUMERO have no field on this form; together with LINEA they make
        // up the numbered key set below.
        columns.addColumn("ANYO");
        columns.addColumn("DEPARTAMENTO");
        columns.addColumn("NUMERO");
        columns.bind("OPERARIO", operator);
        columns.bind("LINEA", lineNumber);
        columns.bind("FECHA", workDate);
        columns.bind("FESTIVO", holiday);
        columns.bind("HORAS", hours);
        columns.bind("PRECIO", price);
        columns.bind("DESCUENTO", discount);
        columns.bind("PCOSTE", cost);
        columns.bind("TIPOIVA", taxRate);
        columns.bind("OBSERV", remarks);
        columns.bind("OBSINT", internalRemarks);
        setNumberedKey("ANYO,DEPARTAMENTO,NUMERO,LINEA");

        setMaster(parent.job);
    }

    private void buildLookups() {
        // The constant TIPO "O" is part of the rows of both operator lookups.
        ConstantValue operatorType = new ConstantValue("O");
        // category has no field: the OPERARIOS lookup fills it, and the CATEGORIAS lookup below is
        // keyed on it.
        ValueHolder category = new ValueHolder();
        DataRow other = new DataRow();
        other.bind("CODIGO", operator);
        other.bind("TIPO", operatorType);
        other.bind("CATEGORIA", category);
        other.bind("COSTEHORA", costPerHour);
        other.bind("COSTEHORAF", costPerHourHoliday);
        addLookup("CODIGO", other, "OPERARIOS", "Operario");

        // One row serves two lookups, CONTACTOS by type and code and OPERARIOS by code, and both
        // fill operatorNote from NOMBREF.
        other = new DataRow();
        other.bind("TIPO", operatorType);
        other.bind("CODIGO", operator);
        other.bind("NOMBREF", operatorNote);
        addLookup("TIPO,CODIGO", other, "CONTACTOS");
        addLookup("CODIGO", other, "OPERARIOS");

        other = new DataRow();
        other.bind("CODIGO", category);
        other.bind("PVENTA", salePrice);
        other.bind("PVENTAFEST", salePriceHoliday);
        addLookup("CODIGO", other, "CATEGORIAS");

        setDefault(workDate, XDate.CURRENT);
        setPreferenceKey(operator, "Operario");
        setDefault(hours, Amounts.ZERO);
        setDefault(price, Amounts.ZERO);
        setDefault(discount, Amounts.ZERO);

        // The operator and the date both feed the holiday check, so a change to either can
        // re-price the line.
        Callback refresh = this::updateHoliday;
        onChange(operator, refresh);
        onChange(workDate, refresh);

        // The checkbox bypasses updateHoliday: toggling it only switches between the normal and
        // holiday prices and costs.
        holiday.addActionListener(event -> updatePrice());
        setRequired(taxRate);
        setRequired(operator, "Operario");

        if (!parent.isReadOnly()) {
            setFieldEnabled(price, false);
            setFieldEnabled(discount, false);
        }
    }

    /**
     * Only the first column of the procedure's first row is read, as the holiday flag.
     */
    private void updateHoliday() throws SQLException {
        XDate date = workDate.getDate();
        // query the holiday flag only when the operator or the date changed
        if (!ObjectUtil.equal(operator.getObject(), lastOperator) || lastDate == null || !lastDate.equals(date)) {
            try (PreparedStatement stm = getConnection().prepareStatement("CALL FESTIVO (?)")) {
                stm.setObject(1, workDate.getObject());
                ResultSet r = stm.executeQuery();
                r.next();
                holiday.setSelected(r.getBoolean(1));
                // lastDate is recorded here. lastOperator is left to updatePrice, which records it
                // only when it sets a price.
                lastDate = date;
                updatePrice();
            }
        }
    }

    /**
     * Picks the hourly price in two stages. When the job has a cost base, the base divided by
     * costDivisor is taken on an operator change, and the price is left alone if it already equals
     * that result. Otherwise, or with no cost base, the category's sale prices decide. cambio
     * compares the operator with lastOperator.
     */
    private void updatePrice() {
        boolean cambio = !ObjectUtil.equal(operator.getObject(), lastOperator);
        BigDecimal curprice = price.getDecimal();
        BigDecimal coste = parent.job.costBase.getDecimal();
        BigDecimal divisor = parent.job.costDivisor();
        if (coste != null) {
            // Two decimals, rounded half up: for example, a cost base of 100 with a divisor of 3
            // gives 33.33.
            BigDecimal newprice = coste.divide(divisor, 2, RoundingMode.HALF_UP);
            if (cambio) {
                price.setObject(newprice);
                lastOperator = operator.getObject();
                cost.setObject(holiday.isSelected() ? costPerHourHoliday.getObject() : costPerHour.getObject());
                return;
            } else if (curprice.compareTo(newprice) == 0) {
                return;
            }
        }

        BigDecimal priceObj = (BigDecimal) salePrice.getObject();
        BigDecimal priceHol = (BigDecimal) salePriceHoliday.getObject();
        // Without both category prices there is nothing to choose from, so the current price and
        // cost stay.
        if (priceObj == null || priceHol == null) {
            return;
        }

        priceObj = priceObj.divide(divisor, 2, RoundingMode.HALF_UP);
        priceHol = priceHol.divide(divisor, 2, RoundingMode.HALF_UP);
        // The price is replaced only on an operator change, or while it still equals one of the
        // two computed prices, so a price typed by hand survives a holiday toggle. For example,
        // with 30.00 and 45.00, a price of 30.00 becomes 45.00 when the box is ticked, while 32.00
        // stays.
        if (cambio || curprice.compareTo(priceObj) == 0 || curprice.compareTo(priceHol) == 0) {
            BigDecimal newprice = this.holiday.isSelected() ? priceHol : priceObj;
            price.setObject(newprice);
            lastOperator = operator.getObject();
            cost.setObject(holiday.isSelected() ? costPerHourHoliday.getObject() : costPerHour.getObject());
        }
    }

    private void buildDataPanel() {
        CobrosTable table = createTable(8);
        // The computed columns read these values of each line.
        for (String hidden : new String[] { "PRECIO", "DESCUENTO" }) table.addHiddenColumn(hidden);
        table.addColumn("LINEA", " Línea ", 4, "ANYO,DEPARTAMENTO,NUMERO,LINEA");
        table.addColumn("FECHA", "Fecha", "ANYO,DEPARTAMENTO,NUMERO,FECHA,LINEA");
        table.addColumn("OPERARIO", "", parent.database.getLevelLimit());
        table.addColumn(columnOf(operatorNote), "Operario", 30);
        table.addHiddenColumn("OBSERV");
        // Shows X in a one-character column for lines that have remarks, read from the hidden
        // OBSERV column.
        table.addComputedColumn("", 1,
                (Function<DataRow, Object>) row -> row.isNull("OBSERV") ? null : "X");
        table.addDecimalColumn("HORAS", "  Horas  ", 5, 2);
        // The line total is whatever AmountMath.applyDiscount returns for the row's hours, price
        // and discount.
        table.addComputedColumn("Total", 9, 2, (Function<DataRow, Object>) row -> {
            BigDecimal horas = row.getDecimal("HORAS");
            BigDecimal priceVal = row.getDecimal("PRECIO");
            BigDecimal disc = row.getDecimal("DESCUENTO");
            return AmountMath.applyDiscount(horas, priceVal, disc);
        });
    }

    final JComponent buildPanel() {
        FormPanel m = new FormPanel();
        m.setBorder(new PanelBorder());
        m.addRow("Línea:", lineNumber);

        m.addRow("  Operario:", operator);
        m.addRow(operatorNote);

        m.addGap(2);
        m.addRow("Fecha:", workDate);
        m.addRow(" ", holiday);
        m.addRow("  Horas:", hours);
        // The marker and the registered last field sit on hours when the job is editable, and on
        // discount when it is read-only.
        if (!parent.isReadOnly()) {
            m.append(Icons.MARKER);
            parent.registerLastFields(hours);
        }
        m.addRow("  Precio:", price);
        m.addRow("  Descuento:", discount);
        m.append("%");
        if (parent.isReadOnly()) {
            m.append(Icons.MARKER);
            parent.registerLastFields(discount);
        }
        m.addRow("  IVA:", taxRate);
        m.append("%");

        TabbedPane pestañas = new TabbedPane();
        pestañas.addTab("Datos", m);
        pestañas.addTab("Observaciones", remarks);
        pestañas.addTab("Observaciones Internas", internalRemarks);
        configureTabs(pestañas, true);
        SplitPane splitPane = new SplitPane(true, getTable(), pestañas);
        splitPane.setResizeWeight(1);
        return splitPane;
    }

    @Override
    public void newRecord() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        // Cleared before anything else so that the updateHoliday call below always queries the
        // holiday flag, since lastDate is then null.
        lastDate = null;
        lastOperator = null;
        super.newRecord();
        // refreshTax runs after super.newRecord and takes the rate from the job each time a line
        // is started.
        refreshTax();
        try {
            updateHoliday();
        } catch (SQLException e) {
            // updateHoliday throws SQLException, which this override does not declare, so it is
            // rethrown through sneaky.
            throw sneaky(e);
        }
    }

    @Override
    public void afterLoad() {
        lastDate = workDate.getDate();
        lastOperator = operator.getObject();
    }

    /**
     * Unlike the materials form, a null or true hasCustomTax both give the getTaxType() value;
     * only false clears the rate.
     */
    private void refreshTax() {
        // The job's own tax type, when it is set, wins over the hasCustomTax rule.
        if (parent.job.taxTypeField.getObject() != null) {
            taxRate.setObject(parent.job.taxTypeField.getObject());
        } else {
            Boolean b = parent.hasCustomTax();
            if (b == null || b) {
                taxRate.setObject(parent.context.getTaxType());
            } else {
                taxRate.setObject(null);
            }
        }
    }

    @Override
    protected void loadRow(ResultSet rs, String orderBy) throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
        super.loadRow(rs, orderBy);
        // Every loaded line row carries the job's current labor total and status, and both are
        // copied into the job form.
        parent.job.laborTotal.setObject(rs.getObject("TOTALMOB"));
        String status = rs.getString("SITUACION");
        parent.job.statusField.setObject((Object) status);
        parent.job.getExtraData().put("SITUACION", status);
        // They are the stored ones, as read: no change of the user's, so the job's Menú opens.
        for (String column : new String[] { "TOTALMOB", "SITUACION" }) parent.job.getOriginalRow().set(column, parent.job.getRow().getValue(column));
    }

}
