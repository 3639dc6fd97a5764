/*
 * Task that calls the MODELO_200 procedure with the balance type, the company code and two company
 * dates. It takes the TEXTO column of the first result row and writes it to the chosen file after
 * an XML declaration. Declaration and writer share ISO-8859-1, so the declared encoding always
 * matches the bytes written.
 */
package app.sales;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Tarea de exportacion del modelo 200 a XML.
 */
class Model200XmlExport extends TaskBase {

    private Integer balanceType;
    private File outputFile;
    final Model200Window owner;


    Model200XmlExport(Model200Window owner, Integer balanceType, File outputFile) {
        super(owner);
        this.owner = owner;
        this.balanceType = balanceType;
        this.outputFile = outputFile;
    }


    @Override
    public void execute() throws IOException, SQLException {
        try (PreparedStatement stm
                = getConnection().prepareStatement("CALL MODELO_200 (?,?,?,?)")) {
            int parameterIndex = 1;
            stm.setObject(parameterIndex++, balanceType);
            // Parameter order must match the procedure: balance type, company code as an Integer,
            // then the dates at positions 0 and 12 of the company's date list.
            stm.setObject(parameterIndex++, Integer.valueOf(owner.company.getCode()));
            stm.setObject(parameterIndex++, owner.company.getDate(0));
            stm.setObject(parameterIndex++, owner.company.getDate(12));
            final ResultSet rst = stm.executeQuery();
            rst.next(); // debe haber datos
            writeXml(rst);
        }
    }


    private void writeXml(ResultSet rst)
            throws IOException, SQLException {
        final String text = rst.getString("TEXTO");
        final Charset charset = StandardCharsets.ISO_8859_1;
        try (Writer out = new OutputStreamWriter(
                new FileOutputStream(outputFile), charset)) {
            out.write("<?xml version=\"1.0\" ");
            // Charset.toString returns the charset name, so this writes encoding="ISO-8859-1".
            out.write("encoding=\"" + charset + "\"?>");
            // The text is written as it comes from the database, with no escaping, after the
            // declaration.
            out.write(text);
        }
    }
}
