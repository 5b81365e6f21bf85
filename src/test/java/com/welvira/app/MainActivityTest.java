package com.welvira.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends BridgeTest {

    @Test
    public void startsTheBridgeWithWelviraSppAndAnswersListBonded() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("WelviraSpp"));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice named = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(named).setName("WELVIRA Meter");
        BluetoothDevice nameless = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(named);
        bonded.add(nameless);
        shadowOf(adapter).setBondedDevices(bonded);

        JSONObject answer = call("listBonded", "{}");

        assertEquals(true, answer.getBoolean("success"));
        JSONArray devices = answer.getJSONObject("data").getJSONArray("devices");
        assertEquals(2, devices.length());
        assertEquals("WELVIRA Meter", devices.getJSONObject(0).getString("name"));
        assertEquals("00:11:22:33:44:55", devices.getJSONObject(0).getString("address"));
        assertEquals("66:77:88:99:AA:BB", devices.getJSONObject(1).getString("name"));
        assertEquals("66:77:88:99:AA:BB", devices.getJSONObject(1).getString("address"));
    }
}
