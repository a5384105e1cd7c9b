package network.goodip.capacitor.client;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class VPNService extends VpnService {

    static public String dongleID   = "";
    /**
     * Volatile because ClientPlugin sets it on another thread while the alive thread polls it.
     */
    static public volatile boolean mstop = false;
    static public int    permission = 0;

    private native int  leafStart(String config);
    private native int  leafStop();
    private ParcelFileDescriptor tunFd = null;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        ClientPlugin.PRINTF( "VPNService onStartCommand" );

        // Cleared here so that a stop left over from a previous session does not end this one at
        // once.
        mstop = false;
        Thread aliveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while( ! mstop ) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
                try {
                    // After a stop, the thread waits one more second before teardown.
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

                // detachFd releases ownership of the descriptor, so the ParcelFileDescriptor no
                // longer closes it itself.
                tunFd.detachFd();
                leafStop();
            }
        },"VPNAlive");
        aliveThread.start();

        Thread VPNtoSocks = new Thread(new Runnable() {
            @Override
            public void run() {
                Builder builder = new Builder();
                ClientPlugin.PRINTF( "package name "+getPackageName());


                try {
                    tunFd = builder.setSession("VPNtoSocks")
                            .setMtu(1500)
                            .addAddress("10.255.0.1", 30)
                            .addDnsServer(( permission == 5 || permission == 7 ? "203.0.113.10" : ( permission == 3 ? "1.1.1.3" : "1.1.1.1" )))
                            .addDisallowedApplication(getPackageName())
                            .addRoute("0.0.0.0", 0)
                            .establish();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                String config = "[General]\n"
                        + "loglevel = trace\n"
                        + "dns-server = "+(permission==5||permission==7?"203.0.113.10":(permission == 3?"1.1.1.3":"1.1.1.1"))+"\n"
                        + "tun-fd = REPLACE-ME-WITH-THE-FD\n"
                        + "[Proxy]\n"
                        + "Socks = socks, 127.0.0.1, 4360\n"
                        + "[Rule]\n"
                        + "FINAL, Socks\n";

                // Swaps the placeholder for the tun's numeric descriptor.
                config = config.replace("REPLACE-ME-WITH-THE-FD", String.format("%d", tunFd.getFd()));

                ClientPlugin.PRINTF( "VPNService leafStart starting permission:"+permission );
                // After leafStart returns, this thread closes the tun and stops the service.
                leafStart(config);
                ClientPlugin.PRINTF( "VPNService leafStart has returned" );
                try {
                    tunFd.close();
                } catch (IOException e) {
                }
                stopSelf();
            }
        }, "VPNtoSocket");
        VPNtoSocks.start();

        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        ClientPlugin.PRINTF( "VPNService onDestroy" );
        super.onDestroy();
    }

}
