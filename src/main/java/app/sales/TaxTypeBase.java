package app.sales;

import java.awt.FlowLayout;
import java.math.BigDecimal;
import java.util.function.IntFunction;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import lib.util.ValueSource;

/**
 * The VAT type of a line (1 to 5), typed as its number, with the rate that the type has beside
 * it. The rate of each type is given by the line's form.
 */
public class TaxTypeBase extends JPanel implements ValueSource {

    private final LookupField type = new LookupField(1);
    private final JLabel rate = new JLabel();
    private final IntFunction<BigDecimal> rateOf;

    /** @param rateOf the rate of a VAT type, given its number */
    public TaxTypeBase(IntFunction<BigDecimal> rateOf) {
        super(new FlowLayout(FlowLayout.LEFT, 4, 0));
        this.rateOf = rateOf;
        add(type);
        add(rate);
        type.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                showRate();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                showRate();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    @Override
    public Object getObject() {
        return type.getObject();
    }

    @Override
    public void setObject(Object value) {
        type.setObject(value);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        type.setEnabled(enabled);
    }

    private void showRate() {
        Integer number = type.isValidText() ? type.getInteger() : null;
        BigDecimal value = number == null || number < 1 || number > 5 ? null : rateOf.apply(number);
        rate.setText(value == null ? "" : value.stripTrailingZeros().toPlainString().replace('.', ',') + " %");
    }
}
