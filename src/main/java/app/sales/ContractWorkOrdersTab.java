/*
 * Read-only list of work parts for a contract; each part points either to a notice (AANYO,
 * ANUMERO) or to a work order (TANYO, TDPTO, TNUMERO). The class serves two masters, the contract
 * panel and the actions form, and the master decides the order of the key and sort columns. The
 * notice and the work order are each joined to their contacts, so the grid shows one operator
 * code, name and state whichever kind the row is. refreshLinks opens the referenced record.
 */
package app.sales;

class ContractWorkOrdersTab extends FormBase {

	final ContractForm contract;

	ContractWorkOrdersTab(ContractForm parent, BaseForm link) {
		super(parent, "CTOSPARTES", "Partes avisos/trabajos");
		contract = parent;

		setInsertEnabled(false);
		setEditable(false);
		setPrintEnabled(false);
		setSearchEnabled(true);

		addKeys(link);
		addColumns(link);
	}

	private void addKeys(BaseForm link) {
		DataRow data = getRow();
		data.addColumn("CONTRATO");
		data.addColumn("LINEA");
		data.addColumn("FECHA");
		data.addColumn("AANYO");
		data.addColumn("ANUMERO");
		data.addColumn("TANYO");
		data.addColumn("TDPTO");
		data.addColumn("TNUMERO");
		// Under the contract panel, rows run by date then line; under actions, by line then date.
		// Any other master fails with AssertionError.
		if (link == contract.contractPanel) {
			setKeyColumns("CONTRATO,FECHA,LINEA");
		} else if (link == contract.actions) {
			setKeyColumns("CONTRATO,LINEA,FECHA");
		} else {
			throw new AssertionError();
		}
		setMaster(link);
	}

	private void addColumns(BaseForm link) {
		CobrosTable table = getTable();
		String sort;
		if (link == contract.contractPanel) {
			sort = "CONTRATO DESC,FECHA DESC,LINEA DESC";
		} else if (link == contract.actions) {
			sort = "CONTRATO DESC,LINEA DESC,FECHA DESC";
		} else {
			throw new AssertionError();
		}

		table.addColumn("FECHA", "Fecha", sort);
		table.addColumn("AANYO", " Año A. ", 4);
		table.addColumn("ANUMERO", " Nº aviso ", 6);
		table.addJoin("AANYO,ANUMERO", "ANYO,NUMERO", "AVISOS A");
		table.addHiddenColumn("A.OPERARIO");
		table.addHiddenColumn("A.SITUACION");
		// The literal 'O' fixes the contact type, so the operator code is matched only against
		// contacts of that type.
		table.addJoin("'O',A.OPERARIO", "TIPO,CODIGO", "CONTACTOS AC");
		table.addHiddenColumn("AC.NOMBREF");
		table.addColumn("TANYO", " Año T. ", 4);
		table.addColumn("TDPTO", "D", 2);
		table.addColumn("TNUMERO", " Nº trabajo ", 6);
		table.addJoin("TANYO,TDPTO,TNUMERO", "ANYO,DEPARTAMENTO,NUMERO", "TRABAJOS T");
		table.addHiddenColumn("T.RESPONSABLE");
		table.addHiddenColumn("T.SITUACION");
		table.addJoin("'O',T.RESPONSABLE", "TIPO,CODIGO", "CONTACTOS TC");
		table.addHiddenColumn("TC.NOMBREF");
		// The notice value is used first, and the work-order value fills in when the notice value
		// is null, as happens for a row that references only a work order.
		table.addComputedColumn("", contract.session.getLevelLimit(), row -> {
			Object operario = row.getValue("A.OPERARIO");
			return operario == null ? row.getValue("T.RESPONSABLE") : operario;
		});
		table.addComputedColumn("Operario", 30, row -> {
			Object operario = row.getValue("AC.NOMBREF");
			return operario == null ? row.getValue("TC.NOMBREF") : operario;
		});
		// Notice and work-order states use different codes: for a notice, 1 means Leído, while for
		// a work order 1 means En curso and 3 means Anulado. A null notice state switches to the
		// work-order codes, and any unknown value shows as ?.
		table.addComputedColumn("Situación", 10, row -> {
			String estado = row.getString("A.SITUACION");
			if (estado != null) {
				if ("0".equals(estado)) {
					return "Pendiente";
				} else if ("1".equals(estado)) {
					return "Leído";
				} else if ("2".equals(estado)) {
					return "En curso";
				} else if ("3".equals(estado)) {
					return "Finalizado";
				}
				return "?";
			}
			estado = row.getString("T.SITUACION");
			if ("0".equals(estado)) {
				return "Pendiente";
			} else if ("1".equals(estado)) {
				return "En curso";
			} else if ("2".equals(estado)) {
				return "Finalizado";
			} else if ("3".equals(estado)) {
				return "Anulado";
			}
			return "?";
		});
	}

	@Override
	public void refreshLinks() {
		// Nothing is linked while the table is inactive.
		if (!getTable().isActive()) {
			return;
		}
		DataRow data = getRow();
		Integer anyo1 = data.getInteger("AANYO");
		Integer numero1 = data.getInteger("ANUMERO");
		Integer anyo2 = data.getInteger("TANYO");
		String dpto2 = data.getString("TDPTO");
		Integer numero2 = data.getInteger("TNUMERO");
		// A part refers either to a notice or to a work order, never to both.
		if (anyo1 != null) {
			// These asserts check the either-or rule only when assertions are enabled.
			assert numero1 != null;
			assert anyo2 == null && dpto2 == null && numero2 == null;
			DataRow link = new DataRow("ANYO", "NUMERO");
			link.set("ANYO", anyo1);
			link.set("NUMERO", numero1);
			getLinks().link("AVISOS", link);
		} else {
			assert anyo1 == null && numero1 == null;
			assert anyo2 != null && dpto2 != null && numero2 != null;
			// The work-order link needs the department as well as the year and number.
			DataRow link = new DataRow("ANYO", "DEPARTAMENTO", "NUMERO");
			link.set("ANYO", anyo2);
			link.set("DEPARTAMENTO", dpto2);
			link.set("NUMERO", numero2);
			getLinks().link("TRABAJOS", link);
		}
	}

}
