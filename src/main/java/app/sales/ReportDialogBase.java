package app.sales;

import java.awt.Color;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.text.DecimalFormat;

import lib.util.XDate;

/**
 * Base of the yearly evolution reports (IvaEvolutionReport): one page with a bar for the balance of
 * each period of the year, in the colour COLORSAL, beside the previous year's in COLORANT when
 * ANTERIOR is set, under the title TITULO and the line that describes the series counted.
 */
public abstract class ReportDialogBase extends ReportJob {

    /** The periods of a year: 0 (opening) to 13. */
    private static final int PERIODS = 14;

    protected ReportDialogBase(AppContext2 context, String title) {
	super(context, title);
    }

    /** Fills, for each period read, its calendar month (0 is January), its balance and the previous year's. */
    protected abstract void fillRows(Connection connection, DataRow data, int[] months, BigDecimal[] balances,
	    BigDecimal[] previousBalances);

    /** The line that tells which series are counted, or null for none. */
    protected abstract String describeSeries(DataRow data);

    @Override
    public ReportSection2 createPrintable(Rectangle area, Connection con, DataRow params) {
	int[] months = new int[PERIODS];
	BigDecimal[] balances = new BigDecimal[PERIODS], previous = new BigDecimal[PERIODS];
	fillRows(con, params, months, balances, previous);
	boolean withPrevious = params.getBoolean("ANTERIOR");
	ReportPage page = new ReportPage(area);
	int y = area.y;
	page.add(new TextBlock(area.x, y, area.width, 18, params.getString("TITULO"), FontStyle.HEADING));
	y += 20;
	String series = describeSeries(params);
	if (series != null) {
	    page.add(new TextBlock(area.x, y, area.width, 12, series, FontStyle.NORMAL));
	    y += 14;
	}
	BigDecimal max = BigDecimal.ONE;
	int count = 0;
	for (int p = 0; p < PERIODS; p++) {
	    if (balances[p] == null) continue;
	    count++;
	    max = max.max(balances[p].abs());
	    if (withPrevious && previous[p] != null) max = max.max(previous[p].abs());
	}
	if (count == 0) return single(area, page);
	Color current = new Color(params.getInt("COLORSAL")), before = new Color(params.getInt("COLORANT"));
	DecimalFormat amount = new DecimalFormat("#,##0.00");
	int chartTop = y + 14, chartHeight = Math.min(area.y + area.height - chartTop - 40, 400);
	int slot = area.width / count, bar = withPrevious ? (slot - 8) / 2 : slot - 8;
	int x = area.x;
	for (int p = 0; p < PERIODS; p++) {
	    if (balances[p] == null) continue;
	    addBar(page, x + 4, chartTop, chartHeight, bar, balances[p], max, current);
	    if (withPrevious && previous[p] != null)
		addBar(page, x + 4 + bar, chartTop, chartHeight, bar, previous[p], max, before);
	    page.add(new TextBlock(x, chartTop + chartHeight + 2, slot, 10, XDate.getMes(months[p]), FontStyle.SMALL));
	    page.add(new TextBlock(x, chartTop + chartHeight + 12, slot, 10, amount.format(balances[p]), FontStyle.SMALLER));
	    if (withPrevious && previous[p] != null)
		page.add(new TextBlock(x, chartTop + chartHeight + 22, slot, 10, amount.format(previous[p]),
			FontStyle.SMALLER));
	    x += slot;
	}
	return single(area, page);
    }

    /** A bar rising from the base of the chart, as high as the balance's share of the largest one. */
    private static void addBar(ReportPage page, int x, int top, int height, int width, BigDecimal value,
	    BigDecimal max, Color color) {
	int h = value.abs().multiply(BigDecimal.valueOf(height)).divide(max, 0, java.math.RoundingMode.HALF_UP).intValue();
	page.add(new FillRect(x, top + height - h, width, h, color, null));
    }

    private static ReportSection2 single(Rectangle area, ReportPage page) {
	return new ReportSection2(area) {
	    @Override
	    public ReportPage getPage(int pageNumber) {
		return pageNumber == 1 ? page : null;
	    }
	};
    }
}
