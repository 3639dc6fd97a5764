/*
 * Base form for sales and purchase VAT records; it holds the invoice type and supplies the shared
 * table columns. addVatColumns hides the exchange rate, retention, five tax brackets, exempt base
 * and financial costs, and adds a computed invoice total from them. validateForm keeps the user on
 * the first tab.
 */
package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formulario base para registros de IVA de venta y compras.
 */
@SuppressWarnings("serial")
public class VatRecordForm extends EditForm {
	
	protected AccountingParams config;	

	protected LinesController listModel;
	
	protected TabbedPane statusCombo = new TabbedPane();
	
	int counter;
	
	protected LookupField amountField = new LookupField(4);
	
	protected TextField warningField = new TextField(2);
	
	protected LookupField totalField = new LookupField(6);
	
	lib.util.ValueSource typeHolder = new lib.util.ValueHolder();
	
	
	protected VatRecordForm(AppContext2 a, AccountingParams c) {
		super(a);
		config = c;
		setResizable(true);
	}
	
	
	/**
	 * Añade las columnas comunes a las tablas de registros de iva.
	 */
	protected static void addVatColumnsFrom(TableDefinition t, boolean sign) {
		addVatColumns(t, sign);
	}
	
	
	protected static void addVatColumns(CobrosTable t, boolean sign) {
		t.addHiddenColumn("CAMBIO");
		t.addHiddenColumn("BASERET");
		t.addHiddenColumn("PORRET");
		for (int i = 1; i <= 5; ++i) {
			t.addHiddenColumn("IVABIM" + i);
			t.addHiddenColumn("IVAPOR" + i);
			t.addHiddenColumn("RECBIM" + i);
			t.addHiddenColumn("RECPOR" + i);				
		}	
		t.addHiddenColumn("BASEEX");
		t.addHiddenColumn("GASTOSF");		
		t.addComputedColumn("Total factura", 9, 2, (DataRow r) -> {
			// Every amount is scaled by CAMBIO and rounded to cents. For example, CAMBIO 1, BASEEX
			// 100, bracket 1 base 200 at 21% and surcharge base 200 at 5.2% give 100 + 200 + 42.00
			// + 10.40 = 352.40. With sign true, the surcharge base adds another 200, giving
			// 552.40.
			BigDecimal total = amountOf(r, "BASEEX").add(amountOf(r, "GASTOSF"));
				for (int i = 1; i <= 5; ++i) {
				BigDecimal taxBase = amountOf(r, "IVABIM" + i);
				BigDecimal surchargeBase = amountOf(r, "RECBIM" + i);
				BigDecimal taxAmount = vatOf(r, taxBase, "IVAPOR" + i);
				BigDecimal surchargeAmount = vatOf(r, surchargeBase, "RECPOR" + i);
				total = total.add(taxBase).add(taxAmount).add(surchargeAmount);
				if (sign)
					total = total.add(surchargeBase);
			}
			return total;
		});
	}
	
	
	private static BigDecimal amountOf(DataRow r, String col) {
		// An empty bracket (its columns left null) counts as zero.
		if (r.getDecimal(col) == null) return BigDecimal.ZERO;
		return r.getDecimal(col).multiply(r.getDecimal("CAMBIO")).setScale(2, RoundingMode.HALF_UP);
	}
	
	
	private static BigDecimal vatOf(DataRow r, BigDecimal base, String col) {
		if (r.getDecimal(col) == null) return BigDecimal.ZERO;
		// The rate is a percentage, so base 200 at 21 gives 42.00, rounded half up to cents.
		return base.multiply(r.getDecimal(col)).divide(
										BigDecimal.valueOf(100l), 2, RoundingMode.HALF_UP);
	}

	
	/**
	 * Tipos de factura.
	 */
	final static String RECTIFICATIVE = "R";
	final static String CREDIT = "X";

	
	/**
	 * Devuelve el tipo de factura.
	 */
	protected String getType() {
		return (String) typeHolder.getObject();
	}
	
	
	/**
	 * Devuelve un valor que indica si la factura es rectificativa.
	 */
	protected boolean isRectified() {
		String type = getType();
		// Both the R and X types count as rectified; null or any other type does not.
		return RECTIFICATIVE.equals(type) || CREDIT.equals(type);
	}

	
	@Override
	public boolean validateForm() {
		if (!super.validateForm())
			return false;
		// Validation fails whenever a tab other than the first is selected. In that case the form
		// switches to the first tab and schedules focus on the warning field.
		if (statusCombo.getSelectedIndex() == 0)
				return true;
		statusCombo.setSelectedIndex(0);
		UiUtil.focusLater(2, warningField);
		return false;
	}
	
}
