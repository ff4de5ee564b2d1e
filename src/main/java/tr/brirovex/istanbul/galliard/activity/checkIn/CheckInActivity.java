/*
 * Finds a check-in branch near the user's current position and sends a check-in for it. onCreate
 * starts location through LocationHelper and asks for the map. The location callback stores a
 * non-zero fix in the static coordinates and asks for the map again, so that onMapReady centres
 * the camera and starts LoadBranchTask once per instance. That task fills part1 and part2 and
 * reveals the branch card. Tapping lay_check runs SendCheckInTask, which reads part1 and on
 * success opens RewardsActivity and finishes this screen.
 */
package tr.brirovex.istanbul.galliard.activity.checkIn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.skyfishjy.library.RippleBackground;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.LocationHelper;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.extras.PermissionHelper;

public class CheckInActivity extends AppCompatActivity implements OnMapReadyCallback {

    private LinearLayout lay_branch, lay_dismiss, layBack, lay_check;
    private Activity m_activity;
    private TextView tv_status_baslik;
    private TextView tv_status_message;
    RippleBackground rippleBackground;
    private LocationHelper mLocationHelper;
    SimpleDraweeView img;
    MyTextView title, address;
    //maps
    SupportMapFragment mapFragment;
    private GoogleMap mMap;
    String city, subCity;
    private TransparentProgressDialog pd;
    /**
     * Being static, these outlive the activity and are shared by every instance and by other
     * classes. Both tasks read them on background threads. The pair (0, 0) stands for no fix yet,
     * and both the location callback and onMapReady test for it.
     */
    public static double mLatitude, mLongitude;
    //connection
    public String part2, checkPart1, checkPart2;
    public String[] part1;



