package app.sales;

/**
 * Devuelve '*' (asterisco) si la numeración de series del artículo es
 * 'A' o 'T'. En caso contrario devuelve null.
 */
class SerialWildcardValue extends lib.util.ValueHolder {

	final SerialForm owner;
	
	SerialWildcardValue(SerialForm owner) {
		this.owner = owner;
	}
	
	/**
	 * Read on each call, so it follows the article currently in the stock block. 'A' or 'T' give
	 * '*', and any other value gives null.
	 */
	@Override
	public Object getObject() {
    Object valorAlfaNum = owner.parent.stockBlock.serialNumbering.getObject();
  	return ("A".equals(valorAlfaNum) || "T".equals(valorAlfaNum)) ? "*" : null;
	}

}
