/*
 * Shows a regional office's contact screen: address, privacy-policy link, a call/email/website
 * grid, a region picker, bottom tabs and an ad slot. onCreate first binds these to the Office
 * passed in the launching Intent, or to fixed fallbacks when none arrives. fetchCountrySettings
 * then reads a Remote Config location, and getOfficeInformation loads every office under the
 * database's "office" node. A Region matching that location, or one picked in the region dialog,
 * goes to internalRedirect, which rebinds the address, link and grid to that office. loadAd fills
 * the ad slot from a "sid" extra, a numeric URI segment or a code typed in a hidden dialog.
 */
package com.norsalix.showcase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.elmefen.AdControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every callback here runs on the main thread: Firebase listeners and dialog clicks do by default,
 * and the Timer retry goes through runOnUiThread, so each one can touch the views directly.
 */
public class InfoActivity extends Activity {

    private TextView textViewPrivacyPolicy;
    private TextView textViewChangeRegion;
    private TextView companyAddress;
    /**
     * Looked up again from the layout on every loadAd call.
     */
    AdControl adControl;


    // Firebase RemoteConfig Variables
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Remote Config parameter whose string value is compared, ignoring case, against each
     * Office.Region; the value "Unknown" makes fetchCountrySettings retry.
     */
    private static final String REMOTE_CONFIG_LOCATION_KEY = "location";
    /**
     * One-shot retry timer; fetchCountrySettings replaces it on every call and onDestroy cancels
     * the latest one.
     */
    private Timer countryChecker;
    /**
     * Reset to an empty string at the start of each fetchCountrySettings call, then set from
     * Remote Config; the database callback reads it later to auto-select an office.
     */
    private String countryDetected;

/** Firebase **/

    private DatabaseReference mDatabase;
    /**
     * Sorted region names backing the single-choice region dialog; a count of zero makes the
     * dialog fall back to a connectivity toast.
     */
    private ArrayAdapter<String> arrayAdapter;

    // varaibles to store offices data
    private Office officeIntent;
    /**
     * Office chosen through internalRedirect and read by the listeners that method installs; the
     * listeners from onCreate keep reading officeIntent.
     */
    private Office newOffice;
    /**
     * Replaced by a fresh list in the database callback; getOfficeInformation tests whether it is
     * empty to decide between starting a query and installing the region picker.
     */
    private ArrayList<Office> listOfOffices;

    // labels of the info buttons
    private ArrayList<String> infoButtonList = new ArrayList<>();

    /** Views **/


    private TextView moreInfo;

    private GridView infoButtonsGrid;
    RelativeLayout infoAboutPixelsLayout;

    // Bottomtab buttons
    private ImageView category;
    private ImageView star;
    private ImageView heart;
    private ImageView preview;
    private ImageView info;
    private ImageView pixelsBannerLogo;
    /**
     * Counts taps on the banner logo; the third tap opens the code dialog and resets the count, so
     * taps 3, 6, 9 and so on each open it.
     */
    private int clickCounter = 0;
    private InfoAppAdapter mAdapter;
    EditText sidEntered;
    AlertDialog sidInputDialog;
    static final LatLng PIXELS_HK = new LatLng(22.312356, 114.222433);

