/*
 * Runs the app's home screen: a navigation drawer plus one content fragment that is rebuilt as the
 * home, stage, question-building, settings or card page. A drawer choice replaces the fragment
 * with a new PlaceholderFragment. Its onAttach copies the page number into the static SelectPage,
 * which onCreateView and onResume then read to pick the layout and the setup method. Google
 * sign-in runs through Google_plus across onStart and onStop, and a completed sign-in is posted to
 * the remote login API, whose reply updates UserInfo and refreshes the home page. The fragment
 * reads static fields that onCreate assigns (context, drawer, Google helper), so they must be set
 * before any page view is built.
 */
package itri.icl.quiz;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import itri.icl.quiz.struct.OneStage;
import itri.icl.quiz.struct.StageAdapter;
import itri.icl.quiz.tool.Google_plus;
import itri.icl.quiz.tool.Prop;
import itri.icl.quiz.tool.Remote;
import itri.icl.quiz.tool.Stage;
import itri.icl.quiz.tool.UserInfo;
import itri.icl.quiz.widget.SaundProgressBar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 功能：APP程式入口畫面
 */
public class HomeActivity extends Activity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, Remote.OnRemoteListener,Google_plus.OnGoogleListener {

    /**
     * Static so the nested static fragment class can reach the drawer's views (Google buttons,
     * name, card image) and ask it to select items.
     */
    public static NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Title captured in onCreate; restoreActionBar puts it back on the action bar.
     */
    private CharSequence mTitle;
    /**
     * Set to this activity in onCreate. The nested fragment uses it for toasts, intents, system
     * services, UserInfo, Prop, Stage and CONFIG.
     */
    static Context context;
    /**
     * Latest fragment made by newInstance. onLogout and the login callback call set_home on it
     * when the home page is showing.
     */
    static PlaceholderFragment fragment;
    /**
     * Kept static so the fragment's menu button can open the drawer.
     */
    static DrawerLayout drawerlayout;
    /**
     * Shared sign-in helper. The activity drives its lifecycle; the fragment binds the drawer's
     * login views to it and calls sign-in and revoke on it.
     */
    static Google_plus google;
    /**
     * Instance-level UserInfo used for writes (setExp, setEmail); reads go through UserInfo's
     * static getters.
     */
    UserInfo userinfo;
    
    /**
     * Page numbers are one-based, and drawer positions are zero-based, so position = page -
     * Home_page. For example, Card_page 6 is drawer position 5 and Finish_app 5 is position 4.
     */
    final static int Home_page = 1;
    final static int Stage_page = 2;
    final static int Build_page = 3;
    final static int Setting_page = 4;
    final static int Finish_app = 5;
    final static int Card_page = 6;
    
    /**
     * Request ids passed to Remote.post. Each request gets its own Remote and listener, so the ids
     * only tag the call.
     */
    final static int Google_Login = 5001;
    final static int Build_Submit = 5002;
    final static int Report_Submit = 5003;

    /**
     * Updated by onSectionAttached when a fragment attaches. onCreateView, onResume, the news
     * callback and the login callback all branch on it.
     */
    static int SelectPage = Home_page;
    /**
     * While true, building the home page fetches the news popup. A shown popup sets it to false,
     * and leaving through the drawer's exit item sets it back to true.
     */
    static boolean NEWS_SHOW_CHECK = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The drawer fragment is declared in activity_home, so it exists once setContentView has
        // inflated the layout.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        // The same DrawerLayout handed to setUp is kept statically for the fragment's menu button.
        drawerlayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        context = this;
        
        // The activity is both the context and the listener, so sign-in results arrive in
        // onLoginComplete and onLogout.
        google = new Google_plus(this);
        google.setOnGoogleListener(this);
        
