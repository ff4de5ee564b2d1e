/*
 * Builds a three-tab menu browser: each tab loads a header (HTML and a looping muted video) and
 * then linked lists of categories, subcategories and products, parsed from XML answers whose
 * payloads hold records split by "[##]" and fields split by "[#]". The activity's fields are the
 * shared state: tab clicks and row taps write type, the selected positions and the request ids,
 * and the AsyncTasks read them in doInBackground and swap in new lists in onPostExecute. Every
 * load must run LoadMenuHeaderTask first, and only it starts LoadCategoriesTask. Row taps run
 * LoadSubCategoriesTask, which changes only the subcategory and product lists. Product taps open
 * ProductDetail with the row index and the raw product payload of the last answer.
 */
package tr.brirovex.istanbul.galliard.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.danikula.videocache.HttpProxyCacheServer;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.TransparentProgressDialog;
import tr.brirovex.istanbul.galliard.extras.FullScreenVideoView;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.model.CategoryData;
import tr.brirovex.istanbul.galliard.model.ProductData;
import tr.brirovex.istanbul.galliard.model.SubCategoryData;

/**
 * Menu screen with three tabs (type "1", "2", "3"). Each tab shows categories, subcategories and
 * products in three lists, plus an HTML header and a muted looping video. Loading runs
 * LoadMenuHeaderTask, which then starts LoadCategoriesTask. Taps on a category or subcategory run
 * LoadSubCategoriesTask.
 */
public class MenuActivity extends AppCompatActivity {
    RecyclerView rvCategory,rvSubCategory,rvProduct;
    /**
     * Index of the highlighted category row; each bind compares its position to it. It is written
     * and read only on the main thread, by tab clicks, row taps and binds.
     */
    int categoryPos=0;
    /**
     * Index of the highlighted subcategory row. A category tap resets it to 0, so the first row of
     * the list that arrives next is highlighted.
     */
    int subCategoryPos=0;
    CategoryAdapter categoryAdapter;
    SubCategoryAdapter subCategoryAdapter;
    ProductAdapter productAdapter;
    // Empty until the first answer: the lists may lay out before LoadMenuHeaderTask starts.
    ArrayList<CategoryData> categoryData = new ArrayList<>();
    /**
     * The New lists are built by LoadSubCategoriesTask in the background. When its answer has
     * rows, they become the shown lists by reference.
     */
    ArrayList<SubCategoryData> subCategoryData = new ArrayList<>(),subCategoryDataNew;
    ArrayList<ProductData> productData = new ArrayList<>(),productDataNew;
    /**
     * Set in onCreate and used as the Context for the dialog, the animations, intents and status
     * messages. Being static, it holds the most recently created instance.
     */
    public static Activity m_activity;
    public String data;
    /**
     * Record arrays split from the last LoadCategoriesTask answer: categories, subcategories and
     * products in that order.
     */
    private String[] part1;
    private String[] part2;
    private String[] part3;
    /**
     * Record arrays split from the last LoadSubCategoriesTask answer: subcategories and products.
     */
    private String[] part1New;
    private String[] part2New;
    LinearLayout layClose;
    MyTextView tvCategory;
    /**
     * type is the selected tab, "1" to "3", sent as param1 by every task. sendData is the whole
     * decoded product payload of the last answer, before splitting, and is handed to
     * ProductDetail.
     */
    String type,sendData;
    MyTextView tv1,tv2,tv3;
    WebView webView1;
    /**
     * Header values filled by LoadMenuHeaderTask in the background and read in its onPostExecute:
     * getPart2 is loaded as HTML and getPart4 as the video path.
     */
    private String  getPart1, getPart2, getPart3, getPart4, getPart5;
    FullScreenVideoView videoView;
    /**
     * Playback position in milliseconds, saved in onPause and sought to in onResume. It is 0 until
     * the first pause.
     */
    private int mVideoPosition;
    /**
     * Set by the row click handlers just before LoadSubCategoriesTask starts, and read by it in
     * the background. where is 0 for a category tap and 1 for a subcategory tap.
     */
    String main_category_id,sub_category_id;
    int where;
    private TransparentProgressDialog pd;
    /**
     * 0 until the scroll hint has played once in this activity instance, then 1.
     */
    int control=0;
    ImageView hand,hand1,hand2;
    Animation my_top,my_bottom,my_left,my_right,leftanimation;



    @Override
    public void onResume() {
        super.onResume();
        // Continues from the position onPause stored. On the first resume that position is still
        // 0, so playback starts at the beginning.
        videoView.seekTo(mVideoPosition);
        videoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stored before the activity leaves the foreground, so that the next onResume can seek
        // back to it.
        mVideoPosition = videoView.getCurrentPosition();
    }

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        // Must be set before the dialog, the animations and the tasks below use it as their
        // Context.
        m_activity=this;
        pd = new TransparentProgressDialog(m_activity,"",true);

