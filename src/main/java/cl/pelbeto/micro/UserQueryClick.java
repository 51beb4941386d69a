package cl.pelbeto.micro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class UserQueryClick implements android.view.View.OnClickListener {

	private UserQuery userQuery;
	private Activity activity;

	UserQueryClick(UserQuery userQuery, Activity activity) {
		this.userQuery = userQuery;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, QueryDetails.class);
		intent.putExtra("userQuery", userQuery);
		// QueryDetails.REQUEST_CODE identifies this result. The query goes through writeToParcel, so only
		// parcelled fields arrive.
		activity.startActivityForResult(intent, QueryDetails.REQUEST_CODE);
	}
}
