/*
 * Screen that lists items filtered by date, type and region, all fetched from a remote service.
 * onCreate first posts to the search endpoint, and the handler fills three label/value picker
 * lists from the response. It then selects the first date and requests the list itself, whose rows
 * are appended to the adapter. Each request runs on a new background thread and hands the trimmed
 * body to the main-thread Handler, with the request tag in arg1. Picking a filter in DialogSingle
 * stores its value, clears the rows and refetches. Tapping a row opens DetailNewapt.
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
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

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

public class Apttu extends AppCompatActivity implements AdapterView.OnItemClickListener {
    ArrayList locationList = new ArrayList();
    ArrayList<list_cell> arr_list;
    AdapterMinenew adapter;
    ListView list;
    /**
     * Tags travel in msg.arg1 so the handler knows which response it is parsing, and into
     * DialogSingle so a tap knows which action to take.
     */
    static final int TAG_CHANGE_VIEW = 0;
    static final int TAG_GET_LIST = 1;
    static final int TAG_GET_SEARCH_LIST = 2;
    static final int TAG_TYPE = 11;
    static final int TAG_DATE = 12;
    static final int TAG_GUBUN = 13;
    static final int TAG_SIDO = 14;


    static final String API_VERSION = "2016-09-12";
    /**
     * Both endpoints share the same version segment; judging by the handler, the search endpoint
     * supplies the picker options and the other supplies the rows.
     */
    static final String URL_GET_LIST = "http://api.example/lhkmb/" + API_VERSION + "/apt2u/apt2u.php";
    static final String URL_GET_LIST_SEARCH = "http://api.example/lhkmb/" + API_VERSION + "/apt2u/get_search_info.php";
    ProgressDialog progress;
    /**
     * Display labels for the pickers. Each one is parallel to the matching _value list below,
     * whose entry at the same index is what gets sent; arr_type has no value list because it only
     * switches screens.
     */
    ArrayList<String> arr_gubun;
    ArrayList<String> arr_type;
    ArrayList<String> arr_sido;
    ArrayList<String> arr_date;

    ArrayList<String> arr_gubun_value;
    ArrayList<String> arr_sido_value;
    ArrayList<String> arr_date_value;


    /**
     * Current filters sent by Get_list; an empty string sends the parameter with no value.
     */
    String value_date;
    String value_sido;
    String value_gubun;
    Button btn, btn2, btntype, btnlocation;


    boolean adopend = false;
    AdView mAdView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apttu);
        value_date = "";
        value_sido = "";
        value_gubun = "";
        arr_date = new ArrayList<String>();
        arr_sido = new ArrayList<String>();
        arr_gubun = new ArrayList<String>();
        arr_date_value = new ArrayList<String>();
        arr_sido_value = new ArrayList<String>();
        arr_gubun_value = new ArrayList<String>();

        arr_type = new ArrayList<String>();

        arr_type.add("LH 임대주택");
        arr_type.add("LH 분양주택");
        arr_type.add("아파트투유");

        list = findViewById(R.id.listView2);
        arr_list = new ArrayList<list_cell>();
        adapter = new AdapterMinenew(this, R.layout.row2, arr_list);

        list.setAdapter(adapter);

        mAdView = findViewById(R.id.adView_apttu);


        list.setOnItemClickListener(this);


        btntype = findViewById(R.id.button_type2);
        btntype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogSingle(arr_type, TAG_CHANGE_VIEW);
            }
        });


        btnlocation = findViewById(R.id.button_location2);
        btnlocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the options have not arrived yet, for example because the first search
                // request failed, a tap refetches them instead of opening an empty dialog; the
                // same rule applies to the two buttons below.
                if (arr_date.size() == 0 || arr_date_value.size() == 0)
                    Get_list(URL_GET_LIST_SEARCH, TAG_GET_SEARCH_LIST);
                else
                    DialogSingle(arr_date, TAG_DATE);
            }
        });

        btn = findViewById(R.id.button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (arr_gubun.size() == 0 || arr_gubun_value.size() == 0)
                    Get_list(URL_GET_LIST_SEARCH, TAG_GET_SEARCH_LIST);
                else
                    DialogSingle(arr_gubun, TAG_GUBUN);
            }
        });
        btn2 = findViewById(R.id.button2);
        btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (arr_sido.size() == 0 || arr_sido_value.size() == 0)
                    Get_list(URL_GET_LIST_SEARCH, TAG_GET_SEARCH_LIST);
                else
                    DialogSingle(arr_sido, TAG_SIDO);
            }
        });
        setTitle("아파트투유");
        // Starts the chain: the handler fills the pickers from this response and then issues the
        // first list request on its own.
        Get_list(URL_GET_LIST_SEARCH, TAG_GET_SEARCH_LIST);
    }


    private void Get_list(String url, int tag) {
        // Builds the form body in the fixed order date, type, sido, with type carrying
        // value_gubun; for example, date value d1 with the other two empty gives
        // date=d1&type=&sido=.
        StringBuilder sb = new StringBuilder();
        // 출력 버퍼를 생성한다.

        sb.append("date").append("=").append(value_date).append("&");
        sb.append("type").append("=").append(value_gubun).append("&");
        sb.append("sido").append("=").append(value_sido);

        Get_HttpPost(sb.toString(), url, tag);

    }

    /**
     * A Handler created in a field initializer binds to the thread constructing the activity, so
     * parsing and adapter updates run on the UI thread. An empty obj, produced by a non-200 reply
     * or an IOException, shows an error toast instead of parsing.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.obj.toString().length() <= 0) {
                Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_LONG).show();
            } else {
                try {
                    if (msg.arg1 == TAG_GET_SEARCH_LIST) {
                        JSONObject js = new JSONObject(msg.obj.toString());
                        if (js.get("status").equals("success")) {
                            // All six lists are emptied before refilling so that labels and values
                            // stay index-aligned with each other; removeAll on the list itself
                            // clears it.
                            arr_date.removeAll(arr_date);
                            arr_date_value.removeAll(arr_date_value);
                            arr_gubun.removeAll(arr_gubun);
                            arr_gubun_value.removeAll(arr_gubun_value);
                            arr_sido.removeAll(arr_sido);
                            arr_sido_value.removeAll(arr_sido_value);

                            JSONArray arr_da = js.getJSONArray("data_date");
                            for (int i = 0; i < arr_da.length(); i++) {
                                JSONArray da = arr_da.getJSONArray(i);
                                // Only [label, value] pairs are kept, and a skipped entry is
                                // skipped in both lists together, which keeps the indexes used by
                                // DialogSingle matched.
                                if (da.length() == 2) {
                                    arr_date.add(da.getString(0));
                                    arr_date_value.add(da.getString(1));
                                }
                            }


                            JSONArray arr_gu = js.getJSONArray("data_type");
                            for (int i = 0; i < arr_gu.length(); i++) {
                                JSONArray gu = arr_gu.getJSONArray(i);
                                if (gu.length() == 2) {
                                    arr_gubun.add(gu.getString(0));
                                    arr_gubun_value.add(gu.getString(1));
                                }
                            }

                            JSONArray arr_si = js.getJSONArray("data_sido");
                            for (int i = 0; i < arr_si.length(); i++) {
                                JSONArray si = arr_si.getJSONArray(i);
                                if (si.length() == 2) {
                                    arr_sido.add(si.getString(0));
                                    arr_sido_value.add(si.getString(1));
                                }
                            }
                            // Defaults to the first date and loads the rows for it; without this
                            // step the list would stay empty until the user picks a date by hand.
                            if(arr_date.size()!=0&&arr_date_value.size()!=0)
                            {
                                btnlocation.setText(arr_date.get(0));
                                value_date=arr_date_value.get(0);
                                arr_list.removeAll(arr_list);
                                Get_list(URL_GET_LIST, TAG_GET_LIST);

                            }

                        }

                    }else if (msg.arg1 == TAG_GET_LIST) {
                        JSONObject js = new JSONObject(msg.obj.toString());
                        if (js.get("status").equals("success")) {
                            Log.e("JSON", js.toString());
                            JSONArray a = js.getJSONArray("data");
                            for (int i = 0; i < a.length(); i++) {
                                JSONArray dd = a.getJSONArray(i);
                                // A row needs at least five elements, while index 5 is optional:
                                // optString returns an empty string when it is absent. adapter.add
                                // appends to arr_list because the adapter wraps that list.
                                if (dd.length() > 4) {
                                    adapter.add(new list_cell(dd.get(0).toString(), dd.get(1).toString(), dd.get(2).toString(), dd.get(3).toString(), dd.get(4).toString(), dd.optString(5), dd.optString(5), dd.optString(5)));
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Any other tag only checks the status field and shows a toast when it is
                        // not success.
                        JSONObject js = new JSONObject(msg.obj.toString());
                        if (js.get("status").equals("success")) {
                            JSONArray obj = js.getJSONArray("data");


                        } else {
                            Toast.makeText(getApplicationContext(), "No date", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // JSON errors, such as a missing key or a body that is not JSON, are printed
                    // and swallowed, so the lists keep whatever was added before the failure.
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
            }
            return true;
        }
    });

    /**
     * Each call starts its own thread and POSTs strb as UTF-8. On the UI thread it first replaces
     * any open progress dialog with a cancelable one. The finally block dismisses that dialog on
     * every exit path. The reply, or an empty string, is delivered to handler together with the
     * tag.
     */
    public void Get_HttpPost(final String strb, final String urlString, final int tag) {
        Thread d = new Thread() {
            @Override
            public void run() {
                HttpURLConnection httpConn = null;
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (progress != null) {
                                progress.dismiss();
                            }

                            progress = ProgressDialog.show(Apttu.this, "", "로딩중", true, true, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (progress != null)
                                        progress.dismiss();
                                }
                            });
                        }
                    });


                    URL url = new URL(urlString);
                    httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setRequestMethod("POST");

                    httpConn.setDoInput(true); // 서버로부터 응답 수신
                    httpConn.setDoOutput(true); // 쓰기모드 지정
                    httpConn.setUseCaches(false); // 캐싱데이터를 받을지 안받을지
                    httpConn.setConnectTimeout(10000); // 서버 접속 시도 제한시간 (단위: 밀리초) - 10초
                    httpConn.setRequestProperty("content-type", "application/x-www-form-urlencoded;");


                    OutputStream os = httpConn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "utf-8"));
                    writer.write(strb);

                    writer.flush();
                    writer.close();
                    os.close();

                    httpConn.connect(); // 연결 수립

                    StringBuilder sb = new StringBuilder();

                    // On any status other than 200 the buffer stays empty, so the handler receives
                    // an empty string and shows the error toast.
                    if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        BufferedReader in = new BufferedReader(new InputStreamReader(
                                httpConn.getInputStream()));

                        while (true) {
                            String stringLine = in.readLine();
                            if (stringLine == null)
                                break;
                            // The trailing newline that readLine removed is put back; the final
                            // one is removed later by trim.
                            sb.append(stringLine + "\n");
                        }
                        in.close();
                    }
                    httpConn.disconnect();
                    try {
                        String strjson = sb.toString();
                        // String.trim does not remove U+00A0, so non-breaking spaces are removed
                        // first, everywhere in the text, including inside JSON values.
                        strjson = strjson.replace("\u00A0", "");
                        Message msg = handler.obtainMessage();
                        msg.obj = strjson.trim();
                        msg.arg1 = tag;

                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException still sends an empty message with the same tag so the user
                    // sees the error toast; a malformed URL sends nothing.
                    handler.sendMessage(handler.obtainMessage(0, tag, 0, ""));
                } finally {
                    if (httpConn != null)
                        httpConn.disconnect();
                    // Runs on success and on failure alike, so the loading dialog never stays open
                    // after a request ends.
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
        d.start();
    }


    /**
     * Shows a single-choice list with nothing preselected (-1); the tag decides what a tap does,
     * and every tap closes the dialog. For the filter tags the tapped index is read from the
     * parallel value list, so labels and values must stay aligned.
     */
    private void DialogSingle(final List<String> items, final int tag) {
        String[] arr = items.toArray(new String[items.size()]);

        AlertDialog.Builder alert = new AlertDialog.Builder(Apttu.this);
        alert.setSingleChoiceItems(arr, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selectedPosition) {

                if (tag == TAG_CHANGE_VIEW) {
                    // Choices 0 and 1 open MainActivity with MODE 1 or 2 and close this screen;
                    // choice 2 is this screen's own entry, so only the dialog closes.
                    if (selectedPosition == 0) {

                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        i.putExtra("MODE", 1);
                        i.putExtra("ADOPEND", true);

                        startActivity(i);
                        finish();
                    } else if (selectedPosition == 1) {
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        i.putExtra("MODE", 2);
                        i.putExtra("ADOPEND", true);

                        startActivity(i);
                        finish();
                    }
                } else if (tag == TAG_DATE) {
                    value_date = arr_date_value.get(selectedPosition);
                    btnlocation.setText(arr_date.get(selectedPosition));
                    // Rows are cleared and the view refreshed before the request, so old results
                    // do not stay visible while the new ones load.
                    arr_list.removeAll(arr_list);
                    list.smoothScrollToPosition(0);
                    adapter.notifyDataSetChanged();
                    Get_list(URL_GET_LIST, TAG_GET_LIST);

                } else if (tag == TAG_GUBUN) {
                    value_gubun = arr_gubun_value.get(selectedPosition);
                    // Index 0 puts back the button's default label rather than showing the option
                    // text; its value is still sent.
                    if (selectedPosition == 0)
                        btn.setText("주택구분");
                    else
                        btn.setText(arr_gubun.get(selectedPosition));
                    arr_list.removeAll(arr_list);
                    list.smoothScrollToPosition(0);
                    adapter.notifyDataSetChanged();
                    Get_list(URL_GET_LIST, TAG_GET_LIST);

                } else if (tag == TAG_SIDO) {
                    value_sido = arr_sido_value.get(selectedPosition);
                    if (selectedPosition == 0)
                        btn2.setText("공급지역");
                    else
                        btn2.setText(arr_sido.get(selectedPosition));
                    arr_list.removeAll(arr_list);
                    list.smoothScrollToPosition(0);
                    adapter.notifyDataSetChanged();
                    Get_list(URL_GET_LIST, TAG_GET_LIST);

                }

                dialog.dismiss();     //닫기
            }
        });

        alert.show();
    }

    /**
     * Empties the rows and resets all three filters to empty strings without sending a new
     * request.
     */
    public void reset_data() {

        arr_list.removeAll(arr_list);
        list.smoothScrollToPosition(0);
        adapter.notifyDataSetChanged();
        value_date = "";
        value_sido = "";
        value_gubun = "";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes arr_list directly, which matches the displayed rows because the
        // adapter shares that list; the cell's STR3 is passed as NO.
        Intent i = new Intent(getApplicationContext(), DetailNewapt.class);
        i.putExtra("NO", arr_list.get(position).GET_STR3());
        startActivity(i);
    }

    /**
     * Builds an ad request that registers the test device id from resources, then loads it into
     * the banner.
     */
    public void load_ad() {


        AdRequest adRequest = new AdRequest.Builder()

                .addTestDevice(getString(R.string.testdevice))
                .build();
        mAdView.loadAd(adRequest);
    }


    @Override
    protected void onResume() {
        // Because this runs on every resume, returning to the screen requests a fresh ad.
        load_ad();
        super.onResume();
    }
}