        tv1=findViewById(R.id.tv1);
        tv2=findViewById(R.id.tv2);
        tv3=findViewById(R.id.tv3);

        layClose = findViewById(R.id.layClose);

        tvCategory=findViewById(R.id.tvCategory);


        webView1=findViewById(R.id.webView1);

        // The first tab is selected on open. The block below styles the tabs from this value, so
        // with "1" only its first branch runs here. The other branches match the click handlers
        // further down.
        type="1";

        layClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rvCategory=findViewById(R.id.rvCategory);
        rvSubCategory=findViewById(R.id.rvSubCategory);
        rvProduct=findViewById(R.id.rvProduct);
        videoView=findViewById(R.id.videoView);

        categoryAdapter=new CategoryAdapter();
        rvCategory.setAdapter(categoryAdapter);
        // Each RecyclerView gets its own LinearLayoutManager, since one layout manager can be
        // attached to only one RecyclerView.
        LinearLayoutManager llm= new LinearLayoutManager(this);
        rvCategory.setLayoutManager(llm);
        rvCategory.setNestedScrollingEnabled(false);

        subCategoryAdapter=new SubCategoryAdapter();
        rvSubCategory.setAdapter(subCategoryAdapter);
        LinearLayoutManager llm1= new LinearLayoutManager(this);
        rvSubCategory.setLayoutManager(llm1);
        rvSubCategory.setNestedScrollingEnabled(false);


        productAdapter=new ProductAdapter();
        rvProduct.setAdapter(productAdapter);
        LinearLayoutManager llm3= new LinearLayoutManager(this);
        rvProduct.setLayoutManager(llm3);
        rvProduct.setNestedScrollingEnabled(false);

      if (type.contentEquals("1")){
          tv1.setBackground(getResources().getDrawable(R.drawable.border_main));
          tv2.setBackground(getResources().getDrawable(R.drawable.border_black));
          tv3.setBackground(getResources().getDrawable(R.drawable.border_black));

          tvCategory.setText(getString(R.string.s_menu1));


      }else if (type.contentEquals("2")){
          tv2.setBackground(getResources().getDrawable(R.drawable.border_main));
          tv1.setBackground(getResources().getDrawable(R.drawable.border_black));
          tv3.setBackground(getResources().getDrawable(R.drawable.border_black));

          tvCategory.setText(getString(R.string.s_menu2));



      }else{
          tv3.setBackground(getResources().getDrawable(R.drawable.border_main));
          tv2.setBackground(getResources().getDrawable(R.drawable.border_black));
          tv1.setBackground(getResources().getDrawable(R.drawable.border_black));

          tvCategory.setText(getString(R.string.s_menu3));


      }


        // Each tab click sets type before starting LoadMenuHeaderTask, because both
        // LoadMenuHeaderTask and the LoadCategoriesTask it chains to read type in the background.
        // The positions are reset after execute. onPostExecute runs later on the main thread, so
        // the adapters already see zero when they rebind.
        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tab click restyles all three tabs in the same way as the setup block,
                // giving border_main to the clicked one and border_black to the others.
                tv1.setBackground(getResources().getDrawable(R.drawable.border_main));
                tv2.setBackground(getResources().getDrawable(R.drawable.border_black));
                tv3.setBackground(getResources().getDrawable(R.drawable.border_black));
                type="1";
                pd.show();
                new LoadMenuHeaderTask().execute("");
                categoryPos = 0;
                subCategoryPos = 0;

