/*
 * Collects an address form, lets the user pick a city and then a sub-city from lists fetched from
 * the server, and posts the finished address. On create, a background task fills cityItems.
 * Tapping the city field opens a dialog over those items. Choosing a city stores its id, clears
 * the sub-city, and starts a second task that fills subCityItems and then opens the sub-city
 * dialog. Save reads the form, checks it, and runs a task that posts base64-encoded fields and
 * reads an XML reply. The shared progress dialog pd is shown before each task starts and dismissed
 * in that task's onPostExecute.
 */
package tr.brirovex.istanbul.galliard.activity.payment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.model.CityItem;
import tr.brirovex.istanbul.galliard.model.SubCityItem;

public class AddAddressActivity extends AppCompatActivity {

    EditText editTc, editVergi, editCode, editAdressTitle, editAdress;
    LinearLayout layBack, laySave;
    MyTextView tvActivityTitle, tvCity;
    Activity m_activity;

    /**
     * Filled from the save reply's part1, part2 and part3 elements. delPart1 selects the outcome,
     * delPart2 is the message shown to the user, and delPart3 becomes APP.myAddressId when an
     * existing address was passed in.
     */
    public String delPart1;
    public String delPart2;
    public String delPart3;

    /**
     * Parallel arrays split from "[#]"-joined strings: index i of a name array pairs with index i
     * of the matching id array when items are built.
     */
    String[] cityId, cityName, citySubId, citySubName;


    CityAdapter cityAdapter;
    SubCityAdapter subCityAdapter;
    ArrayList<CityItem> cityItems;
    ArrayList<SubCityItem> subCityItems;
    Dialog deliveryDialog, deliverySubDialog;
    private TransparentProgressDialog pd;

