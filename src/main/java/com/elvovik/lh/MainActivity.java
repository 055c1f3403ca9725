/*
 * Shows a paged list of housing notices fetched by form-encoded POST from one of two list
 * endpoints, chosen by mode and filtered by a region index. Each request runs on a worker thread,
 * which posts the trimmed response body to handler. handler parses the JSON rows into list_cell
 * items through the adapter and re-arms paging. Scrolling to the end increments page and fetches
 * again, while the region and type dialogs clear the list before fetching page 1. An interstitial
 * ad with a loading overlay is requested on start unless the launching intent says one was already
 * opened, and the banner ad reloads on every resume.
 */
package com.elvovik.lh;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Row count that a reply must reach before scrolling may request the next page: 10 or more
     * rows arms can_load_more, and fewer leaves it off.
     */
    static final int LOAD_CNT = 10;
    /**
     * Tag that Get_list passes for list requests, carried back in arg1 of the reply message.
     */
    static final int TAG_GET_LIST = 1;
    /**
     * These two tags tell DialogSingle which list it showed, so the picked position is applied to
     * the region filter or to the type.
     */
    static final int TAG_LOCATION=10;
    static final int TAG_TYPE=11;
    static final String API_VERSION="2016-09-12";

    static final String URL_GET_LIST = "http://api.example/lhkmb/"+API_VERSION+"/get_list_imdae.php";
    static final String URL_GET_DETAIL = "http://api.example/lhkmb/"+API_VERSION+"/get_detail.php";
    static final String URL_GET_LIST_BUNYANG = "http://api.example/lhkmb/"+API_VERSION+"/get_list_bun.php";

    /**
     * Region names in dialog order. Get_list sends the chosen index, not the name, so reordering
     * this list changes the filter sent for each name.
     */
    ArrayList<String> locationList=new ArrayList<String>();
    /**
     * Type choices: positions 0 and 1 select mode 1 and 2, and position 2 opens Apttu.
     */
    ArrayList<String>arr_type;
    /**
     * Location filter sent with every request: empty for position 0, otherwise the region index as
     * text, for example "5" for the sixth entry.
     */
    String KeyFild="";

    /**
     * One progress dialog shared by all requests. Each request dismisses any earlier one before
     * showing its own, and clears the field when it finishes.
     */
    ProgressDialog progress;
    /**
     * Guards the end-of-list fetch. It is set only after a full page arrives and cleared before
     * each next-page request, so repeated onScroll calls at the bottom send a single request.
     */
    boolean can_load_more=false;
    ArrayList<list_cell> arr_list;
    AdapterMine adapter;
    ListView list;
    /**
     * 1 selects URL_GET_LIST and GUBUN "I"; any other value selects URL_GET_LIST_BUNYANG and GUBUN
     * "B".
     */
    int mode=1;
    /**
     * 1-based page number sent with each list request; reset_data puts it back to 1.
     */
    int page=1;
    Button btnlocation;
    Button btntype;
    AdView mAdView;
    /**
     * Set once the interstitial has been shown or the overlay was dismissed with back, so a late
     * onAdLoaded does not show the ad.
     */
    boolean adopend=false;
    /**
     * Overlay that covers the list while the interstitial loads; it is hidden when the ad opens,
     * when loading fails, or when back is pressed.
     */
    LinearLayout loading;

    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        arr_type=new ArrayList<String>();
        arr_type.add("LH 임대주택");
        arr_type.add("LH 분양주택");
        arr_type.add("아파트투유");

        locationList.add("전체");
        locationList.add("전국");
        locationList.add("서울특별시");
        locationList.add("부산광역시");
        locationList.add("대구광역시");
        locationList.add("인천광역시");
        locationList.add("광주광역시");
        locationList.add("대전광역시");
        locationList.add("울산광역시");
        locationList.add("세종특별자치시");

        locationList.add("경기도");
        locationList.add("강원도");
        locationList.add("충청북도");
        locationList.add("충청남도");
        locationList.add("전라북도");
        locationList.add("전라남도");
        locationList.add("경상북도");
        locationList.add("경상남도");
        locationList.add("제주특별자치도");

        list=findViewById(R.id.listView);
        arr_list = new ArrayList<list_cell>();
        adapter = new AdapterMine(this, R.layout.row, arr_list);
        list.setAdapter(adapter);
        mAdView = findViewById(R.id.adView_detail2);
        list.setOnItemClickListener(this);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // 현재 보이는 맨 테일 리스트
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // Example: with first visible 3, 7 visible and 10 in total, 3 + 7 equals 10, so
                // page goes from 1 to 2 and the next page is fetched. Clearing the flag first
                // stops the many onScroll calls that follow from sending duplicate requests.
                if((lastInScreen == totalItemCount) && can_load_more){
                    can_load_more=false;
                    page++;
                    if(mode==1) {
                        Get_list(URL_GET_LIST,TAG_GET_LIST);
                    }
                    else{
                        Get_list(URL_GET_LIST_BUNYANG,TAG_GET_LIST);
                    }
                }
            }
        });
        btnlocation=findViewById(R.id.button_location);
        btnlocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               DialogSingle(locationList,TAG_LOCATION);
            }
        });

        btntype=findViewById(R.id.button_type);
        btntype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogSingle(arr_type,TAG_TYPE);
            }
        });

        // MODE and ADOPEND come from the launching intent. When ADOPEND is not set, the
        // interstitial is requested and the overlay covers the list until the ad opens or fails.
        Intent i=getIntent();
        loading=findViewById(R.id.intr);
        loading.setVisibility(View.GONE);

        mode=i.getIntExtra("MODE",1);
        if(!i.getBooleanExtra("ADOPEND",false)) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id_inter));
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(getString(R.string.testdevice)).build();
            loading.setVisibility(View.VISIBLE);
            mInterstitialAd.loadAd(adRequest);
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The adopend check keeps the ad from appearing after the user has already
                    // closed the overlay with back.
                    if (mInterstitialAd.isLoaded() && !adopend) {
                        mInterstitialAd.show();
                        adopend = true;
                    }
                }

                @Override
                public void onAdOpened() {
                    loading.setVisibility(View.GONE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    loading.setVisibility(View.GONE);
                }
            });
        }
        else{
            loading.setVisibility(View.GONE);
        }

        // The first page is requested right away, alongside any interstitial load.
        if(mode==1) {
            Get_list(URL_GET_LIST,TAG_GET_LIST);

            setTitle("LH 임대주택");
            btntype.setText("LH 임대주택");
        }
        else{
            Get_list(URL_GET_LIST_BUNYANG,TAG_GET_LIST);
            setTitle("LH 분양주택");
            btntype.setText("LH 분양주택");
        }
    }

    /**
     * Builds the form body from page and KeyFild. For example, page 2 with region index 3 gives
     * "page=2&location=3", and with no region the body ends in "location=". Values are appended
     * without encoding, so they must stay digits or empty.
     */
    private void Get_list(String url,int tag) {
        StringBuilder sb = new StringBuilder();
        sb.append("page").append("=").append(page).append("&");
        sb.append("location").append("=").append(KeyFild);
        Get_HttpPost(sb.toString(),url,tag);
    }

    /**
     * Runs the POST off the main thread and hands the body to handler. On IOException an empty body
     * is posted, which the handler reports as an error; on MalformedURLException no message is posted.
     */
    public void Get_HttpPost(final String strb, final String urlString, final int tag) {
        Thread thread = new Thread() {
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // The progress dialog must be created on the UI thread. Any earlier dialog is
                    // dismissed first, so progress refers to only one dialog at a time.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null) {
                                progress.dismiss();
                            }
                            progress = ProgressDialog.show(MainActivity.this, "", "로딩중", true, true, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (progress != null) {
                                        progress.dismiss();
                                    }
                                }
                            });
                        }
                    });
                    URL url = new URL(urlString);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(10000);
                    connection.setRequestProperty("content-type", "application/x-www-form-urlencoded;");

                    // getOutputStream opens the connection, so the later connect call does nothing
                    // more.
                    OutputStream outStream = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream, "utf-8"));
                    writer.write(strb);
                    writer.flush();
                    writer.close();
                    outStream.close();
                    connection.connect();

                    StringBuilder sb = new StringBuilder();
                    // readLine drops line endings and each line is re-joined with "\n". A status
                    // other than 200 skips reading entirely.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while (true) {
                            String line = br.readLine();
                            if (line == null) {
                                br.close();
                                break;
                            }
                            sb.append(line + "\n");
                        }
                    }
                    connection.disconnect();
                    try {
                        String strjson = sb.toString();
                        // Non-breaking spaces are stripped and the body is trimmed, so a reply
                        // padded with them still starts with "{" for JSONObject.
                        strjson = strjson.replace("\u00A0", "");
                        // handler is bound to the main thread, so parsing and adapter updates run
                        // there and not on this worker.
                        Message msg = handler.obtainMessage();
                        msg.obj = strjson.trim();
                        msg.arg1= tag;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendMessage(handler.obtainMessage(0, tag, 0, ""));
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (progress != null) {
                                    progress.dismiss();
                                    progress = null;
                                }
                            } catch (Exception e) {
                                if (progress != null) {
                                    progress.dismiss();
                                }
                            }
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Shows items as a single-choice list, applies the pick on the first tap and then dismisses.
     * tag says whether items is the region list or the type list.
     */
    private void DialogSingle(final List<String> items,final int tag) {
        String[]chs_list =items.toArray(new String[items.size()]);
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        alert.setSingleChoiceItems(chs_list, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selectedPosition) {
                // A region pick sets the filter, clears the list and refetches page 1 in the
                // current mode.
                if(tag == TAG_LOCATION) {
                    btnlocation.setText(locationList.get(selectedPosition));
                    if (selectedPosition == 0) {
                        KeyFild = "";
                    } else {
                        // Picking index 3, for example, sends location=3.
                        KeyFild = selectedPosition + "";
                    }
                    reset_data();
                    arr_list.removeAll(arr_list);
                    can_load_more = false;
                    list.smoothScrollToPosition(0);
                    adapter.notifyDataSetChanged();
                    if (mode == 1) {
                        Get_list(URL_GET_LIST,TAG_GET_LIST);
                    } else {
                        Get_list(URL_GET_LIST_BUNYANG,TAG_GET_LIST);
                    }
                }
                else if(tag == TAG_TYPE) {
                    // Positions 0 and 1 switch mode, clear the list and fetch page 1 from the
                    // matching endpoint. KeyFild is kept, so the region filter carries over.
                    if (selectedPosition == 1) {
                        btntype.setText(arr_type.get(selectedPosition));
                        setTitle("LH 분양주택");
                        reset_data();
                        mode = 2;
                        if (mode == 1) {
                            Get_list(URL_GET_LIST,TAG_GET_LIST);
                        } else {
                            Get_list(URL_GET_LIST_BUNYANG,TAG_GET_LIST);
                        }
                    } else if (selectedPosition == 0) {
                        btntype.setText(arr_type.get(selectedPosition));
                        setTitle("LH 임대주택");
                        reset_data();
                        mode = 1;
                        if (mode == 1) {
                            Get_list(URL_GET_LIST,TAG_GET_LIST);
                        } else {
                            Get_list(URL_GET_LIST_BUNYANG,TAG_GET_LIST);
                        }
                    } else if (selectedPosition == 2) {
                        // Position 2 replaces this activity with Apttu instead of switching mode.
                        Intent i = new Intent(getApplication(),Apttu.class);
                        startActivity(i);
                        finish();
                    }
                }
                dialog.dismiss();
            }
        });
        alert.show();
    }
    /**
     * Built as a field on the thread that creates the activity, so its callback runs on the main
     * thread, where the adapter may be changed.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // An empty body means a non-200 response, an empty reply or a failed connection.
            if(msg.obj.toString().length()<=0){
                Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_LONG).show();
            }
            else {
                try {
                    JSONObject js = new JSONObject(msg.obj.toString());
                    // Any status other than "success" shows a toast and adds no rows. A missing
                    // status key or bad JSON throws and is only logged.
                    if (js.get("status").equals("success")) {
                        JSONArray data = js.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONArray a_data = data.getJSONArray(i);
                            // Rows with four or fewer entries are skipped; a missing sixth or seventh
                            // entry reads as empty. Column 3 fills both the fourth and seventh fields
                            // of list_cell.
                            if(a_data.length()>4) {
                                adapter.add(new list_cell(
                                        a_data.get(0).toString(), //gubun str
                                        a_data.get(1).toString(), //date
                                        a_data.get(2).toString(),
                                        a_data.get(3).toString(), //title
                                        a_data.get(4).toString(), //key
                                        a_data.optString(5),
                                        a_data.get(3).toString(),
                                        a_data.optString(6))//isad
                                );
                            }
                        }
                        // Counts raw rows, short skipped ones included. So 10 rows with one
                        // skipped still allow another page, while a reply of 9 rows ends paging.
                        if (data.length() >= LOAD_CNT) {
                            can_load_more = true;
                        }
                    }
                    else{
                        Toast.makeText(getApplicationContext(), "No date", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even after a parse failure, so the list redraws with whatever rows were
                // added.
                adapter.notifyDataSetChanged();
            }
            return true;
        }
    });


    /**
     * Returns to page 1 with an empty list and paging off; callers fetch afterwards.
     */
    public void reset_data(){
        page = 1;
        arr_list.removeAll(arr_list);
        can_load_more = false;
        list.smoothScrollToPosition(0);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes column 3 as TITLE, column 1 as DATE, column 0 as GUBUNSTR, column 4 as SEQ and
        // column 2 as LOCATION, plus GUBUN from the current mode.
        Intent i=new Intent(getApplicationContext(),DetailNew.class);
        i.putExtra("TITLE",arr_list.get(position).GET_STR4());
        i.putExtra("DATE",arr_list.get(position).GET_STR2());
        i.putExtra("GUBUNSTR",arr_list.get(position).GET_STR1());
        i.putExtra("SEQ",arr_list.get(position).GET_STR5());
        if(mode==1) {
            i.putExtra("GUBUN", "I");
        }
        else{
            i.putExtra("GUBUN", "B");
        }
        i.putExtra("LOCATION",arr_list.get(position).GET_STR3());
        startActivity(i);
    }

    public void load_ad(){
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getString(R.string.testdevice))
                .build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        // The banner is requested again on every resume, including the first one after onCreate.
        load_ad();
        super.onResume();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Pressing back while the overlay is visible hides it and sets adopend, so the
        // interstitial is not shown later. The super call is skipped for that press.
        if(keyCode== KeyEvent.KEYCODE_BACK){
            if(loading.getVisibility()==View.VISIBLE){
                loading.setVisibility(View.GONE);
                adopend=true;
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
