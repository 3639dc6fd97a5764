package app.sales;

import java.awt.CardLayout;
import java.math.BigDecimal;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.XDate;

/**
 * Two-phase dialog. First the client and date filter, then selection of pending tickets, whose
 * totals are summed into campoTotal.
 */
class TicketsPanel extends BaseDialog {
    
    // Campos de formulario.
    LookupField selectorCliente;
    TextField campoCliente;
    private DateField fechaIni;
    private DateField fechaFin;
    
    // Panel cliente/anónimo.
    private JPanel tarjetas;
    CobrosTable tablaActiva;
    private CobrosTable tablaCliente;
    private CobrosTable tablaAnonima;

    // Pie.
    DecimalField campoTotal;

    final TpvTicketsWindow ventana;

    /** Crea el panel para seleccionar los tickets que se desea facturar. */
    TicketsPanel(TpvTicketsWindow padre) {
        super(padre);
        // Must be set before the fields below, which read ventana.sesion.
        ventana = padre;
        selectorCliente = new LookupField( ventana.sesion.getLevelLimit() );
        campoCliente = new TextField(40);
        fechaIni = new DateField();
        fechaFin = new DateField();
        tarjetas = new JPanel( new CardLayout() );
        campoTotal = new DecimalField(9,2);
        setResizable(true);

        configurarCliente(); // En filtro de formulario.
        tablaAnonima = crearTabla(false); // sin cliente
        tablaCliente = crearTabla(true); // con cliente
        // accept checks tablaActiva for a selection, and cargarTickets switches it to the table on
        // show.
        tablaActiva = tablaAnonima; // inicialmente mostrada

        construirVista();
    }

    private void configurarCliente() {
        DataRow registro = getParams();
        registro.bind("CLIENTE", selectorCliente);
        registro.bind("FECHAINI", fechaIni);
        registro.bind("FECHAFIN", fechaFin);
        Dictionaries.bind(this, selectorCliente, campoCliente, "CLIENTES", "Cliente");
        
        campoTotal.setEnabled(false);
        // The total starts at zero and is changed only by sumarTotal and cancel.
        setDefault(campoTotal, Amounts.ZERO);
    }

    private CobrosTable crearTabla(boolean cliente) {
        // The client table uses indSec 1 and orders by CLIENTE first, matching the CLIENTE,FECHA
        // keys built in cargarTickets. The anonymous table uses 0 and keys on FECHA.
        int k = cliente ? 1 : 0;
        String grp = cliente ? "CLIENTE," : "";
        CobrosTable tabla = new TicketsTable(this, 9, getConnection(), "TICKETS", "CODIGO",k,true);
        tabla.addColumn("FECHA","Fecha", grp+"FECHA,ALMACEN,CAJA,TIPO,NUMERO");
        tabla.addColumn("HORA"," Hora ");
        tabla.addColumn("ALMACEN"," Alm ",3);
        tabla.addColumn("CAJA"," Caj ",2);
        tabla.addColumn("NUMERO","Nº",6);
        tabla.addColumn("CLIENTE","", this.ventana.sesion.getLevelLimit());
        tabla.addJoin("'C',CLIENTE","TIPO,CODIGO","CONTACTOS C");
        tabla.addColumn("C.NOMBREF","Cliente",30);
        tabla.addDecimalColumn("TOTAL","Total",8,2);
        tabla.setFilter("TIPO='T' AND CANJEADO=NULL"); // Tickets pendientes.
        tabla.build();
        return tabla;
    }

    /** Acumula/Resta el total del ticket al campo total tras seleccionarlo/deseleccionarlo. */
    boolean sumarTotal(DataRow reg, boolean selected) {
        // Running total: selecting tickets of 10.00 and 5.50 gives 15.50, and deselecting the
        // first leaves 5.50.
        BigDecimal total = campoTotal.getDecimal();
        BigDecimal tt = reg.getDecimal("TOTAL");
        if (selected)
            campoTotal.setObject( total.add(tt) );
        else
            campoTotal.setObject( total.subtract(tt) );
        return true; // Acepta el cambio en la selección.
    }

    /** Crea la vista del panel con el filtro arriba y las dos tablas de tickets, anónimos y de cliente. */
    private void construirVista() {
        FormPanel filtro = new FormPanel();
        filtro.setBorder(new PanelBorder());
        filtro.addRow("Cliente:", selectorCliente, campoCliente);
        filtro.addRow("Fecha inicio:", fechaIni);
        filtro.addRow("Fecha fin:", fechaFin, new JLabel(Icons.INFO));
        setSubmitFields(new JComponent[]{fechaFin});
        filtro.addRow("Total:", campoTotal);

        tarjetas.add(tablaAnonima, "anonima");
        tarjetas.add(tablaCliente, "cliente");

        getContentPane().add(filtro, "North");
        getContentPane().add(tarjetas, "Center");
    }

