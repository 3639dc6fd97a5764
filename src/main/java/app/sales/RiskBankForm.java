/*
 * Dialog asking for a date and a bank code, whose fields are bound as process parameters FECHA and
 * BANCO and checked against CONTACTOS rows of the fixed type B. On accept it closes and starts
 * RiskRefreshTask, which reads date and bankCode straight from this form.
 */
package app.sales;

import lib.util.ConstantValue;

class RiskBankForm extends BaseDialog {

    DateField date = new DateField();
    TextField bankCode;
    private TextField bankName;

    final RiskUpdateFrame owner;

    RiskBankForm(RiskUpdateFrame owner) {
        super(owner);
        this.owner = owner;

        // Built in the constructor because its width comes from the owner's params, which the
        // field initializers cannot reach.
        bankCode = new LookupField(owner.connection.getLevelLimit());
        bankName = new TextField(40);

        // Los parámetros de la tarea a lanzar.

        DataRow processParams = getParams();
        processParams.bind("FECHA", date);
        processParams.bind("BANCO", bankCode);

        // Los parámetros para validar los códigos.

        DataRow queryParams = new DataRow();
        queryParams.bind("TIPO", new ConstantValue("B"));
        queryParams.bind("CODIGO", bankCode);
        queryParams.bind("NOMBREF", bankName);

        addLookup("TIPO,CODIGO", queryParams, "CONTACTOS", "Banco");
        addSearch("CODIGO", queryParams, "BancosRiesgos", false);

        // Valores iniciales.

        setDefault(date, owner.connection.getClampedToday());
        setFocusField(date);

        FormPanel form = new FormPanel();

        form.addRow("Fecha:", date);
        form.addRow("Banco:", bankCode, bankName);
        getContentPane().add(form);
    }

    @Override
    public void accept() {
        closeDialog();
        new RiskRefreshTask(this);
    }

}
