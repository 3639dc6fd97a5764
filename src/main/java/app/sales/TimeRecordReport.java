/*
 * Sets up the time record job: it creates its parameter form, supplies a new TimeRecordProvider
 * for each document and computes the hours between two times for the printout and the export.
 */
package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lib.util.XTime;

public class TimeRecordReport extends ReportJob
{

    AccountingParams module;


    public TimeRecordReport (AppContext2 appContext, AccountingParams module)
    {
        super (appContext, "Registro horario");
        this.module = module;
        new TimeRecordParamsPanel (this);
    }


    @Override
    public ReportTemplate createDocument()
    {
        return new TimeRecordProvider (this.module);
    }


    /**
     * Null if either time is missing; otherwise the getTime difference divided by 3,600,000,
     * rounded half-up to two decimals. A difference of 17,100,000 gives 4.75, and a reversed pair
     * gives a negative value.
     */
    static BigDecimal hoursBetween (XTime start, XTime end)
    {
        if (start==null || end==null)
            return null;

        return (new BigDecimal (end.getTime() - start.getTime()))
            .divide (MILLIS_PER_HOUR, 2, RoundingMode.HALF_UP);
    }
    private static BigDecimal MILLIS_PER_HOUR = new BigDecimal (60*60_000);

}
