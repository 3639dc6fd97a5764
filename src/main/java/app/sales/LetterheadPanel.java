/*
 * Edits letterhead records with a code, a name and two multi-line layout texts, stored in
 * MEMBRETES. The constructor does all binding and layout itself. A code-and-name form sits above a
 * split pane that holds the highlighted-name text over the remaining-data text. Search is
 * disabled, and records are indexed by CODIGO and NOMBRE.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

class LetterheadPanel extends BaseForm
{
	private TextField code = new LookupField(2);

	private TextField name = new TextField(40);

	private TextArea highlightedNameLayout = new TextArea(3, 3);

	private TextArea otherDataLayout = new TextArea(5, 5);

	final LetterheadWindow parent;

	LetterheadPanel(LetterheadWindow parent)
	{
		super(parent, "MEMBRETES", "Membretes");
		this.parent = parent;

		setSearchEnabled(false);

		DataRow data = getRow();
		data.bind("CODIGO", code);
		data.bind("NOMBRE", name);
		// MEMBRETN holds the highlighted-name layout and MEMBRETR holds the rest of the data,
		// matching the labels built below.
		data.bind("MEMBRETN", highlightedNameLayout);
		data.bind("MEMBRETR", otherDataLayout);

		setKeyColumns("CODIGO");
		addIndex("CODIGO");
		addIndex("NOMBRE");

		FormPanel leftForm = new FormPanel();
		leftForm.setBorder(new PanelBorder());
		leftForm.addRow("Código:", code, "  Nombre:");
		leftForm.addRow(name);

		JPanel leftDown1 = new JPanel(new BorderLayout());
		leftDown1.add(new JLabel(" Nombre resaltado:"), BorderLayout.NORTH);
		leftDown1.add(highlightedNameLayout, BorderLayout.CENTER);

		JPanel leftDown2 = new JPanel(new BorderLayout());
		leftDown2.add(new JLabel(" Resto de datos:"), BorderLayout.NORTH);
		leftDown2.add(otherDataLayout, BorderLayout.CENTER);

		SplitPane leftSplit = new SplitPane(true, leftDown1, leftDown2);

		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.add(leftForm, BorderLayout.NORTH);
		leftPanel.add(leftSplit, BorderLayout.CENTER);

		getContentPanel().add(leftPanel);
	}
}
