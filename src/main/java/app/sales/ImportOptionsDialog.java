package app.sales;

import java.math.BigDecimal;
import java.util.function.Function;

/**
 * Options of a CSV bank statement imported into a reconciliation: its bank, period and starting
 * balance, and the format of the file (one character each for the field and text separators and the
 * decimal mark, which the page reads as lineEndField, the date pattern, and whether DOS characters are
 * converted, which the page reads as firstRowCheck).
 */
class ImportOptionsDialog extends DataDialog {

    /** A numeric field read as the number type its value stands for. */
    static final class NumberField<T extends Number> extends DecimalField {
	private final Function<BigDecimal, T> type;

	NumberField(int columns, int decimals, Function<BigDecimal, T> type) {
	    super(columns, decimals);
	    this.type = type;
	}

	T getNumber() {
	    BigDecimal value = getDecimal();
	    return value == null ? null : type.apply(value);
	}
    }

    final NumberField<Integer> yearField = new NumberField<>(4, 0, BigDecimal::intValue);
    final DateField startDateField = new DateField();
    final DateField endDateField = new DateField();
    final NumberField<BigDecimal> balanceField = new NumberField<>(12, 2, value -> value);
    final TextField delimiterField = new TextField(1);
    final TextField quoteField = new TextField(1);
    final TextField lineEndField = new TextField(1);
    final TextField dateFormatField = new TextField(10);
    final CheckBox firstRowCheck = new CheckBox("Convertir caracteres de DOS");
    final BankingModule parent;

    ImportOptionsDialog(BankingModule parent) {
	super(parent.getContext(), "Importación de extracto bancario CSV");
	this.parent = parent;
	setDefaultValue(delimiterField, ";");
	setDefaultValue(quoteField, "\"");
	setDefaultValue(lineEndField, ",");
	setDefaultValue(dateFormatField, "dd/MM/yyyy");
	setRequired(yearField, "Banco");
	setRequired(startDateField, "Fecha inicio");
	setRequired(endDateField, "Fecha fin");
	FormPanel period = new FormPanel();
	period.setBorder(new PanelBorder("Extracto"));
	period.addRow("Banco:", yearField);
	period.addRow("Fecha inicio:", startDateField);
	period.addRow("Fecha fin:", endDateField);
	period.addRow("Saldo inicial:", balanceField);
	FormPanel format = new FormPanel();
	format.setBorder(new PanelBorder("Formato CSV"));
	format.addRow("Separador de campos:", delimiterField);
	format.addRow("Separador de texto:", quoteField);
	format.addRow("Coma decimal:", lineEndField);
	format.addRow("Formato de fecha:", dateFormatField);
	format.addRow(firstRowCheck);
	getContentPane().add(period, "North");
	getContentPane().add(format, "Center");
    }
}
