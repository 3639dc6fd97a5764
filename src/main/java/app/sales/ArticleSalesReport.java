/*
 * Sets up a sales-by-article report that runs the INF_VENTAS_ARTICULOS procedure. It adds
 * include/exclude filters for delivery-note series, departments, invoice series and client types,
 * plus a checkbox that values articles by tariff 1. The report base class calls back into it at
 * fixed points: addParameters fills the procedure arguments, addTabs and createOptionsPanel build
 * the UI, refreshFilters reloads filter lists, and describeFilters produces the printed filter
 * summary. The filter choices and the tariff flag are saved under the option set "INFVENART".
 */
package app.sales;

import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.XArray;

/** Informe de ventas por artículo
*/

@SuppressWarnings("serial")
public class ArticleSalesReport extends StoredProcedureReport {

    /**
     * Saved as PVENTA1 and sent as the last procedure argument. It can only be switched on while
     * the inherited optionCheck is selected.
     */
    private CheckBox tarifaCheck = new CheckBox("Según tarifa 1");
    private TypeFilter seriesAlbaranes;
    private TypeFilter departments;
    private TypeFilter seriesInvoices;
    private TypeFilter clientTypes;

    /**
     * The three titled filters all use the same 2 and 15 arguments and the "Incluir"/"Excluir"
     * mode labels. The client-type filter uses the default constructor.
     */
    public ArticleSalesReport(AppContext2 n, ManagementParams aw) {
        super(n, aw, "ventas", "INF_VENTAS_ARTICULOS");
        seriesAlbaranes = new TypeFilter(n,
          "Series de albaranes\n", 2, 15, "Incluir", "Excluir");
        seriesAlbaranes.setTable("VENSERIES");
        departments = new TypeFilter(n,
          "Departamentos\n", 2, 15, "Incluir", "Excluir");
        departments.setTable("DEPARTAMENTOS");
        seriesInvoices = new TypeFilter(n,
          "Series de facturas\n", 2, 15, "Incluir", "Excluir");
        seriesInvoices.setTable("IVASREP");
        clientTypes = new TypeFilter(n);
        clientTypes.setTable("TIPOSCLI");

        // Deselecting optionCheck also clears the tariff box, so a disabled box can never send
        // true to the procedure or print the tariff line.
        optionCheck.addChangeListener(event -> {
            boolean selected = optionCheck.isSelected();
            tarifaCheck.setEnabled(selected);
            if (! selected)
                tarifaCheck.setSelected(false);
        });

        // For each filter, the include/exclude mode is stored under its "_BIT" key and the chosen
        // list under the plain key, so both are restored together.
        StoredOptions options = new StoredOptions(this, "INFVENART");
        options.register("ALBSERIES_BIT", seriesAlbaranes.getModeControl());
        options.register("ALBSERIES", seriesAlbaranes.getListControl());
        options.register("DEPARTAMENTOS_BIT", departments.getModeControl());
        options.register("DEPARTAMENTOS", departments.getListControl());
        options.register("FACSERIES_BIT", seriesInvoices.getModeControl());
        options.register("FACSERIES", seriesInvoices.getListControl());
        options.register("CLITIPOS_BIT", clientTypes.getModeControl());
        options.register("CLITIPOS", clientTypes.getListControl());
        options.register("PVENTA1", tarifaCheck);
    }

    @Override
    protected void addParameters(XArray array, DataRow row) {
        // Arguments are positional and are added after whatever the base class already put in the
        // array. Each filter adds its mode and then its selection, so reordering these calls
        // shifts every later argument.
        array.add(seriesAlbaranes.getMode());
        array.add(seriesAlbaranes.getSelection());
        array.add(departments.getMode());
        array.add(departments.getSelection());
        array.add(seriesInvoices.getMode());
        array.add(seriesInvoices.getSelection());
        array.add(clientTypes.getMode());
        array.add(clientTypes.getSelection());
        array.add(this.tarifaCheck.isSelected());
    }

    @Override
    protected void addTabs(TabbedPane tabs) {
        BoxPanel panel = new BoxPanel(false);
        panel.add(seriesAlbaranes, 1);
        panel.add(this.departments, 1);
        panel.add(seriesInvoices, 1);
        tabs.addTab("Series y departamentos", panel);
        tabs.addTab("Clasificación clientes", clientTypes);
    }

    @Override
    protected void refreshFilters() {
        // The base filters are refreshed first, then each of the four lists is reloaded from its
        // table.
        super.refreshFilters();
        seriesAlbaranes.refresh();
        departments.refresh();
        seriesInvoices.refresh();
        clientTypes.refresh();
    }

    @Override
    protected void describeFilters(FilterList filters, DataRow row) {
        filters.addFilter(seriesAlbaranes, "series de albarán");
        filters.addFilter(departments, "departamentos");
        filters.addFilter(seriesInvoices, "series de facturación");
        filters.addFilter(clientTypes, "clientes");
        // The tariff line appears in the filter summary only when the box is ticked. When
        // unticked, it adds nothing.
        if (this.tarifaCheck.isSelected())
            filters.addText("Valoración de artículos", "según la tarifa 1");
    }

    @Override
    protected JComponent createOptionsPanel() {
        // The zero gaps and the one-space label keep the two checkboxes left-aligned on a single
        // row.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.add(optionCheck);
        panel.add(new JLabel(" "));
        panel.add(tarifaCheck);
        return panel;
    }
}
