/*
 * Family listing report that adds five header columns, DESCUENTO1 through DESCUENTO5, one per
 * tariff discount percentage.
 */
package app.sales;

import java.util.Map;

public class FamilyListing extends LabelReport {

    public FamilyListing(AppContext2 context) {
        super(context, "Listado de familias", "FAMILIAS", -10, 30, 2);
    }

    @Override
    protected void addExtraColumns(Map headers) {
        for (int i = 1; i <= 5; i++) {
            headers.put("DESCUENTO" + i, "% Descuento tarifa " + i);
        }
    }
}
