/*
 * Detail form over TRASPLIN that lists the lines of a stock transfer note, keyed by year, number
 * and line under the note header panel. Each line takes its date and its entry and exit warehouses
 * from the header, and validators keep units and boxes non-negative. After a line is saved, the
 * user picks serial numbers of the article from the exit warehouse. FRM_TRASPLIN is then called
 * once with all the picked serials and their stock, and the header is refreshed. The order
 * reference fields are shown but cannot be edited.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;

import lib.util.ConstantValue;
import lib.util.ValueHolder;
import lib.util.XArray;

public class TransferLine extends FormBase {
    final TransferNotesWindow module;
    protected TextField lineNumber = new LookupField(4);
    protected TextField article = new TextField(15);
    protected TextField serial = new TextField(45);
    protected ArticleSearch serialNumber = new ArticleSearch();
    protected DecimalField units;
    protected LookupField boxes;
    protected TextArea notes;
    protected TextField orderYear;
    protected TextField orderSeries;
    protected TextField orderNumber;
    protected TextField orderLine;

    /**
     * units is an ArticleCodeField tied to the window's document. When state is false, initialize
     * is left to the caller.
     */
    protected TransferLine(TransferNotesWindow window, boolean state) {
        super(window, "TRASPLIN", "Líneas");
        this.units = new ArticleCodeField(6, window.document, false);
        this.boxes = new LookupField(6, false);
        this.notes = new TextArea();
        this.orderYear = new LookupField(4);
        this.orderSeries = new TextField(2);
        this.orderNumber = new LookupField(6);
        this.orderLine = new LookupField(4);
        this.module = window;
        this.setDetailMode(true);
        if (state) {
            this.initialize();
        }
    }

    protected void initialize() {
        this.setProcedure("FRM_TRASPLIN");
        // FRM_TRASPLIN reads its context as the order line's served flag: a line typed here serves none.
        this.setDetailData(Boolean.FALSE);
        // Columns are bound before configureFields runs, because its defaults name columns such as
        // FECHA, ALMENT and ALMSAL.
        this.defineColumns(this.getRow());
        this.configureFields();
        this.buildTableColumns();
    }

    protected void defineColumns(DataRow row) {
        row.addColumn("ANYO");
        row.addColumn("NUMERO");
        row.bind("ARTICULO", this.article);
        row.bind("ARTSERIE", this.serialNumber);
        row.bind("LINEA", this.lineNumber);
        row.bind("UNIDADES", this.units);
        row.bind("CAJAS", this.boxes);
        row.addColumn("FECHA");
        row.addColumn("ALMENT");
        row.addColumn("ALMSAL");
        row.bind("PEDANYO", this.orderYear);
        row.bind("PEDSERIE", this.orderSeries);
        row.bind("PEDNUMERO", this.orderNumber);
        row.bind("PEDLINEA", this.orderLine);
        row.bind("OBSERV", this.notes);
    }

    protected void configureFields() {
        this.setKeyColumns("ANYO,NUMERO,LINEA");
        this.setMaster(this.module.mainPanel);
        this.setRequired(this.article, "Artículo");
        this.setDefault(this.units, Amounts.ZERO);
        // FECHA, ALMENT and ALMSAL are not shown on the line; new lines copy them from the header
        // fields.
        this.setDefault("FECHA", this.module.mainPanel.date);
        this.setDefault("ALMENT", this.module.mainPanel.targetWarehouse);
        this.setDefault("ALMSAL", this.module.mainPanel.sourceWarehouse);
        // stockField is bound to no column. It is shared by the grid binder and the serial search.
        ValueHolder stockField = new ValueHolder();
        new GridBinder(this, this.module.document, this.article, this.serial, this.units, this.boxes, stockField);
        this.serialNumber.attach(this, this.article, stockField, this.module.mainPanel.sourceWarehouse, false);
        UiUtil.linkFields(this.article, this.serialNumber, this.boxes, this.units);
        this.addValidator(this.boxes, () -> {
            Integer boxValue = this.boxes.getInteger();
            // Null passes and zero is allowed. For example, -1 boxes throws an SQLException, which
            // rejects the value.
            if (boxValue != null && boxValue < 0) {
                throw new SQLException("Las cajas no pueden ser negativas.");
            }
        });
        this.addValidator(this.units, () -> {
            BigDecimal unitValue = this.units.getDecimal();
            // signum ignores scale, so -0.50 is rejected and 0.00 passes.
            if (unitValue != null && unitValue.signum() < 0) {
                throw new SQLException("Las unidades no pueden ser negativas.");
            }
        });
        this.setFieldEnabled(this.orderYear, false);
        this.setFieldEnabled(this.orderSeries, false);
        this.setFieldEnabled(this.orderNumber, false);
        this.setFieldEnabled(this.orderLine, false);
    }

    private void buildTableColumns() {
        CobrosTable tableView = this.createTable(7);
        tableView.setFixedColumns(4);
        tableView.addColumn("LINEA", " Línea ", 4, "ANYO,NUMERO,LINEA");
        tableView.addColumn("ARTICULO", "Artículo", 15, "ANYO,NUMERO,ARTICULO,LINEA");
        tableView.addColumn(this.columnOf(this.serial), "Descripción", 35);
        // The units column is built by ArticleCodeField from the window's document, matching the
        // units field.
        ArticleCodeField.addUnitsColumn(tableView, "UNIDADES", " Unidades ", 6, this.module.document);
    }

    protected FormPanel buildFormPanel(boolean userMode) {
        FormPanel form = new FormPanel();
        form.setBorder(new PanelBorder());
        form.append("Línea: ");
        form.append("Artículo:");
        form.addRow(this.lineNumber);
        form.append("  ");
        form.addRow(this.article);
        form.addRow(this.serial);
        form.newRow();
        form.addRow("Serie:", this.serialNumber);
		form.append("  Cajas:");
		form.addRow(this.boxes);
		form.append("  Unidades:");
		form.addRow(this.units);
        if (userMode) {
            form.append(Icons.HINT);
            this.module.registerFields(new JComponent[]{this.units});
		}
        form.addRow("Pedido:", this.orderYear, this.orderSeries);
        form.addRow(this.orderNumber);
        form.addRow(this.orderLine);
        return form;
    }

    final JComponent buildTabbedView() {
        TabbedPane tabs = new TabbedPane();
        tabs.addTab(" Datos ", this.buildFormPanel(true));
        tabs.addTab("Observaciones", this.notes);
        SplitPane p = new SplitPane(true, this.getTable(), tabs);
        p.setResizeWeight(1.0d);
        return p;
    }

    @Override
    public void afterSave() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        this.assignSerials();
    }

    /**
     * Returns without calling the procedure when no article is set, when the selection dialog is
     * not accepted, or when no row is picked.
     */
    protected void assignSerials() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        if (this.article.getObject() == null) {
            return;
        }
        DataRow filter = new DataRow();
        // The offered serials are filtered by CEROUNI false together with the article, the exit
        // warehouse and the serial.
        filter.bind("CEROUNI", new ConstantValue(false));
        filter.bind("ARTICULO", this.article);
        filter.bind("ALMACEN", this.module.mainPanel.sourceWarehouse);
        filter.bind("SERIE", this.serialNumber);
        filter.addColumn("FECHAENT");
        TableDefinition serialTbl = this.getContext().getTableDefinition("ArtSerAlmMultiple");
        serialTbl.showFiltered("SERIE", filter, this.module.isClosed());
        if (!serialTbl.isAccepted()) {
            return;
        }
        ArrayList records = serialTbl.getSelectedRows();
        if (records.isEmpty()) {
            return;
        }
        this.runSql(() -> {
            XArray serialData = new XArray();
            // Each picked row becomes a three-item entry: the serial code, its available units
            // STOCKUNI, and the boxes BoxCalculator derives from those units and A.UNICAJA. Two
            // picked serials give a two-entry array, which is sent as one parameter.
            for (DataRow record : (ArrayList<DataRow>) records) {
                String serialCode = record.getString("SERIE");
                BigDecimal unitsAvailable = record.getDecimal("STOCKUNI");
                BigDecimal unitsPerBox = record.getDecimal("A.UNICAJA");
                XArray entry = new XArray(3);
                entry.add(serialCode);
                entry.add(unitsAvailable);
                entry.add(BoxCalculator.computeBoxes(unitsAvailable, unitsPerBox, 0));
                serialData.add(entry);
            }
            Connection con = this.getConnection();
            // After the 'ARTSERIES' action, the parameters are, in order: header year, number,
            // date, entry warehouse, exit warehouse, article and the serial array.
            try (PreparedStatement stm = con.prepareStatement("CALL FRM_TRASPLIN ('ARTSERIES',?,?,?,?,?,?,?)")) {
                int index = 1;
                stm.setObject(index++, this.module.mainPanel.year.getObject());
                stm.setObject(index++, this.module.mainPanel.number.getObject());
                stm.setObject(index++, this.module.mainPanel.date.getObject());
                stm.setObject(index++, this.module.mainPanel.targetWarehouse.getObject());
                stm.setObject(index++, this.module.mainPanel.sourceWarehouse.getObject());
                stm.setObject(index++, this.article.getObject());
                stm.setObject(index++, serialData);
                stm.executeUpdate();
            }
        });
        // The header is refreshed only on this path, after serials were picked and sent.
        this.module.mainPanel.refresh();
    }
}
