/*
 * Grid dialog for entering the size lines of an article variant: each row holds a size, units and,
 * when the selector has extraFieldA, a price. Its row initializer attaches prefix completion from
 * the series' size list and a lookup in ARTTALLAS keyed by series and code. It also sets the units
 * and price defaults and installs the row check. The size field's validator fetches the price
 * again when the size changes. The check on the trailing column tests the units, then that a size
 * is present, then that it exists in ARTTALLAS.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.function.Consumer;
import java.util.function.Function;

import lib.util.ValueSource;
import lombok.Lombok;

class SizeForm extends VariantForm
    {
    /**
     * Same selector as the inherited parent, kept under this name for the lambdas below.
     */
    final SizeColorSelector parent4;
    
    //----------------
    // CONSTRUCTOR:
    //----------------

    SizeForm (SizeColorSelector parent)
    {
        super(parent, "Tallas");
        this.parent4 = parent;

        table.addTextColumn("TALLA",  "Talla", 15);
        ArticleCodeField.addUnitsColumn(table, "UNIDADES", " Unidades ", 6
            ,parent.context);
        // The PRECIO column exists only when extraFieldA is set, and each later use of PRECIO
        // repeats this test.
        if (parent.extraFieldA != null)
            table.addDecimalColumn ("PRECIO", "Precio", 6);
        // Use value from "SERIE" field to filter the codes' completion:
        table.setRowInitializer((Consumer<DataRow>) (row) -> {
            // Completion words come from sizesByKey for the series value read when the row is set
            // up.
            bindAutocomplete(row, "TALLA", parent4.sizesByKey);
            setupSizeLookup(row);
            bindDefaultValue(row, "UNIDADES");
            if (parent.extraFieldA != null) {
                bindDefaultValue(row, "PRECIO");
            }
            addSizeValidation(row);
        });
    }

    //----------------
    // INTERNAL METHODS:
    //----------------
    
    /**
     * Sets up <TALLA> field lookup
     */
    private void setupSizeLookup (DataRow row) {
        TextField sizeField = (TextField) row.getField("TALLA");
        DecimalField priceField = parent4.extraFieldA == null
            ? null
            : (DecimalField) row.getField("PRECIO");
        // Lookup sizes table:
        DataRow m1 = new DataRow();
        m1.bind("SERTIP",    parent4.seriesField);
        m1.bind("CODIGO",    sizeField);
        // A size code resolves only within the current series, because the lookup is keyed by
        // series plus code.
        table.addLookup("SERTIP,CODIGO", m1, "ARTTALLAS", true);
        sizeField.setHandlesEnter(true);
        // Setup a validator (which may lazily fetch the price):
        sizeField.setValidator(createValidator(sizeField, null, priceField));
    }
    
    /**
     * Validates <TALLA> field.
     */
    private void addSizeValidation (DataRow row) {
        ValueSource sizeField = row.getField("TALLA");
        ValueSource unitsField = row.getField("UNIDADES");
        // Make the price field also validate the size or color (if any):
        ValueSource validator4 = parent4.extraFieldA == null
            ? unitsField
            : row.getField("PRECIO");
        // Price when the column exists, otherwise units, so the check always runs on the field
        // that ends the row.
        DecimalField priceField4 = (DecimalField) validator4;
        priceField4.setValidator((Function<Boolean,Boolean>) (rowChanged) -> { if (!rowChanged)
            return true;
          // Check the Quantity:
          BigDecimal unit = (BigDecimal) unitsField.getObject();
          // Zero or negative units are refused; for example -1 stops here, before the size is
          // queried.
          if (unit.signum() <= 0) {
            showWarning("Las unidades deben ser mayores o iguales que cero.");
            return false;
          } // Check if it is undefined:
            // An empty size is rejected before any database access.
            if (sizeField.getObject() == null) {
                showWarning("Es necesario introducir la talla.");
                return false;
            }
            // Check if the size exists:
            try {
                ((AppContext2) parent4.sessionRef.get()).execute(()
                    -> {
                        try (PreparedStatement ps =
                                getConnection().prepareStatement(
                                "SELECT CODIGO FROM ARTTALLAS WHERE SERTIP=? AND CODIGO=?"); ){
                            ps.setObject(1, parent4.seriesField.getObject());
                            ps.setObject(2, sizeField.getObject());
                            // Size exists->OK:
                            if (ps.executeQuery().next())
                                return;
                            // Throwing instead of returning false routes the unknown-size message
                            // through the same handleError path as a database failure.
                            throw new SQLException("No existe la talla: " + sizeField.getObject());
                        } catch ( SQLException ex ) {
                            // sneakyThrow rethrows the checked SQLException unchanged out of a
                            // lambda that cannot declare it.
                            throw Lombok.sneakyThrow(ex);
                        }
                    });
                // Reached only when the query found the size; any error escaping execute is caught
                // below and makes the check fail.
                return true;
            } catch ( AssertionError | Exception ex ) {
                handleError(ex);
                return false;
            }
        });
    }
}
