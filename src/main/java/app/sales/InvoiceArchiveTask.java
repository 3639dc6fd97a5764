/*
 * Background task that archives invoices by calling the owner's stored procedure with the panel's
 * selection and the signature data, then adds each text row the procedure returns as a message.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class InvoiceArchiveTask extends TaskBase
{	private byte[] signatureData;
	private byte[] signatureImage;
	private boolean visibleSignature;

	final InvoiceArchiveDialog owner;

	InvoiceArchiveTask(InvoiceArchiveDialog owner, byte[] b1, byte[] b2, boolean visible)
	{	super(owner);
		this.owner=owner;
		signatureData=b1;
		signatureImage=b2;
		visibleSignature=visible;
	}

	@Override
	public void execute() throws SQLException
	{
		// The nine parameters go in a fixed order: year, series, first and last number, start and
		// end date, the two byte arrays, then the visible flag.
		try (PreparedStatement st=getConnection().prepareStatement("CALL "+owner.procedureName+" (?,?,?,?,?,?,?,?,?)"))
		{	int i=0;
			st.setObject(++i,owner.panel.yearField.getObject());
			st.setObject(++i,owner.panel.serieField.getObject());
			st.setObject(++i,owner.panel.startNumberField.getObject());
			st.setObject(++i,owner.panel.endNumberField.getObject());
			st.setObject(++i,owner.panel.startDateField.getObject());
			st.setObject(++i,owner.panel.endDateField.getObject());
			st.setObject(++i,signatureData);
			st.setObject(++i,signatureImage);
			st.setObject(++i,visibleSignature);
			ResultSet rs=st.executeQuery();
			// Stops reading rows as soon as isRunning turns false, so the remaining messages are
			// not added.
			while(isRunning() && rs.next())
			{	addMessage(rs.getString(1));
			}
		}
	}
}
