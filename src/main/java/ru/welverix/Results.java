/*
 * Shows search results as a list and opens the chosen one in an entry view. Each result is an int:
 * either a kanji number, or a compound offset with RESF_TANGO set, which native code renders.
 * SetResults only stores the results and marks them dirty, and OnActivate then shows them; a
 * single result opens the entry straight away. Views are stacked in m_TabFrame: a fixed first
 * child, the entry view on phones, and overlays above them that back handling pops. On a two-pane
 * layout the entry lives in EntryFrame instead. An added panel takes over the menu until PanelOff,
 * and m_MenuDirty defers menu rebuilds to RefreshMenu.
 */
package ru.welverix;

import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import ru.welverix.util.BogusIDException;
import ru.welverix.util.Util;

public class Results extends TabBase
        implements  TabHost.TabContentFactory,
                    Main.TabController,
                    AdapterView.OnItemClickListener,
                    Main.TabContentContainer,
                    Main.TabWithOrientation,
                    AdapterView.OnItemLongClickListener {
    /**
     * The top bit marks a compound. The low 31 bits are its offset for RenderCompound.
     */
    private static final int RESF_TANGO = 0x80000000;

    private final ListView m_TheList;
    private final ResultsAdapter m_TheAdapter;
    /**
     * Null means no search yet, and the adapter then shows one placeholder row.
     */
    private int[] m_Results = null;
    private String m_Ctxt = null;

    /**
     * SetResults sets it and DisplayResults clears it, so OnActivate only reloads the list after
     * new results arrive.
     */
    private boolean m_ResultsDirty = false;

    private Entry m_Entry;

    private FrameLayout m_EntryFrame, m_TabFrame;
    /**
     * True when the layout has a separate EntryFrame for the entry view. Otherwise the entry
     * shares m_TabFrame.
     */
    private boolean m_Pad;
    private Main.TabPanel m_Panel;
    private boolean m_MenuDirty;

    private class ResultsAdapter implements ListAdapter
    {
        /**
         * Only one observer is kept: registering replaces it, and unregistering clears it whatever
         * the argument.
         */
        DataSetObserver m_Obs;
        public ResultsAdapter() { m_Obs = null; }

        void Reload()
        {
            if (m_Obs != null)
                m_Obs.onChanged();
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }
        @Override
        public int getItemViewType(int i) {
            // There are three view types, so recycled rows from the placeholder and item layouts
            // never mix: 0 is the placeholder, 1 a kanji and 2 a compound.
            return (m_Results != null) ? ((m_Results[i]&RESF_TANGO) == 0 ? 1 : 2) : 0;
        }

        /**
         * Never empty, because a null result set still shows the placeholder row.
         */
        @Override
        public boolean isEmpty() { return false; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null)
                convertView = getLayoutInflater().inflate(
                                m_Results != null ? R.layout.kanjiitem : R.layout.emptylist,
                                parent, false);

            if (m_Results != null) {
                int item = m_Results[position];

                if ((item & RESF_TANGO) == 0) {
                    ((TextView)convertView.findViewById(R.id.TheKanji)).setText(DB.StringByNomer(item));
                    ((TextView)convertView.findViewById(R.id.TheNick)).setText(DB.GetNick(item));
                }
                else {
                    try {
                        // Clearing the flag gives the offset, for example 0x80000005 becomes 5.
                        int ji = item & 0x7FFFFFFF;
                        String[] params = RenderCompound(ji);
                        ((TextView) convertView.findViewById(R.id.TheKanji)).setText(params[0]);
                        ((TextView) convertView.findViewById(R.id.TheNick)).setText(params[1]);
                    }
                    catch (IllegalArgumentException ex) {
                        // A bad offset is reported together with the search context and the
                        // offset, and the row is shown blank.
                        Main().App().SendDebugReport("BadTOffInResults",
                        String.format("Search:%s\nResCode:%d\nTOffs:%s", m_Ctxt,
                                item & 0x7FFFFFFF, ex.getMessage()));
                        ((TextView) convertView.findViewById(R.id.TheKanji)).setText("");
                        ((TextView) convertView.findViewById(R.id.TheNick)).setText("");
                    }
                }

                Util.SetJFont(convertView, R.id.TheKanji);
            }
            return convertView;
        }

        @Override public void registerDataSetObserver(DataSetObserver observer) { m_Obs = observer; }
        @Override public void unregisterDataSetObserver(DataSetObserver observer) { m_Obs = null; }

        @Override public boolean areAllItemsEnabled() { return true; }
        @Override public boolean isEnabled(int i) { return true; }

        /**
         * One placeholder row when there are no results yet; an empty array gives zero rows.
         */
        @Override public int getCount() { return m_Results != null ? m_Results.length : 1; }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id is the raw result value with its flag. 0x80000005 becomes -2147483643L, and
            // casting it back to int restores it. The placeholder's id is 0.
            return m_Results != null ? m_Results[position] : 0;
        }

        @Override public boolean hasStableIds() { return true; }
    }

    public Results(Main tabActivity) {
        super(tabActivity);
        m_TheAdapter = new ResultsAdapter();
        m_Entry = null;
        m_TabFrame = m_EntryFrame = null;
        m_Panel = null;
        m_MenuDirty = true;

        m_vw = getLayoutInflater().inflate(R.layout.results, null);
        m_TheList = (ListView)findViewById(R.id.TheList);
        m_TheList.setAdapter(m_TheAdapter);
        m_TheList.setOnItemClickListener(this);
        m_TheList.setOnItemLongClickListener(this);

        m_TabFrame = (FrameLayout)findViewById(R.id.TheFrame);

        // A layout that has an EntryFrame is a two-pane layout.
        if ((m_EntryFrame = (FrameLayout)findViewById(R.id.EntryFrame)) != null)
            m_Pad = true;
        else {
            m_EntryFrame = m_TabFrame;
            m_Pad = false;
        }
    }

    @Override public View createTabContent(String s) {
        return m_vw;
    }

    public void SetResults(int[] results, String ctxt) {
        m_Results = results;
        m_ResultsDirty = true;
        m_Ctxt = ctxt;
    }

    public void EntryDisplay(int res) throws BogusIDException {
        ActivateEntry();
        m_Entry.EntryDisplay(res);
        Main().RefreshMenu();
    }

    private void ActivateEntry() {
        if (m_Entry == null) {
            m_Entry = new Entry(Main());
            m_EntryFrame.addView(m_Entry.GetView());
        }

        // Pivot is the number of permanent children: the first child, plus the entry view on
        // phones. Everything above the pivot is an overlay and gets removed.
        int pivot = m_Pad ? 1 : 2;
        while (m_TabFrame.getChildCount() > pivot)
            m_TabFrame.removeViewAt(pivot);

        PanelOff();

        // The entry view is reattached only when its frame lacks it: EntryFrame empty on two-pane,
        // or only the first child left on phones, for example after OnTryDismiss removed the
        // entry.
        if (m_EntryFrame.getChildCount() == (m_Pad ? 0 : 1)) {
            m_EntryFrame.addView(m_Entry.GetView());
            m_Entry.GetView().requestFocus();
        }
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id)
    {
        // Id 0 is the placeholder row, which opens nothing.
        if (id != 0)
            EntryDisplay((int)id);
    }

    @Override public void BuildMenu(Menu menu) {
        // Only marks the menu; RefreshMenu rebuilds it.
        m_MenuDirty = true;
    }

    @Override public void RefreshMenu(Menu menu) {
        if (m_MenuDirty) {
            // The menu is rebuilt from scratch only when marked dirty, from the panel if there is
            // one and otherwise from the entry menu.
            menu.clear();

            if (m_Panel != null)
                m_Panel.BuildMenu(menu);
            else
                getMenuInflater().inflate(R.menu.entry, menu);

            m_MenuDirty = false;
        }

        // Item state is refreshed on every call, even when the menu was not rebuilt.
        if (m_Panel != null)
            m_Panel.RefreshMenu(menu);
        else
            m_Entry.RefreshMenu(menu);
    }

    @Override public boolean NeedMenu() {
        // A menu is needed when the entry view is the top child (1 child on two-pane, 2 on phones)
        // or when the panel asks for one.
        return
            m_TabFrame.getChildCount() == (m_Pad ? 1 : 2) && m_Entry != null ||
            m_Panel != null && m_Panel.NeedMenu();
    }

    @Override public boolean OnMenu(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.BackToEntry) {
            ActivateEntry();
            return true;
        }

        return m_Panel != null ? m_Panel.OnMenu(menuItem) : m_Entry.OnMenu(menuItem, this);
    }

    private void DisplayResults()
    {
        m_TheAdapter.Reload();
        if (m_Results.length > 0)
            m_TheList.setSelection(0);

        if (m_Pad)
            m_TheList.setVisibility(m_Results.length < 2 ? View.GONE : View.VISIBLE);

        m_ResultsDirty = false;
    }

    @Override public void OnActivate() {
        if (m_ResultsDirty) {
            SIPOff();
            DisplayResults();

            // Exactly one result opens the entry; several pop every view above the first child.
            // With zero results the frame is left as it is.
            if (m_Results.length == 1)
                EntryDisplay(m_Results[0]);
            else
            if (m_Results.length > 1) {
                while (m_TabFrame.getChildCount() > 1)
                    m_TabFrame.removeViewAt(1);
                PanelOff();
            }
        }

        // Focus goes to the entry on a two-pane layout when nothing is stacked, and otherwise to
        // the top child.
        if (m_Pad && m_Entry != null && m_TabFrame.getChildCount() == 1)
            m_Entry.GetView().requestFocus();
        else
            m_TabFrame.getChildAt(m_TabFrame.getChildCount()-1).requestFocus();
    }

    private void PanelOff() {
        if (m_Panel != null) {
            m_Panel = null;
            m_MenuDirty = true;
            Main().RefreshMenu();
        }
    }

    @Override public void OnPrefsUpdate(SharedPreferences prefs) {
        if (m_Entry != null)
            m_Entry.OnPrefsUpdate(prefs);
        EntryRerender();
    }

    @Override public boolean OnTryDismiss() {
        // An overlay above the entry is popped first.
        if (m_TabFrame.getChildCount() > 2) {
            m_TabFrame.removeViewAt(m_TabFrame.getChildCount()-1);
            PanelOff();
            return true;
        }
        // Next, the entry may handle back itself.
        if (m_Entry != null && m_Entry.OnTryDismiss())
            return true;
        // Last, the entry view is removed to reveal the list, but only if there are results to
        // show.
        if (m_TabFrame.getChildCount() == 2 && m_Results != null && m_Results.length > 0) {
            m_TabFrame.removeViewAt(m_TabFrame.getChildCount()-1);
            PanelOff();
            return true;
        }
        return false;
    }

    public void ProcessEntryCommand(String cmd) {
        if (m_Entry != null)
            m_Entry.ProcessCommand(cmd, this);
    }

    public void EntryRerender() {
        if (m_Entry != null)
            m_Entry.Rerender();
    }

    @Override
    public void RestoreState(Bundle savedState) {
        int[] results = savedState.getIntArray("Results");
        int[] offsets = savedState.getIntArray("ResultsNative");

        // Both arrays are required. The native offsets are restored before DisplayResults can
        // render compound rows.
        if (results != null && offsets != null) {
            RestoreOffsets(offsets);
            // The prefix marks the context in debug reports as restored.
            SetResults(results, "Restored " +
                    savedState.getString("ResultsCtxt", ""));
            DisplayResults();
        }

        Bundle entryState = savedState.getBundle("EntryState");
        if (entryState != null) {
            ActivateEntry();
            m_Entry.RestoreState(entryState);
        }
    }

    @Override
    public void SaveState(Bundle outState) {
        if (m_Results != null) {
            outState.putIntArray("Results", m_Results);
            outState.putIntArray("ResultsNative", Offsets());
            if (m_Ctxt != null)
                outState.putString("ResultsCtxt", m_Ctxt);
        }

        if (m_Entry != null) {
            Bundle entryState = new Bundle();
            m_Entry.SaveState(entryState);
            outState.putBundle("EntryState", entryState);
        }
    }

    @Override
    public void AddPanel(Main.TabPanel panel) {
        // The panel's menu replaces the entry menu until PanelOff.
        m_Panel = panel;
        m_MenuDirty = true;
        Main().RefreshMenu();
    }

    private native static int[] Offsets();

    private native static void RestoreOffsets(int[] offsets);

    private native static String[] RenderCompound(int offset);

    @Override
    public FrameLayout GetFrame() {
        return m_TabFrame;
    }

    @Override
    public void SetupOrientation(boolean landscape) {
        if (m_Panel != null && m_Panel instanceof Main.TabWithOrientation)
            ((Main.TabWithOrientation)m_Panel).SetupOrientation(landscape);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only kanji results are added to a group; compounds and the placeholder are skipped.
        // Returning true consumes the long press.
        if (m_Results != null && (l & RESF_TANGO) == 0)
            Main().AddToGroup((short)l, GroupFile.Fave.Origin.AddedFromResults);
        return true;
    }
}
