/*
 * Hosts the app's four-tab screen (search, results, compounds, groups) and routes menus, dialogs,
 * key presses, shake gestures, saved state and preference changes to whichever TabController sits
 * at the tab host's current index. Other components call its public methods to jump between tabs,
 * show entries or compounds, and edit groups. It also drives licensing: it reads the stored
 * license, toggles the native concise mode and arms an expiry timer. It shows once-only reminders,
 * whose timing lives in default shared preferences. Call order matters: onCreate builds the tabs
 * before anything indexes m_Tabs, onResume and onPause bracket the active flag, foreground time
 * count and accelerometer listener, and onDestroy drops the tab references.
 */
package ru.welverix;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;

import ru.welverix.GroupFile.Fave;
import ru.welverix.license.InApp;
import ru.welverix.license.InAppUtil;
import ru.welverix.license.LicenseAppConnection;
import ru.welverix.license.LicenseCheck;
import ru.welverix.license.LicenseCheck.LicenseState;
import ru.welverix.license.LicensePurchaseUI;
import ru.welverix.license.LicenseUI;
import ru.welverix.license.OrderCookies;
import ru.welverix.license.Proto;
import ru.welverix.license.TrialLicense;
import ru.welverix.util.BogusIDException;
import ru.welverix.util.Callback;
import ru.welverix.util.HTTPMail;
import ru.welverix.util.IOpenFile;
import ru.welverix.util.OnCrash;
import ru.welverix.util.SearchResults;
import ru.welverix.util.ShakeDetector;
import ru.welverix.util.Util;
import ru.welverix.util.Util16;

// Main activity - tabs and dialogs
public class Main extends TabActivity implements TabHost.OnTabChangeListener
{
    // Returns application
    public App App()
    {
        // Returns the Application cast to App; if the cast fails, the static App.s_TheApp is
        // returned instead.
        try
        {
            return (App)getApplication();
        }
        catch(ClassCastException ex)
        {
            return App.s_TheApp; // Fall back to the app singleton
        }
    }

    /**
     * Dialog ids for showDialog; onCreateDialog builds IDD_PICKUPLICENSE itself and passes every
     * other id to the current tab's controller.
     */
    public static final int IDD_TRIAL = 1;
    public static final int IDD_SEARCHEX = 3;
    public static final int IDD_PICKUPLICENSE = 5;
    public static final int IDD_STROKES = 6;

    /**
     * Menu handed to onCreateOptionsMenu, kept so RefreshMenu can re-run onPrepareOptionsMenu
     * outside the framework's own menu calls.
     */
    private Menu m_Menu;  // Current menu
    /**
     * -1 means no tab's items are in the menu, which forces the next onPrepareOptionsMenu to clear
     * and rebuild it.
     */
    private int m_MenuTabNo = -1; // Tab index for which menu contents is constructed.
    private TabHost     m_th = null; // Our top-level tabhost

    /**
     * True between onResume and onPause; it gates the expiry popup and decides whether group edits
     * are saved right away.
     */
    private boolean m_Active = false;

    private SensorManager m_Sens = null;
    /**
     * m_ShakeDetect tracks whether m_OnShake is registered with the sensor manager; m_ShakeEnable
     * mirrors the EraseOnShake preference.
     */
    private boolean m_ShakeDetect = false;
    private boolean m_ShakeEnable = true;

    private StatsClient m_StatsClient = null;

    /**
     * Callbacks waiting on a permission request, keyed by request code; each is removed when its
     * result arrives.
     */
    private SparseArray<Runnable> m_OnPerm = new SparseArray<>();
    /**
     * Extra orientation listeners besides the tab controllers, added through AddOriListener
     * without duplicates.
     */
    private ArrayList<TabWithOrientation> m_OriList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            // Crash logs from a previous run are mailed on a background thread before the rest of
            // startup runs.
            SendCrashes();

            Util.InitWithContext(this);
            // A nonzero failure reason shows a fatal note and returns before the tabs exist, so
            // m_Tabs stays null and the handlers that check it fall back to default behaviour.
            int fail = App().FailReason();
            if (fail != 0)
            {
                MainUtil.PopFatalStartupErrorNote(this, fail);
                return;
            }

            SharedPreferences prefs = GetPrefs();
            App().SetMain(this);
            PackageInfo pi = App().GetPackage();

            m_Sens = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

            // Now set layout and create tabs
            ShowHideStatusBar(!prefs.getBoolean("HideStatusBar", false));

            // The layout must be set before SetupTabs and ReducePadding look up the tab widget;
            // the status bar setting is applied first, straight from the preference.
            setContentView(R.layout.main);
            // SetPrefs applies logging, crash watching, the shake preference and Proto settings
            // before the tabs are built.
            SetPrefs(prefs);
            App().SetPrefs(prefs);
            SetLogger(prefs.getBoolean("VerboseLog", false));
            SODBase.Init(this);

            // Builds all four tab controllers and restores their state; everything after this may
            // index m_Tabs.
            SetupTabs(prefs, savedInstanceState);

            // Set proper orientation
            boolean landscape = Util.IsLandscape(this);
            // Lays the tab buttons along the side in landscape or along the top otherwise, then
            // tells each orientation-aware tab.
            SetupOrientation(landscape);

            // Make more compact spacing between tab buttons
            if(Util.SDKLevel() >= 14 && Util.ConfiguredScreenSize(this) <= Configuration.SCREENLAYOUT_SIZE_NORMAL)
            {
                // Only tab buttons 3 and 1 get narrower padding, 2 density-scaled pixels on each
                // side, and only on API 14+ screens of normal size or smaller.
                ReducePadding(3, 2);
                ReducePadding(1, 2);
            }

            // Upgrade checks if necessary
            int stored_version = prefs.getInt("Version", -1);
            // Runs once per new versionCode. Each fix applies when the stored version is below its
            // threshold. A fresh install reads -1, so all three run. A stored 24500, for instance,
            // triggers only InApp.RecallInApp. The new code is then written, so the block is
            // skipped on later starts.
            if(stored_version != pi.versionCode)
            {
                SharedPreferences.Editor pe = prefs.edit();
                if(stored_version < 18006)
                    OrderCookies.ResetReg(prefs, pe);
                if(stored_version < 24001)
                    SODBase.StartupFix(this);
                if(stored_version < 26005)
                    InApp.RecallInApp(App());
                pe.putInt("Version", pi.versionCode);
                pe.apply();
            }

            // Apply license state
            LicenseState state = App().ReadLicense();

            // With no license stored, the app runs in concise mode and asks for a trial. An
            // expired license also gives concise mode. A valid one lifts it and schedules the
            // switch back at expiry.
            if(state == null)
            {
                SetConcise(true);
                TrialLicense.Request(this, true);
            }
            else if(state.Expired)
                SetConcise(true);
            else
            {
                SetConcise(false);
                SetLicenseExpiration(state);
            }

            // Post new-version note if necessary
            UpdateCheck.Check(this, prefs);

            // SODMode 1 starts the offline SOD thread; OfflineSODs and the menu check read the
            // same mode, with 2 shown as checked.
            if(prefs.getInt("SODMode", 0) == 1)
                OfflineSODThread.Start(this);

            // GoogleLicenseCheck runs only while the GooPlay key is absent; onResume reads the
            // same key as a boolean for the review prompt.
            if(!prefs.contains("GooPlay"))
                GoogleLicenseCheck.Check(this);

