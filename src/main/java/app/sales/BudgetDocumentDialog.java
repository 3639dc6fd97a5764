package app.sales;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XArray;
import lib.util.XDate;

/**
 * The dialogs of the quote window's menu that make another document from the quote shown
 * (BudgetForm2): the document's year, series (or department) and date, and the quote's lines chosen
 * (none chosen: all of them). PRESUPUESTOS_MENU (QuoteMenu) makes it under the option of the
 * document's table, with the quote's key, the lines, the year, series and date and what a dialog
 * adds; the new document is then opened in its window.
 */
abstract class BudgetDocumentDialog extends DataDialog {

    final BudgetForm2 app;
    /** The table of the document made, the option of PRESUPUESTOS_MENU and the code of its window. */
    private final String table, seriesLabel;

    LookupField year = new LookupField(4, false);
    TextField series = new TextField(2, true);
    TextField seriesName = new TextField(30);
    DateField date = new DateField();
    private TextField customer, customerName = new TextField(40);
    private CobrosTable lines;

    /**
     * @param seriesTable the table of the document's series (or departments)
     * @param seriesLabel the name of the series field
     */
    BudgetDocumentDialog(BudgetForm2 app, String title, String table, String seriesTable, String seriesLabel) {
        super(app.getContext(), "Presupuestos - " + title);
        this.app = app;
        this.table = table;
        this.seriesLabel = seriesLabel;
        customer = new LookupField(app.session.getLevelLimit());
        setResizable(true);
        setDefaultValue(date, XDate.CURRENT);
        // A document numbered by its own key (a supplier's note) has no year and series.
        if (seriesTable != null) {
            setDefaultValue(year, app.session.getDaysSinceOpeningTo(new XDate()));
            app.session.bindYearValidator(this, year, date, null, null);
            showPair(series, seriesName, seriesTable, seriesLabel);
            setRequired(series, seriesLabel);
            registerObject((lib.util.ValueSource) series);
        }
        customer.setEnabled(false);
        customerName.setEnabled(false);

        String key = "ANYO,SERIE,NUMERO,";
        lines = new CobrosTable(7, getConnection(), "PRESUPLIN", key + "LINEA", 3, true);
        lines.addColumn("LINEA", " L\u00ednea ", 4, key + "LINEA");
        lines.addColumn("ARTICULO", "Art\u00edculo", 15, key + "ARTICULO,LINEA");
        lines.addJoin("ARTICULO", "CODIGO", "ARTICULOS");
        lines.addHiddenColumn("NOMBRE");
        lines.addHiddenColumn("ARTICULOS.NOMBRE");
        // Free-text lines show their own NOMBRE.
        lines.addComputedColumn("Descripci\u00f3n", 35, (Function<DataRow, Object>) r -> {
            Object name = r.getValue("ARTICULOS.NOMBRE");
            return name == null ? r.getValue("NOMBRE") : name;
        });
        lines.addDecimalColumn("UNIDADES", " Unidades ", 9, 3);
        lines.build();
    }

    /** Builds the content, once the dialog's fields exist: the header fields, with those the dialog adds, above the quote's lines. */
    final void buildContent() {
        FormPanel header = new FormPanel();
        header.setBorder(new PanelBorder());
        if (seriesLabel != null) header.addRow("A\u00f1o:", year);
        header.addRow("Fecha:", date);
        if (seriesLabel != null) header.addRow(seriesLabel + ":", series, seriesName);
        addFields(header);
        header.addRow("Cliente:", customer, customerName);
        JPanel content = new JPanel(new BorderLayout());
        content.add(header, BorderLayout.NORTH);
        content.add(lines, BorderLayout.CENTER);
        getContentPane().add(content);
    }

    /** Hook: adds the rows of the fields that the dialog's document needs besides year, series and date. */
    void addFields(FormPanel header) {
    }

    @Override
    public JComponent getFirstEnabledComponent() {
        return year;
    }

    @Override
    public void open() {
        // The dialog is kept: the lines are those of the quote shown each time it opens.
        lines.resetKey();
        lines.setMasterKey(app.mainPanel.getKeyColumns(), app.mainPanel.getKey());
        lines.reload();
        customer.setObject(app.mainPanel.customer.getObject());
        customerName.setObject(app.mainPanel.clientName.getObject());
        super.open();
    }

    /** The LINEA of each chosen line; none chosen, the procedure takes every line. */
    private XArray chosenLines() {
        XArray chosen = new XArray();
        for (DataRow row : lines.getSelectedRows()) chosen.add(row.getValue("LINEA"));
        return chosen;
    }

    /** Hook: adds to the arguments what the dialog's document needs beyond year, series and date. */
    void addArguments(XArray args) {
    }

    /** The key of the new document, in the order of its window's key columns, from the number made. */
    DataRow documentKey(Object number) {
        DataRow key = new DataRow("ANYO", "SERIE", "NUMERO");
        key.set("ANYO", year.getObject());
        key.set("SERIE", series.getObject());
        key.set("NUMERO", number);
        return key;
    }

    /** Hook: shows the new document; by default in the window of its table. */
    void showDocument(DataRow key) {
        getAppContext().openForm(table, key);
    }

    @Override
    public void onCalculate() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
            SocketException, SQLException {
        try (PreparedStatement ps = app.prepareMenuStatement(table)) {
            XArray args = app.bindMenuParams(ps);
            args.add(chosenLines());
            args.add(year.getObject());
            args.add(series.getObject());
            args.add(date.getObject());
            addArguments(args);
            ResultSet rs = ps.executeQuery();
            rs.next();
            DataRow key = documentKey(rs.getObject("NUMERO"));
            // The quote's lists of documents show the new one; its window opens once the dialog is closed.
            app.mainPanel.refresh();
            EventQueue.invokeLater(() -> showDocument(key));
        }
    }
}
