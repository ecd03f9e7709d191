/*
 * Receives WeChat Pay results, shows a toast with the outcome and tells the Cocos2d-x JavaScript
 * layer when a payment succeeded. As in the login entry activity, each lifecycle entry point
 * passes the current intent to handleIntent, and onReq or onResp then closes the activity.
 */
package com.tellaza.shouwang.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tellaza.shouwang.R;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private static String TAG = "WXPayEntryActivity";

    private IWXAPI api;
	
	/**
	 * Queued onto the GL thread. The callback takes no arguments, so JavaScript learns only that a
	 * payment succeeded.
	 */
	private void notifyPaySuccess() {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString(
						"window.native_to_js.wxPaySuccessCallback()");
			}
		});
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	try {
	    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
	        api.handleIntent(getIntent(), this);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that the getIntent() calls in onStart and onResume read this intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
		// Both branches are empty, so every request simply finishes.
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
		// Only COMMAND_PAY_BY_WX responses are handled. ERR_OK shows pay_success and notifies
		// JavaScript; any other code, such as a cancel, shows pay_failed and sends nothing.
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			Log.d(TAG, "onResp -->" + resp.errCode);
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                Toast.makeText(this, getResources().getString(R.string.pay_success), Toast.LENGTH_LONG).show();
                notifyPaySuccess();
            } else {
            	Toast.makeText(this, getResources().getString(R.string.pay_failed), Toast.LENGTH_LONG).show();
            }
		}
		
		finish();
	}
	
    @Override
    protected void onResume() 
    {
        super.onResume();
        // Rebuilds the API and re-handles the current intent, as onStart does, so the launch
        // intent passes through handleIntent again.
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
