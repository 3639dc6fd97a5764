package app.sales;

import lib.util.G;

class RiskBankForm extends BaseDialog {

    DateField date = new DateField();
    TextField bankCode;
    private TextField bankName;

    final RiskUpdateFrame owner;

    RiskBankForm(RiskUpdateFrame owner) {
        super(owner);
        this.owner = owner;

        // owner.connection must already be set, because it gives the field width.
        bankCode = new LookupField(owner.connection.getBankCodeLength());
        bankName = new TextField(40);

        // Los parámetros de la tarea a lanzar.

        DataRow processParams = getParameters();
        processParams.put("FECHA", date);
        processParams.put("BANCO", bankCode);

        // Los parámetros para validar los códigos.

        DataRow queryParams = new DataRow();
        queryParams.put("TIPO", new G("B"));
        queryParams.put("CODIGO", bankCode);
        queryParams.put("NOMBREF", bankName);

        // The lookup and the validation share queryParams, so TIPO, CODIGO and NOMBREF apply to
        // both.
        addLookup("TIPO,CODIGO", queryParams, "CONTACTOS", "Banco");
        addValidation("CODIGO", queryParams, "BancosRiesgos");

        // Valores iniciales.

        setInitialValue(date, owner.connection.getWorkDate());
        setFocusField(date);

        FormPanel form = new FormPanel();

        form.addLine("Fecha:", date);
        form.addLineWithDetail("Banco:", bankCode, bankName);
        getContentPane().add(form);
    }

    @Override
    public void onAccept() {
        // The task reads date and bankCode from this form after it has closed.
        closeForm();
        new RiskRefreshTask(this);
    }

}
