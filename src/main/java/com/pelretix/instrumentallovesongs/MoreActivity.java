/*
 * Fetches a JSON list of apps from the URL in SplashActivity.moreText with Volley and shows it in
 * a two-column grid. onCreate sets up the toolbar, the grid and an empty apps list before calling
 * loadMoreApps, because the response callback appends to apps and then attaches the adapter.
 * Parsed entries get view type 0, and one shared view-type-1 item is spliced in at computed
 * positions. Up navigation goes through returnToSplash, which opens SplashActivity first unless
 * Preferences says the app has already started.
 */
package com.pelretix.instrumentallovesongs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pelretix.instrumentallovesongs.adapter.AppItem;
import com.pelretix.instrumentallovesongs.adapter.Placeholder;
import com.pelretix.instrumentallovesongs.adapter.AppListAdapter;
import com.pelretix.instrumentallovesongs.prefs.Preferences;

public class MoreActivity extends BaseActivity implements BaseActivity.ConnectivityListener {

    private RecyclerView recyclerView;
    private AppListAdapter adapter;
    /**
     * Must be created before loadMoreApps runs, since the response listener appends to it.
     */
    List<AppItem> apps;
    Placeholder appStore;

    /**
     * If the app has already started, finishing reveals the screen underneath; otherwise
     * SplashActivity is launched first so the user does not leave the app.
     */
    private void returnToSplash(){
        if (Preferences.isAppStarted(MoreActivity.this)){
            finish();
        }else{
            Intent intent = new Intent(MoreActivity.this, SplashActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void loadMoreApps(){

        // The dialog is dismissed first in both the success and error listeners, so it also closes
        // when JSON parsing fails.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Loading...");
        dialog.show();

        final String URL = SplashActivity.moreText;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing "data" key or field throws JSONException. That exception
                            // is caught below, so no adapter is set and the grid stays empty, even
                            // if some entries were already added.
                            JSONArray array = jsonObject.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);

                                // Each entry needs the keys id, judul, image and link.
                                AppItem appItem = new AppItem(object.getInt("id"),
                                        object.getString("judul"),
                                        object.getString("image"),
                                        object.getString("link"));
                                appItem.setViewType(0);
                                apps.add(appItem);
                            }

                            // items of view type 1 are inserted between the app entries
                            AppItem appItem = new AppItem();
                            appItem.setViewType(1);
                            // Inserts one view-type-1 item at index 1; an empty "data" array gets
                            // none.
                            if (!apps.isEmpty()) {
                                // The same AppItem instance fills every view-type-1 slot.
                                apps.add(1, appItem );
                            }
                            // The bound apps.size()/5 is re-read on each pass, so it grows as
                            // items are inserted. With 12 parsed entries the list reaches 13 after
                            // the insert at index 1. Pass 0 inserts at 9 (size 14), pass 1 targets
                            // 15, which is not below 14, so it is skipped, and the loop then stops
                            // at i=2.
                            for (int i = 0; i < apps.size()/5; i++) {
                                int position = (i+1)*6+3;
                                if(position < apps.size()) {
                                    apps.add(position, appItem);
                                }
                            }



                            // The adapter is built only after all inserts, so it receives the
                            // final mixed list.
                            adapter = new AppListAdapter(apps, MoreActivity.this);
                            recyclerView.setAdapter(adapter);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.dismiss();
                        // The toast shows "Error" followed by the VolleyError's text.
                        Toast.makeText(getApplicationContext(), "Error"+error.toString(), Toast.LENGTH_SHORT).show();
                    }
                });

        //adding our stringrequest to queue
        Volley.newRequestQueue(getApplicationContext()).add(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        appStore = new Placeholder();
        setContentView(R.layout.activity_more);

        setupToolbar();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setActionBarColor(getResources().getColor(R.color.colorPrimaryDark));
        setActionBarElevation();
        setActionBarTitle(getResources().getString(R.string.info_more_app));
        // Registers this activity for connectivity changes; onConnectionChanged below does nothing
        // with them.
        registerConnectivityListener(this);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);

        apps = new ArrayList<>();
        loadMoreApps();
    }

    @Override
    public void onConnectionChanged(boolean flag) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home runs returnToSplash, but the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            returnToSplash();
        }
        return super.onOptionsItemSelected(item);
    }
}
