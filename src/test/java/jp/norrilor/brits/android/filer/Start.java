/*
 * Runs the StartScreen test through JUnit from a plain main method and passes it the folder in the
 * system property start.dir. It then prints the trace of each failure and exits with 0 on success,
 * 1 on failure and 2 on a bad argument.
 */
package jp.norrilor.brits.android.filer;

import java.io.File;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the file manager under Robolectric (the host here) on the folder named as the argument
 * and prints its screen: mvn -q test-compile exec:java -Dexec.args=FOLDER
 */
public class Start {

    public static void main(String[] args) {
        // Only exactly one argument naming an existing directory is accepted, and anything else
        // stops before Robolectric starts.
        if (args.length != 1 || !new File(args[0]).isDirectory()) {
            System.err.println("usage: Start FOLDER");
            System.exit(2);
        }
        // This is set before the run because StartScreen reads it inside the test.
        System.setProperty("start.dir", args[0]);
        Result result = new JUnitCore().run(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread and Glide's workers never end by themselves.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
