/*
 * Connects JavaScript calls to a native library and to VPNService, reporting results mostly as
 * events rather than call results. connect stores its options and key, then either reports success
 * at once for the all-f ID or asks for VPN consent. Once consent is granted, startVpnGranted runs
 * jni_initiator, starts forwarding on port 4360 and starts VPNService. Outcomes reach JavaScript
 * as "msgConnection" events whose "st" is "ok ..." or "exit". Separately, appCommunicationCreate
 * opens a loopback server; each accepted connection gets a ClientHandler thread whose bytes become
 * base64 "msgAppCommunication" events, and appCommunicationWrite sends lines back by list index.
 * State is shared with VPNService through its static dongleID, permission and mstop fields.
 */
package network.goodip.capacitor.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@CapacitorPlugin(name = "Client")
public class ClientPlugin extends Plugin {
    // PROXY
    private String              mproxyIp                = "";
    private int                 mproxyPort              = 0;
    /**
     * These options are copied from the connect arguments and read later in startVpnGranted, which
     * may run only after the consent activity returns, so they must live on the instance.
     */
    private String              mdongleID               = "";
    private String              msubID                 = "";
    private boolean             mforceServerDNS         = false;
    private boolean             mforceUDP               = false;
    private String              muserID                 = "0";
    /**
     * Holds the value jni_initiator returned; it is also copied to VPNService.permission, where it
     * selects the DNS server.
     */
    private int                 mpermission             = 0;
    /**
     * Loopback listener bound by appCommunicationCreate and used by its accept thread.
     */
    private ServerSocket        serverSocket;
    /**
     * Synchronized because the accept thread adds handlers while plugin calls read them;
     * appCommunicationWrite looks a handler up by its position here.
     */
    private List<ClientHandler> mClientHandlers;



    /**
     * Formats only when arguments are given, so PRINTF("100%") with no args is logged unchanged
     * instead of failing in String.format.
     */
    public static void PRINTF(String format, Object... args) {
        Log.i("GoodIP Console",args.length == 0 ? format : String.format(format, args));
    }
    static {
        // Runs once at class initialisation, so the native methods below are bound before any of
        // them is called.
        System.loadLibrary( "client" );
    }

    /**
     * The returned int becomes the permission value used for DNS selection in VPNService.
     */
    private native int jni_initiator(String dongleID, String subID, boolean forceServerDNS, boolean forceUDP, String userID);
    private native void jni_key( String key );
    /**
     * Static so startVpnGranted and stopVpn can start and stop forwarding.
     */
    public static native void jni_forwardTraffic(int port);
    public static native void jni_stopTraffic();

