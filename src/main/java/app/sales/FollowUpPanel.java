/*
 * Edits follow-up lines of the CONTACTOSEG table as the detail of the form passed as binding, with
 * each row keyed by CONTIP, CONCOD and LINEA. The constructor binds date, operator, concept and
 * notes to row columns, adds the operator and concept lookups, and sets up the result table. The
 * two create methods place the same fields above the notes, in a split pane with that table.
 */
package app.sales;

import java.awt.BorderLayout;
import java.lang.ref.WeakReference;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XDate;

public class FollowUpPanel extends FormBase {
	private WeakReference owner;
	private TextField date, operator, segmentType;
	private TextField operatorName, segmentTypeName;
	private TextArea observations;

/*
**		--- constructor ---
*/

	public FollowUpPanel(BaseFrame owner, BaseForm binding, AccountingParams module) {
		super(owner, "CONTACTOSEG", "Seguimiento");
		// Held weakly; getOwner casts owner.get(), which returns null once the frame has been
		// collected.
		this.owner = new WeakReference(owner);
		date = new DateField();
		operator = new LookupField(module.getLevelLimit());
		operatorName = new TextField(40);
		segmentType = new TextField(3);
		segmentTypeName = new TextField(30);
		observations = new TextArea(2, 2);
/*
**		Form layout:
*/
		DataRow layout = getRow();
		// The three key columns are part of the row but are bound to no field.
		layout.addColumn("CONTIP");
		layout.addColumn("CONCOD");
		layout.addColumn("LINEA");
		layout.bind("OPERARIO", operator);
		layout.bind("FECHA", date);
		layout.bind("SEGTIPO", segmentType);
		layout.bind("OBSERV", observations);
/*
**		Control fields:
*/
		setKeyColumns("CONTIP,CONCOD,LINEA");
		setMaster(binding);
/*
**		Related information:
*/
		Dictionaries.bind(this, operator, operatorName,
			"OPERARIOS", "Operario");
		addLookup(segmentType, segmentTypeName,
			"SEGTIPOS", "Concepto");
/*
**		Field defaults:
*/
		setDefault(date, XDate.CURRENT);
		setPreferenceKey(operator, "Operario");
/*
**		Result set:
*/
		CobrosTable table = createTable(7);
		table.setFixedColumns(4);
		// The date column carries the ordering, with all four columns descending, so within a
		// contact later dates list first.
		table.addColumn("FECHA", "Fecha", "CONTIP DESC,CONCOD DESC,FECHA DESC,LINEA DESC");
		table.addColumn("OPERARIO", " Operario ", module.getLevelLimit());
		table.addColumn("SEGTIPO", " C. ", 3);
		table.addHiddenColumn("OBSERV");
		// The notes column is hidden and shown instead through a computed Descripción column that
		// returns the row's OBSERV value.
		table.addComputedColumn("Descripci\u00f3n", 30, (Function<DataRow, Object>) row -> row.getValue("OBSERV"));
	}

	public JComponent createStandardPanel() {
		return buildPanel(false);
	}

	public JComponent createAlternatePanel() {
		return buildPanel(true);
	}

	/**
	 * simpleLayout appends the date and indents the operator and concept rows with leading spaces;
	 * otherwise each field gets its own plain row.
	 */
	private JComponent buildPanel(boolean simpleLayout) {
		FormPanel fields = new FormPanel();
		fields.setBorder(new PanelBorder());
		if (simpleLayout) {
			fields.append("Fecha:", date);
			fields.addRow("  Operario:", operator, operatorName);
			fields.addGap(2);
			fields.addRow("  Concepto:", segmentType, segmentTypeName);
		} else {
			fields.addRow("Fecha:", date);
			fields.addRow("Operario:", operator, operatorName);
			fields.addRow("Concepto:", segmentType, segmentTypeName);
		}
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(fields, BorderLayout.NORTH);
		panel.add(observations, BorderLayout.CENTER);
		SplitPane split = new SplitPane(true, getTable(), panel);
		split.setResizeWeight(1.0d);
		return split;
	}

	public BaseFrame getOwner() {
		return (BaseFrame) owner.get();
	}

}
