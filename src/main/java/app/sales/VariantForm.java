package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Function;

import lib.util.ObjectUtil;
import lib.util.Ref;
import lombok.SneakyThrows;

/**
 * Base dialog for size/color grids of a SizeColorSelector. The table is limited by setMaxLines(9),
 * and the session comes from the parent's sessionRef.
 */
class VariantForm extends DataDialog
{
    //----------------
    // INSTANCE FIELDS:
    //----------------
    
    protected DataTable2 table;
    final SizeColorSelector parent;
    
    //----------------
    // CONSTRUCTOR:
    //----------------
    
    protected VariantForm (SizeColorSelector parent, String title)
    {
        super((AppContext2) parent.sessionRef.get(), title);
        this.parent = parent;
        table = new DataTable2((AppContext2) this.parent.sessionRef.get());
        table.setMaxLines(9);
        getContentPane().add(table);
    }
    
    //----------------
    // PUBLIC METHODS:
    //----------------
    
    @Override
    public void refresh ()
    {
        table.clearRows();
        table.loadRows();
    }
    
    /**
     * The table is reloaded first, so the base reload works on fresh rows.
     */
    public @Override void reset ()
    {
        // First, reset the internal table...
        refresh();
        // ...then call the real thing:
        super.reset();
    }
    
    /** The lines typed pass their checks before the grid is accepted: a line refused stays to be corrected. */
    @Override
    public boolean isAcceptable ()
    {
        return table.checkLines();
    }

    final int count ()
    {
        return table.getRowCount();
    }

    /** Whether the grid shown was accepted, so that its lines of sizes or colors stand. */
    final boolean hasValues ()
    {
        return isAccepted();
    }
    
    DataRow combinationAt (int y)
    {
        return table.getRow(y);
    }
    
    /**
     * Adds prefix completion to a field, using the words of the current series.
     */
    protected void bindAutocomplete (DataRow row, String fieldName,
        Map colorsBySeries)
    {
        TextField colorField = (TextField) row.getField(fieldName);
        // The word list is picked by the series value at the moment the row is initialized. A
        // later series change does not update it. PrefixCompletion needs this list sorted.
        ArrayList colors = (ArrayList) colorsBySeries.get
            ((Integer) parent.seriesField.getObject());
        colorField.addKeyListener(new PrefixCompletion(this, colorField, colors));
    }

    
    protected void bindDefaultValue (DataRow row, String fieldName)
    {
        DecimalField unitsField = (DecimalField) row.getField(fieldName);
        unitsField.setRequired(false);
        // An empty field gets Amounts.QUANTITY only when the row changed. This validator never
        // rejects.
        unitsField.setValidator((Function<Boolean,Boolean>)(rowChanged)
            -> { if (rowChanged && unitsField.getObject() == null)
                    unitsField.setObject(Amounts.QUANTITY);
                 return true;
               });
    }
    
    /**
     * Creates a validator for the size/color fields.
     */
    protected Function createValidator (
      TextField sizeField, TextField colorField
      , DecimalField priceField)
    {
        // Each validator keeps its own last size and color. The price is fetched again only when
        // one of them changes or the price is empty.
        Ref sizeValue = new Ref(), colorValue = new Ref();
        return (Function<Boolean,Boolean>) (rowChanged) -> 
            !rowChanged || checkCombination (sizeField, colorField, priceField
                ,sizeValue, colorValue);
    }

    
    /**
     * Checks the combination of <SIZE/COLOR> selected.
     */
    protected boolean checkCombination (
      TextField sizeField, TextField colorField, DecimalField priceField
      , Ref sizeValue, Ref colorValue) {
        try {
            // A grid with neither field has nothing to price.
            if (sizeField == null && colorField == null)
                return true;
            ((AppContext2) this.parent.sessionRef.get()).execute(()
            -> { // If values have changed, recalculate price:
                String oldSize = (sizeField  == null ? null : sizeField.getString());
                String oldColor = (colorField == null ? null : colorField.getString());
                if (!ObjectUtil.equal(sizeValue.get(), oldSize)
                    || !ObjectUtil.equal(colorValue.get(), oldColor)
                    || priceField == null 
                    || priceField.getDecimal() == null)  {
                    fetchPrice(sizeField, colorField, priceField);
                    sizeValue.set(oldSize);
                    colorValue.set(oldColor);
                }
            });
            return true;
        } catch (AssertionError | Exception ex) {
            // Reset preceding values to force recalculation the next time:
            sizeValue.set(null);
            colorValue.set(null);
            handleError(ex);
        }
        return false;
    }
    
    /**
     * Fetches a variant price from DB
     */
    @SneakyThrows
    private void fetchPrice (TextField sizeField, TextField colorField
            ,DecimalField priceField) {
        // Without extraFieldB the discount flag is always false.
        Boolean isDiscount
          =  parent.extraFieldB == null
             ? false
             : (Boolean) parent.extraFieldB.getObject();
        try ( PreparedStatement ps =
                getConnection().prepareStatement(
                    "CALL TALLACOL_PRECIO (?,?,?,?,?,?)"); ) {
            int i = 1;
            // The order matches the six placeholders of TALLACOL_PRECIO. A missing size or color
            // is sent as null.
            ps.setObject(i++, parent.editable);
            ps.setObject(i++, parent.itemField.getObject());
            ps.setObject(i++, parent.seriesField.getObject());
            ps.setObject(i++, isDiscount);
            ps.setObject(i++, sizeField == null ? null : sizeField.getObject());
            ps.setObject(i++, colorField == null ? null : colorField.getObject());
            ResultSet rs = ps.executeQuery();
            // The price is written only when extraFieldA exists. If the procedure returns no row,
            // extraFieldA's value is used as the price.
            if (parent.extraFieldA != null) {
                if (rs.next())
                    priceField.setObject(rs.getObject(1));
                else
                    priceField.setObject(parent.extraFieldA.getObject());
            }
        }
    }
}