    /**
     * Set to 1 when the branch lookup is scheduled, so later onMapReady calls on the same instance
     * do not start a second LoadBranchTask.
     */
    int control = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in);
        m_activity = CheckInActivity.this;
        // A single dialog serves both tasks and the move to RewardsActivity. Each path shows it
        // before its work and dismisses it in onPostExecute. It is created before getLocation
        // because the callbacks started there show it.
        pd = new TransparentProgressDialog(m_activity, "", true);
        getLocation();

        title = findViewById(R.id.title);
        address = findViewById(R.id.address);
        lay_check = findViewById(R.id.lay_check);
        lay_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pd.show();
                // SendCheckInTask sends part1[0] and part1[1], which exist only after LoadBranchTask has
                // returned "true".
                new SendCheckInTask().execute("");
            }
        });

        img = findViewById(R.id.img);
        img.setImageURI(APP.main_user.getImage());
        lay_branch = findViewById(R.id.lay_branch);
        lay_dismiss = findViewById(R.id.lay_dismiss);
        lay_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        layBack = findViewById(R.id.layBack);
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tv_status_baslik = findViewById(R.id.tv_status_baslik);
        tv_status_message = findViewById(R.id.tv_status_message);
        rippleBackground = findViewById(R.id.content);

        rippleBackground.startRippleAnimation();

        lay_branch.setVisibility(View.GONE);
        // Hidden until LoadBranchTask finds a branch. This way lay_check can only be tapped once part1
        // is filled, and SendCheckInTask depends on that.
        lay_check.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // The dialog shown while RewardsActivity opens goes with this screen.
        if (pd != null)
            pd.dismiss();
        super.onDestroy();
    }

    //region get location
    private void getLocation() {
        // Each call builds a new helper and sets it as mLocationHelper. A retry after a zero fix
        // therefore works with a fresh helper.
        mLocationHelper = new LocationHelper(CheckInActivity.this);
        mLocationHelper.setCallback(mLocationCallback);
        // The helper is connected only when permission is already granted. Otherwise permission is
        // requested here and onRequestPermissionsResult connects it after a grant.
        if (PermissionHelper.isLocationPermissionsGranted(CheckInActivity.this))
            mLocationHelper.connectGoogleApi();
        else
            PermissionHelper.requestLocationPermissions(CheckInActivity.this);

        // The map is requested whether or not permission is held. The first onMapReady may
        // therefore see (0, 0) and only centre the camera.
        component();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A first grant starts the helper the way getLocation does when permission is held.
        if (PermissionHelper.isLocationPermissionsGranted(CheckInActivity.this))
            mLocationHelper.connectGoogleApi();
    }

    private void component() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        if (mapFragment != null) {
            // getMapAsync runs onMapReady once for each request. Every call to component therefore
            // leads to another onMapReady.
            mapFragment.getMapAsync(this);
        }
    }

    private LocationHelper.Callback mLocationCallback = new LocationHelper.Callback() {
        @Override
        public void onGoogleApiConnected() {
            // Updates are started only after the connection is reported. Connecting alone does not
            // deliver a fix.
            mLocationHelper.startLocationUpdates();
        }

        @Override
        public void onLocationReceived(final double latitude, final double longitude) {
            // The work runs one second later on the looper of the thread that created this
            // Handler. The coordinates are stored only then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLatitude = latitude;
                    mLongitude = longitude;

                    // A fix is accepted when either coordinate is non-zero. For example, (41.0,
                    // 0.0) passes, while (0.0, 0.0) goes to the retry branch.
                    if (mLongitude != 0 || mLatitude != 0) {
                        if (mLocationHelper != null)
                            mLocationHelper.disconnectGoogleApi();

                        Geocoder geocoder;
                        List<Address> addresses = null;
                        geocoder = new Geocoder(m_activity, Locale.getDefault());
                        try {
                            // At most one address is requested. On IOException addresses stays
                            // null, so city and subCity keep their earlier values and the flow
                            // continues to component regardless.
                            addresses = geocoder.getFromLocation(latitude, longitude, 1);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (addresses != null && addresses.size() > 0) {
                            city = addresses.get(0).getAdminArea();
                            subCity = addresses.get(0).getSubAdminArea();

                        } // end of if
                        // The map is asked for again, so onMapReady centres on this fix and starts
                        // the branch lookup.
                        component();
                    } else {
                        // A zero fix starts the whole location setup again: new helper, permission
                        // check, and another map request.
                        getLocation();
                    }
                }
            }, 1000);
        }

        @Override
        public void onError() {
        }
    };
    //endregion


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.setInfoWindowAdapter(new MyInfoWindowAdapter());
        // Before any fix this is (0, 0). Zoom 12 is used for every centring.
        LatLng position = new LatLng(mLatitude, mLongitude);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 12.0f));
        // This is the only place LoadBranchTask is started. A map that is ready before any non-zero
        // coordinates arrive is asked for again once a fix is stored.
        if ((mLongitude != 0.0 || mLatitude != 0.0) && control == 0) {
            // The lookup is delayed 1.5 seconds. control is set straight away, so an onMapReady
            // arriving in that gap does not schedule another.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pd.show();
                    new LoadBranchTask().execute("");
                }
            }, 1500);
            control = 1;
        }
    }

    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View myContentsView;

        MyInfoWindowAdapter() {
            myContentsView = getLayoutInflater().inflate(R.layout.z_info_window_layout, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the map's default window frame and makes the map ask
            // getInfoContents for the inner view.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // The view inflated once in the constructor is refilled and returned for every marker.
            TextView tvNm = myContentsView.findViewById(R.id.tv_name);
            tvNm.setText(marker.getTitle());
            TextView tvLoc = myContentsView.findViewById(R.id.tv_info);
            tvLoc.setText(marker.getSnippet());
            return myContentsView;
        }
    }

    //region connections
    @SuppressLint("StaticFieldLeak")
    private class LoadBranchTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {

            List<Pair> pairs = new ArrayList<Pair>();
            // The user id falls back to "0" when no user is set. Coordinates are sent as Java's
            // double text, for example "41.0082". Every value is passed through APP.base64Encode.
            pairs.add(new Pair("param1", APP.base64Encode((APP.main_user != null ? APP.main_user.id : "0"))));
            pairs.add(new Pair("param2", APP.base64Encode("" + mLatitude)));
            pairs.add(new Pair("param3", APP.base64Encode("" + mLongitude)));
            pairs.add(new Pair("param4", APP.base64Encode(APP.language_id)));
            pairs.add(new Pair("param5", APP.base64Encode("A")));

            // Response is XML
            String xml = APP.post(pairs, APP.path + "/checkIn/get_checkin_branch_data_list.php");

            // A null reply or the literal "fail" becomes "false", which onPostExecute reports as a
            // connection error.
            if (xml == null || xml.contentEquals("fail"))
                return "false";

            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(xml.getBytes()));
                NodeList nodes = doc.getElementsByTagName("row");

                // The body does not use i. Each row repeats the same lookup on the whole document,
                // and the last pass leaves the values kept.
                for (int i = 0; i < nodes.getLength(); i++) {
                    // The branch record is one string split on the literal "[#]". Index 0 is sent
                    // as param2 in SendCheckInTask, index 1 is the title (also sent as param3), and
                    // index 2 is the address.
                    part1 = APP.base64Decode(APP.getElement(doc, "part1")).split("\\[#\\]");
                    part2 = APP.base64Decode(APP.getElement(doc, "part2"));
                }

                // An empty decoded part1 splits to [""] and gives "error". When there are no rows,
                // part1 is still null on a first run, so part1[0] throws, and the catch below
                // turns that into "false".
                if (!part1[0].contentEquals(""))
                    return "true";
                else
                    return "error";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {

            if (pd != null)
                pd.dismiss();

            // result is one of "true", "error" or "false". "true" requires part1 to hold at least
            // three pieces, because indices 1 and 2 are read here. Split drops trailing empty
            // pieces, so "12[#]Branch[#]" yields only two.
            if (result.contentEquals("true")) {
                title.setText(part1[1]);
                address.setText(part1[2]);
                lay_branch.setVisibility(View.VISIBLE);
                lay_check.setVisibility(View.VISIBLE);

                // Plays the R.raw.right sound once a branch has been shown, and releases the player
                // when it ends.
                MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.right);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mediaPlayer.start();

            } else if (result.contentEquals("error"))
                APP.show_status(m_activity, 2, part2);
            else
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SendCheckInTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {

            List<Pair> pairs = new ArrayList<Pair>();
            // Same id fallback as in LoadBranchTask. param8 adds the device's android_id to the
            // check-in request.
            pairs.add(new Pair("param1", APP.base64Encode((APP.main_user != null ? APP.main_user.id : "0"))));
            // Relies on part1 having at least two pieces. The button that starts this task becomes
            // visible only after a "true" lookup.
            pairs.add(new Pair("param2", APP.base64Encode(part1[0])));
            pairs.add(new Pair("param3", APP.base64Encode(part1[1])));
            pairs.add(new Pair("param4", APP.base64Encode("" + mLatitude)));
            pairs.add(new Pair("param5", APP.base64Encode("" + mLongitude)));
            pairs.add(new Pair("param6", APP.base64Encode(APP.language_id)));
            pairs.add(new Pair("param7", APP.base64Encode("A")));
            pairs.add(new Pair("param8", APP.base64Encode(APP.android_id)));

            // Response is XML
            String xml = APP.post(pairs, APP.path + "/checkIn/send_checkin_request.php");

            if (xml == null || xml.contentEquals("fail"))
                return "false";

            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(xml.getBytes()));
                NodeList nodes = doc.getElementsByTagName("row");

                // Like the lookup loop, each pass reads the same elements, so the values from the
                // last row are kept.
                for (int i = 0; i < nodes.getLength(); i++) {
                    checkPart1 = APP.base64Decode(APP.getElement(doc, "part1"));
                    checkPart2 = APP.base64Decode(APP.getElement(doc, "part2"));
                }

                // Only an exact "OK" in part1 counts as success. If there are no rows and no
                // earlier request has set checkPart1, this line throws, and the result is "false".
                if (checkPart1.contentEquals("OK"))
                    return "true";
                else
                    return "error";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {

            if (pd != null)
                pd.dismiss();

            if (result.contentEquals("true")) {
                APP.show_status(m_activity, 1, checkPart2);
                // The server's message stays visible for 1.5 seconds. The dialog is then shown
                // again to cover the switch to RewardsActivity, and onDestroy dismisses it when
                // this screen finishes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pd.show();
                        startActivity(new Intent(m_activity, RewardsActivity.class));
                        finish();
                    }
                },1500);
            } else if (result.contentEquals("error"))
                APP.show_status(m_activity, 2, checkPart2);
            else
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
        }
    }
    //endregion
}
