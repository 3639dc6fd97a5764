/*
 * Runs REMESAS_ACT_RIESGOS with the date and bank from RiskBankForm and shows each returned date
 * as progress.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Actualiza los riesgos en las entidades bancarias.
 */
class RiskRefreshTask extends TaskBase {

    final RiskBankForm owner;

    RiskRefreshTask(RiskBankForm form) {
        super(form.owner);
        this.owner = form;
    }

    @Override
    public void execute() throws SQLException {
        try (PreparedStatement statement = getConnection().prepareStatement("CALL REMESAS_ACT_RIESGOS (?,?)")) {
            int i = 1;

            statement.setObject(i++, owner.date.getObject());
            statement.setObject(i++, owner.bankCode.getObject());

            // isRunning is checked before each next(), so a stop request ends reading at the next
            // row; the result set is closed together with the statement.
            for (ResultSet results = statement.executeQuery(); isRunning() && results.next(); ) {
                XDate date = (XDate) results.getDate(1);
                showProgress("Realizado hasta:   " + date.getDMY());
            }
        }
    }

}
