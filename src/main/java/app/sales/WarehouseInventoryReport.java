package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Inventario de almacén: the stock of the articles by family at a date (INF_ALM_INVENTARIO), of
 * one warehouse or of all of them by warehouse, with their series or valued at cost or sale price;
 * its pages are MovementRowSource's.
 */
public class WarehouseInventoryReport extends ReportJob
{
    final ManagementParams context;
    final ParamsPanel paramsPanel;

    public WarehouseInventoryReport(AppContext2 owner, ManagementParams params)
    {
        super(owner, "Inventario de almacén");
        context = params;
        paramsPanel = new ParamsPanel();
    }

    @Override
    public ReportSection2 createPrintable(Rectangle area, Connection con, DataRow params)
    {
        MovementRowSource rows = new MovementRowSource(this, area, con, params);
        rows.buildColumns(params, FontStyle.NORMAL, FontStyle.SMALL);
        return rows;
    }

    /** The rows of INF_ALM_INVENTARIO for the window's values; a chosen warehouse groups by article. */
    SQLQuery runInventoryQuery(Connection con, DataRow params)
    {
        SQLQuery query = new SQLQuery(con, "CALL INF_ALM_INVENTARIO (?,?,?,?,?,?)");
        query.set(1, params.getValue("ALMACEN"));
        query.set(2, params.getValue("FAMILIA"));
        query.set(3, params.getValue("FECHA"));
        query.set(4, params.getBoolean("ARTSERIES"));
        query.set(5, params.getBoolean("AGRUPAR") || params.getValue("ALMACEN") != null);
        query.set(6, params.getValue("VALORAR"));
        query.run();
        return query;
    }

    String valuationLabel(String valuation)
    {
        return "V".equals(valuation) ? "P.venta" : "P.coste";
    }

    /** The window of the report. */
    class ParamsPanel extends ReportFrame
    {
        private final TextField family = new TextField(10);
        private final TextField familyName = new TextField(30);
        private final TextField warehouse = new LookupField(3);
        final TextField warehouseLabel = new TextField(37);
        private final DateField date = new DateField();
        private final CheckBox series = new CheckBox("Números de serie");
        private final CheckBox grouped = new CheckBox("Agrupar por artículo");
        private final ComboBox valuation = new ComboBox(true);

        ParamsPanel()
        {
            super(WarehouseInventoryReport.this);
            DataRow p = getParams();
            p.bind("ALMACEN", warehouse);
            p.bind("FAMILIA", family);
            p.bind("FECHA", date);
            p.bind("ARTSERIES", series);
            p.bind("AGRUPAR", grouped);
            p.bind("VALORAR", valuation);
            addLookup(family, familyName, "FAMILIAS", "Familia");
            addLookup(warehouse, warehouseLabel, "ALMACENES", "Almacén");
            valuation.addOption("Precio de coste", "C");
            valuation.addOption("Precio de venta", "V");
            // The series are listed under each article, so they group the warehouses.
            series.addItemListener(event -> {
                if (series.isSelected())
                    grouped.setSelected(true);
                grouped.setEnabled(!series.isSelected());
            });
            FormPanel f = new FormPanel();
            f.setBorder(new PanelBorder());
            f.addRow("Familia:", family, familyName);
            f.addRow("Almacén:", warehouse, warehouseLabel);
            f.addRow("Fecha:", date);
            f.addRow("", series);
            f.addRow("", grouped);
            f.addRow("Valorar:", valuation);
            f.addGap(4);
            f.addRow("Destino:", getDestinationOptions());
            getContentPane().add(f);
        }
    }
}
