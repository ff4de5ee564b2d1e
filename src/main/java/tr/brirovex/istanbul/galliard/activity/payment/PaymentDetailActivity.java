/*
 * Shows the order summary before payment. It reads the total, address id and order id from the
 * "info" extra, optional titled sections from "part3" and "part4", a basket count from "part6" and
 * contract titles from "part5", then wires buttons to the basket, address and card screens. Each
 * time the screen resumes, LoadAddressTask posts the user id and language, decodes part1 from the
 * XML reply and writes the joined address into addressInfo and tvAddressDetail. The click handlers
 * read addressInfo, so the latest address fetch decides whether the user may go on to payment.
 */
package tr.brirovex.istanbul.galliard.activity.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.MyAlertDialog;
import tr.brirovex.istanbul.galliard.dialog.MyContractDialog;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.model.ContactData;

public class PaymentDetailActivity extends AppCompatActivity {


    LinearLayout layBack, layContunie, layBasket, laypart3, laypart4;
    RefreshLayout refreshLayout;
    RecyclerView rvData;
    MyTextView tvTotal, tvAddressStatus, tvName, tvEmail, tvPhone, tvCount,
            tvAddressDetail, Part3Title, Part3Detail, Part4Title, Part4Detail;
    /**
     * info and part3 to part6 hold the raw intent extras. part1 holds the decoded address record
     * from the last LoadAddressTask run and is handed unchanged to AddAddressActivity for editing.
     * addressInfo holds either the display text or the "0" marker.
     */
    String info, part3, part4, part5, part6, addressInfo, part1, orderId, myText, myBaslik, orderTotal, privacy_contract, privacy_contract1;
    /**
     * Copy of APP.myAddressId, set in onCreate from the second field of info; being static, it
     * outlives this instance.
     */
    public static String myAddressId;
    ContractAdapter contractAdapter;
    ArrayList<ContactData> titleData;
    Activity m_activity;
    int my_position = 0;
    private TransparentProgressDialog pd;

    @Override
    protected void onResume() {
        super.onResume();
        pd.show();
        new LoadAddressTask().execute("");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_detail);
        m_activity = this;
        pd = new TransparentProgressDialog(m_activity, "", true);
        titleData = new ArrayList<>();
        // info is split below without a null check, so the caller must pass it; part3, part4,
        // part5 and part6 are likewise compared or split directly, with an empty string meaning
        // absent.
        info = getIntent().getStringExtra("info");
        part3 = getIntent().getStringExtra("part3");
        part4 = getIntent().getStringExtra("part4");
        part5 = getIntent().getStringExtra("part5");
        part6 = getIntent().getStringExtra("part6");


        layBack = findViewById(R.id.layBack);
        refreshLayout = findViewById(R.id.refreshLayout);
        rvData = findViewById(R.id.rvData);
        tvTotal = findViewById(R.id.tvTotal);
        tvAddressStatus = findViewById(R.id.tvAddressStatus);
        tvAddressDetail = findViewById(R.id.tvAddressDetail);
        layBasket = findViewById(R.id.layBasket);
        tvCount = findViewById(R.id.tvCount);
        tvName = findViewById(R.id.tvName);
        tvEmail = findViewById(R.id.tvEmail);
        tvPhone = findViewById(R.id.tvPhone);

        // With no logged-in user the contact fields keep whatever the layout shows.
        if (APP.main_user != null) {
            tvName.setText(APP.main_user.name + " " + APP.main_user.surname);
            tvEmail.setText(APP.main_user.email);
            tvPhone.setText(APP.main_user.phone);
        }

        // info: total [#] address id [#] order id
        String[] separated = info.split("\\[#\\]");

        // Example: info "149.90[#]12[#]345" shows "149.90 ₺", keeps "149.90" as orderTotal for the
        // basket and card screens, stores "12" as the address id and "345" as orderId.
        tvTotal.setText(separated[0] + " ₺");
        orderTotal =separated[0];
        orderId =separated[2];
        APP.myAddressId = separated[1];
        myAddressId = APP.myAddressId;


        // "0" marks a user with no address, and the click handlers below test for it. On success
        // LoadAddressTask replaces addressInfo with the joined address text.
        if (separated[1].contentEquals("0")) {
            addressInfo = "0";

        }



        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The same "0" test picks the label: add for a user without an address, edit otherwise.
        if (separated[1].contentEquals("0")) {
            tvAddressStatus.setText(getString(R.string.s_add));

        } else {
            tvAddressStatus.setText(getString(R.string.s_edit));
        }


