package lib.util;

/**
 * A piece of work with no arguments: a recalculation, a check or a task run on accept. A check
 * refuses by throwing, e.g. a ValidationException naming the field.
 */
@FunctionalInterface
public interface Callback {

    void run() throws Exception;
}
