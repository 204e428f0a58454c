/*
 * Robolectric tests that drive the photo activity, its image view and filters, and the WeChat
 * plugin. The photo tests start the activity with an intent, click toolbar buttons by tag, drag
 * along the working image, and read it back through IMGView.saveBitmap; idle advances the main
 * looper 300 ms after each step so posted work runs. The WeChat tests call the plugin through a
 * Bridge over a bare host activity, read the intent it starts, and answer by creating an entry
 * activity with a packed response. Two shadows replace the camera's picture taking and the SDK's
 * signature check.
 */
package com.prilafen.app.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.prilafen.app.plugin.camera.CameraPreview;
import com.prilafen.app.plugin.camera.R;
import com.prilafen.app.plugin.imaging.view.IMGView;
import com.prilafen.app.plugin.utils.ImageFilter;
import com.prilafen.app.plugin.utils.Utils;
import com.prilafen.app.wxapi.WXEntryActivity;
import com.prilafen.app.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Native graphics mode makes bitmaps, canvases and JPEG coding real, so pixel values can be
 * asserted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PluginTest.JpegCamera.class, PluginTest.TestSignature.class})
public class PluginTest {

    // The camera's pictures are the test's JPEG.
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject
        Camera camera;

        /**
         * Ignores the shutter and raw callbacks and calls the JPEG callback synchronously with the
         * real Camera, so CameraPreview.onPictureTaken runs inside the click.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture().compress(Bitmap.CompressFormat.JPEG, 100, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TakePhotoActivity activity;
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /** 80 x 40, gray from 100 on the left to 218 on the right. */
    private static Bitmap picture() {
        int[] pixels = new int[80 * 40];
        for (int i = 0; i < pixels.length; i++) {
            // Gray level 100 + x * 3 / 2 for column x, in integer steps: column 10 gives 115 and
            // column 79 gives 218. Multiplying by 0x10101 adds the step to all three channels.
            pixels[i] = 0xFF646464 + i % 80 * 3 / 2 * 0x10101;
        }
        return Bitmap.createBitmap(pixels, 80, 40, Bitmap.Config.ARGB_8888);
    }

    private void start(String mode, boolean withPath) {
        // The input is written at full size (maxSize 0) as the file that both the path extra and
        // the gallery reply point at.
        Utils.saveJpeg(folder.getRoot().getPath(), "in.jpg", picture(), 0, 100);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TakePhotoActivity.class).putExtra("mode", mode)
                .putExtra("savePath", "file://" + folder.getRoot() + "/out").putExtra("maxSize", 60).putExtra("thumbnailSize", 20);
        if (withPath) {
            intent.putExtra("path", folder.getRoot() + "/in.jpg");
        }
        activity = Robolectric.buildActivity(TakePhotoActivity.class, intent).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private Bitmap image() {
        return ((IMGView) activity.findViewById(R.id.image_drawview)).saveBitmap();
    }

    /** Clicks the bar's button with the tag, or with none its last (apply or done). */
    private void click(int bar, String tag) {
        ViewGroup group = activity.findViewById(bar);
        (tag == null ? group.getChildAt(group.getChildCount() - 1) : group.findViewWithTag(tag)).performClick();
        idle();
    }

