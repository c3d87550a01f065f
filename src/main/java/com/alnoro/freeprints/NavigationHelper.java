/*
 * Static helpers that route options-menu taps and open the sign-in and web-view screens.
 * CommangMenuOperation dispatches on the item id and calls CreateAccount or SignWithEmail. Both
 * start SigninActivity with a "SelectPage" extra, then play a slide-in transition on the source
 * activity. The CommonMenuCreation overloads add a single "next" item with the navigate_next id,
 * which the dispatcher leaves unhandled so the caller deals with it.
 */
package com.alnoro.freeprints;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.home.WebViewActivity;
import com.planetart.fpes.R;

public class NavigationHelper {

    /**
     * Returns true when the id is one of the four handled here, so the caller can stop its own
     * handling; any other id, including navigate_next, gives false. The invite entry only logs,
     * yet still counts as handled.
     */
    public static boolean CommangMenuOperation(Context context, Activity source_activity, int requestCode, MenuItem item){
        if(item.getItemId() == android.R.id.home)
            source_activity.onBackPressed();
        else if(item.getItemId() == R.id.first_launch_CreateAccount_menu) {
            ErrorReporter.log("create account from " + source_activity.toString());
            CreateAccount(context, source_activity);
        }
        else if(item.getItemId() == R.id.first_launch_Login_menu) {
            ErrorReporter.log("login from " + source_activity.toString());
            SignWithEmail(context, source_activity);
        }
        else if (item.getItemId() == R.id.Invite_Earn) {
            ErrorReporter.log("invite & Earn from" + source_activity.toString());
        } else
            return false;
        return true;
    }

    /**
     * Page index 0 picks the account-creation page. Any failure while starting it is reported and
     * swallowed, so the caller gets no sign that navigation did not happen.
     */
    public static void CreateAccount(Context context, Activity source_activity)
    {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("SelectPage", 0);
            Intent intent = new Intent(context, SigninActivity.class);
            intent.putExtras(bundle);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            context.startActivity(intent);
            source_activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

        }catch (Exception ex)
        {
            ErrorReporter.sendExceptionToGA(ex);
        }
    }

    public static void SignWithEmail(Context context, Activity source_activity)
    {
        try {
            Bundle bundle = new Bundle();
            // Page index 1 picks the email sign-in page, and the extra flag hides that page's next
            // button.
            bundle.putInt("SelectPage", 1);
            bundle.putBoolean("IsShowNextButton", false);
            Intent intent = new Intent(context, SigninActivity.class);
            intent.putExtras(bundle);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            context.startActivity(intent);
            source_activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

        }catch (Exception ex)
        {
            ErrorReporter.sendExceptionToGA(ex);
        }
    }

    /**
     * Unlike the sign-in helpers this has no try/catch, so an exception from startActivity reaches
     * the caller. It takes an Activity because overridePendingTransition is only available on
     * Activity.
     */
    public static void StartCommonWebViewActivity(Activity context, String webLink, String webTitle)
    {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle bundle = new Bundle();
        bundle.putString("WebData", webLink);
        bundle.putString("Title", webTitle);
        bundle.putBoolean("DoneActionBar", false);
        intent.putExtras(bundle);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    public static Context getCurrentContext()
    {
        PurpleRainApp app = PurpleRainApp.getLastInstance();
        return app;
    }

    public static MenuItem CommonMenuCreation(Menu menu, int next_text_id, int next_icon_res_id)
    {
        return CommonMenuCreation(menu, next_text_id, next_icon_res_id, MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    public static MenuItem CommonMenuCreation(Menu menu, int next_text_id, int next_icon_res_id, int showOptions)
    {
        MenuItem item = null;
        try {
            // A text id of zero or below, such as the -1 from the boolean overload, gives an empty
            // title instead of a resource lookup.
            if (next_text_id > 0)
                item = menu.add(Menu.NONE, R.id.navigate_next, Menu.NONE, next_text_id);
            else
                item = menu.add(Menu.NONE, R.id.navigate_next, Menu.NONE, "");
            if (item == null)
                return item;
            // -1 means no icon. For example CommonMenuCreation(menu, true) passes
            // R.string.navigate_next and -1, which gives a titled item without an icon.
            if (next_icon_res_id != -1)
                item.setIcon(next_icon_res_id);
            // showOptions is not applied; the item is always shown if there is room
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }
        return item;
    }

    @SuppressLint("InlinedApi")
    public static MenuItem CommonMenuCreation(Menu menu, boolean isShowNext)
    {
        // Both branches add an item; false only drops the title, so the menu still gets an empty
        // entry with the navigate_next id.
        if(isShowNext)
            return CommonMenuCreation(menu, R.string.navigate_next, -1);
        else
            return CommonMenuCreation(menu, -1, -1);
    }

    public static void CommonSetActionbarIcon(AppCompatActivity app_compat_activity)
    {

    }


}
