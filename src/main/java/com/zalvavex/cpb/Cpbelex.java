/*
 * Talks to a reward and ad server through static state only. init stores the context, app id and
 * callback, then starts background threads that fetch the pop-up ad, report the install event and
 * check for unclaimed rewards. Every request URL comes from makeUrl, and most calls repeat the
 * request while the response is null, at most three times. Worker threads fill the static fields
 * cpb, rewards_all, allReward, new_got and popupAdinfo, which show, popAd and popExitAd then read,
 * so init must run first. Results that must reach the screen go through a Handler, using the
 * RUNCPB and ERROR codes.
 */
package com.zalvavex.cpb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalvavex.cpb.model.Adinfo;
import com.zalvavex.cpb.model.Cpbinfo;
import com.zalvavex.cpb.model.Reward;
import com.zalvavex.cpb.model.Rewardarray;
import com.zalvavex.cpb.model.Userinfo;
import com.zalvavex.util.ClassUtil;
import com.zalvavex.util.HttpUtils;
import com.zalvavex.util.ImageUtil;
import com.zalvavex.util.L;
import com.zalvavex.util.Params;
import com.zalvavex.util.UserUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示CPB列表
 */
public class Cpbelex {
	
	/**
	 * Used for preferences, resources, inflating layouts and starting activities; popAd and
	 * popExitAd cast it to Activity, so it must be one when they are called.
	 */
	private static Context	context			= null;

	private Cpbelex() {}

	/**
	 * Builds a new Cpbinfo from the cached cpb response on every call, so the exit pop-up reflects
	 * whatever setCpb last stored.
	 */
	static private List<Adinfo> getAdData(){
		return new Cpbinfo(cpb).getAds();
	}
	
	/**
	 * Returns null when the key has never been written.
	 */
	static private String getShare(String pack, String name) {
		SharedPreferences settings = context.getSharedPreferences(pack, Context.MODE_PRIVATE);
		return settings.getString(name, null);
	}

	static private void setShare(String pack, String name, String value) {
		SharedPreferences settings = context.getSharedPreferences(pack,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, value);
		// commit writes synchronously, so the caller waits until the value is stored.
		editor.commit();
	}
	
	/**
	 * Raw server response for the ad list; null until the first successful fetch, and setCpb only
	 * fills it while null, so it is never refreshed afterwards.
	 */
	private static String						cpb				= null;
	private static CpbCallback call = null;
	private static Userinfo user = null;
	/**
	 * JSON text of the "val" object from the last check, handed to CpbActivity as the "rewards"
	 * extra.
	 */
	protected static String rewards_all = null;
	/**
	 * Volatile so other threads see the whole new list that check swaps in, never a half-built
	 * one.
	 */
	private static volatile List<Rewardarray> allReward = null;
	/**
	 * Gift ids claimed during this process; entries accumulate across checks and are never
	 * removed.
	 */
	private static List<String> new_got = null;  //new received rewards
	
	private static Adinfo popupAdinfo = null;
	
	
	/**
	 * Handler message codes passed as the "after" argument of setCpb; NONE matches no case, so the
	 * fetch happens with nothing shown.
	 */
	private static final int	NONE			= 0;
	private static final int	RUNCPB			= 1;
	private static final int	ERROR			= 9;

	private static String	MSG_CONNECT_ERROR	= "Connect Failed";

	private static String	CPBURL				= null;
	private static final String	SHAREPACK = "com.zalvavex.gdp.cpb";
	private static final String CPBINFO = "cpbinfo";
	private static final String REWARDINFO = "rewardinfo";
	
	
	/**
	 * Event id reported once by init to record the install.
	 */
	private static String INSTALLACTIONID = "0";

	private static final String ERROR_CONNECT = "elex_cpb_error_connect";
	private static final boolean LOCALTEST = false;

	private static final String	CPBONLINEURL		= "https://cpb.adserver.example/api/";
	private static final String	CPBTESTURL			= "http://10.1.4.176/gdp/cpb/api/";