    /**
     * Returns true if any known network has VPN transport and lacks NOT_VPN; its result only feeds
     * the diagnostic log in load.
     */
    private boolean isAVPNRunning() {
        ConnectivityManager cm = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Looks for any network that has VPN transport without the
        // not-VPN capability.
        Network networks[] = cm.getAllNetworks();

        if (networks != null) {
            for (Network n : networks) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                        !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * VPNService.dongleID is static and set by startVpnGranted, so a plugin instance loaded while
     * it is non-empty re-announces "ok <id>" after a 2000 ms delay on the main thread.
     */
    @Override
    public void load() {

        PRINTF( "ClientPlugin load isAVPNRunning:"+isAVPNRunning() );
        PRINTF( "ClientPlugin load VPNService.dongleID:"+ VPNService.dongleID );
        if( !"".equals(VPNService.dongleID) ) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    JSObject jsObject = new JSObject();
                    jsObject.put("st", "ok "+VPNService.dongleID);
                    notifyListeners("msgConnection", jsObject);
                }
            }, 2000);
        }
    }

    // to check version & type
    @PluginMethod
    public void version(PluginCall call) {
        // The call always resolves; if the package lookup fails, the object is returned empty.
        JSObject jsObject = new JSObject();

        try {
            PackageInfo packageInfo = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);

            jsObject.put("type",        "android");
            jsObject.put("versionCode", packageInfo.versionCode);
            jsObject.put("versionName", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        call.resolve(jsObject);
    }

    /**
     * Resolves with ret 0 straight away; the real outcome, including a refused consent, arrives
     * later as a msgConnection event.
     */
    @PluginMethod
    public void connect(PluginCall call) {
        // start connection
        mforceServerDNS = call.getBoolean("forceServerDNS");
        mforceUDP = call.getBoolean("forceUDP");
        mdongleID   = call.getString("ID");
        msubID  = call.getString("s");
        muserID = call.getString("userID");
        // The key is handed to native code before jni_initiator runs in startVpnGranted.
        jni_key( call.getString("k") );

        // The ID "ffffffffffff" skips consent and all native setup and reports "ok ffffffffffff_0"
        // at once; disconnect checks the same value.
        if( mdongleID.compareTo("ffffffffffff") == 0 ) {
            PRINTF("DEMO DONGLE: connect");
            JSObject jsObject = new JSObject();
            jsObject.put("st", "ok " + mdongleID+"_0");
            notifyListeners("msgConnection", jsObject);
        } else {
            startVpn(call);
        }

        JSObject jsObject = new JSObject();
        jsObject.put("ret", 0);
        call.resolve(jsObject);
    }

    /**
     * Always emits "exit" and resolves with ret 0, whether or not a VPN was running.
     */
    @PluginMethod
    public void disconnect(PluginCall call) {
        // stop connection
        if( mdongleID.compareTo("ffffffffffff") == 0 ) {
            PRINTF("DEMO DONGLE: disconnect");
        } else {
            stopVpn();
        }
        JSObject jsObject = new JSObject();
        jsObject.put("st", "exit");
        notifyListeners("msgConnection", jsObject);

        jsObject = new JSObject();
        jsObject.put("ret", 0);
        call.resolve(jsObject);
    }




    /**
     * Setting mstop ends VPNService's alive loop, which polls it every 100 ms, before native
     * forwarding is stopped.
     */
    private void stopVpn() {
        PRINTF( "stopVpn" );
        VPNService.mstop = true;
        jni_stopTraffic();
    }

    /**
     * VpnService.prepare returns an Intent when the user must still grant consent; null means
     * consent is already held, so the callback runs directly with a null result.
     */
    private void startVpn(PluginCall call) {
        PRINTF( "startVpn" );
        Intent intent = VPNService.prepare( getContext() );
        if (intent != null) {
            // The string must match the @ActivityCallback method name, or Capacitor cannot route
            // the result.
            startActivityForResult(call, intent, "startVpnGranted");
        } else {
            startVpnGranted(call, null);
        }
    }
    /**
     * A null result marks the direct path; only a consent result other than RESULT_OK aborts with
     * "exit". The permission is stored in VPNService's static field before startService, because
     * the service reads it when it builds its DNS settings.
     */
    @ActivityCallback
    private void startVpnGranted(PluginCall call, ActivityResult result) {
        if (result != null && result.getResultCode() != Activity.RESULT_OK) {
            JSObject jsObject = new JSObject();
            jsObject.put("st", "exit");
            notifyListeners("msgConnection", jsObject);
            return;
        }

        PRINTF( "startVpnGranted dongle:"+mdongleID+" perm:"+mpermission);
        VPNService.dongleID = mdongleID;
        VPNService.permission = mpermission = jni_initiator(mdongleID, msubID, mforceServerDNS, mforceUDP, muserID);

        jni_forwardTraffic( 4360 );
        // VPN service
        getContext().startService(new Intent(getContext(), VPNService.class));

        JSObject jsObject = new JSObject();
        jsObject.put("st", "ok " + mdongleID+"_"+msubID);
        notifyListeners("msgConnection", jsObject);
    }



    // socket to frontend app
    @PluginMethod
    public void appCommunicationCreate(PluginCall call) {
        final int port = call.getInt("port");

        try {
            // Binding to the loopback address with a backlog of 50 accepts only on-device
            // connections; a bind failure, such as a port already in use, rejects the call.
            serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (Exception e) {
            call.reject(e.getMessage());
            return;
        }
        mClientHandlers = Collections.synchronizedList(new ArrayList<>());

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The counter i becomes the handler's idx; exceptions from accept are swallowed,
                // and the loop never exits.
                for( int i=0; true; i++ ) {
                    try {
                        Socket clientSocket = serverSocket.accept();
                        PRINTF( "Android appCommunicationCreate socket port:"+port+" i:"+i );
                        ClientHandler clientHandler = new ClientHandler(clientSocket, i, port);
                        mClientHandlers.add(clientHandler);
                        Thread t = new Thread(clientHandler);
                        t.start();
                    } catch (Exception e) {
                    }
                }
            }
        }, "socketServer "+port);
        thread.start();

        JSObject jsObject = new JSObject();
        jsObject.put("ret", 0);
        call.resolve(jsObject);
    }


    /**
     * idx is a position in mClientHandlers; write uses println, so a line separator is appended to
     * the data.
     */
    @PluginMethod
    public void appCommunicationWrite(PluginCall call) {
        int port = call.getInt("port");
        int idx   = call.getInt("idx");
        String s  = call.getString("data");

        PRINTF("Android appCommunicationWrite port:" + port + " idx:" + idx + " " + s);
        mClientHandlers.get(idx).write(s);

        JSObject jsObject = new JSObject();
        jsObject.put("ret", 0);
        call.resolve(jsObject);
    }

    /**
     * Reads one accepted socket on its own thread and forwards each read chunk to JavaScript,
     * tagged with the listener port and connection index.
     */
    public class ClientHandler implements Runnable {
        private Socket clientSocket;
        private PrintWriter out;
        private int        idx;
        private int        port;

        public ClientHandler(Socket socket, int idx, int port) {
            clientSocket = socket;
            this.idx = idx;
            this.port = port;
            try {
                // Autoflush is on, so each println is sent immediately.
                out = new PrintWriter(clientSocket.getOutputStream(), true);
            } catch (Exception e) {
            }
        }

        @Override
        public void run() {
            // Handle client connections here
            try {
                // Each read returns at most 10240 bytes, and each chunk becomes one event, so one
                // sender message may be split across events or several may share one event.
                while (true) {
                    InputStream inputStream = clientSocket.getInputStream();
                    byte[] buffer = new byte[10240];
                    int bytesRead = inputStream.read(buffer);
                    // A return of -1 means the peer closed the stream, which ends this handler.
                    if (bytesRead<=0) {
                        clientSocket.close();
                        break;
                    }

                    JSObject jso = new JSObject();
                    jso.put("port", port);
                    jso.put("idx", idx);
                    jso.put("base64", true );
                    // Base64.DEFAULT wraps lines every 76 characters, so the receiver must decode
                    // while ignoring line breaks.
                    jso.put("data", Base64.encodeToString(buffer, 0, bytesRead, Base64.DEFAULT));
                    if( bytesRead<=16 ) {
                        PRINTF("Android Socket idx:" + idx + " data: " + new String(buffer, 0, bytesRead, StandardCharsets.UTF_8));
                    }
                    // Qualified with ClientPlugin.this because notifyListeners belongs to the
                    // enclosing plugin.
                    ClientPlugin.this.notifyListeners("msgAppCommunication", jso);
                }
            } catch (Exception e) {
                close();
            }
        }

        public void write(String s) {
            out.println(s);
        }

        /**
         * Errors during close are ignored so that both closes are attempted.
         */
        public void close() {
            try {
                PRINTF("Android Socket close idx:" + idx);
                out.close();
                clientSocket.close();
            } catch (Exception e) {
            }
        }
    }
}
