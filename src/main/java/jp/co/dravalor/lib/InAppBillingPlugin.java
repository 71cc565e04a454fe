/*
 * Connects a Unity game to the Google Play in-app billing service through its AIDL interface and
 * reports results back to Unity by calling UnitySendMessage on the GameObject "_InAppPurchase".
 * Init must be called first. It binds the service, and the connection callback stores the proxy in
 * mBillingService, which every other method reads. Binding completes asynchronously, so calls made
 * just after Init may still see null. Each public method posts its work to the current activity's
 * UI thread, so calls from Unity run in the order they were posted. Destroy unbinds the connection
 * that Init created.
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

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingPlugin {
 
	//課金サービスのインターフェースと接続
    private IInAppBillingService mBillingService = null;
    /**
     * Kept so Destroy can pass the same connection object to unbindService. It stays null if Init
     * never ran.
     */
    private ServiceConnection mServiceConnection = null;
    
    public InAppBillingPlugin(){
    	Log.d("Unity","InAppBillingPlugin constract");
    }
    
    //バインドするために必要
    public void Init(){
    	Activity activity = UnityPlayer.currentActivity;
        // bindService only starts the connection. The proxy arrives later in onServiceConnected on
        // the main thread, so Init returning does not mean billing is ready.
        activity.runOnUiThread(new Runnable() {
            public void run() {
            	Log.d("Unity","Init");
            	mServiceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // asInterface turns the raw binder into the typed IInAppBillingService
                        // proxy used by all remote calls below.
                        mBillingService = IInAppBillingService.Stub.asInterface(service);
                        Log.d("Unity","onServiceConnected");
                    }
        
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        mBillingService = null;
                        Log.d("Unity","onServiceDisconnected");
                    }
                };
         
            	// setPackage makes the intent explicit, so the bind can only reach the Play
            	// Store's billing service. BIND_AUTO_CREATE starts that service if it is not
            	// already running.
            	activity.bindService(
                		new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                		 mServiceConnection, 
                		 Context.BIND_AUTO_CREATE);
            }
        });
    	
    }
    
    //使用していた場合等アンバインドする 必須
  	public void Destroy(){
  		Activity activity = UnityPlayer.currentActivity;
          activity.runOnUiThread(new Runnable() {
           public void run() {
        	   Log.d("Unity","Destroy");
        	   // Skips the unbind when Init was never called, because there is no connection to
        	   // release.
        	   if(mServiceConnection != null){
        		   activity.unbindService(mServiceConnection);
        	   }
           }
          });
  	}
  	
  //商品詳細取得
  	//itemStringは;区切り
  	public void getPurchaseItems(String itemString ) {
  		
  		final Activity activity = UnityPlayer.currentActivity;
          activity.runOnUiThread(new Runnable() {
           public void run() {
        	   
         		Log.d("Unity", "getPurchaseItems");
         		Log.d("Unity", "itemString:"+itemString);
         		
         		ArrayList<String> skuList = new ArrayList<String> ();
     			// Splits the SKU list on semicolons, so "gem_100;gem_500" yields two IDs.
     			// String.split drops trailing empty strings, so "gem_100;" also yields one ID.
     			String[] str1Ary = itemString.split(";");//;区切りの項目を分解
     			for (int i=0;i<str1Ary.length;i++){
     				skuList.add(str1Ary[i]);
     				Log.d("Unity", "str1Ary:"+str1Ary[i]);
     			}
     			Bundle querySkus = new Bundle();
     			// ITEM_ID_LIST is the Bundle key that getSkuDetails reads the requested product
     			// IDs from.
     			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
     			
     			if(mBillingService != null){
     				
     				Bundle getItems;
     				
 					try {
						// Makes a blocking binder call with API version 3 and item type "inapp"
						// for one-time products. It runs on the UI thread for the whole round
						// trip.
						getItems = mBillingService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);
						Log.d("Unity", "getPackageName():"+activity.getPackageName());
						int response = getItems.getInt("RESPONSE_CODE");
						Log.d("Unity", "response:"+response);
						
						// Response code 0 is success. Only this branch parses DETAILS_LIST and
						// sends product data.
						if (response == 0) {
		            		Log.d("Unity", "BILLING_RESPONSE_RESULT_OK");
		            		
		            		ArrayList<String> responseList = getItems.getStringArrayList("DETAILS_LIST");
		            		Log.d("Unity", "count:"+responseList.size());
		            		String data = "";
		            		boolean first = true;
		            		// Each entry is a JSON string. getString throws JSONException if a key
		            		// is missing, which aborts the whole reply and sends the JSON
		            		// exception message instead.
		            		for (String thisResponse : responseList) {
		                        JSONObject object = new JSONObject(thisResponse);
		                        String productId = object.getString("productId");
		                        object.getString("type");
		                        String price = object.getString("price");
		                        String price_amount_micros = object.getString("price_amount_micros");
		                        String price_currency_code = object.getString("price_currency_code");
		                        String title = object.getString("title");
		                        String description = object.getString("description");
		                        Log.d("Unity", "productId:"+productId);
		                        Log.d("Unity", "title:"+title);
		                        Log.d("Unity", "description:"+description);
		                        Log.d("Unity", "price:"+price);
		                        Log.d("Unity", "price_amount_micros:"+price_amount_micros);
		                        Log.d("Unity", "price_currency_code:"+price_currency_code);
		                        
		                        // Builds one flat string with five fields per product (id, title,
		                        // description, price, micros), all separated by semicolons. Two
		                        // products give ten fields and nine separators, so Unity must read
		                        // the fields in groups of five.
		                        if(!first){
		                        	 data += ";"; 
		                        }
		                        data += productId;
		                        data += ";";
		                        data += title;
		                        data += ";";
		                        data += description;
		                        data += ";";
		                        data += price;
		                        data += ";";
		                        data += price_amount_micros;
		                        first = false;
		                    }
		            		
		            		UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_RESULT_OK", data);//引数はString一つ
		            		// Returns so the OK path sends exactly one message to Unity.
		            		return;
		            		
		            	} else {
		            		// Maps each known non-zero code to its own Unity callback, passing the
		            		// code as a string. Codes not listed here, such as 2, reach the ELSE
		            		// callback.
		            		if (response == 1) {
		            			Log.d("Unity", "BILLING_RESPONSE_RESULT_USER_CANCELED");
		            			UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_RESULT_USER_CANCELED", String.valueOf(response));
		            		} else if (response == 3) {
		            			Log.d("Unity", "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
		            			UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE", String.valueOf(response));
		            		} else if (response == 4) {
		            			Log.d("Unity", "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
		            			UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE", String.valueOf(response));
		            		} else if (response == 5) {
		            			Log.d("Unity", "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
		            			UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_RESULT_DEVELOPER_ERROR", String.valueOf(response));
		            		} else if (response == 6) {
		            			Log.d("Unity", "BILLING_RESPONSE_RESULT_ERROR");
		            			UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_RESULT_ERROR", String.valueOf(response));
		            		} else if (response == 7) {
		            			Log.d("Unity", "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
		            			UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED", String.valueOf(response));
		            		} else if (response == 8) {
		            			Log.d("Unity", "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
		            			UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_RESULT_ITEM_NOT_OWNED", String.valueOf(response));
		            		} else {
		            			Log.d("Unity", "end else");
		            			UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_RESULT_ELSE", String.valueOf(response));
		            		}
		            	}
					} catch (RemoteException e) {
						e.printStackTrace();
						Log.d("Unity", "RemoteException");	            	
						// The argument "-1" marks a failure that has no billing response code.
						UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_REMOTE_EXCEPTION", "-1");
					} catch (JSONException e) {
						Log.d("Unity", "JSONException");	            	
						UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_JSON_EXCEPTION", "-1");
						e.printStackTrace();
					}
 				}else{
 					Log.d("Unity", "ServiceDisconnected");
 					// When not connected, this sends the same JSON_EXCEPTION callback and "-1"
 					// argument used for parse failures.
 					UnityPlayer.UnitySendMessage("_InAppPurchase", "_onBILLING_RESPONSE_JSON_EXCEPTION", "-1");
 				}
        	}
        });
  	}
  	
  	
  	//商品の購入画面を開く
  	public void buy(String productId ) {
  		
  		final Activity activity = UnityPlayer.currentActivity;
          activity.runOnUiThread(new Runnable() {
           public void run() {
        	   Log.d("Unity", "buy");
        	   Log.d("Unity", "productId:"+productId);
        	   if(mBillingService != null){
        		   
	           	  Bundle buyIntentBundle;
        		  try {
					// Requests a purchase intent for one "inapp" SKU with an empty developer
					// payload string.
					buyIntentBundle = mBillingService.getBuyIntent(3, activity.getPackageName(), productId, "inapp", "");
					int response = buyIntentBundle.getInt("RESPONSE_CODE");
					Log.d("Unity", "response:"+response);
					
		           	// Non-zero codes from getBuyIntent are only logged, so Unity receives no
		           	// callback from buy in that case.
		           	if (response == 0) {
		           		Log.d("Unity", "BILLING_RESPONSE_RESULT_OK");
		           		PendingIntent purchaseIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		           		Log.d("Unity", "startIntentSenderForResult");
		           		// Launches the Play purchase screen with request code 1001. The purchase
		           		// result goes to the activity's onActivityResult, not to this class. The
		           		// trailing zeros mean no extra intent flags.
		           		activity.startIntentSenderForResult(purchaseIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
		           	}
				} catch (RemoteException e) {
					Log.d("Unity", "RemoteException");
					e.printStackTrace();
				} 
        		  catch (IntentSender.SendIntentException e) {
					Log.d("Unity", "SendIntentException");
				  	e.printStackTrace();
				}
        	   }else{
        		   Log.d("Unity", "ServiceDisconnected");
        	   }
        	}
        });
  	}
  	
  	
  	public void getBuyList() {
  		
  		final Activity activity = UnityPlayer.currentActivity;
          activity.runOnUiThread(new Runnable() {
           public void run() {
        	   Log.d("Unity", "getBuyList");
        	   if(mBillingService != null){
        		   try {
        			   Bundle ownedItems;
        			   Log.d("Unity", "getPackageName():"+activity.getPackageName());
					   // A null continuation token asks for the first page of owned "inapp"
					   // purchases.
					   ownedItems = mBillingService.getPurchases(3, activity.getPackageName(), "inapp", null);
					   int response = ownedItems.getInt("RESPONSE_CODE");
					   if(response==0){
						   ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		                   ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		                   ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
		                   String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		                   
		                   // The three lists are parallel, so index i in each describes the same
		                   // purchase. Entries are only logged, and no message reaches Unity from
		                   // this method.
		                   for (int i = 0; i < purchaseDataList.size(); i++) {
		                	    String purchaseData = purchaseDataList.get(i);
		                	    String signature = signatureList.get(i);
		                	    String sku = ownedSkus.get(i);
		                	    Log.d("Unity", "purchaseData:"+purchaseData);
		                	    Log.d("Unity", "signature:"+signature);
		                	    Log.d("Unity", "sku:"+sku);
		                	   }
					   return;
					   }
					} catch (RemoteException e) {
						Log.d("Unity", "RemoteException error");
						e.printStackTrace();
					}
        		   
        	   }else{
        		   Log.d("Unity", "mBillingService null");
        	   }
        	   
        	   
        	}
        });
  	}
  	
  //消費する
    public void Consumption(String token) {
    	
    	// Copies the parameter into a final local so the anonymous Runnable can capture it.
    	final String purchaseToken = token;
    	final Activity activity = UnityPlayer.currentActivity;
          activity.runOnUiThread(new Runnable() {
           public void run() {
        	  
        	   Log.d("Unity", "Consumption");
 		   
		       int response;
			try {
				// mBillingService is dereferenced here without a null check, so this requires the
				// binding from Init to have completed. consumePurchase returns a response code, 0
				// on success, and that code is only logged.
				response = mBillingService.consumePurchase(3, activity.getPackageName(), purchaseToken);
				Log.d("Unity", "response:"+response);
			} catch (RemoteException e) {
				e.printStackTrace();
			}


        	}
          });
    }
}
