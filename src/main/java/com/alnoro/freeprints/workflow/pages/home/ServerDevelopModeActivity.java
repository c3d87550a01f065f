/*
 * Developer settings screen with five groups of switches: server kind, UUID actions, Google Drive
 * options, debug show/hide flags and other actions. The groups come from a serialized file,
 * "save_server_list", or are built from the default string arrays. They are rendered into
 * itemContainer, and each switch gets a GroupCheckListener that keeps SettingItem.checked in step
 * with the switch. The "Apply" menu item first saves the groups and then applies each one: it
 * switches servers, runs UUID actions or writes preference flags, and finishes with result 112.
 * Loading and rendering happen only once storage write permission is held, either in
 * onRequestPermissionsResult or in onResume.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.DeepLinkManager;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.push.PushRegistration;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.FileStorage;
import com.alnoro.freeprints.tools.InstallIdManager;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.PermissionManager;
import com.alnoro.freeprints.utilities.networking.FacebookAppUserIdManager;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.CardCacheManager;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServerDevelopModeActivity extends FBYActivity {

    /**
     * For indices 0 to 4, addGroup maps the same integer to these constants in declaration order,
     * and that integer also indexes groupTitles.
     */
    private enum GroupType {
        SERVER,
        UNIVERSALLY_UNIQUE_IDENTIFIER,
        GOOGLEDRIVE_OPTIONS,
        SHOW_HIDE_ACTION,
        OTHER_ACTION,
        NONE
    }

    /**
     * Groups are written to disk as Java serialized objects. Changing these fields can make lists
     * saved earlier unreadable.
     */
    private static class SettingGroup implements Serializable {
        public GroupType type = GroupType.NONE;
        public String title;
        public List<SettingItem> items = new ArrayList<SettingItem>();
    }

    private static class SettingItem implements Serializable {
        public String name;
        public boolean checked;
    }

    /**
     * Requested with request code 1, which onRequestPermissionsResult checks.
     */
    public static final String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private LinearLayout itemContainer;
    private ArrayList<SettingGroup> groups = new ArrayList<SettingGroup>();

    /**
     * Indexed by the type number passed to addGroup, so the order must match the GroupType order.
     */
    private String[] groupTitles = new String[]{
            "SERVER",
            "UNIVERSALLY UNIQUE IDENTIFIER",
            "GOOGLEDRIVE OPTIONS",
            "SHOW/HIDE ACTION",
            "OTHER ACTION"
    };

    /**
     * The order must follow ServerUrls.ServerKind's ordinals. addGroup picks the checked label by
     * ordinal, and applyGroup turns the checked row index i back into ServerKind.values()[i].
     */
    private String[] serverKinds = new String[]{
            "STAGE",
            "PRE",
            "LIVE",
            "PATCH",
    };

    /**
     * applyGroup runs these by position: 0 resets the UUID, 1 copies it and 2 clears the deep
     * link.
     */
    private String[] uuidItems = new String[]{
            "Reset UUID",
            "Copy UUID",
            "Deeplink clean"
    };

    /**
     * Single-choice group: a checked row 0 stores true for "GoogleDriveDownloadLocalPhoto", and a
     * checked row 1 stores false.
     */
    private String[] googleDriveItems = new String[]{
            "GoogleDrive Download Local",
            "GoogleDrive Upload URL"
    };

    /**
     * applyGroup writes preference keys for positions 1 through 4 by index, so reordering changes
     * which key each switch sets.
     */
    private String[] showHideItems = new String[]{
            "Debug Log",
            "Self Service Error Code",
            "Face Detection recognized area",
            "Show text border",
            "Show Address Debug Dialog"
    };

    /**
     * applyGroup stores positions 0 and 2. Position 1 acts immediately through the listener, which
     * opens the domain dialog.
     */
    private String[] otherItems = new String[]{
            "FB Purchase Event Toast",
            "Set Server Domain",
            "Disable CC Luhn Test"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_switch_server_mode);

        itemContainer = (LinearLayout) this.findViewById(R.id.develop_item);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle("The Secret Lab");
        }

        // If permission is missing, groups are loaded only after the user grants it. If it is
        // already held, onResume loads them.
        if (!PermissionManager.getInstance().checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionManager.getInstance().requestPermissions(this, storagePermissions, 1, true);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is what onOptionsItemSelected matches to call applySettings.
        MenuItem actionItem = menu.add(Menu.NONE, 0, 0, "Apply");
        actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // The Up arrow leaves without saving or applying anything.
            super.onBackPressed();
        } else if (item.getItemId() == 0) {
            this.applySettings();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * type must be 0 to 4, since groupTitles has five entries. In the SERVER group only the row
     * whose label matches the current server kind starts checked, compared case-insensitively. For
     * example, a current kind with ordinal 2 checks "LIVE".
     */
    private void addGroup(int type, String[] items) {
        SettingGroup group = new SettingGroup();
        group.type = (type == 0 ? GroupType.SERVER
                : (type == 1 ? GroupType.UNIVERSALLY_UNIQUE_IDENTIFIER
                : (type == 2 ? GroupType.GOOGLEDRIVE_OPTIONS
                : (type == 3 ? GroupType.SHOW_HIDE_ACTION
                : (type == 4 ? GroupType.OTHER_ACTION
                : GroupType.NONE)))));
        group.title = groupTitles[type];

        for (String item : items) {
            SettingItem serverItem = new SettingItem();
            serverItem.name = item;
            if (group.type == GroupType.SERVER) {
                ServerUrls.ServerKind choosedServerKind = ServerUrls.serverKind();
                serverItem.checked = item.toLowerCase().equals(serverKinds[choosedServerKind.ordinal()].toLowerCase());
            } else {
                serverItem.checked = false;
            }

            group.items.add(serverItem);
        }

        groups.add(group);
    }

    /**
     * One listener is created per switch. container holds the rows of that switch's group, and row
     * i in container corresponds to group.items index i.
     */
    private static class GroupCheckListener implements CompoundButton.OnCheckedChangeListener {

        SettingGroup group;
        LinearLayout container;
        int index;
        Context context;

        public GroupCheckListener(SettingGroup group, LinearLayout container, int index, Context context) {
            this.group = group;
            this.container = container;
            this.index = index;
            this.context = context;
        }

        /**
         * Clears only the model flags. The switch views are left as they are.
         */
        private void uncheckAll() {
            for (SettingItem item : this.group.items) {
                item.checked = false;
            }
        }

        /**
         * Gives the group radio-button behavior: only the switch that fired stays on, in both the
         * views and the model.
         */
        private void checkOnly(CompoundButton buttonView) {
            int count = container.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = container.getChildAt(i);
                SwitchCompat cbox = (SwitchCompat) v.findViewById(R.id.cbox_action);
                cbox.setChecked(buttonView.equals(cbox));
                this.group.items.get(i).checked = buttonView.equals(cbox);
            }
        }

        /**
         * Finds the row of the changed switch and stores its state. Turning on "Set Server Domain"
         * opens the domain dialog.
         */
        private void updateItem(CompoundButton buttonView, boolean checked) {
            int count = container.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = container.getChildAt(i);
                SwitchCompat cbox = (SwitchCompat) v.findViewById(R.id.cbox_action);
                if (buttonView.equals(cbox)) {
                    cbox.setChecked(checked);
                    SettingItem item = this.group.items.get(i);
                    item.checked = checked;

                    if (group.type == GroupType.OTHER_ACTION) {
                        if (item.name.equals("Set Server Domain")) {
                            if (buttonView.isChecked()) {
                                showServerDomainDialog(buttonView, context);
                            }
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // SERVER and GOOGLEDRIVE_OPTIONS are single-choice groups, while the other groups keep
            // each switch separate. Turning off any switch in SERVER, GOOGLEDRIVE_OPTIONS or UUID
            // clears every model flag of that group.
            if (isChecked) {
                if (group.type == GroupType.SERVER || group.type == GroupType.GOOGLEDRIVE_OPTIONS) {
                    setHasCheckBoxFalse();
                    checkOnly(buttonView);

                    return;
                } else {
                    updateItem(buttonView, true);
                }
            } else {
                if (group.type == GroupType.SERVER || group.type == GroupType.GOOGLEDRIVE_OPTIONS || group.type == GroupType.UNIVERSALLY_UNIQUE_IDENTIFIER) {
                    uncheckAll();
                } else {
                    updateItem(buttonView, false);
                }
            }


        }

        /**
         * Turns off every switch view in the group that is currently on. Each change also runs
         * that switch's own listener.
         */
        public void setHasCheckBoxFalse() {
            int count = container.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = container.getChildAt(i);
                SwitchCompat cbox = (SwitchCompat) v.findViewById(R.id.cbox_action);
                if (cbox.isChecked()) {
                    cbox.setChecked(false);
                }
            }
        }

    }

    /**
     * Rebuilds the whole view tree from groups, so it must run after groups is loaded.
     */
    private void renderAll() {
        itemContainer.removeAllViews();
        for (SettingGroup group : groups) {
            renderGroup(group);
        }
    }

    private void renderGroup(SettingGroup group) {
        if (group == null) {
            return;
        }

        View groupView = View.inflate(this, R.layout.activity_server_mode_item, null);
        TextView header = (TextView) groupView.findViewById(R.id.item_header);
        header.setText(group.title);

        LinearLayout contentItems = (LinearLayout) groupView.findViewById(R.id.content_items);
        int count = group.items.size();
        for (int i = 0; i < count; i++) {
            SettingItem item = group.items.get(i);

            View tempView = View.inflate(this, R.layout.activity_server_mode_content_item, null);
            contentItems.addView(tempView);

            TextView t = (TextView) tempView.findViewById(R.id.item_name);
            t.setText(item.name);

            SwitchCompat cbox = (SwitchCompat) tempView.findViewById(R.id.cbox_action);
            // The listener is attached before the saved state is applied, so
            // setChecked(item.checked) also passes through it.
            cbox.setOnCheckedChangeListener(new GroupCheckListener(group, contentItems, i, this));
            cbox.setChecked(item.checked);

            // The "Copy UUID" row has no visible switch. Tapping the row copies the UUID at once
            // instead of waiting for Apply.
            if (group.type == GroupType.UNIVERSALLY_UNIQUE_IDENTIFIER && "Copy UUID".equals(item.name)) {
                cbox.setVisibility(View.GONE);
                tempView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        copyUuid();
                    }
                });
            }
        }

        itemContainer.addView(groupView);
    }

    private void setFbPurchaseEventEnabled(boolean enabled) {
        AppPreferences.instance().putBoolean("FPPurchaseEventShowEnable", enabled);
    }

    // load groups data
    private void loadGroups() {
        // With no saved file, the default groups are built in type order 0 to 4. A saved list is
        // used as is, except that its UUID actions are unchecked so they are not shown as on
        // again.
        groups.clear();
        try {
            Serializable data = FileStorage.readSerializableObjectFromFile("save_server_list");
            if (data == null) {
                for (int i = 0; i < groupTitles.length; i++) {
                    String[] items = null;
                    if (i == 0) {
                        items = serverKinds;
                    } else if (i == 1) {
                        items = uuidItems;
                    } else if (i == 2) {
                        items = googleDriveItems;
                    } else if (i == 3) {
                        items = showHideItems;
                    } else if (i == 4) {
                        items = otherItems;
                    } else {
                        continue;
                    }
                    addGroup(i, items);
                }
            } else {
                try {
                    groups = (ArrayList<SettingGroup>) data;
                    clearUuidSelection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so the static listener can call it. A non-empty entry sets the holiday card stage
     * server domain and shows the resulting server name. Either button turns the switch off again,
     * which also clears its model flag.
     */
    private static void showServerDomainDialog(final CompoundButton button, final Context context) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Change HC domain");
            final EditText editText = new EditText(context);
            editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            builder.setView(editText)
                    .setPositiveButton("YES", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (!TextUtils.isEmpty(editText.getText().toString())) {
                                com.alnoro.freeprints.workflow.pages.holidaycard.api.ServerUrls.setStageServerDomain(editText.getText().toString());
                                CustomToast.makeText(context, com.alnoro.freeprints.workflow.pages.holidaycard.api.ServerUrls.serverName(), Toast.LENGTH_LONG).show();
                            }
                            button.setChecked(false);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            button.setChecked(false);
                            dialog.cancel();
                        }
                    });
            builder.show();
        } catch (Exception e) {

        }

    }

    private void applyGroup(SettingGroup group) {
        if (group == null) {
            return;
        }

        // The first checked row picks the server kind by index: "PRE" at row 1 selects
        // ServerKind.values()[1]. The user is then logged out and the push and Facebook app user
        // IDs are cleared.
        if (group.type == GroupType.SERVER) {
            int count = group.items.size();
            for (int i = 0; i < count; i++) {
                SettingItem item = group.items.get(i);
                if (item.checked) {

                    Logger2.i("Change server kind", ServerUrls.ServerKind.values()[i] + "");

                    ServerUrls.setServerKind(ServerUrls.ServerKind.values()[i]);
                    logoutUser();
                    PushRegistration.setRegisterID(null);
                    FacebookAppUserIdManager.shareInstance().setAppUserID(null);

                    break;
                }
            }
        } else if (group.type == GroupType.UNIVERSALLY_UNIQUE_IDENTIFIER) {
            int count = group.items.size();
            for (int i = 0; i < count; i++) {
                SettingItem item = group.items.get(i);
                if (item.checked) {
                    // Each checked UUID row runs its action; several can run in one apply.
                    if (i == 0) {
                        resetUuid();
                    } else if (i == 1) {
                        copyUuid();
                    } else if (i == 2) {
                        clearDeepLink();
                    }
                }
            }

        } else if (group.type == GroupType.GOOGLEDRIVE_OPTIONS) {
            // Stops at the first checked row and writes true for row 0. For row 1, downloadLocal
            // is still 0, so false is written. Nothing is written when no row is checked.
            int downloadLocal = 0;
            int count = group.items.size();
            for (int i = 0; i < count; i++) {

                SettingItem item = group.items.get(i);
                if (item.checked) {
                    AppPreferences.instance().putBoolean("GoogleDriveDownloadLocalPhoto", (i == 0 ? true : (downloadLocal == 0 ? false : true)));
                    return;
                }
            }
        } else if (group.type == GroupType.SHOW_HIDE_ACTION) {
            // Writes each row's current state, so unchecked rows store false too.
            int count = group.items.size();
            for (int i = 0; i < count; i++) {
                SettingItem item = group.items.get(i);
                if (i == 1) {
                    AppPreferences.instance().putBoolean("SelfServiceErrorCodeOption", item.checked);
                } else if (i == 2) {
                    AppPreferences.instance().putBoolean("ShowFaceRectOption", item.checked);
                } else if (i == 3) {
                    AppPreferences.instance().putBoolean("ShowTextBorder", item.checked);
                } else if (i == 4) {
                    AppPreferences.instance().putBoolean("ShowAddressDebugDialog", item.checked);
                }
            }
        } else if (group.type == GroupType.OTHER_ACTION) {
            int count = group.items.size();
            for (int i = 0; i < count; i++) {
                SettingItem item = group.items.get(i);
                if (i == 0) {
                    setFbPurchaseEventEnabled(item.checked);
                } else if (i == 2) {
                    AppPreferences.instance().putBoolean("DisableCCLuhnTest", item.checked);
                }
            }
        }
    }

    /**
     * Used after reading a saved list so one-shot UUID actions start unchecked.
     */
    private void clearUuidSelection() {
        for (SettingGroup group : groups) {
            if (group.type == GroupType.UNIVERSALLY_UNIQUE_IDENTIFIER) {
                for (SettingItem item : group.items) {
                    item.checked = false;
                }
            }
        }
    }

    // save the settings, apply each group and close
    private void applySettings() {
        // Saved before applying, so the file keeps the switch states as they were, including UUID
        // rows, which the next load clears.
        saveGroups();

        int count = groups.size();
        for (int i = 0; i < count; i++) {
            SettingGroup group = groups.get(i);
            applyGroup(group);
        }

        // Result code 112 tells the caller that settings were applied.
        setResult(112);
        this.finish();
    }

    // save groups data
    private void saveGroups() {
        try {
            FileStorage.saveSerializableObjectToFile(groups, "save_server_list");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void logoutUser() {
        Account.logoutByUser();
    }

    private void copyUuid() {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(
                Context.CLIPBOARD_SERVICE);
        // Puts the install ID on the clipboard as plain text labelled "UUID".
        ClipData clip = ClipData.newPlainText("UUID", ServerUrls.getInstallID());
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Logs out, empties the stored install ID, clears the push and Facebook IDs and the deep link
     * referral, removes the stored promo and app version preferences, and marks the PCU as not
     * shown.
     */
    private void resetUuid() {
        Account.logoutByUser();
        AppPreferences.instance().remove("promo_overlay_info");
        InstallIdManager.writeInstalledId("");
        PushRegistration.setRegisterID(null);
        FacebookAppUserIdManager.shareInstance().setAppUserID(null);
        DeepLinkManager.sharedController().setDeepLinkReferral("");
        AppPreferences.instance().putString(DeepLinkManager.KEY_REFERRAL, "");
        AppPreferences.instance().remove("app_version_code");
        CardCacheManager.getInstance().setPCUShown(false);
    }

    public void clearDeepLink(){
        DeepLinkManager.sharedController().remove();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request code 1 matches the request made in onCreate. If permission is denied, the screen
        // closes.
        if (requestCode == 1) {
            if (!PermissionManager.getInstance().verifyPermission(grantResults)) {
                this.finish();
            } else {
                InstallIdManager.checkOldIdExisted();
                loadGroups();
                renderAll();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from the saved file on every resume, which discards switch changes that were not
        // applied.
        if (PermissionManager.getInstance().checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            loadGroups();
            renderAll();
        }
    }

}
