package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectUtil;
import lib.util.FieldValue;

/**
 * Detalle de comandas
 **/

class OrderLineForm extends FormBase {
	/* control para la clave de línea */
	private LookupField line = new LookupField(4);
	/* campo para la cantidad */
	private DecimalField units;
	/* campo para el código de artículo */
	TextField article;
	/* campo para el nombre del artículo */
	private TextField articleName;
	/* campo para el precio */
	private DecimalField price;
	/* campo para el descuento */
	private DecimalField discount;
	/** indica si grupo genera canon */
	private boolean hasCanon;

	/* instancia de la ventana principal */
	final ComandaWindow owner;

	/**
	 * Constructor
	 * @param owner Ventana principal
	 **/

	OrderLineForm(ComandaWindow owner) {
		super(owner, "COMANLIN", "Líneas");
		this.owner = owner;

		units = new ArticleCodeField(4, owner.params);
		article = new TextField(15, true);
		articleName = new TextField(45);
		price = new DecimalField(5, 2, false);
		discount = new DecimalField(4, 2, false);
		setProcedure("FRM_COMANLIN");
		// The procedure prices the line's levies for the order's customer.
		setDetailData(owner.order.customer);
		setInsertEnabled(true);
		// The scale client is tied to the units field here; loadCashState connects it once the
		// register settings are known.
		owner.scaleClient = new ScaleClient(units);

		setupBindings();
		buildColumns();
	}

	/**
	 * Configura la lógica de vinculación y validación
	 **/

	private void setupBindings() {
		DataRow fieldMap = getRow();
		fieldMap.addColumn("ALMACEN");
		fieldMap.addColumn("ZONA");
		fieldMap.addColumn("MESA");
		fieldMap.bind("UNIDADES", units);
		fieldMap.bind("LINEA", line);
		fieldMap.bind("ARTICULO", article);
		fieldMap.bind("NOMBRE", articleName);
		fieldMap.bind("PRECIO", price);
		fieldMap.bind("DESCUENTO", discount);

		// Lines are keyed by the header key plus the line number.
		setKeyColumns("ALMACEN,ZONA,MESA,LINEA");
		setMaster(owner.order);

		DataRow articulo = new DataRow();
		articulo.bind("CODIGO", article);
		articulo.bind("NOMBRE", new FieldValue(articleName));
		addLookup("CODIGO", articulo, "ARTICULOS", "Artículo");

		setLabel(articleName, "Nombre");
		setDefault(units, Amounts.ONE);
		setLabel(price, "Precio");
		setDefault(discount, Amounts.ZERO);

		// A line needs an article code or a free description; an empty pair is rejected.
		addValidator(articleName, () -> {
			if (article.getObject() == null && articleName.getObject() == null) {
				throw new ValidationException("Descripción");
			}
		});
		article.setRequired(false);
		// Accepting the article code loads its price without confirming the line.
		article.setValidator(b -> !b || acceptArticle(false));
	}

	/**
	 * Construye las columnas de la tabla
	 **/

	private void buildColumns() {
		CobrosTable t = getTable();
		t.addColumn("LINEA", " Línea ", 4, "ALMACEN,ZONA,MESA,LINEA");
		t.addColumn("ARTICULO", "Artículo", 15, "ALMACEN,ZONA,MESA,ARTICULO,LINEA");
		t.addColumn("NOMBRE", "Descripción", 30);
		t.addColumn("CANON", "T", 1);
		ArticleCodeField.addUnitsColumn(t, "UNIDADES", " Unidades ", 4, owner.params);
		// The line amounts are worked out from the price and discount of each row read.
		t.addHiddenColumn("PRECIO");
		t.addHiddenColumn("DESCUENTO");
		t.addComputedColumn("Neto", 5, 2, row -> owner.getLineAmount(row));
		// Example: 3 units at a net 1.235 give 3.705, rounded half-up to 3.71.
		t.addComputedColumn("Total", 6, 2, row -> row.getDecimal("UNIDADES")
											.multiply(owner.getLineAmount(row))
											.setScale(2, RoundingMode.HALF_UP));
	}

	/**
	 * Construye la ventana del formulario
	 * @return el panel creado
	 **/

	final JComponent buildPanel() {
		FormPanel formPanel = new FormPanel();
		formPanel.setBorder(new PanelBorder());
		formPanel.append("Línea:");
		formPanel.append("Unidades:");
		formPanel.append("Artículo:");
		formPanel.addRow("Descripción:");
		formPanel.addRow(line);
		formPanel.append("  ");
		formPanel.addRow(units);
		formPanel.append("  ");
		formPanel.addRow(article);
		formPanel.append("  ");
		formPanel.addRow(articleName);
		formPanel.setColumns(2);
		formPanel.setColumns(3);
		formPanel.append("Precio:");
		formPanel.addRow(price);
		formPanel.addRow("  Descuento:", discount);
		formPanel.append("%");
		formPanel.append(Icons.END);
		owner.registerFields(new JComponent[]{discount});

		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(getTable(), "Center");
		topPanel.add(formPanel, "South");
		return topPanel;
	}