	static {
		if(LOCALTEST)
			CPBURL = CPBTESTURL;
		else
			CPBURL = CPBONLINEURL;
	}
	
	private static final String ActiongetMobileAd = "action.getMobileAd";
	private static final String	ACTIONCHECK = "mobile.act_getinfo";
	private static final String	EVENTACHIEVE = "mobile.eventAchieve";
	private static final String	GETEVENTLIST = "mobile.getEventList";
	private static final String	EVENTREGISTER = "mobile.eventRegister";
	private static final String	GETPOPAD			= "mobile.getPopAd";

	public interface CpbCallback{
		public void onFinish(Reward re);
	}
	
	public interface CpbExitOKListener{
		public void okPressed();
	}
	
	protected static String appid = null;
	
	private static String elex_cpb_poppage = "elex_cpb_poppage"; 
	private static String adpopcanbtn = "adpopcancel_btn";
	
	private static String adpopimage = "adimage_cpb"; 
	
	private static String elex_cpb_exitpoppage = "elex_cpb_exitpoppage";
	
	/**
	 * context and appid must be set before the init helpers run, because each of them builds
	 * requests or reads preferences from these fields.
	 */
	public static void init(Context c, String id, CpbCallback callback) {
		context = c;
		appid = id;
		call = callback;
		new_got = new ArrayList<String>();
		allReward = new ArrayList<Rewardarray>();
		
		MSG_CONNECT_ERROR = ClassUtil.getResourceString(c, ERROR_CONNECT);
		
		// Passing NONE prefetches the ad list so a later show can open the activity at once.
		initCpbinfo();
		initUserinfo();
		initPopAd();
		// finishEvent and check each start their own thread, and both may look up the user id if
		// it is still missing.
		finishEvent(INSTALLACTIONID);  //install action
		check();
	}
	
	private static void initCpbinfo(){
		setCpb(NONE);
	}
	
	private static void initUserinfo(){
		user = Userinfo.getInstance();
		UserUtil.setMacAddr(context, user);
	}
	
