/*
 * Robolectric tests act as the WeChat app toward the two WeChat entry activities and the refresh
 * broadcast, then check what reaches the game. The launch helpers wrap a response or request in
 * the intent extras WeChat would send. Scripts meant for the game are read back from the log,
 * because the bridge's evalString logs each script under its TAG and runOnGLThread runs the task
 * at once. Each test also checks that the activity finishes after handling the message.
 */
package com.tellaza.shouwang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tellaza.shouwang.wxapi.WXEntryActivity;
import com.tellaza.shouwang.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Each test plays WeChat's part: it sends the broadcast or starts the activity as WeChat does. */
@RunWith(RobolectricTestRunner.class)
public class WeChatEntryPointsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts an entry activity with a message from WeChat, as the SDK's handleIntent checks it. */
	private Activity launch(Class<? extends Activity> activity, Bundle message) {
		// The checksum is computed from the same content, SDK version and package as the other
		// extras, so changing one of those values without the others makes the check no longer
		// match.
		Intent intent = new Intent(app, activity).putExtras(message)
				.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
				.putExtra("_mmessage_content", "weixin://")
				.putExtra("_mmessage_sdkVersion", Build.SDK_INT)
				.putExtra("_mmessage_appPackage", "com.tencent.mm")
				.putExtra("_mmessage_checksum", a.a("weixin://", Build.SDK_INT, "com.tencent.mm"));
		// startActivitySync returns only after the activity has been created, so its handling of
		// the message has already run when the assertions execute.
		return InstrumentationRegistry.getInstrumentation().startActivitySync(intent);
	}

	private Activity launch(Class<? extends Activity> activity, BaseResp resp) {
		Bundle message = new Bundle();
		// toBundle writes the response's fields into the extras, so the activity sees it as
		// WeChat's reply.
		resp.toBundle(message);
		return launch(activity, message);
	}

	private static List<String> evaluatedJs() {
		List<String> scripts = new ArrayList<>();
		// Collects scripts in the order they were logged, which is the order the activities called
		// evalString.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
			scripts.add(item.msg);
		}
		return scripts;
	}

	@Test
	public void refreshBroadcastRegistersTheAppWithWeChat() {
		app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
				.setPackage(app.getPackageName()));
		// Idling the main looper delivers the queued broadcast to the app's receiver before
		// anything is checked.
		shadowOf(Looper.getMainLooper()).idle();

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The test's own refresh broadcast is also recorded, so the registration reply sent in
		// response is the last entry.
		Intent register = sent.get(sent.size() - 1);
		assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", register.getAction());
		assertEquals("weixin://registerapp?appid=YOUR_WECHAT_APP_ID", register.getStringExtra("_mmessage_content"));
	}

	@Test
	public void loginCodeReachesTheGameEscaped() {
		SendAuth.Resp resp = new SendAuth.Resp();
		// The code "a'b\c" holds a quote and a backslash, and the expected script escapes each of
		// them with a backslash, giving 'a\'b\\c' inside the callback call.
		resp.code = "a'b\\c";
		Activity screen = launch(WXEntryActivity.class, resp);

		assertEquals(List.of("window.java_callback.wxLoginCallback('a\\'b\\\\c')"), evaluatedJs());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void cancelledLoginTellsTheGameNothing() {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		Activity screen = launch(WXEntryActivity.class, resp);

		assertEquals(List.of(), evaluatedJs());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void shareResultReachesTheGame() {
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		// ERR_USER_CANCEL is -2, and it is passed to wxShareRet unchanged.
		resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		Activity screen = launch(WXEntryActivity.class, resp);

		assertEquals(List.of("window.native_to_js.wxShareRet(-2)"), evaluatedJs());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void paidOrderShowsSuccessAndTellsTheGame() {
		// A new PayResp keeps the default errCode of 0, which is ERR_OK, so this takes the success
		// path.
		Activity screen = launch(WXPayEntryActivity.class, new PayResp());

		assertEquals(app.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("window.native_to_js.wxPaySuccessCallback()"), evaluatedJs());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void failedPaymentShowsFailureAndTellsTheGameNothing() {
		PayResp resp = new PayResp();
		resp.errCode = BaseResp.ErrCode.ERR_COMM;
		Activity screen = launch(WXPayEntryActivity.class, resp);

		assertEquals(app.getString(R.string.pay_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), evaluatedJs());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void requestFromWeChatClosesEitherScreen() {
		Bundle request = new Bundle();
		// This is a request from WeChat rather than a response, and each activity is expected to
		// close on it.
		new LaunchFromWX.Req().toBundle(request);

		assertTrue(launch(WXEntryActivity.class, request).isFinishing());
		assertTrue(launch(WXPayEntryActivity.class, request).isFinishing());
	}
}
