/*
 * Edits AMORTIP rows (amortization types): the constructor keeps the owning frame, creates the
 * account fields sized by its codeLength and fills the material combo with two Boolean options.
 * configureFields then binds each field to a column and adds lookups and validators, and
 * buildLayout lays the fields out. The owner must have its codeLength set before this form is
 * built. Validation failures are raised as checked SQLExceptions through sneakyThrow, which lets
 * them escape the validator lambda.
 */
package app.sales;

import java.sql.SQLException;

import javax.swing.JComponent;

class AmortTypeForm extends BaseForm {
    private TextField codeField = new LookupField(2);
    private TextField nameField = new TextField(40);
    private TextField fixedAssetAccount;
    private TextField fixedAssetAccountLookup;
    private TextField accumDepAccount;
    private TextField accumDepAccountLookup;
    private TextField dotationAccount;
    private TextField dotationAccountLookup;
    private TextField methodField;
    private TextField methodLookup;
    private ComboBox materialField;

    final AmortTypesFrame owner;

    AmortTypeForm(AmortTypesFrame owner) {
        super(owner, "AMORTIP", "Tipos de amortización");

        // Assigned before the fields below because their widths read owner.codeLength.
        this.owner = owner;

        fixedAssetAccount = new TextField(owner.codeLength);
        fixedAssetAccountLookup = new TextField(40);
        accumDepAccount = new TextField(owner.codeLength);
        accumDepAccountLookup = new TextField(40);
        dotationAccount = new AccountCombo(owner.codeLength);
        dotationAccountLookup = new TextField(40);
        methodField = new LookupField(1);
        methodLookup = new TextField(40);
        materialField = new ComboBox(false);
        // Empties the combo first so it holds exactly the two options: Material maps to TRUE and
        // Inmaterial to FALSE.
        materialField.clear();
        materialField.addOption("Material", Boolean.TRUE);
        materialField.addOption("Inmaterial", Boolean.FALSE);

        configureFields();
        buildLayout();
    }

    private void configureFields() {
        DataRow row = getRow();
            row.bind("CODIGO", codeField);
            row.bind("NOMBRE", nameField);
            row.bind("MATERIAL", materialField);
            row.bind("CUINMOV" , fixedAssetAccount);
            row.bind("CUAMACU", accumDepAccount);
            row.bind("CUDOTAC", dotationAccount);
            row.bind("METODO", methodField);
        // CODIGO identifies the row; searches match on code or name.
        setKeyColumns("CODIGO");
        setSearchFields("CODIGO,NOMBRE");

        setLabel("CODIGO", "Código");
        setLabel("NOMBRE", "Nombre");

        setDefault(methodField, 1, "Método");
        addLookup(methodField, methodLookup, "AMORMET", "Método");

        // Cuenta de Inmovilizado ----------------------------------------------

        final String nombeCuenta = "Inmovilizado";

        addLookup(fixedAssetAccount, fixedAssetAccountLookup, "CUENTAS", "Cuenta de " + nombeCuenta);
        // The fixed-asset and accumulated-amortization accounts are both checked against
        // owner.codeLength and get their name text from CUENTAS.
        addValidator(fixedAssetAccount, new AccountCheck(fixedAssetAccount, owner.codeLength, nombeCuenta));

        // Cuenta amortización acumulada ---------------------------------------

        final String nombreCuAC = "Amortización acumulada";

        addLookup(accumDepAccount, accumDepAccountLookup, "CUENTAS", "Cuenta de " + nombreCuAC);
        addValidator(accumDepAccount, new AccountCheck(accumDepAccount, owner.codeLength, nombreCuAC) );

        final String nombreCuDotac = "Cuenta de Dotación";

        // The dotation account is wired through AccountBinder, not through addLookup and
        // addValidator like the other two accounts.
        AccountBinder.bind(this, dotationAccount, dotationAccountLookup, nombreCuDotac);

        // Rejects method 0 and clears its description first; a null method passes. The
        // SQLException is rethrown unchanged through sneakyThrow, since the lambda cannot declare
        // it.
        addValidator(methodField, () -> {
            try {
                Integer  valor = (Integer) methodField.getObject();
                if (valor != null) {
                    if (valor.intValue() == 0) {
                        methodLookup.setObject((Object) null);
                        throw new SQLException("El método de amortización 0 no es válido");
                    }
                }
            } catch (Throwable ex) {
                throw sneakyThrow(ex);
            }
        });
    }


    private void buildLayout() {
        FormPanel panel = new FormPanel();
        
        panel.addRow("Código:", codeField);
        panel.addRow("Nombre:", nameField);
        panel.addRow("Tipo:"  , materialField);
        panel.addRow("Método:", methodField, methodLookup);

        panel.addRow("Cuenta de inmovilizado:", fixedAssetAccount, fixedAssetAccountLookup);
        panel.addRow("Amortización acumulada:", accumDepAccount, accumDepAccountLookup);
        panel.addRow("Cuenta de dotación:", dotationAccount, dotationAccountLookup);
        panel.append(Icons.FORM);
        // Only the dotation account combo is registered with the owning frame.
        owner.registerFields(new JComponent[] { dotationAccount });

        getContentPanel().add(panel);
    }

    // Relanza la excepción comprobada sin declararla
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original Throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }

} // AmortTypesForm
