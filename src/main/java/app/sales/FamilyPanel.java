package app.sales;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JViewport;

import lib.util.XArray;

/**
 * Panel de un menú de familia
 **/

class FamilyPanel extends JPanel {
	/** número de productos */
	private int itemCount;

	/* instancia de la ventana principal */
	final ComandaWindow owner;

	/**
	 * Construye el menú de familia de productos
	 * @param owner Ventana propietaria
	 * @param items Los datos del menú
	 */
	FamilyPanel(ComandaWindow owner, lib.util.XArray items) {
		super(new FlowLayout(FlowLayout.CENTER, 0,0));
		this.owner = owner;
		itemCount = (items.size() - 1) / 3;
		// Element 0 is skipped. The rest is read in groups of three: code, name and icon bytes.
		for (int i = 1; i < items.size(); ) {
			String code = (String)items.get(i++);
			String name = (String)items.get(i++);
			byte[] bytes = (byte[])items.get(i++);
			add(createButton(code, name, bytes));
		}
	}

	/**
	 * Crea un botón de producto/artículo
	 * @param code Código del artículo
	 * @param name Nombre del artículo
	 * @param bytes Icono del artículo
	 * @return El botón creado
	 */
	private ToolButton2 createButton(String code, String name, byte[] bytes) {
		ToolButton2 button = PosButton.createButton(owner.articleSize, code, name, bytes);
		// Pressing a product opens a line edit if none is running, then loads the article and
		// confirms the line. Errors are shown here rather than thrown out of the event handler.
		button.addActionListener(e -> {
			try {
				if (!owner.line.isModified()) {
					owner.line.newRecord();
				}
				owner.line.article.setObject(code);
				owner.line.acceptArticle(true);
			} catch (Exception | AssertionError ex) {
				owner.showError(ex);
			}
		});
		return button;
	}

	/**
	 * Devuelve el tamaño preferido, ajustado al tamaño del panel contenedor
	 * @return Dimensiones preferidas
	 **/

	@Override
	public Dimension getPreferredSize() {
		if (itemCount <= 0) {
			return super.getPreferredSize();
		}
		// The parent must be a JViewport, so the panel only works as a scroll pane's view. The
		// width comes from the visible area.
		int width = ((JViewport)getParent()).getWidth();
		// Example: a 500-pixel viewport with 120-pixel articles gives 4 columns; 10 items then
		// need 3 rows. A viewport narrower than one article gives 0 columns and falls back to the
		// default size.
		int cols = width / owner.articleSize.width;
		if (cols == 0) {
			return super.getPreferredSize();
		}
		int rows = itemCount / cols;
		if (itemCount % cols > 0) {
			rows++;
		}
		int height = owner.articleSize.height * rows;
		return new Dimension(width, height);
	}
}
