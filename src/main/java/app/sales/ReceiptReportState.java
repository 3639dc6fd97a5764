package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Printing of the receipts (RECIBOS, ReceiptPrintSection) on plain paper: each page holds receiptsPerPage
 * receipts one under the other, each printed copiesPerReceipt times, on the form that the layout
 * draws (document, dates, amount in figures and in words, clauses, account, customer and the
 * addresses of the bank and of the customer). The receipts printed are counted and their codes kept.
 */
public class ReceiptReportState extends ReportJob {

    final AccountingParams company;
    int copiesPerReceipt = 1;
    int printedCount;
    /** The codes of the receipts printed. */
    final List<Object> helper = new ArrayList<>();
    ReceiptLayout layout;

    public ReceiptReportState(AppContext2 owner, AccountingParams company) {
	super(owner, "Impresión de recibos");
	this.company = company;
	new Params();
    }

    @Override
    public ReportSection2 createPrintable(Rectangle area, Connection con, DataRow params) throws SQLException {
	Integer copies = params.getInteger("COPIAS");
	copiesPerReceipt = copies == null || copies < 1 ? 1 : copies;
	printedCount = 0;
	helper.clear();
	layout = new ReceiptLayout(area, 3);
	return new ReceiptPrintSection(this, area, con, params);
    }

    /** The form of a receipt: its boxes, in the coordinates of its slot on the page. */
    static class ReceiptLayout {

	final int receiptsPerPage;
	final boolean blankEvenPages = false;
	private final Rectangle page;
	private static final int GAP = 12;
	final Rectangle documentArea, issueDateArea, dueDateArea, amountArea, amountWordsArea, clausesArea,
		accountArea, customerArea;
	final String amountLabel = "Importe", amountWordsLabel = "Importe en letra",
		negativeAmountWordsLabel = "Importe a devolver en letra", defaultClauses = null;
	final DecimalFormatter amountFormat = new DecimalFormatter(12, 2);
	final DateFormatter dateFormat = new DateFormatter();
	final TextCell bankAddressCell, customerAddressCell;

	ReceiptLayout(Rectangle page, int receiptsPerPage) {
	    this.page = new Rectangle(page);
	    this.receiptsPerPage = receiptsPerPage;
	    int w = page.width, h = (page.height - (receiptsPerPage - 1) * GAP) / receiptsPerPage;
	    int line = h / 7, col = w / 4;
	    documentArea = new Rectangle(0, 0, col, line);
	    issueDateArea = new Rectangle(col, 0, col, line);
	    dueDateArea = new Rectangle(2 * col, 0, col, line);
	    amountArea = new Rectangle(3 * col, 0, w - 3 * col, line);
	    amountWordsArea = new Rectangle(0, line, w, line);
	    clausesArea = new Rectangle(0, 2 * line, w, line);
	    accountArea = new Rectangle(0, 3 * line, 3 * col, line);
	    customerArea = new Rectangle(3 * col, 3 * line, w - 3 * col, line);
	    bankAddressCell = new TextCell(new Rectangle(0, 4 * line + 4, w / 2 - 4, h - 4 * line - 4), FontStyle.body);
	    customerAddressCell = new TextCell(new Rectangle(w / 2 + 4, 4 * line + 4, w - w / 2 - 4, h - 4 * line - 4),
		    FontStyle.body);
	}

	/** The slot of the page for the receipt, with the titled boxes of the form. */
	CellRow row(int slot) {
	    CellRow row = new CellRow(page, 1, receiptsPerPage, 0, GAP, slot);
	    String[] titles = {"Recibo", "Fecha de expedición", "Vencimiento", "Cláusulas", "Cuenta de adeudo", "Cliente"};
	    Rectangle[] boxes = {documentArea, issueDateArea, dueDateArea, clausesArea, accountArea, customerArea};
	    for (int i = 0; i < boxes.length; i++)
		row.add(new TextBlock(boxes[i], titles[i], FontStyle.label, null, null, FontFactory.defaultBorder()));
	    return row;
	}
    }

    /** The receipts to print: by document, by invoice or by customer, and the copies of each. */
    class Params extends ReportFrame {

	Params() {
	    super(ReceiptReportState.this);
	    TextField document = new TextField(20), year = new TextField(4), series = new TextField(2),
		    number = new TextField(6), client = new LookupField(company.getLevelLimit()),
		    clientName = new TextField(40), copies = new TextField(2);
	    DataRow params = getParams();
	    params.bind("DOCUMENTO", document);
	    params.bind("ANYO", year);
	    params.bind("SERIE", series);
	    params.bind("NUMERO", number);
	    params.bind("CLIENTE", client);
	    params.bind("COPIAS", copies);
	    Dictionaries.bind(this, client, clientName, "CLIENTES", "Cliente");
	    FormPanel form = new FormPanel();
	    form.addRow("Documento:", document);
	    form.addRow("Factura:", year, series);
	    form.append(number);
	    form.addRow("Cliente:", client, clientName);
	    form.addRow("Copias de cada recibo:", copies);
	    form.addGap(4);
	    form.addRow("Destino:", createOptions(false));
	    getContentPane().add(form);
	}
    }
}
