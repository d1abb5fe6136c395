/*
 * Shows a full-screen loading layout, requests an interstitial ad, and shows it as soon as it
 * loads. When the ad fails to load, sends the user out of the app or is closed, the activity
 * starts MainActivity and finishes itself. Until one of those three callbacks fires, the activity
 * stays on the loading layout.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.epsxe.ePSXe_mk3.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class TopActivity extends Activity {

    private InterstitialAd mInterstitialAd;
    /**
     * Ad unit id given to the interstitial before its request is sent in onCreate.
     */
    private String ads_interticial ="YOUR_INTERSTITIAL_AD_UNIT_ID";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because requestWindowFeature throws once content has
        // been added to the window.
        eliminarTitulos();
        setContentView(R.layout.activity_loading_admobpub);

        mInterstitialAd =new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(ads_interticial);
        AdRequest adrequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adrequest);
        // Each exit path (failed load, leaving the app, closing the ad) starts MainActivity and
        // calls finish, so Back does not return to this loading screen.
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded(){
                //Cuando Carge el ads
                mInterstitialAd.show();
            }
            @Override
            public void onAdFailedToLoad(int errorCode){
                //cuando el ads falla al cargar
                //Cargar a la siguiente pantalla
                Intent intent=new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
            @Override
            public void onAdOpened(){
                //Si se abre el add y abre la publicidad
            }
            @Override
            public void onAdLeftApplication(){
                //cuando el usuario abre tu publicidad oprimiendo el add
                //Cargar a la siguiente activiti
                Intent intent=new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
            @Override
            public void onAdClosed(){
                //Cargar a la siguiente activity
                Intent intent=new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }//onCreate



    private void eliminarTitulos() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
