package app.sales;

import java.awt.BorderLayout;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import bd4.jdbc.Transaction;
import lib.io.CsvFileInput;

/**
 * Imports the units counted of each article (or series) of a warehouse from a CSV file (ALMACEN,
 * FECHA, ARTICULO, SERIE, UNIDADES) through STOCK_IMPORTAR, which adjusts the stock to them; the
 * first line of the file names the columns.
 */
public class StockCountImport extends ImportWindow {

    final Options options = new Options();

    public StockCountImport(AppContext2 context) {
	super(context, "Importación de recuentos de almacén");
    }

    /** The format of the file; Aceptar asks for the file and imports it. */
    class Options extends BaseDialog {
	final TextField fieldSeparator = new TextField(1), textSeparator = new TextField(1), decimalComma = new TextField(1);

	Options() {
	    super(StockCountImport.this);
	    setDefault(fieldSeparator, ";");
	    setDefault(textSeparator, "\"");
	    setDefault(decimalComma, ",");
	    FormPanel panel = new FormPanel();
	    panel.setBorder(new PanelBorder("Formato CSV"));
	    panel.addRow("Separador de campos:", fieldSeparator);
	    panel.addRow("Separador de texto:", textSeparator);
	    panel.addRow("Coma decimal:", decimalComma);
	    getContentPane().add(panel, BorderLayout.CENTER);
	}

	@Override
	public void accept() throws IOException {
	    FileChooser chooser = new FileChooser();
	    chooser.setTitle(getTitle());
	    if (!chooser.choose(getOwnerWindow())) return;
	    closeDialog();
	    new Task(chooser.getFile().getPath());
	}
    }

    /** Each line of the file, in one transaction. */
    class Task extends TaskBase {
	private final CsvFileInput input;

	Task(String path) throws IOException {
	    super(StockCountImport.this);
	    input = new CsvFileInput(path, false, options.fieldSeparator.getString().charAt(0),
		    options.textSeparator.getString().charAt(0), options.decimalComma.getString().charAt(0), "dd/MM/yyyy");
	}

	@Override
	public void execute() throws IOException, SQLException {
	    try (CsvFileInput csv = input; Transaction transaction = new Transaction(getConnection());
		    PreparedStatement call = getConnection().prepareStatement("CALL STOCK_IMPORTAR (?,?,?,?,?)")) {
		csv.next();
		int count = 0;
		while (isRunning() && csv.hasNext()) {
		    call.setObject(1, csv.readInteger());
		    call.setObject(2, csv.readDate());
		    call.setObject(3, csv.readString(15));
		    call.setObject(4, csv.readString(15));
		    call.setObject(5, csv.readBigDecimal());
		    csv.assertNoMoreColumns();
		    call.executeUpdate();
		    csv.next();
		    showProgress("Importando:  " + ++count);
		}
		if (isRunning()) transaction.commit();
	    }
	}
    }
}
