package app.sales;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lib.util.XArray;

/**
 * Copies into a folder the documents of the records that a document query selects: its procedure
 * (GET_DOCIVA, GET_DOCASIENTOS) gives one row for each document (the record's key, FILE and
 * NOMBRE), and each file is written as the record, as the query names it, followed by the
 * document's name.
 */
class DocumentTransfer extends TaskBase {
    final DocumentQuery source;
    private final XArray records;
    private final File folder;

    DocumentTransfer(DocumentQuery source, XArray records, File folder) {
	super(source);
	this.source = source;
	this.records = records;
	this.folder = folder;
    }

    @Override
    public void execute() throws Exception {
	int copied = 0;
	try (PreparedStatement ps = getConnection().prepareStatement("CALL " + source.label + " (?)")) {
	    ps.setObject(1, records);
	    ResultSet rs = ps.executeQuery();
	    while (isRunning() && rs.next()) {
		String name = source.readRecord(rs) + " " + rs.getString("NOMBRE");
		showProgress(name);
		Files.write(new File(folder, name).toPath(), LinesController.read(getConnection(), rs.getInt("FILE")));
		copied++;
	    }
	}
	addMessage(copied + " documentos copiados en " + folder.getPath() + ".");
    }
}
