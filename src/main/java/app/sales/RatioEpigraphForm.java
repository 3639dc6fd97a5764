/*
 * Edits the balance epigraphs of a ratio as a detail form of the owner's ratioForm, keyed by RATIO
 * and CODIGO. A row binds the identifier, balance, group, epigraph and previous-year flag. One
 * lookup fills the balance name and its two group values from BALANCES, and another fills the
 * epigraph description from BALANEPI. A listener on the group copies the matching group value into
 * a disabled field, and a validator checks the identifier. createForm returns the table stacked
 * over the editing panel.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lombok.SneakyThrows;

class RatioEpigraphForm extends FormBase {

    private TextField idField = new TextField(15);
    private TextField balanceField = new LookupField(4);
    private TextField nameField = new TextField(40);
    private TextField groupField = new TextField(1);
    private TextField valueField = new TextField(15);
    private TextField epigraphField = new TextField(15);
    private TextField descriptionField = new TextField(45);
    private CheckBox previousCheckbox = new CheckBox("Calcular en el ejercicio anterior");
    private lib.util.ValueHolder group1Field = new lib.util.ValueHolder();
    private lib.util.ValueHolder group2Field = new lib.util.ValueHolder();
    final RatiosFrame owner;

    RatioEpigraphForm(RatiosFrame owner) {
        super(owner, "RATIOSEPI", "Ep\u00edgrafes");
        this.owner = owner;
        setDetailMode(true);

        configureFields();
        configureTable();
    }

    private void configureFields() {
        // Asigna campos al formulario
        DataRow dataModel = getRow();
        // RATIO has no widget; it forms part of the key set below and is not edited in this form.
        dataModel.addColumn("RATIO");
        dataModel.bind("CODIGO", idField);
        dataModel.bind("BALANCE", balanceField);
        dataModel.bind("GRUPO", groupField);
        dataModel.bind("EPIGRAFE", epigraphField);
        dataModel.bind("ANTERIOR", previousCheckbox);
        setKeyColumns("RATIO,CODIGO");

        // owner.ratioForm is read here, so the owner must have assigned it before building this
        // form.
        setMaster(owner.ratioForm);
        idField.setUpperCase(false);

        // Asigna los filtros de los campos
        DataRow querySpec = new DataRow();
        querySpec.bind("CODIGO", balanceField);
        querySpec.bind("NOMBRE", nameField);
        querySpec.bind("GRUPO1", group1Field);
        querySpec.bind("GRUPO2", group2Field);
        addLookup("CODIGO", querySpec, "BALANCES", "Balance");

        querySpec = new DataRow();
        querySpec.bind("BALANCE", balanceField);
        querySpec.bind("GRUPO", groupField);
        querySpec.bind("EPIGRAFE", epigraphField);
        querySpec.bind("NOMBRE", descriptionField);
        // This lookup matches on three columns at once, so balance, group and epigraph together
        // identify one BALANEPI row.
        addLookup("BALANCE,GRUPO,EPIGRAFE", querySpec, "BALANEPI", "Ep\u00edgrafe");

        // Si cambia el grupo, muestra el valor del grupo correspondiente
        onChange(groupField, () -> {
            // "1" shows GRUPO1 and "2" shows GRUPO2. Any other value, including null, clears the
            // display. The group is compared as a String through equals.
            Object group = groupField.getObject();

            if ("1".equals(group)) {
                valueField.setObject(group1Field.getObject());
            } else if ("2".equals(group)) {
                valueField.setObject(group2Field.getObject());
            } else {
                valueField.setObject((Object) null);
            }
        });

        // Valida el código del epígrafe.
        addValidator(idField, this::validateCode);
    }

    private void configureTable() {
        CobrosTable table = createTable(7);
        table.addColumn("CODIGO", "Identificador", 15, "RATIO,CODIGO");
        table.addColumn("BALANCE", " Balance ", 3);
        table.addColumn("GRUPO", " Grupo ", 1);
        table.addColumn("EPIGRAFE", "Ep\u00edgrafe", 15);
        table.addColumn("ANTERIOR", "A");
    }

    @SneakyThrows
    private void validateCode() {
        String code = idField.getString();

        // A null or empty code passes this validator and is not checked here.
        if (code == null || code.isEmpty()) {
            return;
        }

        String message = "El c\u00f3digo del ep\u00edgrafe debe comenzar por una letra "
                + "y s\u00f3lo debe contener letras, n\u00fameros y el gui\u00f3n bajo (_).";

        if (!Character.isLetter(code.charAt(0))) {
            throw new Exception(message);
        }

        // "ROA_1" passes, "1ROA" fails on its first character and "ROA-1" fails on the hyphen.
        // Character.isLetter also accepts accented letters.
        for (int i = 1, l = code.length(); i < l; ++i) {
            char c = code.charAt(i);
            if (c != '_' && !Character.isLetterOrDigit(c)) {
                throw new Exception(message);
            }
        }
    }

    final JComponent createForm() {
        // PESTAÑA CON LA LISTA DE EPÍGRAFES
        valueField.setEnabled(false);

        // PANEL DE EDICIÓN DE LOS EPÍGRAFES
        FormPanel formPanel = new FormPanel();
        formPanel.setBorder(new PanelBorder());
        formPanel.addRow("Id:", idField);
        formPanel.addRow(" ", previousCheckbox);
        formPanel.addRow("Balance:", balanceField, nameField);
        formPanel.addRow("Grupo:", groupField, valueField);
        formPanel.addRow(" Ep\u00edgrafe:", epigraphField);

        formPanel.append(Icons.FORMULA);
        owner.registerFields(new JComponent[]{epigraphField});

        formPanel.addRow("Nombre:", descriptionField);

        // Devuelve un panel combinando la lista y el formulario
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(getTable(), BorderLayout.CENTER);
        mainPanel.add(formPanel, BorderLayout.SOUTH);

        return mainPanel;
    }
}
