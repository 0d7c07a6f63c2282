/*
 * Tests Wifi's static helpers against Robolectric's WifiManager and ConnectivityManager shadows.
 * It covers which predicate holds for each Wi-Fi state, switching the state with setState and its
 * false result when the change is refused or the permission is missing, connection checks on the
 * active network, and reading link speed and signal level.
 */
package com.yy.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.yy.gamesdk.utils.Wifi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    /**
     * JUnit makes a new instance for each test, so each test gets these fields fresh from the
     * Robolectric application.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    private static NetworkInfo network(int type, boolean connected) {
        // The detailed state is CONNECTED in every case, so a "false" network differs only in its
        // isConnected flag.
        return ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, connected);
    }

    @Test
    public void stateIsReadFromTheManagerAndSetStateSwitchesIt() {
        int[] states = {WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_ENABLING,
            WifiManager.WIFI_STATE_DISABLED, WifiManager.WIFI_STATE_DISABLING, WifiManager.WIFI_STATE_UNKNOWN};
        // For each of the five states, exactly one predicate must be true.
        for (int state : states) {
            shadowOf(wifi).setWifiState(state);
            assertEquals(state == WifiManager.WIFI_STATE_ENABLED, Wifi.isWifiEnabled(context));
            assertEquals(state == WifiManager.WIFI_STATE_ENABLING, Wifi.isWifiEnabling(context));
            assertEquals(state == WifiManager.WIFI_STATE_DISABLED, Wifi.isWifiDisabled(context));
            assertEquals(state == WifiManager.WIFI_STATE_DISABLING, Wifi.isWifiDisabling(context));
            assertEquals(state == WifiManager.WIFI_STATE_UNKNOWN, Wifi.isWifiUnknown(context));
        }

        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        // In the shadow, the switch takes effect at once, so the next read already sees the new
        // state.
        assertTrue(Wifi.setState(context, false));
        assertTrue(Wifi.isWifiDisabled(context));
        assertTrue(Wifi.setState(context, true));
        assertTrue(Wifi.isWifiEnabled(context));

        // refused, then forbidden: false, and the state stays
        shadowOf(wifi).setWifiModifiable(false);
        assertFalse(Wifi.setState(context, false));
        assertTrue(Wifi.isWifiEnabled(context));
        // The assertions that follow expect false and zeros from Wifi rather than an exception.
        shadowOf(wifi).setAccessWifiStatePermission(false);
        assertFalse(Wifi.setState(context, false));
        // No connection info has been set at this point, so 0 is expected.
        assertEquals(0, Wifi.getWifiSignalLevel(context));
        assertEquals(0, Wifi.getWifiLinkSpeed(context));
    }

    @Test
    public void connectedOnlyOnAConnectedWifiNetworkAndConnectionInfoIsRead() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
        assertTrue(Wifi.isWifiConnected(context));
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, false));
        // Shows that Wifi uses the isConnected flag, not only the network type.
        assertFalse(Wifi.isWifiConnected(context));
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
        // A connected mobile network does not count as Wi-Fi.
        assertFalse(Wifi.isWifiConnected(context));
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, the result is false rather than an exception.
        assertFalse(Wifi.isWifiConnected(context));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setLinkSpeed(54);
        shadowOf(wifi).setConnectionInfo(info);
        // The link speed is read from the connection info set just above.
        assertEquals(54, Wifi.getWifiLinkSpeed(context));
        // Robolectric's level ignores the RSSI (percent * (levels - 1)): five levels give 0..4
        try {
            ShadowWifiManager.setSignalLevelInPercent(1f);
            // 1.0 × (5 − 1) gives 4, the top level.
            assertEquals(4, Wifi.getWifiSignalLevel(context));
            ShadowWifiManager.setSignalLevelInPercent(0f);
            assertEquals(0, Wifi.getWifiSignalLevel(context));
        } finally {
            // The percent is a static shadow setting, so it is put back to 1f for other tests.
            ShadowWifiManager.setSignalLevelInPercent(1f);
        }
    }
}
