// Stands in for the TUN device that VpnService.Builder sets up on a phone: a Robolectric shadow.
// Addresses, routes and DNS servers are taken as they are; an app that isn't installed throws
// as on a phone; establish() gives a file that stands for the TUN.
package standin;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The apps left out of the last TUN that was established. */
    public static volatile List<String> excluded = new ArrayList<>();

    @RealObject private VpnService.Builder real;
    private final List<String> disallowed = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) { return real; }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) { return real; }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) { return real; }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String pkg) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0);
        disallowed.add(pkg);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        excluded = new ArrayList<>(disallowed);
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
