package app.vpn;

import ir.renbetix.app.DnsVpnService;

/** Delivers a status on the main thread to the service's lastStatus and statusSink. */
public final class StatusTask implements Runnable {

    private final String status;

    public StatusTask(String status) {
        this.status = status;
    }

    @Override
    public final void run() {
        // Set even with no sink, so a screen opened later can still show it.
        DnsVpnService.lastStatus = status;
        // Read once, so a sink cleared after the check is never called.
        StringSink sink = DnsVpnService.statusSink;
        if (sink != null) sink.accept(status);
    }
}
