package bd4.jdbc;

/**
 * A task that the server runs on each scheduled backup ({@link XDriver#getTasks()}).
 */
public interface DriverTask {
    void execute() throws Exception;
}
