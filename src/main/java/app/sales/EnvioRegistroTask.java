package app.sales;

import java.awt.EventQueue;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.Errors;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Envía por e-mail el registro horario de cada operario de la lista.
 * Si falla el envío a un operario se continúa con los demás y los errores se muestran al final.
 */
class EnvioRegistroTask extends TaskBase {

    /**
     * Each element is a DataRow; execute casts it.
     */
    private ArrayList operarios;
    private XDate fechaIni;
    private XDate fechaFin;
    private XDate fechaInforme;
    private boolean detallar;
    private byte[] firma;
    private byte[] certificado;
    private boolean firmaVisible;

    final TimeRecordMailPage padre;

    EnvioRegistroTask(TimeRecordMailPage padre, ArrayList operarios, byte[] hash, byte[] pks, boolean firmaEmp)
    {
        super(padre);
        this.padre = padre;
        this.operarios = operarios;
        // Period, report date and detail flag are copied now, so later edits in the dialog do not
        // change what this task sends.
        this.fechaIni = padre.registroPanel.fechaIni.getDate();
        this.fechaFin = padre.registroPanel.fechaFin.getDate();
        this.fechaInforme = padre.registroPanel.fechaInforme.getDate();
        this.detallar = padre.registroPanel.detallar.isSelected();
        this.firma = hash;
        this.certificado = pks;
        this.firmaVisible = firmaEmp;
    }

    /** Devuelve el mapa de parámetros necesarios para el informe. */
    private XMap crearParametros(Integer codigo) {
        XMap params = new XMap();
        params.put("OPERARIO", codigo);
        params.put("FECHAINI", fechaIni);
        params.put("FECHAFIN", fechaFin);
        params.put("FECHAINF", fechaInforme);
        params.put("OBSERV", detallar);
        return params;
    }

    /** Crea el informe de registro horario. */
    private ReportTemplate crearInforme() {
        return new TimeRecordProvider(padre.params);
    }

    /**
     * Crea el enviador que comprueba si se ha cancelado la tarea.
     */
    private ReportMailer crearEnviador() {
        return new ControlCancelacion(this);
    }

    /** Envía el registro de cada operario de la lista y, si hay errores, los muestra todos. */
    @Override
    public void execute() throws SQLException {
        // Descripción del email.
        String descr = "Registro horario de " + fechaIni + " a " + fechaFin;
        // Failures are collected instead of thrown, so one failing operario does not stop the
        // others.
        StringBuilder errores = new StringBuilder();

        // Enviar registro de cada operario.
        try (ReportMailer sender = crearEnviador()) {
            // Inicializar progreso.
            sender.setConnection(getConnection());

            // Enviar informe de cada trabajador.
            for (Object item : this.operarios) {
                DataRow drOperario = (DataRow)item;
                Integer codigo = drOperario.getInteger("CODIGO");
                String emailDest = drOperario.getString("EMAIL");
                String texto = drOperario.getString("C.MAILTEXT");
                try {
                    showProgress("Operario "+codigo+"...");
                    // A fresh template and parameter map are built per operario. Only SQLException
                    // is caught here; any other exception ends the loop.
                    sender.sendReport(this.crearInforme(), crearParametros(codigo), firma, certificado, firmaVisible, emailDest, descr, texto);
                } catch (SQLException ex) {
                    // Avisar en caso de error.
                    if (errores.length()==0)
                        errores.append("No se ha podido enviar el registro horario a los siguientes operarios:");
                    errores.append("\n\nOperario ").append(codigo).append(":\n");
                    errores.append(Errors.describe(ex));
                }
            }
        }

        // This runs after the mailer is closed. The selection is cleared on the Swing event thread
        // only when every send succeeded.
        if (errores.length()>0)
            throw new SQLException(errores.toString());
        // Soltar seleccion en el panel de registro horario.
        EventQueue.invokeLater(padre.registroPanel.tablaOperarios::clearSelection);
    }
    
}
