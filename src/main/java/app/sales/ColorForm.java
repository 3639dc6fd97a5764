/*
 * Grid dialog for entering the color lines of an article variant: each row holds a color, a number
 * of units and, when the selector has extraFieldA, a price. The constructor builds the columns and
 * installs a row initializer that runs for every new row. That initializer attaches prefix
 * completion from the series' color list, a lookup in ARTCOLORES keyed by series and code, units
 * and price defaults, and the row check. The color field's validator, built by the inherited
 * createValidator, fetches the price again when the color changes. The check on the trailing
 * column tests the units, then that a color is present, then that it exists in ARTCOLORES.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.function.Consumer;
import java.util.function.Function;

import lib.util.ValueSource;
import lombok.Lombok;

class ColorForm extends VariantForm
{
    /**
     * Same selector as the inherited parent, kept under this name so the lambdas below can reach
     * its series field, color lists and session.
     */
    final SizeColorSelector parent2;
    
    //----------------
    // CONSTRUCTOR:
    //----------------

    ColorForm (SizeColorSelector parent)
    {
        super(parent,   "Colores");
        this.parent2 = parent;
            
        table.addTextColumn("COLOR", "Color", 15);
        ArticleCodeField.addUnitsColumn(table, "UNIDADES", " Unidades ", 6
            ,parent.context);
        // The PRECIO column exists only when the selector has extraFieldA, so every later step
        // that touches PRECIO repeats this same test.
        if (parent.extraFieldA != null)
            table.addDecimalColumn ("PRECIO", "Precio", 6);
        // Use value from "SERIE" field to filter the codes' completion at the color field:
        table.setRowInitializer((Consumer<DataRow>) (row) -> {
            // Completion words come from colorsByKey for the series value read when the row is set
            // up.
            bindAutocomplete(row, "COLOR", parent2.colorsByKey);
            setupColorLookup(row);
            bindDefaultValue(row, "UNIDADES");
            if (parent.extraFieldA != null) {
                bindDefaultValue(row, "PRECIO");
            }
            addColorValidation(row);
        });
    }

    //----------------
    // INTERNAL METHODS:
    //----------------
    
    /**
     * Sets up <COLOR> field lookup.
     */
    private void setupColorLookup (DataRow row) {
        TextField colorField = (TextField) row.getField("COLOR");
        DecimalField priceField = parent2.extraFieldA == null
            ? null
            : (DecimalField) row.getField("PRECIO");
        // Lookup colors table:
        DataRow m1 = new DataRow();
        m1.bind("SERTIP",   parent2.seriesField);
        m1.bind("CODIGO",   colorField);
        // The lookup is keyed by series plus code, so a color code resolves only within the
        // current series.
        table.addLookup("SERTIP,CODIGO", m1, "ARTCOLORES", true);
        colorField.setHandlesEnter(true);
        colorField.setValidator(createValidator(null, colorField, priceField));
    }
    
    /**
     * Validates <COLOR> field.
     */
    private void addColorValidation (DataRow row) {
        ValueSource colorField = row.getField("COLOR");
        ValueSource unitsField = row.getField("UNIDADES");
        // Make the price field also validate the size or color (if any):
        ValueSource validator = parent2.extraFieldA == null
            ? unitsField
            : row.getField("PRECIO");
        // Whichever field ends the row, price or units, carries the row check; the cast holds for
        // both because both columns are handled as decimal fields.
        DecimalField priceField = (DecimalField) validator;
        priceField.setValidator((Function<Boolean,Boolean>) (rowChanged) -> { if (!rowChanged)
            return true;
          // Check the Quantity:
          BigDecimal val = (BigDecimal) unitsField.getObject();
          // A value of zero or below is refused; for example 0 or -2 stop here, before the color
          // is looked at.
          if (val.signum() <= 0) {
            showWarning("Las unidades deben ser mayores o iguales que cero.");
            return false;
          } // Check if it is undefined:
            if (colorField.getObject() == null) {
                showWarning("Es necesario introducir el color.");
                return false;
            }
            // Check if the color exists:
            try {
                ((AppContext2) parent2.sessionRef.get()).execute(()
                    -> { 
                        try (PreparedStatement ps =
                                getConnection().prepareStatement(
                                "SELECT CODIGO FROM ARTCOLORES "
                                +"WHERE SERTIP=? AND CODIGO=? "); ) {
                            ps.setObject(1, parent2.seriesField.getObject());
                            ps.setObject(2, colorField.getObject());
                            // Color exists->OK:
                            if (ps.executeQuery().next())
                                return;
                            // Throwing here, instead of returning false, sends the unknown-color
                            // message through the same handleError path as a database failure.
                            throw new SQLException("No existe el color: " + colorField.getObject());
                        } catch ( SQLException ex ) {
                            // sneakyThrow rethrows the checked SQLException unchanged out of a
                            // lambda that cannot declare it.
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
