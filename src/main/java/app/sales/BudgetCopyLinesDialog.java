package app.sales;

import javax.swing.JLabel;

/**
 * The quote window's "Copiar líneas de otro presupuesto" dialog: asks for the year, series and
 * number of the quote whose lines are copied (read by BudgetLineForm.copyLinesFromBudget once
 * accepted) and shows its date and customer.
 */
class BudgetCopyLinesDialog extends DataDialog
{
	TextField yearField = new LookupField(4);
	TextField seriesField = new TextField(2);
	TextField numberField = new LookupField(6);
	private TextField date = new DateField();
	private TextField customer, customerName;

	BudgetCopyLinesDialog(BudgetForm2 document)
	{
		super(document.getContext(),"Presupuestos - Copiar l\u00edneas");
		customer = new LookupField(document.settings.getGeneralIntValue());
		customerName = new TextField(40);
		DataRow drow = new DataRow();
		drow.bind("ANYO",yearField);
		drow.bind("SERIE",seriesField);
		drow.bind("NUMERO",numberField);
		drow.bind("CLIENTE",customer);
		drow.bind("FECHA",date);
		addLinkedAction("ANYO,SERIE,NUMERO",drow,"PRESUPUESTOS");
		Dictionaries.bind(this,customer,customerName,"CLIENTES");
		setLabel(yearField,"A\u00f1o");
		setLabel(seriesField,"Serie");
		setLabel(numberField,"N\u00famero");

		FormPanel c0 = new FormPanel();
		c0.setBorder(new PanelBorder());
		c0.addCell(new JLabel("Presupuesto origen"),2);
		c0.newRow();
		c0.addGap(2);
		c0.addRow("A\u00f1o:",yearField);
		c0.append("  Serie:"); c0.append(seriesField);
		c0.append("  N\u00famero:"); c0.append(numberField);
		c0.append("  Fecha:"); c0.append(date);
		c0.addRow("Cliente:",customer,customerName);
		getContentPane().add(c0);
	}
}
