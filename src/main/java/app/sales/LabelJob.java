/*
 * Prints package labels, one for each package of every shipment the owner's query returns. Labels
 * keeps the query on one shipment until that shipment's package count has been printed. hasMore
 * advances the query only at that point, and fillLabel builds the shipment's data row on its first
 * label and reuses it for the rest. The sender block comes from the format row and is mapped once
 * per job.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * The package labels of LabelPrinting on the grid of its format (FORATBULTOS): BULTOS labels for
 * each shipment pending of labels (IMPBUL), with the sender of the format, the destination, the
 * delivery note, the package number and the agency; each shipment printed is kept for marking.
 */
class LabelJob extends LabelPageLayout
{
    final LabelPrinting owner;
    final DataRow format;

    LabelJob(LabelPrinting owner, DataRow params, Dimension size, Insets margins, DataRow format)
        throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
    {
        super(owner, params, size, margins, format);
        this.owner = owner;
        this.format = format;
    }

    @Override
    public ReportSection2 createPrintable(Rectangle box, Connection con, DataRow p)
    {
        return new Labels(box, con);
    }

    /** The labels of the query's shipments, BULTOS (at least one) each. */
    private class Labels extends LabelPageSection
    {
        private final SQLQuery query;
        private final DataRow sender;
        private DataRow shipment;
        private int printed;

        Labels(Rectangle box, Connection con)
        {
            super(LabelJob.this, box);
            query = owner.buildQuery(con, params);
            registerQuery(query);
            // No sender block is printed when the format has no RNOMBREF; otherwise the format is
            // mapped once and shared by all labels.
            sender = format.isNull("RNOMBREF") ? null : owner.mapRecipient(format, format);
        }

        private int packages()
        {
            Object n = query.get("V.BULTOS");
            // Missing, zero or negative counts still give one label: null gives 1, 0 gives 1, 3
            // gives 3.
            return n == null ? 1 : Math.max(1, ((Number) n).intValue());
        }

        @Override
        protected boolean hasMore()
        {
            // Stays on the current shipment until its labels are done: with BULTOS 3, fillLabel
            // runs with printed at 1, 2 and 3, and only the next call resets printed and moves on.
            if (query.hasNext() && printed >= packages()) {
                printed = 0;
                query.next();
            }
            return query.hasNext();
        }

        @Override
        protected void fillLabel(CellRow label)
        {
            // Only the first label of a shipment fills and launches the shipment row; the later
            // labels reuse the field.
            if (printed == 0) {
                shipment = owner.newColumnSet();
                owner.fillRow(shipment, query, new DateFormatter(), new DecimalFormatter(9, 3));
                owner.launch(shipment);
            }
            printed++;
            List<String> lines = new ArrayList<>();
            if (sender != null) {
                lines.add("Remitente: " + text(sender, "NOMBREF"));
                lines.add(text(sender, "DOMICILIO") + " " + text(sender, "POBLACION"));
            }
            // Empty name and address columns are skipped, so the number of lines varies by
            // shipment.
            for (String column : new String[] { "NOMBREF", "NOMBREC", "DOMICILIO", "DOMICILIO2" })
                if (!shipment.isNull(column))
                    lines.add(shipment.getString(column));
            lines.add(text(shipment, "CPOSTAL") + "   " + text(shipment, "POBLACION"));
            lines.add(text(shipment, "PROVINCIA") + "   " + text(shipment, "PAIS"));
            lines.add("Albarán: " + shipment.getValue("ANYO") + "/" + shipment.getValue("SERIE") + "-"
                + shipment.getValue("NUMERO") + "   Fecha: " + text(shipment, "FECHA"));
            lines.add("Bulto " + printed + " de " + packages() + "   Peso: " + text(shipment, "PESO")
                + "   Volumen: " + text(shipment, "VOLUMEN"));
            lines.add("Referencia: " + text(shipment, "REFERENCIA") + "   Agencia: " + text(shipment, "AGENCIA"));
            // Each line is one normal font height tall and 300 wide, and the label grows to hold
            // all of them.
            int h = FontStyle.NORMAL.getHeight(), width = 300;
            label.setSize(width, h * lines.size());
            for (int i = 0; i < lines.size(); i++)
                label.add(new TextBlock(0, i * h, width, h, lines.get(i), i == (sender == null ? 0 : 2) ? FontStyle.BOLD : FontStyle.NORMAL));
        }

        private String text(DataRow row, String column)
        {
            // Null columns print as empty text instead of the word null.
            return row.isNull(column) ? "" : String.valueOf(row.getValue(column));
        }
    }
}
