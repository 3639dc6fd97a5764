/*
 * Edits the list of types assigned to one customer, kept in CLITIPOS under the key CLIENTE plus
 * TIPO. The CLIENTE column is added without a field, and the rows follow contract.linesTab through
 * its CODIGO value. Each typed type code is completed with its name from TIPOSCLI. buildPanel
 * places the table above a single editing row.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Formulario para la gestión de las asociaciones clientes-tipos.
 */

class CustomerClassificationForm extends FormBase {

    private TextField type = new TextField(10);
    private TextField typeName = new TextField(39);

    final ContractWindow contract;

    CustomerClassificationForm(ContractWindow ventana) {
        super(ventana, "CLITIPOS", "Clasificación");
        contract = ventana;

        // When the CLIENTES form is hidden, the rows can still be read but editing and inserting
        // are switched off.
        if (!getContext().getHiddenItems().isFormVisible("CLIENTES")) {
            setEditable(false);
            setInsertEnabled(false);
        }

        bindFields();
    }

    private void bindFields() {

        // Query
        DataRow reg = getRow();
        reg.addColumn("CLIENTE");
        reg.bind("TIPO", type);
        setKeyColumns("CLIENTE,TIPO");

        // Associated forms
        setMaster(contract.linesTab, "CODIGO");

        // Client Combos
        addLookup(type, typeName, "TIPOSCLI", "Tipos");

        // Tabla
        CobrosTable table = getTable();
        table.addColumn("TIPO", "Tipo", 10, "CLIENTE,TIPO");
        table.addColumn(columnOf(typeName), "Nombre", 40);
    }

    final JComponent buildPanel() {
        FormPanel form = new FormPanel();
        form.setBorder(new PanelBorder());
        form.addRow("Tipo:", type);
        form.append(Icons.LOOKUP);
        contract.registerFields(new JComponent[] { type });
        form.addRow("  Nombre:", typeName);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(getTable(), BorderLayout.CENTER);
        panel.add(form, BorderLayout.SOUTH);
        return panel;
    }
}
