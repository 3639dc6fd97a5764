/*
 * Configures the ticket e-mail dialog with two address fields. It builds its template for each
 * request: buildPanel loads the ticket's data from the map through TicketPrintForm.loadTicketData
 * and wraps it, with the session parameters, in a TicketPrintLayout. createMap supplies the ticket
 * code, format, valorar flag and a zero copy count from the panel's row.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import lib.util.XMap;

public class TicketMailForm extends FormDialog {
    private ManagementParams session;
    private TicketMailPanel panel;

    public TicketMailForm(AppContext2 parent, ManagementParams params) {
        super(parent, "TPV - Tickets - Envío de e-mail");
        this.session = params;
        addField("Cliente");
        addField("Facturación");
    }

    @Override
    protected ReportTemplate buildPanel(XMap map) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        DataRow data = TicketPrintForm.loadTicketData(getContext(), map);
        return new TicketPrintLayout(this.session, map, data);
    }

    @Override
    protected EmailForm createForm() {
        panel = new TicketMailPanel(this);
        return panel;
    }

    @Override
    protected XMap createMap() {
        XMap map = new XMap();
        DataRow data = panel.getDataRow();
        map.put("CODIGO", data.getValue("CODIGO"));
        map.put("FORMATO", data.getValue("FORMATO"));
        map.put("VALORAR", data.getValue("VALORAR"));
        map.put("NUMCOPIAS", 0);
        return map;
    }
}
