/*
 * Toggles whether a UserQuery is a favorite when its star checkbox is clicked, saving it to or
 * deleting it from UserQueryDataBase. Saving passes the maximum favorites count. A
 * SQLiteFullException from the store is treated as the limit being reached: a dialog whose wording
 * and buttons depend on whether the pro pack is owned is shown, and the checkbox is unchecked
 * again. On every path the query's favorite flag is then copied from the checkbox, and the hosting
 * activity is notified through end().
 */
package cl.pelbeto.micro;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteFullException;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

class StarClick implements View.OnClickListener {

    /**
     * One database helper per listener, created in the constructor from the activity.
     */
    private UserQueryDataBase dataBase;
    private UserQuery userQuery;
    private Activity activity;

    StarClick(UserQuery userQuery, Activity activity) {
        dataBase = new UserQueryDataBase(activity);
        this.activity = activity;
        this.userQuery = userQuery;
    }

    /**
     * Requires the activity passed to the constructor to be a Micro, otherwise the cast throws; it
     * passes true whether the query was just added or removed.
     */
    protected void end() {
        ((Micro) activity).setFavorite(userQuery, true);
    }

    @Override
    public void onClick(View v) {
        // The listener must be attached to a CheckBox; by the time onClick runs, its checked state
        // already reflects the click.
        CheckBox checkBox = (CheckBox) v;

        if (checkBox.isChecked()) {
            // The limit is read on each click, so a change in the allowed count applies to the
            // next save.
            int maxItems = MicroApp.getMaxFavorites();

            try {
                dataBase.addOrReplace(userQuery, maxItems);
                Toast.makeText(activity, R.string.toast_favorite, Toast.LENGTH_SHORT).show();

            } catch (SQLiteFullException fullEx) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (MicroApp.hasProPack()) {
                    builder.setMessage(activity.getString(R.string.alert_max_favorites_start) + " " + maxItems + " "
                            + activity.getString(R.string.alert_max_favorites_pro_pack_end));

                    builder.setNeutralButton(activity.getString(R.string.accept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                } else {
                    builder.setMessage(activity.getString(R.string.alert_max_favorites_start) + " " + maxItems + " "
                            + activity.getString(R.string.alert_max_favorites_end));

                    builder.setNegativeButton(activity.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.setPositiveButton("Ver Pro Pack", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Micro.showProPackDialog(activity);
                        }
                    });
                }
                builder.show();
                // Unchecking here makes the flag set below false, so a failed save is not recorded
                // as a favorite.
                checkBox.setChecked(false);
            }
        } else {
            dataBase.delete(userQuery);
            Toast.makeText(activity, R.string.toast_deleted, Toast.LENGTH_SHORT).show();
        }

        // Read from the checkbox after any revert, so the flag matches what was stored or deleted.
        userQuery.setFavorite(checkBox.isChecked());
        end();
    }
}
