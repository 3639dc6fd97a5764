package app.sales;

import java.awt.BorderLayout;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.Serializer;
import lib.util.XDate;

/**
 * Diálogo de parámetros para el envío por e-mail del registro horario de los operarios
 * en el periodo indicado.
 */
class RegistroHorarioDialog extends BaseDialog {

    //--Atributos que guardan referencia a los objectos de formulario--//
    DateField fechaIni = new DateField();
    DateField fechaFin = new DateField();
    DateField fechaInforme = new DateField();
    CheckBox detallar = new CheckBox("Detallar observaciones");
    private CheckBox firmaDigital;
    private CheckBox firmaVisible;
    CobrosTable tablaOperarios;

    /**
     * Owner page. crearTabla reads its params and EnvioRegistroTask receives it, so it is assigned
     * before crearTabla runs.
     */
    final TimeRecordMailPage padre;

    RegistroHorarioDialog( TimeRecordMailPage padre ) {
        super(padre);
        this.padre = padre;
        showAuxButton(true);
        setResizable(true);

        // Crear panel de firma.
        firmaDigital = new CheckBox("Enviar documentos con firma digital");
        firmaVisible = new CheckBox("Firma visible al pie del documento");
        // Both checkboxes must exist before this call, because the listeners added here capture
        // them.
        configurarFirma();

        // Crear tabla de operarios.
        crearTabla();

        // Crear el panel del diálogo.
        configurarCamposFecha();
        crearPanel();
    }

    /** Permite habilitar o deshabilitar los checkbox de firma según el certificado del {@link DigitalSigner}. */
    private void configurarFirma() {
        // The signer is read once and captured by both listeners. accept reads
        // getApp().getSigner() again when sending.
        final DigitalSigner signer = getContext().getSigner();
        firmaDigital.setEnabled(signer!=null);
        // A visible signature applies only with a digital signature. The firmaDigital listener
        // enables this box.
        firmaVisible.setEnabled(false);

        // Habilitar el checkbox de firma si hay certificado.  Marcar el check de firma visible si el certificado lleva imagen.
        firmaDigital.addChangeListener( (e) -> {
            boolean b = firmaDigital.isSelected();
            firmaVisible.setEnabled(b);
            // Checking firmaDigital preselects a visible signature only when the certificate has
            // an image. Unchecking it clears the visible box.
            if (signer!=null)
                firmaVisible.setSelected( b &&  signer.isVisibleSignature() );
        });
        // Si se solicita firma visible, se indica al firmante.
        firmaVisible.addChangeListener( (e) -> {
            // Only a selection reaches the signer here. accept sets the visible flag again from
            // the checkbox before signing.
            if  (signer!=null)
                if (firmaVisible.isSelected())
                    signer.setVisibleSignature(true);
        });
    }
    
    private void configurarCamposFecha() {
        // The period bounds are mandatory. The report date defaults to XDate.CURRENT, and detallar
        // travels as OBSERV.
        final DataRow oRec = getParams();
        oRec.bind("FECHAINI", fechaIni);
        oRec.bind("FECHAFIN", fechaFin);
        oRec.bind("FECHAINF", fechaInforme);
        oRec.bind("OBSERV", detallar);
        setRequired(fechaIni, "Fecha inicio");
        setRequired(fechaFin, "Fecha fin");
        setDefault(fechaInforme, XDate.CURRENT);
    }

    private void crearTabla() {
        final String key = "TIPO,CODIGO";
        tablaOperarios = new CobrosTable(9, getConnection(), "CONTACTOS", key, 1, true);
        tablaOperarios.addColumn("CODIGO", " Código ", padre.params.getLevelLimit(), key);
        tablaOperarios.addColumn("NOMBREF", "Nombre operario", 30, "TIPO,NOMBREF,CODIGO");
        tablaOperarios.addColumn("EMAIL", "e-mail", 30, "TIPO,EMAIL,CODIGO");
        tablaOperarios.addJoin("CODIGO", "CODIGO", "OPERARIOS O");
        tablaOperarios.addJoin("O.CENTRO", "CODIGO", "CENTROSTRAB C");
        tablaOperarios.addHiddenColumn("C.MAILTEXT");
        // The first ? of the subquery is bound to each row's CODIGO. The other two are table
        // parameters 1 and 2, which cargarOperarios sets from fechaIni and fechaFin.
        tablaOperarios.addJoin("EXISTS('SELECT OPERARIO FROM OPERHORAS ORDER BY OPERARIO,FECHA,HORAINI INDEX OPERARIO=?,FECHA>?,FECHA<?',CODIGO,?,?)");
        tablaOperarios.build();
        // Sólo operarios con texto de e-mail y con horas registradas en el periodo.
        tablaOperarios.setFilter("C.MAILTEXT<>NULL AND EXISTS");
    }