	/**
	 * popupAdinfo stays null when the request fails or the JSON cannot be parsed, and popAd then
	 * shows nothing.
	 */
	private static void initPopAd(){
		new Thread() {
			@Override
			public void run() {
				Params p = new Params();
				p.addParameter("appid", appid);
				String url = makeUrl(CPBURL, GETPOPAD, p);
				String result = HttpUtils.getStringFromUrl(url, 3);
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);

						popupAdinfo = new Adinfo(json);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * check for unreceived rewards
	 */
	public static void check() {
		// Without a callback the whole check is skipped, since check(int) hands every claimable
		// reward to call.
		if (call != null) {
			new Thread() {
				@Override
				public void run() {
					// The user id is looked up on the worker thread, because the lookup can block.
					if(user.getUserinfo()==null)
						user.setUserinfo(UserUtil.getMacAddr(context, 5));
					check(1);
				}
			}.start();
		}
	}
	
	/**
	 * check for unreceived rewards, send rewards finish request
	 * @param num The number of retries
	 */
	private static synchronized void check(int num) {
		// With no user id nothing is sent and no reward state changes.
		if (user.getUserinfo() != null) {
			String result = null;
			Params p = new Params();
			p.addParameter("appid", appid);
			p.addParameter("uid", user.getUserinfo());
			String url = makeUrl(CPBURL, ACTIONCHECK, p);
			// Repeats the request until a response arrives or num reaches zero; check() passes 1,
			// so it makes a single attempt.
			while(result==null&&num>0){
				result = HttpUtils.getStringFromUrl(url, 3);
				num--;
			}
			if(result==null)
				return;
			L.v(result);
			
			try {
				JSONObject json = new JSONObject(result);
				JSONObject val = json.getJSONObject("val");
				rewards_all = val.toString();
				List<Rewardarray> arrs = new ArrayList<Rewardarray>();	//replaces allReward, which other threads read
				Iterator<String> i = val.keys();
				while (i.hasNext()) {
					String key = i.next();
					JSONArray jarr = val.getJSONArray(key);
					for (int j = 0; j < jarr.length(); j++) {
						Reward reward = new Reward(jarr.getJSONObject(j));
						// For each claimable reward, the gift id is recorded, the callback runs on
						// this worker thread, and finish reports the claim before the next reward
						// is read.
						if (reward.needGot()) {
							new_got.add(reward.getGid());
							call.onFinish(reward);
							finish(reward);
						}
					}
					// One Rewardarray per key of val; getRAbyToapp later looks these up by toapp.
					arrs.add(new Rewardarray(jarr));
				}
				// If parsing fails partway, allReward keeps the previous list while rewards_all
				// already holds the new text.
				allReward = arrs;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * check whether the reward is an new recieved reward
	 * @param id
	 * @return true:new reward	false:not new reward
	 */
	protected static boolean isNewGot(String id) {
		return new_got.contains(id);
	}

	/**
	 * send receive reward info to server
	 * @param reward reward which should be recieved
	 */
	public static synchronized void finish(Reward reward) {
		// The response is ignored; up to three requests are made until one returns non-null. The
		// method is synchronized on the class lock, which check already holds when it calls it.
		Params p = new Params();
		p.addParameter("appid", reward.getAppid());
		p.addParameter("toapp", reward.getToapp());
		p.addParameter("uid", user.getUserinfo());
		p.addParameter("gift", reward.getGid());
		p.addParameter("actid", reward.getActid());
		p.addParameter("event", reward.getEvent());
		String url = makeUrl(CPBURL, "mobile.act_sendgift", p);
		L.v(url);
		String result = null;
		int num = 3;
		while(result==null&&num>0){
			result = HttpUtils.getStringFromUrl(url, 3);
			num--;
		}
	}

	public static void show() {
		// If cpb is not cached yet, a fetch runs first, and the RUNCPB message then opens the
		// activity or shows the connect error.
		if(appid==null)
			throw new RuntimeException("CPB is not initialized!");
		if (cpb == null)
			setCpb(RUNCPB);
		else
			runCpb();
	}
	
	public static Adinfo getPopAd(){
		return popupAdinfo; 
	}
	
	public static void popAd(){
		// Does nothing until initPopAd has stored an ad.
		if(popupAdinfo!=null){
			ImageUtil imgu = ImageUtil.getInstance();
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			RelativeLayout popview = (RelativeLayout) inflater.inflate(ClassUtil.getIDfromR(context, "layout", elex_cpb_poppage), null);
			final PopupWindow popupWindow = new PopupWindow(popview, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			ImageButton canbtn = (ImageButton) popview.findViewById(ClassUtil.getIDfromR(context,"id",adpopcanbtn));
			if(canbtn!=null){
				canbtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						popupWindow.dismiss();
					}
				});
			}
			
			final ImageView img = (ImageView) popview.findViewById(ClassUtil.getIDfromR(context,"id",adpopimage));
			if(img!=null){
				String xdimplog = popupAdinfo.getXd_imp_log();
				// The impression log is sent only when the ad supplies a valid URL.
				if(URLUtil.isValidUrl(xdimplog)){
					HttpUtils.sendURL(xdimplog);
				}
				
				// A bitmap that is already available is returned and set at once; otherwise the
				// callback sets it when loading finishes.
				Bitmap imgbmp = imgu.getBitmapByUrl(popupAdinfo.getImg1(), new ImageUtil.ImageCallback() {
					
					@Override
					public void imageLoad(Bitmap bmp, String url) {
						img.setImageBitmap(bmp);
					}
				});
				if(imgbmp!=null)
					img.setImageBitmap(imgbmp);
				
				// A click sends both click logs and then opens the ad link in an ACTION_VIEW
				// activity.
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						HttpUtils.sendURL(popupAdinfo.getCpb_clk_log());
						HttpUtils.sendURL(popupAdinfo.getXd_clk_log());
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(popupAdinfo.getLink()));
						context.startActivity(intent);
					}
				});
			}
			// The background drawable and focusability together let the back key dismiss the
			// pop-up.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setFocusable(true);

			  popupWindow.showAtLocation(popview, Gravity.CENTER, 0, 0);
		}
	}
	
	public static void popExitAd(final CpbExitOKListener okListener){
		List<Adinfo> adinfos = getAdData();
		// When there are no ads nothing is shown and okListener is never called.
		if(adinfos!=null&&adinfos.size()>0){
			ImageUtil imgu = ImageUtil.getInstance();
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			LinearLayout popview = (LinearLayout) inflater.inflate(ClassUtil.getIDfromR(context, "layout", elex_cpb_exitpoppage), null);
			final PopupWindow popupWindow = new PopupWindow(popview, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			ListView lv = (ListView) popview.findViewById(ClassUtil.getIDfromR(context,"id","elex_cpb_exitlist"));
			if(lv!=null){
				CpbAdapterExitPop listAdapter = new CpbAdapterExitPop(context, adinfos, lv);
				lv.setAdapter(listAdapter);
			}
			
			Button canbtn = (Button) popview.findViewById(ClassUtil.getIDfromR(context,"id","elex_cpb_exitlistcanbtn"));
			if(canbtn!=null){
				canbtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});
			}
			
			Button okbtn = (Button) popview.findViewById(ClassUtil.getIDfromR(context, "id", "elex_cpb_exitlistokbtn"));
			if(okbtn!=null){
				okbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The pop-up is dismissed before the listener runs, so the listener may go
						// on to finish the activity.
						popupWindow.dismiss();
						if(okListener!=null)
							okListener.okPressed();
					}
				});
			}
			
			popupWindow.setFocusable(true);

			  popupWindow.showAtLocation(popview, Gravity.CENTER, 0, 0);
		}
	}
	
	/**
	 * Passes the cached ad response and reward JSON; either may be null if its fetch has not
	 * completed.
	 */
	private static void runCpb() {
		Intent i = new Intent(context, CpbActivity.class);
		i.putExtra("cpb", cpb);
		i.putExtra("rewards", rewards_all);
		context.startActivity(i);
	}

	/**
	 * Runs after the fetch threads finish; the NONE code falls through the switch with no effect.
	 */
	private static Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case RUNCPB:
				if (cpb != null)
					runCpb();
				else
					Cpbelex.showToast(context, MSG_CONNECT_ERROR);
				break;
			case ERROR:
				Cpbelex.showToast(context, MSG_CONNECT_ERROR);
			}
			super.handleMessage(msg);
		}
	};

	private static void setCpb(int after) {
		// Skips the request entirely once a response is cached.
		if (cpb == null) {
			Params p = new Params();
			p.addParameter("appid", appid);
			String url = makeUrl(CPBURL, ActiongetMobileAd, p);
			setCpb(url, after);
		}
	}

	private static void setCpb(final String url, final int after) {
		new Thread() {
			@Override
			public void run() {
				setCpb(url);
				// The message is sent whether or not the fetch succeeded; handleMessage tells the
				// two apart by checking cpb.
				handler.sendEmptyMessage(after);
			}
		}.start();
	}

	/**
	 * fetch the cpb info from the server if it is not loaded yet
	 * @param url
	 */
	private static synchronized void setCpb(String url) {
		// Checked again under the lock, so the threads started by init and show do not both store
		// a response.
		if (cpb == null) {
			cpb = HttpUtils.getStringFromUrl(url, 5);
		}
	}
	
	/**
	 * 发送点击统计,不推荐使用,会尝试3次
	 * @param toid
	 */
	@Deprecated
	protected static void sendClickinfo(String toid) {
		sendClickinfo(toid, null);
	}
	/**
	 * 发送点击统计,不推荐使用,会尝试3次
	 * @param toid
	 * @param actid
	 */
	@Deprecated
	protected static void sendClickinfo(String toid, String actid) {
		// Up to three requests are made and the response is discarded.
		Params p = new Params();
		p.addParameter("appid", appid);
		p.addParameter("uid", user.getUserinfo());
		p.addParameter("toapp", toid);
		p.addParameter("actid", actid);
		String url = makeUrl(CPBURL, "mobile.act_click", p);
		String result = null;
		int num = 3;
		while(result==null&&num>0){
			result = HttpUtils.getStringFromUrl(url, 3);
			num--;
		}
	}
	
	/**
	 * Registers one reward event with the server, making up to three requests.
	 */
	protected static synchronized void eventRegister(Reward r) {
		Params p = new Params();
		p.addParameter("appid", appid);
		p.addParameter("uid", user.getUserinfo());
		p.addParameter("toapp", r.getToapp());
		p.addParameter("actid", r.getActid());
		p.addParameter("event", r.getEvent());
		String url = makeUrl(CPBURL, EVENTREGISTER, p);
		L.v(url);
		String result = null;
		int num = 3;
		while(result==null&&num>0){
			result = HttpUtils.getStringFromUrl(url, 3);
			num--;
		}
	}
	
	/**
	 * Walks the reward chain from the current reward through getNext; the do-while registers at
	 * least the current reward.
	 */
	protected static void registerAll(String toapp){
		Rewardarray rewarr = getRAbyToapp(toapp);
		Reward r = rewarr.getCurrentReward();
		do{
			eventRegister(r);
			r = r.getNext();
		}while(r!=null);
	}
	
	protected static Rewardarray getRAbyToapp(String toapp){
		// Linear scan that returns the first array whose toapp matches, or null when none matches.
		for(Rewardarray tmp:allReward){
			if(tmp.getToapp().equals(toapp))
				return tmp;
		}
		return null;
	}
	
	/**
	 * Runs off the calling thread and resolves the user id first, because eventAchieve sends it as
	 * uid.
	 */
	public static void finishEvent(final String eventid) {
		new Thread() {
			@Override
			public void run() {
				if(user.getUserinfo()==null)
					user.setUserinfo(UserUtil.getMacAddr(context, 5));
				eventAchieve(eventid);
			}
		}.start();
	}
	
	private static synchronized void eventAchieve(String eventid) {
		Params p = new Params();
		p.addParameter("appid", appid);
		p.addParameter("uid", user.getUserinfo());
		p.addParameter("event", eventid);
		String url = makeUrl(CPBURL, EVENTACHIEVE, p);
		L.v(url);
		String result = null;
		int num = 3;
		while(result==null&&num>0){
			result = HttpUtils.getStringFromUrl(url, 3);
			num--;
		}
	}
	
	/**
	 * Synchronized and blocking on the network, so it should be called off the UI thread. It
	 * returns an empty list when every request fails; if parsing fails partway, the ids read so
	 * far are returned.
	 */
	public static synchronized List<String> getEventList(){
		List<String> elist = new ArrayList<String>();
		
		Params p = new Params();
		p.addParameter("appid", appid);
		String url = makeUrl(CPBURL, GETEVENTLIST, p);
		String result = null;
		int num = 3;
		while(result==null&&num>0){
			result = HttpUtils.getStringFromUrl(url, 3);
			num--;
		}
		if(result==null)
			return elist;
		try {
			JSONObject json = new JSONObject(result);
			JSONArray val = json.getJSONArray("val");
			elist = new ArrayList<String>();
			for(int i=0; i<val.length(); i++){
				JSONObject eve = val.getJSONObject(i);
				elist.add(eve.getString("evid"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return elist;
	}

	private static void showToast(Context c, String toastString) {
		// Only shown while the context is an Activity that is not finishing.
		if (!isContextFin()) {
			Toast toast = Toast.makeText(c, toastString, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
		}
	}
	
	/**
	 * Produces the base address, then "?", then whatever HttpUtils.createPara builds from the
	 * action name and parameters.
	 */
	protected static String makeUrl(String baseURL, String method, Params params){
		StringBuffer sb = new StringBuffer();
		sb.append(baseURL).append("?").append(HttpUtils.createPara(method, params));
		return sb.toString();
	}

	/**
	 * Any context that is not an Activity counts as finished, so toasts are suppressed for it.
	 */
	private static boolean isContextFin() {
		if (context instanceof Activity) {
			return ((Activity) context).isFinishing();
		}
		return true;
	}
	
}
