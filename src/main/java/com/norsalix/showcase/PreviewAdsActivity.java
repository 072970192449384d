/*
 * Builds a screen that previews an ad chosen from a spinner, using the placement ID typed into a
 * text field. Icon taps start other screens and close this one without transition animations. The
 * preview button loads the selected kind of ad into a new interstitial, the banner view in the
 * layout, or the layout's AdControl. While a request for a non-empty ID is pending, the button is
 * disabled, and the load, failure or rewarded-video callbacks enable it again. When the launching
 * intent carries an "sid" extra, showRequestedAd loads that ad right after setup.
 */
package com.norsalix.showcase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.appnexus.opensdk.AdListener;
import com.appnexus.opensdk.AdView;
import com.appnexus.opensdk.BannerAdView;
import com.appnexus.opensdk.InterstitialAdView;
import com.appnexus.opensdk.NativeAdResponse;
import com.appnexus.opensdk.ResultCode;
import com.elmefen.AdControl;
import com.elmefen.Config;

import java.util.ArrayList;
import java.util.List;

public class PreviewAdsActivity extends Activity {

	private Button showPreviewButton;
	private ImageView category, star, heart, preview, info;
	
	private EditText placementIDField;
	private AdControl adControl;
	private BannerAdView appNexusBanner;
	/**
	 * Holds the intent's "sid" extra, or null when none was passed; it is read once at the end of
	 * onCreate.
	 */
	String sidRecieved;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_preview_ads);

		sidRecieved = getIntent().getStringExtra("sid");

		showPreviewButton = (Button) findViewById(R.id.showPreviewButton);
		
		category = (ImageView) findViewById(R.id.menuPreview);
		star  = (ImageView) findViewById(R.id.starPreview);
		heart = (ImageView) findViewById(R.id.heartPreview);
		preview = (ImageView) findViewById(R.id.preview);
		info = (ImageView) findViewById(R.id.infoPreview);
		placementIDField = (EditText) findViewById(R.id.placementIDField);

		appNexusBanner = (BannerAdView) findViewById(R.id.appnexusbanner);

		adControl = (AdControl) findViewById(R.id.AdControlPreview);

		placementIDField.setText("");
		
		TextView tLabel = (TextView) findViewById(R.id.sdkVersionText);
		tLabel.setText("version: " + Config.VERSION());

		// The preview button handler matches these labels case-insensitively, so renaming one here
		// means changing its equalsIgnoreCase check too.
		List<String> list = new ArrayList<String>();
		list.add("Banner");
		list.add("Interstitial");
		list.add("Native");

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner spin = (Spinner) findViewById(R.id.spinnerAdType);
		spin.setAdapter(dataAdapter);

		category.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The no-animation flag suppresses the enter transition, and
				// overridePendingTransition(0, 0), called after finish, suppresses the exit one.
				// This activity is finished rather than kept in the back stack.
				startActivity(new Intent(PreviewAdsActivity.this, CategoryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
		        finish();
		        
		        overridePendingTransition(0, 0);
			}
		});
		
		star.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(PreviewAdsActivity.this, MainApp.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
		        finish();
		        
		        overridePendingTransition(0, 0);
			}
		});
		
		heart.setOnClickListener(new View.OnClickListener() {

			int button01pos = 0;
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PreviewAdsActivity.this, FavouritesActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
		        finish();
		        
		        overridePendingTransition(0, 0);
			}

		});
		
		preview.setOnClickListener(new View.OnClickListener() {

			int button01pos = 0;
			@Override
			public void onClick(View v) {

			}

		});
		
		info.setOnClickListener(new View.OnClickListener() {

			int button01pos = 0;
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PreviewAdsActivity.this, InfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
		        finish();
		        
		        overridePendingTransition(0, 0);
			}

		});
		
		showPreviewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Exactly one of the three branches runs per tap, picked by the label currently
				// selected in the spinner.
				if (spin.getSelectedItem().toString().equalsIgnoreCase("interstitial")) {
					Config.LogDebug("previewAd", "Interstitial Selected!");

					// An empty ID leaves the button enabled. Otherwise it is disabled here and
					// stays so until one of the listener callbacks below re-enables it. The
					// request is made in both cases.
					if (placementIDField.getText().toString().trim().equals("")) {
						Config.LogDebug("previewAd", "enable button.5");
						showPreviewButton.setEnabled(true);
					}else {
						Config.LogDebug("previewAd", "disable button.6");
						showPreviewButton.setEnabled(false);
					}

					// A fresh interstitial is built on every tap, so each request carries its own
					// listener and nothing is reused between previews.
					final InterstitialAdView iv = new InterstitialAdView(PreviewAdsActivity.this);
					iv.setPlacementID(placementIDField.getText().toString().trim());
					iv.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded(final NativeAdResponse response) {
							Config.LogDebug("previewAd", "NativeAdResponse recieved");
							Config.LogDebug("previewAd", "enable buttonz11");
							showPreviewButton.setEnabled(true);
						}
							
						@Override
						public void onAdLoaded(AdView adView) {
							Config.LogDebug("previewAd",
									"The ad has loaded, now we can show it...");
							((InterstitialAdView) adView).show();
							Config.LogDebug("previewAd", "enable buttonz1");
							showPreviewButton.setEnabled(true);
						}
	
						@Override
						public void onAdRequestFailed(AdView adView,
								ResultCode errorCode) {
							Config.LogDebug("previewAd",
									"Not sure why the ad request failed; try again? Return code ==> "
											+ errorCode);						
							Config.LogDebug("previewAd", "enable buttonz2");
							showPreviewButton.setEnabled(true);
						}
	
						@Override
						public void onAdClicked(AdView adView) {
							Config.LogDebug("previewAd",
									"3. The user clicked your ad.  Congrats!");
						}
	
						@Override
						public void onAdClicked(AdView adView, String clickUrl) {
							Config.LogDebug("previewAd",
									"4. The user clicked your ad.  Congrats!"
											+ clickUrl);
						}

						@Override
						public void
								onAdCollapsed(AdView adView) {
						}

						@Override
						public void
								onAdExpanded(AdView adView) {
						}
					});
					iv.loadAd();
				}else if (spin.getSelectedItem().toString().equalsIgnoreCase("banner")) { 
					Config.LogDebug("previewAd", "Banner Selected!");

					if (placementIDField.getText().toString().trim().equals("")) {
						Config.LogDebug("previewAd", "enable button.3");
						showPreviewButton.setEnabled(true);
					}else {
						Config.LogDebug("previewAd", "disable button.4");
						showPreviewButton.setEnabled(false);
					}
					
					// The banner view comes from the layout and is reused across taps, so each tap
					// replaces its listener before loading again.
					appNexusBanner.setAdListener(new AdListener() {

						@Override
						public void
						onAdLoaded(final NativeAdResponse response) {
							Config.LogDebug("previewAd", "2 The native appnexusbanner has loaded...");
							Config.LogDebug("previewAd", "enable buttonz33");
							showPreviewButton.setEnabled(true);
						}
						
						@Override
						public void
						onAdLoaded(AdView adView) {
							Config.LogDebug("previewAd",
									"1 The appnexusbanner has loaded...");
							Config.LogDebug("previewAd", "enable buttonz3");
							showPreviewButton.setEnabled(true);
						}

						@Override
						public void
						onAdRequestFailed(AdView adView, ResultCode errorCode) {
							Config.LogDebug("previewAd",
									"Not sure why the ad request failed; try again? Return code ==> "
											+ errorCode);
							Config.LogDebug("previewAd", "enable buttonz4");
							showPreviewButton.setEnabled(true);
						}

						@Override
						public void
						onAdClicked(AdView adView) {
							Config.LogDebug("previewAd",
									"1 The user clicked your ad.  Congrats!");
						}

						@Override
						public void onAdClicked(AdView adView, String clickUrl) {
							Config.LogDebug("previewAd",
									"2 The user clicked your ad.  Congrats!"
											+ clickUrl);
						}

						@Override
						public void
								onAdCollapsed(AdView adView) {
						}

						@Override
						public void
								onAdExpanded(AdView adView) {
						}
					});
				
					// The placement, a 300 by 50 size, a refresh interval of 0, PSA serving and
					// opening clicks in the native browser are all set before loadAd is queued
					// below.
					appNexusBanner.setPlacementID(placementIDField.getText().toString().trim());// put placement Id here
					appNexusBanner.setAdSize(300, 50);
					appNexusBanner.setAutoRefreshInterval(0);
					appNexusBanner.setShouldServePSAs(true);
					appNexusBanner.setOpensNativeBrowser(true);
					
					// A Handler created on the UI thread posts to that thread's looper, so even
					// with a zero delay loadAd runs after this click handler returns rather than
					// inside it.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							 appNexusBanner.loadAd();
						}
					}, 0);
				} else if (spin.getSelectedItem().toString()
						.equalsIgnoreCase("native")) {
					Config.LogDebug("previewAd", "PixelSDK Selected!");
					
					// Same rule as the other branches: only a non-empty ID disables the button
					// until a callback restores it.
					if (placementIDField.getText().toString().trim().equals("")) {
						Config.LogDebug("previewAd", "enable button.1");
						showPreviewButton.setEnabled(true);
					}else {
						Config.LogDebug("previewAd", "disable button.2");
						showPreviewButton.setEnabled(false);
					}
					
			        // Only completion, dismissal and error re-enable the button, and a completed
			        // video also shows a toast; the ready and click callbacks do nothing.
			        adControl.setOnPMRewardedVideoListener(new AdControl.OnPMRewardedVideoListener() {
			        	@Override
			        	public void rewardedVideoReady() {
			        	}
			        	@Override
			        	public void rewardedVideoClick() {
			        	}
			        	@Override
			        	public void rewardedVideoComplete() {
			         		Toast.makeText(PreviewAdsActivity.this, "Rewarded video complete. You have earned 10 coins!", Toast.LENGTH_LONG).show();
							showPreviewButton.setEnabled(true);
			        	}
			        	@Override
			        	public void rewardedVideoDismiss() {
							showPreviewButton.setEnabled(true);
			        	}
			        	@Override
			        	public void rewardedVideoError(String errorDescription) {
							showPreviewButton.setEnabled(true);
			        	}
			        });

					adControl
							.setOnPMAdListener(new AdControl.OnPMAdListener() {
								@Override
								public void onFeedCompleted() {
									adControl.log("previewAd",
											"onFeedCompleted");
									adControl.getTag();
								}

								@Override
								public void onFailedToLoad(
										Exception e) {
									adControl.log("previewAd",
											"onFailedToLoad: " + e);
									Config.LogDebug("previewAd", "enable buttonz5");
									showPreviewButton.setEnabled(true);
								}

								@Override
								public void onBrowserClosed() {
									adControl.log("previewAd",
											"OnBrowserClose");
								}

								@Override
								public void onAdLoadCompleted() {
									adControl.log("previewAd",
											"OnAdCompleted");
									// The ad is displayed only after its load completes; a failure
									// goes to onFailedToLoad instead, which logs and re-enables
									// the button.
									adControl.showAd();
									Config.LogDebug("previewAd", "enable buttonz6");
									showPreviewButton.setEnabled(true);
								}
							});
					// Any previous ad is destroyed before the new SID is set, and both listeners
					// are already attached by then. The SID is the fixed digit prefix followed by
					// the trimmed field text, so a field of "42" gives the prefix with "42"
					// appended.
					adControl.destroyAd();
					adControl.setSID("61893457" + placementIDField.getText().toString().trim());					
				}
			}
		});
		
		// Runs after all views and listeners are set up, so an SID passed in the intent is loaded
		// as soon as the screen is created.
		if(sidRecieved!=null) {
        	showRequestedAd(sidRecieved);
		}
	}

    /**
     * Loads an SID from the launching intent into the AdControl and shows the ad once it has
     * loaded. Only SIDs made entirely of digits are used: "123" goes ahead, while "12a" or an
     * empty string is skipped with no message. Any exception is caught and only logged.
     */
    private void showRequestedAd(String SID) {
    		try {
    			if(SID.matches("[0-9]+")) {
    				Toast.makeText(this, "showing sid: "+SID, Toast.LENGTH_LONG).show();
    				
    				adControl = (AdControl) findViewById(R.id.AdControlPreview);

    				adControl.setOnPMAdListener(new AdControl.OnPMAdListener() {

    					@Override
    					public void onFeedCompleted() {
    						adControl.log("previewAd", "onFeedCompleted");
    					}

    					@Override
    					public void onFailedToLoad(Exception e) {
    						adControl.log("previewAd", "onFailedToLoad: " + e);
    					}

    					@Override
    					public void onBrowserClosed() {
    						adControl.log("previewAd", "OnBrowserClose");

    					}

    					@Override
    					public void onAdLoadCompleted() {
    						adControl.log("previewAd", "OnAdCompleted");
    						adControl.showAd();
    					}
    				});

    				// Uses the same fixed prefix as the native preview branch, applied to the
    				// trimmed SID.
    				adControl.setSID("61893457" + SID.trim());
    			}
    		}catch(Exception ex) {
    			Config.LogDebug("previewAd", "caught an error: "+ex.toString());	
    		}
    }
    
	/**
	 * These lifecycle overrides only delegate to Activity and add no behavior of their own.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
