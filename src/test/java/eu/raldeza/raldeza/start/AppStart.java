package eu.raldeza.raldeza.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import backend.Backend;
import eu.raldeza.raldeza.retrofit.APIClient;

/**
 * Starts the app as its host would: the replacement backend, then, under Robolectric, the
 * launcher activity of the manifest (see LauncherScreen). Not a test: the README's start command
 * runs it, the test run does not.
 */
public class AppStart {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Backend backend = Backend.start(port);
        System.setProperty(APIClient.BACKEND_URL_SETTING, backend.url());
        System.out.println("Backend: " + backend.url());
        Result result = JUnitCore.runClasses(LauncherScreen.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        backend.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
