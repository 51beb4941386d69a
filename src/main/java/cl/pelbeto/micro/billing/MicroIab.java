/*
 * Drives one in-app product, pro_pack_1, through IabHelper for an Activity. Callers construct it,
 * call startSetup, and forward activity results to handleActivityResult. A successful setup
 * triggers an inventory query, and both that query and a completed purchase report back through
 * the one MicroIabSetupFinishedListener. The hasProPack flag is set from either the inventory or
 * the purchase callback. dispose nulls the helper, so no other method may be called after it.
 */
package cl.pelbeto.micro.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MicroIab 
	    implements
		IabHelper.OnIabSetupFinishedListener, 
		IabHelper.QueryInventoryFinishedListener, 
		IabHelper.OnIabPurchaseFinishedListener {

	private IabHelper iabHelper;
	private Activity activity;
	private MicroIabSetupFinishedListener listener;
	private boolean hasProPack = false;
	/**
	 * Cleared only when setup fails with response 3; dispose then skips the helper's own dispose.
	 */
	private boolean serviceAvailable = true;

	/**
	 * Request code the purchase flow is launched with; the hosting Activity's result for it should
	 * be passed to handleActivityResult.
	 */
	public static final int REQUEST_CODE = 1001;
	private static final String PRO_PACK = "pro_pack_1";

	public MicroIab(Activity activity, MicroIabSetupFinishedListener l) {
		String base64EncodedPublicKey = getKey();

        iabHelper = new IabHelper(activity, base64EncodedPublicKey);
        this.activity = activity;
        listener = l;
	}

	private String getKey() {
		char[] result = "YOUR_BASE64_PUBLIC_KEY".toCharArray();
		return new String(result);
	}

	public void buyProPack(String payload) {
		iabHelper.launchPurchaseFlow(activity, PRO_PACK, REQUEST_CODE, this, payload);
	}

	public void dispose() {
        if (iabHelper != null && serviceAvailable) {
            iabHelper.dispose();
        }
        iabHelper = null;
    }

	/**
	 * Returns the helper's answer on whether it handled the result; throws if called after
	 * dispose, since the helper is then null.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public boolean hasProPack() {
		return hasProPack;
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		// On failure nothing changes and the listener is not called; on success the SKU is
		// compared so only the pro pack sets the flag.
		if (result.isFailure()) {
			Log.e("Micro", "MicroIab.onIabPurchaseFinished: Error purchasing: " + result);
			return;
		} else if (info.getSku().equals(PRO_PACK)) {
			// give user access to premium content
			hasProPack = true;
            listener.onMicroIabSetupFinished(true);
        }
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		// Oh noes, there was a problem.
		if (!result.isSuccess()) {
			Log.e("Micro", "MicroIab.onIabSetupFinished: Problem setting up In-app Billing: " + result);
			if (result.getResponse() == 3) {
				serviceAvailable = false;
			}
			listener.onMicroIabSetupFinished(false);
		}
		else {
			List<String> additionalSkuList = new ArrayList<>();
	        additionalSkuList.add(PRO_PACK);
	        // Requests details for the pro pack SKU so onQueryInventoryFinished can look up its
	        // SkuDetails; the listener is told only once that query returns.
	        iabHelper.queryInventoryAsync(true, additionalSkuList, this);
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result,
			Inventory inventory) {
		if (result.isFailure()) {
			Log.e("Micro", "MicroIab.onQueryInventoryFinished: Couldn't query inventory: " + result);
			return;
	    } else {
	        // does the user have the provided content?
	        SkuDetails skuDetails = inventory.getSkuDetails(PRO_PACK);
	        
	        if (skuDetails == null) {
	        	Log.e("Micro", "MicroIab.onQueryInventoryFinished: Couldn't find SKU: " + result);
	        	return;
			}
	        
	        if (inventory.hasPurchase(PRO_PACK)) {
	            hasProPack = true;
	        } else {
	        	skuDetails.getPrice();
	        }
	        // The argument is always false on this path; whether the pack is owned must be read
	        // from hasProPack().
	        listener.onMicroIabSetupFinished(false);
	    }
	}

	public void startSetup() {
        iabHelper.startSetup(this);
	}

	// Notified when the billing setup or a purchase has finished.
	public interface MicroIabSetupFinishedListener {
		void onMicroIabSetupFinished(boolean proPackBought);
	}
	
}
