package network.goodip.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's VPN: a Robolectric shadow of VpnService.Builder, which the JVM can't run
 * (no numeric address parsing, no system services, no detachable file descriptors).
 * It keeps the addresses, routes and DNS servers asked for; establish() gives a descriptor on a
 * temporary file in place of the tun device, and records this builder in {@link #established}.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static volatile ShadowVpnServiceBuilder established;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    /**
     * Ignores the package, unlike Android, which records it and throws NameNotFoundException when
     * no such package is installed.
     */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        established = this;
        // The caller hands the number to the proxy, which owns it from then on: nothing is closed here.
        return new ParcelFileDescriptor(fd) {
            @Override
            public int detachFd() {
                return getFd();
            }
        };
    }
}
