/*
 * Builds one page per index from the runner's state. Hidden indexes give no page, marked ones use
 * the primary style and the rest use the secondary style.
 */
package app.sales;

import java.awt.Rectangle;

class TransferNoteRowBuilder extends ReportSection2 {

	final TransferNotePage2 owner;

	TransferNoteRowBuilder(TransferNotePage2 sf, Rectangle target) {
		super(target);
		this.owner = sf;
	}

	@Override
	public ReportPage getPage(int index) {
		if (owner.hiddenRows.get(index))
			return null;

		TransferPage form = owner.markedRows.get(index) ? owner.primaryStyle : owner.secondaryStyle;
		ReportPage row = form.createPrinter();
		row.add(form.mainPage);
		// Indexes below splitColumn get the style's original color and the rest its copy color.
		row.setColored(index < owner.splitColumn ? form.originalColor : form.copyColor);
		return row;
	}

}
