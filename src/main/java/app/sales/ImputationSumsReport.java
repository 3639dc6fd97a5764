/*
 * Ties the imputation sums report to its parameter panel and data source. The constructor stores
 * the accounting settings, which the panel reads for defaults and validators, and then builds the
 * panel. Each run goes through createRunner, which wraps the parameters in a new
 * ImputationSumsDataSource.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

/**
 * Report service for imputation sums.
 */
public class ImputationSumsReport extends ReportJob {
    AccountingParams settings;

    public ImputationSumsReport (AppContext2 app, AccountingParams settings) {
        super (app, "Listado de sumas de imputaciones");
        this.settings = settings;
        new ImputationSumsPanel (this);
    }

    /** Creates the job runner for this report. */
    @Override
    public JobRunner createRunner (DataRow params) throws ValidationException,
    		EOFException, FileNotFoundException, 
    		InterruptedIOException, SocketException {
    	return new ImputationSumsDataSource(this, params);
    }
}
