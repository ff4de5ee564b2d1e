/*
 * Shows an onboarding pager of WelcomeItem pages passed in through the results extra, with a dots
 * indicator bound to the same pager. The skip control is made visible only when the last page is
 * selected. Tapping it clears the first-time flag and opens LoginChooseActivity for a result.
 * onActivityResult passes an OK result back to this activity's own caller and closes, or simply
 * closes on cancel.
 */
package tr.brirovex.istanbul.galliard.activity.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import java.util.ArrayList;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.extras.AutoScrollViewPager;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.model.WelcomeItem;

public class WelcomeActivity extends AppCompatActivity {
    AutoScrollViewPager mJazzy;
    // indicator
    WormDotsIndicator circleIndicator;
    ArrayList<WelcomeItem> results;
    Activity m_activity;

    MyTextView tv_skip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        // The list must be present before the pager gets its adapter, since getCount,
        // instantiateItem and onPageSelected all read results directly.
        results = (ArrayList<WelcomeItem>) getIntent().getSerializableExtra("results");

        setContentView(R.layout.activity_welcome);

        tv_skip = findViewById(R.id.tv_skip);

        tv_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APP.setFirstTime(false);
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(new Intent(m_activity, LoginChooseActivity.class), 1);
            }
        });

        mJazzy = findViewById(R.id.jazzy_pager);

        mJazzy.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With four items, for example, only position 3 shows the skip control, and
                // swiping back to position 2 hides it again.
                if (position == results.size() - 1) {
                    tv_skip.setVisibility(View.VISIBLE);
                } else{
                    tv_skip.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // circle indicator
        circleIndicator = findViewById(R.id.worm_dots_indicator);
        mJazzy.setAdapter(new WelcomePageAdapter());

        circleIndicator.setViewPager(mJazzy);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only results from the skip launch are handled; RESULT_OK without an extra result of OK
        // leaves this activity open.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent.getStringExtra("result").contentEquals("OK")) {
                    Intent i = new Intent();
                    i.putExtra("result", "OK");
                    setResult(Activity.RESULT_OK, i);
                    this.finish();
                }
            }

            if (resultCode == Activity.RESULT_CANCELED) {
                this.finish();
            }
        }

    }

    private class WelcomePageAdapter extends PagerAdapter {
        LayoutInflater layoutInflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            layoutInflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.item_welcome, null);
            SimpleDraweeView im = view.findViewById(R.id.img);
            im.setImageURI(Uri.parse(results.get(position).getBack()));
            SimpleDraweeView im1 = view.findViewById(R.id.img1);
            im1.setImageURI(Uri.parse(results.get(position).getIcon()));
            im1.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
            MyTextView title = view.findViewById(R.id.tvTitle);
            MyTextView desc = view.findViewById(R.id.tvDescription);
            title.setText(results.get(position).getTitle());
            desc.setText(results.get(position).getDesc());
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires item_welcome's root to be a LinearLayout; with any other root
            // type, removing a page throws ClassCastException.
            container.removeView((LinearLayout) object);
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {

            return view == o;
        }

    }
}
