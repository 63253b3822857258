/*
 * Lists downloadable extra apps and opens the chosen app's link in a viewer. onCreate sets up an
 * empty list with its adapter and shows a non-cancelable loading dialog. It then either reports a
 * network error or starts a background thread. That thread downloads a JSON array from the app's
 * configured address, with the app guid added as a query parameter. The reply is handed to the UI
 * thread, where parseList refills mArrayList, attaches a new adapter and the dialog is dismissed.
 * The click listener reads mArrayList at click time, so it always indexes the list that is
 * currently shown.
 */
package com.zenvavo.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zenvavo.App;
import com.zenvavo.R;
import com.zenvavo.adapters.MoreAppAdapter;
import com.zenvavo.utils.MoreAppItem;
import com.zenvavo.utils.NetUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreAppActivity extends BaseActivity {

  private App            mApp;
  /**
   * Stays null until the dialog is shown, which is why onDestroy checks it before dismissing.
   */
  private ProgressDialog mProgress        = null;
  private ArrayList<MoreAppItem> mArrayList;
  private ListView mList;
  private MoreAppAdapter mMoreAdapter;
  private Button mCloseButton;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.more_app_help);

    
    mApp = (App) getApplication();
    
    mArrayList = new ArrayList<MoreAppItem>();
    mMoreAdapter = new MoreAppAdapter(this, mArrayList);
    
    mList = (ListView)findViewById(R.id.list);
    mList.setAdapter(mMoreAdapter);

    mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
      {
            
         String url = mArrayList.get(arg2).getUrl();
           
         if(url!=null && url.length()>10)
         {
           Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
           startActivity(myIntent);
         }
            
      }
    });
    
    mCloseButton = (Button) findViewById(R.id.help_left_button);
    mCloseButton.setOnClickListener(new View.OnClickListener(){

    @Override
    public void onClick(View view)
    {
      onBackPressed();
    }});
    
    
    try
    {
     // If showing the dialog throws, onCreate returns here and no download starts, leaving the
     // list empty.
     mProgress = ProgressDialog.show(this, "", "Loading...", true, false);
    }catch(Exception ex){return;}

    if(!NetUtils.isNetworkAvailable(this))
    {
      netErrorMsg();
      mProgress.dismiss();
    }
    else
    {
    
    Thread t = new Thread() 
    {
      public void run() 
      {
        String app_guid = MoreAppActivity.this.mApp.getAppGuid();

        final String ret = NetUtils.downloadString(MoreAppActivity.this.mApp.getAppPlist().MoreAppsUrl + "?app_guid="+app_guid);
        
        try 
        {
          // The parsing is posted to the UI thread because parseList replaces the list's adapter.
          MoreAppActivity.this.runOnUiThread(new Runnable() 
          {
            public void run() 
            {
               
                { 
                 
                  try
                  {
                    JSONArray arr = new JSONArray(ret);
                    // A fresh list for parseList to fill; the adapter from onCreate still holds
                    // the old list until parseList swaps it.
                    mArrayList = new ArrayList<MoreAppItem>();
                    parseList(arr);
                  }catch(Exception e){}
                  // Runs whether or not parsing failed, because the catch above swallows errors.
                  mProgress.dismiss();
                }
              }
          });
        } catch (Exception e) {}
      }
    };
    t.start();
    }
    
  }

  private void parseList(JSONArray array)
  {
    JSONObject jsn;
    MoreAppItem tmp;
    
    try
    {
      // The first entry that is not an object ends the loop, but items added before it are kept
      // and still shown.
      for (int x = 0; x < array.length(); x++) 
      {
        jsn = array.getJSONObject(x);
        
        tmp= new MoreAppItem("", jsn);
          
        if(tmp.isValid())
        { 
          mArrayList.add(tmp);
        }
      }
    }catch(Exception e){ Log.w("False", "JSON ");}
        
    // A new adapter is needed because the one from onCreate still refers to the previous list.
    mMoreAdapter = new MoreAppAdapter(this,mArrayList);
      
    mList = (ListView)findViewById(R.id.list);
      
    mList.setAdapter(mMoreAdapter);

    mMoreAdapter.notifyDataSetChanged();
        
  }
    
  
  protected void onDestroy()
  {
    // A dialog left showing would leak its window; dismissing it again later does nothing.
    if (mProgress != null && mProgress.isShowing()) mProgress.dismiss();
    super.onDestroy();
    mMoreAdapter.finalizeAdapter();
  }

}