    /**
     * Rebinds the privacy link, address text and grid actions to passedOffice. It can run several
     * times, for example once per matching office in the database loop, and each
     * setOnClickListener replaces the previous listener, so the last office passed is the one
     * shown. passedOffice must be non-null, because its Region is read for the log first.
     */
    private void internalRedirect(Office passedOffice){

        Log.d("internalredirect", "internal redirect called with office: " + passedOffice.Region);

        this.newOffice = passedOffice;

        textViewPrivacyPolicy = (TextView) findViewById(R.id.TextViewPrivacyPolicy);
        textViewPrivacyPolicy.setOnClickListener(new View.OnClickListener()  {

            @Override
            public void onClick(View v) {

                if(newOffice!= null){
                        // The PrivacyPolicy string goes to Uri.parse untrimmed, while the address,
                        // email, website and phone fields are trimmed before use.
                        Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newOffice.PrivacyPolicy));
                        startActivity(privacyPolicyIntent);
                    }
                else{
                    Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/privacy-policy/"));
                    startActivity(privacyPolicyIntent);
                }
            }
        });


        companyAddress = (TextView) findViewById(R.id.TextViewAddress);

        SpannableStringBuilder finalString = new SpannableStringBuilder("Address");

        finalString.append(System.getProperty("line.separator"));
        finalString.append(System.getProperty("line.separator"));

        if(newOffice!= null){
            finalString.append(newOffice.Address.trim());
        }
        else{
            finalString.append("Example Company, 1 Sample Street, Sample City");
        }


        // Offsets 0 to 7 match the length of the "Address" label, so only the label is bold. For
        // example, "Address" plus two line breaks plus "1 Main St" bolds just the first word;
        // changing the label text means changing the 7.
        finalString.setSpan(new StyleSpan(Typeface.BOLD), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        companyAddress.setText(finalString);


        // Button List Actions
        infoButtonsGrid = (GridView) findViewById(R.id.gridViewinfoButtons);
        // mAdapter is built in onCreate before any database callback can reach this method, so the
        // grid keeps the same three buttons and only the click actions change.
        infoButtonsGrid.setAdapter(mAdapter);
        infoButtonsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes infoButtonList, which the adapter also reads, so the label
                // shown in a cell and the label matched here are the same string.
                String info = infoButtonList.get(position);

                // Perform actions depending on the button clicked and content of text label

                // Email
                if (info.equalsIgnoreCase("Email Us")) {

                    sendTag("email_clicked");

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);

                    if(newOffice!= null){

                        try{
                            // A null Email makes trim() throw, and the catch puts the fixed
                            // fallback address in its place.
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{newOffice.Email.trim()});
                        }

                        catch(Exception e) {
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"asia@company.example"});

                        }
                    }
                    else{
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"asia@company.example"});
                    }

                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Enquiry");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    emailIntent.setType("message/rfc822");

                    startActivity(Intent.createChooser(emailIntent, "Choose an email client :"));
                }

                // Contact Page External
                if (info.equalsIgnoreCase("Visit Us")) {

                    sendTag("external_browser_opened");

                    if(newOffice != null){
                        try {
                            Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newOffice.Website.trim()));
                            startActivity(websiteIntent);
                        }
                        catch (Exception e){
                            Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example"));
                            startActivity(websiteIntent);
                        }
                    }
                    else{
                        Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example"));
                        startActivity(websiteIntent);
                    }
                }

                // Call Button
                if (info.equalsIgnoreCase("Call Us")) {

                    if(newOffice!= null){

                        // A Phone value containing "@" is treated as not dialable; the button then
                        // opens the email chooser with the office's Email field instead of
                        // dialing.
                        if(newOffice.Phone.contains("@")){
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);

                            try{
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {newOffice.Email.trim()});
                            }
                            catch(Exception e) {
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"asia@company.example"});
                            }

                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Enquiry");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                            emailIntent.setType("message/rfc822");

                            startActivity(Intent.createChooser(emailIntent, "Choose an email client :"));
                        }
                        else{
                            try {

                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                // ACTION_DIAL opens the dialer with the number filled in and needs
                                // no call permission. If no app can handle it, startActivity
                                // throws and the catch falls back to the email chooser.
                                intent.setData(Uri.parse("tel:" + newOffice.Phone.trim()));
                                startActivity(intent);
                            } catch (Exception e) {

                                // If problem with number format revert to email client
                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"asia@company.example"});
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Enquiry");
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                                emailIntent.setType("message/rfc822");

                                startActivity(Intent.createChooser(emailIntent, "Choose an email client :"));
                            }
                        }
                }
                    else{
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"asia@company.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Enquiry");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                        emailIntent.setType("message/rfc822");

                        startActivity(Intent.createChooser(emailIntent, "Choose an email client :"));
                    }
                }
        }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView; Android rejects it once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_info);

        //--- fetch frebase remote config


        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();


        // With developer mode off, the fetch in fetchCountrySettings keeps its one-hour cache
        // expiry instead of dropping to zero.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        // getString returns these XML defaults until a fetched set has been activated.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);


        /** Intent To view AD **/

        try {
            // A missing extra leaves officeIntent null, and a failed cast is logged and also
            // leaves it null; every listener below then uses the fixed fallbacks.
            this.officeIntent = (Office) getIntent().getSerializableExtra("office");
        }

        catch (Exception e) {
            Log.d("infofirebase", "problem with office intent: " + e.toString());
        }


        Intent intent = getIntent();
        Uri data = intent.getData();
        String sidExtra = intent.getStringExtra("sid");


        // The "sid" extra goes to loadAd as given, with no digit check, unlike the URI segment
        // below.
        if(sidExtra != null){
            loadAd(sidExtra);
        }

        // When both a "sid" extra and a URI are present, loadAd runs twice and the URI's SID is
        // set last.
        if(data != null) {

            String SID = data.toString();
            // Keeps the text after the last "/". For example, a URI ending in "/5821" yields
            // "5821". With no "/", lastIndexOf gives -1, so the whole string is kept.
            SID = data.toString().substring(SID.lastIndexOf("/") + 1);

            // Only all-digit segments load an ad, and they get the fixed numeric prefix; an empty
            // segment fails the pattern because "+" needs at least one digit.
            if (SID.toString().trim().matches("[0-9]+")) {
                loadAd("24758912" + SID);
            }
        }


        // Privacy Policy Button
        textViewPrivacyPolicy = (TextView) findViewById(R.id.TextViewPrivacyPolicy);
        textViewPrivacyPolicy.setOnClickListener(new View.OnClickListener()  {

            @Override
            public void onClick(View v) {

                if(officeIntent!= null){
                    Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(officeIntent.PrivacyPolicy));
                    startActivity(privacyPolicyIntent);
                }
                else{
                    Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/privacy-policy/"));
                    startActivity(privacyPolicyIntent);
                }
            }
        });

        // change region button internet is not connected
        textViewChangeRegion = (TextView) findViewById(R.id.TextViewChangeRegion);
        // getOfficeInformation, called a few lines below, replaces this listener before the user
        // can tap, since a view keeps only one click listener.
        textViewChangeRegion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!hasInternetConnection()){
                    Toast.makeText(InfoActivity.this, "Please check internet connectivity.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //---OFFICE INFORMATION REGION
        listOfOffices = new ArrayList<>();
         /* new Timer check to see if country detected, if not keep checking again after a given interval */

        fetchCountrySettings();
        getOfficeInformation();


        // Builds the same address block as internalRedirect, but from officeIntent; a later region
        // match overwrites it.
        companyAddress = (TextView) findViewById(R.id.TextViewAddress);

        SpannableStringBuilder finalString = new SpannableStringBuilder("Address");

        finalString.append(System.getProperty("line.separator"));
        finalString.append(System.getProperty("line.separator"));

        if(officeIntent!= null){
            finalString.append(officeIntent.Address.trim());
        }
        else{
            finalString.append("Example Company, 1 Sample Street, Sample City");
        }


        finalString.setSpan(new StyleSpan(Typeface.BOLD), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        companyAddress.setText(finalString);

        // Link to about pixels popup activity
        infoAboutPixelsLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutAboutPixels);

        infoAboutPixelsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(InfoActivity.this, PopupInfo.class));

            }

        });

        // SID entry
        pixelsBannerLogo = (ImageView) findViewById(R.id.pixelsLogoBanner);

        pixelsBannerLogo.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                clickCounter++;

                if(clickCounter == 3){
                    clickCounter = 0;

                    // Using the search_dialog.xml for view layout
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with a null parent because the AlertDialog supplies the container
                    // through setView.
                    View view = inflater.inflate(R.layout.search_dialog, null);

                    TextView textviewTitle = new TextView(InfoActivity.this);
                    textviewTitle.setBackgroundColor(getResources().getColor(R.color.Black));    //Set the title's background color
                    textviewTitle.setText("Enter Code");

                    textviewTitle.setPadding(0, 10, 0, 10); //Set padding of the title
                    textviewTitle.setGravity(Gravity.CENTER); //Set the position of the text

                    textviewTitle.setTextColor(Color.WHITE); //Set the text color
                    textviewTitle.setTextSize(25);  //Set the text size

                    // Build the popup
                    AlertDialog.Builder builder = new AlertDialog.Builder(InfoActivity.this);
                    builder.setCustomTitle(textviewTitle);

                    builder.setView(view);

                    // Kept in a field so the positive-button listener can read it; each new dialog
                    // replaces the reference.
                    sidEntered = (EditText) view.findViewById(R.id.editTextSearchDialogUserInput);

                    builder
                            .setCancelable(true)
                            .setPositiveButton("Show",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // The empty check uses the untrimmed text. "debug" in any
                                    // letter case opens DeviceInfo, all-digit input loads an ad
                                    // with the same fixed prefix as URI launches, and any other
                                    // input closes the dialog with no effect.
                                    if(!sidEntered.getText().toString().equals("")){
                                        if(sidEntered.getText().toString().trim().equalsIgnoreCase("debug")){
                                            Intent deviceInfoIntent = new Intent(InfoActivity.this, DeviceInfo.class);
                                            startActivity(deviceInfoIntent);
                                        }
                                        else if (sidEntered.getText().toString().trim().matches("[0-9]+")) {
                                            loadAd("24758912" + sidEntered.getText().toString().trim());
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();

                }
            }
        });



        // This order fixes the grid positions (Call Us 0, Email Us 1, Visit Us 2), and those
        // positions also pick each cell's background colour in the adapter.
        infoButtonList.add("Call Us");
        infoButtonList.add("Email Us");
        infoButtonList.add("Visit Us");

        // Created after infoButtonList is filled; the adapter reads the list live, so labels added
        // later would also need notifyDataSetChanged.
        mAdapter = new InfoAppAdapter();

        // Button List Actions
        infoButtonsGrid = (GridView) findViewById(R.id.gridViewinfoButtons);
        infoButtonsGrid.setAdapter(mAdapter);
        // This listener reads officeIntent; internalRedirect later swaps in one that reads
        // newOffice.
        infoButtonsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String info = infoButtonList.get(position);

                // Perform actions depending on the button clicked and content of text label

                // Email
                if (info.equalsIgnoreCase("Email Us")) {

                    sendTag("email_clicked");

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);

                    if(officeIntent != null){

                        try{
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{officeIntent.Email.trim()});
                        }

                        catch(Exception e) {
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"asia@company.example"});

                        }
                    }
                    else{
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"asia@company.example"});
                    }


                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Enquiry");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    emailIntent.setType("message/rfc822");

                    startActivity(Intent.createChooser(emailIntent, "Choose an email client :"));
                }

                // Contact Page External
                if (info.equalsIgnoreCase("Visit Us")) {

                    sendTag("external_browser_opened");

                    if(officeIntent != null){
                        try {
                            Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(officeIntent.Website.trim()));
                            startActivity(websiteIntent);
                        }
                        catch (Exception e){
                            Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example"));
                            startActivity(websiteIntent);
                        }
                    }
                    else{
                        Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example"));
                        startActivity(websiteIntent);
                    }
                }

                // Call Button
                if (info.equalsIgnoreCase("Call Us")) {

                    if(officeIntent!= null){

                        if(officeIntent.Phone.contains("@")){
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);

                            try{
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {  officeIntent.Email.trim()});
                            }
                            catch(Exception e) {
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"asia@company.example"});
                            }

                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Enquiry");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                            emailIntent.setType("message/rfc822");


                            startActivity(Intent.createChooser(emailIntent, "Choose an email client :"));
                        }
                        else{
                            try {

                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse("tel:" + officeIntent.Phone.trim()));
                                startActivity(intent);

                            } catch (Exception e) {

                                // If problem with number format revert to email client
                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"asia@company.example"});
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Enquiry");
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                                emailIntent.setType("message/rfc822");


                                startActivity(Intent.createChooser(emailIntent, "Choose an email client :"));
                            }
                        }
                    }
                    else{
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"asia@company.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Enquiry");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                        emailIntent.setType("message/rfc822");

                        startActivity(Intent.createChooser(emailIntent, "Choose an email client :"));
                    }


                }
            }
        });


        //Bottom Taabs
        category = (ImageView) findViewById(R.id.menuInfo);
        star = (ImageView) findViewById(R.id.starInfo);
        heart = (ImageView) findViewById(R.id.heartInfo);
        preview = (ImageView) findViewById(R.id.PreviewInfo);
        info = (ImageView) findViewById(R.id.infoInfo);

        category.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                // Each tab starts its screen with no animation and finishes this one so it leaves
                // the back stack; overridePendingTransition(0,0) after finish suppresses the
                // closing animation as well.
                startActivity(new Intent(InfoActivity.this, CategoryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                finish();
                overridePendingTransition(0,0);

            }
        });

        star.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(InfoActivity.this,  MainApp.class ).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                finish();
                overridePendingTransition(0,0);
            }
        });

        heart.setOnClickListener(new ImageView.OnClickListener() {
            int button01pos=0;
            public void onClick(View v) {
                startActivity(new Intent(InfoActivity.this,  FavouritesActivity.class ).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                finish();
                overridePendingTransition(0,0);
            }
        });

        preview.setOnClickListener(new ImageView.OnClickListener() {
            int button01pos=0;
            public void onClick(View v) {
                startActivity(new Intent(InfoActivity.this,  PreviewAdsActivity.class ).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                finish();
                overridePendingTransition(0,0);
            }
        });

        // Already on the info tab, so nothing to do
        info.setOnClickListener(new ImageView.OnClickListener() {
            int button01pos=0;
            public void onClick(View v) {
            }
        });


    }

    /**
     * Sets the ad view's user attributes and listener, then gives it the SID. The ad is shown only
     * from onAdLoadCompleted, so if loading fails nothing appears and the failure is only logged.
     */
    public void loadAd(String passedSID){

        //--- ad Code
        adControl = (AdControl) findViewById(R.id.AdControl);

        // Collect user property using bundle
        Bundle bundle = new Bundle();
        bundle.putString("age_range", "3");
        bundle.putString("relationship", "single");
        bundle.putString("education", "college");
        bundle.putString("gender", "female");
        bundle.putString("user_id", "userid1");

        // Set user attribute
        adControl.setUserAttributes(bundle);

        adControl.setOnPMAdListener(new AdControl.OnPMAdListener() {

            @Override
            public void onFeedCompleted() {
                adControl.log("bannerAd", "onFeedCompleted");
                adControl.getTag();
            }

            @Override
            public void onFailedToLoad(Exception exception) {
                adControl.log("bannerAd", "onFailedToLoad: " + exception);
            }

            @Override
            public void onBrowserClosed() {
                adControl.log("bannerAd", "OnBrowserClose");
            }

            @Override
            public void onAdLoadCompleted() {
                adControl.log("bannerAd", "OnAdCompleted");
                adControl.log("WIDTH", "width: " +adControl.getAdWidth());
                adControl.log("HEIGHT", "height: " +adControl.getAdHeight());
                adControl.showAd();
            }

        });


        if("".equals("")&&"".equals("")){
            adControl.setSID(passedSID);
        }

        else {
            double lati = Double.parseDouble("");
            double longi = Double.parseDouble("");
            adControl.setSID(passedSID, lati, longi);
        }

    }

    /**
     * These lifecycle overrides only defer to Activity and add no behaviour.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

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


    /**
     * Works in one of two modes, chosen by whether listOfOffices is empty. When empty, tapping the
     * region text shows a connectivity toast while a one-time read of the "office" node runs; the
     * callback rebuilds the list, auto-selects a matching office, fills the picker and calls this
     * method again. When not empty, tapping the region text opens the single-choice dialog.
     */
    private void getOfficeInformation(){

        if(listOfOffices.isEmpty()){

            // error when no internet connection
                        textViewChangeRegion = (TextView) findViewById(R.id.TextViewChangeRegion);
                        textViewChangeRegion.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(InfoActivity.this, "Please check internet connectivity.", Toast.LENGTH_SHORT).show();
                            }
                        });

            mDatabase = FirebaseDatabase.getInstance().getReference();
            // select_dialog_singlechoice gives each region a radio-button row in the picker.
            arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
            mDatabase.child("office").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            // Any exception while reading snapshots is logged, and it leaves the
                            // picker unfilled and this method not called again.
                            try{
                                //reset list of offices
                                listOfOffices = new ArrayList<>();

                                for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                                    // getValue maps each child's fields onto Office by name. A
                                    // field missing in the data stays null, and the click
                                    // handlers' try/catch around trim() covers that case.
                                    Office office = messageSnapshot.getValue(Office.class);
                                    listOfOffices .add(office);
                                }

                                try {
                                    // Matching ignores case and runs before sorting. With two
                                    // offices of the same Region, internalRedirect runs for each,
                                    // and the one later in database order ends up shown.
                                    if(!countryDetected.equals("Unknown") && !listOfOffices.isEmpty()){
                                        for (Office office:listOfOffices){
                                            if(countryDetected.equalsIgnoreCase(office.Region)){
                                                internalRedirect(office);
                                            }
                                        }
                                    }

                                }

                                catch (Exception e) {
                                    Log.d("infofirebase", "what:" + e.toString());
                                }

                                // Cleared before refilling so a repeated load does not list
                                // regions twice.
                                arrayAdapter.clear();

                                // -------- Sort countries by name alphabetically.
                                Collections.sort(listOfOffices, new Comparator<Office>() {
                                    @Override
                                    public int compare(Office lhs, Office rhs) {
                                        // Sorts ignoring case, for example "hong kong", "Japan",
                                        // "singapore". A null Region makes compareToIgnoreCase
                                        // throw, which lands in the outer catch before the picker
                                        // is filled.
                                        return lhs.Region.compareToIgnoreCase(rhs.Region);
                                    }
                                });

                                // add all the office regions to the region picker
                                for(Office office:listOfOffices){
                                    Log.d("infofirebase", "adding office: " + office.Region);
                                    arrayAdapter.add(office.Region);
                                }

                                // With the list filled, this call takes the else branch and swaps
                                // the toast listener for the picker.
                                getOfficeInformation();
                            }

                            catch(Exception e){
                                Log.d("infofirebase", "errorr: "+ e.toString());
                            }
                        }

                // A cancelled read leaves listOfOffices empty, so the region text keeps showing
                // the connectivity toast.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        else{
            Log.d("infofirebase", "region onclicklistener");

            textViewChangeRegion = (TextView) findViewById(R.id.TextViewChangeRegion);
            textViewChangeRegion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    android.support.v7.app.AlertDialog.Builder builderSingle = new android.support.v7.app.AlertDialog.Builder(InfoActivity.this);

                    TextView textviewTitle = new TextView(InfoActivity.this);

                    textviewTitle.setText("Select Region");
                    textviewTitle.setPadding(0, 20, 0, 10); //Set padding of the title
                    textviewTitle.setGravity(Gravity.CENTER); //Set the position of the text

                    textviewTitle.setTextColor(getResources().getColor(R.color.LollipopDark)); //Set the text color
                    textviewTitle.setTextSize(25);  //Set the text size

                    builderSingle.setCustomTitle(textviewTitle);

                    builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // A zero count shows the connectivity toast instead of an empty dialog.
                    if(arrayAdapter.getCount() != 0){
                        Log.d("infofirebase", "arrayAdapter count: "+ arrayAdapter.getCount());

                        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // which is the row index in the sorted adapter. The name is
                                // matched back to listOfOffices by text, and every office with
                                // that Region is passed to internalRedirect.
                                String strName = arrayAdapter.getItem(which);

                                try {
                                    for (Office office : listOfOffices) {

                                        if (strName.equalsIgnoreCase(office.Region)) {
                                            internalRedirect(office);
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    Log.d("infofirebase", "office error: " + e);
                                }

                            }
                        });

                        builderSingle.show();

                    }
                    else{
                        Toast.makeText(InfoActivity.this, "Please check internet connectivity.", Toast.LENGTH_SHORT).show();
                    }
                }

            });
        }

    }

    private void killActivity(){
        finish();
        overridePendingTransition(0, 0);
    }

    //---------- Info Buttons Adapter (Start)

    class InfoAppAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return infoButtonList.size();
        }

        @Override
        public String getItem(int position) {
            return infoButtonList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds one cell: an icon chosen from the label, the label text, and a background colour
         * chosen by position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Inflate the box layout on first use; the holder tags itself onto the view
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.infoactivity_boxes, null);
                holder = new ViewHolder(convertView);
            }

            // The ViewHolder constructor stores itself as the view's tag, so reading the tag back
            // here works for both new and recycled views.
            holder = (ViewHolder) convertView.getTag();

            //----- ICON AND LABEL

            String title = getItem(position);

            // Any label other than Email Us or Call Us gets the visit-us icon.
            if (title.equalsIgnoreCase("Email Us")){
                holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.email));
            }
            else if(title.equalsIgnoreCase("Call Us")){
                holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.call));
            }
            else{
                holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.visitus));

            }

            holder.tv_title.setText(title);


            // Background colour by position
            switch (position % 8) {
                case 0:
                    holder.background.setBackgroundColor(Color.parseColor("#2ECC71"));
                    break;
                case 1:
                    holder.background.setBackgroundColor(Color.parseColor("#3498DB"));
                    break;
                case 2:
                    holder.background.setBackgroundColor(Color.parseColor("#AC4691"));
                    break;
                case 3:
                    break;
                case 4:
                    break;
                case 5:
                    break;
                case 6:
                    break;
                case 7:
                    break;
                default:
              }


            // The plain title is always shown and the centred variant is always hidden.
            holder.tv_title.setVisibility(View.VISIBLE);
            holder.tv_title_centerized.setVisibility(View.GONE);

            return convertView;
        }

        class ViewHolder {

            ImageView iv_icon;
            TextView tv_title;
            ImageView adCropped;
            RelativeLayout background;
            TextView tv_title_centerized;

            // Initializes the viewhodler
            public ViewHolder(View v) {
                iv_icon = (ImageView) v.findViewById(R.id.infoiv_icon);
                tv_title = (TextView) v.findViewById(R.id.infotv_name);
                adCropped = (ImageView) v.findViewById(R.id.infocroppedAdView);
                background = (RelativeLayout) v.findViewById(R.id.infocategory_background);
                tv_title_centerized = (TextView) v.findViewById(R.id.infotv_name_centerized);

                v.setTag(this);
            }
        }

        @Override
        public int getViewTypeCount() {
            // Three types, with position % 3 as the type, give each of the three buttons its own
            // type, so a recycled view only returns to a cell of the same type; for example,
            // position 4 would share type 1 with position 1.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return position % 3;
        }
    }

    //---------- Info Buttons Adapter (End)


    public boolean hasInternetConnection() {

        // Runs one system ping and waits in waitFor until it exits. Exit code 0 counts as
        // connected; any other code, or any exception such as ping being unavailable, counts as
        // offline. It is called from a click handler, so that thread waits for the ping.
        boolean hasInternetConnection = true;
        try {
            Process process = Runtime.getRuntime().exec("ping -c 1 google.com");
            int returnVal = process.waitFor();
            hasInternetConnection = (returnVal==0);
        } catch (Exception e) { hasInternetConnection=false; }

        if(!hasInternetConnection){
            return false;
        }
        else{
            return true;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The catch absorbs any failure from cancel, such as a null timer.
        try{
            countryChecker.cancel();
        }
        catch (Exception e){

        }

    }

    /**
     * Starts an asynchronous fetch but reads the location right away, so getString returns the
     * value already active (the defaults, or one activated by an earlier completed fetch), not
     * this fetch's result. A newly fetched value only shows up on a later call. "Unknown"
     * schedules a retry; any other value goes on to getOfficeInformation.
     */
    private void fetchCountrySettings() {
        try {
            countryChecker = new Timer();
            countryDetected = "";

            // The value is in seconds, so 3600 is one hour; within that time, fetch reuses cached
            // values instead of contacting the server.
            long cacheExpiration = 3600;

            if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                cacheExpiration = 0;
            }

            mFirebaseRemoteConfig.fetch(cacheExpiration)
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                // After config data is successfully fetched, it must be activated before newly fetched
                                // values are returned.
                                mFirebaseRemoteConfig.activateFetched();
                            }
                        }
                    });


            countryDetected = mFirebaseRemoteConfig.getString(REMOTE_CONFIG_LOCATION_KEY);

            Log.d("infofirebase", "country detected is: "+ countryDetected);

            // While the value is "Unknown", this retries after 2000 ms. The retry ends its own
            // Timer and runs on the UI thread, which the office views need; it creates a new
            // Timer at the top of this method, so each call leaves at most one retry pending.
            if(countryDetected.equalsIgnoreCase("Unknown")){
                //new timer
                countryChecker.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.d("infofirebase", "2 seconds");
                        countryChecker.cancel();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                fetchCountrySettings();
                            }
                        });
                    }},
                        2000);
            }
            else{
                countryChecker.cancel(); // No need to continue checking

                Log.d("infofirebase", "2 getting office details");
                // Any value other than "Unknown", in any letter case, leads here, and a query
                // starts if no offices are loaded yet.
                getOfficeInformation();
            }

            // --- END
        }
        catch (Exception problem){
            // Any exception here is only logged and no retry is scheduled, so location detection
            // stops for this screen.
            Log.d("infofirebase", "problem with location:"+ problem.toString());
        }
    }

    public void sendTag(String tagName) {

    }


}
