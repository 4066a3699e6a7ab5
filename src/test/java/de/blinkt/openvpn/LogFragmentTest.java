package de.blinkt.openvpn;

import static com.garrevex.ovpn.AppHarness.keep;
import static com.garrevex.ovpn.AppHarness.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevex.i2vpn.R;
import com.garrevex.ovpn.AppHarness;
import com.garrevex.ovpn.Views.CountriesActivity;
import com.garrevex.ovpn.helper.TinyDB;

import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity window;
    private LogFragment fragment;

    /** Starts the app with AlwaysON off, so that LogFragment waits for a tap to connect. */
    @Before
    public void setUp() throws Exception {
        new TinyDB(app).putBoolean("AlwaysON", false);
        window = start().get();
        fragment = (LogFragment) window.getFragmentManager().findFragmentById(R.id.container);
        AppHarness.waitFor(() -> fragment.mService != null);
    }

    @After
    public void tearDown() {
        AppHarness.closeAll();
    }

    private String text(int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    private VpnProfile launch() {
        return launch(app, fragment);
    }

    /** Takes the LaunchVPN start the fragment made, runs it, and hands its service start to the bound service. */
    static VpnProfile launch(Application app, LogFragment fragment) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), intent.getComponent().getClassName());
        shadowOf(app).clearStartedServices();
        keep(Robolectric.buildActivity(LaunchVPN.class, intent).create());
        fragment.mService.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        return ProfileManager.get(app, intent.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"));
    }

    private static void report(int resid) {
        VpnStatus.updateStateString("", "", resid, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
    }

    @Test
    public void tapConnectsReportsStatesAndBytesThenTapDisconnects() {
        window.findViewById(R.id.state).performClick();
        VpnProfile profile = launch();
        assertTrue(profile.mName.startsWith("us-"));
        assertEquals("demo-user", profile.mUsername);
        assertTrue(profile.mConfig.contains("remote 127.0.0.1"));
        assertNotNull(ProfileManager.get(app, VpnProfile.secondProfile));
        TinyDB db = new TinyDB(app);
        assertEquals("Connecting", text(R.id.connect_state));
        assertEquals("connecting", db.getString("Network", null));

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Secured", text(R.id.connect_state));
        assertEquals("secured", db.getString("Network", null));

        VpnStatus.updateByteCount(4096, 2048);
        assertTrue(text(R.id.speedDown).endsWith("/s 4.0 KB"));
        assertTrue(text(R.id.speedUp).endsWith("/s 2.0 KB"));

        window.findViewById(R.id.state).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not connected", text(R.id.connect_state));
        assertEquals("notConnected", db.getString("Network", null));
    }

    @Test
    public void choosingAFreeCountryShowsItAndReconnectsPremiumIgnoresTap() {
        window.findViewById(R.id.country_view).performClick();
        Intent request = shadowOf(window).getNextStartedActivityForResult().intent;
        Activity picker = keep(Robolectric.buildActivity(CountriesActivity.class, request).setup()).get();
        ListView list = (ListView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).populateItems();

        list.getChildAt(2).performClick();
        assertFalse(picker.isFinishing());
        list.getChildAt(1).performClick();
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(1, result.getIntExtra("countryID", -1));
        assertEquals(0, result.getIntExtra("idSelectedCountry", -1));

        shadowOf(window).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals("Germany", text(R.id.country_name));
        assertEquals(R.drawable.de_img, shadowOf(((ImageView) window.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId());
        assertEquals("de-frankfurt.ovpn", launch().mName);
    }

    @Test
    public void thirdReconnectPicksNewServersOnceThenALaterOneDisconnectsWithOneDialog() {
        window.findViewById(R.id.state).performClick();
        launch();
        shadowOf(Looper.getMainLooper()).idle();

        report(R.string.state_reconnecting);
        report(R.string.state_reconnecting);
        assertNull(shadowOf(app).peekNextStartedActivity());
        report(R.string.state_reconnecting);
        assertEquals("Searching for new server", text(R.id.connect_state));
        assertEquals(LaunchVPN.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        report(R.string.state_reconnecting);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not connected", text(R.id.connect_state));
        assertEquals("Please Check Your Internet Connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        report(R.string.state_exiting);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void withoutConnectivityATapShowsTheConnectionDialog() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        window.findViewById(R.id.state).performClick();
        assertEquals("Please Check Your Internet Connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }
}
