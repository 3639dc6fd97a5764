/*
 * Copies every CLIREFART reference of the source customer (first argument) to the target customer
 * (second). For each source article it first updates the target's row, and inserts a row only when
 * nothing was updated. The target keeps its references for articles the source lacks.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import lib.util.XArray;

/**
 * CLIREFART_COPIAR (source customer, target customer): copies the customer's own references of
 * the articles (CLIREFART) to another customer, replacing the target's reference of the same
 * article.
 */
public class CustomerRefArticleCopy extends Procedure {
    @Override
    public void execute(XArray args) throws SQLException {
        Object source = args.get(0);
        Object target = args.get(1);
        try (PreparedStatement select = prepare("SELECT ARTICULO,REFERENCIA FROM CLIREFART WHERE CLIENTE=?");
             PreparedStatement update = prepare("UPDATE CLIREFART SET REFERENCIA=? WHERE CLIENTE=? AND ARTICULO=?");
             PreparedStatement insert = prepareInsert("CLIREFART", "CLIENTE", "ARTICULO", "REFERENCIA")) {
            select.setObject(1, source);
            ResultSet rs = select.executeQuery();
            while (rs.next()) {
                update.setObject(1, rs.getObject("REFERENCIA"));
                update.setObject(2, target);
                update.setObject(3, rs.getObject("ARTICULO"));
                // An update count of zero means the target has no row for that article yet, so a
                // target row that already exists is never inserted again.
                if (update.executeUpdate() > 0) continue;
                insert.setObject(1, target);
                insert.setObject(2, rs.getObject("ARTICULO"));
                insert.setObject(3, rs.getObject("REFERENCIA"));
                insert.executeUpdate();
            }
        }
    }
}
