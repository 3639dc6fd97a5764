/*
 * Shows three disk usage figures in gigabytes: data, documents and their total. The constructor
 * lays out the labels with placeholder text and starts a background thread that calls the
 * DISK_USAGE procedure on a connection of its own. The label texts are then set on the Swing event
 * thread, where each value is right-aligned to the width of the formatted total.
 */
package app.sales;

import java.awt.Color;
import java.awt.EventQueue;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JLabel;

@SuppressWarnings("serial")
public class DiskUsagePanel extends FormPanel
{	private final DecimalFormatter formatter=new DecimalFormatter(5, 2);
	private JLabel dataLabel=new JLabel("---,-- GB");
	private JLabel documentsLabel=new JLabel("---,-- GB");
	private JLabel totalLabel=new JLabel("---,-- GB");

	public DiskUsagePanel(final AppContext2 ac)
	{	super();
		dataLabel.setForeground(Color.black);
		documentsLabel.setForeground(Color.black);
		totalLabel.setForeground(Color.black);
		dataLabel.setFont(UiUtil.FIELD_FONT);
		documentsLabel.setFont(UiUtil.FIELD_FONT);
		totalLabel.setFont(UiUtil.FIELD_FONT);

		addRow("Datos:  ", dataLabel);
		addRow("Documentos:  ", documentsLabel);
		addRow("Uso total:  ", totalLabel);
		// The query runs off the event thread so the panel can be shown before the figures arrive;
		// any failure, including AssertionError, goes to the context's error handler.
		lib.util.Threads.start(() ->
		{	try
			{	loadUsage(ac);
			}
			catch (final AssertionError|Exception ex)
			{	ac.handleError(ex);
			}
		});
	}

	public void loadUsage(final AppContext2 ac) throws SQLException
	{	try (Connection conn=ac.openConnection(); Statement stmt=conn.createStatement())
		{	ResultSet rs=stmt.executeQuery("CALL DISK_USAGE");
			rs.next();
			// The data figure is the sum of the HOME and BACKUP columns, and the total adds FILES
			// to it.
			final BigDecimal bdData=rs.getBigDecimal("HOME").add(rs.getBigDecimal("BACKUP"));
			final BigDecimal bdDocuments=rs.getBigDecimal("FILES");
			final BigDecimal bdTotal=bdData.add(bdDocuments);
			// Labels are Swing components, so they are updated through invokeLater rather than
			// from the loading thread.
			EventQueue.invokeLater(() ->
			{	int length=formatter.format(bdTotal).length();
				updateLabel(dataLabel, bdData, length);
				updateLabel(documentsLabel, bdDocuments, length);
				updateLabel(totalLabel, bdTotal, length);
			});
		}
	}
	
	private void updateLabel(JLabel label, BigDecimal bdValue, int length)
	{	StringBuilder sb=new StringBuilder();
		sb.append(formatter.format(bdValue));
		while (sb.length()<length) sb.insert(0, ' ');
		sb.append(" GB");
		label.setText(sb.toString());
	}
}
