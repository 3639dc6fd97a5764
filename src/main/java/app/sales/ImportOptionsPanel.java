package app.sales;

/**
 * The import of fixed-asset cards from a CSV file (PRO_IMPORTARAMORTIZ): its options (Form) start
 * AmortizationImportTask on the file chosen.
 */
public class ImportOptionsPanel extends ImportWindow {

    final Form fields;

    public ImportOptionsPanel(AppContext2 context) {
	super(context, "Importación de fichas de amortización");
	fields = new Form(this);
    }
}
