/*
 * Shows the ads from the JSON string in the intent extra "cpb" as a full-screen list, with rows
 * from CpbAdapterExitPop. A tap sends both click logs on their own threads and registers the
 * target app's rewards on another thread. Registration happens only when that app has a reward not
 * yet got. The tap then opens the ad's link with an ACTION_VIEW intent.
 */
package com.zalvavex.cpb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalvavex.cpb.model.Adinfo;
import com.zalvavex.cpb.model.Cpbinfo;
import com.zalvavex.cpb.model.Rewardarray;
import com.zalvavex.util.HttpUtils;

import java.util.List;

/** the list of ads, a tap on an ad registers its app's rewards and opens its link */
public class CpbActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing or unparsable extra gives an empty list, because Cpbinfo catches every parse
		// error.
		final List<Adinfo> ads = new Cpbinfo(getIntent().getStringExtra("cpb")).getAds();
		ListView lv = new ListView(this);
		lv.setAdapter(new CpbAdapterExitPop(this, ads, lv));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Adinfo ad = ads.get(position);
				HttpUtils.sendURL(ad.getCpb_clk_log());
				HttpUtils.sendURL(ad.getXd_clk_log());
				Rewardarray rewarr = Cpbelex.getRAbyToapp(ad.getToapp());
				// When the target app has no rewards, or every one is already got, nothing is
				// registered.
				if (rewarr != null && rewarr.getCurrentReward() != null) {
					new Thread() {
						@Override
						public void run() {
							Cpbelex.registerAll(ad.getToapp());
						}
					}.start();
				}
				// The link opens at once, while the log requests and the registration still run on
				// their threads.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getLink())));
			}
		});
		setContentView(lv);
	}
}
