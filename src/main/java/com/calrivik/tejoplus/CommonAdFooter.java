package com.calrivik.tejoplus;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Holds one AdView for the whole process, which is moved between activity footers instead of being
 * inflated for each activity.
 */
public class CommonAdFooter
{
    private static final String TAG = TejoPlusApplication.class.getSimpleName() + "/" + CommonAdFooter.class.getSimpleName();
    TejoPlusApplication app;    
    private AdView mAdView;
    static CommonAdFooter mySingleFooter;
    FrameLayout placeholder;
    
    private CommonAdFooter(final Activity activity, FrameLayout placeholder)
    {
        app = (TejoPlusApplication) activity.getApplication();
        // The application's inflater, so the AdView that outlives this activity does not hold it.
        LayoutInflater layoutInflater = (LayoutInflater) app.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent so it can be attached to the first footer. The listener below
        // looks up textViewAds in the activity that hosts the AdView when the ad loads.
        mAdView = (AdView) layoutInflater.inflate(R.layout.ad_layout, null);

        // Set up ad listener
        mAdView.setAdListener(new AdListener()
        {
            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                MyLog.send(TAG, "Ad failed, error code: " + errorCode);
            }

            @Override
            public void onAdLoaded()
            {
                MyLog.send(TAG, "Ad loaded");

                mAdView.clearFocus();
                ((TextView) mAdView.getRootView().findViewById(R.id.textViewAds)).clearFocus();
                
                mAdView.setVisibility(View.VISIBLE);
            }
        });

        placeholder.addView(mAdView);

        // Start loading the ad in the background
        AdRequest adRequest = new AdRequest.Builder()
            .build();
            
        mAdView.loadAd(adRequest);
    }    
    
    
    public static CommonAdFooter getInstance(final Activity activity, FrameLayout placeholder)
    {
        // Only the first call's activity and placeholder are used. Later calls ignore both
        // arguments and return the existing instance.
        if (mySingleFooter == null)
            mySingleFooter = new CommonAdFooter(activity, placeholder);
        
        return mySingleFooter;
    }

    
    View getAdView()
    {
        return mAdView;
    }
    
    
    /*
     * Moves the single shared AdView into the given activity's footer, so the same AdView is kept between activities
     */
    public void setFooter(final Activity activity)
    {
        FrameLayout placeholder = (FrameLayout) activity.findViewById(R.id.frameLayoutFooterAds);
        
        // A View can have only one parent, and addView throws IllegalStateException for a child
        // that already has one, so the AdView is detached from the previous footer first. The cast
        // means only FrameLayout footers may hold it.
        if (mAdView.getParent() != null)
        {
            FrameLayout oldActivityFooter = ((FrameLayout) mAdView.getParent());
            oldActivityFooter.removeView(mAdView);
        }
        
        placeholder.addView(mAdView);        
        
        ((TextView) activity.findViewById(R.id.textViewAds)).clearFocus();        
    }
}
