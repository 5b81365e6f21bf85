package com.welvira.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth Classic SPP (serial-port profile, RFCOMM) bridge for WELVIRA.
 *
 * Lists bonded devices, discovers and pairs devices in range, opens an
 * RFCOMM socket, and streams the raw byte stream to the JavaScript layer
 * as strings.
 *
 * Every error is returned via call.reject(...), never thrown.
 */
@CapacitorPlugin(
    name = "WelviraSpp",
    permissions = {
        @Permission(alias = "btconnect",
                    strings = { Manifest.permission.BLUETOOTH_CONNECT }),
        @Permission(alias = "btscan",
                    strings = { Manifest.permission.BLUETOOTH_SCAN }),
        @Permission(alias = "location",
                    strings = { Manifest.permission.ACCESS_FINE_LOCATION })
    }
)
public class SppPlugin extends Plugin {

    /** Serial Port Profile service record UUID. */
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // One worker thread runs connect, write, disconnect and destroy teardown in the order they
    // were submitted. A write queued after a connect therefore sees that connection, and blocking
    // socket calls stay off the calling thread. Once destroy has shut it down, it drops a call that
    // still reaches the plugin rather than throwing on Capacitor's plugin thread.
    private final ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), new ThreadPoolExecutor.DiscardPolicy());

    // Volatile because the plugin thread, the worker and the reader thread all read these. socket
    // is published last in doConnect, and closeQuietly clears it together with the streams.
    private volatile BluetoothSocket socket;
    private volatile InputStream input;
    private volatile OutputStream output;
    private volatile Thread readerThread;
    private volatile BroadcastReceiver bondReceiver;
    private volatile BroadcastReceiver discoveryReceiver;

    // Devices already reported during the current discovery (dedup by address).
    private final Set<String> discoveredAny = new HashSet<>();
    // Addresses already reported with a real name. This is a subset of discoveredAny, and it lets
    // one named report through for a device that was first seen without a name.
    private final Set<String> discoveredWithName = new HashSet<>();

    /** True when we still need the dangerous BLUETOOTH_CONNECT permission. */
    private boolean needsPermission() {
        // Below API 31 BLUETOOTH_CONNECT does not exist, so nothing is requested there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && getPermissionState("btconnect") != PermissionState.GRANTED;
    }

    /**
     * True when discovery still needs permissions: BLUETOOTH_SCAN (+ CONNECT)
     * on API 31+, or fine location on older versions (where device discovery
     * is location-gated). CONNECT is folded in here so one request covers both.
     */
    private boolean needsDiscoveryPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return getPermissionState("btscan") != PermissionState.GRANTED
                    || getPermissionState("btconnect") != PermissionState.GRANTED;
        }
        return getPermissionState("location") != PermissionState.GRANTED;
    }

    // Every method that asks for permission shares this callback, so it dispatches on the original
    // method name. startDiscovery is checked first because it is judged by its own permission set,
    // which below API 31 is location only, not btconnect.
    @PermissionCallback
    private void permCallback(PluginCall call) {
        String method = call.getMethodName();
        if ("startDiscovery".equals(method)) {
            if (needsDiscoveryPermission()) {
                call.reject("Bluetooth/location permission was denied.");
                return;
            }
            doStartDiscovery(call);
            return;
        }
        if (getPermissionState("btconnect") != PermissionState.GRANTED) {
            call.reject("Bluetooth permission was denied.");
            return;
        }
        if ("listBonded".equals(method)) {
            doListBonded(call);
        } else if ("connect".equals(method)) {
            doConnect(call);
        } else if ("pair".equals(method)) {
            doPair(call);
        } else {
            // Reached only if a method routes through this callback without a branch here.
            call.reject("Unexpected method after permission grant: " + method);
        }
    }

    @PluginMethod
    public void listBonded(PluginCall call) {
        if (needsPermission()) {
            requestPermissionForAlias("btconnect", call, "permCallback");
            return;
        }
        doListBonded(call);
    }

    @PluginMethod
    public void connect(PluginCall call) {
        if (needsPermission()) {
            requestPermissionForAlias("btconnect", call, "permCallback");
            return;
        }
        doConnect(call);
    }

    @PluginMethod
    public void write(PluginCall call) {
        String data = call.getString("data");
        if (data == null) {
            call.reject("Missing 'data'.");
            return;
        }
        // Queued behind any pending connect or disconnect, so it writes to whichever connection
        // those leave.
        executor.execute(() -> {
            // Local copy, because the reader thread can run closeQuietly at any time. A close
            // during the write then surfaces as an IOException rather than a null stream.
            OutputStream out = this.output;
            if (out == null || socket == null) {
                call.reject("Not connected.");
                return;
            }
            try {
                // ISO-8859-1 maps 1:1 to bytes, preserving the raw byte stream.
                out.write(data.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
                out.flush();
                call.resolve();
            } catch (IOException e) {
                call.reject("Write failed: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Queued like write, so it runs after any pending connect. It resolves even when nothing
        // was connected.
        executor.execute(() -> {
            closeQuietly();
            call.resolve();
        });
    }

    @PluginMethod
    public void isConnected(PluginCall call) {
        // A snapshot; the link may drop right after this returns.
        BluetoothSocket s = socket;
        JSObject ret = new JSObject();
        ret.put("connected", s != null && s.isConnected());
        call.resolve(ret);
    }

    /**
     * Discover devices in range. Results stream back over the "deviceFound"
     * event; "discoveryFinished" fires when Android reports that discovery
     * has finished.
     */
    @PluginMethod
    public void startDiscovery(PluginCall call) {
        if (needsDiscoveryPermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Both aliases go in one request, matching what needsDiscoveryPermission checks on
                // API 31+.
                requestPermissionForAliases(
                        new String[] { "btscan", "btconnect" }, call, "permCallback");
            } else {
                requestPermissionForAlias("location", call, "permCallback");
            }
            return;
        }
        doStartDiscovery(call);
    }

    @PluginMethod
    public void stopDiscovery(PluginCall call) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null) {
            try {
                adapter.cancelDiscovery();
            } catch (SecurityException e) {
                // Ignore; the receiver is still torn down below.
            }
        }
        // The receiver goes away now, so discoveryFinished may not fire after stopDiscovery.
        unregisterDiscoveryReceiver();
        call.resolve();
    }

    /** Initiate pairing (the system pairing dialog appears). */
    @PluginMethod
    public void pair(PluginCall call) {
        if (needsPermission()) {
            requestPermissionForAlias("btconnect", call, "permCallback");
            return;
        }
        doPair(call);
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager mgr = (BluetoothManager)
                getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the service is unavailable; every caller treats that like Bluetooth being off.
        return mgr != null ? mgr.getAdapter() : null;
    }

    private void doListBonded(PluginCall call) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            call.reject("Bluetooth is not available or is turned off.");
            return;
        }
        JSArray devices = new JSArray();
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice d : bonded) {
                    JSObject o = new JSObject();
                    String name = d.getName();
                    // JS always gets a non-null name; an unnamed bond shows its address instead.
                    o.put("name", name != null ? name : d.getAddress());
                    o.put("address", d.getAddress());
                    devices.put(o);
                }
            }
        } catch (SecurityException e) {
            call.reject("Bluetooth permission missing: " + e.getMessage());
            return;
        }
        JSObject ret = new JSObject();
        ret.put("devices", devices);
        call.resolve(ret);
    }

    // Validates on the calling thread, then opens the socket on the worker, because connect()
    // blocks until the link is up or fails.
    private void doConnect(PluginCall call) {
        String address = call.getString("address");
        if (address == null || address.isEmpty()) {
            call.reject("Missing 'address'.");
            return;
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            call.reject("Bluetooth is not available or is turned off.");
            return;
        }
        // Discovery competes for bandwidth; cancel it before connecting.
        try {
            adapter.cancelDiscovery();
        } catch (SecurityException e) {
            // Ignore — we're about to fail/connect anyway.
        }
        // Drop the discovery receiver rather than waiting for a finish broadcast.
        unregisterDiscoveryReceiver();

        final BluetoothDevice device;
        try {
            // Only the uppercase colon form is accepted: "00:11:22:AA:BB:CC" works, while
            // "00:11:22:aa:bb:cc" throws and is rejected here.
            device = adapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            call.reject("Invalid Bluetooth address: " + address);
            return;
        }

        executor.execute(() -> {
            // Only one connection exists at a time. The old reader then finds that socket no
            // longer equals its own and exits without a "disconnected" event.
            closeQuietly(); // drop any previous connection
            BluetoothSocket sock = null;
            try {
                sock = device.createRfcommSocketToServiceRecord(SPP_UUID);
                sock.connect();
            } catch (IOException e) {
                // Fallback: retry over the insecure RFCOMM channel.
                try {
                    // The failed secure socket is closed before the insecure retry so it does not
                    // linger.
                    if (sock != null) {
                        try { sock.close(); } catch (IOException ignore) {}
                    }
                    sock = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    sock.connect();
                } catch (IOException e2) {
                    if (sock != null) {
                        try { sock.close(); } catch (IOException ignore) {}
                    }
                    // Only the insecure attempt's error reaches JS; the first failure's message is
                    // not reported.
                    call.reject("Could not connect to " + address
                            + ". Is the adapter plugged in with ignition on? ("
                            + e2.getMessage() + ")");
                    return;
                } catch (SecurityException e2) {
                    call.reject("Bluetooth permission missing: " + e2.getMessage());
                    return;
                }
            } catch (SecurityException e) {
                call.reject("Bluetooth permission missing: " + e.getMessage());
                return;
            }

            // Set the streams before publishing the socket: any thread
            // seeing socket != null must see non-null streams.
            try {
                input = sock.getInputStream();
                output = sock.getOutputStream();
                socket = sock;
            } catch (IOException e) {
                // All three are reset so a half-opened link is never visible as connected.
                try { sock.close(); } catch (IOException ignore) {}
                input = null;
                output = null;
                socket = null;
                call.reject("Connected but could not open data streams: " + e.getMessage());
                return;
            }
            // The reader gets its own socket and stream references, so later changes to the fields
            // cannot redirect it.
            startReader(sock, input);
            call.resolve();
        });
    }

    private void startReader(BluetoothSocket sock, InputStream in) {
        Thread t = new Thread(() -> {
            // Each "data" event carries 1 to 1024 bytes, exactly as read. A message from the
            // device may be split across events, or several may share one.
            byte[] buf = new byte[1024];
            int n;
            try {
                // The interrupt is checked only between reads. A blocked read ends when
                // closeQuietly closes the socket and read throws.
                while (!Thread.currentThread().isInterrupted()
                        && (n = in.read(buf)) >= 0) {
                    if (n > 0) {
                        // ISO-8859-1: lossless byte<->char mapping so the
                        // JS layer reconstructs the exact byte stream.
                        String chunk = new String(buf, 0, n,
                                java.nio.charset.StandardCharsets.ISO_8859_1);
                        JSObject data = new JSObject();
                        data.put("data", chunk);
                        notifyListeners("data", data);
                    }
                }
            } catch (IOException e) {
                // Socket closed or remote dropped.
            }
            // If this is still the active socket, the link died unexpectedly.
            if (socket == sock) {
                // Called from the reader itself, so closeQuietly skips the interrupt. The event
                // tells JS the link dropped without a disconnect call.
                closeQuietly();
                notifyListeners("disconnected", new JSObject());
            }
        }, "welvira-spp-reader");
        // Daemon so a stuck read cannot keep the process alive.
        t.setDaemon(true);
        readerThread = t;
        t.start();
    }

    /** Closes the streams and socket and interrupts the reader thread (unless called from it). */
    private synchronized void closeQuietly() {
        // Fields are cleared before anything is closed, so other threads see "not connected" at
        // once. Synchronized so that when the reader and the worker race, only one of them gets
        // the references and closes them.
        Thread t = readerThread;
        readerThread = null;
        InputStream in = input;
        input = null;
        OutputStream out = output;
        output = null;
        BluetoothSocket s = socket;
        socket = null;
        if (in != null) {
            try { in.close(); } catch (IOException ignore) {}
        }
        if (out != null) {
            try { out.close(); } catch (IOException ignore) {}
        }
        if (s != null) {
            try { s.close(); } catch (IOException ignore) {}
        }
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
        }
    }

    private void doStartDiscovery(PluginCall call) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            call.reject("Bluetooth is not available or is turned off.");
            return;
        }
        // Leftover receiver from a discovery that never finished cleanly.
        unregisterDiscoveryReceiver();
        try {
            adapter.cancelDiscovery(); // mutually exclusive with a new discovery
        } catch (SecurityException e) {
            // Ignore — startDiscovery below still works if not currently discovering.
        }
        // Reset on every run, so devices seen in an earlier discovery are reported again.
        discoveredAny.clear();
        discoveredWithName.clear();

        discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null) return;
                    final String address = device.getAddress();
                    if (address == null) return;
                    final String name;
                    final boolean bonded;
                    final int majorClass;
                    try {
                        name = device.getName();
                        bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
                        BluetoothClass btClass = device.getBluetoothClass();
                        // MISC when the class is unavailable.
                        majorClass = btClass != null
                                ? btClass.getMajorDeviceClass()
                                : BluetoothClass.Device.Major.MISC;
                    } catch (SecurityException e) {
                        // Without permission to read its details, the device is skipped rather
                        // than reported half-filled.
                        return;
                    }
                    boolean hasName = (name != null && !name.isEmpty());
                    boolean alreadyReported = discoveredAny.contains(address);
                    // If this address was already reported without a name, let a
                    // later FOUND event with a real name through; otherwise skip
                    // the duplicate.
                    boolean newInfo = hasName && !discoveredWithName.contains(address);
                    // Example for one address: the first nameless FOUND is reported with the
                    // address as its name. A later FOUND named "X" is reported again, and any
                    // further FOUND is skipped. That gives at most two events per address.
                    if (alreadyReported && !newInfo) return;
                    discoveredAny.add(address);
                    if (hasName) discoveredWithName.add(address);

                    JSObject data = new JSObject();
                    // Nameless device: fall back to displaying the address as
                    // its own display name instead of dropping it entirely.
                    data.put("name", hasName ? name : address);
                    data.put("address", address);
                    data.put("bonded", bonded);
                    data.put("majorClass", majorClass);
                    notifyListeners("deviceFound", data);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    notifyListeners("discoveryFinished", new JSObject());
                    // One-shot: the receiver ends with its discovery run.
                    unregisterDiscoveryReceiver();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before startDiscovery so no early FOUND broadcast is missed.
        getContext().registerReceiver(discoveryReceiver, filter);

        boolean started;
        try {
            started = adapter.startDiscovery();
        } catch (SecurityException e) {
            // Every failure path removes the receiver so none is left registered.
            unregisterDiscoveryReceiver();
            call.reject("Bluetooth permission missing: " + e.getMessage());
            return;
        }
        if (!started) {
            unregisterDiscoveryReceiver();
            call.reject("Could not start discovery.");
            return;
        }
        // Resolves once discovery has started; devices arrive later as events.
        call.resolve();
    }

    /**
     * Synchronized so concurrent callers can't clobber each other's
     * discoveryReceiver read/null-out.
     */
    private synchronized void unregisterDiscoveryReceiver() {
        BroadcastReceiver r = discoveryReceiver;
        discoveryReceiver = null;
        if (r != null) {
            try {
                getContext().unregisterReceiver(r);
            } catch (IllegalArgumentException e) {
                // Already unregistered, or registration never happened.
            }
        }
    }

    // Resolves with bonded: true at once if the device is already bonded. Otherwise the call stays
    // pending until a bond-state broadcast or the 35 s timeout settles it.
    private void doPair(PluginCall call) {
        String address = call.getString("address");
        if (address == null || address.isEmpty()) {
            call.reject("Missing 'address'.");
            return;
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            call.reject("Bluetooth is not available or is turned off.");
            return;
        }
        // Cancel any running discovery before pairing.
        try {
            adapter.cancelDiscovery();
        } catch (SecurityException e) {
            // Ignore — we're about to fail/pair anyway.
        }
        // Drop the discovery receiver rather than waiting for a finish broadcast.
        unregisterDiscoveryReceiver();

        final BluetoothDevice device;
        try {
            device = adapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            call.reject("Invalid Bluetooth address: " + address);
            return;
        }
        try {
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                JSObject ret = new JSObject();
                ret.put("bonded", true);
                call.resolve(ret);
                return;
            }
        } catch (SecurityException e) {
            call.reject("Bluetooth permission missing: " + e.getMessage());
            return;
        }

        // Tear down any stale bond receiver from an abandoned pairing.
        unregisterBondReceiver();

        final android.os.Handler timeoutHandler =
                new android.os.Handler(android.os.Looper.getMainLooper());
        // A one-slot holder, so the receiver, created first, can cancel the runnable assigned
        // below.
        final Runnable[] timeoutRunnable = new Runnable[1];

        bondReceiver = new BroadcastReceiver() {
            // A BOND_NONE only counts as a failure after BOND_BONDING was seen.
            private boolean sawBonding = false;

            @Override
            public void onReceive(Context context, Intent intent) {
                if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                    return;
                }
                BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bond broadcasts for every device arrive here; only the requested address counts.
                if (d == null || d.getAddress() == null || !d.getAddress().equals(address)) {
                    return;
                }
                int state = intent.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                if (state == BluetoothDevice.BOND_BONDING) {
                    sawBonding = true;
                } else if (state == BluetoothDevice.BOND_BONDED) {
                    // The timeout is cancelled first so the call is not rejected after it
                    // resolves.
                    timeoutHandler.removeCallbacks(timeoutRunnable[0]);
                    unregisterBondReceiver();
                    JSObject ret = new JSObject();
                    ret.put("bonded", true);
                    call.resolve(ret);
                } else if (state == BluetoothDevice.BOND_NONE && sawBonding) {
                    timeoutHandler.removeCallbacks(timeoutRunnable[0]);
                    unregisterBondReceiver();
                    call.reject("Pairing failed or was rejected.");
                }
            }
        };
        // Registered, with the timeout armed, before createBond so the BONDING transition cannot
        // be missed.
        getContext().registerReceiver(bondReceiver,
                new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        final BroadcastReceiver receiver = bondReceiver;
        timeoutRunnable[0] = () -> {
            // Only this call's receiver: a later pair call may have replaced it.
            if (bondReceiver == receiver) {
                unregisterBondReceiver();
            }
            call.reject("Pairing timed out.");
        };
        // The 35000 ms is counted from here, so it includes the time the user spends in the system
        // dialog.
        timeoutHandler.postDelayed(timeoutRunnable[0], 35000L);

        boolean started;
        try {
            started = device.createBond();
        } catch (SecurityException e) {
            timeoutHandler.removeCallbacks(timeoutRunnable[0]);
            unregisterBondReceiver();
            call.reject("Bluetooth permission missing: " + e.getMessage());
            return;
        }
        // On true the call is left unsettled here; the receiver or the timeout completes it.
        if (!started) {
            timeoutHandler.removeCallbacks(timeoutRunnable[0]);
            unregisterBondReceiver();
            call.reject("Could not start pairing.");
        }
    }

    private synchronized void unregisterBondReceiver() {
        BroadcastReceiver r = bondReceiver;
        bondReceiver = null;
        if (r != null) {
            try {
                getContext().unregisterReceiver(r);
            } catch (IllegalArgumentException e) {
                // Already unregistered, or registration never happened.
            }
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Socket teardown is queued behind any pending connect, so it also closes a connection
        // that finishes late, and the worker thread ends after it. Receivers are removed at once.
        executor.execute(this::closeQuietly);
        executor.shutdown();
        unregisterDiscoveryReceiver();
        unregisterBondReceiver();
        super.handleOnDestroy();
    }
}
