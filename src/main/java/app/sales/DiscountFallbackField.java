/*
 * Supplies the default first discount on each getObject call: the article's own DESCUENTO1, else
 * its family's DESCUENTO1, else zero.
 */
package app.sales;

import lib.util.ValueHolder;

class DiscountFallbackField extends ValueHolder {
    final DiscountsPanel owner;
        
    DiscountFallbackField(DiscountsPanel discounts) {
        this.owner = discounts;
    }
    
    @Override
    public Object getObject() {
        Object value = this.owner.owner.specialRates.discount1.getObject();
        if (value == null)
            value = this.owner.owner.specialRates.discountFamily.getObject();
        return value == null ? Amounts.ZERO : value; 
    }

    
}
