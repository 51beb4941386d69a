/*
 * Opens the system share chooser with a plain-text message about the first arrival time shown in
 * UserQueryView. When the device language is English the message is a fixed English text.
 * Otherwise it is chosen by the lower-cased prefix of time1 and combined with the service name,
 * plus a randomly picked filler phrase in two of the branches.
 */
package cl.pelbeto.micro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.Locale;

class ShareClick implements View.OnClickListener {
    private UserQueryView userQueryView;
    private Activity activity;

    ShareClick(UserQueryView userQueryView, Activity activity) {
        this.userQueryView = userQueryView;
        this.activity = activity;
    }

    @Override
    public void onClick(View vShare) {
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");

        String appendMsg;

        String[] appendMsgs = new String[]{
                ". ",
                ". Mejor me apuro... ",
                "... ¿Alguien para conversar? "
        };
        // Math.random() lies in [0, 1), so with three phrases the index is 0, 1 or 2; for example,
        // 0.7 * 3 = 2.1 floors to 2.
        appendMsg = appendMsgs[(int) Math.floor(Math.random() * appendMsgs.length)];

        i.putExtra(Intent.EXTRA_SUBJECT, "Ahorrando tiempo en Transantiago");

        String textToShare;
        // Only the language code is compared, so any English locale gets the English text
        // regardless of time1.
        if (Locale.getDefault().getLanguage().equals("en")) {
            textToShare = "Now I'm using MICRO to know when the Transantiago bus is coming. Download this app for Android http://micro-app.example";
        } else if (userQueryView.time1.toLowerCase().startsWith("llegando")) {
            textToShare = "Tomo ahora la " + userQueryView.userQuery.getService() + ". "
                    + "Viene llegando! "
                    + "Baja Micro para Android en http://micro-app.example";

        } else if (userQueryView.time1.toLowerCase().startsWith("entre")) {
            textToShare = "Tengo " + userQueryView.time1.toLowerCase()
                    + "de espera para la " + userQueryView.userQuery.getService() + appendMsg
                    + "Baja Micro para Android en http://micro-app.example";

        } else if (userQueryView.time1.toLowerCase().startsWith("menos")) {
            textToShare = "En " + userQueryView.time1.toLowerCase() + " tomo la " + userQueryView.userQuery.getService() + appendMsg
                    + "Baja Micro para Android en http://micro-app.example";
        } else {
            textToShare = "En " + userQueryView.time1.toLowerCase() + " llega la " + userQueryView.userQuery.getService() + ". "
                    + "Baja Micro para Android en http://micro-app.example";
        }

        i.putExtra(Intent.EXTRA_TEXT, textToShare);

        // createChooser makes the user pick the target app each time instead of using a default.
        activity.startActivity(Intent.createChooser(i, activity.getString(R.string.share)));
    }
}
