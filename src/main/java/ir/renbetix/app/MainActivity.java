/*
 * Screen that reads DNS server addresses, obtains VPN consent and starts or stops DnsVpnService
 * with intents. On creation it shows the service's last status and sets its TextView as the
 * service's static statusSink, cleared again in onDestroy. When consent is needed, the start
 * intent waits in pendingVpnRequest until onActivityResult completes it.
 */
package ir.renbetix.app;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import plugin.PermissionRequest;

import base.BaseActivity;

public final class MainActivity extends BaseActivity {

    public static final int DEFAULT_VALUE = 0;

    /**
     * Links the consent activity started here to its result in onActivityResult.
     */
    private static final int VPN_PERMISSION_REQUEST = 3873;

    /**
     * Holds the deferred service start between showing the consent screen and receiving its
     * result; cleared once the result arrives.
     */
    public PermissionRequest pendingVpnRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EditText servers = findViewById(R.id.dns_servers);
        TextView status = findViewById(R.id.status);
        status.setText(DnsVpnService.lastStatus);
        // Cleared in onDestroy so the static field stops referencing this activity's view.
        DnsVpnService.statusSink = status::setText;
        // Input ",x y" splits into "", "x", "y"; the filter drops the empty first element, leaving
        // x and y.
        findViewById(R.id.connect).setOnClickListener(v -> {
            // Blank entries are dropped; an empty list keeps the service's servers.
            ArrayList<String> list = Arrays.stream(servers.getText().toString().split("[,\\s]+"))
                    .filter(s -> !s.isEmpty()).collect(Collectors.toCollection(ArrayList::new));
            Intent start = new Intent(this, DnsVpnService.class)
                    .putStringArrayListExtra(DnsVpnService.EXTRA_DNS_SERVERS, list);
            // prepare returns null when consent was already given, so the service starts at once.
            Intent consent = VpnService.prepare(this);
            if (consent == null) {
                startService(start);
                return;
            }
            pendingVpnRequest = granted -> {
                if (granted) startService(start);
            };
            startActivityForResult(consent, VPN_PERMISSION_REQUEST);
        });
        // Stopping goes through startService with ACTION_STOP, which the service handles by
        // tearing down and stopping itself.
        findViewById(R.id.disconnect).setOnClickListener(v -> startService(
                new Intent(this, DnsVpnService.class).setAction(DnsVpnService.ACTION_STOP)));
    }

    @Override
    protected void onDestroy() {
        DnsVpnService.statusSink = null;
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code go to the base class.
        if (requestCode == VPN_PERMISSION_REQUEST) {
            PermissionRequest request = this.pendingVpnRequest;
            if (request != null) {
                // Only approval completes the request with true; a cancel gives false.
                request.complete(resultCode == RESULT_OK);
            }
            this.pendingVpnRequest = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
