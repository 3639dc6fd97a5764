/*
 * Edits rows of RATIOS, binding code, name, color, formula and notes to same-named columns with
 * CODIGO as the key. Name and formula are required. buildForm places the header fields at the top.
 * Below them are two tabs: one splits the formula and notes areas, and the other holds the
 * epigraph panel built by owner.epigraphForm.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class RatioForm extends BaseForm {

    private TextField codeField = new LookupField(3);
    private TextField nameField = new TextField(40);
    private ColorField colorField = new ColorField();
    private TextArea formulaField = new TextArea(2, 2);
    private TextArea notesField = new TextArea(5, 2);
	final RatiosFrame owner;

    RatioForm(RatiosFrame owner) {
		super(owner, "RATIOS", "Ratios");
		this.owner = owner;

		setDetailMode(true);
        formulaField.setTabFocus(false);
        formulaField.setLineWrap(true);

        DataRow dataModel = getRow();
		dataModel.bind("CODIGO", codeField);
		dataModel.bind("NOMBRE", nameField);
		dataModel.bind("COLOR", colorField);
		dataModel.bind("FORMULA", formulaField);
		dataModel.bind("OBSERV", notesField);
		setKeyColumns("CODIGO");

		addSearchColumn("CODIGO");
		addSearchColumn("NOMBRE");
		setRequired(nameField, "Nombre");
		// A ratio cannot be saved without a formula, as well as without a name.
		setRequired(formulaField, "Formula");
	}

    final void buildForm() {
        FormPanel panel = new FormPanel();
        panel.setBorder(new PanelBorder());
        panel.addRow("C\u00f3d:", codeField);
        panel.addGap();
        panel.addRow("Nombre:", nameField);
        panel.addGap();
		panel.addRow("Color:", colorField);

        UiUtil.setNextFocus(nameField, new JComponent[]{formulaField});

        // PANEL CON LA FÓRMULA
        JPanel formulaPanel = new JPanel(new BorderLayout());
        formulaPanel.add(new JLabel(" F\u00f3rmula:"), BorderLayout.NORTH);
        formulaPanel.add(formulaField, BorderLayout.CENTER);

        // PANEL CON LAS NOTAS U OBSERVACIONES
        JPanel notesPanel = new JPanel(new BorderLayout());
        notesPanel.add(new JLabel(" Observaciones:"), BorderLayout.NORTH);
        notesPanel.add(notesField, BorderLayout.CENTER);

        // PANEL INFERIOR
        TabbedPane tabbedPane = new TabbedPane();
		tabbedPane.addTab("Datos", new SplitPane(true, formulaPanel,
				notesPanel));
		// The epigraph panel comes from the owner's epigraph form, so that form must exist before
		// buildForm runs.
		tabbedPane.addTab("Ep\u00edgrafes de balances", owner.epigraphForm.createForm());

        // Pone los paneles y la cabecera
        getContentPanel().add(panel, BorderLayout.NORTH);
        getContentPanel().add(tabbedPane, BorderLayout.CENTER);
	}
}
