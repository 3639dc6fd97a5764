/*
 * Runs one transfer-note print and holds the per-page state that TransferNoteRowBuilder reads: two
 * page styles, bit sets of marked and hidden indexes, and the index where copies begin. The
 * printable content comes from TransferReport, and the default page comes from the row builder.
 */
package app.sales;

import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.BitSet;

class TransferNotePage2 extends JobRunner {

	final TransferNoteReport owner;
	DataRow columnParams = new DataRow("ARTICULO", "ARTSERIE", "CADUCIDAD", "NOMBRE", "GRUPO", "CAJAS", "UNIDADES", "MEDIDA");
	TransferPage primaryStyle, secondaryStyle;
	/**
	 * With Integer.MAX_VALUE, any lower index counts as before the split, so pages get the
	 * original color unless this is lowered.
	 */
	int splitColumn = Integer.MAX_VALUE;
	/**
	 * Both sets start empty, so by default no index is hidden and every index uses secondaryStyle.
	 */
	BitSet markedRows = new BitSet(), hiddenRows = new BitSet();

	TransferNotePage2(TransferNoteReport owner, DataRow params)
			throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		super(owner, params);
		this.owner = owner;
	}

	@Override
	public ReportSection2 createPrintable(Rectangle target, Connection conn, DataRow config) throws SQLException {
		return new TransferReport(this, target, conn, config);
	}

	@Override
    public ReportSection2 createDefaultPage(Rectangle target, Connection conn, DataRow config) {
		return new TransferNoteRowBuilder(this, target);
	}

}
