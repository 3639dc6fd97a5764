/*
 * Collects CSV format settings and update options for an article import, then starts the import on
 * a file the user picks. The constructor wires the checkbox listeners and builds the panels.
 * accept opens a file chooser and, once a file is chosen, closes the dialog and creates an
 * ArticleImportTask. That task reads its separators and flags from the dialog's fields when it is
 * constructed.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.event.ChangeEvent;

class ArticleImportDialog extends BaseDialog {

    /**
     * Seeds the default separators and ties the "only existing" option to the four update
     * checkboxes; it stays disabled until one of them changes.
     */
    private void setupListeners() {
        setDefault(fieldSeparator, ";");
        setDefault(textSeparator, "\"");
        setDefault(decimalComma, ",");
        updateNames.addChangeListener(this::syncOnlyExistingState);
        updateVatTypes.addChangeListener(this::syncOnlyExistingState);
        updateCostPrices.addChangeListener(this::syncOnlyExistingState);
        updateSalePrices.addChangeListener(this::syncOnlyExistingState);
        onlyExisting.setEnabled(false);
    }

    /**
     * Enables the option only while at least one update checkbox is checked. When all four are
     * cleared it is also unchecked, so a run with no update selected passes false for it.
     */
    private void syncOnlyExistingState(ChangeEvent event) {
        boolean anyUpdate = updateNames.isSelected() ||
            updateVatTypes.isSelected() ||
            updateCostPrices.isSelected() ||
            updateSalePrices.isSelected();
        onlyExisting.setEnabled(anyUpdate);
        if (!anyUpdate) {
            onlyExisting.setSelected(false);
        }
    }

    private void buildImportLayout() {
        FormPanel csvPanel = new FormPanel();
        csvPanel.setBorder(new PanelBorder("Formato CSV"));
        csvPanel.addRow("Separador de campos:", fieldSeparator);
        csvPanel.addRow("Separador de texto:", textSeparator);
        csvPanel.addRow("Coma decimal:", decimalComma);
        FormPanel optionsPanel = new FormPanel();
        optionsPanel.setBorder(new PanelBorder());
        optionsPanel.addRow(updateNames);
        optionsPanel.addRow(updateVatTypes);
        optionsPanel.addRow(updateCostPrices);
        optionsPanel.addRow(updateSalePrices);
        optionsPanel.addRow(onlyExisting);
        optionsPanel.addRow(convertDosChars);
        optionsPanel.setColumns(2);
        optionsPanel.append("Pulse");
        optionsPanel.append(Icons.ACCEPT);
        optionsPanel.append("y seleccione el fichero de importación.");
        getContentPane().add(csvPanel, BorderLayout.NORTH);
        getContentPane().add(optionsPanel, BorderLayout.CENTER);
    }

    @Override
    public void accept() throws IOException {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(getTitle());
        boolean accepted = chooser.choose(getOwnerWindow());
        // Cancelling the chooser returns with the dialog still open, so the user can adjust
        // options and try again.
        if (! accepted) {
            return;
        }
        closeDialog();
        // The task gets only the owner and the path. The separator fields must still hold the
        // user's values here, because the task constructor reads them and uses the first character
        // of each.
        new ArticleImportTask(owner, chooser.getFile().getPath());
    }

    final ArticleImportAction owner;
    TextField fieldSeparator = new TextField(1);
    TextField textSeparator = new TextField(1);
    TextField decimalComma = new TextField(1);
    CheckBox updateNames = new CheckBox("Actualizar nombres, familias y códigos de barras");
    CheckBox updateVatTypes = new CheckBox("Actualizar los tipos de IVA");
    CheckBox updateCostPrices = new CheckBox("Actualizar los precios de coste");
    CheckBox updateSalePrices = new CheckBox("Actualizar los precios de venta");
    CheckBox convertDosChars = new CheckBox("Convertir los caracteres de DOS");
    CheckBox onlyExisting = new CheckBox("Sólo actualizar los artículos existentes");

    ArticleImportDialog(ArticleImportAction owner) {
        super(owner);
        this.owner = owner;
        setupListeners();
        buildImportLayout();
    }

}