    /** Carga los operarios con registro horario en el periodo, a partir del operario actual. */
    private void cargarOperarios() {
        DataRow oRec = tablaOperarios.getCurrentRow();
        // The start key is TIPO "O" plus, when a row is current, its CODIGO, so loading resumes
        // from that operario.
        DataRow ftOper = new DataRow("TIPO","CODIGO");
        ftOper.set("TIPO","O");
        if (oRec!=null)
            ftOper.set("CODIGO",oRec.getValue("CODIGO"));
        // Both parameters must be set before loadFrom, which evaluates the EXISTS condition.
        tablaOperarios.setParameter(1, fechaIni.getObject());
        tablaOperarios.setParameter(2, fechaFin.getObject());
        tablaOperarios.loadFrom(ftOper, true);
    }

    private void crearPanel() {
        FormPanel p1 = new FormPanel();
        p1.setBorder(new PanelBorder());
        p1.addRow("Fecha inicio:", fechaIni);
        p1.append(" Fin:", fechaFin);
        p1.addRow("Fecha informe:", fechaInforme);
        p1.append("", detallar);
        FormPanel p2 = new FormPanel();
        p2.setBorder(new PanelBorder());
        p2.addRow(firmaDigital);
        p2.addRow(firmaVisible);        

        // Colocar la configuración de firma a la derecha.
        JPanel jp = new JPanel(new BorderLayout());
        jp.add(p1, "West");
        jp.add(p2, "Center");
        getContentPane().add(jp, "North");
        getContentPane().add(tablaOperarios, "Center");
    }

    /** Con el periodo editable, ofrece seleccionar todos los operarios; si no, abre el operario actual. */
    @Override
    public void secondaryAction() {
        // An enabled fechaIni means the first phase, with no operarios loaded yet.
        if (fechaIni.isEnabled()) {
            if (Dialogs.confirm(this,"Envío del registro horario por e-mail",
                "¿Desea seleccionar todos los operarios?","Sí","No",Dialogs.QUESTION))
                tablaOperarios.selectAll();
        } else {
            DataRow oRec2 = tablaOperarios.getCurrentRow();
            if (oRec2!=null)
                getContext().openForm("OPERARIOS", oRec2);
        }
    }

    /** Activa o desactiva los controles de fecha según el parámetro. */
    private void habilitarCampos(boolean b) {
        // detallar is locked with the dates because EnvioRegistroTask copies all four values when
        // it is created.
        JComponent[] cs = { fechaIni, fechaFin, fechaInforme, detallar };
        for (JComponent c : cs)
            c.setEnabled(b);
        if (b) {
            UiUtil.requestFocus(fechaIni);
            // Going back to the first phase empties the table, so a list loaded for an older
            // period cannot be sent.
            tablaOperarios.clear();
        }
    }

    /**
     * En la primera parte, carga los operarios del periodo y bloquea las fechas.
     * En la segunda parte, envía el registro horario a los operarios seleccionados.
     */
    @Override
    public void accept() throws SQLException {
        // Two-phase dialog. The enabled state of fechaIni tells which phase is active.
        if (fechaIni.isEnabled()) {
            cargarOperarios();
            habilitarCampos(false);
        } else {
            boolean firmar = firmaDigital.isSelected();
            byte[] hash = null;
            byte[] pks = null;
            boolean firmaEmp = false;
            if (firmar) {
                firmaEmp = firmaVisible.isSelected();
                DigitalSigner signer = getContext().getSigner();
                // The checkbox state wins here, whatever the listener set earlier.
                signer.setVisibleSignature( firmaEmp );
                hash = signer.getKeyStore();
                pks = Serializer.serialize( signer.getCertificate() );
                // If access is refused, nothing is sent and the dialog stays in the second phase.
                if (! signer.isValid()) // Canceló ?
                    return;
            }

            // Tabla de trabajadores
            if (!tablaOperarios.hasSelection())
                tablaOperarios.selectAll();
            // With no explicit selection, every loaded operario is sent.
            ArrayList<DataRow> drOperarios = tablaOperarios.getSelectedRows();

            // Comprobar los e-mails de los operarios.
            verificarEmails(drOperarios);
            
            // Enviar.
            if (Dialogs.confirm(this, "Envío del registro horario por e-mail",
                "¿Desea enviar por e-mail el registro horario a los operarios seleccionados?",
                "Sí", "No", Dialogs.QUESTION))
                    new EnvioRegistroTask(padre, drOperarios, hash, pks, firmaEmp);
        }
    }

    /** Comprueba que todos los operarios tengan e-mail. */
    private void verificarEmails(ArrayList<DataRow> drOperarios) throws SQLException {
        // Collects every operario without EMAIL so one error lists them all. substring(2) drops
        // the leading ", ": codes 3 and 8 give "3, 8".
        StringBuilder ops = new StringBuilder();
        for (DataRow dr : drOperarios) {
            if (dr.isNull("EMAIL"))
                ops.append(", ").append(dr.getValue("CODIGO"));
        }
        if (ops.length()>0)
            throw new SQLException("Los siguientes operarios no tienen dirección de e-mail: " + ops.substring(2));
    }

    @Override
    public boolean canClose() {
        // In the first phase cancel closes the dialog. In the second it returns to editing the
        // period and keeps the dialog open.
        if (fechaIni.isEnabled())
            return true;
        else {
            habilitarCampos(true);
            return false;
        }
    }

}
