/*
 * Robolectric tests of MainActivity through its views: it opens from the launcher intent, typing
 * servers and tapping connect asks for VPN consent with request code 3873 or starts the service at
 * once when consent already exists, and disconnect sends another start that tears the tunnel down.
 * Robolectric only records started services, so runStartedService builds and runs the service from
 * the next recorded intent. status() drains the main looper first so posted statuses reach the
 * status view.
 */
package ir.renbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open() and used by tap and status, so each test calls open first.
     */
    private MainActivity activity;

    private MainActivity open() {
        // Resolves the launcher intent from the package manager and asserts it names MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * Sets the servers field before every click, so each tap, disconnect included, goes with the
     * given text.
     */
    private void tap(int id, String servers) {
        ((EditText) activity.findViewById(R.id.dns_servers)).setText(servers);
        activity.findViewById(id).performClick();
    }

    private String status() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /**
     * Takes and removes the next recorded start intent, then runs create and startCommand with it.
     */
    private ServiceController<DnsVpnService> runStartedService() {
        return Robolectric.buildService(DnsVpnService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Test
    public void launcherOpensTheScreenWithTheLastStatus() {
        // A status set before the screen exists must show once it opens.
        DnsVpnService.lastStatus = "revoked";
        open();
        assertEquals("revoked", status());
        assertTrue(activity.findViewById(R.id.connect).isShown() && activity.findViewById(R.id.disconnect).isShown());
    }

    @Test
    public void connectStartsTheTypedServersOnceApproved() {
        ShadowActivity screen = shadowOf(open());
        // The trailing comma and blank entry are dropped: the intent below carries only 127.0.0.1.
        tap(R.id.connect, "127.0.0.1, ");
        ShadowActivity.IntentForResult consent = screen.getNextStartedActivityForResult();
        // The consent screen goes out with request code 3873, the code the results below use.
        assertEquals(3873, consent.requestCode);
        // Consent now exists, so the service started after the result can establish its tunnel.
        ShadowVpnService.setPrepareResult(null);
        screen.receiveResult(consent.intent, Activity.RESULT_OK, null);
        // peek leaves the intent recorded for runStartedService to take.
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(List.of("127.0.0.1"), start.getStringArrayListExtra(DnsVpnService.EXTRA_DNS_SERVERS));
        runStartedService();
        assertEquals("connected", status());
    }

    @Test
    public void refusalOrALaterResultStartsNothingAndConsentStartsAtOnce() {
        open();
        tap(R.id.connect, "127.0.0.1");
        // A refusal starts nothing, and an OK delivered after it under the same request code
        // starts nothing either.
        activity.onActivityResult(3873, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(3873, Activity.RESULT_OK, null);
        assertNull(shadowOf(app).getNextStartedService());
        ShadowVpnService.setPrepareResult(null);
        // With consent in place, connect starts the service without a consent round trip; a blank
        // field gives an empty server list, not a missing extra.
        tap(R.id.connect, " ");
        assertEquals(List.of(), shadowOf(app).getNextStartedService()
                .getStringArrayListExtra(DnsVpnService.EXTRA_DNS_SERVERS));
    }

    @Test
    public void disconnectStopsTheTunnel() {
        open();
        ShadowVpnService.setPrepareResult(null);
        tap(R.id.connect, "127.0.0.1");
        ServiceController<DnsVpnService> controller = runStartedService();
        DnsVpnService service = controller.get();
        // Captured before disconnect so the final check inspects the executor that was running.
        ExecutorService workers = service.workers;
        tap(R.id.disconnect, "");
        // Disconnect arrives as another start intent, run here as start id 2 on the same service
        // instance.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("disconnected", status());
        assertNull(service.tunInterface);
        // Disconnect must shut the worker pool down and take the service out of the foreground.
        assertTrue(workers.isShutdown() && shadowOf(service).isForegroundStopped());
    }
}
