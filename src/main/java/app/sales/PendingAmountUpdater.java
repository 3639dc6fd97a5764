/*
 * Adds an amount to the PAGOSPDT pending total of a client, supplier or creditor, chosen by the
 * type code C, P or A. execute is the three-parameter entry point and uses a rate of Amounts.ONE,
 * while addPendingAmount can be called directly with any rate. The UPDATE is prepared once per
 * type and reused while the type stays the same.
 */
package app.sales;

import bd4.jdbc.Procedure;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

/* Maintains the pending payments amount of a contact. */



public class PendingAmountUpdater extends Procedure
{

/**
 * Type the prepared updateStatement was built for; a different type closes it so the matching
 * table is used.
 */
private String accountType;
private PreparedStatement updateStatement;



@Override
public void execute(XArray parameters) throws SQLException
{
	String contip;
	Integer concod;
	BigDecimal importe;
	Iterator iterator;

	iterator=parameters.iterator();
	contip=(String)iterator.next();
	concod=(Integer)iterator.next();
	importe=(BigDecimal)iterator.next();
	// Exactly three parameters, contact type, contact code and amount; an extra one throws.
	if(iterator.hasNext()) {
		throw new SQLException();
	}
	addPendingAmount(contip,concod,Amounts.ONE,importe);
} // execute



/* addPendingAmount adds importe converted by cambio to the pending
	payments of the client, supplier or creditor. */
public void addPendingAmount(String accountType,Integer concod,
	BigDecimal cambio,BigDecimal importe
	) throws SQLException
{
	String tabla;

	// E.g. calls with types C, C, P prepare against CLIENTES once, then close and prepare against
	// PROVEEDORES.
	if(sameValue(this.accountType,accountType)==false) {
		close();
		this.accountType=accountType;
	}
	if(updateStatement==null) {
		if(accountType.equals("C")) {
			tabla="CLIENTES";
		}
		else if(accountType.equals("P")) {
			tabla="PROVEEDORES";
		}
		else if(accountType.equals("A")) {
			tabla="ACREEDORES";
		}
		else {
			// Any other type throws, and no statement is prepared.
			throw new SQLException();
		}
		updateStatement=prepare("UPDATE "+tabla+" SET PAGOSPDT=PAGOSPDT+? WHERE CODIGO=?");
	}
	// Adds the amount times the rate as computed by AmountMath.roundedProduct; no matching contact
	// row throws.
	updateStatement.setObject(1,AmountMath.roundedProduct(importe,cambio));
	updateStatement.setObject(2,concod);
	if(updateStatement.executeUpdate()==0) {
		throw new SQLException();
	}
} // addPendingAmount



@Override
public void close()
{
	closeQuietly(updateStatement);
	updateStatement=null;
} // close



} // PendingAmountUpdater
