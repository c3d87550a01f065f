/*
 * Shows a settings screen as one ListView whose rows come from two parallel arrays chosen by
 * region: sourceIds gives each row's kind, and stringArrayIds gives the string-array resource for
 * its text, where element 0 is the title and, for about rows, element 1 is the body. onCreate
 * picks dividerPosition for the region. onCreateView fills the tables before attaching
 * SettingsAdapter. The adapter turns each kind into a link row that opens a static web page, a
 * section header, an about row, or a sign-out switch for a photo source. Switch rows read login
 * status from GalleryLoginManager and sign out through it, using getSourceForIndex to map a
 * position to its source.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.GalleryLoginManager;
import com.alnoro.freeprints.tools.GalleryLoginManager.GallerySource;
import com.planetart.fpes.R;

public class SettingsListFragment extends BaseFragment {

    // Row kinds stored in sourceIds
    private static final int ITEM_SIGNOUT = 0;
    /**
     * getSourceForIndex matches these values as numeric literals, so renumbering a source kind
     * means changing that switch too.
     */
    private static final int ITEM_FACEBOOK = 1;
    private static final int ITEM_INSTAGRAM = 2;
    private static final int ITEM_DROPBOX = 3;
    private static final int ITEM_PICASA = 4;
    private static final int ITEM_GOOGLEDRIVE = 5;
    private static final int ITEM_ONEDRIVE = 6;
    private static final int ITEM_FLICKR = 7;
    private static final int ITEM_VERIZONCLOUD = 8;
    private static final int ITEM_AMAZON = 9;
    private static final int ITEM_ABOUT = 10;
    private static final int ITEM_COPYRIGHT = 11;
    private static final int ITEM_VERSION = 12;
    private static final int ITEM_SNAPFISH = 13;
    private static final int ITEM_LEGAL = 14;
    private static final int ITEM_PRIVACY_POLICY = 15;
    private static final int ITEM_CALIF_PRIVACY = 16;
    private static final int ITEM_TERMS = 17;

    // View ids used to recognize recycled row views
    private static final int VIEW_ID_TITLE = 1;
    /**
     * Header rows reuse a convert view only when its id is VIEW_ID_TITLE, and about rows only when
     * it is VIEW_ID_ABOUT_ITEM; switch rows set VIEW_ID_SWITCH but are never reused.
     */
    private static final int VIEW_ID_ABOUT_ITEM = 2;
    private static final int VIEW_ID_SWITCH = 3;

    private Context context;

    private ListView listView;
    /**
     * Index of the last switch row, under which createSwitchWithSpacer adds a divider. onCreate
     * sets it per region, and it must match the tables from initItemTables; for example, the US
     * table puts Flickr at index 13 of its 17 rows.
     */
    private int dividerPosition = 0;

    /**
     * True when the source behind the row at uiOrder is logged in; createSwitchItem uses it to
     * enable that row's button.
     */
    private boolean isSourceLoggedIn(int uiOrder) {
        return GalleryLoginManager.getInstance().getLoginStatusBySource(getSourceForIndex(uiOrder));
    }

    /**
     * Signs out the row's source, passing the hosting activity; the switch click calls it after
     * disabling the button.
     */
    private void signOutSource(int uiOrder) {
        GalleryLoginManager.getInstance().signoutBySource(getSourceForIndex(uiOrder), getActivity());
    }

    /**
     * Maps a row index to a gallery source through the row kind in sourceIds, and header, link and
     * about kinds fall to Unknown. uiOrder must be a valid index into sourceIds. Example: in the
     * US table index 8 holds ITEM_DROPBOX (3), giving Dropbox.
     */
    private GallerySource getSourceForIndex(int uiOrder) {
        GallerySource source = GallerySource.Unknown;
        switch (sourceIds[uiOrder]) {
            case 1:
                source = GallerySource.Facebook;
                break;
            case 2:
                source = GallerySource.Instagram;
                break;
            case 3:
                source = GallerySource.Dropbox;
                break;
            case 4:
                source = GallerySource.Picasa;
                break;
            case 5:
                source = GallerySource.GoogleDrive;
                break;
            case 6:
                source = GallerySource.OneDrive;
                break;
            case 7:
                source = GallerySource.Flickr;
                break;
            case 8:
                source = GallerySource.VerizonCloud;
                break;
            case 9:
                source = GallerySource.Amazon;
                break;
            case 13:
                source = GallerySource.SnapFish;
                break;
            default:
                source = GallerySource.Unknown;
                break;
        }

        return source;
    }

    /**
     * There is one row per entry in stringArrayIds, and getView chooses the layout from the
     * sourceIds kind at the same index, so both arrays must keep the same length and order.
     */
    class SettingsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return stringArrayIds.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the row's string-array resource id, not its text.
            return stringArrayIds[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Link rows ignore convertView and inflate a new view every time, so a recycled view
            // of another kind is never shown here.
            if (ITEM_PRIVACY_POLICY == sourceIds[position]
                    || ITEM_CALIF_PRIVACY == sourceIds[position]
                    || ITEM_TERMS == sourceIds[position]) {
                // privacy policy and terms
                convertView = LayoutInflater.from(context).inflate(R.layout.setting_legal_item, parent, false);
                TextView header = (TextView) convertView.findViewById(R.id.item_header);
                String[] arrays = context.getResources().getStringArray(stringArrayIds[position]);
                if (header != null) {
                    header.setText(arrays[0]);
                }
                // The position tag lets the shared click handler find which page to open.
                convertView.setTag(Integer.valueOf(position));

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row kind picks the static page and its title, and each page opens in
                        // the common web view activity.
                        int clickPosition = (Integer) v.getTag();
                        if (sourceIds[clickPosition] == ITEM_PRIVACY_POLICY) {
                            NavigationHelper.StartCommonWebViewActivity(getActivity(), ServerUrls.urlForStaticPage("privacy_policy.php"),
                                    RegionConfig.getString(R.string.TXT_TAB_PRIVACY));
                        } else if (sourceIds[clickPosition] == ITEM_CALIF_PRIVACY) {
                            NavigationHelper.StartCommonWebViewActivity(getActivity(), ServerUrls.urlForStaticPage("cpr.php"),
                                    RegionConfig.getString(R.string.TXT_CALIFORNIA_PRIVACY_RIGHTS));
                        } else if (sourceIds[clickPosition] == ITEM_TERMS) {
                            NavigationHelper.StartCommonWebViewActivity(getActivity(), ServerUrls.urlForStaticPage("terms.php"),
                                    RegionConfig.getString(R.string.TXT_TAB_TERMS));
                        }
                    }
                });


                // The terms row is the last legal link, so it gets a divider below to close the
                // legal section; the wrapper has no id and never matches a reuse check.
                if (ITEM_TERMS == sourceIds[position]) {
                    LinearLayout settingsView = new LinearLayout(context);
                    settingsView.setOrientation(LinearLayout.VERTICAL);
                    settingsView.addView(convertView);
                    View dividerView = createDivider();
                    settingsView.addView(dividerView);

                    return settingsView;
                }

                return convertView;
            } else if (ITEM_LEGAL == sourceIds[position] || ITEM_SIGNOUT == sourceIds[position]
                    || ITEM_ABOUT == sourceIds[position]) {
                // to display main subject
                if (convertView == null || convertView.getId() != VIEW_ID_TITLE) {
                    // A convert view is reused here only if this branch made it, marked by
                    // VIEW_ID_TITLE.
                    convertView = LayoutInflater.from(context).inflate(R.layout.activity_about_list_subject, parent, false);
                    convertView.setId(VIEW_ID_TITLE);
                }
                // The root of the inflated header layout is itself the text view.
                TextView headerView = (TextView) convertView;
                if (headerView == null) {
                    return convertView;
                }
                String[] arrays = context.getResources().getStringArray(stringArrayIds[position]);
                headerView.setText(arrays[0]);
                return convertView;
            } else if (ITEM_COPYRIGHT == sourceIds[position] || ITEM_VERSION == sourceIds[position]) {
                // about item
                if (convertView != null && convertView.getId() == VIEW_ID_ABOUT_ITEM
                        && Integer.valueOf(sourceIds[position]).equals(convertView.getTag())) {
                    return convertView;
                }
                convertView = LayoutInflater.from(context).inflate(R.layout.activity_about_list_item, parent, false);
                convertView.setId(VIEW_ID_ABOUT_ITEM);
                // The tag records the row kind, so a recycled view is reused only for the same kind.
                convertView.setTag(Integer.valueOf(sourceIds[position]));

                String[] arrays = context.getResources().getStringArray(stringArrayIds[position]);

                TextView header = (TextView) convertView.findViewById(R.id.item_header);
                header.setText(arrays[0]);

                TextView body = (TextView) convertView.findViewById(R.id.item_body);
                body.setMovementMethod(LinkMovementMethod.getInstance());
                // arrays[1] is used as a format string filled with a fixed integer and then parsed
                // as HTML, and LinkMovementMethod makes any links in it tappable.
                body.setText(Html.fromHtml(String.format(arrays[1], 2019)));

                if (ITEM_VERSION == sourceIds[position]) {
                    try {
                        // The version row replaces that body with the app's full version; if the
                        // lookup throws, the formatted text stays.
                        body.setText(AndroidUtils.getAppFullVersion(context));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    View headerDivider = convertView.findViewById(R.id.item_divider);
                    // INVISIBLE hides the divider but keeps its space, and the shadow view is
                    // shown instead, since this row ends every table.
                    headerDivider.setVisibility(View.INVISIBLE);
                    TextView shadow_view = (TextView) convertView.findViewById(R.id.item_shdow);
                    if (shadow_view != null) {
                        shadow_view.setVisibility(View.VISIBLE);
                    }
                }

                return convertView;
            }
            // switch rows are always rebuilt so that text, state and tag match this position
            return createSwitchWithSpacer(position, parent);
        }

        /**
         * Returns a switch row, wrapped in a vertical layout with a divider below when it sits at
         * dividerPosition, which closes the sources section before the about header.
         */
        private View createSwitchWithSpacer(int position, ViewGroup parent) {
            View dataItemView = null;
            if (position == dividerPosition) {
                LinearLayout settingsView = new LinearLayout(context);
                settingsView.setOrientation(LinearLayout.VERTICAL);

                View settingsSwitchView = createSwitchItem(position, parent);
                settingsView.addView(settingsSwitchView);

                View dividerView = createDivider();
                settingsView.addView(dividerView);

                dataItemView = settingsView;
            } else {
                dataItemView = createSwitchItem(position, parent);
            }

            return dataItemView;
        }

        private View createSwitchItem(int position, ViewGroup parent) {
            View convertView = LayoutInflater.from(context).inflate(R.layout.activity_about_list_item_switch, parent, false);
            convertView.setId(VIEW_ID_SWITCH);

            String[] arrays = context.getResources().getStringArray(stringArrayIds[position]);

            TextView header = (TextView) convertView.findViewById(R.id.item_header);
            header.setText(arrays[0]);

            Button switchBtn = (Button) convertView.findViewById(R.id.ctrl_switch);
            switchBtn.setTag(position);// set tag so we get click position
            // The enabled state doubles as the login indicator: enabled means the source is signed
            // in and can be signed out.
            switchBtn.setEnabled(isSourceLoggedIn(position));
            switchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button btn = (Button) v;
                    // Disabling before signing out makes a second tap do nothing and leaves the
                    // row looking signed out; login status is read again only when the row is
                    // rebuilt.
                    if (btn.isEnabled()) {
                        btn.setEnabled(false);
                        signOutSource((Integer) v.getTag());
                    }
                }
            });

            if (position == 1) {
                View divider = convertView.findViewById(R.id.item_divider);
                if (divider != null) {
                    divider.setVisibility(View.INVISIBLE);
                }
            }

            return convertView;
        }
    }

    /**
     * Static fields shared by all instances; initItemTables rewrites both each time a view is
     * created, and getView reads them on every call.
     */
    private static int[] stringArrayIds;
    private static int[] sourceIds;

    private void initItemTables() {
        if (RegionConfig.isUS()) {
            sourceIds = new int[]{ITEM_LEGAL, ITEM_PRIVACY_POLICY, ITEM_CALIF_PRIVACY, ITEM_TERMS, ITEM_SIGNOUT,
                    ITEM_FACEBOOK, ITEM_INSTAGRAM, ITEM_PICASA, ITEM_DROPBOX, ITEM_GOOGLEDRIVE, ITEM_VERIZONCLOUD,
                    ITEM_ONEDRIVE, ITEM_AMAZON, ITEM_FLICKR, ITEM_ABOUT, ITEM_COPYRIGHT, ITEM_VERSION};
            // ITEM_AMAZON pairs with settings_clouddrive here and in the UK/IE table.
            stringArrayIds = new int[]{R.array.settings_legal, R.array.settings_privacy_policy, R.array.settings_california_privacy_rights,
                    R.array.settings_terms_use, R.array.settings_signout, R.array.settings_facebook, R.array.settings_instagram,
                    R.array.settings_picasa, R.array.settings_dropbox, R.array.settings_googledrive, R.array.settings_verizoncloud,
                    R.array.settings_onedrive, R.array.settings_clouddrive, R.array.settings_flickr,
                    R.array.about_about, R.array.about_freeprints, R.array.about_version};
        } else if (RegionConfig.isUK() || RegionConfig.isIE()) {
            sourceIds = new int[]{ITEM_LEGAL, ITEM_PRIVACY_POLICY, ITEM_TERMS, ITEM_SIGNOUT,
                    ITEM_FACEBOOK, ITEM_INSTAGRAM, ITEM_PICASA, ITEM_DROPBOX, ITEM_GOOGLEDRIVE,
                    ITEM_ONEDRIVE, ITEM_AMAZON, ITEM_FLICKR, ITEM_ABOUT, ITEM_COPYRIGHT, ITEM_VERSION};
            stringArrayIds = new int[]{R.array.settings_legal, R.array.settings_privacy_policy, R.array.settings_terms_use,
                    R.array.settings_signout, R.array.settings_facebook, R.array.settings_instagram,
                    R.array.settings_picasa, R.array.settings_dropbox, R.array.settings_googledrive,
                    R.array.settings_onedrive, R.array.settings_clouddrive, R.array.settings_flickr,
                    R.array.about_about, R.array.about_freeprints, R.array.about_version};
        } else if (RegionConfig.isDE() || RegionConfig.isIT() || RegionConfig.isFR()) {
            sourceIds = new int[]{ITEM_LEGAL, ITEM_PRIVACY_POLICY, ITEM_TERMS, ITEM_SIGNOUT,
                    ITEM_FACEBOOK, ITEM_INSTAGRAM, ITEM_SNAPFISH, ITEM_PICASA, ITEM_DROPBOX, ITEM_GOOGLEDRIVE,
                    ITEM_ONEDRIVE, ITEM_FLICKR, ITEM_ABOUT, ITEM_COPYRIGHT, ITEM_VERSION};
            stringArrayIds = new int[]{R.array.settings_legal, R.array.settings_privacy_policy, R.array.settings_terms_use,
                    R.array.settings_signout, R.array.settings_facebook, R.array.settings_instagram, R.array.settings_snapfish,
                    R.array.settings_picasa, R.array.settings_dropbox, R.array.settings_googledrive,
                    R.array.settings_onedrive, R.array.settings_flickr,
                    R.array.about_about, R.array.about_freeprints, R.array.about_version};
        } else {
            sourceIds = new int[]{ITEM_LEGAL, ITEM_PRIVACY_POLICY, ITEM_TERMS, ITEM_SIGNOUT,
                    ITEM_FACEBOOK, ITEM_INSTAGRAM, ITEM_PICASA, ITEM_DROPBOX, ITEM_GOOGLEDRIVE,
                    ITEM_ONEDRIVE, ITEM_FLICKR, ITEM_ABOUT, ITEM_COPYRIGHT, ITEM_VERSION};
            stringArrayIds = new int[]{R.array.settings_legal, R.array.settings_privacy_policy, R.array.settings_terms_use,
                    R.array.settings_signout, R.array.settings_facebook, R.array.settings_instagram,
                    R.array.settings_picasa, R.array.settings_dropbox, R.array.settings_googledrive,
                    R.array.settings_onedrive, R.array.settings_flickr,
                    R.array.about_about, R.array.about_freeprints, R.array.about_version};
        }
    }

    /**
     * Builds the spacer placed under the terms row and the last switch row: a text view with the
     * card background and a height of 10 dp converted to pixels.
     */
    private TextView createDivider() {
        TextView headerDivider = new TextView(context);
        headerDivider.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.back_card_metro));
        headerDivider.setHeight(AndroidUtils.dipToPixels(10));

        return headerDivider;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (RegionConfig.isUS()) {
            // Each value is the index of Flickr, the last switch row, in that region's table; in
            // the fallback table it sits at index 10 of 14 rows. Changing a table means updating
            // the matching value here.
            dividerPosition = 13;
        } else if (RegionConfig.isUK() || RegionConfig.isIE()) {
            dividerPosition = 11;
        } else if (RegionConfig.isFR() || RegionConfig.isDE() || RegionConfig.isIT()) {
            dividerPosition = 11;
        } else {
            dividerPosition = 10;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu hides the activity's items while this screen shows; this runs because
        // onCreateView calls setHasOptionsMenu(true).
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The tables must be ready before the adapter is attached, since getCount and getView read
        // them.
        initItemTables();
        // Set before the list asks for rows, because every row inflation and resource lookup goes
        // through this context.
        context = getActivity();
        View view = inflater.inflate(R.layout.activity_about_list, container, false);
        listView = (ListView) view.findViewById(R.id.about_list);
        listView.setAdapter(new SettingsAdapter());

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();


        // Logs entry to the settings screen on every resume, not only the first.
        TrackerHelper.sendEvent(getActivity(), StartActivity.class.getName(), "Android-Screen-Settings", "enter", 1L);


    }

    @Override
    protected void release() {

    }

}
