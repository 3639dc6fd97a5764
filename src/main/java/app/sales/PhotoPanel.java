package app.sales;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * The photo of the record of a master form (ARTFOTOS: FOTO by ARTICULO, the master's code): it
 * follows the master's record, and its button loads another image file and stores it.
 */
class PhotoPanel extends JPanel {

    final ImageField image = new ImageField(0, 300);

    PhotoPanel(BaseForm master, TextField code) {
	super(new BorderLayout());
	FormBase form = new FormBase(master, "ARTFOTOS", "Foto") {
	    @Override
	    void masterChanged() {
		super.masterChanged();
		if (!isEmpty(code.getString())) load(code.getString());
	    }
	};
	form.getRow().addColumn("ARTICULO");
	form.getRow().bind("FOTO", image);
	form.setKeyColumns("ARTICULO");
	form.setMaster(master);
	ToolButton2 load = new ToolButton2("Cargar foto");
	load.addActionListener(e -> form.runTask(() -> {
	    if (form.getMaster().isNewRecord() || image.loadFromFile() == null) return;
	    form.save();
	}));
	JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
	buttons.add(load);
	image.setBorder(new PanelBorder());
	add(image, BorderLayout.CENTER);
	add(buttons, BorderLayout.SOUTH);
    }
}
