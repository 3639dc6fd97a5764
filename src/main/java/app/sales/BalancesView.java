/*
 * A filter form over the BALANCES table that shares state with its AccountingWindow: the balance
 * code field, the group selector it creates on the owner, and the owner's detail component.
 * Choosing G1 or G2 reloads that detail for the balance in the filter row. buildLayout places the
 * filter fields above the detail view.
 */
package app.sales;

import java.awt.event.ActionListener;

class BalancesView extends BaseForm {
    private TextField nameFilter = new TextField(40);
    private TextField group1Filter = new TextField(40);
    private TextField group2Filter = new TextField(40);
    final AccountingWindow owner;

    BalancesView(AccountingWindow owner) {
        this.owner = owner;
        super(owner, "BALANCES", "Balances");
        DataRow row = this.getFilterRow();
        // CODIGO is bound to the owner's balance code field, so the same value drives this form's
        // filter and the detail reload below.
        row.bind("CODIGO", owner.balanceCode);
        row.bind("NOMBRE", this.nameFilter);
        row.bind("GRUPO1", this.group1Filter);
        row.bind("GRUPO2", this.group2Filter);
        this.setKeyColumns("CODIGO");
        this.addOrderColumn("CODIGO");
        this.addOrderColumn("NOMBRE");
        this.addSearchColumn(this.nameFilter, "Nombre");
        // Assigned onto the owner, replacing any earlier selector; buildLayout and the reload
        // listener both read owner.groupSelector afterwards.
        owner.groupSelector = new ComboBox(false);
        owner.groupSelector.addOption("G1", "1");
        owner.groupSelector.addOption("G2", "2");
        owner.groupSelector.init();
        owner.groupSelector.onChange((ActionListener) event -> {
            // Reloads only when a balance is chosen, passing the balance code and the selected
            // group as parameters.
            if (!this.getFilterRow().isNull("CODIGO")) {
                DataRow params = new DataRow();
                params.bind("BALANCE", owner.balanceCode);
                params.bind("GRUPO", owner.groupSelector);
                owner.detail.getModel().reload(params, false);
            }
        });
        this.addFilterSelector(owner.groupSelector, true);
    }

    final void buildLayout() {
        FormPanel panel = new FormPanel();
        panel.setBorder(new PanelBorder());
        panel.addRow("Balance:", owner.balanceCode, this.nameFilter);
        panel.addRow("Grupo 1:", this.group1Filter);
        panel.append("  ");
        panel.append("Epígrafes:");
        panel.addRow("2:", this.group2Filter);
        panel.append("  ");
        panel.addRow(owner.groupSelector);
        this.getContentPanel().add(panel, "North");
        // The owner's detail view fills the centre, below the filter panel.
        this.getContentPanel().add(owner.detail.getView(), "Center");
    }
}
