/*
 * Shows one product picked from a list passed in as a delimited string and lists every parsed
 * product below it in a RecyclerView. onCreate splits the "data" extra into ProductData records
 * and fills the top area (name, price, description, group label, image or looping muted video) for
 * the index in the "position" extra. A tap on a list row redraws that same top area for the tapped
 * product and overwrites position, so the image zoom dialog follows it. onPause saves the video
 * position and onResume seeks back to it and restarts playback.
 */
package tr.brirovex.istanbul.galliard.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.danikula.videocache.HttpProxyCacheServer;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.dialog.MyZoomImageDialog;
import tr.brirovex.istanbul.galliard.extras.FullScreenVideoView;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.model.ProductData;

public class ProductDetail extends AppCompatActivity {
    /**
     * Static and set on every onCreate, so it holds the latest instance; the image click uses it
     * as the zoom dialog's context.
     */
    public static Activity m_activity;
    /**
     * Row index kept as a string and parsed with Integer.parseInt at each use; it must parse and
     * lie within productData's size or the lookups throw.
     */
    String position;
    RecyclerView rvProduct;
    ArrayList<ProductData> productData,productDataNew;
    ProductAdapter productAdapter;
    SimpleDraweeView imgNew;
    MyTextView tvName, tvPrice,tvDetail,tvGroup;
    LinearLayout layClose,layDetail,layGroup;
    String data;
    String[] part3;
    FullScreenVideoView videoView;
    /**
     * Milliseconds from getCurrentPosition; stays 0 until the first pause.
     */
    private int mVideoPosition;

