/*
 * Declares what a login host offers its callers: the connection, session state as a DataRow,
 * message and dialog display built from titles, field rows and error texts, binding of records to
 * master callbacks, field values and required flags, a log stream and error handling. refresh(),
 * reload() and process() declare ValidationException along with several I/O exceptions, so callers
 * must handle both validation and connection failures.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.SocketException;
import java.sql.Connection;

public interface LoginHost {
    public Connection getConnection();

    public DataRow getSessionState();

    public void showMessage(lib.util.ValueSource component, String title, String message);

    public void showDialog(String title, DataRow fields, String error);

    public void showOptionDialog(String title, DataRow fields, String error, String commands);

    public void showWarning(String title, DataRow fields, String error);

    public void showConfirm(String title, DataRow fields, String error, boolean preset);

    public void showQuestion(String title, DataRow fields, String error, String commands);

    public void showPair(lib.util.ValueSource component, lib.util.ValueSource component2, String errorField, String error);

    public void bindRecord(lib.util.ValueSource table, lib.util.Callback masterRecord);

    public void bindRecordByName(String tableId, lib.util.Callback masterRecord);

    public void setFieldValue(lib.util.ValueSource component, Object value);

    public void setRequired(lib.util.ValueSource component, String value);

    public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException;

    public void reload() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException;

    public PrintStream getLogStream();

    public void process(lib.util.Callback master) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException;

    public void handleError(Throwable ex);

}
