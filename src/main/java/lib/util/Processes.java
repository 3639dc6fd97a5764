/*
 * Starts an external program from a single command line, without a shell.
 */
package lib.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Starts operating-system commands.
 */
public final class Processes {

    private Processes() {
    }

    /**
     * Starts command, split into words at white space.
     */
    public static Process exec(String command) throws IOException {
        List<String> words = new ArrayList<>();
        // StringTokenizer splits at spaces, tabs and line breaks and ignores quotes, so an
        // argument that contains a space becomes two words.
        for (StringTokenizer t = new StringTokenizer(command); t.hasMoreTokens();) {
            words.add(t.nextToken());
        }
        return new ProcessBuilder(words).start();
    }
}
