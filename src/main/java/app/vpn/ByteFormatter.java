package app.vpn;

import ir.renbetix.app.DnsVpnService;

import java.util.function.IntFunction;

/**
 * Item i of an address: the decimal byte at offset + i (A), or, made with the service, the hex
 * 16-bit group at offset + 2i (AAAA).
 */
public final class ByteFormatter implements IntFunction<String> {

    private final DnsVpnService service;
    private final byte[] data;
    private final int offset;

    public ByteFormatter(byte[] data, int offset) {
        this(null, data, offset);
    }

    public ByteFormatter(DnsVpnService service, byte[] data, int offset) {
        this.service = service;
        this.data = data;
        this.offset = offset;
    }

    @Override
    public final String apply(int i) {
        // The mask turns a signed byte into 0 to 255, so byte -1 prints as "255".
        if (service == null) return Integer.toString(data[offset + i] & 0xFF);
        // Groups print in hex with no leading zeros, so 0x0DB8 prints as "db8".
        return Integer.toHexString(DnsVpnService.readUnsignedShort(data, offset + 2 * i));
    }
}
