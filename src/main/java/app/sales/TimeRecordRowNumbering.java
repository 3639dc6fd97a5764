/*
 * Page frame whose numbering restarts for each worker, based on the start pages TimeRecordPage
 * records in sharedState; with nothing recorded it falls back to plain numbering.
 */
package app.sales;

import java.awt.Rectangle;

import lib.util.XDate;

class TimeRecordRowNumbering extends DefaultPage
{
    final TimeRecordProvider provider;


    TimeRecordRowNumbering (TimeRecordProvider provider, Rectangle bounds, String period, String line1, XDate date)
    {
        super (bounds, period, line1, date);
        this.provider = provider;
    }


    /**
     * If getStart gives 4, row 5 is numbered 5 - 4 + 1 = 2.
     */
    @Override
    public int getPageNumber (int row)
    {
        if (this.provider.sharedState.isEmpty()) {
            return row;
        } else {
            return row - this.provider.sharedState.getStart (row).intValue() + 1;
        }
    }


    /**
     * The count runs to the next recorded start, or to one past the last page when there is none:
     * start 4 in a 6-page report gives 7 - 4 = 3.
     */
    @Override
    public int getPageCount (int row)
    {
        if (this.provider.sharedState.isEmpty()) {
            return getPageCount();
        } else {
            int first = this.provider.sharedState.getStart (row);
            int last = getPageCount() + 1;
            Integer i = this.provider.sharedState.getNextStart (row);
            if (i != null) {
                last = i.intValue();
            }
            return last - first;
        }
    }

}
