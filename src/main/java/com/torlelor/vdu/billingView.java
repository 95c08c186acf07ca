/*
 * Shows an in-app purchase page as an overlay on the main layout and loads prices and owned
 * purchases through the Play Billing client. It records each completed purchase as an integer flag
 * in the activity's private preferences. showBillingPage inflates the page, then builds and
 * connects a static billing client. Once setup succeeds, it queries product details, which fill
 * the price labels and cache SkuDetails for the buy buttons, and existing purchases, which are
 * acknowledged and marked bought. Purchases started from the buy buttons come back through the
 * PurchasesUpdatedListener to buySuccessfull. Instead of buying, the user can enter an activation
 * code, which is checked by a web request on a background thread and stored under m_winId;
 * isBought reports either kind of ownership.
 */
package com.torlelor.vdu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class billingView extends View {

        /**
         * Replaced each time showBillingPage runs; acknowledging and the buy buttons use whichever
         * client was built last.
         */
        static BillingClient m_billingClient;

        /**
         * Cached from the detail query and passed to launchBillingFlow by the matching buy button;
         * stays null until that product's details have arrived.
         */
        static SkuDetails m_sdAd;
        static SkuDetails m_sdPack;
        /**
         * Product ids compared against the skus in purchases and detail results; also used as the
         * preference keys for the bought flag.
         */
        static String m_packId="id_share4";
        static String m_adId="id_ad1";

        /**
         * Preference key under which an accepted activation code is stored as a string, separate
         * from the per-product int flags.
         */
        static String m_winId="id_win1";

        /**
         * Last activation code typed or read; isBought and showBillingPage overwrite it from
         * preferences.
         */
        static String m_activationCode="";

        /**
         * When it contains "reset", isBought reports nothing owned and queried purchases are
         * ignored by blanking their sku.
         */
        static String m_debug="";


    public billingView(Context context) {
        super(context);
    }

    public billingView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public billingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Marks product s as bought. parent is the open billing page, to close after an alert; with a
     * null parent, as for restored purchases, only the flag is saved and settings refreshed.
     * restore picks the "already bought" message instead of "buy successful". The alert and
     * removal are posted to m_layout so they run on the UI thread.
     */
    static void buySuccessfull(String s, View parent, boolean restore) {
        Log.d("billing:", "buySuccessfull " + s);
        if (parent != null) {
            MainActivity.m_ma.m_layout.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("billing:", "alertview");
                    if (restore) {
                        MainActivity.m_ma.alertView(MainActivity.m_ma.getResources().getString(R.string.str_alreadybought));
                    } else {
                        MainActivity.m_ma.alertView(MainActivity.m_ma.getResources().getString(R.string.str_buysuccessfull));
                    }
                    Log.d("billing:", "endalertview");

                    MainActivity.m_ma.m_layout.removeView(parent);
                }
            });
        }
        Log.d("billing:", "buySuccessfull save " + s);
        // 220270 marks the item as bought
        SharedPreferences.Editor edit = MainActivity.m_ma.getPreferences(Context.MODE_PRIVATE).edit();
        edit.putInt(s, 220270);
        edit.apply();

        // Posted to the settings container so the refresh runs on the UI thread after the flag is
        // saved; any exception from it is logged and not rethrown.
        MainActivity.m_ma.m_layout.findViewById(R.id.fragment_container_view).post(new Runnable() {
            @Override
            public void run() {
                try {
                    MySettingsFragment.refreshBilling();
                } catch (Exception e) {
                    Log.d("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
        });

    }




    /**
     * Asks a yes/no question with the str_onlyPro text; on yes it first performs a click on v when
     * one is given, then opens the billing page; on no nothing happens.
     */
    public static void showBillingDlg(View v) {
        Helper.askYesNo(MainActivity.m_ma.getResources().getString(R.string.str_onlyPro),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (v != null) {
                            v.performClick();
                        }

                        billingView.showBillingPage();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

    }


    /**
     * Returns 1 when sku's flag equals 220270, otherwise 2 when a stored activation code longer
     * than 10 characters exists, else 0; debug "reset" or a missing activity gives 0. It also
     * reloads m_activationCode as a side effect. Example: flag 0 and stored "abcd-1234-efgh" (14
     * characters) gives 2.
     */
    static int isBought(String sku) {
        if (m_debug.contains("reset")) return 0;
        if (MainActivity.m_ma==null) return 0;
        SharedPreferences pref = MainActivity.m_ma.getPreferences(Context.MODE_PRIVATE);
        int bought = pref.getInt(sku, 0);
        Log.d("billing", "isBought "+sku+"  "+bought);
        if (bought == 220270) return 1;
        m_activationCode = pref.getString(m_winId, "");
        if (m_activationCode.length() > 10) return 2;
        return 0;
    }



    /**
     * Sends an acknowledgement only for purchases not yet acknowledged, using the static client,
     * so that client must already be built; the response is only logged.
     */
    static void myAcknowledgePurchase(Purchase purchase) {
            Log.d("billing:", "acknowledgePurchase "+purchase.toString());
            if (!purchase.isAcknowledged()) {
                Log.d("billing:", "acknowledgePurchase2 ");

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                m_billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Log.d("billing:", "acknowledgePurchase3 "+billingResult.toString());

                    }
                });
            }
    }


    /**
     * Only a 14-character string (xxxx-xxxx-xxxx) goes on to the network check, which runs on a
     * new thread and applies its result through parent.post. The method returns false on both
     * paths, so the outcome reaches the user only through the UI: wrongCode is shown, or the code
     * is saved and the dialog dismissed.
     */
    static boolean checkCodeOnline(final View v,final View parent,final AlertDialog m_dialog,final String s) {
        if (s.length()!=14) {
            return false;
        }
        Thread ip=new Thread("checkCodeOnline") {
            public void run() {
                // random prefix before the code, then encrypted
                String tmp="";
                // Prefixes ten random characters with codes 65 to 121 (Math.random()*57+65,
                // truncated), that is 'A' through 'y'.
                for (int t=0;t<10;t++) {
                    tmp+=(char) (int) (Math.random()*57.0+65.0);
                }
                // The prefixed code goes through Helper.Encrypt and is sent as the data query
                // parameter.
                String cryp=Helper.Encrypt(tmp+s);
                String url2="https://code-check.example/_libs/db/index.php?cmd=CodeValid&data="+cryp;
                Log.d("filter", url2);
                try {
                    URL jurl=new URL(url2);
                    final HttpURLConnection conn = (HttpURLConnection) jurl.openConnection();
                    if (conn==null) {
                        Log.d("filter", "error###");
                        return;
                    }
                    String ref="www.referer-host.example";
                    Log.d("checkCodeOnline","Set Referer:"+ref);
                    conn.setRequestProperty("Referer", ref);
                    conn.setRequestMethod("GET");

                    conn.getContentLength();
                    InputStream stream=conn.getInputStream();
                    ByteArrayOutputStream byteArray= new ByteArrayOutputStream();
                    int bytesRead = 0;
                    byte[] buffer = new byte[1024];
                    // Reads the whole response body in 1 KB chunks until the stream reports end
                    // with -1.
                    while ((bytesRead = stream.read(buffer, 0, buffer.length)) != -1) {
                       byteArray.write(buffer, 0, bytesRead);
                    }
                    byteArray.flush();
                    byteArray.toByteArray();
                    final String response=byteArray.toString();

                    parent.post(new Runnable() {
                        public void run() {
                            // Any response containing "ok" counts as accepted; otherwise the
                            // wrongCode label appears and the dialog stays open for another try.
                            if (response.indexOf("ok")<0) {
                                v.findViewById(R.id.wrongCode).setVisibility(View.VISIBLE);
                            } else {
                                // win code is saved in preference
                                m_activationCode=s;
                                SharedPreferences.Editor edit = MainActivity.m_ma.getPreferences(Context.MODE_PRIVATE).edit();
                                edit.putString(m_winId, s);
                                edit.apply();

                                // Replaces the enter-code button with the code itself and both buy
                                // buttons with the str_alreadybought3 label.
                                hideBuyButton(parent,new int[]{R.id.entercode},R.id.activationcode,m_activationCode);
                                hideBuyButton(parent,new int[]{R.id.buynowPack,R.id.pricePack},R.id.alreadyboughtPack,MainActivity.m_ma.getResources().getString(R.string.str_alreadybought3));
                                hideBuyButton(parent,new int[]{R.id.buynowAd,R.id.priceAd},R.id.alreadyboughtAd,MainActivity.m_ma.getResources().getString(R.string.str_alreadybought3));
                                m_dialog.dismiss();
                            }
                        }
                    });
                } catch(Exception e){
                    Log.d("checkCodeOnline",e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        ip.start();

        return (false);
    }

    /**
     * Shows a dialog over the billing page parent in which the user types an activation code.
     */
    static void askforCode(View parent) {
        final View v = LayoutInflater.from(MainActivity.m_ma)
                .inflate(R.layout.entercode, null);
        TextView path = (TextView) v.findViewById(R.id.id_path);
        EditText edit = (EditText) v.findViewById(R.id.id_edit);
        // Placeholder text; the filters below act on later edits only.
        edit.setText("xxxx-xxxx-xxxx");
        edit.setFilters(new InputFilter[] {
                new InputFilter() {
                    // keeps a-z and 0-9 and inserts the dashes of xxxx-xxxx-xxxx
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // Rebuilds the inserted text, keeping only a-z and 0-9 and appending '-'
                        // whenever the result reaches length 4 or 9, scanning at most up to index
                        // 13. Example: pasting "abcd1234efgh" gives "abcd-1234-efgh"; upper-case
                        // letters are dropped.
                        StringBuilder builder = new StringBuilder(end - start);
                        for (int i = start; i < end && i < 14; i++) {
                            if (builder.length() == 4 || builder.length() == 9) {
                                builder.append('-');
                            }
                            char c = source.charAt(i);
                            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                                builder.append(c);
                            }
                        }

                        // Returning null tells the EditText to accept the source unchanged.
                        if (builder.toString().equals(source.toString())) {
                            return null;
                        }

                        // Carries the source's spans over to the rebuilt text when the source is
                        // styled.
                        if (source instanceof Spanned) {
                            SpannableString sp = new SpannableString(builder);
                            TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, sp, 0);
                            return sp;
                        } else {
                            return builder;
                        }
                    }
                },
                new InputFilter.LengthFilter(14)

        });

        // The positive button gets a null listener here and is wired in onShow, so tapping OK runs
        // the check without auto-closing the dialog; only an accepted code dismisses it.
        final AlertDialog m_dialog=new AlertDialog.Builder(MainActivity.m_ma)
                .setView(v)
                .setCancelable(true)
                .setNeutralButton(MainActivity.m_ma.getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(MainActivity.m_ma.getResources().getString(R.string.str_ok), null)
                .create();

        m_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                TextWatcher textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Any edit hides the wrong-code message again.
                        v.findViewById(R.id.wrongCode).setVisibility(View.INVISIBLE);
                    }
                };

                edit.addTextChangedListener(textWatcher);


                // The dialog's buttons exist only once it is shown, which is why the click handler
                // is attached here; it stores the typed text before checking it.
                m_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        m_activationCode=edit.getText().toString();
                        checkCodeOnline(v,parent,m_dialog,m_activationCode);
                    }
                });
            }
        });
        m_dialog.show();

    }

    /**
     * Posts the text change to parent so it runs on the UI thread whichever thread calls it; the
     * view with id must exist in parent.
     */
    static void setTextAsync(View parent,int id,String txt) {
        parent.post(new Runnable() {
            @Override
            public void run() {
                TextView priceTxt = (TextView) parent.findViewById(id);
                priceTxt.setText(txt);
            }
        });
    }

    /**
     * Sets every view in ids that exists to GONE, then shows the idBought label with txt; idBought
     * must be present in parent.
     */
    static void hideBuyButton(View parent,int ids[],int idBought,String txt) {
        for (int i=0;i< ids.length;i++) {
            View view = parent.findViewById(ids[i]);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        TextView str=parent.findViewById(idBought);
        str.setText(txt);
        str.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing while a view with id video is in the layout. Otherwise it adds a fresh page
     * with elevation 11000 so it draws above other children.
     */
    static void showBillingPage() {
        if (MainActivity.m_ma.m_layout.findViewById(R.id.video)!=null) return;
        final View parent = LayoutInflater.from(MainActivity.m_ma)
                .inflate(R.layout.billing, null);
        MainActivity.m_ma.m_layout.addView(parent);
        parent.setVisibility(View.VISIBLE);
        parent.setElevation(11000);



        View close=parent.findViewById(R.id.close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.setVisibility(View.INVISIBLE);
                MainActivity.m_ma.m_layout.removeView(parent);
            }
        });



        SharedPreferences pref = MainActivity.m_ma.getPreferences(Context.MODE_PRIVATE);
        m_activationCode = pref.getString(m_winId, "");
        // A stored code longer than 10 characters marks both products as owned without asking the
        // billing service.
        if (m_activationCode.length() > 10) {
            hideBuyButton(parent,new int[]{R.id.entercode},R.id.activationcode,m_activationCode);
            hideBuyButton(parent,new int[]{R.id.buynowPack,R.id.pricePack},R.id.alreadyboughtPack,MainActivity.m_ma.getResources().getString(R.string.str_alreadybought2));
            hideBuyButton(parent,new int[]{R.id.buynowAd,R.id.priceAd},R.id.alreadyboughtAd,MainActivity.m_ma.getResources().getString(R.string.str_alreadybought2));
        }

        PurchasesUpdatedListener purchasesUpdateListener = new PurchasesUpdatedListener(){
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchases != null) {
                    // only the first purchase is handled
                    Iterator<Purchase> it = purchases.iterator();
                    if (it.hasNext()) {
                        final Purchase pur = it.next();
                        Log.d("billing:", "handlePurchase " + pur.toString());
                        // Only PURCHASED purchases, not pending ones, are acknowledged and
                        // recorded; each matching sku goes to buySuccessfull with the page, so an
                        // alert appears and the page closes.
                        if (pur.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            myAcknowledgePurchase(pur);
                            for(String s:pur.getSkus()) {
                                Log.d("billing:", "handlePurchase s=" + s);
                                if (s.equals(m_packId) || s.equals(m_adId)) {
                                    buySuccessfull(s,parent,false);
                                }
                            }
                        }
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Log.d("billing:", "Purchase cancelled");
                }
            }
        };
            Log.d("billing1:", purchasesUpdateListener.toString());

            // A new client is built each time the page opens; pending purchases are enabled, and
            // the listeners skip their non-PURCHASED states.
            m_billingClient = BillingClient.newBuilder(MainActivity.m_ma).setListener(purchasesUpdateListener).enablePendingPurchases().build();
            Log.d("billing2:", m_billingClient.toString());

        // Both queries run only after setup reports OK; any other result or a disconnect is just
        // logged.
        m_billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        Log.d("billing:", "ok");

                        // m_packId is also "id_share4", so that id is listed twice; only results
                        // matching m_packId or m_adId are used below.
                        List<String> skuList = new ArrayList<> ();
                            skuList.add(m_packId);
                            skuList.add("id_share2");
                        skuList.add("id_share4");
                        skuList.add(m_adId);
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        m_billingClient.querySkuDetailsAsync(params.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                                     List<SkuDetails> skuDetailsList) {
                                        Log.d("billing4:", skuDetailsList.size()+"  "+skuDetailsList.toString() );
                                        for (int i=0;i<skuDetailsList.size();i++ ) {
                                            SkuDetails d = skuDetailsList.get(i);
                                            String sku=d.getSku();
                                            String val=d.getPrice();
                                            // Caches the details for the buy button and shows the
                                            // localized price string in the matching label.
                                            if (sku.equals(m_packId)) {
                                                m_sdPack=d;
                                                setTextAsync(parent,R.id.pricePack,val);
                                            } else if (sku.equals(m_adId)) {
                                                m_sdAd=d;
                                                setTextAsync(parent,R.id.priceAd,val);
                                            }

                                        }

                                    }
                                });




                        // Restores earlier purchases. Each PURCHASED one is acknowledged and
                        // flagged via buySuccessfull with a null parent, so there is no alert and
                        // the page stays open. Its buy button is then swapped for the
                        // str_alreadybought2 label, and break stops at the first matching sku of
                        // that purchase.
                        PurchasesResponseListener listener=new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                Log.d("billing:", "onQueryPurchasesResponse "+billingResult.getResponseCode());
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                        && purchases != null) {
                                    for( final Purchase qp : purchases) {
                                        if (qp.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                            continue;
                                        }
                                        myAcknowledgePurchase(qp);
                                        for(String s:qp.getSkus()) {
                                            Log.d("billing:", "onQueryPurchasesResponse s=" + s);


                                            if (m_debug.contains("reset")) s="";

                                            if (s.equals(m_packId)) {
                                                buySuccessfull(s,null,false);
                                                parent.post(new Runnable() {
                                                    public void run() {
                                                        hideBuyButton(parent,new int[]{R.id.buynowPack,R.id.pricePack},R.id.alreadyboughtPack,MainActivity.m_ma.getResources().getString(R.string.str_alreadybought2));
                                                    }
                                                });
                                                break;
                                            } else if (s.equals(m_adId)) {
                                                buySuccessfull(s,null,false);
                                                parent.post(new Runnable() {
                                                    public void run() {
                                                        hideBuyButton(parent,new int[]{R.id.buynowAd,R.id.priceAd},R.id.alreadyboughtAd,MainActivity.m_ma.getResources().getString(R.string.str_alreadybought2));
                                                    }
                                                });
                                                break;
                                            }
                                        }
                                    }
                                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                                    Log.d("billing:", "Purchase cancelled");
                                }
                            }
                        };
                        Log.d("billing:", "isProActivated2"+listener.toString());
                        m_billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener
                            );
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.d("billing:", "disconnected");
                }
            });

            // Opens the activation-code dialog on top of this page.
            View edit=parent.findViewById(R.id.entercode);

        edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                askforCode(parent);
            }
        });

        // Starts the purchase flow with the cached ad details; the result arrives in
        // purchasesUpdateListener, not in the returned BillingResult, which is only logged.
        View buybt=parent.findViewById(R.id.buynowAd);
        buybt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(m_sdAd)
                        .build();
                BillingResult responseCode = m_billingClient.launchBillingFlow(MainActivity.m_ma, flowParams);
                Log.d("billing:","result:"+responseCode.getResponseCode());

            }
        });
        // Same flow for the pack product, using m_sdPack.
        buybt=parent.findViewById(R.id.buynowPack);
        buybt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(m_sdPack)
                        .build();
                BillingResult responseCode = m_billingClient.launchBillingFlow(MainActivity.m_ma, flowParams);
                Log.d("billing:","result:"+responseCode.getResponseCode());

            }
        });
    }




}
