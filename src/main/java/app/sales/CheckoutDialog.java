/*
 * Shows a popup menu titled with the transaction name, next to a large total taken from the
 * display host. The constructor styles the total label and then calls installContent.
 * createContent puts the inherited content in the center and a captioned total panel on the east.
 * Each call to choose writes the host's current total into the label before the inherited choice
 * runs, so the figure is current whenever the dialog is used.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class CheckoutDialog extends PopupMenu {

	private DisplayHost	source;
	private JLabel		totalLabel	= new JLabel();

	public CheckoutDialog(DisplayHost source, String transactionName) {
		super(source.getWindow(), "Finalizar " + transactionName, false);
		this.source = source;
		final Font font = this.totalLabel.getFont();
		// Five times the label's default size, e.g. a 12 point default becomes 60 points.
		final Font font_big = font.deriveFont(font.getSize() * 5f);
		this.totalLabel.setBorder(new CompoundBorder(new MatteBorder(1, 1, 1, 1, UiUtil.BORDER_COLOR),
				new EmptyBorder(5, 15, 5, 15)));
		this.totalLabel.setOpaque(true);
		this.totalLabel.setBackground(UiUtil.DARK_BACKGROUND);
		this.totalLabel.setForeground(Color.yellow);
		this.totalLabel.setFont(font_big);
		this.installContent();
	}

	@Override
	protected JComponent createContent() {
		final AccountingParams fichaPv = this.source.getSale();
		// The currency symbol is read once, when the content is built, so choose does not refresh
		// it.
		final JLabel totalCaption = new JLabel("total  " + fichaPv.getCurrencySymbol());
		{
			final Font font = totalCaption.getFont();
			totalCaption.setFont(font.deriveFont(font.getSize() * 2f));
		}
		final JPanel totalPanel = new JPanel(new BorderLayout());
		totalPanel.setBorder(new PanelBorder());
		totalPanel.add(totalCaption, BorderLayout.NORTH);
		totalPanel.add(this.totalLabel, BorderLayout.CENTER);
		final JPanel content = new JPanel(new BorderLayout());
		content.add(super.createContent(), BorderLayout.CENTER);
		content.add(totalPanel, BorderLayout.EAST);
		return content;
	}

	@Override
	public Object choose() {
		// The total is refreshed from source just before super.choose() runs.
		this.totalLabel.setText(this.source.getTotal());
		return super.choose();
	}

}
