package app.vpn;

/** Takes each status the VPN service posts. */
public interface StringSink {
    /**
     * StatusTask calls this on the main thread.
     */
    void accept(String status);
}
