/*
 * Streams the imputation sums report as rows. The constructor runs the owner's query and writes a
 * seven-column header, and each nextRow call then writes one account line. Rows whose DEBE is null
 * act as group rows: their code and name are remembered and repeated at the start of the account
 * lines that follow.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;

import lib.io.OutputChannel;
import lib.util.XArray;

class AccountTotalsRowSource extends RowReader {

	/**
	 * Row data source for imputation sums report.
	 */

	    private String currentCode;
	    private String currentName;
	    final ImputationSumsDataSource owner;
	    
	    AccountTotalsRowSource (ImputationSumsDataSource reportService, OutputChannel writer)
                    throws IOException {
	        super (writer);
	        owner = reportService;
	        SQLQuery query = owner.getQuery();
	        query.run();
	        addCell("Código");
	        addCell("Nombre");
	        addCell("Cuenta");
	        addCell("Título");
	        addCell("Debe");
	        addCell("Haber");
	        addCell("Saldo");
	        endRow();
	    }
	    
	    /** Writes the next row, returns false when finished. */
	    @Override
	    public boolean nextRow() throws IOException {
	        SQLQuery query = owner.getQuery();
	        if (!query.hasNext()) return false;
	        String code = query.getString("CODIGO");
	        String name = query.getString("NOMBRE");
	        BigDecimal debe = query.getBigDecimal("DEBE");
	        // A null DEBE marks a group row. Its code and name are kept, and the reader moves to
	        // the next row, which is written in this same call.
	        if (debe == null) {
	            currentCode = code;
	            currentName = name;
	            query.next();
	            code = query.getString("CODIGO");
	            name = query.getString("NOMBRE");
	            debe = query.getBigDecimal("DEBE");
	        }
	        BigDecimal haber = query.getBigDecimal("HABER");
	        addCell(currentCode);
	        addCell(currentName);
	        addCell(code);
	        addCell(name);
	        addCell(debe);
	        addCell(haber);
	        // The balance of each line is debit minus credit, e.g. 120.00 − 45.00 = 75.00.
	        addCell(debe.subtract(haber));
	        endRow();
	        query.next();
	        return true;
	    }
	}