	/**
	 * Asigna el número de artículo. Si la cantidad es 0, se cambia a 1.
	 * @param focused true para confirmar la línea tras cargar el artículo
	 * @return true si el artículo es válido o false en caso contrario
	 **/

	boolean acceptArticle(boolean focused) {
		if (article.getString() != null) {
			BigDecimal n = units.getDecimal();
			// An empty or zero quantity becomes 1, so a product line never starts with no units.
			if (n == null || n.signum() == 0) {
				units.setObject(Amounts.ONE);
			}
			try {
				runSql(() -> loadArticle(article.getString()));
			} catch (AssertionError | Exception e) {
				handleError(e);
				return false;
			}
			// From a product button the line is confirmed by clicking the keypad enter button.
			// Otherwise focus just moves on.
			if (focused) {
				owner.getKeypadPanel().enterButton.doClick();
				return true;
			}
		}
		article.transferFocus();
		return true;
	}

	/**
	 * Carga el precio y la descripción del artículo
	 * @param articuleCode Código de artículo
	 **/

	private void loadArticle(String articuleCode) {
		try {
			Integer customer = (Integer)owner.order.customer.getObject();
			// The customer field must hold a value here. The default customer without per-client
			// tariffs uses the VAT-included retail price and no discount.
			boolean defaultClient = !owner.order.tariffClient && customer.equals(owner.order.defaultClient);
			try (PreparedStatement stmt = getConnection().prepareStatement("CALL CBARTICULO (?,'TPV',?,?)")) {
				int i = 1;
				stmt.setObject(i++, articuleCode);
				stmt.setObject(i++, defaultClient ? null : "C");
				stmt.setObject(i++, defaultClient ? null : customer);
				ResultSet rs = stmt.executeQuery();
				if (!rs.next()) {
					throw new SQLException("No se ha encontrado el artículo '" + articuleCode + "'.");
				}
				// The code returned by the procedure replaces the typed one.
				articuleCode = rs.getString("CODIGO");
				article.setObject(articuleCode);
				// On an unedited record showing the same article, the stored description is kept.
				if (isModified() || !ObjectUtil.equal(articuleCode, getRow().getField("ARTICULO"))) {
					articleName.setObject(rs.getObject("NOMBRE"));
				}
				if (defaultClient) {
					price.setObject(rs.getObject("PVENTAIVA"));
					discount.setObject(Amounts.ZERO);
				} else {
					BigDecimal value = rs.getBigDecimal("PRECIO");
					Integer ivaAlt = (Integer)rs.getObject("TIPOIVA");
					// VAT is added only when the article has a VAT type. A register-wide fixed VAT
					// replaces that type, and the result is rounded to 2 decimals.
					if (ivaAlt != null) {
						if (owner.order.fixedVat != null) {
							ivaAlt = owner.order.fixedVat;				// aplica IVA fijo al calcular precio + IVA
						}
						value = AmountMath.applyVatRate(value,
								owner.params.getGeneralParams().getIvaParams().getIvaType(ivaAlt.intValue()).getRate(), 2);
					}
					price.setObject(value);
					discount.setObject(rs.getBigDecimal("DESCUENTO"));
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void save() throws ValidationException, EOFException, FileNotFoundException,
				InterruptedIOException, SocketException, SQLException {
		super.save();
		owner.setPanelsEnabled(true);
	}

	/**
	 * Devuelve el indicador de canon
	 * @return true si se deben aplicar cánones o false en caso contrario
	 **/

	protected boolean isCanonEnabled() {
		return hasCanon;
	}

	/**
	 * Restaura el contenido de los campos de edición desde la actual fila
	 * @param rs Ejemplar ResultSet
	 **/

	@Override
	protected void loadRow(ResultSet rs, String command) throws EOFException, FileNotFoundException, InterruptedIOException,
															SocketException, SQLException {
		super.loadRow(rs, command);
		// Each loaded row carries the order total; both the header field and its record are
		// updated to match.
		BigDecimal s = rs.getBigDecimal("TOTAL");
		owner.order.total.setObject(s);
		owner.order.getOriginalRow().set("TOTAL", s);
		hasCanon = rs.getBoolean("CANONES");
	}

	@Override
	public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		super.refresh();
		owner.repaintLater();
	}

	@Override
	public void search() {
		try (bd4.jdbc.ConnectionScope session = new bd4.jdbc.ConnectionScope(getConnection())) {
			// The default customer is set before the search, inside the same connection scope.
			setDetailData(owner.order.customer);
			super.search();
		}
	}

	@Override
	public void insertRecord() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
		super.insertRecord();
		owner.repaintLater();
	}

	@Override
	public void delete() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
		try (bd4.jdbc.ConnectionScope session = new bd4.jdbc.ConnectionScope(getConnection())) {
			super.delete();
		}
	}

	/* relanza la excepción sin declararla */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T)thrown;
	}
}
