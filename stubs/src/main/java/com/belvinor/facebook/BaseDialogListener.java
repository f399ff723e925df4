// Stand-in for the Facebook SDK sample's BaseDialogListener: only onComplete is left to subclasses.
package com.belvinor.facebook;

public abstract class BaseDialogListener implements Facebook.DialogListener {

	@Override
	public void onFacebookError(FacebookError e) {
	}

	@Override
	public void onError(DialogError e) {
	}

	@Override
	public void onCancel() {
	}
}
