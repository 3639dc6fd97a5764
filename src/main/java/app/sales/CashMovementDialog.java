/*
 * Lets the till record a miscellaneous receipt or payment for a client, a supplier or a creditor.
 * The movement combo and the creditor box are combined into a contact type C, P or A held by a
 * CashTypeValue, and that type keys the contact lookup and the search. All fields are reset on
 * open. save puts the till's warehouse, register, date and time together with the entered values
 * into one map, passes it to FRM_CAJASCPV with the INSERT action, and commits.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.ValueSource;
import lib.util.XMap;

/**
 * Diálogo para insertar cobros y/o pagos.
 */

class CashMovementDialog extends DialogWindow {

    final PosScreen owner;
    ComboBox tipo = new ComboBox(false);
    CheckBox acreedor = new CheckBox("Acreedor");
    Label clienteLabel = new Label("Cliente:");
    TextField codigo;
    TextField nombre;
    private DecimalField importe;
    private TextArea observ;
    private ValueSource contip;

    CashMovementDialog(PosScreen parent) {
        super(parent.getWindow(), "Cobros y pagos varios");
        this.owner = parent;
        codigo = new LookupField(this.owner.session.getLevelLimit());
        nombre = new TextField(40);
        importe = new DecimalField(6, 2);
        observ = new TextArea(3, 3);
        // contip must exist before the listeners and bindings below, since they all use it.
        contip = new CashTypeValue(this);

        setResizable(true);
        addListeners();
        registerFields();
        buildLayout();
    }

    /**
     * add listeners
     */
    private void addListeners() {
        tipo.clear();
        tipo.addOption("Cobro", "C");
        tipo.addOption("Pago", "P");

        // Choosing Cobro clears the creditor box and sets type C; choosing Pago gives A if the box
        // is ticked and P otherwise. Each contip change also clears code and name.
        tipo.addActionListener((ActionListener) e -> {
            Object t = tipo.getObject();
            if ("C".equals(t)) {
                acreedor.setSelected(false);
                contip.setObject("C");
            }
            else {
                assert "P".equals(t);
                contip.setObject(acreedor.isSelected() ? "A" : "P");
            }
        });

        // Ticking the box switches the movement to Pago with type A; unticking it feeds the
        // combo's current C or P back into contip.
        acreedor.addActionListener((ActionEvent e) -> {
            if (acreedor.isSelected()) {
                tipo.setObject("P");
                contip.setObject("A");
            }
            else {
                contip.setObject(tipo.getObject());
            }
        });
    }

    /**
     * Add and register fields
     */
    private void registerFields() {
        // The parameter row binds the entered values. A second row ties contact type and code to
        // CONTACTOS so that the name fills in, and the ContactosPorTipo search shares that row.
        DataRow data = getParams();
        data.bind("TIPO", tipo);
        data.bind("CONTIP", contip);
        data.bind("CONCOD", codigo);
        data.bind("OBSERV", observ);
        data.bind("IMPORTE", importe);

        data = new DataRow();
        data.bind("TIPO", contip);
        data.bind("CODIGO", codigo);
        data.bind("NOMBREF", nombre);
        addLookup("TIPO,CODIGO", data, "CONTACTOS", "Sujeto");
        addSearch("CODIGO", data, "ContactosPorTipo");

        // A missing amount fails with ValidationException and a zero amount with SQLException;
        // 0.00 fails, while 5.00 and -5.00 both pass.
        addValidator(importe, () -> {
            try {
                BigDecimal iva = importe.getDecimal();
                if (iva == null) {
                    throw new ValidationException("Importe");
                }
                if (iva.signum() == 0) {
                    throw new SQLException("El importe debe ser distinto de 0.");
                }
            } catch (Throwable e) {
                // Both exceptions are rethrown as they are, without wrapping.
                throw sneakyThrow(e);
            }
        });
        setRequired(observ, "Descripción");
    }

    /**
     * build window layout
     */
    private void buildLayout() {
        // top panel
        FormPanel topPanel = new FormPanel();
        topPanel.setBorder(new PanelBorder());
        topPanel.addRow("Tipo:", tipo, " ");
        topPanel.append(acreedor);
        topPanel.append(clienteLabel, FormPanel.LABEL);
        topPanel.addRow(codigo);
        topPanel.append(nombre);
        topPanel.newRow();
        topPanel.append("      Importe:", importe);
        // main panel
        JPanel obsPanel = new JPanel(new BorderLayout());
        obsPanel.setBorder(new EmptyBorder(2, 0, 0, 0));
        obsPanel.add(new JLabel(" Descripción:"), BorderLayout.NORTH);
        obsPanel.add(observ, BorderLayout.CENTER);
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(obsPanel, BorderLayout.CENTER);
        // main layout
        contentPanel.add(mainPanel);
        getContentPane().add(contentPanel);
    }

    /**
     * Initialize fields.
     * (Overrides)
     */
    @Override
    public void onOpen() {
        // Setting contip to C restores the Cliente label and unticks the creditor box before the
        // remaining fields are emptied.
        tipo.setObject("C");
        contip.setObject("C");
        codigo.setObject(null);
        nombre.setObject(null);
        importe.setObject(null);
        observ.setObject(null);
        UiUtil.focusLater(2, tipo);
        setActive(this.owner.isActive());
        super.onOpen();
    }

    /**
     * Process data and insert the movement.
     * (Overrides)
     */
    @Override
    public void save() {
        try {
            // Refreshes the screen before its warehouse, register, date and time go into the map.
            this.owner.refresh();
            XMap params = new XMap();
            params.put("ALMACEN", this.owner.frame.warehouse.getObject());
            params.put("NUMERO", this.owner.frame.cashRegister.getObject());
            params.put("FECHA", this.owner.getDate());
            params.put("HORA", this.owner.getTime());
            params.put("TIPO", tipo.getObject());
            params.put("CONTIP", contip.getObject());
            params.put("CONCOD", codigo.getObject());
            params.put("OBSERV", observ.getObject());
            params.put("IMPORTE", importe.getObject());
            // The whole map is the procedure's single parameter. Try-with-resources closes the
            // statement before the commit.
            try (PreparedStatement ps = getConnection().prepareStatement(
                    "CALL FRM_CAJASCPV ('INSERT',?)")) {
                ps.setObject(1, params);
                ps.executeUpdate();
            }
            // The movement is stored at once, as the till's other dialogs store their work.
            getConnection().commit();
        } catch (Throwable e) {
            // Any failure propagates unwrapped and skips the commit.
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows any exception, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable is thrown as it is; the return type
        // only lets callers write throw.
        throw (T) thrown;
    }

}
