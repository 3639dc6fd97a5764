/*
 * Grid dialog for entering size-and-color lines of an article variant: each row holds a size, a
 * color, units and, when the selector has extraFieldA, a price. Its row initializer attaches
 * prefix completion for both codes, a lookup in ARTTALLAS for the size and one in ARTCOLORES for
 * the color, units and price defaults, and the row check. The color field's validator is given
 * both the size and the color field, so a change to either one fetches the price again. The row
 * check requires a size and then verifies, in one query, that the size exists in the series and
 * that any color typed exists too.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Consumer;
import java.util.function.Function;

import lib.util.ValueSource;
import lombok.Lombok;

// Detail-form used to capture COLOR & SIZE:
class SizeColorForm extends VariantForm
{
    /**
     * Same selector as the inherited parent, kept under this name for the lambdas below.
     */
    final SizeColorSelector parent3;
    
    //----------------
    // CONSTRUCTOR:
    //----------------

    SizeColorForm (SizeColorSelector parent)
    {
        super(parent, "Tallas y colores");
        this.parent3 = parent;

        table.addTextColumn("TALLA",  "Talla", 15);
        table.addTextColumn("COLOR",  "Color", 15);
        ArticleCodeField.addUnitsColumn(table, "UNIDADES", " Unidades ", 6
            ,parent.context);        if (parent.extraFieldA != null)
            table.addDecimalColumn("PRECIO", "Precio", 6);
        
        // Use value from "SERIE" field to filter the codes' completion:
        table.setRowInitializer((Consumer<DataRow>) (row) -> {
            // Sizes and colors each complete from their own per-series lists, looked up with the
            // series value read when the row is set up.
            bindAutocomplete(row, "TALLA", parent3.sizesByKey);
            bindAutocomplete(row, "COLOR", parent3.colorsByKey);
            setupSizeLookup(row);
            setupSizeColorLookup(row);
            bindDefaultValue(row, "UNIDADES");
            if (parent.extraFieldA != null) {
                bindDefaultValue(row, "PRECIO");
            }
            addSizeColorValidation(row);
        });
    }
    
    //----------------
    // INTERNAL METHODS:
    //----------------

    private void setupSizeLookup (DataRow row)
    {
        TextField sizeField = (TextField) row.getField("TALLA");
        sizeField.setHandlesEnter(true);
        // Lookup size table:
        DataRow m1 = new DataRow();
        m1.bind("SERTIP",    parent3.seriesField);
        m1.bind("CODIGO",    sizeField);
        // Sizes resolve only within the current series, since the lookup is keyed by series plus
        // code.
        table.addLookup("SERTIP,CODIGO", m1, "ARTTALLAS", true);
    }

    private void setupSizeColorLookup (DataRow row)
    {
        TextField sizeField = (TextField) row.getField("TALLA");
        TextField colorField = (TextField) row.getField("COLOR");
        DecimalField priceField = parent3.extraFieldA == null
            ? null
            : (DecimalField) row.getField("PRECIO");
        // Lookup colors table:
        DataRow m2 = new DataRow();
        m2.bind("SERTIP",    parent3.seriesField);
        m2.bind("CODIGO",    colorField);
        table.addLookup("SERTIP,CODIGO", m2, "ARTCOLORES", true);
        colorField.setHandlesEnter(true);
        // The size field passed here has no validator of its own; the remembered size and color
        // inside this validator are what trigger a new price fetch.
        colorField.setValidator (createValidator(sizeField, colorField, priceField));
    }

    private void addSizeColorValidation (DataRow row)
    {
        ValueSource sizeField = row.getField("TALLA");
        ValueSource colorField = row.getField("COLOR");
        ValueSource unitsField = row.getField("UNIDADES");
        // Make the unitsField/priceField also validate the size or color (if any):
        ValueSource validator = parent3.extraFieldA == null
            ? unitsField
            : row.getField("PRECIO");
        // The check sits on the trailing field, price if the column exists and units otherwise;
        // both are handled as decimal fields.
        DecimalField unitsOrPriceField = (DecimalField) validator;
        unitsOrPriceField.setValidator((Function<Boolean,Boolean>) (rowChanged)  -> { if (!rowChanged)
            return true;
          // Check the Quantity:
          BigDecimal val = (BigDecimal) unitsField.getObject();
          if (val.signum() <= 0) {
            showWarning("Las unidades deben ser mayores o iguales que cero.");
            return false;
          } // Check that size is not undefined:
            // Only the size is required; an empty color passes on to the database check.
            if (sizeField.getObject() == null) {
                showWarning("Es necesario introducir la talla.");
                return false;
            }
            // Verify that the size exists:
            try {
                ((AppContext2) parent3.sessionRef.get()).execute(()
                    -> {
                        // The *= operators are an old-style outer join, so the size row is
                        // returned even when no color in the same series matches, and C.CODIGO is
                        // then null.
                        try (PreparedStatement ps =
                                getConnection().prepareStatement(
                                "SELECT CODIGO,C.CODIGO FROM ARTTALLAS,ARTCOLORES C "
                                +"WHERE SERTIP=? AND CODIGO=? AND SERTIP*=C.SERTIP AND ?*=C.CODIGO"); ){
                            // Parameters must follow the order of the ? marks: series, size, then
                            // color.
                            int i = 1;
                            ps.setObject(i++, parent3.seriesField.getObject());
                            ps.setObject(i++, sizeField.getObject());
                            ps.setObject(i++, colorField.getObject());
                            // Size & color exist->OK:
                            ResultSet rs = ps.executeQuery();
                            // Example: size M exists and color ZZ does not, so a row comes back
                            // with C.CODIGO null and the color error is thrown; with no color
                            // typed the same row is accepted.
                            if (rs.next()) {
                                // Even if the size and the series do exist, color could not:
                                if (colorField.getObject() != null 
                                    && rs.getObject("C.CODIGO") == null) {
                                    throw new SQLException(
                                        "No existe el color: " + colorField.getObject());
                                }
                                return;
                            }
                            // No row at all means the size is missing in this series, whatever
                            // color was given.
                            throw new SQLException(
                                "No existe la talla: " + sizeField.getObject());
                        } catch ( SQLException ex ) {
                            throw Lombok.sneakyThrow(ex);
                        }
                    }); return true;
            } catch ( AssertionError | Exception ex ) {
                handleError(ex);
                return false;
            }
        });
    }
}
