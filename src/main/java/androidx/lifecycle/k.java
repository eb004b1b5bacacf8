package androidx.lifecycle;

import app.vpn.StringSink;

import ir.renbetix.app.DnsVpnService;

/** A task for the main thread; task 3 delivers a status to the service's lastStatus and activeService. */
public final class k implements Runnable {

    private final int task;
    private final Object value;

    public k(int task, Object value) {
        this.task = task;
        this.value = value;
    }

    @Override
    public final void run() {
        if (task == 3) {
            String status = (String) value;
            DnsVpnService.lastStatus = status;
            StringSink sink = DnsVpnService.activeService;
            if (sink != null) sink.accept(status);
        }
    }
}