    /**
     * customerCityId and customerSubCityId start empty and are set only by taps in the two
     * dialogs. Save refuses to post while either is empty.
     */
    String address_type = "", info, customerTc, customerCode, customerCityId = "", customerSubCityId = "", customerAdressTitle, customerFullAdress, customerCity, customerVergiDairesi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);

        m_activity = this;
        pd = new TransparentProgressDialog(m_activity, "", true);
        cityItems = new ArrayList<>();
        subCityItems = new ArrayList<>();

        // Fixed to "1" here, so the check below always sets the bill-address title.
        address_type = "1";

        // "0" means a blank form; any other value is parsed below as "[#]"-separated fields of an
        // existing address.
        info = getIntent().getStringExtra("info");

        layBack = findViewById(R.id.layBack);
        laySave = findViewById(R.id.laySave);

        editTc = findViewById(R.id.editTc);
        editVergi = findViewById(R.id.editVergi);
        editCode = findViewById(R.id.editCode);
        editAdressTitle = findViewById(R.id.editAdressTitle);
        editAdress = findViewById(R.id.editAdress);

        tvCity = findViewById(R.id.tvCity);
        tvActivityTitle = findViewById(R.id.tvActivityTitle);

        // Shown here and dismissed by LoadCitiesTask.onPostExecute, whether the load succeeds or
        // fails.
        pd.show();
        new LoadCitiesTask().execute("");

        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        if (address_type.contentEquals("1")) {
            tvActivityTitle.setText(getString(R.string.s_bill_address));
        }

        tvCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCityDialog();

            }
        });


        // an existing address arrives as fields separated by "[#]"
        if (!info.contentEquals("0")) {
            // The brackets are escaped because "[#]" unescaped is a regex character class matching
            // only "#". For example, "a[#]b[#]c[#]d[#]e[#]f[#]g" puts b in editTc, c in the title,
            // d in the address and g in editCode. Index 0 and indexes 4 and 5 are not used here.
            String[] splitString = info.split("\\[#\\]");
            for (int i = 0; i < splitString.length; i++) {
                editTc.setText(splitString[1]);
                editCode.setText(splitString[6]);
                editAdressTitle.setText(splitString[2]);
                editAdress.setText(splitString[3]);

                // The ids are cleared even for an existing address, so the user must pick a city
                // and sub-city again before the save check passes.
                customerCityId = "";
                customerSubCityId = "";

            }


        }

        laySave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customerTc = editTc.getText().toString();
                customerVergiDairesi = editVergi.getText().toString();
                customerCode = editCode.getText().toString();
                customerCity = tvCity.getText().toString();
                customerAdressTitle = editAdressTitle.getText().toString();
                customerFullAdress = editAdress.getText().toString();

                // editTc must be exactly 11 characters, and editVergi is the one field not
                // required. For example, a 10-character editTc, or no sub-city chosen, shows the
                // address warning instead of posting.
                if (customerTc.length() == 11 && !customerTc.contentEquals("") && !customerCode.contentEquals("") && !customerCityId.contentEquals("") && !customerSubCityId.contentEquals("") && !customerAdressTitle.contentEquals("") && !customerFullAdress.contentEquals("")) {
                    pd.show();
                    new AddAddressTask().execute("");
                } else {
                    APP.show_status(m_activity, 1, getResources().getString(R.string.address_warning));

                }
            }
        });

    }

    private void showCityDialog() {

        // The dialog uses a full-screen theme on a transparent window, so the layout's outer
        // "main" view acts as the backdrop and tapping it dismisses the dialog.
        deliveryDialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
        deliveryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        deliveryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deliveryDialog.setContentView(R.layout.dialog_city);
        deliveryDialog.setCancelable(true);
        deliveryDialog.setCanceledOnTouchOutside(true);

        final LinearLayout main = deliveryDialog.findViewById(R.id.main);
        final RecyclerView rvData = deliveryDialog.findViewById(R.id.rvData);

        // A new adapter is made on each open. It keeps no copy of the data and reads cityItems
        // directly in getItemCount and onBindViewHolder, so it lists whatever LoadCitiesTask has
        // added.
        cityAdapter = new CityAdapter();
        rvData.setAdapter(cityAdapter);
        rvData.setLayoutManager(new LinearLayoutManager(this));
        rvData.setNestedScrollingEnabled(false);
        cityAdapter.notifyDataSetChanged();

        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliveryDialog.dismiss();
            }
        });
        deliveryDialog.show();
    }

    private void showSubCityDialog() {

        deliverySubDialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
        deliverySubDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        deliverySubDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deliverySubDialog.setContentView(R.layout.dialog_sub_city);
        deliverySubDialog.setCancelable(true);
        deliverySubDialog.setCanceledOnTouchOutside(true);

        final LinearLayout main = deliverySubDialog.findViewById(R.id.main);
        final RecyclerView rvData = deliverySubDialog.findViewById(R.id.rvData);

        // Like the city dialog, this reads subCityItems directly. LoadSubCitiesTask opens this
        // dialog only after it has filled that list.
        subCityAdapter = new SubCityAdapter();
        rvData.setAdapter(subCityAdapter);
        rvData.setLayoutManager(new LinearLayoutManager(this));
        rvData.setNestedScrollingEnabled(false);
        subCityAdapter.notifyDataSetChanged();

        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliverySubDialog.dismiss();
            }
        });
        deliverySubDialog.show();
    }


    /**
     * Lists cityItems by name. A tap records the city and chains into loading its sub-cities.
     */
    class CityAdapter extends RecyclerView.Adapter<CityAdapter.ViewHolder> {
        public CityAdapter() {

        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout llRootButton;
            MyTextView tvName;


            public ViewHolder(View view) {
                super(view);

                llRootButton = view.findViewById(R.id.llRootButton);
                tvName = view.findViewById(R.id.tvName);


            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_city, viewGroup, false);

            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            // The click handler captures the position it was bound with. It uses that index into
            // cityItems when tapped.
            holder.llRootButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Replaces the whole field text with the city name, which drops any " /
                    // sub-city" suffix left by an earlier choice.
                    tvCity.setText(cityItems.get(position).getName());
                    customerCityId = cityItems.get(position).getId();
                    // The sub-city id is cleared because an earlier sub-city belongs to the old
                    // city. Save stays blocked until a new sub-city is picked.
                    customerSubCityId = "";
                    deliveryDialog.dismiss();
                    // Cleared before the load so sub-cities of an earlier city are not mixed with
                    // the new results, since LoadSubCitiesTask only appends.
                    subCityItems.clear();
                    pd.show();
                    new LoadSubCitiesTask().execute("");

                }
            });

            holder.tvName.setText(cityItems.get(position).getName());

        }

        @Override
        public int getItemCount() {
            return cityItems.size();
        }
    }

    /**
     * Same structure as CityAdapter, over subCityItems. A tap only records the choice and does not
     * start any further load.
     */
    class SubCityAdapter extends RecyclerView.Adapter<SubCityAdapter.ViewHolder> {
        public SubCityAdapter() {

        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout llRootButton;
            MyTextView tvName;


            public ViewHolder(View view) {
                super(view);

                llRootButton = view.findViewById(R.id.llRootButton);
                tvName = view.findViewById(R.id.tvName);


            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
            // Reuses the city row layout, so both adapters rely on the llRootButton and tvName ids
            // from that layout.
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_city, viewGroup, false);

            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            holder.llRootButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Appends to the city name already shown, so "CityA" becomes "CityA / SubB".
                    // The id is stored separately for the request.
                    tvCity.setText(tvCity.getText().toString() + " / " + subCityItems.get(position).getName());
                    customerSubCityId = subCityItems.get(position).getId();
                    deliverySubDialog.dismiss();

                }
            });

            holder.tvName.setText(subCityItems.get(position).getName());

        }

        @Override
        public int getItemCount() {
            return subCityItems.size();
        }
    }

    /**
     * Posts the form and maps the reply to "true", "error", "hata" or "false" for onPostExecute.
     */
    private class AddAddressTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            List<Pair> params = new ArrayList<>();
            // Sends "0" as the user value when no user is logged in. Every value is passed through
            // APP.base64Encode, including the constant "A".
            params.add(new Pair<>("param1", APP.base64Encode((APP.main_user != null) ? APP.main_user.id : "0")));
            params.add(new Pair<>("param2", APP.base64Encode(customerAdressTitle)));
            params.add(new Pair<>("param3", APP.base64Encode(customerFullAdress)));
            params.add(new Pair<>("param4", APP.base64Encode(customerCityId)));
            params.add(new Pair<>("param5", APP.base64Encode(customerSubCityId)));
            params.add(new Pair<>("param12", APP.base64Encode(customerTc)));
            params.add(new Pair<>("param7", APP.base64Encode(customerCode)));
            params.add(new Pair<>("param8", APP.base64Encode(customerVergiDairesi)));
            params.add(new Pair<>("param9", APP.base64Encode(APP.language_id)));
            params.add(new Pair<>("param10", APP.base64Encode("A")));

            // A null reply or the literal "fail" is treated as a connection failure and returns
            // "false" before any parsing.
            String respond = APP.post(params, APP.path + "/scan_pay/add_address_request.php");

            if (respond == null || respond.contentEquals("fail"))
                return "false";

            try {
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(respond.getBytes()));
                List<Pair> list = new ArrayList<>();
                // The part values are read once per "row" element. If the reply has no row,
                // delPart1 is never set on the first save, so the contentEquals call below throws
                // and the catch returns "false".
                for (int i = 0; i < doc.getElementsByTagName("row").getLength(); i++) {
                    delPart1 = APP.base64Decode(APP.getElement(doc, "part1"));
                    delPart2 = APP.base64Decode(APP.getElement(doc, "part2"));
                    delPart3 = APP.base64Decode(APP.getElement(doc, "part3"));
                }

                // "OK" means saved and "FAIL" means rejected with a server message. Any other
                // value returns "hata", which onPostExecute treats like a connection error.
                if (delPart1.contentEquals("OK")) {
                    return "true";
                } else if (delPart1.contentEquals("FAIL")) {
                    return "error";
                } else {
                    return "hata";
                }

            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before the result is handled, so the spinner closes on every outcome.
            if (pd != null)
                pd.dismiss();


            if (result.contentEquals("true")) {

                // The returned part3 is stored only when info was not "0", that is, when an
                // existing address was loaded into the form.
                if (!info.contentEquals("0")) {
                    APP.myAddressId = delPart3;

                }
                // Shows the server's message and closes the screen. A rejected save at "error"
                // shows the same message but keeps the form open for correction.
                APP.show_status(m_activity, 2, delPart2);
                finish();

            } else if (result.contentEquals("error")) {
                APP.show_status(m_activity, 2, delPart2);
            } else {
                // Reached for both "false" and "hata".
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }

    /**
     * Fetches every city once at startup into cityItems. It opens no dialog itself; the list waits
     * for a tap on tvCity.
     */
    private class LoadCitiesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            List<Pair> params = new ArrayList<>();
            params.add(new Pair<>("param1", APP.base64Encode((APP.main_user != null) ? APP.main_user.id : "0")));
            params.add(new Pair<>("param3", APP.base64Encode("A")));
            params.add(new Pair<>("param4", APP.base64Encode(APP.language_id)));

            String respond = APP.post(params, APP.path + "/scan_pay/get_city_list.php");

            if (respond == null || respond.contentEquals("fail"))
                return "false";

            try {
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(respond.getBytes()));
                List<Pair> list = new ArrayList<>();
                for (int i = 0; i < doc.getElementsByTagName("row").getLength(); i++) {
                    // part1 holds the names and part2 the ids, each joined by "[#]". For example,
                    // names "A[#]B" and ids "3[#]7" give the items (3, A) and (7, B).
                    cityName = APP.base64Decode(APP.getElement(doc, "part1")).split("\\[#\\]");
                    cityId = APP.base64Decode(APP.getElement(doc, "part2")).split("\\[#\\]");
                }

                // An empty name string splits to a single empty element, so a first element of ""
                // means no cities, and nothing is added.
                if (!cityName[0].contentEquals("")) {
                    for (int i = 0; i < cityName.length; i++) {

                        // The id is taken from cityId at the same index as the name. The
                        // constructor receives the id first and the name second.
                        CityItem item = new CityItem(cityId.length > 0 ? cityId[i] : "", cityName.length > 0 ? cityName[i] : "");
                        cityItems.add(item);

                    }
                }




            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }

            // Returns "true" even when no cities were added, so an empty list shows no error.
            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null)
                pd.dismiss();


            // Success shows nothing. Any failure shows the generic connection error, and the city
            // dialog will then list no cities.
            if (!result.contentEquals("true")) {
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));

            }
        }
    }

    /**
     * Same request and reply format as LoadCitiesTask, with the chosen customerCityId sent as
     * param2.
     */
    private class LoadSubCitiesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            List<Pair> params = new ArrayList<>();
            params.add(new Pair<>("param1", APP.base64Encode((APP.main_user != null) ? APP.main_user.id : "0")));
            params.add(new Pair<>("param2", APP.base64Encode(customerCityId)));
            params.add(new Pair<>("param3", APP.base64Encode("A")));
            params.add(new Pair<>("param4", APP.base64Encode(APP.language_id)));

            String respond = APP.post(params, APP.path + "/scan_pay/get_sub_city_list.php");

            if (respond == null || respond.contentEquals("fail"))
                return "false";

            try {
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(respond.getBytes()));
                List<Pair> list = new ArrayList<>();
                for (int i = 0; i < doc.getElementsByTagName("row").getLength(); i++) {
                    // part1 holds the sub-city names and part2 their ids, each split on "[#]" and
                    // paired by index, as in LoadCitiesTask.
                    citySubName = APP.base64Decode(APP.getElement(doc, "part1")).split("\\[#\\]");
                    citySubId = APP.base64Decode(APP.getElement(doc, "part2")).split("\\[#\\]");
                }

                // An empty first name means no sub-cities, so subCityItems stays empty after the
                // clear done by the city tap.
                if (!citySubName[0].contentEquals("")) {
                    for (int i = 0; i < citySubName.length; i++) {

                        SubCityItem item = new SubCityItem(citySubId.length > 0 ? citySubId[i] : "", citySubName.length > 0 ? citySubName[i] : "");

                        subCityItems.add(item);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }

            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null)
                pd.dismiss();


            // The sub-city dialog opens automatically only after a successful load. After a
            // failure, customerSubCityId stays empty and save remains blocked.
            if (result.contentEquals("true")) {
                showSubCityDialog();
            } else {
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }
}
