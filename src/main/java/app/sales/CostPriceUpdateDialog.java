/*
 * Sets one cost price on the owning article-cost dialog's lines by calling the PCOSTE_ACTUALIZAR
 * procedure, then reloads that dialog's table. The article and date range come from the owner's
 * fields. The price comes from this dialog's single field, which defaults to zero.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JLabel;

import lombok.SneakyThrows;

class CostPriceUpdateDialog extends DataDialog {

    @Override
    public void calculate() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
        super.calculate();
        // The reload runs after the superclass calculation returns, so the owner's table shows the
        // new prices.
        owner.table.reload();
    }

    @Override
    @SneakyThrows
    public void onCalculate() {
        try (PreparedStatement statement = getDbConnection().prepareStatement("CALL PCOSTE_ACTUALIZAR (?,?,?,?,?,?)")) {
            int index = 1;
            // Parameters follow the procedure's order: the owner's owner connection and data
            // values, then article, date range and the new price.
            statement.setObject(index++, owner.owner.connection);
            statement.setObject(index++, owner.owner.data);
            statement.setObject(index++, owner.articleField.getObject());
            statement.setObject(index++, owner.dateFromField.getObject());
            statement.setObject(index++, owner.dateToField.getObject());
            statement.setObject(index++, costPriceField.getObject());
            statement.executeUpdate();
        }
    }

    DecimalField costPriceField = new DecimalField(11, 4, false);
    final ArticleCostDialog owner;

    CostPriceUpdateDialog(ArticleCostDialog dialog) {
        super(dialog.owner.getSession(), dialog.owner.context);
        owner = dialog;
        setDefaultValue(costPriceField, Amounts.ZERO);
        FormPanel panel = new FormPanel();
        panel.setBorder(new PanelBorder());
        panel.addRow("Precio de Coste:", costPriceField);
        panel.addCell(new JLabel("Pulse"), 2);
        panel.append(Icons.ACCEPT);
        panel.append("para actualizar todas las líneas.");
        getContentPane().add(panel);
    }

}
