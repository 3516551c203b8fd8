/*
 * Plays a bundled splash video, then checks in-app billing and moves on to the game screen or the
 * error screen. Control runs from onCreate to the video's completion callback, then to
 * checkInAppBillingSupport. That method starts the helper's asynchronous setup, and a successful
 * setup queries the inventory, whose result reaches mGotInventoryListener. The helper is kept in
 * mHelper: it is created after the video ends, read by the inventory listener and disposed in
 * onDestroy. Each path that leaves this screen starts the next activity and finishes this one.
 */
package jp.co.norrafen.arcana.en.lovepledge.splash;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Window;
import android.widget.VideoView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import java.util.List;

import jp.co.norrafen.arcana.en.lovepledge.ErrorActivity;
import jp.co.norrafen.arcana.en.lovepledge.GameActivity;
import jp.co.norrafen.arcana.en.lovepledge.R;
import jp.co.norrafen.arcana.en.lovepledge.util.SharedPreferenceUtil;

/**
 * スプラッシュ動画表示用の画面です。
 */
public class SplashActivity extends Activity implements Parcelable, MediaPlayer.OnCompletionListener {
    /** アプリ固有の権利情報のチェックのためのRSA公開鍵 */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Log tag for the billing steps and inventory dumps.
     */
    static final String TAG = "InAppBilling";
    /** InApp実装用のヘルパ */
    IabHelper mHelper;

    /**
     * Released and cleared in onDestroy when non-null.
     */
    private MediaPlayer mp = null;

    /**
     * This activity is registered as the video's completion listener, so billing work begins only
     * after the splash video plays through.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();

        // When the launch only brought an existing task to the front, the running instance is
        // shown; returning before setContentView keeps the video from starting a second time.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            //既存のタスクが前面に出された場合は何もせずに終了します。
            finish();
            return;
        }

        //ウィンドウタイトルの削除(requestWindowFeatureは必ずsetContentViewの前に記述)
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //レイアウト
        setContentView(R.layout.activity_splash);

        //動画インスタンスの取得・生成処理
        VideoView vv = findViewById(R.id.videoView);

        //動画URI指定
        vv.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.loading2));

        //リスナーの登録
        vv.setOnCompletionListener(this);

        //動画の再生を始める
        vv.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Device Supported InAppBilling
     */
    private void checkInAppBillingSupport()
    {
        // Runs on video completion, so mHelper stays null until then.
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, BASE64_PUBLIC_KEY);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // Only a successful setup goes on to the inventory query; on any other result the
                // method only logs and no screen is launched.
                if (result.isSuccess()) {// IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    // The query result is delivered to mGotInventoryListener.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });
    }

    /**
     * Reads the saved token for each owned SKU in list order and stops at the first one whose
     * token is null or empty; an empty list reads nothing.
     */
    private void checkRemainToken(List<String> owned){
        // 保存済みtokenの無いSKUが見つかった時点で確認を終える
        for(String sku : owned){
            String token = SharedPreferenceUtil.getToken(this, sku);
            if(token == null || token.length() <= 0){
                break;
            }
        }
    }
    // Listener that's called when we finish querying the items we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Decides where the app goes next: a failed query or response code 6 leads to the error
        // screen; otherwise the items are logged and subscription support picks the screen.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                launchError();
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Response code 6 is handled like a failure, even though the query itself reported
            // success.
            if (result.getResponse() == 6) {
                launchError();
                return;
            } else {

            List<String> owned = inventory.getAllOwnedSkus();
            // A null SKU list is only logged, and the checks below still run.
            if(owned == null){
                Log.d("items", "Owned null");
            }else{
                checkRemainToken(owned);
                for (String sku : owned) {
                // Each owned SKU's Purchase is looked up, and only purchases of type "subs" get
                // the detailed field logging below.
                Purchase premiumPurchase = inventory.getPurchase(sku);

                Log.d(TAG, "SKU item : " + sku);

                // subscription定期購読の場合チェック用
                if(premiumPurchase.getItemType() != null && premiumPurchase.getItemType().equals("subs")){
                    int state = premiumPurchase.getPurchaseState();

                    Integer test = Integer.parseInt("0");

                    Log.d(TAG, "toString : " + premiumPurchase.toString());
                    Log.d(TAG, "getDeveloperPayload : " + premiumPurchase.getDeveloperPayload());
                    Log.d(TAG, "getItemType : " + premiumPurchase.getItemType());
                    Log.d(TAG, "getOrderId : " + premiumPurchase.getOrderId());
                    Log.d(TAG, "getPackageName : " + premiumPurchase.getPackageName());
                    Log.d(TAG, "getSignature : " + premiumPurchase.getSignature());
                    Log.d(TAG, "getSku : " + premiumPurchase.getSku());
                    Log.d(TAG, "getPurchaseState : " + premiumPurchase.getPurchaseState());
                    Log.d(TAG, "getPurchaseTime : " + premiumPurchase.getPurchaseTime());
                }
            }
            }

            // 購入済みアイテム一覧を取得
            List<Purchase> purchases = inventory.getAllPurchases();
            // A null purchase list is also only logged.
            if(purchases == null){
                Log.d("items", "Purchases null");
            }else{
                for (Purchase pu : purchases) {
                    Log.d(TAG, "Purchases item : " + pu.getItemType());
                }
            }

            // After a successful query, only this flag picks the next screen. For example, an
            // account that owns no items still reaches GameActivity when subscriptions are
            // supported.
            if(mHelper.subscriptionsSupported()){
                Log.d(TAG, " SubScription Supportted!");

                //サーバーとの通信に成功したら、次のActivityにIntent
                launchMainActivity();

            }else{
                Log.d(TAG, " SubScription UnSupportted!");
                launchError();
                return;
            }

        }
        }
    };

    /**
     * Starts GameActivity with the application context and finishes, so Back does not return to
     * the splash video.
     */
    private void launchMainActivity(){
        //サーバーとの通信に成功したら、次のActivityにIntent
        Intent intent = new Intent(getApplication(), GameActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Reached from three branches of the inventory listener: a failed query, response code 6 and
     * missing subscription support.
     */
    private void launchError(){
        Intent intent = new Intent(getApplication(), ErrorActivity.class);
        startActivity(intent);
        // Nothing is left to do here, so Back from the error screen does not return to it.
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The null check covers an activity destroyed before the video finished, when no helper
        // was created; clearing the field afterwards drops the disposed helper.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;

        if (null != mp) {
            mp.release();
            mp = null;
        }

    }

    /**
     * 再生終了時の自動処理
     * @param mp
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        //InAppBillingの使用可否確認
        checkInAppBillingSupport();
    }

    /**
     * The Parcelable methods write no fields, and describeContents reports no special contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