    @Override
    public void onResume() {
        // Also runs right after onCreate, when mVideoPosition is still 0, so the first pass plays
        // from the start.
        super.onResume();
        // playing video again
        videoView.seekTo(mVideoPosition);
        videoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // saving playing video position
        mVideoPosition = videoView.getCurrentPosition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        position = getIntent().getStringExtra("position");
        data = getIntent().getStringExtra("data");
        m_activity = ProductDetail.this;
        rvProduct = findViewById(R.id.rvData);
        imgNew = findViewById(R.id.img);
        tvName = findViewById(R.id.tvName);
        tvPrice = findViewById(R.id.tvPrice);
        tvDetail = findViewById(R.id.tvDetail);
        layClose = findViewById(R.id.layClose);
        videoView = findViewById(R.id.videoView);
        layDetail = findViewById(R.id.layDetail);
        layGroup = findViewById(R.id.layGroup);
        // Hidden by default; only a rosette list with a non-empty third field shows it.
        layGroup.setVisibility(View.GONE);
        tvGroup = findViewById(R.id.tvGroup);
        layClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        productAdapter = new ProductAdapter();
        rvProduct.setAdapter(productAdapter);
        final LinearLayoutManager manager = new LinearLayoutManager(this);
        rvProduct.setLayoutManager(manager);
        // Keeps the list out of nested scrolling with its parent.
        rvProduct.setNestedScrollingEnabled(false);
        productData = new ArrayList<>();
        // records are separated by [##], fields within a record by [#]
        part3 = data.split("\\[##\\]");

        // An empty data string splits into a single empty element, which this check skips, leaving
        // productData empty.
        if(!(part3[0].contentEquals(""))){
            for (int i=0; i< part3.length; i++){
                String[] part4 = part3[i].split("\\[#\\]");
                // Each record holds up to sixteen fields and absent ones become "". Because split
                // drops trailing empty strings, "a[#]b[#][#]" gives {"a","b"}, so fields three to
                // sixteen are all "".
                ProductData productData2 = new ProductData(part4.length > 0 ? part4[0].toString():""
                        ,part4.length>1?part4[1].toString():""
                        ,part4.length>2?part4[2].toString():""
                        ,part4.length>3?part4[3].toString():""
                        ,part4.length>4?part4[4].toString():""
                        ,part4.length>5?part4[5].toString():""
                        ,part4.length>6?part4[6].toString():""
                        ,part4.length>7?part4[7].toString():""
                        ,part4.length>8?part4[8].toString():""
                        ,part4.length>9?part4[9].toString():""
                        ,part4.length>10?part4[10].toString():""
                        ,part4.length>11?part4[11].toString():""
                        ,part4.length>12?part4[12].toString():""
                        ,part4.length>13?part4[13].toString():""
                        ,part4.length>14?part4[14].toString():""
                        ,part4.length>15?part4[15].toString():""
                );
                productData.add(productData2);
            }
        }

        // A name may hold several lines joined by "#/#"; the loop below puts each piece on its own
        // line, so "Cake#/#Small" shows as "Cake" above "Small".
        String[] part5 = productData.get(Integer.parseInt(position)).getRequest_product_name().split("#/#");
        // Rosette fields are separated by "[#-]" and the third one is the group label. With fewer
        // than three fields, the group row keeps the GONE set earlier.
        if(productData.get(Integer.parseInt(position)).getRequest_rosette_data_list().contentEquals("")){
            layGroup.setVisibility(View.GONE);
        }else{
            String[] part6 = productData.get(Integer.parseInt(position)).getRequest_rosette_data_list().split("\\[#-\\]");
            if(part6.length>2){
                if(part6[2].contentEquals("")){
                    layGroup.setVisibility(View.GONE);
                }else{
                    layGroup.setVisibility(View.VISIBLE);
                    tvGroup.setText(part6[2]);
                }
            }
        }
        String newText = "";
        for (int i=0; i<part5.length; i++){
            if(i==0){
                newText = part5[i];
            }else{
                newText = newText + System.getProperty("line.separator") +   part5[i];
            }
        }
        tvName.setText(newText);
        tvPrice.setText(productData.get(Integer.parseInt(position)).getRequest_product_price());
        // Only the text before the first "_#_" is shown. An empty description splits to {""}, so
        // part7[0] exists and the section is then hidden.
        String[] part7 = productData.get(Integer.parseInt(position)).getRequest_product_desc().split("_#_");
        tvDetail.setText(part7[0]);
        if(productData.get(Integer.parseInt(position)).getRequest_product_desc().contentEquals("")){
            layDetail.setVisibility(View.GONE);
        }else{
            layDetail.setVisibility(View.VISIBLE);
        }
        imgNew.setImageURI(Uri.parse(productData.get(Integer.parseInt(position)).getRequest_image_path()));
        // Rounded corners of radius 7 with the app logo as the placeholder while the image loads.
        final RoundingParams roundingParams1 = RoundingParams.fromCornersRadius(7f);
        imgNew.setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
                .setRoundingParams(roundingParams1)
                .setPlaceholderImage(R.mipmap.mylogo)
                .build());
        // A video URL takes precedence: the image is hidden and the video plays in its place.
        if(productData.get(Integer.parseInt(position)).getRequest_video_url().contentEquals("")){
            videoView.setVisibility(View.GONE);
            imgNew.setVisibility(View.VISIBLE);
        }else{
            videoView.setVisibility(View.VISIBLE);
            imgNew.setVisibility(View.GONE);
            initVideoView(productData.get(Integer.parseInt(position)).getRequest_video_url());

        }
        // Reads the position field at click time, so after a row tap the dialog shows the tapped
        // product's name and image.
        imgNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final MyZoomImageDialog dialog = new MyZoomImageDialog(m_activity,tvName.getText().toString()
                        ,productData.get(Integer.parseInt(position)).getRequest_image_path()
                        ,null,true);
                dialog.show();
            }
        });
        // The adapter was attached before productData existed; this makes it bind the filled list.
        productAdapter.notifyDataSetChanged();
    }

    /**
     * Streams the URL through HttpProxyCacheServer, a local proxy that caches the video, creating
     * a new proxy object on each call. Called from onCreate and from every row tap that has a
     * video.
     */
    private void initVideoView(String url) {
        HttpProxyCacheServer proxy = new HttpProxyCacheServer(getApplicationContext());
        String proxyUrl = proxy.getProxyUrl(url);
        videoView.setVideoPath(proxyUrl);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);  // Set looping
                // Both channels at zero, so the video plays silently.
                mp.setVolume(0, 0);
            }
        });
        // VideoView holds the start request and begins playback once the player is prepared.
        videoView.start();
        videoView.setSoundEffectsEnabled(false);
    }
    // adapter  data class
    class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {


        public ProductAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_product_detail, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            // Same "#/#" line split as in onCreate; kept final so the click handler below can
            // reuse the pieces.
            final String[] part4 = productData.get(position).getRequest_product_name().split("#/#");
            String newText = "";
            for (int i=0; i<part4.length; i++){
                if(i==0){
                    newText = part4[i];
                }else{
                    newText = newText + System.getProperty("line.separator") +   part4[i];
                }
            }
            holder.tvName.setText(newText);
            holder.tvPrice.setText(productData.get(position).getRequest_product_price());
            holder.img.setImageURI(productData.get(position).getRequest_image_path());

            final RoundingParams roundingParams1 = RoundingParams.fromCornersRadius(7f);
            holder.img.setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
                    .setRoundingParams(roundingParams1)
                    .setPlaceholderImage(R.mipmap.mylogo)
                    .build());

            // A new listener is set on every bind and captures this row's position, not the index
            // currently shown on top.
            holder.llRootButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String newText = "";
                    for (int i=0; i<part4.length; i++){
                        if(i==0){
                            newText = part4[i];
                        }else{
                            newText = newText + System.getProperty("line.separator") +   part4[i];
                        }
                    }
                    tvName.setText(newText);
                    // Overwrites the activity's index so the image zoom dialog and later lookups
                    // use the tapped product.
                    ProductDetail.this.position = String.valueOf(position);
                    tvPrice.setText(productData.get(position).getRequest_product_price());
                    imgNew.setImageURI(productData.get(position).getRequest_image_path());

                    String[] part7 = productData.get(position).getRequest_product_desc().split("_#_");
                    if(productData.get(position).getRequest_product_desc().contentEquals("")){
                        layDetail.setVisibility(View.GONE);
                    }else{
                        // Unlike onCreate, the description text is only replaced when it is
                        // non-empty.
                        layDetail.setVisibility(View.VISIBLE);
                        tvDetail.setText(part7[0]);
                    }
                    if(productData.get(position).getRequest_rosette_data_list().contentEquals("")){
                        layGroup.setVisibility(View.GONE);
                    }else{
                        String[] part6 = productData.get(position).getRequest_rosette_data_list().split("\\[#-\\]");
                        if(part6.length>2){
                            if(part6[2].contentEquals("")){
                                layGroup.setVisibility(View.GONE);
                            }else{
                                layGroup.setVisibility(View.VISIBLE);
                                tvGroup.setText(part6[2]);
                            }
                        }else{
                            layGroup.setVisibility(View.GONE);
                        }
                    }
                    if(productData.get(position).getRequest_video_url().contentEquals("")){
                        videoView.setVisibility(View.GONE);
                        imgNew.setVisibility(View.VISIBLE);
                    }else{
                        videoView.setVisibility(View.VISIBLE);
                        imgNew.setVisibility(View.GONE);
                        // Loads and starts the tapped product's video with a fresh proxy.
                        initVideoView(productData.get(position).getRequest_video_url());
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // One row per parsed record, including the product shown on top.
            return productData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            MyTextView tvName,tvPrice;
            SimpleDraweeView img;
            LinearLayout llRootButton;

            public ViewHolder(View view) {
                super(view);
                tvName = view.findViewById(R.id.tvName);
                tvPrice = view.findViewById(R.id.tvPrice);
                img = view.findViewById(R.id.img);
                llRootButton = view.findViewById(R.id.llRootButton);
            }
        }
    }
}
