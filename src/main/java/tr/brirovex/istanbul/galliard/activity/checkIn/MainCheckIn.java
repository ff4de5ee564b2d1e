/*
 * Finds the branch nearest the user's location and lets them check in there. Once the
 * fine-location permission is granted, startPage builds the screen and requests the map.
 * onMapReady waits 1.5 seconds, then updateCoordinates reads a GPS fix and starts LoadBranchTask,
 * which fills the branch panel and the shared part1 array. Tapping the check panel runs
 * SendCheckInTask, which sends part1's first two entries with the same coordinates. Both tasks
 * post base64-encoded parameters, parse an XML reply and report failures through APP.show_status.
 * onResume reruns the map step, which hides the panels and starts a fresh lookup each time the
 * screen comes back.
 */
package tr.brirovex.istanbul.galliard.activity.checkIn;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.skyfishjy.library.RippleBackground;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.GPSTracker;
import tr.brirovex.istanbul.galliard.extras.MyTextView;

public class MainCheckIn extends AppCompatActivity implements OnMapReadyCallback {
    private TransparentProgressDialog pd;
    LinearLayout lay_branch, lay_check, lay_dismiss;
    MyTextView title, address;
    /**
     * Last fix stored by updateCoordinates on the main thread; both tasks read it in
     * doInBackground to build their latitude and longitude parameters.
     */
    private LatLng current_coordiantes;
    private GoogleMap googleMap;
    SimpleDraweeView img;
    protected static final int REQUEST_LOCATION = 0;
    private LocationManager mLocationManager;
    Activity m_activity;
    boolean show_status = false;
    /**
     * Set by startPage once the layout exists. onResume uses it to choose between refreshing the
     * map and building the page.
     */
    public boolean main_visible = false;
    /**
     * True while a branch lookup runs, so updateCoordinates starts no second one.
     */
    public boolean on_work = false;
    private TextView tv_status_baslik, tv_status_message;
    ImageView img_status;
    RippleBackground rippleBackground;
    /**
     * Branch fields from the lookup reply, split on the literal "[#]". Index 0 is sent as param2
     * at check-in, index 1 is shown as the title and sent as param3, and index 2 is shown as the
     * address. For example, "12[#]Kadikoy[#]Main St" gives ["12", "Kadikoy", "Main St"].
     */
    public String[] part1;
    /**
     * Server message from the lookup reply, shown when part1[0] is empty.
     */
    public String part2;
    public String checkPart1,checkPart2;
    int control = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        // Runtime permission requests exist only from API 23. On older versions the permission
        // comes with the install, so the page starts at once.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(m_activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Both branches make the same request, so the rationale case gets no extra
                // explanation. startPage then runs from onRequestPermissionsResult or onResume.
                if (ActivityCompat.shouldShowRequestPermissionRationale(m_activity,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(m_activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_LOCATION);
                } else {
                    ActivityCompat.requestPermissions(m_activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_LOCATION);
                }
            } else {
                startPage();
            }
        } else {
            startPage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION:
                // An empty grantResults array counts as a denial and leads to the settings dialog.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startPage();
                } else {
                    appSetting();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shown after a denial. Cancel closes the activity, and the other button opens this app's
     * details screen. main_visible is still false at this point, so coming back from that screen
     * with the permission granted starts the page in onResume.
     */
    private void appSetting() {
        final Dialog callDialog = new Dialog(m_activity);
        callDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        callDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        callDialog.setContentView(R.layout.z_dialog_selection);
        callDialog.setCancelable(true);
        callDialog.setCanceledOnTouchOutside(false);


        TextView txt_cancel = callDialog.findViewById(R.id.tv_cancel);
        txt_cancel.setText(getString(R.string.s_cancel));
        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callDialog.dismiss();
                finish();
            }
        });

        TextView txt_call = callDialog.findViewById(R.id.tv_call);
        txt_call.setText(getString(R.string.s_ayarlara_git));
        txt_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callDialog.dismiss();
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(i);

            }
        });

        TextView txt_no = callDialog.findViewById(R.id.txt_no);
        txt_no.setText(getString(R.string.s_konum_izin));
        callDialog.show();
    }

    /**
     * Builds the screen and wires its buttons. main_visible is set first, so later onResume calls
     * only refresh the map. initilizeMap hides the check panel before anything else can run, and
     * only a successful lookup shows it again, so SendCheckInTask starts after part1 has been
     * filled.
     */
    private void startPage() {
        main_visible = true;
        setContentView(R.layout.activity_main_check_in);
        pd = new TransparentProgressDialog(m_activity, "", true);
        title = findViewById(R.id.title);
        address = findViewById(R.id.address);
        lay_check = findViewById(R.id.lay_check);
        lay_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog is dismissed in SendCheckInTask.onPostExecute.
                pd.show();
                new SendCheckInTask().execute("");
            }
        });
        img = findViewById(R.id.img);
        img.setImageURI(APP.main_user.getImage());
        lay_branch = findViewById(R.id.lay_branch);
        lay_dismiss = findViewById(R.id.lay_dismiss);
        lay_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_status_baslik = findViewById(R.id.tv_status_baslik);
        tv_status_message = findViewById(R.id.tv_status_message);
        img_status = findViewById(R.id.img_status);
        rippleBackground = findViewById(R.id.content);
        // If the map fragment can't be reached, the error is logged and the ripple still starts.
        // Without onMapReady no location lookup happens.
        try {
            initilizeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        rippleBackground.startRippleAnimation();

    }

    /**
     * Hides the branch and check panels so an earlier result can't be checked into, then requests
     * the map. Each call leads to onMapReady and so to a new lookup.
     */
    private void initilizeMap() {
        lay_branch.setVisibility(View.GONE);
        lay_check.setVisibility(View.GONE);
        component();
    }

    private void component() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Reads one fix from GPSTracker. A fix whose latitude or longitude is exactly 0 counts as not
     * ready and is retried every 1.5 seconds through google_api_rep. When location is off, the
     * settings dialog appears and no retry is scheduled. While on_work is true the fix is stored
     * and nothing else happens, with no retry, so overlapping calls start just one lookup.
     */
    private void updateCoordinates() {
        if (googleMap != null) {
            googleMap.clear();
        }
        GPSTracker gps = new GPSTracker(this);
        if (gps.canGetLocation()) {
            current_coordiantes = new LatLng(gps.getLatitude(), gps.getLongitude());
            if (gps.getLatitude() != 0 && gps.getLongitude() != 0) {
                if (!on_work) {
                    // Zoom level 12 centres the map on the fix. The camera moves before the
                    // request, so it follows the user even if the lookup fails.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(current_coordiantes, 12));
                    pd.show();
                    on_work = true;
                    new LoadBranchTask().execute("");
                }
            } else {
                google_api_rep();
            }
        } else {
            settingsAlert();
        }
    }

    // Retries reading the location after a short delay
    private void google_api_rep() {
        // new Handler() binds to the calling thread's looper. Its callers, onMapReady and
        // updateCoordinates, run on the main thread, so the retry runs there too.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                updateCoordinates();
            }
        }, 1500);
    }


    /**
     * Uses the same dialog layout as appSetting, but cancel only closes the dialog, leaving the
     * activity open with no retry scheduled. The other button opens the system location settings;
     * returning triggers onResume, which reruns the lookup through initilizeMap.
     */
    private void settingsAlert() {
        final Dialog callDialog = new Dialog(m_activity);
        callDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        callDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        callDialog.setContentView(R.layout.z_dialog_selection);
        callDialog.setCancelable(true);
        callDialog.setCanceledOnTouchOutside(false);


        TextView txt_cancel = callDialog.findViewById(R.id.tv_cancel);
        txt_cancel.setText(getString(R.string.s_cancel));
        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callDialog.dismiss();
            }
        });

        TextView txt_call = callDialog.findViewById(R.id.tv_call);
        txt_call.setText(getString(R.string.s_ayarlara_git));
        txt_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callDialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                m_activity.startActivity(intent);
            }
        });

        TextView txt_no = callDialog.findViewById(R.id.txt_no);
        txt_no.setText(getString(R.string.s_konum_aciklama));
        callDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the page exists, each return to the foreground hides the panels again and starts a
        // new map and location pass. Before that, a granted permission is enough to build the
        // page.
        if (main_visible) {
            initilizeMap();
        } else if (ContextCompat.checkSelfPermission(m_activity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startPage();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map is display-only: every gesture and the zoom buttons are turned off. The first
        // location read waits 1.5 seconds, the same delay used for retries.
        googleMap = map;
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
        googleMap.getUiSettings().setAllGesturesEnabled(false);

        googleMap.getUiSettings().setZoomControlsEnabled(false);
        google_api_rep();
    }

    /**
     * Asks the server for the branch that matches current_coordiantes. doInBackground returns
     * "true" when the first part1 field is non-empty. It returns "error" when that field is empty,
     * so the server's part2 message is shown. It returns "false" for no reply, a "fail" reply, or
     * any parse or index exception.
     */
    private class LoadBranchTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            List<Pair<String, String>> map = new ArrayList<Pair<String, String>>();
            // Each value is base64-encoded, and a missing user is sent as "0". The last parameter
            // is the constant "A".
            map.add(new Pair<>("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
            map.add(new Pair<>("param2", APP.base64Encode("" + current_coordiantes.latitude)));
            map.add(new Pair<>("param3", APP.base64Encode("" + current_coordiantes.longitude)));
            map.add(new Pair<>("param4", APP.base64Encode(APP.language_id)));
            map.add(new Pair<>("param5", APP.base64Encode("A")));
            String result = APP.post(map, APP.path + "/checkIn/get_checkin_branch_data_list.php");

            if (result != null && !result.contentEquals("fail")) {
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputStream is = new ByteArrayInputStream(result.getBytes());
                    Document doc = db.parse(is);
                    // Each iteration calls APP.getElement on the whole document with the same tag,
                    // not on the current row. With no row element nothing is assigned here; a
                    // part1 that is still null then throws at the check below, and the catch
                    // returns "false".
                    for (int s = 0; s < doc.getElementsByTagName("row").getLength(); s++) {
                        part1 = APP.base64Decode(APP.getElement(doc, "part1")).split("\\[#\\]");
                        part2 = APP.base64Decode(APP.getElement(doc, "part2"));
                    }
                    // An empty decoded part1 splits into a single empty entry, so this check
                    // catches it and returns "error".
                    if (!part1[0].contentEquals("")) {
                        return "true";
                    } else {
                        return "error";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null) {
                pd.dismiss();
            }
            // Cleared before the result is handled, so the next updateCoordinates call can start
            // another lookup.
            on_work = false;
            if (result.contentEquals("true")) {
                title.setText(part1[1]);
                address.setText(part1[2]);
                lay_branch.setVisibility(View.VISIBLE);
                lay_check.setVisibility(View.VISIBLE);
                // Plays a confirmation sound. The completion listener releases each player after
                // it finishes.
                MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.right);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mp.start();

            } else if (result.contentEquals("error")) {
                APP.show_status(m_activity, 2, part2);
            } else {
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }

    /**
     * Sends the check-in for the branch found by LoadBranchTask. It succeeds only when the decoded
     * part1 is exactly "OK", and checkPart2 holds the server's message in either case.
     */
    private class SendCheckInTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            List<Pair<String, String>> map = new ArrayList<Pair<String, String>>();
            map.add(new Pair<>("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
            // Branch id and name come from part1 as the last successful LoadBranchTask left it.
            map.add(new Pair<>("param2", APP.base64Encode(part1[0])));
            map.add(new Pair<>("param3", APP.base64Encode(part1[1])));
            map.add(new Pair<>("param4", APP.base64Encode("" + current_coordiantes.latitude)));
            map.add(new Pair<>("param5", APP.base64Encode("" + current_coordiantes.longitude)));
            map.add(new Pair<>("param6", APP.base64Encode(APP.language_id)));
            map.add(new Pair<>("param7", APP.base64Encode("A")));
            String result = APP.post(map, APP.path + "/checkIn/send_checkin_request.php");

            if (result != null && !result.contentEquals("fail")) {
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputStream is = new ByteArrayInputStream(result.getBytes());
                    Document doc = db.parse(is);
                    for (int s = 0; s < doc.getElementsByTagName("row").getLength(); s++) {
                        checkPart1 = APP.base64Decode(APP.getElement(doc, "part1"));
                        checkPart2 = APP.base64Decode(APP.getElement(doc, "part2"));
                    }
                    if (checkPart1.contentEquals("OK")) {
                        return "true";
                    } else {
                        return "error";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null) {
                pd.dismiss();
            }
            // Success and a server refusal both show checkPart2; only the status type passed to
            // APP.show_status differs.
            if (result.contentEquals("true")) {
                APP.show_status(m_activity, 1, checkPart2);
            } else if (result.contentEquals("error")) {
                APP.show_status(m_activity, 2, checkPart2);
            } else {
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }
}
