/*
 * Shows a one-time dialog listing release notes newer than the last version the user saw, in
 * English or Spanish by device language. The last-seen version code lives in shared preferences.
 * show reads it, builds HTML from every newer entry and displays it in a WebView inside an alert.
 * It then stores the current Micro.versionCode so the same notes are not shown again.
 * setLastShownMark and deleteLastShownMark change that stored mark ahead of a later call to show.
 */
package cl.pelbeto.micro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

class WhatsNew {

    /**
     * Entries are in ascending version order, which is also the order they appear in the dialog.
     * Both arrays list the same version codes.
     */
    private static final WhatsNewEntry[] versionsEs = {
        new WhatsNewEntry(65, "4.5", "<ul><li>Traducci&oacute;n al ingl&eacute;s</li></ul>"),
        new WhatsNewEntry(66, "4.51", "<ul><li>Arreglos de bugs</li></ul>"),
        new WhatsNewEntry(67, "4.52", "<ul><li>Actualizar colores de recorridos que cambiaron de operador</li></ul>"),
        new WhatsNewEntry(71, "4.56", "<ul><li>Arreglos de bugs</li><li>Recuerda que puedes comprar el Pro Pack y obtener funcionalidades adicionales, adem&aacute;s de apoyar el desarrollo de Micro</li></ul>"),
        new WhatsNewEntry(72, "5.00", "<ul><li>MICRO con nuevo dise&ntilde;o!</li><li>Lanzamos esta versi&oacute;n con una nueva interfaz para hacer cada vez m&aacute;s simple el uso de tu app Favorita</li></ul>"),
    };
    private static final WhatsNewEntry[] versionsEn = {
        new WhatsNewEntry(65, "4.5", "<ul><li>English Translation</li></ul>"),
        new WhatsNewEntry(66, "4.51", "<ul><li>Bug fixes</li></ul>"),
        new WhatsNewEntry(67, "4.52", "<ul><li>Update color for services</li></ul>"),
        new WhatsNewEntry(71, "4.56", "<ul><li>Bug fixes</li><li>Remember you can buy the Pro Pack and get additional features. You will also be supporting the development of Micro</li></ul>"),
        new WhatsNewEntry(72, "5.00", "<ul><li>MICRO has a new design!</li><li>This new version comes with a new look and feel in order to make your life easier using your favorite App!</li></ul>"),
    };
    /**
     * Button labels. show picks two after shuffling, so each array needs at least two entries.
     */
    private static final String[] ok = {"Excelente","Buen\u00edsimo","De lujo",
            "Se pasaron","Incre\u00edble","Genial","Formidable","Impresionante",
            "Magn\u00edfico","Notable"};
    private static final String[] okEn = {"Excellent", "Awesome", "Great",
            "Stunning", "Wonderful", "Cool", "Formidable", "Impressive", "Magnificent",
            "Astounding", "Brilliant", "Epic", "Flawless", "Stellar"};

    private Context context;
    private SharedPreferences pref;

    WhatsNew(Context context) {
        this.context = context;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * With the mark removed, show falls back to the current Micro.versionCode, so only entries
     * above that code would appear.
     */
    public void deleteLastShownMark(){
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(Preferences.KEY_LAST_WHATS_NEW_MSG_SHOWN);
        editor.apply();
    }

    /**
     * Setting a lower code makes show list later entries again. For example, a mark of 66 shows
     * 4.52, 4.56 and 5.00.
     */
    public void setLastShownMark(int versionCode) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(Preferences.KEY_LAST_WHATS_NEW_MSG_SHOWN, versionCode);
        editor.apply();
    }

    public void show(){
        // When nothing is stored, the default is the running version, so nothing at or below it is
        // listed.
        int last = pref.getInt(Preferences.KEY_LAST_WHATS_NEW_MSG_SHOWN, Micro.versionCode);
        WhatsNewEntry[] versions;
        String html = "";
        if(Locale.getDefault().getLanguage().equals("en"))
            versions = versionsEn;
        else
            versions = versionsEs;
        for(WhatsNewEntry entry:versions){
            if(entry.versionCode > last){
                // Entries after the first are separated by a line break, and each is headed by its
                // bold version name.
                html += (html.length() > 0 ? "<br>" : "") + "<b>Version "+entry.versionName+"</b>:<br>" + entry.details;
            }
        }
        // If nothing is newer, there is no dialog and the stored mark stays unchanged.
        if(html.length() > 0) {
            html = "<html><body style='color:black'>" + html;
            html += "</body></html>";
            List<String> okOptions;
            if(Locale.getDefault().getLanguage().equals("en"))
                okOptions = Arrays.asList(okEn);
            else
                okOptions = Arrays.asList(ok);
            // Arrays.asList is backed by the static array, so shuffling reorders that array in
            // place. The first two elements become the two button labels, so the labels always
            // differ.
            Collections.shuffle(okOptions);
            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons just dismiss the dialog.
                    dialog.cancel();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rootView = inflater.inflate(R.layout.alert_web_view, null);
            WebView webView = (WebView) rootView.findViewById(R.id.alert_web_view);
            webView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            webView.loadData(html, "text/html", "utf-8");
            webView.setVerticalScrollBarEnabled(false);
            builder.setView(rootView)
                    .setTitle(context.getString(R.string.whats_new))
                    .setCancelable(true)
                    .setPositiveButton(okOptions.get(0), buttonListener)
                    .setNegativeButton(okOptions.get(1), buttonListener);
            AlertDialog alert = builder.create();
            alert.show();

            // The mark is written right after the dialog is shown, not when the user dismisses it.
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(Preferences.KEY_LAST_WHATS_NEW_MSG_SHOWN, Micro.versionCode);
            editor.apply();
        }
    }

    private static class WhatsNewEntry {
        int versionCode;
        String versionName;
        String details;

        private WhatsNewEntry(int versionCode, String versionName, String details) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.details = details;
        }
    }
}
