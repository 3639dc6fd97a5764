/*
 * Dialog for choosing the balance format of Model 200. On accept it asks where to save the XML
 * file and starts the export with the chosen option's value.
 */
package app.sales;

/**
 * Dialogo de seleccion del tipo de balance del modelo 200.
 */
class Model200Dialog extends BaseDialog {

    private ComboBox balanceType = new ComboBox(false);
    final Model200Window owner;


    Model200Dialog(Model200Window owner) {
        super(owner);
        this.owner = owner;
        balanceType.clear();
        // The option values 1 and 3 are passed unchanged as the balance type, which becomes the
        // first parameter of the MODELO_200 call.
        balanceType.addOption("Abreviado", Integer.valueOf(1));
        balanceType.addOption("PYMES", Integer.valueOf(3));
        final FormPanel panel = new FormPanel();
        panel.addRow("Tipo de balance:", balanceType);
        getContentPane().add(panel);
    }


    @Override
    public void accept() {
        final FileChooser chooser = new FileChooser();
        chooser.setTitle("Modelo 200");
        final StringBuilder fileName = new StringBuilder();
        fileName.append("Modelo200_");
        // For example, company code 7 gives the suggested name "Modelo200_7.xml".
        fileName.append(owner.company.getCode());
        fileName.append(".xml");
        chooser.setFileName(fileName.toString());
        chooser.setExtension("xml");
        // The export starts only if the save dialog is confirmed. Cancelling it does nothing.
        if (chooser.showSaveDialog(getOwnerWindow())) {
            new Model200XmlExport(owner, (Integer) balanceType.getObject(), chooser.getFile());
        }
    }
}
