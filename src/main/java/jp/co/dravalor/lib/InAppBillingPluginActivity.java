/*
 * Connects a Unity game to the Google Play in-app billing service through its AIDL interface. Init
 * binds the service asynchronously, and the connection callback stores the binder in
 * mBillingService. getPurchaseItems, buy, getBuyList and Consumption all call through that field,
 * so each must run after the connection is up. Product details and result codes go back to the
 * Unity object _InAppPurchase through UnitySendMessage. buy opens the purchase screen, whose
 * result returns through onActivityResult, and onCreate records the running activity as the shared
 * instance that getInstance hands out.
 */
package jp.co.dravalor.lib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingPluginActivity extends UnityPlayerActivity{

	protected static Context context;
	/**
	 * Set to the running activity in onCreate; getInstance constructs a new object only while this
	 * is still null.
	 */
	private static InAppBillingPluginActivity m_instance = null;
	protected UnityPlayer mUnityPlayer;
	
	// get singleton
    public static InAppBillingPluginActivity getInstance() {
		Log.d("Parse Push Notifications", ">>PARSE PLUGIN ACTIVITY<< begin return instance");
		if (m_instance == null) {
			Log.d("Unity", ">>PARSE PLUGIN ACTIVITY<< Create new ParsePluginActivity");
			m_instance = new InAppBillingPluginActivity();
		}
		Log.d("Unity", ">>PARSE PLUGIN ACTIVITY<< end return instance");
		return m_instance;
	}

	//コンストラクタ
    public InAppBillingPluginActivity() {
    	Log.d("Unity", "InAppBillingPluginActivity constract");
    }
	
	@Override
	protected void onCreate(final Bundle unityPlayerSavedInstanceState) {
		super.onCreate(unityPlayerSavedInstanceState);

		mUnityPlayer = new UnityPlayer(this);
		// Overwrites any instance getInstance made earlier, so later getInstance calls return this
		// running activity.
		m_instance = this;
		
		Log.d("Unity", "onCreate");
	}

	@Override
	protected void onDestroy() {

		// Only Init sets mServiceConnection, so this skips unbinding when Init never ran.
		if (mServiceConnection != null) 
		{
			unbindService(mServiceConnection);
		}

		super.onDestroy();
	}	
	
	/**
	 * Google Play の課金システム(BIND)に接続するためのサービス
	 */
	private IInAppBillingService mBillingService = null;
	/**
	 * バインド切断時などに使用するサービス接続のコールバック
	 */
	private ServiceConnection mServiceConnection = null;

	
	/**
	 * BILLING サービスと接続させるために UnityPlayer 側から実行するための関数。
	 */
    public void Init() 
    {
    	Log.d("Unity", "Init");
    	
    	// The bind is asynchronous: mBillingService stays null until onServiceConnected runs, and
    	// any method called before that takes its null-service branch.
    	mServiceConnection = new ServiceConnection() 
    	{
    		/**
    		 * サービスに接続した際に呼ばれるメソッド。
    		 */
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) 
			{
				Log.d("Unity", "onServiceConnected");
				
				mBillingService = IInAppBillingService.Stub.asInterface(service);
			}
			

			/**
			 * サービスとの接続が切れたときに呼ばれるメソッド。
			 */
			@Override
			public void onServiceDisconnected(ComponentName name) 
			{
				Log.d("Unity", "onServiceDisconnected");
				
				// Clearing the field sends later calls down the null-service branch rather than
				// into a binder that has disconnected.
				mBillingService = null;
			}
		};
    	
		Log.d("Unity", "bindService");
		
        // Setting the package limits the bind to the Play Store app, and BIND_AUTO_CREATE starts
        // the service if it is not already running.
        bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConnection, Context.BIND_AUTO_CREATE);
	}
    
    
    /**
     * Asks Play for details of the ';'-separated product ids in itemString and answers Unity with
     * one callback for each outcome. For example, "gem1;gem2" becomes the list [gem1, gem2], and
     * an empty string gives one empty id.
     */
    public void getPurchaseItems(String itemString)
    {
    	Log.d("Unity", "getPurchaseItems");
    	Log.d("Unity", "itemString:" + itemString);
    	
        // 購入可能なアイテムリストを作成
        ArrayList<String> skuList = new ArrayList<String> ();
        
        String[] str1Ary = itemString.split(";");
        
        for (int i = 0; i < str1Ary.length; i++)
        {
        	skuList.add(str1Ary[i]);
        	
        	Log.d("Unity", "str1Ary:" + str1Ary[i]);
        }
        
        // 購入可能なアイテムリストを渡して、詳細を取得
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		
        if(mBillingService != null)
        {
	        try 
	        {
				// API version 3 and type "inapp" ask for one-time products of this app's own
				// package.
				Bundle skuDetails = mBillingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
				
				Log.d("Unity", "getPackageName():" + getPackageName());
				
				// Each listed RESPONSE_CODE has its own Unity callback below, with the code as the
				// message; any other code goes to _onBILLING_RESPONSE_RESULT_ELSE.
				int response = skuDetails.getInt("RESPONSE_CODE");
				Log.d("Unity", "response:" + response);
				
				if (response == 0) 
				{
					Log.d("Unity", "BILLING_RESPONSE_RESULT_OK");
					
					String resultString = "";
					
					boolean first = true;
					
					ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
					
					Log.d("Unity", "count:" + responseList.size());
					
					// getString throws JSONException when a key is missing from any entry. That
					// abandons the whole list and sends the JSON exception callback instead of a
					// partial result.
					for (String thisResponse : responseList) 
					{
						JSONObject object = new JSONObject(thisResponse);
						
						String productId = object.getString("productId");
						String type  = object.getString("type");
						String price = object.getString("price");
						String price_amount_micros = object.getString("price_amount_micros");
						String price_currency_code  = object.getString("price_currency_code");

						String title = object.getString("title");
						String description  = object.getString("description");

						Log.d("Unity", "productId:" + productId);
						Log.d("Unity", "title:" + title);
						Log.d("Unity", "description:" + description);
						
						Log.d("Unity", "price:" + price);
						Log.d("Unity", "price_amount_micros:" + price_amount_micros);
						Log.d("Unity", "price_currency_code:" + price_currency_code);

						// Products use the same ';' separator as their fields, so Unity gets a
						// flat list to read in groups of five: id, title, description, price,
						// micros. Two products give "a;Ta;Da;Pa;Ma;b;Tb;Db;Pb;Mb".
						if(first != true)
						{
							resultString += ";";
						}

						resultString += productId;
						resultString += ";";
						resultString += title;
						resultString += ";";
						resultString += description;
						resultString += ";";
						resultString += price;
						resultString += ";";
						resultString += price_amount_micros;
						
						first = false;
					}

					// If DETAILS_LIST is empty, the message sent is an empty string.
					UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_RESULT_OK", resultString);
				}
				else if(response == 1)
				{
					Log.d("Unity", "BILLING_RESPONSE_RESULT_USER_CANCELED");
					
					//ユーザによるキャンセル
					UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_RESULT_USER_CANCELED", String.valueOf(response));
				}
				else if(response == 3)
				{
					Log.d("Unity", "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
					
					//Google Play アプリが古い場合や、Google Play アカウントがログインしてない場合に発生してアイテム数量が変化しない
					UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE", String.valueOf(response));
				}
				else if(response == 4)
				{
					Log.d("Unity", "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
					
					//指定したアイテムを品切れなどで利用できないときに返される
					UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE", String.valueOf(response));
				}
				else if(response == 5)
				{
					Log.d("Unity", "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
					
					//Google Play 申し込み要求のパラメータがとおかしい場合に発生する。
					UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_RESULT_DEVELOPER_ERROR", String.valueOf(response));
				}
				else if(response == 6)
				{
					Log.d("Unity", "BILLING_RESPONSE_RESULT_ERROR");
					
					//Google Play 内部エラーなどが発生した時に返される
					UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_RESULT_ERROR", String.valueOf(response));
				}
				else if(response == 7)
				{
					Log.d("Unity", "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
					
					//すでに購入済みの商品を購入しようとして際に返されます
					UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED", String.valueOf(response));
				}
				else if(response == 8)
				{
					Log.d("Unity", "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");

					//未所有の商品を消費しようとして際に返されます
					UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_RESULT_ITEM_NOT_OWNED", String.valueOf(response));
				}
				else
				{
					Log.d("Unity", "end else");
					UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_RESULT_ELSE", String.valueOf(response));
				}
			} 
	        catch (RemoteException e) 
	        {
				e.printStackTrace();
				Log.d("Unity", "RemoteException");
	        	//RemoteException
				UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_REMOTE_EXCEPTION", "-1");
	
			} 
	        catch (JSONException e) 
			{
	        	Log.d("Unity", "JSONException");
	        	//JSONException
				UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_JSON_EXCEPTION", "-1");
				e.printStackTrace();
			}
        }
        else
        {
        	// Even with no binder, Unity still gets a reply of "-1" through the JSON exception
        	// callback.
        	Log.d("Unity", "ServiceDisconnected");
        	//mBillingServiceがnull
			UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_JSON_EXCEPTION", "-1");
        }
    }   
    
    
    
    
    /**
     * Asks Play for a purchase intent for one product and opens the purchase screen; its outcome
     * comes back to onActivityResult under request code 1001. A non-zero response code or an
     * exception is only logged, so this method sends no Unity callback.
     */
    public void buy(String productId) 
    {
    	Log.d("Unity", "buy");
    	Log.d("Unity", "productId:" + productId);
    	
    	if(mBillingService != null)
    	{
	        try 
	        {
				// The final empty string is passed as the developer payload.
				Bundle buy_intent_bundle = mBillingService.getBuyIntent(3, getPackageName(), productId, "inapp", "");
				int response = buy_intent_bundle.getInt("RESPONSE_CODE");
				Log.d("Unity", "response:" + response);
				
				if (response == 0) {
		
					Log.d("Unity", "BILLING_RESPONSE_RESULT_OK");
					
					PendingIntent pending_intent = buy_intent_bundle.getParcelable("BUY_INTENT");	
			
					Log.d("Unity", "startIntentSenderForResult");
					
					startIntentSenderForResult(
							pending_intent.getIntentSender(),
							1001, new Intent(), 0, 0, 0);
				}
	        }
	        catch (RemoteException e) 
	        {
	        	Log.d("Unity", "RemoteException");
				e.printStackTrace();
			}
			catch (IntentSender.SendIntentException e) 
			{
				Log.d("Unity", "SendIntentException");
				e.printStackTrace();
			}
    	}
    	else
    	{
    		Log.d("Unity", "ServiceDisconnected");
    	}
	}
    	
    
    
    
    
    /**
     * Ignores every request code except 1001, the one buy uses to start the purchase screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// 購入画面から戻ったときのみ処理する
    	if (requestCode != 1001) 
    	{
    		return;
    	}
    	
    	int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
    	String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    	String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
    }
    
    
    
    /**
     * Lists the owned one-time products and only logs them. The three returned lists are parallel,
     * so index idx in each one refers to the same purchase.
     */
    public void getBuyList()
    {
		Log.d("Unity", "getBuyList");
		
        if(mBillingService != null)
        {
	        try 
	        {
				// A null continuation token asks for the first page of results.
				Bundle restoredItemsInfo = mBillingService.getPurchases(3, getPackageName(), "inapp", null);
	        	// 取得結果のコード
				int response = restoredItemsInfo.getInt("RESPONSE_CODE");
				
				if (response == 0) 
				{
					// 購入したアイテムリストを所得
					ArrayList<String> ownedSkus = restoredItemsInfo.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					// 購入したアイテムデータリストを所得
					ArrayList<String> purchaseDataList = restoredItemsInfo.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					// 購入したアイテムの署名リストを所得
					ArrayList<String> signatureList = restoredItemsInfo.getStringArrayList("INAPP_DATA_SIGNATURE");
					// コンティニュートークンを所得
					String continuationToken = restoredItemsInfo.getString("INAPP_CONTINUATION_TOKEN");
					
					for (int idx = 0; idx < purchaseDataList.size(); ++idx) 
					{
						String purchasedata = purchaseDataList.get(idx);
						String signature = signatureList.get(idx);
						String sku = ownedSkus.get(idx);
           
				        Log.d("Unity", "purchaseData:" + purchasedata);
				        Log.d("Unity", "signature:" + signature);
				        Log.d("Unity", "sku:" + sku);
					}
				}
			}
			catch (RemoteException e)
			{
				Log.d("Unity", "RemoteException error");
				e.printStackTrace();
			}
        }
        else
        {
        	Log.d("Unity", "mBillingService null");
        }
     }
 
	//消費処理
    public void Consumption(String purchaseToken)
    {
    	// The package name comes from UnityPlayer.currentActivity, not from this instance.
    	Activity _activity = UnityPlayer.currentActivity;
    	
    	Log.d("Unity", "Consumption");
    	
        // The response code is only logged, and nothing is reported to Unity.
        int response;
		try 
		{
			//アイテムの購入情報の解析結果からpurchaseTokenを指定してアイテムを消費状態にします
			response = mBillingService.consumePurchase(3, _activity.getPackageName(), purchaseToken);
			Log.d("Unity", "response:" + response);
		} 
		catch (RemoteException e) 
		{
			e.printStackTrace();
		}
	}
}
