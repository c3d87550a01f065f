/*
 * Robolectric tests of the rewards page reached from the drawer. A new account sees a one-time
 * welcome, then locked and earned reward lists. A share recorded through Account earns a reward,
 * which is redeemed from its detail page and moves to the earned grid. Tapping the avatar asks for
 * storage permission, opens a gallery chooser, hands the picture to the crop screen and uploads
 * the cropped result. Each test begins with Member.signUp, so the account state it reads is fresh.
 * The helpers openRewards, rowOf and shareOnce are static so other tests in the package can reuse
 * them.
 */
package com.alnoro.freeprints.workflow.pages.rewards;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.tellafriend.FBYInviteAndEarnActivity;
import com.planetart.fpes.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    /** Opens the rewards page from the drawer, going through the welcome page when it is due. */
    static StartActivity openRewards() {
        StartActivity start = Member.launchHome();
        // Read before the tap, so the branch below follows the state at the moment of opening.
        // When it is false, no welcome activity is expected and Flow.next is never called.
        boolean welcomeDue = RewardsManager.getInstance().isShowRewardsWelcome();
        Member.tapDrawer(start, R.id.menu_rewards_layout);
        if (welcomeDue) {
            MyRewardsWelcomeActivity welcome = Flow.next(start, MyRewardsWelcomeActivity.class);
            welcome.findViewById(R.id.rewards_welcome_button).performClick();
        }
        // Waiting for a reward title, not just the page, means the list has been filled with its
        // entries.
        Flow.waitUntil("rewards listed", () -> Flow.texts(start.getWindow().getDecorView()).contains("Photo fan"));
        return start;
    }

    /** The row of the locked list (or the cell of the earned grid) that shows this reward. */
    static View rowOf(StartActivity start, int listId, int titleId, String badgeName) {
        // Scans only the children the RecyclerView currently has attached. A row that is not laid
        // out is not found, and the method returns null.
        RecyclerView list = (RecyclerView) start.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(titleId);
            // Rows without the title view are skipped. contentEquals compares the CharSequence
            // itself, so styled text still matches.
            if (title != null && badgeName.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static void shareOnce() {
        // The callback may run later or on another thread, so the answer is held in an
        // AtomicReference and polled until it is set.
        final AtomicReference<JSONObject> answer = new AtomicReference<>();
        // Records one share on the FACEBOOK channel for the current account. Success and failure
        // both set the answer, so the wait only proves the call ended, not that it succeeded.
        Account.inviteAndEarnWithEmail(Account.getEmail(), "FACEBOOK", new Account.AccountCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                answer.set(result);
            }

            @Override
            public void onFailed(JSONObject result) {
                answer.set(result);
            }
        });
        Flow.waitUntil("share recorded", () -> answer.get() != null);
    }

    @Test
    public void welcomeOnceThenLockedAndEarnedTabs() {
        Member.signUp("Ann");
        StartActivity start = Member.launchHome();
        Member.tapDrawer(start, R.id.menu_rewards_layout);

        MyRewardsWelcomeActivity welcome = Flow.next(start, MyRewardsWelcomeActivity.class);
        // The entry point passed to the welcome page is DRAWER. The assertion below expects no
        // further page to be started from here.
        assertEquals(RewardsManager.EntryPoint.DRAWER, welcome.getIntent().getSerializableExtra("from"));
        welcome.findViewById(R.id.rewards_welcome_button).performClick();
        assertTrue(welcome.isFinishing());
        // No new activity is started. Finishing the welcome uncovers the rewards page that the
        // drawer already shows beneath it.
        assertNull("from the drawer the rewards page is already underneath", shadowOf(welcome).getNextStartedActivity());

        Flow.waitUntil("rewards listed", () -> Flow.texts(start.getWindow().getDecorView()).contains("Ambassador"));
        List<String> texts = Flow.texts(start.getWindow().getDecorView());
        assertTrue(texts.contains("Ann Lee"));
        assertTrue(texts.containsAll(java.util.Arrays.asList("Locked", "Earned", "First order", "Photo fan", "Ambassador")));
        // Nothing earned yet: every reward offers "Learn more", none "Get it now".
        assertFalse(texts.contains("Get it now"));
        // Three rewards, all available and none redeemed, match the three titles checked just
        // above.
        assertEquals(3, RewardsManager.getInstance().getAvailable().size());
        assertEquals(0, RewardsManager.getInstance().getRedeemed().size());

        // A locked reward's detail: what earns it, no date, and its button cannot be used yet.
        rowOf(start, R.id.locked_reward_list, R.id.locked_reward_txt, "Photo fan").performClick();
        // The locked row was tapped just above. Its detail page records the same DRAWER entry
        // point.
        RewardsDetailPageActivity detail = Flow.next(start, RewardsDetailPageActivity.class);
        assertEquals(RewardsManager.EntryPoint.DRAWER, detail.getIntent().getSerializableExtra("from"));
        assertTrue(Flow.texts(detail.getWindow().getDecorView()).contains("Order 100 prints in total to earn 10 free prints."));
        // A hidden date line and a disabled button are how a locked reward's detail page shows
        // that it is not yet earned.
        assertEquals(View.GONE, detail.findViewById(R.id.reward_detail_date).getVisibility());
        assertFalse(detail.findViewById(R.id.reward_detail_button).isEnabled());

        // The welcome page is shown once per account.
        Member.tapDrawer(start, R.id.menu_rewards_layout);
        // A second drawer tap for the same account starts no welcome activity.
        assertNull(shadowOf(start).getNextStartedActivity());

        // Shown again after another page: its tabs come back.
        Member.tapDrawer(start, R.id.menu_inviteearn_layout);
        // The invite page was opened just before this tap. Coming back to rewards after another
        // page must list the tabs and rewards again.
        Member.tapDrawer(start, R.id.menu_rewards_layout);
        Flow.waitUntil("rewards listed again", () -> Flow.texts(start.getWindow().getDecorView()).contains("Ambassador"));
        assertTrue(Flow.texts(start.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Locked", "Earned", "Photo fan")));
    }

    @Test
    public void earnedRewardRedeemedFromItsDetailPage() {
        Member.signUp("Ben");
        // A single share before the page opens earns the share reward, so its row offers "Get it
        // now" once the list loads.
        shareOnce();
        StartActivity start = openRewards();
        Flow.waitUntil("Ambassador earned", () -> Flow.texts(start.getWindow().getDecorView()).contains("Get it now"));

        // An earned but unredeemed reward is still found in the locked list. Only redemption moves
        // it to the earned grid.
        View row = rowOf(start, R.id.locked_reward_list, R.id.locked_reward_txt, "Ambassador");
        assertNotNull(row);
        row.performClick();
        RewardsDetailPageActivity detail = Flow.next(start, RewardsDetailPageActivity.class);
        List<String> texts = Flow.texts(detail.getWindow().getDecorView());
        assertTrue(texts.contains("Share the app once to earn 5 free prints."));
        // Only the "Earned on " prefix is checked, so the assertion does not depend on the current
        // date. The full list is shown on failure.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Earned on ")));
        TextView button = (TextView) detail.findViewById(R.id.reward_detail_button);
        assertEquals("Redeem", button.getText().toString());
        assertTrue(button.isEnabled());

        button.performClick();
        // peekNextStartedActivity leaves the intent queued for the getNextStartedActivity call
        // below.
        Flow.waitUntil("redeemed and listed again", () -> shadowOf(detail).peekNextStartedActivity() != null);
        // The shop server's call log shows that the redeem request reached it.
        assertTrue(TestPurpleRainApp.shop.callLog().contains("perks.redeem_reward"));
        // The reward's button function is the invite page.
        android.content.Intent next = shadowOf(detail).getNextStartedActivity();
        // After redeeming, the detail page goes on to the invite page, which is this reward's
        // button action.
        assertEquals(FBYInviteAndEarnActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, RewardsManager.getInstance().getRedeemed().size());
        assertEquals("Ambassador", RewardsManager.getInstance().getRedeemed().get(0).getBadge_name());

        // The earned tab of the rewards page now shows it.
        Flow.waitUntil("earned tab", () -> rowOf(start, R.id.earned_reward_grid, R.id.earned_reward_txt, "Ambassador") != null);
        // The earned grid refreshes after redemption, hence the wait above. The same reward must
        // now be missing from the locked list.
        assertNull("no longer among the locked ones", rowOf(start, R.id.locked_reward_list, R.id.locked_reward_txt, "Ambassador"));
        rowOf(start, R.id.earned_reward_grid, R.id.earned_reward_txt, "Ambassador").performClick();
        RewardsDetailPageActivity redeemed = Flow.next(start, RewardsDetailPageActivity.class);
        assertTrue(Flow.texts(redeemed.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Redeemed on ")));
        // A redeemed reward's button is disabled, like a locked one's, while its date line starts
        // with "Redeemed on ".
        assertFalse(redeemed.findViewById(R.id.reward_detail_button).isEnabled());
    }

    @Test
    public void avatarChosenCroppedAndUploaded() throws Exception {
        Member.signUp("Cleo");
        StartActivity start = openRewards();
        // Before any upload, the avatar shows a two-letter text badge instead of a picture.
        assertEquals("CL", ((TextView) start.findViewById(R.id.default_avatar_icon_text)).getText().toString());

        // Tap the avatar: the storage permission is asked first, then the gallery picker opens.
        start.findViewById(R.id.avitar_icon).performClick();
        // The avatar tap asks for permission first. Nothing is started until the result below is
        // delivered.
        ShadowActivity.PermissionsRequest ask = shadowOf(start).getLastRequestedPermission();
        assertNotNull(ask);
        // Robolectric does not answer a permission request by itself. The grant is recorded on the
        // application's shadow and then reported through onRequestPermissionsResult. The two
        // results assume two permissions were asked.
        shadowOf(start.getApplication()).grantPermissions(ask.requestedPermissions);
        start.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_PICK intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The gallery answers with a picture; the app hands it to the crop screen.
        File picked = new File(start.getCacheDir(), "beach.jpg");
        // A 640 by 480 picture in the cache directory plays the gallery's choice.
        writeJpeg(picked, 640, 480);
        // receiveResult matches the chooser intent to its request code and calls onActivityResult,
        // as a gallery answer would.
        shadowOf(start).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(start).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The crop screen is not run, so the test writes the crop itself at the output path the
        // app chose.
        assertTrue(output.getPath().endsWith("image-crop-picker/user_avatar.jpg"));

        // The crop screen (native code) is played by the test: it writes the square picture and answers.
        File cropped = new File(output.getPath());
        // A 200 by 200 square, written where the app expects the crop screen's output.
        writeJpeg(cropped, 200, 200);
        // These exact bytes are later compared with the files the shop stored.
        byte[] sent = Files.readAllBytes(cropped.toPath());
        shadowOf(start).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));

        File avatars = new File(TestPurpleRainApp.shop.dataDir(), "avatars");
        // Completion is detected by the crop file's folder disappearing, since the test has no
        // callback to wait on.
        Flow.waitUntil("avatar stored by the shop", () -> !cropped.getParentFile().exists());
        File[] stored = avatars.listFiles();
        assertNotNull(stored);
        boolean found = false;
        for (File f : stored) {
            // Each stored file is compared byte for byte with the sent crop. Any single match
            // passes, so other files in the folder do not matter.
            found |= Arrays.equals(sent, Files.readAllBytes(f.toPath()));
        }
        assertTrue("the shop keeps the cropped picture", found);
        assertEquals(View.GONE, start.findViewById(R.id.default_avatar_icon_text).getVisibility());

        // Back on Rewards later, the account's stored avatar shows with no "Me" over it.
        Account.update();
        // Account.update refreshes the account. Until getAvatar is non-null, a newly opened page
        // would have no stored avatar to show.
        Flow.waitUntil("the account knows its avatar", () -> Account.getAvatar() != null);
        StartActivity again = openRewards();
        // openRewards starts a new StartActivity, so the hidden badge here comes from the
        // account's stored avatar.
        assertEquals(View.GONE, again.findViewById(R.id.default_avatar_icon_text).getVisibility());
    }

    /**
     * Creates the parent folders and writes a w by h JPEG gradient. Red rises with x, green rises
     * with y, and blue stays at 0x40. For example, w=640 and x=320 give red 320*255/640 = 127.
     */
    static void writeJpeg(File file, int w, int h) throws Exception {
        file.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Because x < w and y < h, each channel stays within 0..254. The shifts put red in
                // bits 16 to 23 and green in bits 8 to 15.
                img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 0x40);
            }
        }
        ImageIO.write(img, "jpg", file);
    }
}
