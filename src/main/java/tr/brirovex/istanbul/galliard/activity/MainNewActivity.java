package tr.brirovex.istanbul.galliard.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tr.brirovex.istanbul.galliard.APP;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.activity.checkIn.CheckInActivity;
import tr.brirovex.istanbul.galliard.activity.checkIn.MainCheckIn;
import tr.brirovex.istanbul.galliard.activity.friends.MainFriendsActivity;
import tr.brirovex.istanbul.galliard.activity.major.MajorActivity;
import tr.brirovex.istanbul.galliard.activity.menu.Bildirimler;
import tr.brirovex.istanbul.galliard.activity.menu.InfoActivity;
import tr.brirovex.istanbul.galliard.activity.menu.NotificationSetting;
import tr.brirovex.istanbul.galliard.activity.menu.PracticalSolution;
import tr.brirovex.istanbul.galliard.activity.menu.ProfileSettings;
import tr.brirovex.istanbul.galliard.activity.payment.MainPaymentActivity;
import tr.brirovex.istanbul.galliard.activity.rezervasyon.RezervasyonActivity;
import tr.brirovex.istanbul.galliard.activity.vale.ValeActivity;
import tr.brirovex.istanbul.galliard.extras.MyTextView;
import tr.brirovex.istanbul.galliard.model.LeftMenuData;

public class MainNewActivity extends AppCompatActivity {

    // same order as R.array.home_titles
    private static final Class<?>[] SCREENS = {
            MenuActivity.class, HitsActivity.class, FeedBackNew.class, FeedBackActivity.class,
            QrCodeActivity.class, LoadUrl.class, MajorActivity.class, CheckInActivity.class,
            MainCheckIn.class, MainFriendsActivity.class, Bildirimler.class, NotificationSetting.class,
            InfoActivity.class, PracticalSolution.class, ProfileSettings.class, MainPaymentActivity.class,
            RezervasyonActivity.class, ValeActivity.class};

    private Activity m_activity;
    RecyclerView rvData;
    ArrayList<LeftMenuData> results = new ArrayList<>();

    public static void startAndClear(Context context) {
        Intent i = new Intent(context, MainNewActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);
        m_activity = this;

        String[] titles = getResources().getStringArray(R.array.home_titles);
        for (int i = 0; i < titles.length; i++) {
            results.add(new LeftMenuData(String.valueOf(i), titles[i], "", SCREENS[i].getName(), ""));
        }

        rvData = findViewById(R.id.rvData);
        rvData.setLayoutManager(new LinearLayoutManager(m_activity));
        rvData.setAdapter(new MenuAdapter());
    }

    private void open(LeftMenuData item) {
        Intent i = new Intent();
        i.setClassName(m_activity, item.getSegue());
        i.putExtra("title", item.getName());
        if (item.getSegue().equals(LoadUrl.class.getName())) {
            i.putExtra("url", APP.path + getString(R.string.web_url));
        }
        startActivity(i);
    }

    private class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            MyTextView tvName;

            Holder(View v) {
                super(v);
                tvName = v.findViewById(R.id.tvName);
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(m_activity).inflate(R.layout.item_main_new, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, final int position) {
            holder.tvName.setText(results.get(position).getName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(results.get(position));
                }
            });
        }

        @Override
        public int getItemCount() {
            return results.size();
        }
    }
}
