/*
 * Lets the user pick a photo from the gallery or take one with the camera, then opens
 * FreeCropActivity on it. Each button first stores its choice in AppState.pickSource (1 for
 * gallery, 2 for camera) and checks the write-storage permission. If the permission is missing it
 * requests it with code 102, and onRequestPermissionsResult reads pickSource to resume the same
 * action. Picker results go to ImagePicker.handleResult, whose callback sends the first file's URI
 * to FreeCropActivity with request 1032, and a RESULT_OK from that chain closes this screen with
 * RESULT_OK. A native ad is loaded into a placeholder at start and destroyed when a newer one
 * replaces it or when the activity ends.
 */
package com.alberio.editor.independenceday.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.alberio.editor.independenceday.R;

import java.io.File;
import java.util.List;

import unnamed.AdEventListener;
import unnamed.AppState;
import unnamed.ImagePicker;
import unnamed.ImagePickerCallback;
import unnamed.PermissionActivity;

public class SelectImage extends PermissionActivity {

    /**
     * Holds the native ad on screen so it can be destroyed when a newer ad replaces it or in
     * onDestroy.
     */
    public UnifiedNativeAd nativeAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_select_image);

        loadNativeAd();

        LinearLayout llGallery = findViewById(R.id.llGallery);
        llGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // Stored before the permission check because the permission answer arrives
                    // later in onRequestPermissionsResult, which needs it to know which picker to
                    // open.
                    AppState.pickSource = 1;
                    if (ContextCompat.checkSelfPermission(SelectImage.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.permission_write_storage_rationale),
                                102);
                    }else {
                        // Opens the gallery directly when ImagePicker reports that it can,
                        // otherwise a chooser.
                        if (ImagePicker.canUseGallery(SelectImage.this)){
                            ImagePicker.openGallery(SelectImage.this,0);
                        }else {
                            ImagePicker.openChooser(SelectImage.this,0);
                        }
                    }
                }catch (Exception e){
                    // An exception from the check or the picker is only logged, and the tap then
                    // does nothing more.
                    Log.i("Photos to Collage", e.getMessage());
                }
            }
        });

        LinearLayout llCamera = findViewById(R.id.llCamera);
        llCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // Same flow as the gallery button, but pickSource 2 makes a granted permission
                    // open the camera.
                    AppState.pickSource = 2;
                    if (ContextCompat.checkSelfPermission(SelectImage.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.permission_write_storage_rationale),
                                102);
                    }else {
                        ImagePicker.openCamera(SelectImage.this,0);
                    }
                }catch (Exception e){
                    Log.i("Photos to Collage", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the last loaded native ad before the activity goes away.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1032 is the FreeCropActivity request from openCropActivity; a result other than
        // RESULT_OK leaves this screen open for another pick.
        if (requestCode == 1032){
            if (resultCode == RESULT_OK){
                setResult(RESULT_OK);
                finish();
            }
        }else {
                // All other results are handed to ImagePicker, which reports a picked file, an
                // error or a cancel.
                ImagePicker.handleResult(requestCode, resultCode, data, this, new ImagePickerCallback() {
                    @Override
                    public void onError(Exception e, ImagePicker.ImageSource imageSource, int type) {
                        e.printStackTrace();
                        Toast.makeText(SelectImage.this, "Couldn't open this image", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onImagesPicked(List<File> imageFiles, ImagePicker.ImageSource imageSource, int type) {
                        // Only the first file in the list is used.
                        openCropActivity(imageFiles);
                    }

                    @Override
                    public void onCanceled(ImagePicker.ImageSource imageSource, int type) {
                        // A cancelled camera capture can leave behind the file ImagePicker set up
                        // for the photo, so it is deleted; gallery cancels need no cleanup.
                        if (imageSource == ImagePicker.ImageSource.CAMERA) {
                            //cleanup if required
                            File photoFile = ImagePicker.getCameraFile(SelectImage.this);
                            if (photoFile != null) photoFile.delete();
                        }
                    }
                });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 102 is handled here; every other code goes to the superclass.
        switch (requestCode){
            case 102:
                try{
                    // A grant resumes the action saved in pickSource, and a denial does nothing,
                    // so the user has to tap a button again.
                    switch (grantResults[0]){
                        case PackageManager.PERMISSION_GRANTED:
                            if (AppState.pickSource == 1){
                                if (ImagePicker.canUseGallery(SelectImage.this)){
                                    ImagePicker.openGallery(SelectImage.this,0);
                                }else {
                                    ImagePicker.openChooser(SelectImage.this,0);
                                }

                            }else if (AppState.pickSource == 2){
                                ImagePicker.openCamera(SelectImage.this,0);
                            }
                            break;
                        case PackageManager.PERMISSION_DENIED:
                            break;
                        default:
                            break;
                    }
                }catch (Exception e){
                    // Any exception in the block above, an empty grantResults array included,
                    // lands here, and the same picker is then opened without checking the grant.
                    try{
                        if (AppState.pickSource == 1){
                            if (ImagePicker.canUseGallery(SelectImage.this)){
                                ImagePicker.openGallery(SelectImage.this,0);
                            }else {
                                ImagePicker.openChooser(SelectImage.this,0);
                            }

                        }else if (AppState.pickSource == 2){
                            ImagePicker.openCamera(SelectImage.this,0);
                        }
                    }catch (Exception e1){
                        e1.printStackTrace();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Sends the file as a file: URI string under "uri_img", the extra FreeCropActivity reads; the
     * list must hold at least one file.
     */
    public final void openCropActivity(List<File> imageFiles){
        Intent intent = new Intent(SelectImage.this, FreeCropActivity.class);
        intent.putExtra("uri_img", Uri.fromFile(imageFiles.get(0)).toString());
        startActivityForResult(intent, 1032);
    }

    /**
     * Requests one unified native ad; the loaded listener shows it in fl_adplaceholder, and both
     * ad listener overrides only defer to the superclass.
     */
    public final void loadNativeAd(){
        AdLoader.Builder builder = new AdLoader.Builder(SelectImage.this, getString(R.string.admob_native));

        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                // The previous ad is destroyed before the new one takes its place, and
                // removeAllViews keeps a single ad view in the placeholder.
                if (SelectImage.this.nativeAd != null) {
                    SelectImage.this.nativeAd.destroy();
                }
                SelectImage.this.nativeAd = nativeAd;
                FrameLayout frameLayout =
                        findViewById(R.id.fl_adplaceholder);

                // A fresh ad view is inflated for each ad that loads.
                UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                        .inflate(R.layout.ad_unified_new, null);
                populateNativeAdView(nativeAd, adView);
                frameLayout.removeAllViews();
                frameLayout.addView(adView);
            }
        });

        builder.withAdListener(new AdEventListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void d() {
                super.d();
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        AdLoader adLoader = builder.build();
        adLoader.loadAd(adRequest);
    }

    /**
     * Registers each asset view with the ad view, fills the ones the ad supplies and hides the
     * rest. A missing body, call to action, price, store, rating or advertiser becomes INVISIBLE
     * and keeps its space, while a missing icon becomes GONE and gives its space up. setNativeAd
     * comes last, once every asset view is registered and filled.
     */
    public final void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }
}
