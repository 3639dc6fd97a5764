package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import lib.util.XArray;

/**
 * RECOVER_GEST (company, year, file): restores the database of a company's year
 * (main_year_company) from a copy through RECOVER, and records the year in BDDATOS of the main
 * database when it is not there yet. Only an administrator restores.
 */
public class ManagementRecover extends Procedure {
    @Override
    public void execute(XArray args) throws SQLException {
        Object company = args.get(0);
        Object year = args.get(1);
        XArray recover = new XArray();
        recover.add(getDatabaseName() + "_" + year + "_" + company);
        recover.add(args.get(2));
        try (RecoverProcedure restorer = new RecoverProcedure()) {
            restorer.attach(this);
            restorer.execute(recover);
        }
        try (PreparedStatement update = prepare("UPDATE BDDATOS SET ANYO=ANYO WHERE EMPRESA=? AND ANYO=?");
             PreparedStatement insert = prepareInsert("BDDATOS", "EMPRESA", "ANYO")) {
            update.setObject(1, company);
            update.setObject(2, year);
            if (update.executeUpdate() > 0) return;
            insert.setObject(1, company);
            insert.setObject(2, year);
            insert.executeUpdate();
        }
    }
}
