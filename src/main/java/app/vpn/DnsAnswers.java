package app.vpn;

/** summarizeResponse's result: the answers' summary and whether an A/AAAA address was in it. */
public final class DnsAnswers {

    /**
     * Empty when the message has no answers, as with the test's 11-byte message.
     */
    public final String summary;
    public final boolean hasAddress;

    public DnsAnswers(String summary, boolean hasAddress) {
        this.summary = summary;
        this.hasAddress = hasAddress;
    }
}
