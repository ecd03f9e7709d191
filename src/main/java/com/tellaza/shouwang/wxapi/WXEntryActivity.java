/*
 * Receives WeChat login and share callbacks and forwards their results into the Cocos2d-x
 * JavaScript layer. Each entry point (onCreate, onStart, onResume, onNewIntent) passes the current
 * intent to the SDK's handleIntent, which calls back onReq or onResp on this activity. Both
 * callbacks end with finish(), so one event closes the activity. A successful login hands the auth
 * code to sendLoginCallback, and a share result hands its error code to showShareResult. Both
 * queue a JavaScript string onto the Cocos2d-x GL thread instead of evaluating it on the UI
 * thread.
 */
package com.tellaza.shouwang.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static String TAG = "WXEntryActivity";
	
    private IWXAPI api;
    
    private LoginHandler loginHandler;
    
	/**
	 * The error code is formatted with %d, so a result of 0 becomes wxShareRet(0) on the
	 * JavaScript side.
	 */
	private void showShareResult(final int errCode) {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString(String.format("window.native_to_js.wxShareRet(%d)", errCode));
			}
		});
	}
	
	/**
	 * Static, and holding the activity only through a WeakReference, so a queued message does not
	 * keep the activity from being garbage-collected.
	 */
	private static class LoginHandler extends Handler {
		private final WeakReference<WXEntryActivity> activityRef;
        
        public LoginHandler(WXEntryActivity activity) {
        	this.activityRef = new WeakReference<WXEntryActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            Log.d("WX_LOGIN_HANDLEMESSAGE",msg.toString());
            switch (msg.what) {
                // Expects the bundle key "result" to hold JSON with "openid" and "access_token".
                // Malformed JSON or a missing field throws a JSONException, which is only logged.
                // Any other what value is ignored.
                case 1:
                    Bundle data = msg.getData();
                    try {
                        JSONObject json = new JSONObject(data.getString("result"));
                        String openId = json.getString("openid");
                        String accessToken = json.getString("access_token");
                        // the token itself is not written to the log
                        Log.d("GET_TOKEN", openId + "---->" + (accessToken.isEmpty() ? "" : "***"));
                    } catch (JSONException e) {
                    	Log.e(TAG, e.getMessage());
                    }
                    
                    break;
            }
        }
	}
	
	/**
	 * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
	 * doubled again: a'b becomes a\'b. A null code is concatenated as the text null, so JavaScript
	 * receives 'null'.
	 */
	public void sendLoginCallback(final String code) {
		// escape the code so it cannot break out of the JS string literal
		final String safeCode = code == null ? null : code.replace("\\", "\\\\").replace("'", "\\'");
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString(
						"window.java_callback.wxLoginCallback('" + safeCode + "')");
			}
		});
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	try {
	    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
	        api.handleIntent(getIntent(), this);
	        loginHandler = new LoginHandler(this);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes the getIntent() calls in onStart and onResume see this
        // intent rather than the launch intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
		// No request type gets special handling; every request just closes the activity.
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
			break;
		default:
			break;
		}
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onResp --> " + resp.getType());
		// JavaScript is told only about a login with ERR_OK; a failed or cancelled login sends
		// nothing. Share results are forwarded whatever their error code.
		if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                String code = ((SendAuth.Resp)resp).code;
                Log.d(TAG, "login: code received");
                sendLoginCallback(code);
            }
		} else if(resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
			showShareResult(resp.errCode);
		}
		finish();
	}
	
    @Override
    protected void onResume() 
    {
        super.onResume();
        // onStart and onResume each rebuild the API and hand over the current intent again. On a
        // fresh launch, onCreate, onStart and onResume run in that order, so the launch intent
        // reaches handleIntent three times.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(),this);
    }
    
    @Override
    protected void onStart() {     	
    	super.onStart();     	
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");    	
    	api.handleIntent(getIntent(),this); 
    }
}