            // Extras of the launching intent are handled here; later intents arrive through
            // onNewIntent.
            ProcessIntent(getIntent()); // Handle intents coming from other apps (Tango)

            // Tweak actionbar layout
            if(Util.GetEffectiveSize(this, prefs) < Configuration.SCREENLAYOUT_SIZE_LARGE)
                getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_TITLE);

            // Created last; Feature ignores calls while this is still null, as after an exception
            // earlier in onCreate.
            m_StatsClient = new StatsClient(this);
        }
        catch(Exception e)
        {
            // A startup exception is written to a welverix_crash file in external storage when
            // that directory exists; the activity keeps whatever was set up before the failure.
            File storage = Environment.getExternalStorageDirectory();
            if(storage != null)
                OnCrash.LogException(e, new File(storage, "welverix_crash"));
        }
    }

    private void ReducePadding(int tabno, int pixels)
    {
        // Takes the tabno-th button of the tab widget and narrows its left and right padding by
        // pixels scaled by screen density; at density 1.5 and pixels 2 that is 3 px off each side,
        // with top and bottom unchanged.
        View view = ((TabWidget)findViewById(android.R.id.tabs)).getChildAt(tabno);
        int pix = (int)(pixels * Util.Density());
        view.setPadding(view.getPaddingLeft() - pix, view.getPaddingTop(), view.getPaddingRight() - pix, view.getPaddingBottom());
    }

    private void ShowHideStatusBar(boolean show)
    {
        // Below API 16 the fullscreen window flag hides the status bar, and the mask limits
        // setFlags to that flag alone; newer levels set the decor view's system UI visibility
        // through Util16.
        if(Util.SDKLevel() < 16)
            getWindow().setFlags(show ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            Util16.ViewSetSystemUiVisibility(getWindow().getDecorView(), show);
    }

    private void ProcessIntent(final Intent intent)
    {
        // Only intents carrying extras are processed, and the work is queued on the UI thread
        // because it switches tabs. A short array under Entries is widened and shown as results,
        // optionally with a Command; otherwise a reading or meaning for compound search is used if
        // either is present.
        if(intent.getExtras() != null && intent.getExtras().size() > 0) // Handle intents, supplied by other apps
            runOnUiThread(new Runnable() { public void run()
            {
                // This intent is used to supply word list from other apps
                short[] entries = intent.getShortArrayExtra("Entries");
                if(entries != null)
                    ShowResults(entries, intent.getStringExtra("Command"), "IntentEntries");
                else
                {
                    // This is used to search for compound from other apps
                    String reading = intent.getStringExtra("ReadingForTangoSearch");
                    byte[] meaning = intent.getByteArrayExtra("MeaningForTangoSearch");
                    if(reading != null || meaning != null)
                        SearchForCompounds(reading, meaning);
                }
            }});
    }

    // Send crash log left on disk by a previous session.
    private void SendCrashes()
    {
        // The crash file sits in the private Data directory; when none exists no thread is
        // started.
        final File Crash = new File(getDir("Data", MODE_PRIVATE), "crash");
        if(!Crash.exists())
            return;
        new Thread() { public void run() { SendCrashes(Crash); } }.start();
    }

    private static void SendCrashes(final File Crash)
    {
        // An empty or unreadable file is neither mailed nor deleted; deletion happens only in the
        // callback given to HTTPMail.Mail.
        String text = Util.ReadFile(Crash);
        if(text != null && text.length() > 0)
            HTTPMail.Mail("[android][crash]", text, new Runnable()
            {
                @Override
                public void run()
                {
                    Crash.delete(); // Delete from disk after sending e-mail
                }
            });
    }

    // Setup tab host for main UI and restore tab states.
    private void SetupTabs(SharedPreferences prefs, final Bundle savedInstanceState)
    {
        // Tabs are added in a fixed order: 0 search, 1 results, 2 compounds, 3 groups. m_Tabs uses
        // the same indices, and the rest of the class relies on them, as in ActivateTab(1) for
        // results and ActivateTab(2) for compounds.
        m_th = getTabHost();
        m_Tabs = new TabInfo[4];
        Resources res = getResources();

        m_th.setOnTabChangedListener(this);

        m_Tabs[0] = new TabInfo(m_Search = new Search(this, prefs));
        m_th.addTab(m_th.newTabSpec("search").setContent(m_Search).setIndicator(getString(R.string.IDS_SEARCHTAB),
            res.getDrawable(android.R.drawable.ic_menu_search)));

        m_Tabs[1] = new TabInfo(m_Results = new Results(this));
        m_th.addTab(m_th.newTabSpec("results").setContent(m_Results).setIndicator(res.getString(R.string.IDS_RESULTSTAB),
            res.getDrawable(R.drawable.ic_tab_results)));

        m_Tabs[2] = new TabInfo(m_Compounds = new Compounds(this));
        m_th.addTab(m_th.newTabSpec("compounds").setContent(m_Compounds).setIndicator(res.getString(R.string.IDS_COMPOUNDSTAB),
            res.getDrawable(R.drawable.ic_tab_compounds)));

        m_Tabs[3] = new TabInfo(m_Groups = new Groups(this));
        m_th.addTab(m_th.newTabSpec("groups").setContent(m_Groups).setIndicator(res.getString(R.string.IDS_GROUPSTAB),
            res.getDrawable(android.R.drawable.ic_menu_agenda)));

        // Make result tab initially invisible.
        int tab = 0;
        if(savedInstanceState != null)
        {
            App.SetGlobalCrashState("RestoreState\n");
            Log.w("Welverix", "Restore with state");
            // Saved tab states are matched to tabs by position, so the array written by
            // onSaveInstanceState must keep the order and length of m_Tabs.
            Parcelable[] state = savedInstanceState.getParcelableArray("TabState");
            if(state != null)
            {
                for(int i = 0; i < m_Tabs.length; ++i)
                    m_Tabs[i].RestoreState((Bundle)state[i]);
            }

            tab = savedInstanceState.getInt("ActiveTab", 0);
        }

        // The results button stays hidden on a fresh start and is shown again only if it was
        // visible when state was saved; ActivateTab(1) reveals it later.
        ShowHideResults(savedInstanceState != null ? savedInstanceState.getBoolean("Results") : false);

        m_th.setCurrentTab(tab);
        // For a restored non-search tab, onTabChanged is called directly, so that tab is
        // activated, shake detection matches it and the menu is refreshed.
        if(tab != 0)
            onTabChanged(null);
    }

    private void ShowHideResults(boolean value)
    {
        TabWidget tabw = m_th.getTabWidget();
        // Acts only when the widget has exactly four buttons, as it does once SetupTabs has added
        // them all.
        if(tabw.getChildCount() == 4)
            tabw.getChildAt(1).setVisibility(value ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Only stores the menu; its items are filled in onPrepareOptionsMenu, which knows the
        // current tab.
        m_Menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Menu items belong to the current tab and are rebuilt only when that tab differs from the
        // one last built for. Moving from tab 0 to tab 2 clears the menu and calls BuildMenu on
        // the compounds controller, while staying on tab 2 only refreshes. Returning false means
        // no menu is shown.
        if(m_Tabs != null && menu != null)
        {
            int tabnum = m_th.getCurrentTab();
            TabController tc = m_Tabs[tabnum].m_tc;

            // Make sure menu contents corresponds to active tab
            if(m_MenuTabNo != tabnum)
            {
                m_MenuTabNo = tabnum;
                menu.clear();
                tc.BuildMenu(menu);
            }

            if(tabnum == 0)
            {
                // On the search tab the OfflineSODs item is checkable and checked only when
                // SODMode is 2.
                MenuItem item = menu.findItem(R.id.OfflineSODs);
                if(item != null)
                {
                    boolean check = GetPrefs().getInt("SODMode", 0) == 2;
                    item.setCheckable(check);
                    item.setChecked(check);
                }
            }

            if(tc.NeedMenu())
            {
                tc.RefreshMenu(menu);
                return true;
            }

            return false;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Application-wide items are handled here; any other item goes to the current tab's
        // OnMenu, whose result is returned.
        int id = menuItem.getItemId();
        if(id == R.id.About)
        {
            AboutDlg ad = new AboutDlg(this);
            ad.show();
        }
        else if(id == R.id.Settings)
        {
            m_Search.SavePrefs();
            Intent intent = new Intent(this, Prefs.class);
            intent.putExtra("ForceClassicMenu", m_Search.ForceClassicMenu());
            startActivity(intent);
        }
        else if(id == R.id.License)
        {
            LicenseState lic = App().LicState();
            // A holder of a permanent license must confirm before picking up another license;
            // buying asks the same way.
            if(lic != null && lic.Permanent())
                AlertYesNo(R.string.IDS_PICKUPWITHPERMANENT, new Runnable() { @Override public void run() { showDialog(IDD_PICKUPLICENSE);  } });
            else
                showDialog(IDD_PICKUPLICENSE);
        }
        else if(id == R.id.LicenseReport)
        {
            NavigateToSupport();
        }
        else if(id == R.id.BuyLicense)
        {
            LicenseState lic = App().LicState();
            if(lic != null && lic.Permanent())
                AlertYesNo(R.string.IDS_BUYWITHPERMANENT, new Runnable() { @Override public void run() { BuyLicense(); } } );
            else
                BuyLicense();
        }
        else if(id == R.id.OfflineSODs)
            OfflineSODs();
        else  // Give options to current tab, maybe it handles them
            return m_Tabs[m_th.getCurrentTab()].m_tc.OnMenu(menuItem);

        return true;
    }

    public void OfflineSODs()
    {
        // Mode 1 opens the download dialog; any other mode first shows a warning that depends on
        // the mode.
        int mode = GetPrefs().getInt("SODMode", 0);
        if(mode != 1)
            MainUtil.PopOfflineSODWarn(this, mode);
        else
            new SODDownloadDlg(this).show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Context menu belongs to the active tab
        return m_Tabs[m_th.getCurrentTab()].m_tc.OnMenu(menuItem);
    }

    // Private structure used to abstract tabs.
    class TabInfo
    {
        /**
         * Controller that receives menu, dialog, key, shake and state calls for this tab.
         */
        TabController m_tc;

        TabInfo(TabController tc)
        {
            m_tc = tc;
        }

        void RestoreState(Bundle state)
        {
            m_tc.RestoreState(state);
        }
    }

    /**
     * Indexed by tab number; null before SetupTabs and after onDestroy.
     */
    private TabInfo[] m_Tabs = null;

    private Search      m_Search = null;
    private Results     m_Results = null;
    private Compounds   m_Compounds = null;
    private Groups      m_Groups = null;

    @Override
    public Dialog onCreateDialog(int id)
    {
        // The license pickup dialog is built here and can be cancelled; other ids are created by
        // whichever tab is current when showDialog is called.
        if(id == IDD_PICKUPLICENSE)
        {
            LicenseUI dlg = new LicenseUI(this, id);
            dlg.setCancelable(true);
            return dlg;
        }

        return m_Tabs[m_th.getCurrentTab()].m_tc.OnCreateDialog(id);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog)
    {
        // Preparation also goes to the current tab, without checking which tab created the dialog.
        m_Tabs[m_th.getCurrentTab()].m_tc.OnPrepareDialog(id, dialog);
    }

    // Version name of the app.
    public String GetVersion()
    {
        PackageInfo pi = App().GetPackage();
        return pi.versionName;
    }

    public void OnPrefsUpdate(SharedPreferences prefs)
    {
        // Applies logging and the shake preference, then lets each tab react. Turning shake off
        // stops an active listener at once; turning it on takes effect at the next tab change or
        // resume.
        SetPrefs(prefs);
        for(TabInfo t: m_Tabs)
            t.m_tc.OnPrefsUpdate(prefs);
        if(m_ShakeDetect && !m_ShakeEnable)
            ShakeDetectOff();
    }

    // Call to activate a specified tab
    public void ActivateTab(int tab)
    {
        if(m_th != null)
        {
            // The results button is hidden until first needed, so it is made visible before
            // switching to tab 1.
            if(tab == 1)
                ShowHideResults(true); // Lazy tab show
            m_th.setCurrentTab(tab);
            RefreshMenu();
        }
    }

    @Override
    public void onDestroy()
    {
        // Tab and background shutdown come before super.onDestroy; the tab references are cleared
        // only after it.
        if(m_Groups != null)
            m_Groups.OnDestroy();
        OfflineSODThread.Stop();
        Speech.Stop();
        CrashWatcherClient.Stop(this);
        if(App().FailReason() != 2)
            SetLogger(false);
        if(m_Search != null)
            m_Search.OnDestroy();

        super.onDestroy();

        // We need to break cross reference ASAP
        m_Tabs = null;
        m_Search = null;
        m_Results = null;
        m_Compounds = null;
        m_Groups = null;

        // A close failure is ignored; the field is cleared either way.
        if(m_StatsClient != null)
        {
            try { m_StatsClient.close(); } catch(IOException e) { }
            m_StatsClient = null;
        }

        // Clears the App's link to this activity, undoing SetMain(this) from onCreate.
        App().SetMain(null);
    }

    private TabController GetCurrentTabController()
    {
        return m_Tabs[m_th.getCurrentTab()].m_tc;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        // m_Tabs is null after a failed startup; keys then get the default handling.
        if(msg.getAction() == KeyEvent.ACTION_DOWN && m_Tabs != null)
        {
            // Back first lets the current tab dismiss something; if it does not, any tab other
            // than search returns to search. Back on the search tab with nothing to dismiss falls
            // through to the default handling.
            TabController tab = GetCurrentTabController();
            if(msg.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                if(tab.OnTryDismiss())
                    return true;

                if(m_th.getCurrentTab() > 0)
                {
                    ActivateTab(0);
                    return true;
                }
            }

            // Give UI controls (like keyboard) first dibs on keystrokes.
            if(tab instanceof TabWithKeys)
            {
                if(((TabWithKeys)tab).OnKeyDown(keyCode, msg))
                    return true;
            }
        }

        return super.onKeyDown(keyCode, msg);
    }

    // Collapse - switch to search mode and apply collapse set.
    public void Collapse(CollapseSet cs)
    {
        m_Search.Collapse(cs);
        ActivateTab(0);
    }

    // Forward kanji click to compounds
    public void AddKanjiToCompounds(int c)
    {
        // The compounds tab is shown first and then gets the kanji; the note about kanji clicks
        // appears only the first time, through ShowNote.
        ActivateTab(2);
        m_Compounds.AddKanji(c);
        ShowNote(R.string.IDS_NOTE_CLICKONKANJI);
    }

    public void EntryDisplay(int nomer) throws BogusIDException
    {
        // Number 0 is treated as no entry and ignored.
        if(nomer != 0)
        {
            ActivateTab(1);
            m_Results.EntryDisplay(nomer);
        }
    }

    public void ShowResults(int[] aEntries, String command, String source)
    {
        // Results are set before the tab switch. If tab 1 is already current no tab change fires,
        // so OnActivate is called directly. A command, when given, is processed after activation.
        m_Results.SetResults(aEntries, source);
        if(m_th == null || m_th.getCurrentTab() != 1)
            ActivateTab(1);
        else // Tab is already active, so activate the results explicitly
            m_Results.OnActivate();

        if(command != null)
            m_Results.ProcessEntryCommand(command);
    }

    public static final int TTSCHECK = 1;

    public void ShowResults(short[] aEntries, String command, String source)
    {
        // Widens the short entry numbers to int and shows them the same way.
        ShowResults(Util.WidenArray(aEntries), command, source);
    }

    // Forward results to result tab, activate it. Good for search by text.
    public boolean SearchForKanji(String readings, byte[] meanings)
    {
        // Returns false without changing tabs when nothing is found. The source label shows the
        // readings and the meaning bytes decoded with Util.s_CP1251.
        int[] aKanji = Search.SearchForKanji(readings, meanings);
        if(aKanji == null || aKanji.length <= 0)
            return false;
        ShowResults(aKanji, null, String.format("R|%s| M |%s|", readings, meanings == null ? null : new String(meanings, Util.s_CP1251)));
        return true;
    }

    /**
     * Request codes for startActivityForResult; onActivityResult branches on them.
     */
    public static final int REQCODE_OPENDOCFORIMPORT = 1000;

    public static final int REQCODE_CREATEDOCFOREXPORT = 1001;
    public static final int REQCODE_CREATEDOCFOREXPORT_WINDOWS = 1002;
    public static final int REQCODE_CREATEDOCFOREXPORT_TEXT = 1003;

    public static final int REQCODE_GRABDLGROUPS = 1004;
    public static final int REQCODE_IMPORTFROMCARD = 1005;
    public static final int REQCODE_PICKUPLIC = 1006;

    public int GetLanguage()
    {
        return App.GetLanguage();
    }

    public void BuyLicense()
    {
        // When App().Welverix() is true, billing support is checked first and the web purchase
        // page is opened with the result; otherwise the purchase UI dialog is shown.
        if(App().Welverix())
        {
            LogFile.LogInfo("Buy click");
            InApp.CheckBillingSupport(App(), new Callback<Boolean>() { public void Call(Boolean b) { BuyLicense(b); }});
        }
        else
            new LicensePurchaseUI(this).show();
    }

    public void BuyLicense(boolean allow_in_app)
    {
        try
        {
            // The query always carries Ver and Cookie, plus InApp=1 when billing is supported, so
            // the list is never empty and the '?' is always added. The host depends on whether
            // GetLanguage returns 0. With no activity to open the page, the exception is swallowed
            // and nothing happens.
            ArrayList<String> parm = new ArrayList<String>();
            parm.add("Ver=" + Integer.toString(App().VersionCode()));
            parm.add("Cookie=" + OrderCookies.GenerateCookie(App()));
            if(allow_in_app)
                parm.add("InApp=1");
            String addr = GetLanguage() != 0 ? "https://shop.example/android/license.php" : "https://dict.example/android/license.php";
            if(parm.size() > 0)
                addr += "?" + TextUtils.join("&", parm);
            LogFile.LogInfo("Navigate to license.php");
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(addr)));
        }
        catch(ActivityNotFoundException ex)
        {
            // Ignore exception
        }
    }

    /**
     * Created with the activity on its thread; carries the expiry timer and the work posted
     * through Post and PostDelayed.
     */
    private Handler m_Handler = new Handler();

    ///////////////////////////////////////////////////////////////////////////////////////
    // License support

    private void SetLicenseExpiration(LicenseState state)
    {
        // Only an unexpired license with SecLeft >= 0 gets a timer, which fires one millisecond
        // after expiry; SecLeft 60 gives a 60001 ms delay. When it fires, the license state is
        // checked again and nothing happens if it is now permanent. Otherwise the user is told (if
        // active), concise mode returns, the dictionary views redraw and Bought is cleared.
        if(!state.Expired && state.SecLeft >= 0) // Set timer on expiry...
        {
            m_Handler.postDelayed(new Runnable() { public void run() {
                if(!App().LicState().Permanent()) // Recheck license before treating it as expired
                {
                    DisplayExpired();
                    SetConcise(true);
                    DictRerender();
                    GetPrefsEdit().putBoolean("Bought", false).apply();
                }
            }}, state.SecLeft * 1000 + 1);
        }
    }

    private void DictRerender()
    {
        // Redraws the open entry and compounds so they match the new concise mode; either may be
        // absent during teardown.
        if(m_Results != null)
            m_Results.EntryRerender();
        if(m_Compounds != null)
            m_Compounds.RerenderCompounds();
    }

    public void OnLicense(int emergency, int dlMvmnt, boolean silent, boolean bAltPurchase)
    {
        // Only emergency codes 0, 1, 2, 10 and 20 read the stored license, and a parsed license
        // sets bMsg. Codes 20 and 2, or an expired license, force concise mode; 1 and 0 lift it.
        // Code 10 changes no mode but still gets the redraw check, timer and update check. With no
        // parsed license or another code, the fallback branch below runs.
        LicenseState oldState = App().LicState();
        boolean bMsg = false;

        if(emergency == 1 || emergency == 0 || emergency == 10 || emergency == 2 || emergency == 20)
        {
            LicenseState parsed = App().ReadLicense();
            if(parsed != null)
            {
                bMsg = true;
                if(emergency == 20)
                {
                    SetConcise(true);
                    Toast.makeText(this, R.string.IDS_NOTRIAL, Toast.LENGTH_SHORT).show();
                }
                else if(emergency == 2 || parsed.Expired)
                {
                    SetConcise(true);
                    DisplayExpired();
                }
                else if(emergency == 1)
                {
                    SetConcise(false);
                    Toast.makeText(this, R.string.IDS_PERMREGOK, Toast.LENGTH_LONG).show();
                    OrderCookies.Clear(App());
                }
                else if(emergency == 0)
                {
                    SetConcise(false);
                    if(!silent)
                        Toast.makeText(this, R.string.IDS_TEMPREGOK, Toast.LENGTH_LONG).show();
                }

                // Redraws only when validity changed: from no license to a valid one, or when the
                // expired flag flipped between the old and new state.
                if(oldState == null && !parsed.Expired || oldState != null && oldState.Expired != parsed.Expired)
                    DictRerender();

                SetLicenseExpiration(parsed);
                // Check for update to be able to post new-version note after use has bought the app.
                UpdateCheck.Check(this, Prefs());

                // bAltPurchase marks the license as bought, which makes ShouldCheckLicenseApp
                // return false from then on.
                if(bAltPurchase)
                    GetPrefsEdit().putBoolean("Bought", true).apply();
            }
        }

        if(!bMsg)
        {
            // Code 6 offers buying a license or the support page; any other unhandled case reopens
            // the pickup dialog only when dlMvmnt asks for IDD_PICKUPLICENSE.
            if(emergency == 6)
            {
                final AlertDialog ad = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setMessage(R.string.IDS_DEVLIMIT)
                    .setPositiveButton(R.string.IDSM_BUYLICENSE, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            BuyLicense();
                        }
                    })
                    .setNegativeButton(R.string.IDSC_SUPPORTBUTTON, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            startActivity(SupportPageIntent());
                        }
                    })
                    .create();
                // Focus is moved to the buy button once the dialog is shown, since its buttons
                // exist only then.
                ad.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setFocusable(true);
                        b.setFocusableInTouchMode(true);
                        b.requestFocus();
                    }
                });
                ad.show();
            }
            else if(dlMvmnt == IDD_PICKUPLICENSE)
                showDialog(dlMvmnt);
        }
    }

    /**
     * Same store as GetPrefs; OnLicense passes it to the update check.
     */
    private SharedPreferences Prefs() { return PreferenceManager.getDefaultSharedPreferences(this); }

    public void OnUpgradedLicense(LicenseState state)
    {
        // Called when a license becomes valid: leaves concise mode, redraws, arms the expiry timer
        // and closes the license dialog through LicenseUI.GoAway.
        SetConcise(false);
        DictRerender();
        SetLicenseExpiration(state);
        LicenseUI.GoAway();
    }

    public void OnExpiredLicense()
    {
        // Reverse of OnUpgradedLicense; clearing Bought lets the license app checks in onResume
        // run again.
        SetConcise(true);
        DictRerender();
        GetPrefsEdit().putBoolean("Bought", false).apply();
    }

    private void DisplayExpired()
    {
        // The expiry note appears only while the activity is in the foreground.
        if(m_Active)
            MainUtil.PopExpired(this);
    }

    public void ShowNote(final int stringID)
    {
        SharedPreferences prefs = GetPrefs();
        // Each note has its own preference flag, Note_ followed by its string id, so it is shown
        // once unless preferences are cleared.
        String name = String.format("Note_%d", stringID);
        if(!prefs.getBoolean(name, false))
        {
            new AlertDialog.Builder(this)
                .setMessage(stringID)
                .create()
                .show();

            SharedPreferences.Editor pe = prefs.edit();
            pe.putBoolean(name, true);
            pe.apply();
        }
    }

    public void DismissDialog(int iDialog)
    {
        dismissDialog(iDialog);
    }

    public void LogAlert(Exception e, String err, Context ctx)
    {
        // Reports the exception through App and shows a generic internal error box on ctx, which
        // may belong to another activity.
        App().SendExceptionReport(e);
        new AlertDialog.Builder(ctx)
            .setMessage(R.string.IDS_INTERNALERROR)
            .setCancelable(true)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setNeutralButton("OK", null)
            .create().show();
    }

    public void AddToGroup(short nomer, Fave.Origin origin)
    {
        m_Groups.Add(nomer, origin);
        // While paused (another app's request) no onPause follows to save the change.
        if(!m_Active)
            m_Groups.SaveChanges();
    }

    /**
     * Same save rule as AddToGroup, for a compound identified by its hash.
     */
    public void AddTangoToGroup(long hash, Fave.Origin origin)
    {
        m_Groups.AddTango(hash, origin);
        if(!m_Active)
            m_Groups.SaveChanges();
    }

    public String[] GetGroupNames(boolean tango)
    {
        return m_Groups.GetGroupNames(tango);
    }

    public Fave[] GetGroupKanjiArray(int type, GroupFile.Filter filter, GroupFile.ContentFilter contentFilter)
    {
        // Returns an empty array and sends a report, rather than failing, when the groups tab is
        // not set up.
        if(m_Groups == null)
        {
            App().SendExceptionReport(new Exception("Null m_Groups caught in GetGroupKanjiArray"));
            return new Fave[0];
        }
        return m_Groups.GetKanjiArray(type, filter, contentFilter);
    }

    private void SetupOrientation(boolean landscape)
    {
        // Set tab buttons orientation
        int base = !landscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;

        // In landscape the tab widget is wrap-content wide and full height, with its buttons
        // stacked vertically; in portrait it is full width and wrap-content high. The outer layout
        // runs the other way, so the content sits beside or below the buttons.
        TabWidget tabw = (TabWidget)findViewById(android.R.id.tabs);
        tabw.setLayoutParams(new LinearLayout.LayoutParams(landscape ? LinearLayout.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT, landscape ? ViewGroup.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT));
        tabw.setOrientation(landscape ? TabWidget.VERTICAL : TabWidget.HORIZONTAL);

        LinearLayout tabh = (LinearLayout)findViewById(R.id.TabHost);
        tabh.setOrientation(base);

        // Each portrait button gets width 0 with weight 1 and a height of 64 dp; each landscape
        // button gets height 0 with weight 1 and a width of 110 dp. At density 2 those are 128 and
        // 220 pixels. Negative margins, -1 px sideways in portrait and -3 px vertically in
        // landscape, pull neighbouring buttons together.
        int nSize = (int)((!landscape ? 64 : 110) * Util.Density()); // Equalize buttons size
        int cTabs = tabw.getChildCount();

        // Adjust tab button layout
        int nMargin = landscape ? -3 : 0;
        int nMarginX = landscape ? 0 : -1;
        for(int i = 0; i < cTabs; ++i)
        {
            View tab = tabw.getChildAt(i);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(landscape ? nSize : 0, landscape ? 0 : nSize, 1);
            llp.setMargins(nMarginX, nMargin, nMarginX, nMargin);
            tab.setLayoutParams(llp);
        }

        // Let tabs know about the change.
        for(int i = 0; i < m_Tabs.length; ++i)
            if(m_Tabs[i].m_tc instanceof TabWithOrientation)
                ((TabWithOrientation)m_Tabs[i].m_tc).SetupOrientation(landscape);

        // Registered listeners are told after the tab controllers.
        for(int i = 0; i < m_OriList.size();  ++i)
            m_OriList.get(i).SetupOrientation(landscape);
    }

    /**
     * Implemented by tabs and other views whose layout depends on orientation; controllers are
     * found through m_Tabs, anything else must register with AddOriListener.
     */
    public interface TabWithOrientation
    {
        public void SetupOrientation(boolean landscape);
    }

    @Override
    public void onConfigurationChanged(Configuration newc)
    {
        super.onConfigurationChanged(newc);
        // When an orientation change reaches this method, the tab layout is redone for the new
        // orientation without recreating the tabs.
        SetupOrientation(newc.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public void AddGroup(String file, String group, Fave.Origin origin)
    {
        m_Groups.AddGroup(file, group, origin);
    }

    public void AddOriListener(TabWithOrientation tab)
    {
        // Duplicates are ignored, so each listener is called once per change.
        if(!m_OriList.contains(tab))
            m_OriList.add(tab);
    }

    public void RemoveOriListener(TabWithOrientation tab)
    {
        int i = m_OriList.indexOf(tab);
        if(i != -1)
            m_OriList.remove(i);
    }

    private static void LogInfo(String msg)
    {
        LogFile.LogInfo(msg);
    }

    // Default shared preferences of the app.
    private SharedPreferences GetPrefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private SharedPreferences.Editor GetPrefsEdit()
    {
        return GetPrefs().edit();
    }

    private void SetPrefs(SharedPreferences sp)
    {
        // The verbose setting drives native logging, the log file and crash watching together.
        boolean log = sp.getBoolean("VerboseLog", false);
        SetLogger(log);
        LogFile.SetVerbose(log);
        CrashWatcherClient.Watch(this, log);
        m_ShakeEnable = sp.getBoolean("EraseOnShake", true);
        Proto.SetPrefs(sp);
    }

    public void TangoDisplay(long hash)
    {
        // Switches to compounds only when DisplayOne reports it could show the hash.
        if(m_Compounds.DisplayOne(hash))
            ActivateTab(2);
    }

    public UserDB UserDB() { return App().UserDB(); }

    @Override
    protected void onResume()
    {
        super.onResume();
        m_Active = true;
        // Start of this foreground session. onPause adds its length to "Uptime" until the review
        // request is made.
        m_ActTime = Util.Now();

        SharedPreferences prefs = GetPrefs();
        boolean check_review = prefs.getBoolean("ReviewNag", false);
        boolean firstinst = prefs.getBoolean("GooPlay", false);
        boolean callhome = prefs.getBoolean("IAPCallHome", false);
        boolean pending = prefs.contains("IAPPending");
        long uptime = prefs.getLong("Uptime", 0);
        ShowHideStatusBar(!prefs.getBoolean("HideStatusBar", false)); // Restore this, since user might have applied new setting from Prefs.

        Set<String> tokens_to_ack = prefs.getStringSet("IAPToAck", null);
        String fallback_payload = prefs.getString("IAPAltPayload", null);
        long now = m_ActTime;
        // After more than 3 hours of counted foreground time (10,800,000 ms), with ReviewNag unset
        // and GooPlay true, the review prompt is shown once and ReviewNag is set, which also stops
        // onPause counting. Otherwise, unless the license is long-term, the license app check may
        // run.
        if(uptime > REVIEW_NAG_PERIOD && !check_review && firstinst)
        {
            prefs.edit().putBoolean("ReviewNag", true).apply();
            AlertYesNo(R.string.IDS_REVIEWNAG, new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&reviewId=0")));
        }
        else if((App().LicState() == null || !App().LicState().IsLongTerm()))
        {
            if(ShouldCheckLicenseApp(prefs, now))
                CheckLicenseApp(prefs, now);
        }

        // Nomer or Hash extras ask for one entry or compound. Each is removed after use, so a
        // later resume with the same intent does not show it again. Nomer values of 0 or less, and
        // hashes rejected by DB.CheckTHash, are dropped.
        Intent intent = getIntent(); // Handle entry and tango display requests
        if(intent.hasExtra("Nomer"))
        {
            int nomer = intent.getIntExtra("Nomer", 0);
            if(nomer > 0)
                EntryDisplay(nomer);
            intent.removeExtra("Nomer");
        }
        else if(intent.hasExtra("Hash"))
        {
            long hash = intent.getLongExtra("Hash", 0);
            if(DB.CheckTHash(hash))
                TangoDisplay(hash);
            intent.removeExtra("Hash");
        }

        // Shake detection starts only if the preference is on and the current tab supports it.
        if(m_th != null && m_Tabs != null && prefs.getBoolean("EraseOnShake", true) && m_Tabs[m_th.getCurrentTab()].m_tc.SupportsShake())
            ShakeDetectOn();

        if(m_Search != null)
            m_Search.OnResume();

        // Billing work left in preferences is resumed here: tokens to acknowledge, the e-mail
        // fallback when IAPCallHome is set and a payload exists, and purchases still pending.
        if(tokens_to_ack != null && tokens_to_ack.size() > 0)
            InApp.ConsumeTokens(App(), tokens_to_ack);

        if(callhome && fallback_payload != null)
            InAppUtil.SendEmailFallback(fallback_payload, App());

        // Pick up purchase now.
        if(pending)
            InApp.CheckPendingPurchases(App(), this);

        // Start pending license pickup, if any.
        String key = prefs.getString("LicensePickupKey", null);
        // A saved pickup key is handed to PickupService once and then removed, so the service is
        // not restarted on each resume.
        if(key != null)
        {
            startService(new Intent(this, PickupService.class).putExtra("Key", key));
            prefs.edit().remove("LicensePickupKey").apply();
        }

        // Counts each resume as a START use in statistics.
        Feature(Feat.START);
    }

    private void ShakeDetectOn()
    {
        // m_ShakeDetect guards against registering the listener twice; a RuntimeException from the
        // sensor manager is swallowed.
        if(!m_ShakeDetect && m_Sens != null)
            try
            {
                m_ShakeDetect = true;
                m_Sens.registerListener(m_OnShake, m_Sens.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            }
            catch(RuntimeException ex)
            {
                // Sensor may be unavailable
            }
    }

    private void ShakeDetectOff()
    {
        if(m_ShakeDetect && m_Sens != null)
            try
            {
                m_ShakeDetect = false;
                m_Sens.unregisterListener(m_OnShake);
            }
            catch(RuntimeException ex)
            {
                // Not surprising.
            }
    }

    private void OnShake()
    {
        // The shake goes to the current tab, guarded against a torn-down activity.
        if(m_Tabs != null && m_th != null)
            m_Tabs[m_th.getCurrentTab()].m_tc.OnShake();
    }

    /**
     * ShakeDetector turns accelerometer events into calls of the runnable; the same instance is
     * used for registration and removal.
     */
    private final SensorEventListener m_OnShake = new ShakeDetector(new Runnable() {
        @Override
        public void run()
        {
            OnShake();
        }
    });

    /**
     * Start time of the current foreground session, set in onResume.
     */
    private long m_ActTime;

    /**
     * Values are in milliseconds; one day is 86,400,000.
     */
    private static final long LIC_APP_CHECK_PERIOD = 24 * 60 * 60 * 1000L; // Prevent too frequent application checks
    private static final long LIC_APP_NOLICENSE_REMINDER_TIME = 7 * 24 * 60 * 60 * 1000L; // Warn user about no license after this time passes
    private static final long LIC_APP_EMAIL_REMINDER_TIME = 3 * 24 * 60 * 60 * 1000L; // Remind user about sending email to license app
    private static final long REVIEW_NAG_PERIOD = 3 * 60 * 60 * 1000L; // Remind to review the app.
    private static final long LIC_INAPP_REMINDER_TIME = 2 * 24 * 60 * 60 * 1000L;

    private static boolean ShouldCheckLicenseApp(SharedPreferences sp, long now)
    {
        // No checks once the license is bought; otherwise at most one per day. The first call only
        // records the time and returns false, so nothing is asked right after install. A call 25
        // hours later records the new time and returns true; one 2 hours after that returns false
        // without writing.
        if(sp.getBoolean("Bought", false))
            return false;

        long lastChkTime = sp.getLong("LastLicAppCheckTime", 0);
        boolean firstCheck = lastChkTime == 0;
        if(!firstCheck && now - lastChkTime < LIC_APP_CHECK_PERIOD)
            return false; // At most one check every day.

        sp.edit().putLong("LastLicAppCheckTime", now).apply();

        // To prevent users right after installing the app asking for license app.
        return !firstCheck;
    }

    private void AlertYesNo(int text, final Intent intent)
    {
        // Starts the intent when Yes is pressed; a missing handler activity is ignored.
        AlertYesNo(text, new Runnable() { @Override public void run() { try { startActivity(intent); } catch(ActivityNotFoundException ex) {} }});
    }

    private void AlertYesNo(int text, final Runnable onYes)
    {
        // No just closes the dialog, and being cancelable lets back dismiss it too.
        AlertDialog dlg = new AlertDialog.Builder(this)
            .setCancelable(true).setMessage(text)
            .setNegativeButton(R.string.IDS_NO, null)
            .setPositiveButton(R.string.IDS_YES, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialogInterface, int i) { onYes.run(); }
            })
            .create();
        dlg.show();
    }

    private void CheckLicenseApp(SharedPreferences sp, long now)
    {
        // A set InAppTime means the in-app path is in use: 2 days after it a support reminder is
        // shown once, guarded by InAppReminder, and the license app is not queried.
        long hist_time = sp.getLong("InAppTime", 0);
        if(hist_time != 0)
        {
            if(now - hist_time >= LIC_INAPP_REMINDER_TIME && !sp.getBoolean("InAppReminder", false))
            {
                sp.edit().putBoolean("InAppReminder", true).apply();
                AlertYesNo(R.string.IDS_INAPPSTILLNOLICENSE, SupportPageIntent());
            }
            return;
        }

        // Check if license app is installed
        new LicenseAppConnection(this, null)
        {
            // Sends transaction 1 to the license app's service and passes the long read from the
            // reply to FoundLicenseApp as inst_time.
            @Override
            public void OnConnected(IBinder binder, Parcel data, Parcel reply) throws RemoteException
            {
                binder.transact(1, data, reply, 0);
                FoundLicenseApp(reply.readLong());
            }
        }.ConnectEx();
    }

    private void SafeUnbind(ServiceConnection conn)
    {
        Util.SafeUnbind(this, conn);
    }

    private static Intent SupportPageIntent()
    {
        return new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.shop.example/contacts.html"));
    }

    private void NavigateToSupport()
    {
        // Any failure to open the page is ignored.
        try { startActivity(SupportPageIntent()); } catch(Exception e) { }
    }

    private void FoundLicenseApp(long inst_time)
    {
        SharedPreferences gp = PreferenceManager.getDefaultSharedPreferences(this);
        long now = Util.Now();
        // With inst_time 0, the first sighting only stores the discovery time; from 3 days after
        // it, a single reminder offers to open the license app's main screen, whose component
        // App.LANG picks. A nonzero inst_time 7 or more days old gives a single support-page
        // reminder instead. Each reminder's flag keeps it from repeating.
        if(inst_time == 0)
        {
            long discover_time = gp.getLong("LicAppDiscoverTime", 0);
            if(discover_time == 0)
               gp.edit().putLong("LicAppDiscoverTime", now).apply(); // postpone until next check.
            else if(now - discover_time >= LIC_APP_EMAIL_REMINDER_TIME)
            {
                if(!gp.getBoolean("SendEmailReminder", false))
                {
                    gp.edit().putBoolean("SendEmailReminder", true).apply();
                    AlertYesNo(R.string.IDS_EMAILREMINDER, new Intent(Intent.ACTION_VIEW).setComponent(new ComponentName(App.LANG("ru.welverix.license", "com.jishop_software.jishop.license"), App.LANG("ru.welverix.license.Main", "com.jishop_software.jishop.license.Main"))));
                }
            }
        }
        else if(now - inst_time >= LIC_APP_NOLICENSE_REMINDER_TIME && !gp.getBoolean("DownloadLicenseReminder", false))
        {
            gp.edit().putBoolean("DownloadLicenseReminder", true).apply();
            AlertYesNo(R.string.IDS_STILLNOLICENSE, SupportPageIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Intents delivered to the running activity are handled like the launch intent.
        ProcessIntent(intent);
    }

    @Override
    protected void onPause()
    {
        // Groups are saved on every pause; AddToGroup relies on this while the activity is active.
        m_Active = false;
        if(m_Groups != null)
            m_Groups.SaveChanges();

        SharedPreferences sp = GetPrefs();
        // Foreground time is added only until the review prompt has been made; a session from
        // resume to a pause 10 minutes later adds 600,000 ms.
        if(!sp.getBoolean("ReviewNag", false))
        {
            long uptime = sp.getLong("Uptime", 0);
            uptime += System.currentTimeMillis() - m_ActTime;
            sp.edit().putLong("Uptime", uptime).apply();
        }

        if(m_ShakeDetect)
            ShakeDetectOff();

        super.onPause();
    }

    // Refresh menu contents; rebuild it from scratch if requested.
    public void RefreshMenu(boolean build)
    {
        // Passing true clears the built-for tab, so the items are rebuilt from the current tab
        // instead of only refreshed. Nothing happens before the menu exists.
        if(build)
            m_MenuTabNo = -1;
        if(m_Menu != null)
            onPrepareOptionsMenu(m_Menu);
    }

    public void RefreshMenu()
    {
        RefreshMenu(false);
    }

    // Pass display request to the relevant tab control.
    public void FaveDisplay(Fave fave)
    {
        // Compounds are located by hash, entries by number.
        if(fave.Tango())
            TangoDisplay(fave.Hash);
        else
            EntryDisplay(fave.Nomer);
    }

    public void SearchForCompounds(String reading, byte[] meaning)
    {
        SearchResults sres = m_Compounds.SearchByText(reading, meaning);
        // Flag 0 switches to compounds if text was found, 1 shows the found entries as results,
        // and 2 to 4 show error alerts; any other value does nothing.
        switch(sres.Flags)
        {
        case 0:
            if(sres.s == null)
                Alert(R.string.IDS_TANGONOTFOUND); // Text not found
            else
                ActivateTab(2); // Text found, switch to compounds mode
            return;

        case 1:   // Entries found - display
            ShowResults(sres.a, null, String.format("R|%s| M|%s|", reading, meaning == null ? null : new String(meaning, Util.s_CP1251)));
            return;

        case 2:
            Alert(R.string.IDS_UNKNOWNKANJI);
            return;

        case 3:
            Alert(R.string.IDS_INVALIDCHARSINREADING);
            return;

        case 4:
            Alert(R.string.IDS_BADTANGOREADING);
            return;
        }
    }

    private void Alert(int errmsg)
    {
        TabBase.Alert(this, errmsg);
    }

    public void PickupLicenseFromCard()
    {
        // Nothing happens without external storage.
        if(!Util.HaveExternalStorage())
            return;

        if(Util.SDKLevel() >= 19) // Let user pick the license document
            OpenFileForReading(REQCODE_PICKUPLIC);
        else // Read license file from the root of external storage
        {
            Util.RequestStorageRead(this, new Runnable() { @Override public void run() {
                final File f = new File(Environment.getExternalStorageDirectory(), "License.dat");
                PickupLicenseFrom(new IOpenFile() { public InputStream Open() throws FileNotFoundException { return new FileInputStream(f); }});
            }});
        }
    }

    private void PickupLicenseFrom(IOpenFile file)
    {
        // Writes the bytes read from the source into the license file path, then re-reads the
        // license. Concise mode follows its expired flag, and only a non-permanent license gets
        // the expiry timer. Any exception, from opening to parsing, is dropped silently.
        File dest = LicenseCheck.GetLicensePath(this);
        try
        {
            InputStream inp = file.Open();
            FileOutputStream out = new FileOutputStream(dest);

            byte[] buf = new byte[1024];
            int cb = inp.read(buf);
            out.write(buf, 0, cb);

            inp.close();
            out.close();

            LicenseState parsed = App().ReadLicense();
            if(parsed != null)
            {
                SetConcise(parsed.Expired);
                if(!parsed.Permanent()) // Surprise, users may try to pick up expired license!
                    SetLicenseExpiration(parsed);
            }
        }
        catch(Exception e)
        {
        }
    }

    // Native functions to configure features.
    private static native void SetConcise(boolean val);
    private static native void SetLogger(boolean val);

    @Override
    public void onTabChanged(String s)
    {
        // Called by the TabHost on each switch and directly from SetupTabs. Shake detection
        // follows the new tab: started when enabled and supported, stopped when the tab lacks it.
        // The tab is then activated and the menu refreshed.
        TabController tc = m_Tabs[m_th.getCurrentTab()].m_tc;
        boolean shake = tc.SupportsShake();
        if(m_ShakeEnable && !m_ShakeDetect && shake)
            ShakeDetectOn();
        else if(m_ShakeDetect && !shake)
            ShakeDetectOff();
        tc.OnActivate();
        RefreshMenu();
    }

    // Get tab button
    public View GetTabButton(int index)
    {
        return getTabWidget().getChildAt(index);
    }

    // Offset of toolbar to push stuff below it
    public int TabOffset()
    {
        View tabw = getTabWidget();
        // In landscape the buttons form a column at the side, so the offset is the widget's width;
        // otherwise it is its height.
        return Util.IsLandscape(this) ? tabw.getWidth() : tabw.getHeight();
    }

    // Save info about showing results and states of each tab.
    @Override
    public void onSaveInstanceState(Bundle b)
    {
        if(m_Tabs != null)
        {
            // Child 1 is the results button; its visibility is saved so SetupTabs can restore it.
            int ch = getTabWidget().getChildAt(1).getVisibility();
            b.putBoolean("Results", ch == View.VISIBLE);
            b.putInt("ActiveTab", m_th.getCurrentTab());

            // One Bundle per tab in m_Tabs order, read back by index in SetupTabs.
            Bundle[] states = new Bundle[m_Tabs.length];
            for(int i = 0; i < m_Tabs.length; ++i)
                m_Tabs[i].m_tc.SaveState(states[i] = new Bundle());
            b.putParcelableArray("TabState", states);
        }
    }

    // Explicit strongly typed message - forward to statistics class
    public void Feature(Feat feat)
    {
        // Dropped when the stats client does not exist.
        if(m_StatsClient != null)
            m_StatsClient.UseFeature(feat);
    }

    public boolean IsActive()
    {
        return m_Active;
    }

    public void FaveDisplayHashes(long[] aHashes)
    {
        // Switches to compounds only when the hashes could be displayed.
        if(m_Compounds.DisplayHashes(aHashes))
            ActivateTab(2);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data)
    {
        // Every request needs returned data. Import and export act only on RESULT_OK; the other
        // three requests do not check the result code.
        if(data == null)
            return;
        if(request == REQCODE_OPENDOCFORIMPORT)
        {
            if(result == RESULT_OK)
                m_Groups.OnImportFile(data);
        }
        else if(request == REQCODE_CREATEDOCFOREXPORT || request == REQCODE_CREATEDOCFOREXPORT_TEXT || request == REQCODE_CREATEDOCFOREXPORT_WINDOWS)
        {
            if(result == RESULT_OK)
                m_Groups.OnExportFile(data, request);
        }
        else if(request == REQCODE_GRABDLGROUPS)
        {
            // Copies the returned document over Groups.ksg in the private Data directory and
            // reports success with a toast.
            File dst = new File(getDir("Data", MODE_PRIVATE), "Groups.ksg");
            if(Util.Copy(getContentResolver(), data.getData(), dst))
                Toast.makeText(this, "Grabbed", Toast.LENGTH_LONG).show();
        }
        else if(request == REQCODE_IMPORTFROMCARD)
        {
            if(m_Groups != null)
                m_Groups.OnImportFile(data);
        }
        else if(request == REQCODE_PICKUPLIC)
        {
            final Uri uri = data.getData();
            final ContentResolver cr = getContentResolver();
            // The document is opened through the content resolver only when PickupLicenseFrom asks
            // for it.
            PickupLicenseFrom(new IOpenFile() { public InputStream Open() throws FileNotFoundException { return cr.openInputStream(uri); }});
        }
    }

    // Register callback to run once the permission request is granted.
    public void RegisterOnPermissions(int request, Runnable onGot)
    {
        // The callback is stored under the request code; onRequestPermissionsResult runs it.
        m_OnPerm.append(request, onGot);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permission, int[] res)
    {
        // Unknown request codes are ignored. The callback is removed before the result is checked,
        // so it runs at most once and is dropped on denial; only the first permission's result
        // counts.
        Runnable rn = m_OnPerm.get(request);
        if(rn == null)
            return;

        m_OnPerm.remove(request);
        if(res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED)
            rn.run();
    }

    // Called when marks in group nGroup have changed.
    public void OnMarksChanged(int nGroup)
    {
        m_Groups.OnMarksChanged(nGroup);
    }

    public void CreateGroup(String name, Fave[] faves, Fave.Origin origin)
    {
        m_Groups.CreateGroup(name, faves, origin);
    }

    public Search SearchTab()
    {
        return m_Search;
    }

    public void Post(Runnable r)
    {
        // Queues r on the activity's handler; PostDelayed waits ms milliseconds first.
        m_Handler.post(r);
    }

    public void PostDelayed(Runnable r, long ms)
    {
        m_Handler.postDelayed(r, ms);
    }

    // Let user pick a document to read; result comes to onActivityResult with the given request code.
    public void OpenFileForReading(int request)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, request);
        }
        catch(SecurityException e)
        {
            App().SendDebugReport("SecExcOnOpenDoc", "");
        }
    }

    public void OnDebug() { }

    // Tab that handles key presses itself.
    interface TabWithKeys
    {
        /**
         * Returns true when the key is consumed; onKeyDown calls it after its back key handling.
         */
        boolean OnKeyDown(int keyCode, KeyEvent msg);
    }

    // Interface for tab that receives focus and other events.
    interface TabController extends TabPanel
    {
        boolean OnTryDismiss(); // Returns true if the tab consumed the back key
        /**
         * Called whenever the tab becomes current, including directly from ShowResults.
         */
        void OnActivate();
        Dialog OnCreateDialog(int id);
        void OnPrepareDialog(int id, Dialog dialog);

        /**
         * SupportsShake is checked on resume and tab change to decide whether the accelerometer
         * listener runs.
         */
        boolean SupportsShake();
        void OnShake();

        void OnPrefsUpdate(SharedPreferences prefs);
        /**
         * SaveState fills a fresh Bundle; RestoreState receives it back by tab index after
         * recreation.
         */
        void SaveState(Bundle state);
        void RestoreState(Bundle state);
    }

    // Interface for a particular tab
    public interface TabPanel
    {
        /**
         * BuildMenu runs only when the menu was built for another tab; RefreshMenu runs on each
         * prepare while NeedMenu returns true.
         */
        void BuildMenu(Menu menu);
        boolean OnMenu(MenuItem item);

        void RefreshMenu(Menu menu);
        boolean NeedMenu();
    }

    // Container holding tab panels
    public interface TabContentContainer
    {
        void AddPanel(TabPanel panel);
        FrameLayout GetFrame();
    }

}