    /** A finger along the 40 x 80 working image's middle row. */
    private void drag(float from, float to) {
        View view = activity.findViewById(R.id.image_drawview);
        // Repeats IMGView.fit for the 40 x 80 image to turn image x into screen x. The view's
        // vertical middle is the image's row 40 whatever the top offset, because the fit centres
        // the image.
        float scale = Math.min(view.getWidth() / 40f, view.getHeight() / 80f);
        float left = (view.getWidth() - 40 * scale) / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left + from * scale, view.getHeight() / 2f, 0));
        // Only a DOWN and one MOVE are sent, with no UP: IMGView starts a stroke or picks a crop
        // side on the DOWN and extends or moves it on the MOVE.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, left + to * scale, view.getHeight() / 2f, 0));
    }

    private void sense(float z) {
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0, 0, z}).build());
    }

    private void type(String words) {
        click(R.id.menu_edit_main, "text");
        // IMGView.addStickerText opens this dialog with a bare EditText as its view; the positive
        // button copies the words into the sticker's IMGText.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(words);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private boolean blackAndWhite() {
        int[] pixels = new int[40 * 80];
        image().getPixels(pixels, 0, 40, 0, 0, 40, 80);
        return IntStream.of(pixels).allMatch(p -> p == Color.BLACK || p == Color.WHITE);
    }

    @Test
    public void cameraFlashFocusShutterAndBack() {
        start("camera", false);
        CameraPreview preview = activity.findViewById(R.id.camera_preview);
        // Called by hand so that CameraPreview opens the camera and starts the preview before the
        // buttons are used.
        preview.surfaceCreated(preview.getHolder());
        View flash = activity.findViewById(R.id.button_flash);
        flash.performClick();
        assertTrue(flash.isSelected() && preview.isFlashlightOn());
        View focus = activity.findViewById(R.id.view_focus);
        sense(9.8f);
        // A drop of 0.5 from 9.8 is expected to leave the focus frame hidden, and the further drop
        // to 8.3 to show it.
        sense(9.3f);
        assertEquals(View.INVISIBLE, focus.getVisibility());
        sense(8.3f);
        assertEquals(View.VISIBLE, focus.getVisibility());

        activity.findViewById(R.id.button_camera).performClick();
        idle();
        // The camera picture keeps its 80-pixel width, while the file input in the crop tests
        // shows as 40 wide.
        assertEquals(80, image().getWidth());
        click(R.id.menu_edit_main, "main");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.take_photo_layout).getVisibility());
        assertFalse(flash.isSelected() || preview.isFlashlightOn());
    }

    @Test
    public void cropModeOpensTheGalleryOrThePathAndReturnsTheJpeg() {
        start("crop", false);
        // Without a path extra, crop mode is expected to start a pick for result; the reply's file
        // Uri is then loaded.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(folder.getRoot(), "in.jpg"))));
        idle();
        assertEquals(40, image().getWidth());
        click(R.id.menu_edit_main, "main");
        assertTrue(activity.isFinishing());

        start("crop", true);
        assertEquals(40, image().getWidth());
        click(R.id.menu_edit_main, null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        File photo = new File(result.getStringExtra("path"), result.getStringExtra("photo"));
        assertEquals(photo.length(), result.getLongExtra("size", 0));
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        // 80 x 40 scaled by 60 / 80 = 0.75 gives 60 x 30, the picture back in its own orientation,
        // with the darker left side still on the left.
        assertEquals("60x30", saved.getWidth() + "x" + saved.getHeight());
        assertTrue(Color.red(saved.getPixel(5, 15)) < Color.red(saved.getPixel(55, 15)));
        assertEquals(20, BitmapFactory.decodeFile(result.getStringExtra("path") + result.getStringExtra("thumbnail")).getWidth());
    }

    @Test
    public void cropCancelsOrAppliesAndRotateTurns() {
        start("crop", true);
        // The DOWN at x 40 lies on the crop frame's right side, so the MOVE pulls that side to 20.
        drag(40, 20);
        click(R.id.menu_edit_crop, "crop.cancel");
        assertEquals(40, image().getWidth());
        click(R.id.menu_edit_main, "crop");
        drag(40, 20);
        // IMGView keeps a new frame only while it is at least 48 screen pixels across, so a
        // 20-pixel-wide frame needs a fitted scale of at least 2.4.
        click(R.id.menu_edit_crop, null);
        assertEquals("20x80", image().getWidth() + "x" + image().getHeight());
        click(R.id.menu_edit_main, "rotate");
        // doRotate turns the image 90 degrees clockwise, so 20 x 80 becomes 80 x 20.
        assertEquals("80x20", image().getWidth() + "x" + image().getHeight());
    }

    // Landscape: Robolectric's text toasts have no view for filterImage to turn.
    @Test
    @Config(qualifiers = "land")
    public void blackAndWhiteButtonsAndCancel() {
        // Runs each AsyncTask body at once, so each filter's result is in the image when the click
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start("crop", true);
        Bitmap before = image();
        click(R.id.menu_edit_main, "blackwhite");
        click(R.id.menu_edit_blackwhite, "blackwhite.1");
        assertTrue(blackAndWhite());
        click(R.id.menu_edit_blackwhite, "blackwhite.2");
        assertTrue(blackAndWhite());
        click(R.id.menu_edit_blackwhite, "blackwhite.cancel");
        assertTrue(image().sameAs(before));
        // Applied while the filters run.
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        click(R.id.menu_edit_main, "blackwhite");
        click(R.id.menu_edit_blackwhite, "blackwhite.1");
        click(R.id.menu_edit_blackwhite, null);
        // The queued filter work runs only after apply, and the assertion below expects its late
        // result not to reach the image.
        queued.forEach(Runnable::run);
        idle();
        assertFalse(blackAndWhite());
    }

    @Test
    public void eraserPaintsWhiteUndoesAndApplies() {
        start("crop", true);
        click(R.id.menu_edit_main, "eraser");
        drag(5, 35);
        // The stroke along row 40 from x 5 to x 35 covers pixel (20, 40).
        assertEquals(Color.WHITE, image().getPixel(20, 40));
        click(R.id.menu_edit_eraser, "eraser.undo");
        assertNotEquals(Color.WHITE, image().getPixel(20, 40));
        drag(5, 35);
        click(R.id.menu_edit_eraser, null);
        assertEquals(Color.WHITE, image().getPixel(20, 40));
    }

    @Test
    public void textShowsTypedWordsOrIsCancelled() {
        start("crop", true);
        Bitmap before = image();
        type("HHH");
        // The sticker sits at the image's centre with text size equal to the longer side over 10,
        // which is 8 for 80, so the words change pixels.
        assertFalse(image().sameAs(before));
        click(R.id.menu_edit_text, "text.cancel");
        assertTrue(image().sameAs(before));
        type("HHH");
        click(R.id.menu_edit_text, null);
        assertFalse(image().sameAs(before));
    }

    @Test
    public void otsuSplitsTwoLevelsAndSauvolaKeepsMarksInShade() {
        int[] twoLevels = ImageFilter.gray(new int[]{Color.rgb(50, 60, 40), Color.rgb(200, 190, 210)}, 2, 1);
        // gray gives 54 and 195; otsu keeps its first split at 54 among the tied levels, so 54
        // becomes black and 195 white.
        assertArrayEquals(new int[]{Color.BLACK, Color.WHITE}, ImageFilter.otsu(twoLevels, 2, 1));
        // A page dark on the left (90), lit on the right (230), with a mark down each half.
        int[] page = new int[40 * 20];
        for (int i = 0; i < page.length; i++) {
            // Only the low byte is set, which is all that otsu and sauvola read.
            page[i] = 0xFF000000 | (i % 40 == 10 ? 50 : i % 40 == 30 ? 180 : i % 40 < 20 ? 90 : 230);
        }
        int[] local = ImageFilter.sauvola(page, 40, 20, 2, 20);
        // Index 410 is row 10, column 10. Its window spans columns 0 to 20, giving mean about
        // 90.5, deviation about 37.4 and threshold 90.5 * (1 + 0.2 * (37.4 / 128 - 1)), about
        // 77.7, so the mark at 50 is black.
        assertEquals(Color.BLACK, local[410]);
        // Index 405, column 5, sees columns 0 to 15: mean 87.5, deviation about 9.7 and threshold
        // about 71.3, so the shaded 90 stays white.
        assertEquals(Color.WHITE, local[405]);
    }

    // Lets the test's own fake WeChat pass the SDK's signature check.
    @Implements(className = "com.tencent.mm.opensdk.openapi.WXApiImplComm")
    public static class TestSignature {
        @Implementation
        public static boolean validateAppSignature(Context context, Signature[] signatures, boolean check) {
            return true;
        }
    }

    private PluginCall call(String method, String options) throws Exception {
        // A fresh Bridge is built for each call. The call awaiting a WeChat reply still carries
        // over, since WXEntryActivity reads it from WechatPay's static pluginCall.
        Bridge bridge = new Bridge(host);
        bridge.registerPlugin(WechatPay.class);
        return bridge.call("MMMw", method, options);
    }

    private void installWeChat() {
        // Registers a WeChat package, with a signature and metadata, in the host's package
        // manager; check turns from 0 to 1 once it is there.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature("00")};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "Pay");
        shadowOf(host.getPackageManager()).installPackage(info);
    }

    private String sent(String... keys) {
        // Reads the next activity the host started and joins the named string extras; a missing
        // extra adds the text null.
        Bundle extras = shadowOf(host).getNextStartedActivity().getExtras();
        String values = "";
        for (String key : keys) {
            values += extras.getString(key);
        }
        return values;
    }

    private void reply(Class<? extends Activity> entry, BaseResp resp, int command) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // Puts the response's bundle and the message extras into an intent and only creates the
        // entry activity, so its onCreate passes the intent to handleIntent and onResp settles the
        // call.
        Robolectric.buildActivity(entry, new Intent().putExtras(bundle).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", "com.tencent.mm").putExtra("_mmessage_content", "reply")
                .putExtra("_mmessage_sdkVersion", 1).putExtra("_wxapi_command_type", command)
                .putExtra("_mmessage_checksum", b.a("reply", 1, "com.tencent.mm"))).create();
    }

    @Test
    public void checkAndRequestsWithoutWeChat() throws Exception {
        assertEquals("0", call("check", "{}").getResult().getString("result"));
        // Before the package exists, auth and deal are both rejected with the same message, and
        // check reports 0.
        assertEquals("您还未安装微信", call("auth", "{}").getErrorMessage());
        assertEquals("您还未安装微信", call("deal", "{\"data\":{}}").getErrorMessage());
        installWeChat();
        assertEquals("1", call("check", "{}").getResult().getString("result"));
    }

    @Test
    public void authIsSettledByTheLoginReply() throws Exception {
        installWeChat();
        PluginCall call = call("auth", "{}");
        assertEquals("snsapi_userinfowechat_sdk_auth", sent("_wxapi_sendauth_req_scope", "_wxapi_sendauth_req_state"));
        assertNull(call.getResult());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "CODE1";
        resp.state = "wechat_sdk_auth";
        // Command type 1 goes with the login reply here, and 5 goes with the payment reply below.
        reply(WXEntryActivity.class, resp, 1);
        assertEquals("CODE1", call.getResult().getString("code"));
        call = call("auth", "{}");
        resp.state = "other";
        reply(WXEntryActivity.class, resp, 1);
        // The second auth call is still pending when a reply with another state arrives, so it
        // takes the state-mismatch branch in WXEntryActivity.onResp.
        assertEquals("授权状态不符", call.getErrorMessage());
    }

    @Test
    public void dealTakesEitherKeyStyleAndACancelRejects() throws Exception {
        installWeChat();
        String[] keys = {"_wxapi_payreq_partnerid", "_wxapi_payreq_prepayid", "_wxapi_payreq_noncestr"};
        String signed = "{\"data\":{\"timestamp\":\"1\",\"sign\":\"S\",";
        // Both key styles, mch_id, prepay_id and nonce or partnerid, prepayid and noncestr, are
        // expected to fill the same request extras.
        call("deal", signed + "\"mch_id\":\"M\",\"prepay_id\":\"P\",\"nonce\":\"N\"}}");
        assertEquals("MPN", sent(keys));
        PluginCall call = call("deal", signed + "\"partnerid\":\"m\",\"prepayid\":\"p\",\"noncestr\":\"n\"}}");
        assertEquals("mpn", sent(keys));
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        reply(WXPayEntryActivity.class, resp, 5);
        // The cancel reply arrives through WXPayEntryActivity, which inherits the handling, and
        // its errCode other than ERR_OK rejects the call.
        assertEquals("请求失败", call.getErrorMessage());
    }
}
