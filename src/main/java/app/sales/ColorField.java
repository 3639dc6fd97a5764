package app.sales;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;

import lib.util.ValueSource;

/**
 * A colour bound to a column, kept as its RGB Integer. The button shows the colour, and a click
 * opens the colour chooser.
 */
public class ColorField extends JButton implements ValueSource {

    private Integer rgb;

    public ColorField() {
        setPreferredSize(new Dimension(40, 20));
        setBorder(BorderFactory.createLineBorder(Color.gray));
        setFocusPainted(false);
        addActionListener(e -> {
            Color chosen = JColorChooser.showDialog(this, "Color", rgb == null ? Color.white : new Color(rgb));
            if (chosen != null)
                setObject(chosen.getRGB());
        });
    }

    @Override
    public Object getObject() {
        return rgb;
    }

    @Override
    public void setObject(Object value) {
        rgb = value == null ? null : ((Number) value).intValue();
        setBackground(rgb == null ? null : new Color(rgb));
    }
}
