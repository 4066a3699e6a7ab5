/*
 * Shows the VPN connection screen: the chosen country and flag, a tappable state area that
 * connects or disconnects, and live up and down traffic. Connecting picks two random config URIs
 * for the current country, imports them as two profiles and hands the first to LaunchVPN, while
 * the second's UUID goes into a static field of VpnProfile. OpenVPNService is bound in onStart so
 * DisConnect can stop the tunnel. VpnStatus state and byte-count callbacks, registered in onResume
 * and removed in onStop, drive the background, the texts and a retry counter. The country list,
 * selected index, reconnect counter and a coarse network state are kept in TinyDB across lifecycle
 * calls.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevex.ovpn.Views.CountriesActivity;
import com.garrevex.ovpn.Views.SettingsActivity;
import com.garrevex.ovpn.helper.ConnectionDetector;
import com.garrevex.ovpn.helper.TinyDB;
import com.garrevex.ovpn.models.ConfigConverter;
import com.garrevex.ovpn.models.Country;
import com.garrevex.ovpn.models.Setting;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.Random;

public class LogFragment extends Fragment implements VpnStatus.StateListener, VpnStatus.ByteCountListener {
    private ImageView country_flag;
    private TextView country_name, mConnectStatus, mUpStatus, mDownStatus;
    private LinearLayout mainLayout;
    private int countryID;
    ArrayList<Country> countries;
    private ArrayList<String> ovpnFiles;
    private TextView connectState1, connectState2;
    /**
     * Counts Reconnecting events before a fresh server pair is tried; restored from TinyDB in
     * onResume, saved in onStop, and reset to 1 on Connected, Not running or Exiting.
     */
    private int reconnectCounter = 1;
    /**
     * Set once a fresh server pair has been requested after repeated reconnects; while it is set,
     * a further Reconnecting event disconnects and a stop shows the failure dialog.
     */
    private boolean reconnected = false;
    /**
     * Holds "notconnecting", "connecting" or "secured" as set in updateState; the state area's
     * click handler connects only on "notconnecting" and disconnects otherwise.
     */
    private String stateOfConnection = "notconnecting";
    /**
     * Selects the xlarge variants of the background drawables in updateState.
     */
    private boolean isXLarge = false;
    private Setting setting;
    /**
     * Polls for VPN permission: onTick does nothing, so each run ends in onFinish after about 100
     * ms. onFinish restarts the timer while VpnService.prepare still returns an intent, and once
     * it returns null calls Connect(false), so the import runs again without restarting the poll.
     */
    CountDownTimer countDownTimer = new CountDownTimer(100, 3000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Any exception here ends the polling with no retry and no message.
            try {
                Intent intentPermission = VpnService.prepare(getActivity());
                if (intentPermission == null) {
                    Connect(false);
                } else {
                    countDownTimer.start();
                }
            } catch (Exception e) {
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.logmenu, menu);

        // Drops the toggle_time menu item when the resource flag says the log sliders are always
        // visible.
        if (getResources().getBoolean(R.bool.logSildersAlwaysVisible)) {
            menu.removeItem(R.id.toggle_time);
        }
    }
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.log_fragment, container, false);
        country_flag = (ImageView) v.findViewById(R.id.flag);
        country_name = (TextView) v.findViewById(R.id.country_name);
        mainLayout = (LinearLayout) v.findViewById(R.id.linView);
        connectState1 = (TextView) v.findViewById(R.id.connect_state);
        connectState2 = (TextView) v.findViewById(R.id.connect_state2);
        mUpStatus = (TextView) v.findViewById(R.id.speedUp);
        mDownStatus = (TextView) v.findViewById(R.id.speedDown);
        mConnectStatus = (TextView) v.findViewById(R.id.speedStatus);
        TinyDB tinyDB = new TinyDB(getActivity());
        countries = tinyDB.getListObject("countries");
        setting = (Setting) tinyDB.getObject("setting",Setting.class);
        Resources res = getResources();
        // Any failure reading the saved country, its servers or its flag resource falls back to
        // the us_img flag; the name and server list keep whatever was set before the failure.
        try {
            countryID = tinyDB.getInt("country_id",0);
            country_name.setText(countries.get(countryID).getName());
            ovpnFiles = countries.get(countryID).getServers();

            int resID = res.getIdentifier(countries.get(countryID).getImage_name(), "drawable", getActivity().getPackageName());
            Drawable drawable = res.getDrawable(resID);
            country_flag.setImageDrawable(drawable);
        } catch (Exception e) {
            int resID = res.getIdentifier("us_img", "drawable",getActivity().getPackageName());
            Drawable drawable = res.getDrawable(resID);
            country_flag.setImageDrawable(drawable);
        }
        // Auto-connect defaults to on, but it only fires when the stored network state is
        // notConnected, which is also the default when nothing was saved and what updateState
        // writes on Not running or Exiting.
        boolean isOn = tinyDB.getBoolean("AlwaysON",true);
        countries.get(countryID).setIsSelect(true);
        int screenLayout = getActivity().getResources().getConfiguration().screenLayout;
        // Masks the size bits out of screenLayout so only the xlarge size class sets the flag.
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            isXLarge = true;
        }
        if(isOn){
            if(tinyDB.getString("Network","notConnected").equals("notConnected")) {
                countries.get(countryID).setIsSelect(true);
                Connect(true);
            }
        }

        LinearLayout layoutState = (LinearLayout) v.findViewById(R.id.state);
        layoutState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An idle state reloads the server list for the current country before connecting;
                // connecting and secured states both disconnect.
                if(stateOfConnection.equals("notconnecting")){
                    ovpnFiles = countries.get(countryID).getServers();
                    Connect(true);
                }else{
                    DisConnect();
                }
            }
        });
        ImageButton btnSettings=(ImageButton)v.findViewById(R.id.btn_settings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SettingsActivity.class);
                i.putExtra("setting",setting);
                startActivity(i);

            }
        });

        LinearLayout btnAllCountries = (LinearLayout) v.findViewById(R.id.country_view);
        btnAllCountries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), CountriesActivity.class);
                i.putExtra("countries", countries);
                // Request code 1 is matched in onActivityResult, which applies the picked country
                // and reconnects.
                startActivityForResult(i, 1);
            }
        });
        return v;
    }

    /**
     * Draws two independent random indexes in [0, server count) and uses them on the country's URI
     * list, so both may pick the same file; with 3 servers each index is 0, 1 or 2. nextInt throws
     * IllegalArgumentException when the server list is empty. With ok set and permission missing,
     * the permission poll starts, but the import and launch still run right away; without internet
     * only an error dialog appears.
     */
    private void Connect(boolean ok) {
        Random r = new Random();
        int Low = 0;
        int High = ovpnFiles.size();
        int random1 = r.nextInt(High - Low);
        int random2 = r.nextInt(High - Low);
        Uri uri1 = Uri.parse(countries.get(countryID).getUriFiles().get(random1));
        Uri uri2 = Uri.parse(countries.get(countryID).getUriFiles().get(random2));
        ConnectionDetector cd = new ConnectionDetector(getActivity());
        if(cd.isConnectingToInternet()) {
            if (ok) {
                Intent intentPermission = VpnService.prepare(getActivity());
                if (intentPermission != null) {
                    countDownTimer.start();
                }
            }
            startConfigImport(uri1, uri2);
        }else{
            showConfigErrorDialog("Connection Failed", "Please Check Your Internet Connection.");
        }
    }
    @Override
    public void onStart() {
        super.onStart();

        Intent intent = new Intent(getActivity(), OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE starts the service if needed; mConnection then stores the instance in
        // mService, and onDestroy unbinds it.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
    /**
     * Marks the connected profile as disconnected first, then stops the tunnel through the
     * management interface only if the service is bound and has one; otherwise only the profile
     * flag changes.
     */
    public void DisConnect(){
        ProfileManager.setConntectedVpnProfileDisconnected(getActivity());
        if (mService != null && mService.getManagement() != null)
            mService.getManagement().stopVPN(false);
    }

    protected OpenVPNService mService;

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        final String down;
        final String up;
        // Format argument 2, the halved diff formatted as a rate, is printed first, and argument
        // 1, the running total, second, giving text shaped like rate/s total.
        down = String.format("%2$s/s %1$s",
                OpenVPNService.humanReadableByteCount(in,false),
                OpenVPNService.humanReadableByteCount(diffIn/2,true));

        up = String.format("%2$s/s %1$s",
                OpenVPNService.humanReadableByteCount(out,false),
                OpenVPNService.humanReadableByteCount(diffOut/2,true));
        // Returns before touching the UI if the views were never created or the fragment is
        // detached; the text is posted to the UI thread because Android views may only be changed
        // there.
        if(mUpStatus == null || mDownStatus == null || getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUpStatus.setText(up);
                mDownStatus.setText(down);
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // Restores the retry count saved in onStop, starting at 1 when none was stored.
        reconnectCounter = new TinyDB(getActivity()).getInt("reconnectCounter",1);
        VpnStatus.country = countries.get(countryID).getName();
        // Registration here and removal in onStop mean state and traffic callbacks arrive only
        // while the fragment is resumed.
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
        Intent i = new Intent(getActivity(), OpenVPNService.class);
        i.setAction("de.blinkt.openvpn.START_SERVICE");
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Result of the country picker started with request code 1
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Resources res = getResources();
                try {
                    // Stops the current tunnel and blocks the UI thread for 100 ms before
                    // switching to the picked country.
                    DisConnect();
                    Thread.sleep(100);
                    // A missing extra yields -1, which makes the list lookup throw and lands in
                    // the fallback-flag branch.
                    countryID = data.getIntExtra("countryID",-1);
                    int idSelectedCountry = data.getIntExtra("idSelectedCountry",-1);
                    country_name.setText(countries.get(countryID).getName());
                    ovpnFiles = countries.get(countryID).getServers();
                    countries.get(countryID).setIsSelect(true);
                    // Clears the mark on the previously selected country so that only the new one
                    // stays selected.
                    if(countryID!=idSelectedCountry)
                    countries.get(idSelectedCountry).setIsSelect(false);
                    int resID = res.getIdentifier(countries.get(countryID).getImage_name(), "drawable", getActivity().getPackageName());
                    Drawable drawable = res.getDrawable(resID);
                    country_flag.setImageDrawable(drawable);
                } catch (Exception e) {
                    int resID = res.getIdentifier("us_img", "drawable",getActivity().getPackageName());
                    Drawable drawable = res.getDrawable(resID);
                    country_flag.setImageDrawable(drawable);
                }
                // Runs whether or not the lookup above succeeded.
                Connect(true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onStop() {
        super.onStop();
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        // Saves the retry count so a later onResume continues from it.
        new TinyDB(getActivity()).putInt("reconnectCounter",reconnectCounter);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to OpenVPNService; keep a reference to the service instance
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            // The reference is what DisConnect uses to reach the management interface.
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the service goes away, so DisConnect then only marks the profile.
            mService = null;
        }
    };

    @Override
    public void updateState(final String state, final String logmessage, final int localizedResId, final VpnStatus.ConnectionStatus level, int rawResId) {


        // The check runs both before posting and inside the runnable because the fragment can be
        // detached in between, and getString or getActivity would then fail.
        if(isAdded()) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                    // States are matched by the resolved text of the localized resource, so each
                    // branch depends on that string reading exactly these words.
                    String cState = getString(localizedResId);
                    // Retry trace: the counter starts at 1, the first two Reconnecting events
                    // raise it to 2 and 3, and the third, seeing 3, sets reconnected, resets the
                    // counter to 0 and connects to a new random pair. Another Reconnecting event
                    // while reconnected is still set disconnects instead. Reconnecting also falls
                    // through to the final else below, which shows the connecting look.
                    if (cState.equals("Reconnecting")) {

                        if (!reconnected) {
                            if ((reconnectCounter == 3)) {
                                connectState1.setText("Searching for new server");
                                reconnected = true;
                                reconnectCounter = 0;
                                Connect(true);
                            } else {
                                reconnectCounter++;
                            }
                        } else {
                            DisConnect();
                        }
                    }
                    // Connected clears the retry state and stores "secured", so onCreateView skips
                    // auto-connect next time.
                    if (cState.equals("Connected")) {
                        // setBackground exists from API 16; older versions use the deprecated
                        // setBackgroundDrawable with the same drawables.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            if (isXLarge)
                                mainLayout.setBackground(getResources().getDrawable(R.drawable.securedxlarg));
                            else
                                mainLayout.setBackground(getResources().getDrawable(R.drawable.secured));

                        } else {
                            if (isXLarge)
                                mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.securedxlarg));
                            else
                                mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.secured));
                        }
                        connectState1.setText(R.string.secured);
                        connectState2.setText(R.string.notsecured_info);
                        stateOfConnection = "secured";
                        reconnected = false;
                        reconnectCounter = 1;
                        new TinyDB(getActivity()).putString("Network", "secured");

                    } else if (cState.equals("Not running") || cState.equals("Exiting")) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            if (isXLarge)
                                mainLayout.setBackground(getResources().getDrawable(R.drawable.notconnectingxlarg));
                            else
                                mainLayout.setBackground(getResources().getDrawable(R.drawable.notconnecting));
                        } else {
                            if (isXLarge)
                                mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.notconnectingxlarg));
                            else
                                mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.notconnecting));
                        }
                        connectState1.setText(R.string.notconnecting);
                        connectState2.setText(R.string.notconnecting_info);
                        stateOfConnection = "notconnecting";
                        reconnectCounter = 1;
                        new TinyDB(getActivity()).putString("Network", "notConnected");
                        // A stop after a fresh server pair was tried means the retry failed, so
                        // the failure dialog is shown once and the flag is cleared.
                        if (reconnected) {
                            reconnected = false;
                            showConfigErrorDialog("Connection Failed", "Please Check Your Internet Connection.");
                        }
                    } else if (cState.contains("permission")) {

                        // Permission states only reset the click state, leaving background and
                        // texts as they were.
                        stateOfConnection = "notconnecting";

                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            if (isXLarge)
                                mainLayout.setBackground(getResources().getDrawable(R.drawable.connectingxlarg));
                            else
                                mainLayout.setBackground(getResources().getDrawable(R.drawable.connecting));
                        } else {
                            if (isXLarge)
                                mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.connectingxlarg));
                            else
                                mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.connecting));
                        }
                        // While a retry is running, the "Searching for new server" text stays
                        // instead of the raw state name.
                        if (!reconnected)
                            connectState1.setText(cState);
                        connectState2.setText(R.string.connecting_info);
                        stateOfConnection = "connecting";
                        // Storing "connecting" also keeps onCreateView from starting another
                        // auto-connect.
                        new TinyDB(getActivity()).putString("Network", "connecting");
                    }
                    if(mConnectStatus != null)
                        mConnectStatus.setText(cState);
                }
                }
            });
        }
    }
    /**
     * Non-cancelable error dialog whose OK button finishes the hosting activity.
     */
    private void ShowAlertDialog(String errorMsg){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Error");
        builder.setCancelable(false);
        builder.setMessage(errorMsg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                getActivity().finish();
            }
        });
        builder.show();
    }


    /**
     * Plain dialog whose OK button only closes it, leaving the screen as it was.
     */
    void showConfigErrorDialog(String title,String content) {
        android.app.AlertDialog.Builder d = new android.app.AlertDialog.Builder(getActivity());
        d.setTitle(title);
        d.setMessage(content);
        d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        d.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onStart.
        if (mConnection != null)
            getActivity().unbindService(mConnection);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TinyDB tinyDB = new TinyDB(getActivity());
        // Saves the list with its selection marks and the chosen index so the next onCreateView
        // restores them.
        tinyDB.putListObject("countries",countries);
        tinyDB.putInt("country_id",countryID);

    }
    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Imports both URIs through ConfigConverter, saves them as two profiles and starts the first,
     * leaving the second's UUID in the static VpnProfile.secondProfile. Any exception ends the
     * attempt with no message shown.
     */
    private void startConfigImport(Uri uri1,Uri uri2) {
        try {
            ConfigConverter confcv = new ConfigConverter(getActivity());
            confcv.doImportIntent(uri1,uri2);
            String profileUUID1 = confcv.saveProfile1();
            String profileUUID2 = confcv.saveProfile2();
            VpnProfile profile = ProfileManager.get(getActivity(), profileUUID1);
            VpnProfile.secondProfile = profileUUID2;

            startVPN(profile);

        } catch (Exception e) {
            if (e.getMessage() != null) {
                e.getMessage();
            }
        }
    }

    /**
     * Hands the profile to LaunchVPN by its UUID string under the shortcutProfileUUID extra, using
     * ACTION_MAIN.
     */
    private void startVPN(VpnProfile profile) {
        Intent intent = new Intent(getActivity(), LaunchVPN.class);
        intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }
}
