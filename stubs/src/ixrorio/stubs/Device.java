/*
 * Stand-in for the Android device: runs the app under Robolectric until killed. It launches
 * MainActivity to resumed, creates the TransferService that MainActivity started (as Android
 * would), keeps the main looper turning, prints the screen once it shows the token, and answers
 * every picker request with FolderDocuments over the folder in -Ddevice.folder.
 */
package ixrorio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import ixrorio.transfer.MainActivity;
import ixrorio.transfer.TransferService;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Device {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Device.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        File folder = new File(System.getProperty("device.folder"));
        FolderDocuments.install();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(TransferService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        TextView screen = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String shown = "";
        for (;;) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String now = screen.getText().toString();
            if (!now.equals(shown) && now.matches("(?s).*[0-9a-f]{32}.*")) System.out.println(shown = now);
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            if (request != null) shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, FolderDocuments.answer(request.intent, folder));
            Thread.sleep(100);
        }
    }
}
