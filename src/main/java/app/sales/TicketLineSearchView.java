package app.sales;

import lib.util.XDate;

/**
 * The view of the TicketLineSearchDialog: the article and the dates searched, and the ticket lines
 * (TICKETSLIN) of that article sold between those dates, with the ticket that holds each one.
 */
class TicketLineSearchView extends BaseDialog {

    final TextField article = new TextField(15, true);
    final TextField articleName = new TextField(40);
    final DateField from = new DateField();
    final DateField to = new DateField();
    final CobrosTable lines;

    TicketLineSearchView(TicketLineSearchDialog owner) {
	super(owner);
	addLookup(article, articleName, "ARTICULOS", "Artículo");
	setRequired(article, "Artículo");
	articleName.setEnabled(false);
	lines = new CobrosTable(12, getConnection(), "TICKETSLIN", "TICKET,LINEA", 0, false);
	lines.addJoin("TICKET", "CODIGO", "TICKETS T");
	lines.addColumn("T.FECHA", "Fecha", "T.FECHA,TICKET,LINEA");
	lines.addColumn("T.ALMACEN", " Alm ", 3);
	lines.addColumn("T.CAJA", " Caj ", 2);
	lines.addColumn("T.NUMERO", "Nº", 6);
	lines.addColumn("NOMBRE", "Descripción", 30);
	lines.addDecimalColumn("UNIDADES", "Unidades", 7, 2);
	lines.addDecimalColumn("PRECIOFIN", "Neto", 7, 2);
	lines.build();
	FormPanel p = new FormPanel();
	p.setBorder(new PanelBorder());
	p.addRow("Artículo:", article, articleName);
	p.addRow("Desde:", from);
	p.addRow("Hasta:", to);
	getContentPane().add(p, "North");
	getContentPane().add(lines, "Center");
    }

    /** Lists the lines of the article between the dates given (an empty date leaves that end open). */
    @Override
    public void accept() {
	DataRow filter = new DataRow("ARTICULO");
	filter.set("ARTICULO", article.getObject());
	lines.setFilter(filter);
	lines.setStartKey(dateKey(from.getDate()));
	lines.setEndKey(dateKey(to.getDate()));
	lines.reload();
    }

    private static DataRow dateKey(XDate date) {
	if (date == null) return null;
	DataRow key = new DataRow("T.FECHA");
	key.set("T.FECHA", date);
	return key;
    }
}
