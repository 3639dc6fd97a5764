package lib.util;

/**
 * The long-lived background services of the server (queues that send records to outside hosts).
 * A registered service runs on its own daemon thread for the life of the program.
 */
public final class Registry {

    private Registry() {
    }

    public static synchronized void register(Runnable service) {
        Thread thread = new Thread(service, service.getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }
}
