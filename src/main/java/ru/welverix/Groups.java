/*
 * Keeps the user's named groups of kanji and word favourites, loaded from a private file into a
 * GroupFile, and shows the selected group as a spinner of groups over a list of its items. Menu
 * handlers, paste, import, merge and the dialogs all change m_File for group m_Sel, and item
 * actions use m_KSel, which the list's context menu sets first. Each change calls SetDirty, which
 * arms an autosave 60 seconds later; SaveChanges writes the file and stores the selected group
 * index in preferences. Export goes to a created document, external storage, a share sheet, the
 * clipboard or the network, and import comes back through the same channels and is merged into the
 * current data.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.welverix.GroupFile.ContentFilter;
import ru.welverix.GroupFile.Fave;
import ru.welverix.GroupFile.Filter;
import ru.welverix.GroupFile.HashNick;
import ru.welverix.GroupFile.HashNickSet;
import ru.welverix.util.BogusIDException;
import ru.welverix.util.Callback;
import ru.welverix.util.CallbackX;
import ru.welverix.util.Combi;
import ru.welverix.util.DownloadProgressDialog;
import ru.welverix.util.DummyStringLog;
import ru.welverix.util.OnCrash;
import ru.welverix.util.StringLog;
import ru.welverix.util.Util;

public class Groups extends TabBase implements TabHost.TabContentFactory, Main.TabController, Callback<String>
{
	/**
	 * The single model for every group; the adapters read it and SaveChanges writes it back to
	 * m_FileName.
	 */
	private GroupFile m_File = null;
    /**
     * Index of the group shown in the spinner and list; menu actions, Add, paste and export of
     * text all act on this group.
     */
    private int m_Sel = -1; // Selected
    /**
     * Index of the item in the group's unfiltered array, set by the list's context menu before any
     * item menu action such as mark, delete, move, copy or rename reads it.
     */
    private int m_KSel = -1; // Selected Kanji
    /**
     * The group index last stored under "GroupNo", so SaveChanges writes the preference only when
     * the selection has changed since then.
     */
    private int m_SavedSel = -1;
    /**
     * True while m_File has edits not yet written; cleared only after a successful save.
     */
    private boolean m_bDirty = false;
    private KanjiAdapter m_KanjiAda = null;
    private GroupsAdapter m_GroupsAda = null;
    private ListView m_TheList = null;
    private Spinner m_TheSpin = null;
    private File m_FileName = null;
    private ImportServer m_ImpSrv = null;
    /**
     * Timer for the debounced autosave; SetDirty removes and reposts m_Autosaver on it.
     */
    private final Handler m_AutosaveHandler = new Handler();
    /**
     * Runs on the handler's thread 60 seconds after the most recent SetDirty(true).
     */
    private final Runnable m_Autosaver = new Runnable(){
        @Override
        public void run()
        {
            SaveChanges();
        }
    };
    /**
     * Which items of the current group the list shows; switching groups resets it to All.
     */
    private Filter m_Filter = Filter.All;

    /**
     * Loads the group file, or falls back to a new one, then restores the last selected group from
     * preferences.
     */
    public Groups(Main app)
    {
        super(app);

        m_File = new GroupFile();
        m_FileName = GroupFilePath(Main());
        try
        {
            // Short-circuit order matters: Load runs only when the file exists, and a new file is
            // created when it is missing, fails to load or holds zero groups, so there is always
            // at least one group afterwards.
            if( !m_FileName.exists() || !m_File.Load(m_FileName, true, GroupFile.Fave.Origin.Loaded) || m_File.NumGroups() == 0 )
                m_File.CreateNew(this);
        }
        catch( Exception e )
        {
            // Error loading the kanjis file
            // Back it up to some location, and create an empty file
            if( m_FileName.exists() )
            {
                // An unreadable file is copied to the first free name WELVERIX_Groups_bad_1..199.ksg
                // before the data is replaced. If all 199 names exist, no copy is made.
                File sd = Environment.getExternalStorageDirectory();
                // getExternalStorageDirectory can return null, in which case no backup copy and no
                // crash log are written, but a new file is still created.
                if( sd != null )
                {
                    // Find a name to copy it
                    for( int i = 1; i < 200; i ++ )
                    {
                        // For example, when WELVERIX_Groups_bad_1.ksg and _2.ksg already exist,
                        // the copy goes to WELVERIX_Groups_bad_3.ksg.
                        String Name = String.format("WELVERIX_Groups_bad_%d.ksg", i);
                        File ToCopy = new File(sd, Name);
                        if( !ToCopy.exists() )
                        {
                            Util.Copy(m_FileName, ToCopy);
                            break;
                        }
                    }

                    // Save crash log too
                    OnCrash.LogException( e, new File(sd, "welverix_crash") );
                }
            }

            // Replaces whatever partial data the failed load left in m_File, so the tab starts
            // with valid groups.
            m_File.CreateNew(this);
        }

        // A stored index outside the current group count falls back to group 0; for example
        // "GroupNo" = 5 with three groups gives m_Sel = 0, while m_SavedSel keeps 5 so the next
        // SaveChanges rewrites the preference.
        m_Sel = GetPrefs().getInt("GroupNo", 0);
        m_SavedSel = m_Sel;
        if( m_Sel < 0 || m_Sel >= m_File.NumGroups() )
            m_Sel = 0;

        // The import server gets this tab as its target for incoming group data.
        m_ImpSrv = new ImportServer(app, this);
    }

	/**
	 * Static so other code can find the group file from any Context; the file lives in the app's
	 * private "Data" directory.
	 */
	public static File GroupFilePath(Context ctx)
	{
		return new File(ctx.getDir("Data", Context.MODE_PRIVATE), "Groups.ksg");
	}

	@Override
	public View createTabContent(String tag)
	{
        // Builds the tab once: the list and spinner both read m_File through their adapters, and
        // the adapters also act as listeners.
        LinearLayout theTab = (LinearLayout)getLayoutInflater().inflate(R.layout.groups, null, false);
        m_TheList = (ListView)theTab.findViewById(R.id.TheList);
        m_TheList.setAdapter(m_KanjiAda = new KanjiAdapter());
        m_TheSpin = (Spinner) theTab.findViewById(R.id.Group);
        m_TheSpin.setAdapter(m_GroupsAda = new GroupsAdapter());
        // The adapter is its own selection listener, so switching groups in the spinner goes
        // through GroupsAdapter.onItemSelected.
        m_TheSpin.setOnItemSelectedListener(m_GroupsAda);

        // Long-press on a list row opens the item menu built by KanjiAdapter.onCreateContextMenu,
        // which also sets m_KSel.
        Main().registerForContextMenu(m_TheList);
        m_TheList.setOnCreateContextMenuListener(m_KanjiAda);
        m_TheList.setOnItemClickListener(m_KanjiAda);

        // The spinner starts at position 0, so a restored non-zero group is selected through
        // Main().Post, on the message queue after this method returns, rather than directly here.
        if( m_Sel != 0 )
        {
            final int ns = m_Sel;
            Main().Post(new Runnable(){@Override public void run()
            {
                m_TheSpin.setSelection(ns);
            }});
        }

		return theTab;
	}

	@Override
	public void BuildMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.groups, menu);
	}

    /**
     * Marks unsaved changes and restarts the 60-second autosave countdown.
     */
    private void SetDirty()
    {
        SetDirty(true);
    }

    /**
     * Every call first cancels a pending autosave; only a dirty state schedules a new one. Ten
     * edits made 10 seconds apart therefore cause one save, 60 seconds after the last edit, and
     * SetDirty(false) leaves nothing scheduled.
     */
    private void SetDirty(boolean bDirty)
    {
        m_bDirty = bDirty;

        m_AutosaveHandler.removeCallbacks(m_Autosaver);
        if( bDirty )
            m_AutosaveHandler.postDelayed(m_Autosaver, 60000);
    }

    /**
     * Sets the difficulty flag of item m_KSel in group m_Sel, then reloads so both the text colour
     * and the active filter reflect it.
     */
    private void Mark(GroupFile.Fave.Flags flag)
    {
        m_File.Mark(m_Sel, m_KSel, flag);
        SetDirty();
        m_KanjiAda.Reload();
    }

	@Override
	public boolean OnMenu(MenuItem item)
	{
		// Dispatches tab and item menu commands; group commands use m_Sel, and item commands also
		// use m_KSel from the last context menu.
		final int id = item.getItemId();

		if( id == R.id.NewGroup )
		{
			// Position -1 tells RenameDlg to create a new group instead of renaming one.
			RenameDlg dlg = new RenameDlg(this, -1);
			dlg.show();
		}
		else if( id == R.id.RenameGroup )
		{
			RenameDlg dlg = new RenameDlg(this, m_Sel);
			dlg.show();
		}
		else if( id == R.id.DeleteGroup )
		{
			// The last remaining group is never deleted. When the deleted group was the last in
			// the list, the selection steps back, for example 3 groups with m_Sel 2 leave 2 groups
			// with m_Sel 1.
			if( m_Sel >= 0 && m_File.NumGroups() > 1 )
			{
				m_File.DeleteGroup(m_Sel);
				if( m_Sel >= m_File.NumGroups() )
					m_Sel --;
                m_TheSpin.setSelection(m_Sel);
                m_GroupsAda.Reload();
                m_KanjiAda.Reload();
                SetDirty();
                Main().RefreshMenu();
			}
		}
		else if( id == R.id.MarkEasy )
		{
            Mark(GroupFile.Fave.Flags.Easy);
		}
		else if( id == R.id.MarkHard )
		{
            Mark(GroupFile.Fave.Flags.Hard);
		}
		else if( id == R.id.MarkNormal )
		{
            Mark(GroupFile.Fave.Flags.Normal);
		}
		else if( id == R.id.KanjiDelete )
		{
			m_File.Delete(m_Sel, m_KSel);
            SetDirty();
			m_KanjiAda.Reload();
		}
		else if( id == R.id.Import )
		{
            Feature(Feat.IMPORTSTD);
			ImportDlg impdlg = new ImportDlg(Main(), null);
			impdlg.show();
		}
		else if( id == R.id.Rename )
		{
			// Element [1] of RenderTangoEx is the user's nickname when one is set, so the dialog
			// opens with the current name, and its result comes back through Call(String).
			FaveRename dlg = new FaveRename(Main(), RenderTangoEx(m_File.GetFave(m_Sel, m_KSel).Hash)[1], this);
			dlg.show();
		}
        else if( id == R.id.ExportFile )
        {
            // The request codes pick the format in both OnExportFile and ExportToCard(int,String).
            // They must stay in step with each other.
            ExportToFile( Feat.EXPORTD, Feat.EXPORTC,
                    App.LANG("WelverixGroups.ksg", "JishopGroups.ksg"), "application/octet-stream", Main.REQCODE_CREATEDOCFOREXPORT, "mobile/" );
        }
        else if( id == R.id.ExportWin )
        {
            ExportToFile( Feat.EXPORTCW, Feat.EXPORTCW,
                    App.LANG("WelverixGroups.kdg", "JishopGroups.kdg"), "application/octet-stream", Main.REQCODE_CREATEDOCFOREXPORT_WINDOWS, "win/" );
        }
        else if( id == R.id.ExportTxt )
        {
            // A '/' in the group name would act as a path separator in the file name, so it
            // becomes '_'; a group "N5/verbs" exports as "...Group_N5_verbs.txt".
            String FileName = App.LANG("WelverixGroup_", "JishopGroup_") + m_File.GroupName(m_Sel).replace('/', '_') + ".txt";
            ExportToFile( Feat.EXPORTCT, Feat.EXPORTCT,
                FileName, "text/plain", Main.REQCODE_CREATEDOCFOREXPORT_TEXT, "text/" + Integer.toString(m_Sel));
        }
		else if( id == R.id.ImportFromFile )
		{
            Feature(Feat.IMPORTC);
            // API 19 and later use the system document picker, and the result arrives with
            // REQCODE_OPENDOCFORIMPORT; older devices scan external storage.
            if( Util.SDKLevel() >= 19 )
                Main().OpenFileForReading(Main.REQCODE_OPENDOCFORIMPORT);
            else
                ImportFileFromCard();
		}
		else if( id == R.id.ExportTCP )
		{
            Feature(Feat.EXPORTN);
            // API levels 21 and 22 only show the IDS_NOTON5 message; other levels open the network
            // search dialog with the import server's cookie.
            if( Util.SDKLevel() > 20 && Util.SDKLevel() < 23 )
                Toast.makeText(this, getString(R.string.IDS_NOTON5), Toast.LENGTH_SHORT).show();
            else
            {
                NetSearchDlg dlg = new NetSearchDlg(Main(), this, m_ImpSrv.Cookie());
                dlg.show();
            }
		}
		else if( id == R.id.MoveUp )
		{
			// Swaps with the previous item; the context menu hides MoveUp at index 0 and MoveDown
			// at the last index, so both indices stay in range.
			Move(m_KSel-1, m_KSel);
		}
		else if( id == R.id.MoveDown )
		{
			Move(m_KSel, m_KSel+1);
		}
		else if( id == R.id.CopyAll )
        {
            CopyAll();
		}
		else if( id == R.id.Paste )
		{
			Paste();
		}
		else if( id == R.id.Clear )
		{
			m_File.Clear(m_Sel);
            SetDirty();
			m_KanjiAda.Reload();
		}
        else if( id == R.id.Copy )
        {
            Copy(m_File.GetFave(m_Sel, m_KSel));
        }
		else if( id == R.id.Drill )
		{
			// The drill and flash card dialogs are given the selected group index and work from
			// there.
			Drill dlg = new Drill(Main(), m_Sel); 
			dlg.show();
		}
        else if( id == R.id.FlashCards )
        {
            FlashCardsDlg fc = new FlashCardsDlg(Main(), m_Sel);
            fc.show();
        }
		else if( id == R.id.ExpandWords )
		{
			// A null hash list means the group has no words to expand, and a toast says so.
			long[] HashList = m_File.GetGroupHashes(m_Sel);
			if( HashList != null )
				Main().FaveDisplayHashes(HashList);
			else
				Toast.makeText(this, R.string.IDS_NOWORDSINGROUP, Toast.LENGTH_SHORT).show();			
		}
		else if( id == R.id.GroupsSettings )
		{
			startActivity(new Intent(this, Prefs.class).putExtra("Groups", true));
		}
        else if( id == R.id.ViewAll )
        {
            ApplyFilter( Filter.All );
        }
        else if( id == R.id.ViewHardOnly )
        {
            ApplyFilter( Filter.HardOnly );
        }
        else if( id == R.id.ViewNotEasy )
        {
            ApplyFilter( Filter.NotEasy );
        }

		// Every branch ends here, so OnMenu returns false for handled and unhandled items alike.
		return false;
	}

    /**
     * Writes the export to the document the user created; Code is the request code that was passed
     * to startActivityForResult in ExportToFile.
     */
    public void OnExportFile( Intent data, int Code )
    {
        Uri uri = data.getData();
        OutputStream os = null;
        try
        {
            // openOutputStream may throw FileNotFoundException, an IOException, so a document that
            // cannot be opened also ends in the export error alert.
            os = getContentResolver().openOutputStream(uri);
            // The request code chooses the format: full mobile file, Windows file, or text of the
            // selected group.
            if( Code == Main.REQCODE_CREATEDOCFOREXPORT )
                m_File.SaveEx(os, UserDB());
            else if( Code == Main.REQCODE_CREATEDOCFOREXPORT_WINDOWS )
                ExportWin(os);
            else if( Code == Main.REQCODE_CREATEDOCFOREXPORT_TEXT )
                ExportGroup(os, m_Sel);
            // Reached after any of the writers returns without an exception.
            Toast.makeText(this, R.string.IDS_EXPORTOK, Toast.LENGTH_SHORT).show();
        }
        catch( IOException e )
        {
            Alert(R.string.IDS_EXPORTERROR);
        }
        finally
        {
            // Closes the stream on success and on error alike; os may still be null if opening
            // failed.
            Util.SafeClose(os);
        }
    }

    /**
     * Returns the display name in lower case so the extension checks in OnImportFile ignore case,
     * or null when the provider returns no row.
     */
    private String GetURIDisplayName( Uri uri )
    {
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        if( cursor.getCount() < 1 )
        {
            cursor.close();
            return null;
        }
        else
        {
            cursor.moveToFirst();
            String filename = cursor.getString(0).toLowerCase();
            cursor.close();
            return filename;
        }
    }

    /**
     * Chooses the reader by the picked document's extension: .ksg is the app's own format with
     * nicknames, and .kdg is read by GroupFileFromWindows.
     */
    public void OnImportFile( Intent data )
    {
        Uri uri = data.getData();

        // How to open a file?
        String filename = GetURIDisplayName(uri);
        // Without a display name the format cannot be told, so the import is dropped silently.
        if( filename == null )
            return;

        // Nicks stays null for .kdg input, and Merge then skips the nickname step.
        GroupFile File = null;
        HashNickSet Nicks = null;
        InputStream in = null;
        ContentResolver cr = getContentResolver();

        try
        {
            // Any other extension gets the "not a group file" alert and nothing is opened.
            if( filename.endsWith(".ksg") )
            {
                in = cr.openInputStream(uri);
                File = new GroupFile();
                Nicks = new HashNickSet();
                if( !File.LoadEx(in, Nicks, DummyStringLog.Dummy(), GroupFile.Fave.Origin.Imported) )
                {
                    Alert(R.string.IDS_BADGROUPFILE);
                    return;
                }
            }
            else if( filename.endsWith(".kdg") )
            {
                in = cr.openInputStream(uri);
                GroupFileFromWindows grpwin = new GroupFileFromWindows();
                if( !grpwin.Import(this, in, App()) )
                {
                    Alert(String.format(getString(R.string.IDS_BADKDG), filename));
                    return;
                }
                File = grpwin;
            }
            else
            {
                Alert(R.string.IDS_NOTAGROUPFILE);
                return;
            }
        }
        catch( FileNotFoundException e )
        {
            Alert(R.string.IDS_IMPORTERROR);
            return;
        }
        catch( IOException e )
        {
            Alert(R.string.IDS_IMPORTERROR);
            return;
        }
        finally
        {
            // Runs before every early return above and before the merge below, so the input stream
            // is closed in every outcome.
            Util.SafeClose(in);
        }

        // Merging marks the data dirty and saves at once; see Merge.
        Merge(File, Nicks, DummyStringLog.Dummy());
        Toast.makeText(this, getString(R.string.IDS_MERGEOK), Toast.LENGTH_SHORT).show();
    }

    /**
     * Changing the filter rebuilds the filtered index list, and the menu refresh moves the check
     * mark to the new view item.
     */
    private void ApplyFilter(Filter nfilter)
    {
        m_Filter = nfilter;
        m_KanjiAda.Reload();
        Main().RefreshMenu();
    }

    private UserDB UserDB()
    {
        return Main().UserDB();
    }

    /**
     * Writes the complete file, with user data from UserDB, in the same format as the mobile
     * export.
     */
    public void ExportMobile( OutputStream stm ) throws IOException
    {
        m_File.SaveEx( stm, UserDB() );
    }
	
	/**
	 * Writes to a fixed file name at the root of external storage, replacing any file of that
	 * name; it runs only after storage and write permission checks in ExportToCard.
	 */
	private void ExportMobileToCard()
	{
        ExportToCard(new Callable<Void>(){ public Void call() throws Exception
        {
            File OutFile = new File(Environment.getExternalStorageDirectory(), App.LANG("WelverixGroups.ksg", "JishopGroups.ksg"));
            try(FileOutputStream fos = new FileOutputStream(OutFile)) {
                m_File.SaveEx(fos, UserDB());
            }
            return null;
        }}, R.string.IDS_EXPORTEDTOCARD);
	}

    private void ExportToCard( Callable<Void> act )
    {
        ExportToCard(act, R.string.IDS_EXPORTOK);
    }

    /**
     * Runs the export action; an exception of any kind shows the export error alert instead of the
     * toast.
     */
    private void ExportToCardWithPermissions( Callable<Void> act, final int MsgID )
    {
        try
        {
            act.call();
            Toast.makeText(this, getString(MsgID), Toast.LENGTH_SHORT).show();
        }
        catch( Exception e )
        {
            Alert(R.string.IDS_EXPORTERROR);
        }
    }

    /**
     * Without external storage, the user sees the no-card alert; otherwise the action runs from
     * the callback that Util.RequestStorageWrite is given.
     */
    private void ExportToCard( final Callable<Void> act, final int MsgID )
    {
        if( Util.HaveExternalStorage() )
        {
            Util.RequestStorageWrite(Main(), new Runnable(){@Override public void run()
            {
                ExportToCardWithPermissions(act, MsgID);
            }});
        }
        else
            Alert(R.string.IDS_NOSDCARD);
    }

    // Export kind is selected by the request code
    private void ExportToCard( int ReqCode, String FileName )
    {
        if( ReqCode == Main.REQCODE_CREATEDOCFOREXPORT )
            ExportMobileToCard();
        else if( ReqCode == Main.REQCODE_CREATEDOCFOREXPORT_WINDOWS )
            ExportWin();
        else if( ReqCode == Main.REQCODE_CREATEDOCFOREXPORT_TEXT )
            ExportTxt(FileName);
    }

    /**
     * FeatCloud is reported for the document and share routes and FeatLocal for the card route.
     * ReqCode and FileName are passed to the document picker or, on older devices, to
     * ExportToCard(int, String), where they choose the writer.
     */
    private void ExportToFile( Feat FeatCloud, Feat FeatLocal, final String FileName, final String MIMEType, final int ReqCode, final String ContentURIHost )
    {
        if( Util.SDKLevel() >= 19 )
        {
            Feature(FeatCloud);
            // The system asks the user for a location, with FileName offered as the default title
            // and MIMEType as the type.
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_TITLE, FileName)
                    .setType(MIMEType);
            Main().startActivityForResult(i, ReqCode);
        }
        else
        {
            // Before API 19 the user chooses between writing to external storage and sending
            // through the share sheet; the dialog can be cancelled, and then nothing is exported.
            new AlertDialog.Builder(this).setMessage(R.string.IDS_EXPORTWHERE).setCancelable(true).setPositiveButton(R.string.IDS_EXPORTTOCARD, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Feature(FeatLocal);
                    ExportToCard(ReqCode, FileName);
                }
            }).setNeutralButton(R.string.IDS_EXPORTSHARE, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    ShowSharesheet(FeatCloud, ContentURIHost, MIMEType, FileName);
                }
            }).create().show();
        }
    }

    private void ShowSharesheet( Feat Fe, final String ContentURIHost, final String MIMEType, final String FileName )
    {
        Feature(Fe);
        Uri target = Uri.parse("content://" + getPackageName() + ".groupexport/" + ContentURIHost);
        Intent i = new Intent()
                .setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, target)
                .setType(MIMEType)
                .putExtra(Intent.EXTRA_TITLE, getString(R.string.IDS_GROUPEXPORTTITLE))
                .putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new ComponentName[]{new ComponentName(this, Lookup.class)})
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The provider is told about the target and file name before the chooser starts, so it is
        // ready when a receiving app reads the URI.
        GroupExportProvider.StartExport(this, target, FileName);

        Intent intent = Intent.createChooser(i, getString(R.string.IDS_GROUPEXPORTTITLE));
        // Read access to the URI is granted to each package that can handle the chooser intent, in
        // addition to the flag set on the intent.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for( ResolveInfo ri : resInfoList )
            grantUriPermission(ri.activityInfo.packageName, target, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(intent);
    }

	/**
	 * Writes the selected group as UTF-8 text to FileName at the root of external storage; m_Sel
	 * is read when the action runs, after the permission request.
	 */
	private void ExportTxt( final String FileName )
	{
        ExportToCard(new Callable<Void>(){ @Override public Void call() throws Exception
        {
            File OutFile = new File(Environment.getExternalStorageDirectory(), FileName);
            PrintWriter s = new PrintWriter(OutFile, Util.s_UTF8);
            ExportGroup(s, m_Sel);
            s.close();
            return null;
        }});
	}

	/**
	 * Wraps the stream in a UTF-8 PrintWriter through Util.SaveTextToStream and writes group Sel
	 * in the same text format as ExportTxt.
	 */
	public void ExportGroup( OutputStream os, final int Sel ) throws IOException
    {
        Util.SaveTextToStream(os, Util.s_UTF8, new CallbackX<PrintWriter, IOException>()
        {
            @Override
            public void Call( PrintWriter arg )
            {
                ExportGroup(arg, Sel);
            }
        });
    }

	/**
	 * Writes one tab-separated line per item, its text and then its nickname. Words take both from
	 * RenderTangoEx, so a user nickname replaces the built-in one; kanji take them from DB.
	 */
	private void ExportGroup( PrintWriter s, int Sel )
	{
		for( Fave f : m_File.GetFaveArray(Sel) )
		{
			if( f.Tango() )
			{
				String[] arr = RenderTangoEx(f.Hash);
				s.printf("%s\t%s\n", arr[0], arr[1]);
			}
			else
				s.printf("%s\t%s\n", DB.StringByNomer(f.Nomer), DB.GetNick(f.Nomer));
		}			
	}

	/**
	 * Writes the Windows-format file to a fixed name at the root of external storage, replacing
	 * any file of that name.
	 */
	private void ExportWin()
	{
        ExportToCard(new Callable<Void>(){ public Void call() throws IOException
        {
            File OutFile = new File(Environment.getExternalStorageDirectory(), App.LANG("WelverixGroups", "JishopGroups") + ".kdg");
            try(PrintWriter s = new PrintWriter(OutFile, Util.s_UTF8)) {
                m_File.SaveForWindows(s);
            }
            return null;
        }});
	}

	/**
	 * Stream version of the Windows export, used by OnExportFile.
	 */
	public void ExportWin( OutputStream os ) throws IOException
    {
        Util.SaveTextToStream(os, Util.s_UTF8, new CallbackX<PrintWriter, IOException>()
        {
            @Override
            public void Call( PrintWriter arg ) throws IOException
            {
                m_File.SaveForWindows(arg);
            }
        });
    }

	/**
	 * Pastes into group m_Sel. Extended group data on the clipboard keeps flags and words; plain
	 * text falls back to the kanji found in it, added as Normal.
	 */
	private void Paste()
	{
		final ClipboardManager cm = GetClipboard();
        String GrpData = Util.GetExtGroupData(cm);
        // The extended form is a dot-separated list of items written by ForClipboardExt: an
        // optional 'H' or 'E' flag, then 'T' with a word hash, or a kanji number. For example
        // "HT123.45" adds a Hard word with hash 123 and a Normal kanji 45.
        if( GrpData != null )
        {
            // Pasted extended
            for( String hk : GrpData.split("\\.") )
            {
                // Items without an 'H' or 'E' prefix are Normal.
                Fave.Flags flag = Fave.Flags.Normal;
                if( hk.charAt(0) == 'H' )
                {
                    flag = Fave.Flags.Hard;
                    hk = hk.substring(1);
                }
                else if( hk.charAt(0) == 'E' )
                {
                    flag = Fave.Flags.Easy;
                    hk = hk.substring(1);
                }

                if( hk.charAt(0) == 'T' )
                    m_File.AddTango( m_Sel, Long.parseLong(hk.substring(1)), flag, GroupFile.Fave.Origin.Pasted );
                else
                    m_File.AddKanji( m_Sel, Short.parseShort(hk), flag, GroupFile.Fave.Origin.Pasted );
            }

            AfterAdd();
        }
        else if( cm.hasText() )
        {
            // Text without kanji, like an empty clipboard, ends in the IDS_NOKANJI alert.
            int[] Kanjis = Util.ExtractKanji(cm.getText());
            if( Kanjis != null )
            {
                for( int k : Kanjis )
                    m_File.AddKanji( m_Sel, (short)k, Fave.Flags.Normal, GroupFile.Fave.Origin.Pasted );
                AfterAdd();
            }
            else
                Alert(R.string.IDS_NOKANJI);
        }
        else
            Alert(R.string.IDS_NOKANJI);
	}

    /**
     * Appends one item in the form that Paste reads back: 'E' or 'H' for Easy or Hard (nothing for
     * Normal), then 'T' and the hash for a word, or the kanji number.
     */
    private static void ForClipboardExt( Fave f, StringBuilder s )
    {
        if( f.Flag == Fave.Flags.Easy )
            s.append('E');
        else if( f.Flag == Fave.Flags.Hard )
            s.append('H');

        if( f.Tango() )
        {
            s.append('T');
            s.append(f.Hash);
        }
        else
            s.append(f.Nomer);
    }

    private static String ForClipboardExt( Fave f )
    {
        StringBuilder s = new StringBuilder();
        ForClipboardExt(f, s);
        return s.toString();
    }

    /**
     * With extension data and the android.content clipboard, stores a ClipData whose item holds
     * the visible text and a "<scheme>://group/<Ext>" URI that Util.GetExtGroupData can read back.
     * Without Ext, only the plain text is set.
     */
    private void Copy( String Text, String Ext )
    {
        ClipboardManager cm = GetClipboard();

        if( Ext != null )
        {
            if( cm instanceof android.content.ClipboardManager )
            {
                android.content.ClipboardManager acm = (android.content.ClipboardManager)cm;
                if( acm != null )
                {
                    ClipData cd = new ClipData( "", new String[]{ "text/plain" }, new ClipData.Item(Text, null,
                            Uri.parse(App.LANG("welverix", "jishop") + "://group/" + Ext) ) );
                    acm.setPrimaryClip(cd);
                }
            }
        }
        else
            cm.setText(Text);
    }

    /**
     * Plain text of an item: element [0] of RenderTango with flags 1 for a word, or the kanji
     * string for a kanji.
     */
    private static String JText( Fave f )
    {
        return f.Tango() ? RenderTango(f.Hash, 1)[0] : DB.StringByNomer(f.Nomer);
    }

    private void Copy( Fave f )
    {
        Copy(JText(f), ForClipboardExt(f));
    }

	/**
	 * Copies the whole group: the visible texts are joined with no separator, and the extension
	 * items with '.'. A hard kanji 45 followed by a normal word with hash 123 gives extension
	 * "H45.T123".
	 */
	private void CopyAll()
	{
		StringBuilder s = new StringBuilder();
		StringBuilder e = new StringBuilder();

		// Reads the unfiltered array, so the copy holds every item of the group whatever the
		// current view filter is.
		for( Fave f : GetKanjiArray(m_Sel) )
		{
			s.append( JText(f) );
			if( e.length() > 0 )
				e.append('.');
			ForClipboardExt( f, e );
		}

		Copy(s.toString(), e.toString());
	}

	/**
	 * Both indices refer to the unfiltered array, so with a filter active an item can swap with a
	 * neighbour that is hidden from the list.
	 */
	private void Move(int From, int To)
	{
		m_File.Exchange( m_Sel, From, To );
        SetDirty();
		m_KanjiAda.Reload();
	}

    /**
     * Serializes the full file, with user data, into a byte array for the network export.
     */
    private byte[] SaveToMemory() throws IOException
    {
        ByteArrayOutputStream bufos = new ByteArrayOutputStream();
        m_File.SaveEx(bufos, UserDB());
        byte[] arr = bufos.toByteArray();
        bufos.close();
        return arr;
    }

	/**
	 * After merging, the imported nicknames are applied, both adapters are refreshed if the tab
	 * views exist, and SaveChanges writes at once instead of waiting for the 60-second autosave.
	 */
	private void Merge( GroupFile Other, HashNickSet Nicks, StringLog log )
	{
		m_File.Merge(Other, log);
        SetDirty();

        // Nicks is null for Windows imports, and it may also hold no entries.
        if( Nicks != null && Nicks.a != null && Nicks.a.length > 0 )
        {
            ApplyNicks(Nicks);
        }

		if( m_KanjiAda != null )
            m_KanjiAda.Reload();

		if( m_GroupsAda != null )
            m_GroupsAda.Reload();

        SaveChanges();
	}

    /**
     * Writes each imported hash-to-nickname pair into the user database; a later pair for the same
     * hash is written after an earlier one.
     */
    private void ApplyNicks( HashNickSet Nicks )
    {
        UserDB db = UserDB();
        for( HashNick hn : Nicks.a )
            db.SetNick(hn.Hash, hn.Nick);
    }

	private ProgressDialog GetProgress( int msgid )
	{
		return new DownloadProgressDialog(this, msgid);
	}

	/**
	 * Receives the name entered in FaveRename and stores it as the user nickname for word m_KSel,
	 * which the Rename menu item shows only for words.
	 */
	@Override
	public void Call(String arg)
    {
		long h = m_File.GetFave(m_Sel, m_KSel).Hash;
		UserDB().SetNick(h, arg);
		m_KanjiAda.Reload();
	}



    /**
     * Delete is enabled only while more than one group exists, matching the check in OnMenu;
     * exactly one view filter item is checked.
     */
    @Override
	public void RefreshMenu( Menu menu )
	{
		menu.findItem(R.id.DeleteGroup).setEnabled( m_File.NumGroups() > 1 );
        menu.findItem(R.id.ViewAll).setChecked(m_Filter == Filter.All);
        menu.findItem(R.id.ViewHardOnly).setChecked(m_Filter == Filter.HardOnly);
        menu.findItem(R.id.ViewNotEasy).setChecked(m_Filter == Filter.NotEasy);
	}

	/**
	 * Number of items in the current group before filtering.
	 */
	private int KCount()
	{
		return m_File.GetKanjiCount(m_Sel);
	}

	private boolean Empty()
	{
		return KCount() == 0;
	}

	/**
	 * Renders a word with flags 3 and replaces element [1] with the user nickname when one exists.
	 * On OutOfMemoryError it logs the hash and returns two empty strings, so callers that index
	 * [0] and [1] keep working.
	 */
	private String[] RenderTangoEx(long h)
	{
	    try
        {
            String[] k = RenderTango(h, 3);
            String UserDef = UserDB().GetNick(h);
            if( UserDef != null )
                k[1] = UserDef;

            return k;
        }
        catch( OutOfMemoryError oom )
        {
            Log.e( "Welverix", "===== OOM on tango " + Long.toString(h) );
            return new String[]{ "", "" };
        }
	}

	/**
	 * Implemented in native code; callers use elements [0] and [1] of the result.
	 */
	private static native String[] RenderTango(long h, int flags);

	/**
	 * Spinner drop-down label, for example "Verbs (12)" for a group named Verbs with 12 items.
	 */
	private String GetGroupTitleText( int i )
	{
		return m_File.GroupName(i) + " (" + Integer.toString(m_File.GetKanjiCount(i)) + ")";
	}


    /**
     * Adds a kanji to the selected group; the dirty flag, refresh and context menu step are shared
     * with the other add paths through AfterAdd.
     */
    public void Add(short nomer, Fave.Flags flag, GroupFile.Fave.Origin origin)
    {
        m_File.AddKanji(m_Sel, nomer, flag, origin);
        AfterAdd();
    }

	public void Add(short nomer, GroupFile.Fave.Origin origin)
	{
        Add(nomer, Fave.Flags.Normal, origin);
	}

    /**
     * Marks the data dirty and refreshes the list when it exists. When the group has just reached
     * exactly one item, the context menu registration and listener are set again on the list.
     */
    private void AfterAdd()
    {
        SetDirty();
        if( m_KanjiAda != null )
            m_KanjiAda.Reload();
        if( KCount() == 1 && m_TheList != null )
        {
            Main().registerForContextMenu(m_TheList);
            m_TheList.setOnCreateContextMenuListener(m_KanjiAda);
        }
    }

    /**
     * Adds a word by hash to the selected group, with the Normal flag.
     */
    public void AddTango(long tangohash, GroupFile.Fave.Origin origin)
	{
		m_File.AddTango(m_Sel, tangohash, Fave.Flags.Normal, origin);
        AfterAdd();
	}

	/**
	 * One prompt serves both commands: position -1 asks for a new group name, and any other
	 * position renames that group and starts with its current name.
	 */
	private class RenameDlg extends PromptDlg
	{
		private int m_Pos;

		public RenameDlg(Context ctx, int Pos)
		{
			super(ctx);

			m_Pos = Pos;				

			if( Pos == -1 )
			{
				setTitle(R.string.IDS_GROUPNEW);
				TextView prompt = (TextView)findViewById(R.id.TheMessage);
				prompt.setText(R.string.IDSC_GROUPNEWNAME);
			}
			else
			{
				setTitle(R.string.IDS_GROUPRENAME);
				m_Edit.setText( m_File.GetGroup(Pos).Name );
			}
		}

		/**
		 * A newly added group becomes the spinner selection through a posted call; a rename keeps
		 * the current selection.
		 */
		@Override
		protected void OnDone(String arg)
		{
            int np = -1;
			if( m_Pos == -1 )
				np = m_File.AddGroup(arg);
			else
				m_File.RenameGroup(m_Pos, arg);

			m_GroupsAda.Reload();
            SetDirty();
            if( np != -1 )
            {
                final int ns = np;
                Main().Post(new Runnable(){@Override public void run()
                {
                    m_TheSpin.setSelection(ns);
                }});
            }

			Main().RefreshMenu();
		}
	}

    /**
     * Writes the file only when dirty, then stores the selected group index if it changed. A
     * failed write leaves m_bDirty set, so the next SaveChanges tries again; of all failures only
     * running out of space is reported to the user.
     */
    public void SaveChanges()
    {
        if( m_bDirty )
        {
            try
            {
                m_File.Save(m_FileName);
                SetDirty(false);                
            }
            catch(IOException e)
            {
                if( Util.IsOutOfSpaceError(e) )
                    Toast.makeText(this, R.string.IDS_GROUPSAVEOUTOFSPACE, Toast.LENGTH_SHORT).show();
                // (No other action)
            }
        }

        // The preference is written even when the file save failed, because it is checked
        // separately.
        if( m_Sel != m_SavedSel )
        {
            GetPrefsEdit().putInt("GroupNo", m_Sel).apply();
            m_SavedSel = m_Sel;
        }
    }

	/**
	 * Scroll position saved per group: Index is the first visible row and Pos is that row's top
	 * offset in pixels, used with setSelectionFromTop.
	 */
	static class GroupData
	{
		public int Index;
		public int Pos;
	}

	/**
	 * Spinner adapter over the group names of m_File. It keeps its own observer list, and Reload
	 * notifies them after groups are added, renamed, deleted or merged.
	 */
	private class GroupsAdapter implements SpinnerAdapter, AdapterView.OnItemSelectedListener
	{
		final ArrayList<DataSetObserver> m_Obs = new ArrayList<DataSetObserver>();

		GroupsAdapter()
		{
		}

		/**
		 * Drop-down rows show the name with the item count, while the closed spinner in getView
		 * shows the name alone.
		 */
		@Override
		public View getDropDownView(int pos, View view, ViewGroup parent)
		{
			if( view == null )
				view = getLayoutInflater().inflate(R.layout.groupitemdrop, parent, false);

			TextView e = (TextView)view.findViewById(R.id.TheName);
			e.setText( GetGroupTitleText(pos) );

			return view;
		}

		@Override
		public int getCount()
		{
			return m_File.NumGroups();
		}

		@Override
		public Object getItem(int pos)
		{
			return null;
		}

		@Override
		public long getItemId(int pos)
		{
			return pos;
		}

		@Override
		public int getItemViewType(int pos)
		{
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent)
		{
			if( view == null )
				view = getLayoutInflater().inflate(R.layout.groupitem, parent, false);

			TextView e = (TextView)view.findViewById(R.id.TheName);
			e.setText( m_File.GroupName(pos) );

			return view;
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public boolean isEmpty()
		{
			return m_File.NumGroups() == 0;
		}

		/**
		 * Ignores an observer already registered, so one onChanged per observer per Reload.
		 */
		@Override
		public void registerDataSetObserver( DataSetObserver observer )
		{
			if( !m_Obs.contains(observer) )
				m_Obs.add(observer);
		}

		@Override
		public void unregisterDataSetObserver( DataSetObserver observer )
		{
			int n = m_Obs.indexOf(observer);
			if( n != -1 )
				m_Obs.remove(n);
		}

		void Reload()
		{
			int n = m_Obs.size();
			for( int i = 0; i < n; i ++ )
				m_Obs.get(i).onChanged();
		}

		/**
		 * On a real group change, stores the old group's scroll position in its GroupData,
		 * switches m_Sel, resets a non-All filter and reloads the list.
		 */
		@Override
		public void onItemSelected( AdapterView<?> parent, View selectedView, final int pos, long id )
		{
			if( pos != m_Sel )
			{
				GroupData gd = m_File.GetGroupData(m_Sel);
				if( gd == null )
				{
					gd = new GroupData();
					m_File.SetGroupData(m_Sel, gd);
				}

				// getChildAt(0) is null when the list has no child views, and the offset is then
				// 0.
				gd.Index = m_TheList.getFirstVisiblePosition();
				View first = m_TheList.getChildAt(0);
				gd.Pos = first != null ? first.getTop() : 0;

				m_Sel = pos;
                if( m_Filter != Filter.All )
                {
                    m_Filter = Filter.All;
                    Main().RefreshMenu();
                }
				m_KanjiAda.Reload();

				// Only groups visited before have saved data; the restore is posted so it runs
				// after the reload, when the list holds the new group's rows.
				final GroupData restore = m_File.GetGroupData(pos);
				if( restore != null )
				    Main().Post(new Runnable(){@Override public void run()
                    {
                        m_TheList.setSelectionFromTop(restore.Index, restore.Pos);
                    }});
			}
		}

		@Override
		public void onNothingSelected( AdapterView<?> parent )
		{
		}
	}

	/**
	 * List adapter that maps each row to an index in the group through m_FilteredFaves. When the
	 * filter leaves nothing, it shows one message row, whose id 0 keeps clicks and context menus
	 * from reaching the items.
	 */
	private class KanjiAdapter implements ListAdapter, OnCreateContextMenuListener, OnItemClickListener
	{
		final ArrayList<DataSetObserver> m_Obs = new ArrayList<DataSetObserver>();
        private int[] m_FilteredFaves = null;

        public KanjiAdapter()
        {
            FilterFaves();
        }

        /**
         * Rebuilds the row-to-item map for group m_Sel. All uses the identity range; other filters
         * count the matches first, then fill an array of that size. If items 0 and 2 of three
         * match, the map is {0, 2} and row 1 shows item 2.
         */
        private void FilterFaves()
        {
            int NumFaves = KCount();
            if( m_Filter == Filter.All )
                m_FilteredFaves = Combi.Range(NumFaves);
            else
            {
                int j = 0, n = 0;
                for( int i = 0; i < NumFaves; i++ )
                    if( m_File.GetFave(m_Sel, i).InDifficultyFilter(m_Filter) )
                        j++;

                m_FilteredFaves = new int[j];

                for( n = 0, j = 0; n < NumFaves; n ++ )
                    if( m_File.GetFave(m_Sel, n).InDifficultyFilter(m_Filter) )
                    {
                        m_FilteredFaves[j ++] = n;
                    }
            }
        }

        private boolean FilteredEmpty()
        {
            return m_FilteredFaves.length == 0;
        }

		@Override public boolean areAllItemsEnabled(){ return true; }

		@Override
		public boolean isEnabled( int position )
		{
			return true;
		}

		@Override
		public int getCount()
		{
			int NumFaves = m_FilteredFaves.length;

			return NumFaves == 0 ? 1 : NumFaves; // One placeholder row when empty
		}

		@Override
		public Object getItem(int pos)
		{
			return null;
		}

		/**
		 * Real rows return id 1 and the message row id 0; onItemClick uses this to ignore taps on
		 * the message row.
		 */
		@Override
		public long getItemId(int pos)
		{
			return FilteredEmpty() ? 0 : 1;
		}

		/**
		 * Two view types keep a recycled message view from being reused for an item row, and the
		 * other way around.
		 */
		@Override
		public int getItemViewType(int pos)
		{
            return FilteredEmpty() ? 1 : 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent)
		{
            boolean bEmpty = FilteredEmpty();
			if( view == null )
				view = getLayoutInflater().inflate(bEmpty ? R.layout.emptylist : R.layout.kanjiitem, parent, false);

            // Tells an empty group apart from a group whose items are all hidden by the filter.
            if( bEmpty )
                ((TextView)view.findViewById(R.id.Message)).setText(Empty() ? R.string.IDS_EMPTYGROUP : R.string.IDS_NONEINFILTER);
            else
            {
                // Fill in TextViews
                Fave Fav = m_File.GetFave(m_Sel, m_FilteredFaves[pos]);
                // The nickname view is also coloured below by the item's difficulty flag.
                TextView nick = (TextView)view.findViewById(R.id.TheNick);

                if( Fav.Tango() )
                {
                    String[] texts = RenderTangoEx(Fav.Hash);
                    ((TextView)view.findViewById(R.id.TheKanji)).setText(texts[0]);
                    nick.setText(texts[1]);
                }
                else try
                {
                    // Only positive kanji numbers are drawn; index exceptions from the lookups
                    // show "?" as the nickname.
                    short n = Fav.Nomer;
                    if( n > 0 )
                    {
                        ((TextView)view.findViewById(R.id.TheKanji)).setText( DB.StringByNomer(n) );
                        nick.setText( DB.GetNick(n) );
                    }
                }
                catch( ArrayIndexOutOfBoundsException e )
                {
                    nick.setText("?");
                }
                catch( StringIndexOutOfBoundsException e )
                {
                    nick.setText("?");
                }

                // Applied on every bind because recycled views also pass through here.
                Util.SetJFont(view, R.id.TheKanji);

                // Easy, Hard and Normal each get a fixed ARGB colour for the nickname.
                if( Fav.Flag == Fave.Flags.Easy )
                    nick.setTextColor(0xFF808080);
                else if( Fav.Flag == Fave.Flags.Hard )
                    nick.setTextColor(0xFFB00000);
                else
                    nick.setTextColor(0xFFFFFFFF);
            }

			return view;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public boolean isEmpty()
		{
			return false;
		}

		@Override
		public void registerDataSetObserver( DataSetObserver observer )
		{
			if( !m_Obs.contains(observer) )
				m_Obs.add(observer);
		}

		@Override
		public void unregisterDataSetObserver( DataSetObserver observer )
		{
			int n = m_Obs.indexOf(observer);
			if( n != -1 )
				m_Obs.remove(n);
		}

		/**
		 * The filter map must be rebuilt before observers are told, because they call getCount and
		 * getView again at once.
		 */
		void Reload()
		{
            FilterFaves();
			for( DataSetObserver o : m_Obs )
				o.onChanged();
		}

		/**
		 * Stores the pressed row's unfiltered index in m_KSel for the item menu actions. Move
		 * items are shown by position in the full group, and Rename appears only for words.
		 */
		@Override
		public void onCreateContextMenu( ContextMenu menu, View view, ContextMenuInfo menuInfo )
		{
            if( !FilteredEmpty() )
            {
			    int n = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
			    m_KSel = m_FilteredFaves[n];
			    getMenuInflater().inflate(R.menu.groupkanji, menu);
			    menu.findItem(R.id.MoveUp).setVisible( m_KSel > 0 );
			    menu.findItem(R.id.MoveDown).setVisible( m_KSel < KCount()-1 );
			    menu.findItem(R.id.Rename).setVisible( m_File.GetFave( m_Sel, m_KSel ).Tango() );
            }
		}

		/**
		 * Opens the item's details; a BogusIDException is turned into a debug report with the
		 * item's fields instead of a crash.
		 */
		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position, long id )
		{
			if( id == 1 )
            {
                Fave fv = m_File.GetFave(m_Sel, m_FilteredFaves[position]);
				try
                {
                    Main().FaveDisplay(fv);
                }
                catch( BogusIDException bid )
                {
                    App().SendDebugReport(
                            "ClickOnBogusKanjiFave", String.format(
                                "inner=%s\nwh=%s\nn=%d\nh=%x\nt=%s", bid.getCause().getMessage(),
                                    fv.Where, fv.Nomer, fv.Hash, fv.Tango() ));
                }
            }
		}
	}

    /**
     * Saves pending edits and the selection, then closes the import server if one was created.
     */
    public void OnDestroy()
    {
        SaveChanges();
        if( m_ImpSrv != null )
            m_ImpSrv.Close();
    }

	/**
	 * Nothing goes into the Bundle; the selected group is kept in preferences and the data in the
	 * group file.
	 */
	@Override public void SaveState( Bundle out ){}
	@Override public void RestoreState( Bundle in ){}

	public String[] GetGroupNames(boolean TangoOnly)
	{
		return m_File.GetGroupNames(TangoOnly);
	}

	public GroupFile.Fave[] GetKanjiArray(int GroupNo, Filter fFlag, ContentFilter cFlag)
	{
		return m_File.GetFaveArray(GroupNo, fFlag, cFlag);
	}

    public GroupFile.Fave[] GetKanjiArray(int GroupNo)
    {
        return m_File.GetFaveArray(GroupNo);
    }

    /**
     * Characters that may follow 'T' in a word hash in AddGroup, a '-' included, so negative
     * hashes parse.
     */
    private static boolean IsDigitDash( char c )
    {
        return Character.isDigit(c) || c == '-';
    }

	/**
	 * Creates a group from a string of characters. Each code point is a kanji, except 'T', which
	 * starts a word hash of digits and dashes that is added only when DB.CheckTHash accepts it.
	 * "日T123語" adds 日, the word with hash 123, and 語.
	 */
	public void AddGroup(String Name, String ListData, GroupFile.Fave.Origin origin)
    {
        int n = m_File.AddGroup(Name);
        for( int i = 0; i < ListData.length(); i ++ )
        {
            int nUni = Util.UniAt(ListData, i);
            // A code point of 0x10000 or above takes two chars, so the extra step skips the second
            // char.
            if( nUni >= 0x10000 )
                i ++;

            if( nUni == 'T' )
            {
                int j = i+1;
                while( j < ListData.length() && IsDigitDash(ListData.charAt(j)) )
                    j ++;

                long h = Long.parseLong( ListData.substring(i+1, j) );
                if( DB.CheckTHash(h) )
                    m_File.AddTango(n, h, Fave.Flags.Normal, origin);
                // Leaves i on the last hash char, so the loop's i++ continues right after the
                // hash.
                i = j - 1;
            }
            else
                m_File.AddKanji( n, (short)DB.NomerFromUniEx(nUni), Fave.Flags.Normal, origin );
        }

        SetDirty();
        if( m_GroupsAda != null )
            m_GroupsAda.Reload();
    }

    /**
     * Data received over the network is merged only after the user agrees; cancelling or answering
     * No discards it.
     */
    public void ProcessImport(final byte[] TheData)
    {
        Log.d("welverix", "ProcImp");
        // Need to ask user the question
        new AlertDialog.Builder(this).setCancelable(true).setMessage(R.string.IDS_RECEIVEDGROUPS).setPositiveButton(R.string.IDS_YES, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                GroupFile Other = new GroupFile();
                ByteArrayInputStream stm = new ByteArrayInputStream(TheData);
                HashNickSet Nicks = new HashNickSet();

                try
                {
                    // Imported items are tagged ImportedOverAir; a load that returns false gets
                    // the bad-file alert and nothing is merged.
                    if( !Other.LoadEx(stm, Nicks, DummyStringLog.Dummy(), GroupFile.Fave.Origin.ImportedOverAir) )
                    {
                        new AlertDialog.Builder(Groups.this).setMessage(R.string.IDS_BADGROUPFILE).setCancelable(true).create().show();
                        return;
                    }
                    Merge(Other, Nicks, DummyStringLog.Dummy());
                }
                catch(IOException e)
                {
                    new AlertDialog.Builder(Groups.this).setMessage(R.string.IDS_IMPORTERROR).setCancelable(true).create().show();
                }
            }
        }).setNegativeButton(R.string.IDS_NO, null).create().show();
    }

    /**
     * Serializes the whole file to memory and hands it to ExportClient with the progress dialog
     * and the caller's dialog. If serializing fails, the progress dialog is dismissed and nothing
     * is sent.
     */
    public void ExportTo(InetAddress address, int port, Dialog dlg) 
    {
        ProgressDialog sd = GetProgress(R.string.IDS_EXPORTING);
        try
        {
            ExportClient.ExportTo(sd, Main(), address, port, dlg, SaveToMemory());
        }
        catch( IOException e )
        {
            sd.dismiss();
        }
    }

    /**
     * API 19 and later use the document picker with REQCODE_IMPORTFROMCARD. Older devices list
     * .kdg and .ksg files at the root of external storage, in any letter case. None gives an
     * alert, one is imported directly, and several open a chooser.
     */
    private void ImportFileFromCard()
    {
        Feature(Feat.IMPORTC);
        if( Util.HaveExternalStorage() )
        {
            if( Util.SDKLevel() >= 19 )
            {
                Main().OpenFileForReading(Main.REQCODE_IMPORTFROMCARD);
            }
            else
            {
                Util.RequestStorageRead(Main(), new Runnable(){ public void run()
                {
                    File sd = Environment.getExternalStorageDirectory();
                    String[] availfiles = sd.list(new FilenameFilter()
                    {
                        @Override
                        public boolean accept(File file, String name)
                        {
                            name = name.toLowerCase();
                            return name.endsWith(".kdg") || name.endsWith(".ksg");
                        }
                    });
                    if( availfiles == null || availfiles.length == 0 )
                        Alert(R.string.IDS_NOKDG);
                    else if( availfiles.length > 1 )
                        new ChooseDlg(Main(), sd, availfiles, ( File f ) -> ImportFileFromCard(f)).show();
                    else
                        ImportFileFromCard(new File(sd, availfiles[0]));
                }});
            }
        }
        else
            Alert(R.string.IDS_NOSDCARD);
    }

    /**
     * A .kdg name is read by GroupFileFromWindows; every other name is read as the app's own
     * format with nicknames, tagged ImportedSD, and any failure stops before the merge.
     */
    private void ImportFileFromCard( File TheFile )
    {
        GroupFile   File = null;
        HashNickSet Nicks = null;

        if( TheFile.getName().toLowerCase().endsWith(".kdg") )
        {
            GroupFileFromWindows grpwin = new GroupFileFromWindows();
            if( grpwin.Import(this, TheFile, App()) )
                File = grpwin;
            else
            {
                Alert(String.format(getString(R.string.IDS_BADKDG), TheFile.getName()));
                return;
            }
        }
        else
        {
            try
            {
                File = new GroupFile();
                Nicks = new HashNickSet();
                boolean bLoaded;
                // The stream is closed before the result is checked, also when LoadEx throws.
                try(FileInputStream stm = new FileInputStream(TheFile)) {
                    bLoaded = File.LoadEx(stm, Nicks, DummyStringLog.Dummy(), GroupFile.Fave.Origin.ImportedSD);
                }
                if( !bLoaded )
                {
                    Alert(R.string.IDS_BADGROUPFILE);
                    return;
                }
            }
            catch(IOException e)
            {
                // Unlike the other import paths, an IOException here is also sent as an exception
                // report.
                Main().App().SendExceptionReport(e);
                Alert(R.string.IDS_IMPORTERROR);
                return;
            }
        }

        Merge(File, Nicks, DummyStringLog.Dummy());
        Toast.makeText(Groups.this, getString(R.string.IDS_MERGEOK), Toast.LENGTH_SHORT).show();
    }

    /**
     * Called when item flags change outside this tab; the list is reloaded only if the changed
     * group is shown and the adapter exists.
     */
    public void OnMarksChanged(int nGroup)
    {
        SetDirty();

        if( nGroup == m_Sel )
            if( m_KanjiAda != null )
                m_KanjiAda.Reload();
    }

    /**
     * Copies the given items into a new group, keeping each item's flag but giving all of them the
     * new origin, and selects the group through a posted call once the spinner exists.
     */
    public void CreateGroup( String Name, GroupFile.Fave[] Faves, GroupFile.Fave.Origin origin )
    {
        final int NewPos = m_File.AddGroup(Name);
        for( GroupFile.Fave f : Faves )
        {
            if( f.Tango() )
                m_File.AddTango(NewPos, f.Hash, f.Flag, origin);
            else
                m_File.AddKanji(NewPos, f.Nomer, f.Flag, origin);
        }

        if( m_GroupsAda != null )
            m_GroupsAda.Reload();
        SetDirty();
        if( m_TheSpin != null )
        {
            Main().Post(new Runnable()
            {
                @Override
                public void run()
                {
                    m_TheSpin.setSelection(NewPos);
                }
            });
        }
        Main().RefreshMenu();
    }

    /**
     * Loads Groups.ksg from the root of external storage and logs the load log when loading
     * succeeds; nothing is merged into m_File, and I/O errors are ignored.
     */
    public void OnDebug()
    {
        try(FileInputStream fstm = new FileInputStream(new File(Environment.getExternalStorageDirectory(), "Groups.ksg")))
        {
            GroupFile Other = new GroupFile();
            HashNickSet Nicks = new HashNickSet();
            StringLog log = DummyStringLog.Dummy();

            if( Other.LoadEx(fstm, Nicks, log, GroupFile.Fave.Origin.ImportedWindows) )
                Log.d("Welverix", log.toString());
        }
        catch( IOException e )
        {

        }
    }
}