    /** Comprueba si el lookup Cliente está habilitado. */
    private boolean clienteHabilitado() {
        // The enabled state of the client lookup marks the phase. Enabled means the filter is
        // still being edited.
        return selectorCliente.isEnabled();
    }

    /** Activa o desactiva los controles del filtro. */
    private void habilitarFiltros(boolean b) {
        final JComponent[] cs = { selectorCliente, fechaIni, fechaFin, };
        for (JComponent c : cs) {
            c.setEnabled(b);
        }
    }

    /** Vuelve al filtro: lo habilita, pone el total a cero y vacía las tablas de tickets. */
    @Override
    public boolean canClose() {
        if (clienteHabilitado())
            return true;
        else {
            habilitarFiltros(true);
            // The total is reset together with the tables so it matches the now empty selection.
            campoTotal.setObject( Amounts.ZERO );
            UiUtil.requestFocus(selectorCliente);

            // Para evitar problemas con las selecciones anteriores de tickets, se descarga su contenido
            // y se deshabilitan las tablas.
            tablaAnonima.clear();
            tablaAnonima.setEnabled(false);
            tablaCliente.clear();
            tablaCliente.setEnabled(false);
            return false;
        }
    }

    /** Se pueden dar dos supuestos:
     *  1) En una primera pasada se inhabilitan los valores del filtro y se cargan los tickets.
     *  2) En la segunda pasada se aceptan los tickets seleccionados y se abre el diálogo de facturación,
     *     que se crea una sola vez.
     */
    @Override
    public void accept() throws SQLException {
        if (clienteHabilitado()) {
            habilitarFiltros(false);
            cargarTickets();
        } else {
            // Only the shown table is checked for a selection.
            if ( ! tablaActiva.hasSelection())
                throw new SQLException("No se ha seleccionado ningún ticket.");
            // Created on first use and kept on the window, so later passes reopen the same dialog.
            if (ventana.dialogoTicket==null)
                ventana.dialogoTicket = new FacturacionTicketsDialog(ventana, getContext());
            ventana.dialogoTicket.open();
        }
    }

    /** Actualiza la tabla anónima o con cliente en función del estado del filtro cliente. */
    private void cargarTickets() {
        // A null client code shows the anonymous card and table. Any code shows the client card.
        final Integer cod = selectorCliente.getInteger();
        final XDate fIni = fechaIni.getDate();
        final XDate fFin = fechaFin.getDate();

        ((CardLayout)tarjetas.getLayout()).show(tarjetas, cod==null ? "anonima" : "cliente");

        // Tickets anónimos
        if (cod==null) {
            // Filtro según FECHA.
            if (fIni==null)
                tablaAnonima.setStartKey((DataRow)null);
            else {
                // A null date leaves that end of the range open.
                DataRow ft = new DataRow("FECHA");
                ft.set("FECHA", fIni);
                tablaAnonima.setStartKey(ft);
            }
            if (fFin==null)
                tablaAnonima.setEndKey((DataRow)null);
            else {
                DataRow ft = new DataRow("FECHA");
                ft.set("FECHA", fFin);
                tablaAnonima.setEndKey(ft);
            }
            tablaAnonima.setEnabled(true);
            tablaAnonima.resetKey();
            tablaAnonima.reload();
            tablaActiva = tablaAnonima;
        }
        // Tickets del cliente.
        else {
            DataRow ft = new DataRow("CLIENTE", "FECHA");
            ft.set("CLIENTE", cod);
            if (fIni==null)
                tablaCliente.setStartKey((DataRow)null);
            else {
                // Start and end keys copy CLIENTE from ft, so the date range stays within this
                // client.
                DataRow ft2 = new DataRow(ft);
                ft2.set("FECHA", fIni);
                tablaCliente.setStartKey(ft2);
            }
            if (fFin==null)
                tablaCliente.setEndKey((DataRow)null);
            else {
                DataRow ft2 = new DataRow(ft);
                ft2.set("FECHA", fFin);
                tablaCliente.setEndKey(ft2);
            }
            tablaCliente.setEnabled(true);
            // The key prefix limits rows to this client even when both dates are null.
            tablaCliente.setKeyPrefix(ft);
            tablaCliente.reload();
            tablaActiva = tablaCliente;
        }
    }

}
