/*
 * Shows a radical's information as HTML in a WebView, with a details button laid over its
 * bottom-right corner. The button opens a popup menu whose choices close the dialog and report
 * "select" or "collapse" to the sink. Links in the page go through Client: an internal link loads
 * another radical into the same WebView, and an external one closes the dialog. m_RID is not
 * changed by link navigation, so the sink always gets the radical the dialog was opened with.
 */
package ru.welverix;

import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import ru.welverix.util.CallbackN;
import ru.welverix.util.Util;

public class RadicalInfoDlg extends DialogBase implements View.OnClickListener
{
    private WebView m_wv;
    private int m_RID;
    private short m_PosID;
    private ContextMenuSink m_Sink;

    public interface ContextMenuSink
    {
        void OnRadicalInfoMenuSelect(int radID);
        void OnRadicalInfoMenuCollapse(int radID);
    }

    public RadicalInfoDlg(final Main main, int RID, ContextMenuSink sink) {
        super(main);

        m_RID = RID;
        m_Sink = sink;
        // Position ID from the search tab; -1 hides the Collapse item in the popup menu.
        m_PosID = main.SearchTab().GetRadPosID(RID);

        m_wv = new WebView(main);
        // The button's layout rules align to this ID, so the WebView needs it.
        m_wv.setId(R.id.TheWeb);
        m_wv.setTag("RadicalInfoDlg");
        m_wv.setWebViewClient(new Client());
        m_wv.getSettings().setBuiltInZoomControls(
                GetPrefs().getBoolean("ZoomControls", true));

        ImageButton btn = new ImageButton(main);
        btn.setImageResource(R.drawable.details);
        btn.setOnClickListener(this);
        btn.setBackgroundColor(Color.TRANSPARENT);

        RelativeLayout rl = new RelativeLayout(main);

        rl.addView(m_wv);
        rl.addView(btn);

        final float D = Util.Density();

        // This must come after addView: the RelativeLayout has by then given the button its own
        // LayoutParams type, which makes the cast valid.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)btn.getLayoutParams();

        // A 24 dp margin converted to pixels; at density 2.0 that is 48 px.
        rlp.bottomMargin = rlp.rightMargin = (int)(24.0f * D);
        rlp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.TheWeb);
        rlp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.TheWeb);

        btn.setLayoutParams(rlp);

        setTitle(R.string.IDS_RADINFOTITLE);
        setContentView(rl);

        LoadRadicalInfo(RID);
    }

    @Override public void onClick(View view)
    {
        short posID = m_PosID;

        final CallbackN OnClick = new CallbackN() {
            @Override public void Call(int id) {
                // The dialog is dismissed before the sink is told, for every menu item.
                dismiss();
                if (id == R.id.RadSelect)
                    m_Sink.OnRadicalInfoMenuSelect(m_RID);
                else if (id == R.id.RadCollapse)
                    m_Sink.OnRadicalInfoMenuCollapse(m_RID);
            }
        };

        PopupMenu pum = new PopupMenu(getContext(), view);
        pum.inflate(R.menu.rad);

        Menu menu = pum.getMenu();

        // The Info item is hidden because this dialog already shows the info.
        menu.findItem(R.id.RadInfo).setVisible(false);

        if (posID == -1)
            menu.findItem(R.id.RadCollapse).setVisible(false);

        pum.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                OnClick.Call(item.getItemId());
                return true; }
        });
        pum.show();
    }

    class Client extends RadicalInfoClient
    {
        public Client() {
            super(Main());
        }

        @Override void OnInternalNav(int rid) {
            LoadRadicalInfo(rid);
        }

        @Override void OnExternalNav() {
            RadicalInfoDlg.this.dismiss();
        }
    }

    void LoadRadicalInfo(int radid)
    {
        // The base URL lets relative references in the rendered HTML resolve to files under
        // assets/web.
        m_wv.loadDataWithBaseURL("file:///android_asset/web/", DB.RenderRadical(radid), "text/html", "utf-8", null);
    }
}