                tvCategory.setText(getString(R.string.s_menu1));
            }
        });

        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv2.setBackground(getResources().getDrawable(R.drawable.border_main));
                tv1.setBackground(getResources().getDrawable(R.drawable.border_black));
                tv3.setBackground(getResources().getDrawable(R.drawable.border_black));
                type="2";
                pd.show();
                new LoadMenuHeaderTask().execute("");
                categoryPos = 0;
                subCategoryPos = 0;

                tvCategory.setText(getString(R.string.s_menu2));

            }
        });

        tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv3.setBackground(getResources().getDrawable(R.drawable.border_main));
                tv2.setBackground(getResources().getDrawable(R.drawable.border_black));
                tv1.setBackground(getResources().getDrawable(R.drawable.border_black));
                type="3";
                pd.show();
                new LoadMenuHeaderTask().execute("");
                categoryPos = 0;
                subCategoryPos = 0;

                tvCategory.setText(getString(R.string.s_menu3));

            }
        });
        // The progress dialog shown here stays up through LoadMenuHeaderTask. LoadCategoriesTask's
        // onPostExecute dismisses it once the lists arrive.
        pd.show();
        new LoadMenuHeaderTask().execute("");





        // The three hint hands start hidden. Only the first successful LoadCategoriesTask result
        // shows them, one after another.
        hand=findViewById(R.id.hand);
        hand.setVisibility(View.GONE);

        hand1=findViewById(R.id.hand1);
        hand1.setVisibility(View.GONE);

        hand2=findViewById(R.id.hand2);
        hand2.setVisibility(View.GONE);

        // Loaded once here and reused by the hint sequence in LoadCategoriesTask.onPostExecute.
        my_top = AnimationUtils.loadAnimation(m_activity, R.anim.my_top);
        my_bottom=AnimationUtils.loadAnimation(m_activity, R.anim.my_bottom);
        my_left=AnimationUtils.loadAnimation(m_activity, R.anim.my_left);
        my_right=AnimationUtils.loadAnimation(m_activity, R.anim.my_left);
    }

    /**
     * Adapter over the activity's categoryData field. It reads the field on every call, so
     * replacing the list object and notifying the adapter is enough to show a new list. A tap
     * highlights the row at once and loads that category's subcategories and products.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
        public CategoryAdapter()
        {
        }

        @Override
        public CategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
            return new ViewHolder(v);
        }


        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {


            // position indexes the current categoryData. Every list swap is followed by
            // notifyDataSetChanged, so all rows rebind and the position captured by the listener
            // below matches the list shown.
            holder.tvName.setText(categoryData.get(position).getRequest_category_name());

            holder.img.setImageURI(categoryData.get(position).getRequest_image_path());


            // The hierarchy is rebuilt on every bind with 7-pixel corner rounding and FIT_CENTER
            // scaling, so a recycled row always gets these settings again.
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(7.0f);

            holder.img.setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
                    .setRoundingParams(roundingParams)
                    .build());
            holder.img.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);

            // Only the row whose index equals categoryPos shows the marker view. The else branch
            // hides it in a recycled row that showed it for an earlier position.
            if (categoryPos == position) {

                holder.view1.setVisibility(View.VISIBLE);

            } else {

                holder.view1.setVisibility(View.GONE);
            }


            holder.llRootButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The highlight moves and the rows rebind before the request, so the selection
                    // shows at once. The lists change only when the answer arrives.
                    categoryPos = position;
                    subCategoryPos = 0;
                    categoryAdapter.notifyDataSetChanged();
                    // An empty subcategory id and where 0 mark a category tap.
                    // LoadSubCategoriesTask's result handler then clears the middle list when the
                    // answer has no subcategories.
                    sub_category_id="";
                    main_category_id=categoryData.get(position).getRequest_category_id();
                    where=0;
                    // Dismissed in LoadSubCategoriesTask.onPostExecute, whatever the result.
                    pd.show();
                    new LoadSubCategoriesTask().execute("");
                }
            });

        }

        @Override
        public int getItemCount() {
            // Read from the field each time, so the count follows the list last handed over.
            return categoryData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            MyTextView tvName;
            SimpleDraweeView img;
            View view1;
            LinearLayout llRootButton;

            public ViewHolder(View itemView) {
                super(itemView);


                tvName = itemView.findViewById(R.id.tvName);

                img = itemView.findViewById(R.id.img);

                view1 = itemView.findViewById(R.id.view);

                llRootButton = itemView.findViewById(R.id.llRootButton);

            }
        }
    }



    /**
     * Subcategory list adapter. It follows the same pattern as CategoryAdapter, over
     * subCategoryData and subCategoryPos.
     */
    class SubCategoryAdapter extends RecyclerView.Adapter<SubCategoryAdapter.ViewHolder> {
        public SubCategoryAdapter()
        {
        }

        @Override
        public SubCategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sub_category, parent, false);
            return new ViewHolder(v);
        }


        @SuppressLint("ResourceAsColor")
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {


            // Binding follows the category rows: the same image settings, and the marker only on
            // the row equal to subCategoryPos.
            holder.tvName.setText(subCategoryData.get(position).getRequest_sub_category_name());

            holder.img.setImageURI(subCategoryData.get(position).getRequest_image_path());


            RoundingParams roundingParams = RoundingParams.fromCornersRadius(7.0f);
            holder.img.setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
                    .setRoundingParams(roundingParams)
                    .build());
            holder.img.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);

            if (subCategoryPos == position) {

                holder.view1.setVisibility(View.VISIBLE);

            } else {

                holder.view1.setVisibility(View.GONE);
            }


            holder.llRootButton.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("ResourceAsColor")
                @Override
                public void onClick(View v) {
                   // A subcategory tap keeps categoryPos. It sends main_category_id from
                   // getRequst_category_id of the tapped record and sub_category_id from its
                   // getSub_category_row_id. where 1 makes an answer without subcategories leave
                   // this list in place.
                   subCategoryPos = position;
                    main_category_id=subCategoryData.get(position).getRequst_category_id();
                    sub_category_id=subCategoryData.get(position).getSub_category_row_id();
                    where=1;
                    pd.show();
                    new LoadSubCategoriesTask().execute("");
                    // This rebind only moves the highlight. It can follow execute because the task
                    // changes the shown lists only in onPostExecute on the main thread.
                    subCategoryAdapter.notifyDataSetChanged();
                }
            });


        }

        @Override
        public int getItemCount() {
            return subCategoryData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            MyTextView tvName;
            SimpleDraweeView img;
            LinearLayout llRootButton;
            View view1;

            public ViewHolder(View itemView) {
                super(itemView);


                tvName = itemView.findViewById(R.id.tvName);

                img = itemView.findViewById(R.id.img);

                llRootButton = itemView.findViewById(R.id.llRootButton);

                view1 = itemView.findViewById(R.id.view);


            }
        }
    }

    /**
     * Adapter over productData. Each row shows the name with "#/#" turned into line breaks, the
     * price, and the description up to the first "_#_". A tap opens ProductDetail.
     */
    class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {
        public ProductAdapter()
        {
        }

        @Override
        public ProductAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
            return new ViewHolder(v);
        }


        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            // Product names use "#/#" as a line break marker
            String[] layout_name = productData.get(position).getRequest_product_name().split("#/#");
            String layout_name_str = "";
            // Example: "Tea#/##/#Hot" splits into "Tea", "" and "Hot" and becomes Tea, two
            // separators, Hot, leaving an empty line between. split drops trailing empty pieces,
            // so "Tea#/#" gives just "Tea".
            for (int n = 0; n < layout_name.length; n++) {
                if (n == 0) {
                    layout_name_str = layout_name[n];
                } else {
                    if (layout_name[n].equals("")) {
                        layout_name_str = layout_name_str + System.getProperty("line.separator");
                    } else {
                        layout_name_str = layout_name_str + System.getProperty("line.separator") + layout_name[n];
                    }
                }
            }

            holder.tvName.setText(layout_name_str);

            holder.tvPrice.setText(productData.get(position).getRequest_product_price());

            // Only the piece before the first "_#_" is shown. "Crispy_#_extra" shows "Crispy", and
            // a description without the marker is shown whole.
            String desc[]=  productData.get(position).getRequest_product_desc().split("_#_");

            holder.tvDetail.setText(desc[0]);

            holder.llRootButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index travels as a string together with sendData. productData is built
                    // from that same payload in order, so a row's index is also the index of its
                    // record there.
                    startActivity(new Intent(m_activity, ProductDetail.class)
                                    .putExtra("position",String.valueOf(position))
                                    .putExtra("data",sendData)
                            );
                }
            });

        }

        @Override
        public int getItemCount() {
            return productData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            MyTextView tvName,tvPrice,tvDetail;
            LinearLayout llRootButton;
            public ViewHolder(View itemView) {
                super(itemView);
                tvName=itemView.findViewById(R.id.tvName);
                tvPrice=itemView.findViewById(R.id.tvPrice);
                tvDetail=itemView.findViewById(R.id.tvDetail);
                llRootButton = itemView.findViewById(R.id.llRootButton);

            }
        }
    }


    /**
     * Requests the subcategories and products for main_category_id and sub_category_id in the
     * current tab, and builds new lists in the background. It returns "true" when products
     * arrived, "null" when the answer had no products, and "false" when the request or the parse
     * failed.
     */
    private class LoadSubCategoriesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            String str = "";

            List pairs = new ArrayList<>();

            productDataNew = new ArrayList<>();

            subCategoryDataNew = new ArrayList<>();


            // Each value passes through APP.base64Encode. The ids come from the last row tap, so
            // the tap handler must set them before calling execute.
            pairs.add(new Pair("param1", APP.base64Encode(type)));
            pairs.add(new Pair("param2", APP.base64Encode(APP.branchId)));
            pairs.add(new Pair("param3", APP.base64Encode("")));
            pairs.add(new Pair("param4", APP.base64Encode(MainActivity.language)));
            pairs.add(new Pair("param5", APP.base64Encode(main_category_id)));
            pairs.add(new Pair("param6", APP.base64Encode(sub_category_id)));
            pairs.add(new Pair("param7", APP.base64Encode("A")));




            // A null answer or the literal "fail" counts as a failed request.
            str = APP.post(pairs, APP.path + "/get_sub_category_and_product_list.php");
            if ((str==null)||(str.contentEquals("fail"))){
                return "false";
            }
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();

                Document doc = db.parse(new ByteArrayInputStream(str.getBytes()));

                NodeList nodeList = doc.getElementsByTagName("row");

                // The loop body does not use i, so each pass reads the same named elements of the
                // document. With no row element the fields keep the previous answer's arrays. On
                // the very first request they are still null, which throws inside the try and
                // returns "false".
                for (int i = 0; i < nodeList.getLength(); i++) {

                    String getPart1 = APP.base64Decode(APP.getElement(doc, "part1"));
                    // split takes a regex, so the brackets are escaped. "[##]" separates records
                    // and "[#]" separates fields: "7[#]Soups[##]8[#]Salads" gives the records
                    // "7[#]Soups" and "8[#]Salads".
                    part1New = getPart1.split("\\[##\\]");
                    String getPart2 = APP.base64Decode(APP.getElement(doc, "part2"));
                    part2New = getPart2.split("\\[##\\]");
                    // sendData keeps the whole product payload for ProductDetail, even when it has
                    // no records.
                    sendData=APP.base64Decode(APP.getElement(doc, "part2"));

                }

                productDataNew.clear();
                subCategoryDataNew.clear();


                // An empty payload splits into a single empty string, so testing the first element
                // detects that there are no records. A payload such as "7" gives one record.
                if (!part1New[0].contentEquals("")) {

                    for(int i=0;i<part1New.length;i++){
                        String[] dataSplit = part1New[i].split("\\[#\\]");
                        // Missing trailing fields become "", so short records never index past the
                        // array. "12[#]Drinks" fills fields 0 and 1 and leaves the other 13 empty.
                        // Trailing empty fields are dropped by split, so "12[#]Drinks[#][#]" gives
                        // the same record.
                        SubCategoryData iData = new SubCategoryData(
                                dataSplit.length > 0 ? dataSplit[0] : "",
                                dataSplit.length > 1 ? dataSplit[1] : "",
                                dataSplit.length > 2 ? dataSplit[2] : "",
                                dataSplit.length > 3 ? dataSplit[3] : "",
                                dataSplit.length > 4 ? dataSplit[4] : "",
                                dataSplit.length > 5 ? dataSplit[5] : "",
                                dataSplit.length > 6 ? dataSplit[6] : "",
                                dataSplit.length > 7 ? dataSplit[7] : "",
                                dataSplit.length > 8 ? dataSplit[8] : "",
                                dataSplit.length > 9 ? dataSplit[9] : "",
                                dataSplit.length > 10 ? dataSplit[10] : "",
                                dataSplit.length > 11 ? dataSplit[11] : "",
                                dataSplit.length > 12 ? dataSplit[12] : "",
                                dataSplit.length > 13 ? dataSplit[13] : "",
                                dataSplit.length > 14 ? dataSplit[14] : "");

                        subCategoryDataNew.add(iData);

                    }

                }


                if (!part2New[0].contentEquals("")) {

                    for(int i=0;i<part2New.length;i++){
                        String[] dataSplit = part2New[i].split("\\[#\\]");
                        // Product records take up to 16 fields, padded with "" in the same way.
                        ProductData iData = new ProductData(
                                dataSplit.length > 0 ? dataSplit[0] : "",
                                dataSplit.length > 1 ? dataSplit[1] : "",
                                dataSplit.length > 2 ? dataSplit[2] : "",
                                dataSplit.length > 3 ? dataSplit[3] : "",
                                dataSplit.length > 4 ? dataSplit[4] : "",
                                dataSplit.length > 5 ? dataSplit[5] : "",
                                dataSplit.length > 6 ? dataSplit[6] : "",
                                dataSplit.length > 7 ? dataSplit[7] : "",
                                dataSplit.length > 8 ? dataSplit[8] : "",
                                dataSplit.length > 9 ? dataSplit[9] : "",
                                dataSplit.length > 10 ? dataSplit[10] : "",
                                dataSplit.length > 11 ? dataSplit[11] : "",
                                dataSplit.length > 12 ? dataSplit[12] : "",
                                dataSplit.length > 13 ? dataSplit[13] : "",
                                dataSplit.length > 14 ? dataSplit[14] : "",
                                dataSplit.length > 15 ? dataSplit[15] : "");

                        productDataNew.add(iData);

                    }


                }else{
                    // Having no products ends the parse with "null", even when subcategories were
                    // built.
                    return "null";
                }


                return "true";
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "false";
        }


        @Override
        protected void onPostExecute (String result){
            // The dialog is dismissed for every result, before any list changes.
            if (pd != null) {
                pd.dismiss();
            }
            if (result.contentEquals("true")) {
                if (productDataNew.size()>0){
                    // clear() empties the old list object, and then the field points at the task's
                    // list. The adapter reads the field, so notifying it shows the new rows.
                    productData.clear();
                    productData=productDataNew;
                    productAdapter.notifyDataSetChanged();
                }

                if(subCategoryDataNew.size()>0){
                    subCategoryData.clear();
                    subCategoryData=subCategoryDataNew;
                    subCategoryAdapter.notifyDataSetChanged();
                }else{
                    // where 0, a category tap, with no subcategories empties the middle list.
                    // where 1, a subcategory tap, keeps the list the user tapped in.
                    if(where==0){
                        subCategoryData.clear();
                        subCategoryAdapter.notifyDataSetChanged();
                    }

                }



            } else if (result.contentEquals("null")) {
                // With no products, the product list is emptied while the subcategory list stays
                // as it was, and no error is shown.
                productData.clear();
                productAdapter.notifyDataSetChanged();

            }else {
                // Reached only for "false": a failed request or parse.
                APP.show_status(m_activity, 2,getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }

        }
    }


    /**
     * Loads the tab's header. part2 is shown as HTML in webView1, and the part6 element supplies
     * the video path. On success this task starts LoadCategoriesTask to load the lists. It
     * dismisses the dialog itself only on failure.
     */
    private class LoadMenuHeaderTask extends AsyncTask<String, Void, String> {
        // The task's own lists: the screen keeps the lists it shows until LoadCategoriesTask hands
        // over the new tab's.
        ArrayList<CategoryData> categoryData;
        ArrayList<SubCategoryData> subCategoryData;
        ArrayList<ProductData> productData;

        @Override
        protected String doInBackground(String... urls) {
            String str = "";

            List pairs = new ArrayList<>();

            // These lists are replaced by new empty ones on the background thread, before the
            // request. LoadCategoriesTask fills lists of its own.
            productData = new ArrayList<>();

            categoryData = new ArrayList<>();

            subCategoryData = new ArrayList<>();


            // type is read here on the background thread, after the tab click set it. The first
            // four parameters match the other tasks.
            pairs.add(new Pair("param1", APP.base64Encode(type)));
            pairs.add(new Pair("param2", APP.base64Encode(APP.branchId)));
            pairs.add(new Pair("param3", APP.base64Encode("")));
            pairs.add(new Pair("param4", APP.base64Encode(MainActivity.language)));
            pairs.add(new Pair("param5", APP.base64Encode("1")));



            str = APP.post(pairs, APP.path + "/get_menu_list_data_v2.php");
            if ((str==null)||(str.contentEquals("fail"))){
                return "false";
            }
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();

                Document doc = db.parse(new ByteArrayInputStream(str.getBytes()));

                NodeList nodeList = doc.getElementsByTagName("row");

                // As in the other tasks, the loop does not use i, so each pass reads the same
                // elements.
                for (int i = 0; i < nodeList.getLength(); i++) {

                    getPart1 = APP.base64Decode(APP.getElement(doc, "part1"));
                    getPart2 = APP.base64Decode(APP.getElement(doc, "part2"));
                    getPart3 = APP.base64Decode(APP.getElement(doc, "part3"));
                    getPart4 = APP.base64Decode(APP.getElement(doc, "part6"));
                    getPart5 = APP.base64Decode(APP.getElement(doc, "part5"));
                }

                // Returns "true" whenever parsing succeeds, even with no row element. In that case
                // the header fields keep their values from the previous load.
                return "true";
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "false";
        }


        @SuppressLint("SetJavaScriptEnabled")
        @Override
        protected void onPostExecute (String result){

            if (result.contentEquals("true")) {
                // The transparent background lets the layout behind the WebView show around the
                // HTML.
                webView1.setBackgroundColor(Color.TRANSPARENT);
                webView1.loadDataWithBaseURL("", getPart2, "text/html", "UTF-8", "");
                // Runs on every successful header load, so a tab switch also switches the video.
                initVideoView(getPart4);

                // Started only here and only on success, so a tab's lists are requested after its
                // header arrives. The dialog is not dismissed on this path.
                new LoadCategoriesTask().execute("");



            } else if (result.contentEquals("false")) {
                // doInBackground returns only "true" or "false", so this branch covers every
                // failure. It must dismiss the dialog because no LoadCategoriesTask will run.
                pd.dismiss();
                APP.show_status(m_activity, 2,getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }

        }
    }

    /**
     * Loads a tab's categories, subcategories and products in one request and parses them into
     * lists owned by the task. onPostExecute hands these lists to the activity. It returns "true"
     * after a successful parse and "false" after a failed request or an exception. Its first
     * successful result also plays the scroll hint.
     */
    private class LoadCategoriesTask extends AsyncTask<String, Void, String> {
        // Built here and handed to the lists on the main thread, so a layout never reads them half
        // made.
        ArrayList<CategoryData> categoryData;
        ArrayList<SubCategoryData> subCategoryData;
        ArrayList<ProductData> productData;

        @Override
        protected String doInBackground(String... urls) {
            String str = "";

            List pairs = new ArrayList<>();

            // The task's lists are new and empty before the request. After a failure the screen
            // keeps the lists it shows, and onPostExecute only shows the error.
            productData = new ArrayList<>();

            categoryData = new ArrayList<>();

            subCategoryData = new ArrayList<>();


            // type is read when this task's background work starts, not when the header task ran.
            pairs.add(new Pair("param1", APP.base64Encode(type)));
            pairs.add(new Pair("param2", APP.base64Encode(APP.branchId)));
            pairs.add(new Pair("param3", APP.base64Encode("")));
            pairs.add(new Pair("param4", APP.base64Encode(MainActivity.language)));
            pairs.add(new Pair("param5", APP.base64Encode("A")));



            str = APP.post(pairs, APP.path + "/get_category_and_product_list.php");
            if ((str==null)||(str.contentEquals("fail"))){
                return "false";
            }
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();

                Document doc = db.parse(new ByteArrayInputStream(str.getBytes()));

                NodeList nodeList = doc.getElementsByTagName("row");

                // Same record layout as in LoadSubCategoriesTask: part1 holds categories, part2
                // subcategories and part3 products, and sendData keeps the raw part3. With no row
                // element the arrays stay as before. They are null on the first load, which throws
                // and returns "false".
                for (int i = 0; i < nodeList.getLength(); i++) {

                    String getPart1 = APP.base64Decode(APP.getElement(doc, "part1"));
                    part1 = getPart1.split("\\[##\\]");
                    String getPart2 = APP.base64Decode(APP.getElement(doc, "part2"));
                    part2 = getPart2.split("\\[##\\]");
                    String getPart3 = APP.base64Decode(APP.getElement(doc, "part3"));
                    part3 = getPart3.split("\\[##\\]");
                    sendData=APP.base64Decode(APP.getElement(doc, "part3"));

                }

                categoryData.clear();
                productData.clear();
                subCategoryData.clear();


                // Each list is filled only when its payload is not empty. Unlike
                // LoadSubCategoriesTask, empty products keep the result "true" and simply leave
                // that list empty.
                if (!part1[0].contentEquals("")) {

                    for(int i=0;i<part1.length;i++){
                        String[] dataSplit = part1[i].split("\\[#\\]");
                        // Category records take up to 13 fields, padded with "" like the others.
                        CategoryData iData = new CategoryData(
                                dataSplit.length > 0 ? dataSplit[0] : "",
                                dataSplit.length > 1 ? dataSplit[1] : "",
                                dataSplit.length > 2 ? dataSplit[2] : "",
                                dataSplit.length > 3 ? dataSplit[3] : "",
                                dataSplit.length > 4 ? dataSplit[4] : "",
                                dataSplit.length > 5 ? dataSplit[5] : "",
                                dataSplit.length > 6 ? dataSplit[6] : "",
                                dataSplit.length > 7 ? dataSplit[7] : "",
                                dataSplit.length > 8 ? dataSplit[8] : "",
                                dataSplit.length > 9 ? dataSplit[9] : "",
                                dataSplit.length > 10 ? dataSplit[10] : "",
                                dataSplit.length > 11 ? dataSplit[11] : "",
                                dataSplit.length > 12 ? dataSplit[12] : "");

                        categoryData.add(iData);

                    }


                }
                if (!part2[0].contentEquals("")) {

                    for(int i=0;i<part2.length;i++){
                        String[] dataSplit = part2[i].split("\\[#\\]");
                        SubCategoryData iData = new SubCategoryData(
                                dataSplit.length > 0 ? dataSplit[0] : "",
                                dataSplit.length > 1 ? dataSplit[1] : "",
                                dataSplit.length > 2 ? dataSplit[2] : "",
                                dataSplit.length > 3 ? dataSplit[3] : "",
                                dataSplit.length > 4 ? dataSplit[4] : "",
                                dataSplit.length > 5 ? dataSplit[5] : "",
                                dataSplit.length > 6 ? dataSplit[6] : "",
                                dataSplit.length > 7 ? dataSplit[7] : "",
                                dataSplit.length > 8 ? dataSplit[8] : "",
                                dataSplit.length > 9 ? dataSplit[9] : "",
                                dataSplit.length > 10 ? dataSplit[10] : "",
                                dataSplit.length > 11 ? dataSplit[11] : "",
                                dataSplit.length > 12 ? dataSplit[12] : "",
                                dataSplit.length > 13 ? dataSplit[13] : "",
                                dataSplit.length > 14 ? dataSplit[14] : "");

                        subCategoryData.add(iData);

                    }

                }
                if (!part3[0].contentEquals("")) {

                    for(int i=0;i<part3.length;i++){
                        String[] dataSplit = part3[i].split("\\[#\\]");
                        ProductData iData = new ProductData(
                                dataSplit.length > 0 ? dataSplit[0] : "",
                                dataSplit.length > 1 ? dataSplit[1] : "",
                                dataSplit.length > 2 ? dataSplit[2] : "",
                                dataSplit.length > 3 ? dataSplit[3] : "",
                                dataSplit.length > 4 ? dataSplit[4] : "",
                                dataSplit.length > 5 ? dataSplit[5] : "",
                                dataSplit.length > 6 ? dataSplit[6] : "",
                                dataSplit.length > 7 ? dataSplit[7] : "",
                                dataSplit.length > 8 ? dataSplit[8] : "",
                                dataSplit.length > 9 ? dataSplit[9] : "",
                                dataSplit.length > 10 ? dataSplit[10] : "",
                                dataSplit.length > 11 ? dataSplit[11] : "",
                                dataSplit.length > 12 ? dataSplit[12] : "",
                                dataSplit.length > 13 ? dataSplit[13] : "",
                                dataSplit.length > 14 ? dataSplit[14] : "",
                                dataSplit.length > 15 ? dataSplit[15] : ""
                                );

                        productData.add(iData);

                    }


                }


                return "true";
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "false";
        }


        @Override
        protected void onPostExecute (String result){
            // Dismisses the dialog shown by onCreate or a tab click, whatever the result.
            if (pd != null) {
                pd.dismiss();
            }
            if (result.contentEquals("true")) {

                // All three adapters read the fields handed over here, so each list must be
                // notified to show the new data.
                MenuActivity.this.categoryData = categoryData;
                MenuActivity.this.subCategoryData = subCategoryData;
                MenuActivity.this.productData = productData;
                categoryAdapter.notifyDataSetChanged();
                subCategoryAdapter.notifyDataSetChanged();
                productAdapter.notifyDataSetChanged();


                // One-time hint animation showing that the product list scrolls
                if (control==0){
                    // Timeline from here: hand appears at 0 ms, hand1 at 800, the list scrolls to
                    // the last product at 1200, hand2 appears at 1600, the list scrolls back to
                    // the first product at 2000, and hand2 hides at 2400. Each step is posted
                    // separately, and its delay is counted from this point.
                    hand.setVisibility(View.VISIBLE);
                    hand.startAnimation(my_right);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hand.setVisibility(View.GONE);
                            hand1.setVisibility(View.VISIBLE);
                            hand1.startAnimation(my_top);
                        }
                    }, 800);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // getItemCount is read when the runnable runs, so it uses the list
                            // shown at that moment.
                            rvProduct.smoothScrollToPosition(productAdapter.getItemCount() - 1);
                        }
                    }, 1200);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hand1.setVisibility(View.GONE);
                            hand2.setVisibility(View.VISIBLE);
                            hand2.startAnimation(my_bottom);
                        }
                    }, 1600);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rvProduct.smoothScrollToPosition(0);
                        }
                    }, 2000);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hand2.setVisibility(View.GONE);
                        }
                    }, 2400);

                    // Set right after posting the steps, so a later load finds 1 and skips the
                    // sequence, even while posted steps are still pending.
                    control=1;
                }


            } else if (result.contentEquals("false")) {
                APP.show_status(m_activity, 2,getResources().getString(R.string.s_unexpected_connection_error_has_occured));
            }

        }
    }

    /**
     * Plays path2 through an HttpProxyCacheServer, which returns a local proxy URL that fetches
     * and caches the remote video. The prepared callback makes it loop and mutes it. A new proxy
     * server object is created on each call.
     */
    private void initVideoView(String path2){
        HttpProxyCacheServer proxy = new HttpProxyCacheServer(getApplicationContext());
        String proxyUrl = proxy.getProxyUrl(path2);



        videoView.setVideoPath(proxyUrl);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Set in onPrepared because the MediaPlayer is available only once the view has
                // prepared the source. Looping and zero volume then hold for this source.
                mediaPlayer.setLooping(true);
                mediaPlayer.setVolume(0F, 0F);
            }
        });
        // start may be called before preparation finishes. VideoView then begins playback once the
        // source is prepared.
        videoView.start();
        videoView.setSoundEffectsEnabled(false);
    }
}
