package app.sales;

import lib.util.FieldValue;
import lib.util.ValueHolder;

/**
 * Adaptador que sustituye el valor asignado por uno fijo cuando la cabecera lo indica.
 *
 */
@SuppressWarnings("serial")
class OverrideValueAdapter extends FieldValue {
    private Object fallbackValue;
    final SalesDeliveryNotesWindow owner;
    OverrideValueAdapter(SalesDeliveryNotesWindow owner, ValueHolder delegate, Object fallback){
        super(delegate);
        this.owner = owner;
        this.fallbackValue = fallback;
    }
    /**
     * When the header's onAccount is TRUE, any assigned value is replaced by the fallback; null or
     * false lets the value through.
     */
    @Override public void setObject(Object value){
        Boolean es_cuentas = (Boolean) owner.header.onAccount.getObject();
        super.setObject((es_cuentas!=null&&es_cuentas)?fallbackValue:value);
    }
}
