/*
 * Shows the contents of one order. The order id and total arrive as intent extras, and the total
 * is displayed at once. Connection posts the id and the app language, each base64-encoded, to the
 * cart endpoint. In the background the XML reply is decoded into a fresh list of BasketData rows;
 * back on the main thread that list replaces the activity's titleData and BasketAdapter is told to
 * redraw. A progress dialog covers the wait, and the close button finishes the activity.
 */
package tr.brirovex.istanbul.galliard.activity.payment;

import android.app.Activity;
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

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.activity.MainActivity;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.model.BasketData;

public class BasketActivity extends AppCompatActivity {


    public Activity m_activity;
    private TransparentProgressDialog pd;

    LinearLayout layClose;
    RecyclerView rvData;
    MyTextView tvTotal;
    BasketAdapter basketAdapter;

    /**
     * Null until the first successful load. The adapter reads this field on every bind, and
     * onPostExecute replaces the whole reference.
     */
    ArrayList<BasketData> titleData;

    String orderId,orderTotal;
    String[] part1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basket);

        orderId=getIntent().getStringExtra("orderId");
        orderTotal=getIntent().getStringExtra("orderTotal");

        m_activity=this;
        pd = new TransparentProgressDialog(m_activity, "", true);

        layClose=findViewById(R.id.layClose);
        tvTotal=findViewById(R.id.tvTotal);
        // If the orderTotal extra is absent, the text shows null, because string concatenation
        // renders null that way.
        tvTotal.setText(""+orderTotal+" ₺");
        rvData=findViewById(R.id.rvData);

        layClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The task may finish quickly, but its onPostExecute is queued on the main thread and
        // cannot run before onCreate returns, so basketAdapter is set by then.
        pd.show();
        new Connection().execute("");

        basketAdapter= new BasketAdapter();
        rvData.setAdapter(basketAdapter);
        RecyclerView.LayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(this);
        rvData.setLayoutManager(mLayoutManager);
        rvData.setNestedScrollingEnabled(false);




    }

    @Override
    protected void onDestroy() {
        // The spinner goes with the screen, so an answer that comes later dismisses nothing.
        pd.dismiss();
        super.onDestroy();
    }


    class BasketAdapter extends RecyclerView.Adapter<BasketAdapter.ViewHolder> {


        public class ViewHolder extends RecyclerView.ViewHolder {
            MyTextView tvName,tvQuantity,tvPrice;
            SimpleDraweeView img;
            LinearLayout row;

            public ViewHolder(View view) {
                super(view);

                tvName = view.findViewById(R.id.tvName);
                img = view.findViewById(R.id.img);
                row = view.findViewById(R.id.row);
                tvQuantity=view.findViewById(R.id.tvQuantity);
                tvPrice=view.findViewById(R.id.tvPrice);

            }
        }

        public BasketAdapter() { }

        @Override
        public BasketAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row_vw = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart_data, parent, false);
            return new BasketAdapter.ViewHolder(row_vw);
        }

        @Override
        public void onBindViewHolder(final BasketAdapter.ViewHolder holder, int i) {
            // Quantity gets the fixed suffix ADET, so 2 shows as 2 ADET; price shows the total
            // field as received.
            holder.tvName.setText(titleData.get(i).getName());
            holder.tvPrice.setText(titleData.get(i).getTotal());
            holder.tvQuantity.setText(titleData.get(i).getQuantity()+" ADET");
            holder.img.setImageURI(titleData.get(i).getImage());

        }

        @Override
        public int getItemCount() {
            // Counts zero while titleData is null, so the first layout draws an empty list.
            return titleData == null ? 0 : titleData.size();
        }

    }

    private class Connection extends AsyncTask<String, Void, String> {
        // Built here and handed to the list on the main thread, so a layout never reads it half made.
        ArrayList<BasketData> titleData;

        @Override
        protected String doInBackground(String... params) {
            List parameters = new ArrayList<>();
            titleData=new ArrayList<>();
            parameters.add(new Pair("param1", APP.base64Encode(orderId)));
            parameters.add(new Pair("param2", APP.base64Encode(MainActivity.language)));
            String result = APP.post(parameters, APP.path + "/scan_pay/get_cart_product.php");
            // Both a null reply and the literal fail count as a failed load.
            if(result == null)
            {
                return "false";
            }
            else if(result.contentEquals("fail"))
            {
                return "false";
            }
            else
            {

                try {
                    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                    Document document = documentBuilder.parse(new ByteArrayInputStream(result.getBytes()));
                    ArrayList<String> list = new ArrayList<String>();

                    // Every pass reads the same part1 element, so part1 only depends on there
                    // being at least one row. With no rows, part1 stays null, part1[0] below
                    // throws, and the catch returns false.
                    for (int i = 0; i < document.getElementsByTagName("row").getLength(); i++) {
                        // Records are split on [##]; the fields within a record are split on [#]
                        // below.
                        part1 = APP.base64Decode(APP.getElement(document, "part1")).split("\\[##\\]");
                    }
                    titleData.clear();
                    // An empty decoded string splits into one empty element, which gives an empty
                    // basket and still returns true.
                    if(!part1[0].contentEquals(""))
                    {
                        for (int i=0;i<part1.length;i++){
                            // Missing fields become empty strings: a[#]b[#]c gives three parts, so
                            // the last two constructor arguments are empty. Split also drops
                            // trailing empty fields.
                            String[] tmp=part1[i].split("\\[#\\]");
                            BasketData basketData=new BasketData(
                                    (tmp.length>0?tmp[0]:""),(tmp.length>1?tmp[1]:""),(tmp.length>2?tmp[2]:""),
                                    (tmp.length>3?tmp[3]:""),(tmp.length>4?tmp[4]:""));
                        titleData.add(basketData);
                        }
                    }

                    return "true";
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }

            }
        }

        @Override
        protected void onPostExecute(String result) {


            // A false result only dismisses the spinner, leaving the list as it was with no
            // message.
            if (pd != null) {
                pd.dismiss();
            }

            if(result.contentEquals("true"))
            {
                BasketActivity.this.titleData = titleData;
                basketAdapter.notifyDataSetChanged();
            }
        }
    }
}