        userinfo = new UserInfo(context);
    }
    
    /**
     * Hides the status bar and action bar. On API 12–18 it passes the raw visibility value 8. On
     * API 19 and up it uses immersive sticky mode with hidden navigation, so swiped-in bars hide
     * again on their own.
     */
    public void fullScreen(){
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams. FLAG_FULLSCREEN);
        this.getActionBar().hide();
        if(Build.VERSION.SDK_INT>11 && Build.VERSION.SDK_INT<19) getWindow().getDecorView().setSystemUiVisibility(8);
        else if(Build.VERSION.SDK_INT>=19){
          //for new api versions.
          View decorView = getWindow().getDecorView();
          int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
          decorView.setSystemUiVisibility(uiOptions);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with endLogin in onStop, so the Google connection is open only while the activity
        // is visible.
        google.startLogin();
    }

    @Override
    protected void onStop() {
        super.onStop();
        google.endLogin();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the helper finish a sign-in resolution that ran as a separate activity. Full screen
        // is then reapplied, since returning from another activity can bring the system bars back.
        google.rcSignIn(requestCode, resultCode);
        fullScreen();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        if (position==Finish_app-Home_page) {
            NEWS_SHOW_CHECK = true;
            finish();
        }else if(position==Build_page-Home_page && UserInfo.getEmail().isEmpty()){
            Toast.makeText(context, "登入Google帳號後，即可使用出題功能。", Toast.LENGTH_SHORT).show();
        }else{
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, PlaceholderFragment.newInstance(position + Home_page))
                    .commit();
        }
         
    }
    @Override
    public void onCardimgClick() {
        mNavigationDrawerFragment.selectItem(Card_page-1);
    }
    /**
     * Called from PlaceholderFragment.onAttach with the fragment's section number. This is how the
     * page choice reaches the static SelectPage before the view is built.
     */
    public void onSectionAttached(int number) {
        SelectPage = number;
    }
    
    @Override
    public void onLoginComplete(int status,Bundle msg) {
        String email = "";
        if (status==Google_plus.STATUS_LOGIN) {
            // 已取得登入帳號資訊
            email = msg.getString("email");
        }
        
        if(!UserInfo.getEmail().equals(email)){
            Log.e("shiaukai", "login"+UserInfo.getEmail()+"/"+email);
            login(UserInfo.getAndroid_id(),UserInfo.getDevice(),email);
        }
    }

    @Override
    public void onLogout() {
        userinfo.setExp(0);
        
        if(SelectPage==Home_page){
            fragment.set_home();
        }
    }

    @Override
    public void onRemoteDownloadProcess(int remoteid, int state, String result, int method, String filepath, int process) {
    }
    
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.e("shiaukai", "keyCode"+keyCode);
        return super.onKeyUp(keyCode, event);
    }
    
        
    /**
     * One fragment class serves every page. Its section number goes through onAttach into
     * SelectPage, and the layout and setup method are then chosen from SelectPage. All clicks,
     * focus changes, editor actions and news download callbacks for every page come back to this
     * single instance.
     */
    public static class PlaceholderFragment extends Fragment implements StageAdapter.OnStageClickListener,View.OnClickListener, View.OnFocusChangeListener,TextView.OnEditorActionListener,Remote.OnRemoteListener {

        /**
         * View inflated for the current page. Every findViewById in the setup and click code
         * searches it, so ids from another page's layout are not found.
         */
        View rootView;
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Request id for the news fetch, matched in onRemoteDownloadProcess by multiplying it with
         * the success state.
         */
        final static int getNews = 5001;
        /**
         * Created on the first showNews and reused for later news requests, with this fragment as
         * its listener.
         */
        Remote remote;
        /**
         * Created lazily by change_card when a card is chosen.
         */
        Prop prop = null;
        /**
         * Created lazily by onFocusChange to save an edited name.
         */
        UserInfo userinfo = null;

        // 将取得 NavigationDrawerFragment 选项传递过来转成指定的页面Fragment
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // Also overwrites the activity's static fragment reference, so the login and logout
            // callbacks always reach the most recently created page.
            fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }
        
        
        /**
         * Acts only on EditText. Read-only hides the cursor, removes focusability, closes the
         * keyboard and restores full screen, since the keyboard can bring the bars back. Editable
         * restores focusability, takes focus and asks for the keyboard with SHOW_IMPLICIT.
         */
        public void setEditTextReadOnly(TextView view, boolean ReadOnly) {  
            if (view instanceof EditText) {  
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (ReadOnly) {  
                    view.setCursorVisible(false);  
                    view.setFocusable(false);  
                    view.setFocusableInTouchMode(false);  
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0); 
                    
                    fullScreen();
                } else {  
                    view.setCursorVisible(true);  
                    view.setFocusable(true);  
                    view.setFocusableInTouchMode(true);  
                    view.requestFocus();  
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }  
            }  
        }
        
        /**
         * Same steps as HomeActivity.fullScreen, reached through getActivity(), so it needs the
         * fragment to be attached.
         */
        public void fullScreen(){
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams. FLAG_FULLSCREEN);
            getActivity().getActionBar().hide();
            if(Build.VERSION.SDK_INT>11 && Build.VERSION.SDK_INT<19) 
                getActivity().getWindow().getDecorView().setSystemUiVisibility(8);
            else if(Build.VERSION.SDK_INT>=19){
              //for new api versions.
              View decorView = getActivity().getWindow().getDecorView();
              int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
              decorView.setSystemUiVisibility(uiOptions);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // SelectPage was set by onAttach, which runs before onCreateView, so the switch sees
            // this fragment's own page.
            fullScreen();
            // 加载所要转换的 Fragment xml
            switch (SelectPage) {
                case Home_page:
                    rootView = inflater.inflate(R.layout.fragment_home, container, false);
                    // The layout must be in rootView before set_home, because every setup method
                    // looks its views up there.
                    set_home();
                    
                    // The popup is fetched only while not yet shown. Once a non-empty news result
                    // is displayed, the flag turns false and later home rebuilds skip the fetch.
                    if(NEWS_SHOW_CHECK)
                        showNews();
                    
                    break;
                case Stage_page:
                    rootView = inflater.inflate(R.layout.fragment_stage, container, false);
                    set_stage();
                    
                    break;
                case Build_page:
                    rootView = inflater.inflate(R.layout.fragment_build, container, false);
                    set_build();
                    
                    break;
                case Setting_page:
                    rootView = inflater.inflate(R.layout.fragment_setting, container, false);
                    set_setting();
                    
                    
                    break;
                case Card_page:
                    rootView = inflater.inflate(R.layout.fragment_card, container, false);
                    set_card();
                    
                    break;
                // Values outside the known pages fall back to the settings layout and setup.
                default:
                    rootView = inflater.inflate(R.layout.fragment_setting, container, false);
                    set_setting();
                    break;
            }
            
            // The Google controls live in the drawer, not the page, so they are looked up in the
            // drawer fragment's layout and rebound each time a page view is created.
            RelativeLayout google_login_btn = (RelativeLayout)mNavigationDrawerFragment.mDrawerLinearLayout.findViewById(R.id.google_login_btn);
            RelativeLayout google_logout_btn = (RelativeLayout)mNavigationDrawerFragment.mDrawerLinearLayout.findViewById(R.id.google_logout_btn);
            TextView personName_tv = (TextView)mNavigationDrawerFragment.mDrawerLinearLayout.findViewById(R.id.google_user_name);
            ImageView personImg_iv = (ImageView)mNavigationDrawerFragment.mDrawerLinearLayout.findViewById(R.id.google_user_img);
            // init runs before setView so the helper is ready when it gets the login, logout, name
            // and picture views.
            google.init();
            google.setView(google_login_btn,google_logout_btn,personName_tv,personImg_iv);
            google_login_btn.setOnClickListener(this);
            google_logout_btn.setOnClickListener(this);
            
            // Every layout inflated above must contain menu_ll; its result is used without a null
            // check.
            LinearLayout menu_ll = (LinearLayout)rootView.findViewById(R.id.menu_ll);
            menu_ll.setOnClickListener(this);
            return rootView;
        }
        
        @Override
        public void onResume() {
            // Runs the page setup again so values changed elsewhere, such as experience or stage
            // counts after a quiz, appear on return. On first display this is a second pass after
            // onCreateView's.
            super.onResume();
            switch (SelectPage) {
            case Home_page:
                set_home();
                break;
            case Stage_page:
                set_stage();
                break;
            // Skipped because set_build calls initBuild, which would clear the text fields and
            // checkboxes the user has filled in.
            case Build_page:
                // 表單保留使用者已填的內容
                break;
            case Setting_page:
                set_setting();
                break;
            case Card_page:
                set_card();
                break;
            default:
                set_setting();
                break;
            }
        }

        @Override
        public void onAttach(Activity activity) {
            // The fragment lifecycle calls onAttach before onCreateView, which is why publishing
            // the section number here is early enough for the layout switch.
            super.onAttach(activity);
            ((HomeActivity) activity).onSectionAttached(
                    this.getArguments().getInt(ARG_SECTION_NUMBER));
        }
        
        @Override
        public void onStageClick(int stage, int level) {
            Intent i = new Intent(context, QuizActivity.class);
            i.putExtra("stage", stage);
            i.putExtra("level", level);
            this.startActivityForResult(i, 1);
        }
        
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Any return from the quiz, whatever the result, selects drawer position 0 to go back
            // to the home page.
            super.onActivityResult(requestCode, resultCode, data);
            mNavigationDrawerFragment.selectItem(0);
        }
        
        @Override
        public void onClick(View view) {
            // Single dispatcher for every page's views. Ids whose layout is not loaded simply
            // never arrive.
            switch (view.getId()) {
                case R.id.summaryBlind:
                    view.setVisibility(View.GONE);
                    break;
                    
                // The report overlay stays open after submit. Full screen is reapplied because the
                // report text field may have shown the keyboard.
                case R.id.report_submit_btn:
                    report_submit();
                    fullScreen();
                    
                    break;
                case R.id.report_cancel_btn:
                    RelativeLayout reportBlind = (RelativeLayout)rootView.findViewById(R.id.reportBlind);
                    reportBlind.setVisibility(View.GONE);
                    
                    fullScreen();
                    
                    break;
                // On the card page the menu button returns home (position 0); on other pages it
                // opens the drawer from the left.
                case R.id.menu_ll:
                    if(SelectPage==Card_page){
                        mNavigationDrawerFragment.selectItem(0);}
                    else
                        drawerlayout.openDrawer(Gravity.LEFT);
                    
                    break;
                    
                // Stage and level picks are single choice: the select methods clear every box in
                // the group before marking the tapped one.
                case R.id.stage_1_check:
                    View stage_1_checkbox = rootView.findViewById(R.id.stage_1_checkbox);
                    select_stage_checkbox(stage_1_checkbox);
                    
                    break;
                    
                case R.id.stage_2_check:
                    View stage_2_checkbox = rootView.findViewById(R.id.stage_2_checkbox);
                    select_stage_checkbox(stage_2_checkbox);
                    
                    break;
                    
                case R.id.level_1_check:
                    View level_1_checkbox = rootView.findViewById(R.id.level_1_checkbox);
                    select_level_checkbox(level_1_checkbox);
                    
                    break;
                    
                case R.id.level_2_check:
                    View level_2_checkbox = rootView.findViewById(R.id.level_2_checkbox);
                    select_level_checkbox(level_2_checkbox);
                    
                    break;
                    
                case R.id.level_3_check:
                    View level_3_checkbox = rootView.findViewById(R.id.level_3_checkbox);
                    select_level_checkbox(level_3_checkbox);
                    
                    break;
                // The confirmation box toggles on its own. build_topic_check refuses the form
                // while it reads "0".
                case R.id.check_info_check:
                    View check_info_checkbox = rootView.findViewById(R.id.check_info_checkbox);
                    select_report_popup_checkbox(check_info_checkbox);
                    
                    break;
                // Shows the terms overlay and registers this fragment on it, so a tap on it lands
                // in the provisionBlind case and hides it.
                case R.id.provision_btn:
                    RelativeLayout provisionBlind = (RelativeLayout)rootView.findViewById(R.id.provisionBlind);
                    provisionBlind.setVisibility(View.VISIBLE);
                    provisionBlind.setOnClickListener(this);
                    break;
                case R.id.build_submit_btn:
                    build_topic_submit();
                    
                    break;
                // Cancel clears the whole build form and resets its checkboxes.
                case R.id.build_cancel_btn:

                    initBuild();
                    
                    break;
                case R.id.provisionBlind:
                    view.setVisibility(View.GONE);
                    break;
                case R.id.tip_btn:
                    RelativeLayout TipBlind = (RelativeLayout)rootView.findViewById(R.id.TipBlind);
                    TipBlind.setVisibility(View.VISIBLE);
                    TipBlind.setOnClickListener(this);
                    break;
                // Both a card and its selection marker open the detail overlay for the same
                // zero-based index, here 0 for the first card.
                case R.id.card1:
                case R.id.card1_choice:
                    show_card(0);
                    break;
                case R.id.card2:
                case R.id.card2_choice:
                    show_card(1);
                    break;
                case R.id.card3:
                case R.id.card3_choice:
                    show_card(2);
                    break;
                case R.id.card4:
                case R.id.card4_choice:
                    show_card(3);
                    break;
                case R.id.card5:
                case R.id.card5_choice:
                    show_card(4);
                    break;
                case R.id.card6:
                case R.id.card6_choice:
                    show_card(5);
                    break;
                case R.id.card7:
                case R.id.card7_choice:
                    show_card(6);
                    break;
                case R.id.card8:
                case R.id.card8_choice:
                    show_card(7);
                    break;
                case R.id.card9:
                case R.id.card9_choice:
                    show_card(8);
                    break;
                case R.id.card10:
                case R.id.card10_choice:
                    show_card(9);
                    break;
                case R.id.card_cancel_btn:
                    RelativeLayout card_info_rl2 = (RelativeLayout) rootView.findViewById(R.id.CardInfoBlind);
                    card_info_rl2.setVisibility(View.GONE);
                    break;
                case R.id.TipBlind:
                    RelativeLayout Tip = (RelativeLayout)rootView.findViewById(R.id.TipBlind);
                    Tip.setVisibility(View.GONE);
                    break;
                // The home card picture jumps to the card page, drawer position 5.
                case R.id.card_img_home:
                    mNavigationDrawerFragment.selectItem(Card_page-1);
                    break;
                // Makes the name field editable and opens the keyboard. The name is saved in
                // onFocusChange when the field loses focus.
                case R.id.name_edit:
                    EditText name_home = (EditText)rootView.findViewById(R.id.name_home);
                    setEditTextReadOnly(name_home,false);
                    break;
                // Drawer position Stage_page-1, which is 1, the stage page.
                case R.id.go_stage_home:
                    mNavigationDrawerFragment.selectItem(Stage_page-1);
                    break;
                case R.id.newsBlind:
                    view.setVisibility(View.GONE);
                    break;
                // These two buttons are in the drawer; onCreateView registered this fragment on
                // them.
                case R.id.google_login_btn:
                    HomeActivity.google.signInWithGplus();
                    break;
                case R.id.google_logout_btn:
                    HomeActivity.google.revokeGplusAccess();
                    break;
                    
                case R.id.setting_news:
                    showNews();
                    break;
                case R.id.sound_effect:
                    soundToggle();
                    break;
                case R.id.tts_speaker:
                    ttsSpeakerToggle();
                    break;
                case R.id.summary:
                    RelativeLayout summaryBlind = (RelativeLayout)rootView.findViewById(R.id.summaryBlind);
                    summaryBlind.setVisibility(View.VISIBLE);
                    summaryBlind.setOnClickListener(this);
                    break;
                // Reporting needs a signed-in email. When allowed, the overlay is shown and reset
                // by initReport so the previous report's checkboxes and text are cleared.
                case R.id.report:
                    if(!UserInfo.getEmail().isEmpty()){
                        RelativeLayout reportBlind2 = (RelativeLayout)rootView.findViewById(R.id.reportBlind);
                        reportBlind2.setVisibility(View.VISIBLE);
                        reportBlind2.setOnClickListener(this);
                        initReport();
                    }else{
                        Toast.makeText(context, "登入Google帳號後，即可使用舉報功能。", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // The two report reasons toggle independently, unlike the stage and level groups.
                case R.id.setting_popup_topic_item:
                    View setting_popup_topic_item_checkbox = rootView.findViewById(R.id.setting_popup_topic_item_checkbox);
                    select_report_popup_checkbox(setting_popup_topic_item_checkbox);
                    break;
                case R.id.setting_popup_answer_item:
                    View setting_popup_answer_item_checkbox = rootView.findViewById(R.id.setting_popup_answer_item_checkbox);
                    select_report_popup_checkbox(setting_popup_answer_item_checkbox);
                    break;
                // Each stage button launches the quiz with its fixed stage and level numbers.
                case R.id.stage1level1:
                    go_stage(1,1);
                    break;
                case R.id.stage1level2:
                    go_stage(1,2);
                    break;
                case R.id.stage1level3:
                    go_stage(1,3);
                    break;
                case R.id.stage2level1:
                    go_stage(2,1);
                    break;
                case R.id.stage2level2:
                    go_stage(2,2);
                    break;
                case R.id.stage2level3:
                    go_stage(2,3);
                    break;

                default:
                    break; 

            }
        }
       
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (view.getId()==R.id.name_home && !hasFocus) {
                String name = ((EditText)view).getText().toString();
                if(userinfo==null)
                    userinfo = new UserInfo(context);
                userinfo.setName(name);
                
                TextView drawer_name = (TextView)mNavigationDrawerFragment.mDrawerLinearLayout.findViewById(R.id.drawer_name);
                drawer_name.setText(UserInfo.getName());
                
                setEditTextReadOnly((EditText)view,true);
            }
        }
        
        /**
         * Fills the home page from stored data: name, selected card, experience, answer rate and
         * achievements. It also wires the name editing and page-jump controls.
         */
        public void set_home(){
            //設定游戲頁面進出click
            Stage stageObj = new Stage(context);
            ImageButton go_stage_home = (ImageButton)rootView.findViewById(R.id.go_stage_home);
            go_stage_home.setOnClickListener(this);
            //設定姓名
            ImageButton name_edit = (ImageButton)rootView.findViewById(R.id.name_edit);
            name_edit.setOnClickListener(this);
            EditText name_home = (EditText)rootView.findViewById(R.id.name_home);
            name_home.setOnFocusChangeListener(this);
            name_home.setText(UserInfo.getName());
            name_home.setOnEditorActionListener(this);
            

            //設定圖像
            ImageView card_img_home = (ImageView)rootView.findViewById(R.id.card_img_home);
            // The card shown is whatever Prop reports as currently selected, the same source the
            // drawer uses after change_card.
            card_img_home.setImageResource(Prop.getSelectInfo().img);
            card_img_home.setOnClickListener(this);
            //設定圖像名稱
            TextView card_name_home = (TextView)rootView.findViewById(R.id.card_name_home);
            card_name_home.setText(Prop.getSelectInfo().name);

            //設定經驗值
            TextView exp_home = (TextView)rootView.findViewById(R.id.exp_home);
            exp_home.setText("經驗值 "+UserInfo.getExp());

            // 設定答對率-2
            SaundProgressBar mPbar = (SaundProgressBar) rootView.findViewById(R.id.successRate);
            // The bar runs 0–100. The indicator drawable is given bounds 5 pixels wider than its
            // natural width.
            mPbar.setMax(100);
            Drawable indicator = getResources().getDrawable(R.drawable.pic_home_rateblank_2);
            Rect bounds = new Rect(0, 0, indicator.getIntrinsicWidth() + 5,
            indicator.getIntrinsicHeight());
            indicator.setBounds(bounds);
            mPbar.setProgressIndicator(indicator);
            // Rate is successes / answers × 100, truncated to int, and 0 when no answers exist so
            // there is no division by zero. Example: 7 correct of 9 gives 77.7…, shown as 77.
            mPbar.setProgress((int) (UserInfo.getQaCount() == 0 ? 0 : (double)UserInfo.getQaSuccess()/UserInfo.getQaCount() *100));
            mPbar.setVisibility(View.VISIBLE);
            
            //設定成就
            int success_number = 0;
            // Checks stages 1–3 × levels 1–3, nine pairs. A pair counts when it has at least one
            // success and the success count has reached the required count.
            for(int i_home_success=1 ; i_home_success<=3 ; i_home_success++){
                for(int j_home_success=1 ; j_home_success<=3 ; j_home_success++){
                    
                    int success = stageObj.getStageInfo(i_home_success,j_home_success).SuccessCount;
                    int need = stageObj.getStageInfo(i_home_success,j_home_success).NeedSuccessCount;
                    
                    if(success>0 && success>=need){
                        success_number =success_number + 1;
                    }
                }
            }
            
            ArrayList<TextView>success_icons = new ArrayList<TextView>();
            success_icons.add((TextView) rootView.findViewById(R.id.home_stage_success_1));
            success_icons.add((TextView) rootView.findViewById(R.id.home_stage_success_2));
            success_icons.add((TextView) rootView.findViewById(R.id.home_stage_success_3));
            success_icons.add((TextView) rootView.findViewById(R.id.home_stage_success_4));
            success_icons.add((TextView) rootView.findViewById(R.id.home_stage_success_5));
            success_icons.add((TextView) rootView.findViewById(R.id.home_stage_success_6));
            // Lights the first success_number icons in order. Icons are never switched back here,
            // so a lit icon stays lit until the view is inflated again.
            for(int i_success_number = 0 ; i_success_number<success_number ; i_success_number++){
                success_icons.get(i_success_number).setBackgroundResource(R.drawable.home_stage_success);
            }
            
        }
        /**
         * Builds the stage page for stages 1–2, levels 1–3. It shows progress as capped successes
         * over required successes and removes the lock on a level once the previous level of that
         * stage is complete.
         */
        public void set_stage(){
            Stage stageObj = new Stage(context);
            
            //設定答對提示
            ImageButton stage1level1 = (ImageButton)rootView.findViewById(R.id.stage1level1);
            ImageButton stage1level2 = (ImageButton)rootView.findViewById(R.id.stage1level2);
            ImageButton stage1level3 = (ImageButton)rootView.findViewById(R.id.stage1level3);
            ImageButton stage2level1 = (ImageButton)rootView.findViewById(R.id.stage2level1);
            ImageButton stage2level2 = (ImageButton)rootView.findViewById(R.id.stage2level2);
            ImageButton stage2level3 = (ImageButton)rootView.findViewById(R.id.stage2level3);
            
            stage1level1.setOnClickListener(this);
            stage1level2.setOnClickListener(this);
            stage1level3.setOnClickListener(this);
            stage2level1.setOnClickListener(this);
            stage2level2.setOnClickListener(this);
            stage2level3.setOnClickListener(this);
            
            ImageButton stage1level2_lock = (ImageButton)rootView.findViewById(R.id.stage1level2_lock);
            ImageButton stage1level3_lock = (ImageButton)rootView.findViewById(R.id.stage1level3_lock);
            ImageButton stage2level2_lock = (ImageButton)rootView.findViewById(R.id.stage2level2_lock);
            ImageButton stage2level3_lock = (ImageButton)rootView.findViewById(R.id.stage2level3_lock);

            TextView stage1level1_info = (TextView)rootView.findViewById(R.id.stage1level1_info);
            TextView stage1level2_info = (TextView)rootView.findViewById(R.id.stage1level2_info);
            TextView stage1level3_info = (TextView)rootView.findViewById(R.id.stage1level3_info);
            TextView stage2level1_info = (TextView)rootView.findViewById(R.id.stage2level1_info);
            TextView stage2level2_info = (TextView)rootView.findViewById(R.id.stage2level2_info);
            TextView stage2level3_info = (TextView)rootView.findViewById(R.id.stage2level3_info);

            OneStage stage1_1 = stageObj.getStageInfo(1,1);
            OneStage stage1_2 = stageObj.getStageInfo(1,2);
            OneStage stage1_3 = stageObj.getStageInfo(1,3);
            OneStage stage2_1 = stageObj.getStageInfo(2,1);
            OneStage stage2_2 = stageObj.getStageInfo(2,2);
            OneStage stage2_3 = stageObj.getStageInfo(2,3);
                
            // Caps the displayed count at the requirement. Example: 12 successes with 10 needed
            // shows "10/10"; 4 shows "4/10".
            int stage1_1success = (stage1_1.SuccessCount>=stage1_1.NeedSuccessCount )? stage1_1.NeedSuccessCount : stage1_1.SuccessCount;
            int stage1_2success = (stage1_2.SuccessCount>=stage1_2.NeedSuccessCount )? stage1_2.NeedSuccessCount : stage1_2.SuccessCount;
            int stage1_3success = (stage1_3.SuccessCount>=stage1_3.NeedSuccessCount )? stage1_3.NeedSuccessCount : stage1_3.SuccessCount;
            int stage2_1success = (stage2_1.SuccessCount>=stage2_1.NeedSuccessCount )? stage2_1.NeedSuccessCount : stage2_1.SuccessCount;
            int stage2_2success = (stage2_2.SuccessCount>=stage2_2.NeedSuccessCount )? stage2_2.NeedSuccessCount : stage2_2.SuccessCount;
            int stage2_3success = (stage2_3.SuccessCount>=stage2_3.NeedSuccessCount )? stage2_3.NeedSuccessCount : stage2_3.SuccessCount;

            stage1level1_info.setText(""+stage1_1success+"/"+stage1_1.NeedSuccessCount);
            stage1level2_info.setText(""+stage1_2success+"/"+stage1_2.NeedSuccessCount);
            stage1level3_info.setText(""+stage1_3success+"/"+stage1_3.NeedSuccessCount);
            stage2level1_info.setText(""+stage2_1success+"/"+stage2_1.NeedSuccessCount);
            stage2level2_info.setText(""+stage2_2success+"/"+stage2_2.NeedSuccessCount);
            stage2level3_info.setText(""+stage2_3success+"/"+stage2_3.NeedSuccessCount);

            // Level 1 of each stage has no lock. Levels 2 and 3 unlock when the level before
            // reaches its requirement; a requirement of 0 unlocks at once.
            if(stage1_1success>=stage1_1.NeedSuccessCount){
                stage1level2_lock.setVisibility(View.GONE);
            }
            if(stage1_2success>=stage1_2.NeedSuccessCount){
                stage1level3_lock.setVisibility(View.GONE);
            }
            if(stage2_1success>=stage2_1.NeedSuccessCount){
                stage2level2_lock.setVisibility(View.GONE);
            }
            if(stage2_2success>=stage2_2.NeedSuccessCount){
                stage2level3_lock.setVisibility(View.GONE);
            }
            
            
            TextView tip_btn = (TextView)rootView.findViewById(R.id.tip_btn);
            tip_btn.setOnClickListener(this);
            
            // Users with no experience yet get the tip overlay shown automatically; tapping it
            // hides it.
            if(UserInfo.getExp()<=0){
                RelativeLayout TipBlind = (RelativeLayout)rootView.findViewById(R.id.TipBlind);
                TipBlind.setVisibility(View.VISIBLE);
                TipBlind.setOnClickListener(this);
            }
        }
        
        /**
         * The build form is reset every time the page is built, and the terms button is wired.
         */
        public void set_build(){
            initBuild();

            Button provision_btn = (Button) rootView.findViewById(R.id.provision_btn);
            provision_btn.setOnClickListener(this);
        }
        
        /**
         * Wires the settings rows, shows the current sound and voice choices, and prepares the
         * report overlay's checkbox rows and buttons, which live in the settings layout.
         */
        public void set_setting(){
            //設定音效
            RelativeLayout sound_rl = (RelativeLayout)rootView.findViewById(R.id.sound_effect);
            RelativeLayout tts_speaker = (RelativeLayout)rootView.findViewById(R.id.tts_speaker);
            RelativeLayout summary_rl = (RelativeLayout)rootView.findViewById(R.id.summary);
            RelativeLayout report_rl = (RelativeLayout)rootView.findViewById(R.id.report);
            RelativeLayout setting_news = (RelativeLayout)rootView.findViewById(R.id.setting_news);
            
            setting_news.setOnClickListener(this);
            sound_rl.setOnClickListener(this);
            summary_rl.setOnClickListener(this);
            report_rl.setOnClickListener(this);
            tts_speaker.setOnClickListener(this);
            
            initSoundToggle();
            iniTTSSpeakerToggle();
            
            RelativeLayout setting_popup_topic_item = (RelativeLayout)rootView.findViewById(R.id.setting_popup_topic_item);
            RelativeLayout setting_popup_answer_item = (RelativeLayout)rootView.findViewById(R.id.setting_popup_answer_item);
            setting_popup_topic_item.setOnClickListener(this);
            setting_popup_answer_item.setOnClickListener(this);
            
            //設定舉報按鈕
            Button report_submit_btn = (Button) rootView.findViewById(R.id.report_submit_btn);
            Button report_cancel_btn = (Button) rootView.findViewById(R.id.report_cancel_btn);
            report_submit_btn.setOnClickListener(this);
            report_cancel_btn.setOnClickListener(this);
            
        }
        
        /**
         * Builds the card gallery. All ten cards and markers open the detail overlay, the saved
         * selection is marked, and lock overlays are removed according to experience.
         */
        public void set_card(){
            ImageButton card1 = (ImageButton)rootView.findViewById(R.id.card1);
            ImageButton card2 = (ImageButton)rootView.findViewById(R.id.card2);
            ImageButton card3 = (ImageButton)rootView.findViewById(R.id.card3);
            ImageButton card4 = (ImageButton)rootView.findViewById(R.id.card4);
            ImageButton card5 = (ImageButton)rootView.findViewById(R.id.card5);
            ImageButton card6 = (ImageButton)rootView.findViewById(R.id.card6);
            ImageButton card7 = (ImageButton)rootView.findViewById(R.id.card7);
            ImageButton card8 = (ImageButton)rootView.findViewById(R.id.card8);
            ImageButton card9 = (ImageButton)rootView.findViewById(R.id.card9);
            ImageButton card10 = (ImageButton)rootView.findViewById(R.id.card10);
            card1.setOnClickListener(this);
            card2.setOnClickListener(this);
            card3.setOnClickListener(this);
            card4.setOnClickListener(this);
            card5.setOnClickListener(this);
            card6.setOnClickListener(this);
            card7.setOnClickListener(this);
            card8.setOnClickListener(this);
            card9.setOnClickListener(this);
            card10.setOnClickListener(this);
            
            // Prop's selected index is one-based and change_card takes zero-based, hence the -1.
            // Selected card 3 marks index 2.
            change_card(Prop.getSelectIndex()-1);
            
            ImageButton card1_off = (ImageButton)rootView.findViewById(R.id.card1_off);
            ImageButton card2_off = (ImageButton)rootView.findViewById(R.id.card2_off);
            ImageButton card3_off = (ImageButton)rootView.findViewById(R.id.card3_off);
            ImageButton card4_off = (ImageButton)rootView.findViewById(R.id.card4_off);
            ImageButton card5_off = (ImageButton)rootView.findViewById(R.id.card5_off);
            ImageButton card6_off = (ImageButton)rootView.findViewById(R.id.card6_off);
            ImageButton card7_off = (ImageButton)rootView.findViewById(R.id.card7_off);
            ImageButton card8_off = (ImageButton)rootView.findViewById(R.id.card8_off);
            ImageButton card9_off = (ImageButton)rootView.findViewById(R.id.card9_off);
            ImageButton card10_off = (ImageButton)rootView.findViewById(R.id.card10_off);
            
            rootView.findViewById(R.id.card1_choice).setOnClickListener(this);
            rootView.findViewById(R.id.card2_choice).setOnClickListener(this);
            rootView.findViewById(R.id.card3_choice).setOnClickListener(this);
            rootView.findViewById(R.id.card4_choice).setOnClickListener(this);
            rootView.findViewById(R.id.card5_choice).setOnClickListener(this);
            rootView.findViewById(R.id.card6_choice).setOnClickListener(this);
            rootView.findViewById(R.id.card7_choice).setOnClickListener(this);
            rootView.findViewById(R.id.card8_choice).setOnClickListener(this);
            rootView.findViewById(R.id.card9_choice).setOnClickListener(this);
            rootView.findViewById(R.id.card10_choice).setOnClickListener(this);
            
            // Unlocking is strictly greater than each threshold: experience 600 keeps card 3
            // locked and 601 unlocks it. Cards 1 and 2 have no lock overlay handled here.
            int exp = UserInfo.getExp();
            if(exp > 600){card3_off.setVisibility(View.GONE);}
            if(exp > 1000){card4_off.setVisibility(View.GONE);}
            if(exp > 1500){card5_off.setVisibility(View.GONE);}
            if(exp > 2000){card6_off.setVisibility(View.GONE);}
            if(exp > 2600){card7_off.setVisibility(View.GONE);}
            if(exp > 3300){card8_off.setVisibility(View.GONE);}
            if(exp > 4100){card9_off.setVisibility(View.GONE);}
            if(exp > 5000){card10_off.setVisibility(View.GONE);}
            TextView tip_btn = (TextView)rootView.findViewById(R.id.tip_btn);
            tip_btn.setOnClickListener(this);
            
            Button cancel_btn = (Button)rootView.findViewById(R.id.card_cancel_btn);
            cancel_btn.setOnClickListener(this);
        }
        
        /**
         * Resets the build form and wires its controls. Every checkbox tag becomes Integer 0,
         * which build_topic_check reads as "0" through toString. This must run before
         * build_topic_check, which calls toString on those tags without a null check.
         */
        public void initBuild(){
            View stage_1_checkbox = rootView.findViewById(R.id.stage_1_checkbox);
            View stage_2_checkbox = rootView.findViewById(R.id.stage_2_checkbox);
            EditText topic_content = (EditText) rootView.findViewById(R.id.topic_content);
            EditText correct_answer = (EditText) rootView.findViewById(R.id.correct_answer);
            EditText wrong_answer_1 = (EditText) rootView.findViewById(R.id.wrong_answer_1);
            EditText wrong_answer_2 = (EditText) rootView.findViewById(R.id.wrong_answer_2);
            EditText wrong_answer_3 = (EditText) rootView.findViewById(R.id.wrong_answer_3);
            View level_1_checkbox = rootView.findViewById(R.id.level_1_checkbox);
            View level_2_checkbox = rootView.findViewById(R.id.level_2_checkbox);
            View level_3_checkbox = rootView.findViewById(R.id.level_3_checkbox);
            EditText resource_content = (EditText) rootView.findViewById(R.id.resource_content);
            View check_info_checkbox = rootView.findViewById(R.id.check_info_checkbox);
            
            Button build_submit_btn = (Button) rootView.findViewById(R.id.build_submit_btn);
            Button build_cancel_btn = (Button) rootView.findViewById(R.id.build_cancel_btn);
            
            stage_1_checkbox.setTag(0);
            stage_1_checkbox.setBackgroundResource(R.drawable.setting_item_checkbox);
            stage_2_checkbox.setTag(0);
            stage_2_checkbox.setBackgroundResource(R.drawable.setting_item_checkbox);
            level_1_checkbox.setTag(0);
            level_1_checkbox.setBackgroundResource(R.drawable.setting_item_checkbox);
            level_2_checkbox.setTag(0);
            level_2_checkbox.setBackgroundResource(R.drawable.setting_item_checkbox);
            level_3_checkbox.setTag(0);
            level_3_checkbox.setBackgroundResource(R.drawable.setting_item_checkbox);
            check_info_checkbox.setTag(0);
            check_info_checkbox.setBackgroundResource(R.drawable.setting_item_checkbox);
            
            topic_content.setText("");
            correct_answer.setText("");
            wrong_answer_1.setText("");
            wrong_answer_2.setText("");
            wrong_answer_3.setText("");
            resource_content.setText("");
            
            LinearLayout stage_1_check = (LinearLayout)rootView.findViewById(R.id.stage_1_check);
            LinearLayout stage_2_check = (LinearLayout)rootView.findViewById(R.id.stage_2_check);
            LinearLayout level_1_check = (LinearLayout)rootView.findViewById(R.id.level_1_check);
            LinearLayout level_2_check = (LinearLayout)rootView.findViewById(R.id.level_2_check);
            LinearLayout level_3_check = (LinearLayout)rootView.findViewById(R.id.level_3_check);
            LinearLayout check_info_check = (LinearLayout)rootView.findViewById(R.id.check_info_check);
            
            stage_1_check.setOnClickListener(this);
            stage_2_check.setOnClickListener(this);
            level_1_check.setOnClickListener(this);
            level_2_check.setOnClickListener(this);
            level_3_check.setOnClickListener(this);
            check_info_check.setOnClickListener(this);
            
            build_submit_btn.setOnClickListener(this);
            build_cancel_btn.setOnClickListener(this);
        }

        /**
         * Launches the quiz with request code 1. The fragment's onActivityResult then returns to
         * the home page.
         */
        public void go_stage(int stage,int level){
            Intent i = new Intent(context, QuizActivity.class);
            i.putExtra("stage", stage);
            i.putExtra("level", level);
            this.startActivityForResult(i, 1);
        }
        
        /**
         * sn is zero-based for change_card, while Prop.getInfo takes the one-based card_sn. For
         * example, the third card gives sn 2 and getInfo(3). A local Prop is used here, separate
         * from the field.
         */
        public void show_card(final int sn){
            Prop prop = new Prop(context);
            
            final int card_sn = sn+1;
            ImageView card_info_img = (ImageView) rootView.findViewById(R.id.card_info_img);
            ImageView card_info_prop_img = (ImageView) rootView.findViewById(R.id.card_info_prop_img);
            TextView card_info_name = (TextView) rootView.findViewById(R.id.card_info_name);
            TextView card_info_content = (TextView) rootView.findViewById(R.id.card_info_content);
            
            card_info_img.setImageResource(prop.getInfo(card_sn).img);
            card_info_name.setText(prop.getInfo(card_sn).name);
            card_info_content.setText(prop.getInfo(card_sn).descript);
            card_info_prop_img.setImageResource(prop.getInfo(card_sn).prop_img);
            
            final RelativeLayout card_info_rl = (RelativeLayout) rootView.findViewById(R.id.CardInfoBlind);
            card_info_rl.setVisibility(View.VISIBLE);
            // Swallow clicks so they don't reach the views behind the overlay.
            card_info_rl.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                }
            });
            
            Button accent_btn = (Button) rootView.findViewById(R.id.card_accent_btn);
            // The accept listener is replaced on every call, so it always applies the card last
            // opened. It also closes the overlay, while the cancel button only closes it.
            accent_btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    change_card(sn);
                    card_info_rl.setVisibility(View.GONE);
                }
            });
        }
        
        /**
         * Hides all ten selection markers, then shows the one at zero-based sn, so sn must be 0–9.
         * It passes sn+1 to prop.select and mirrors the new selection's image and name into the
         * drawer.
         */
        public void change_card(int sn){
            
            ArrayList<ImageView> card_choice = new ArrayList<ImageView>();
            card_choice.add((ImageView)rootView.findViewById(R.id.card1_choice));
            card_choice.add((ImageView)rootView.findViewById(R.id.card2_choice));
            card_choice.add((ImageView)rootView.findViewById(R.id.card3_choice));
            card_choice.add((ImageView)rootView.findViewById(R.id.card4_choice));
            card_choice.add((ImageView)rootView.findViewById(R.id.card5_choice));
            card_choice.add((ImageView)rootView.findViewById(R.id.card6_choice));
            card_choice.add((ImageView)rootView.findViewById(R.id.card7_choice));
            card_choice.add((ImageView)rootView.findViewById(R.id.card8_choice));
            card_choice.add((ImageView)rootView.findViewById(R.id.card9_choice));
            card_choice.add((ImageView)rootView.findViewById(R.id.card10_choice));
            
            for(int i=0 ; i<card_choice.size() ; i++){
                card_choice.get(i).setVisibility(View.GONE);
            }
            card_choice.get(sn).setVisibility(View.VISIBLE);
            
            if(prop==null)       
                prop = new Prop(context);
            prop.select(sn+1);
            
            ImageView img = (ImageView) mNavigationDrawerFragment.mDrawerLinearLayout.findViewById(R.id.img);
            img.setImageResource(Prop.getSelectInfo().img);
            
            TextView card_name = (TextView) mNavigationDrawerFragment.mDrawerLinearLayout.findViewById(R.id.drawer_card_name);
            card_name.setText(Prop.getSelectInfo().name);
        }
        
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                case EditorInfo.IME_ACTION_GO:
                case EditorInfo.IME_ACTION_NONE:
                    setEditTextReadOnly((EditText) view, true);            
                    break;
            }
            return false;
        }
        
        /**
         * The current CONFIG.sound_effect is read before setSound writes the new value, so the
         * label shows the state after the toggle: on becomes "關" (off), off becomes "開" (on).
         */
        public void soundToggle(){

            boolean onoff = false;
            
            TextView sound_tv = (TextView)rootView.findViewById(R.id.sound_effect_tv);
            CONFIG config = new CONFIG(context);
            
            if(CONFIG.sound_effect){
                sound_tv.setText("關");
                onoff = false;
            }else{
                sound_tv.setText("開");
                onoff = true;
            }
            config.setSound(onoff);
            
        }
        /**
         * Label mirrors the stored sound flag: "開" when on, "關" when off.
         */
        public void initSoundToggle(){
            TextView sound_tv = (TextView)rootView.findViewById(R.id.sound_effect_tv);

            if(CONFIG.sound_effect)
                sound_tv.setText("開");
            else
                sound_tv.setText("關"); 
        }
        /**
         * Swaps the voice: 1 becomes 2, labeled "女" (female); any other stored value becomes 1,
         * labeled "男" (male). The new value is stored through setTTSSpeaker.
         */
        public void ttsSpeakerToggle(){
            
            TextView tts_speaker_tv = (TextView)rootView.findViewById(R.id.tts_speaker_tv);
            CONFIG config = new CONFIG(context);
            int speaker = CONFIG.ttsspeaker;
            
            if(speaker==1){
                tts_speaker_tv.setText("女");
                speaker = 2;
            }else{
                tts_speaker_tv.setText("男");
                speaker = 1;
            }
            config.setTTSSpeaker(speaker);
            
        }
        /**
         * Label mirrors the stored voice: 1 shows "男", any other value shows "女".
         */
        public void iniTTSSpeakerToggle(){
            
            TextView tts_speaker_tv = (TextView)rootView.findViewById(R.id.tts_speaker_tv);
            
            if(CONFIG.ttsspeaker==1)
                tts_speaker_tv.setText("男");
            else
                tts_speaker_tv.setText("女");
            
        }
        
        /**
         * Clears both report reasons to Integer tag 0 with the unchecked look, and empties the
         * report text.
         */
        public void initReport(){
            View setting_popup_topic_item_checkbox = rootView.findViewById(R.id.setting_popup_topic_item_checkbox);
            View setting_popup_answer_item_checkbox = rootView.findViewById(R.id.setting_popup_answer_item_checkbox);
            setting_popup_topic_item_checkbox.setTag(0);
            setting_popup_answer_item_checkbox.setTag(0);
            setting_popup_topic_item_checkbox.setBackgroundResource(R.drawable.setting_item_checkbox);
            setting_popup_answer_item_checkbox.setBackgroundResource(R.drawable.setting_item_checkbox);
            
            ((EditText)rootView.findViewById(R.id.setting_popup_report_content)).setText("");
        }
        /**
         * Toggles one box. A null tag counts as unchecked. The new state is stored as the String
         * "1" or "0", which readers compare after toString just like Integer tags.
         */
        public void select_report_popup_checkbox(View view){
            
            if(view.getTag()!=null && view.getTag().toString().equals("1")){
                view.setBackgroundResource(R.drawable.setting_item_checkbox);
                view.setTag("0");
            }else{
                view.setBackgroundResource(R.drawable.setting_item_checkbox_select);
                view.setTag("1");
            }
            
        }
        
        /**
         * Clears both stage boxes, then marks the tapped view with Integer 1, so exactly one stage
         * is selected.
         */
        public void select_stage_checkbox(View view){
            
            View stage_1_checkbox = rootView.findViewById(R.id.stage_1_checkbox);
            stage_1_checkbox.setTag(0);
            stage_1_checkbox.setBackgroundResource(R.drawable.setting_item_checkbox);
            View stage_2_checkbox = rootView.findViewById(R.id.stage_2_checkbox);
            stage_2_checkbox.setTag(0);
            stage_2_checkbox.setBackgroundResource(R.drawable.setting_item_checkbox);
            
            view.setTag(1);
            view.setBackgroundResource(R.drawable.setting_item_checkbox_select);
            
        }
        
        /**
         * Same single-choice rule as the stage group, over the three level boxes.
         */
        public void select_level_checkbox(View view){
            
            View level_1_checkbox = rootView.findViewById(R.id.level_1_checkbox);
            level_1_checkbox.setTag(0);
            level_1_checkbox.setBackgroundResource(R.drawable.setting_item_checkbox);
            View level_2_checkbox = rootView.findViewById(R.id.level_2_checkbox);
            level_2_checkbox.setTag(0);
            level_2_checkbox.setBackgroundResource(R.drawable.setting_item_checkbox);
            View level_3_checkbox = rootView.findViewById(R.id.level_3_checkbox);
            level_3_checkbox.setTag(0);
            level_3_checkbox.setBackgroundResource(R.drawable.setting_item_checkbox);
            
            view.setTag(1);
            view.setBackgroundResource(R.drawable.setting_item_checkbox_select);
            
        }
        
        /**
         * Returns null at the first missing item, in this order: stage, the question and its four
         * answers, level, source, then the confirmation box. A Bundle is returned only when all
         * are present. Later checks win, so stage 2 overrides stage 1, though the single-choice
         * boxes allow only one.
         */
        public Bundle build_topic_check(){
            Bundle data = null;
            
            View stage_1_checkbox = rootView.findViewById(R.id.stage_1_checkbox);
            View stage_2_checkbox = rootView.findViewById(R.id.stage_2_checkbox);
            EditText topic_content = (EditText) rootView.findViewById(R.id.topic_content);
            EditText correct_answer = (EditText) rootView.findViewById(R.id.correct_answer);
            EditText wrong_answer_1 = (EditText) rootView.findViewById(R.id.wrong_answer_1);
            EditText wrong_answer_2 = (EditText) rootView.findViewById(R.id.wrong_answer_2);
            EditText wrong_answer_3 = (EditText) rootView.findViewById(R.id.wrong_answer_3);
            View level_1_checkbox = rootView.findViewById(R.id.level_1_checkbox);
            View level_2_checkbox = rootView.findViewById(R.id.level_2_checkbox);
            View level_3_checkbox = rootView.findViewById(R.id.level_3_checkbox);
            EditText resource_content = (EditText) rootView.findViewById(R.id.resource_content);
            View check_info_checkbox = rootView.findViewById(R.id.check_info_checkbox);
            
            int stage = 0;
            if(stage_1_checkbox.getTag().toString().equals("1"))
                stage = 1;
            if(stage_2_checkbox.getTag().toString().equals("1"))
                stage = 2;
            
            if(stage == 0)
                return data;
            
            String topic = topic_content.getText().toString();   
            String correct = correct_answer.getText().toString();   
            String wrong_1 = wrong_answer_1.getText().toString();       
            String wrong_2 = wrong_answer_2.getText().toString(); 
            String wrong_3 = wrong_answer_3.getText().toString(); 
            
            // Text is checked with isEmpty only, so a field holding just spaces passes.
            if(topic.isEmpty() || correct.isEmpty() || wrong_1.isEmpty() || wrong_2.isEmpty() || wrong_3.isEmpty())
                return data;

            int level = 0;
            if(level_1_checkbox.getTag().toString().equals("1"))
                level = 1;
            if(level_2_checkbox.getTag().toString().equals("1"))
                level = 2;
            if(level_3_checkbox.getTag().toString().equals("1"))
                level = 3;
            
            if(level == 0)
                return data;
            
            String resource = resource_content.getText().toString();  
            
            if(resource.isEmpty())
                return data;
            
            if(check_info_checkbox.getTag().toString().equals("0"))
                return data;
            
            
            data = new Bundle();
            data.putInt("stage", stage);
            data.putString("topic", topic);
            data.putString("correct", correct);
            data.putString("wrong1", wrong_1);
            data.putString("wrong2", wrong_2);
            data.putString("wrong3", wrong_3);
            data.putInt("level", level);
            data.putString("resource", resource);
            
            return data;
        }

        /**
         * Sends a complete form as a POST to the createTopic API. Free text is URL-encoded with
         * Uri.encode, while stage, level and the stored remote user id are sent as they are. An
         * incomplete form gets the "尚未填寫完成" (not finished) toast instead.
         */
        public void build_topic_submit(){
            Bundle data = build_topic_check();
            
            if(data!=null){
                Remote remote = new Remote();
                // A fresh Remote with its own listener for each submit. Only the success state
                // shows the sent toast; other states are ignored.
                remote.setRemoteListener(new Remote.OnRemoteListener(){
                    @Override
                    public void onRemoteDownloadProcess(int remoteid, int state, String result, int method, String filepath, int process) {
                        // state 6: 送出完成
                        if(state==Remote.SUCCESS_STATE)
                            Toast.makeText(context, "題目已送出", Toast.LENGTH_SHORT).show();
                    }
                });
                
                String url = CONFIG.remoteAPIUrl + "createTopic";
                String params =
                        "stage="+     data.getInt("stage")    +
                        "&topic="+    Uri.encode(data.getString("topic")) +
                        "&correct="+  Uri.encode(data.getString("correct")) +
                        "&wrong1="+   Uri.encode(data.getString("wrong1")) +
                        "&wrong2="+   Uri.encode(data.getString("wrong2")) +
                        "&wrong3="+   Uri.encode(data.getString("wrong3")) +
                        "&level="+    data.getInt("level") +
                        "&resource="+ Uri.encode(data.getString("resource")) +
                        "&user_sn="+UserInfo.getRemoteID();
                
                remote.post(Build_Submit, url, params, false, false);
                
            }else{
                Toast.makeText(context, "尚未填寫完成。", Toast.LENGTH_SHORT).show();
            }
        }
      
        /**
         * A report needs at least one reason box checked or some text. Example: topic box checked
         * with no text still yields a Bundle. initReport must have set both tags first, since they
         * are read without a null check.
         */
        public Bundle report_check(){
            Bundle data = null;
            View setting_popup_topic_item_checkbox = rootView.findViewById(R.id.setting_popup_topic_item_checkbox);
            View setting_popup_answer_item_checkbox = rootView.findViewById(R.id.setting_popup_answer_item_checkbox);
            EditText setting_popup_report_content = (EditText)rootView.findViewById(R.id.setting_popup_report_content);
            
            String topic_err = setting_popup_topic_item_checkbox.getTag().toString();
            String answer_err = setting_popup_answer_item_checkbox.getTag().toString();
            String content = setting_popup_report_content.getText().toString();
            
            if(topic_err.equals("0") && answer_err.equals("0") &&  content.isEmpty()){
                return data;
            }
            
            data = new Bundle();
            data.putString("topic_err", topic_err);
            data.putString("answer_err", answer_err);
            data.putString("content", content);
            
            return data;
        }
        
        /**
         * Posts the report with the two reason flags as "0"/"1", the encoded text, an empty
         * question number and the remote user id, then toasts on success.
         */
        public void report_submit(){
            Bundle data = report_check();
            
            if(data!=null){
                Remote remote = new Remote();
                remote.setRemoteListener(new Remote.OnRemoteListener(){
                    @Override
                    public void onRemoteDownloadProcess(int remoteid, int state, String result, int method, String filepath, int process) {
                        // state 6: 送出完成
                        if(state==Remote.SUCCESS_STATE)
                            Toast.makeText(context, "您的問題已送出", Toast.LENGTH_SHORT).show();
                    }
                });
                String url = CONFIG.remoteAPIUrl + "report";
                String params =
                        "topic_err="+   data.getString("topic_err") +
                        "&answer_err="+  data.getString("answer_err") +
                        "&content="+   Uri.encode(data.getString("content")) +
                        "&question_sn="+   "" +
                        "&user_sn="+   UserInfo.getRemoteID();
                remote.post(Report_Submit, url, params, false, false);
            }else{
                Toast.makeText(context, "尚未填寫完成。", Toast.LENGTH_SHORT).show();
            }
        }
        
        /**
         * Fetches the news HTML with a GET carrying no parameters. The result comes back to this
         * fragment's onRemoteDownloadProcess.
         */
        public void showNews(){
            if(remote==null){
                remote = new Remote();
                remote.setRemoteListener(this);
            }
            
            String url = CONFIG.remotePAGEUrl + "showNews";
            remote.get(getNews, url, "", false, false);
        }
        
        @Override
        public void onRemoteDownloadProcess(int remoteid, int state, String result, int method, String filepath, int process) {
            // state 6: download finished
            switch (remoteid*state) {
                // The switch key is remoteid × state, so this case matches only a news request
                // that reached the success state.
                case getNews*Remote.SUCCESS_STATE:
                    // An empty reply means there is no news; the user gets a toast and the flag
                    // stays true, so the next home build asks again.
                    if(result.isEmpty()){
                        Toast.makeText(context, "目前無最新活動。", Toast.LENGTH_SHORT).show();
                    }else if(SelectPage==Home_page || SelectPage==Setting_page){
                        RelativeLayout newsBlind = (RelativeLayout)rootView.findViewById(R.id.newsBlind);
                        newsBlind.setOnClickListener(this);
                        newsBlind.setVisibility(View.VISIBLE);
                        
                        // Marks the news as shown so rebuilding the home page does not pop it up
                        // again.
                        NEWS_SHOW_CHECK = false;
                        
                        WebView newsWv = (WebView)rootView.findViewById(R.id.news_web);
                        // Clears the WebView cache and enables JavaScript, then loads the reply as
                        // UTF-8 HTML with a null base URL.
                        newsWv.clearCache(true); 
                        WebSettings websettings = newsWv.getSettings();
                        websettings.setJavaScriptEnabled(true);
                        websettings.setDefaultTextEncodingName("utf-8");
                        newsWv.setWebViewClient(new WebViewClient());
                        newsWv.setWebChromeClient(new WebChromeClient());
                        newsWv.loadDataWithBaseURL(null, result, "text/html","utf-8","");
                    }
                    break;

                default:
                    break;
            }
        }
               
    }
    
    /**
     * Restores standard navigation mode and the title captured in onCreate.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }
    
    /**
     * Posts the device id, the encoded device name and the encoded Google email to the login API.
     * On success the reply's experience, remote user id and login id are merged into UserInfo.
     */
    public void login(String android_id,String device,String email){
        String url = CONFIG.remoteAPIUrl + "login";
        String params = "android_id="+android_id+"&device="+Uri.encode(device)+"&gmail="+Uri.encode(email);
        
        Remote remote = new Remote();
        remote.setRemoteListener(new Remote.OnRemoteListener(){
            @Override
            public void onRemoteDownloadProcess(int remoteid, int state, String result, int method, String filepath, int process) {
                try {
                    // state 6: download finished
                    if(state==Remote.SUCCESS_STATE){
                        JSONObject login_ret = new JSONObject(result);
                        String login_status = login_ret.getString("status");
                        // Only status "0" or "1" is accepted; other statuses change nothing.
                        if(login_status.equals("0") || login_status.equals("1")){
                            
                            // When the reply's email is empty or differs from the stored one, the
                            // email is stored and the server's experience is added to local
                            // experience. Example: local 300 with server 500 becomes 800. For the
                            // same email, the server's value replaces it, giving 500.
                            if(login_ret.getString("email").isEmpty() || !UserInfo.getEmail().equals(login_ret.getString("email"))){
                                userinfo.setEmail(login_ret.getString("email"));
                                userinfo.setExp(UserInfo.getExp()+login_ret.getInt("exp"));
                            }else{
                                userinfo.setExp(login_ret.getInt("exp"));
                            }
                            
                            // If a key such as user_sn is missing, the JSONException lands in the
                            // catch below, but the email and experience set above are kept.
                            UserInfo.setRemoteID(login_ret.getString("user_sn"));
                            UserInfo.setLoginID(login_ret.getString("login_id"));
                            
                            // Redraws the home page so the new experience and rate appear without
                            // leaving the screen.
                            if(SelectPage==Home_page){
                                fragment.set_home();
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
        });
        
        // Uses a separate Remote, so this request's listener is independent of the fragment's news
        // requests.
        remote.post(Google_Login, url, params, false, false);
    }
    
}