        laypart3 = findViewById(R.id.part3);
        laypart4 = findViewById(R.id.part4);
        Part3Title = findViewById(R.id.Part3Title);
        Part3Detail = findViewById(R.id.Part3Detail);
        Part4Title = findViewById(R.id.Part4Title);
        Part4Detail = findViewById(R.id.Part4Detail);

        // A non-empty part3 must hold a title and a detail separated by [#]; the first piece goes
        // to Part3Title and the second to Part3Detail.
        if (part3.contentEquals("")) {
            laypart3.setVisibility(View.GONE);
        } else {
            laypart3.setVisibility(View.VISIBLE);
            String[] sub = part3.split("\\[#\\]");
            Part3Title.setText(sub[0]);
            Part3Detail.setText(sub[1]);
        }
        // Same format and handling as part3, for the second optional section.
        if (part4.contentEquals("")) {
            laypart4.setVisibility(View.GONE);
        } else {
            laypart4.setVisibility(View.VISIBLE);
            String[] sub = part4.split("\\[#\\]");
            Part4Title.setText(sub[0]);
            Part4Detail.setText(sub[1]);

        }


        // part6 is shown as given as the basket count; an empty string hides the basket shortcut.
        if (part6.contentEquals("")) {
            layBasket.setVisibility(View.GONE);
        } else {
            layBasket.setVisibility(View.VISIBLE);
            tvCount.setText(part6);


        }
        layBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The basket screen receives the same order id and total that were parsed from
                // info.
                startActivity(new Intent(m_activity, BasketActivity.class)
                        .putExtra("orderId",orderId)
                        .putExtra("orderTotal",orderTotal));

            }
        });

        tvAddressStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "0" marker, or an address that never loaded, opens an empty add form;
                // otherwise the raw part1 record from the last address fetch is passed for editing.
                if (addressInfo == null || addressInfo.contentEquals("0")) {
                    startActivity(new Intent(m_activity, AddAddressActivity.class).putExtra("info", "0"));
                } else {
                    startActivity(new Intent(m_activity, AddAddressActivity.class).putExtra("info", part1));

                }

            }
        });
        layContunie = findViewById(R.id.layContunie);

        layContunie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Without an address, or with one that never loaded, the user is offered the
                // add-address screen instead of payment. Only with an address does the flow move
                // on to CardActivity with the same total and order id.
                if (addressInfo == null || addressInfo.contentEquals("0")) {
                    final MyAlertDialog alert = new MyAlertDialog(m_activity, R.drawable.logo, getString(R.string.s_bilgi), getString(R.string.s_order_complete),
                            getString(R.string.s_add_address), getString(R.string.s_cancel), true);
                    alert.setNegativeClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                    alert.setPositiveClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                            startActivity(new Intent(m_activity, AddAddressActivity.class).putExtra("info", "0"));
                        }
                    });
                    alert.show();
                } else {
                    startActivity(new Intent(m_activity, CardActivity.class)
                            .putExtra("orderTotal",orderTotal)
                            .putExtra("orderId",orderId));

                }

            }
        });
        // part5 lists contracts separated by [##], each with up to three [#]-separated fields;
        // missing fields become empty strings. Example: "A[#]x[##]B[#]y" yields ("A","x","") and
        // ("B","y",""). An empty part5 splits into one empty string, which the check below turns
        // into an empty list.
        titleData.clear();
        String[] separated1 = part5.split("\\[##\\]");
        if (!separated1[0].contentEquals("")) {
            for (int i = 0; i < separated1.length; i++) {
                String[] sub = separated1[i].split("\\[#\\]");

                ContactData adminData = new ContactData(
                        (sub.length > 0) ? sub[0] : "",
                        (sub.length > 1) ? sub[1] : "",
                        (sub.length > 2) ? sub[2] : "");

                titleData.add(adminData);
            }
        }

        // The adapter reads titleData directly, so the list is filled before it is attached;
        // nested scrolling is turned off so the RecyclerView does not handle nested scroll events
        // itself.
        contractAdapter = new ContractAdapter();
        rvData.setAdapter(contractAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvData.setLayoutManager(layoutManager);
        rvData.setNestedScrollingEnabled(false);

    }

    /**
     * Shows one row per titleData entry with its title; tapping a row opens that entry's full text
     * in a MyContractDialog.
     */
    class ContractAdapter extends RecyclerView.Adapter<ContractAdapter.ViewHolder> {

        public ContractAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_contact, parent, false);

            return new ViewHolder(itemView);
        }


        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.tvTitle.setText(titleData.get(position).getTitle());

            // position is captured when the row is bound; a tap copies that entry's title and text
            // into myBaslik and myText before opening the dialog.
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myBaslik = titleData.get(position).getTitle();
                    myText = titleData.get(position).getText();
                    new MyContractDialog(m_activity, myText, myBaslik);
                }
            });
        }

        @Override
        public int getItemCount() {
            return titleData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout row;
            MyTextView tvTitle;

            public ViewHolder(View itemView) {
                super(itemView);
                row = itemView.findViewById(R.id.row);
                tvTitle = itemView.findViewById(R.id.tvTitle);

            }
        }
    }


    /**
     * Does the network request and XML parsing off the main thread and reports "true" or "false"
     * as a string, which onPostExecute compares on the main thread.
     */
    private class LoadAddressTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {


            List<Pair> values1 = new ArrayList<Pair>();
            // Each parameter is base64-encoded; a missing user is sent as "0", and param4 is the
            // constant "A".
            values1.add(new Pair("param1", APP.base64Encode((APP.main_user == null) ? "0" : APP.main_user.id)));
            values1.add(new Pair("param3", APP.base64Encode(APP.language_id)));
            values1.add(new Pair("param4", APP.base64Encode("A")));


            String result2 = APP.post(values1, APP.path + "/scan_pay/get_address_detail.php");
            // A null reply or the literal "fail" ends the task without touching part1 or
            // addressInfo.
            if ((result2 == null) || (result2.contentEquals("fail"))) {
                return "false";
            }


            try {

                DocumentBuilderFactory dbf1 = DocumentBuilderFactory.newInstance();
                Document doc = dbf1.newDocumentBuilder().parse(new ByteArrayInputStream(result2.getBytes()));
                List<ArrayList<Pair>> data = new ArrayList<ArrayList<Pair>>();
                // part1 is assigned once per row element from what APP.getElement returns for
                // "part1". With no rows it keeps its previous value; on the first run that is
                // null, so the check below throws and the catch returns "false".
                for (int i = 0; i < doc.getElementsByTagName("row").getLength(); i++) {
                    part1 = APP.base64Decode(APP.getElement(doc, "part1"));

                }

                if (!part1.contentEquals("")) {
                    // the first field is skipped, the rest are joined with " / "
                    String[] separated = part1.split("\\[#\\]");

                    // Example: part1 "7[#]A[#]B[#]C" gives addressInfo "A / B / C". The i == 1
                    // branch assigns rather than appends, so a repeat fetch rebuilds the text from
                    // scratch. If part1 has no [#], addressInfo keeps its earlier value.
                    for (int i = 0; i < separated.length; i++) {
                        if (i == 0) {
                            continue;
                        }
                        if (i==1){
                            addressInfo = separated[1];
                        }else {
                            addressInfo = addressInfo + " / " + separated[i];
                        }

                    }
                } else {
                    return "false";
                }

            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
            return "true";

        }

        @Override
        protected void onPostExecute(String result) {


            // The dialog is dismissed whatever the outcome. On failure only the address line is
            // cleared; addressInfo keeps any value from an earlier successful run, and the
            // continue button still acts on it.
            if (pd != null)
                pd.dismiss();

            if (result.contentEquals("true")) {
                tvAddressDetail.setText(addressInfo);
            } else {
                tvAddressDetail.setText("");

            }
        }
    }



    /**
     * Fetches a contract text the same way as LoadAddressTask, with param2 set to "3", and stores
     * the decoded part1 value in privacy_contract.
     */
    private class LoadSalesContractTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {


            List<Pair> values1 = new ArrayList<Pair>();
            values1.add(new Pair("param1", APP.base64Encode((APP.main_user == null) ? "0" : APP.main_user.id)));
            values1.add(new Pair("param2", APP.base64Encode("3")));
            values1.add(new Pair("param3", APP.base64Encode(APP.language_id)));
            values1.add(new Pair("param4", APP.base64Encode("A")));


            String result1 = APP.post(values1, APP.path + "/scan_pay/get_sales_contract.php");
            if ((result1 == null) || (result1.contentEquals("fail"))) {
                return "false";
            }


            try {

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(result1.getBytes()));
                List<ArrayList<Pair>> data = new ArrayList<ArrayList<Pair>>();
                for (int i = 0; i < doc.getElementsByTagName("row").getLength(); i++) {
                    privacy_contract = APP.base64Decode(APP.getElement(doc, "part1"));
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

            // Only failures are reported, through APP.show_status; on success the task has only
            // updated privacy_contract.
            if (result.contentEquals("false")) {
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }
        }
    }

}
