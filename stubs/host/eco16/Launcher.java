// Starts the app on a Robolectric phone next to the ECO16 logger stand-in and prints its first
// screen. Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=eco16.Launcher
package eco16;

import android.app.ActionBar;
import android.widget.TextView;

import be.meldavex.lelogger.R;
import be.meldavex.lelogger.lemainclient.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(Phone.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The phone: what it and its user do before anyone touches the screen. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Phone {
        @Test
        public void start() throws Exception {
            File storage = Files.createTempDirectory("eco16-phone").toFile();
            Host.prepare(RuntimeEnvironment.getApplication(), storage);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

            ActionBar bar = activity.getActionBar();
            StringBuilder tabs = new StringBuilder();
            for (int i = 0; bar != null && i < bar.getTabCount(); i++) {
                tabs.append(i > 0 ? " | " : "").append(bar.getTabAt(i).getText());
            }
            TextView name = activity.findViewById(R.id.device_name);
            TextView address = activity.findViewById(R.id.device_address);
            System.out.println("Tabs:    " + tabs);
            String device = (name.getText() + "  " + address.getText()).trim();
            System.out.println("Device:  " + (device.isEmpty() ? "(none chosen yet)" : device));
            System.out.println("Connect: " + (activity.findViewById(R.id.btn_connect).isEnabled()
                    ? "enabled" : "disabled"));
            Eco16Logger logger = Eco16Logger.get(RuntimeEnvironment.getApplication());
            System.out.println("In range: " + logger.name() + " (" + logger.address() + "), state in "
                    + logger.dir());
        }
    }
}
