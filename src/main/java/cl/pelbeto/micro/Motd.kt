package cl.pelbeto.micro

import android.app.Activity
import android.util.Log
import androidx.appcompat.app.AlertDialog
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject

class Motd {

    data class MotdContent(val probability: Int, val content: String)

    companion object {

        const val MOTD_URL = "https://motd-host.example/motd/motd.json"

        fun getMotd(activity: Activity) {
            // Fetch the message on a background thread
            thread {
                val url = URL(MOTD_URL)

                try {
                    // Blocking network read; Android rejects it on the main thread.
                    val jsonContent = url.readText()

                    // Read the display probability and the message
                    val jsonObject = JSONObject(jsonContent)
                    // Shows with chance prob since Math.random() is in [0, 1): 0.25 shows about
                    // one launch in four, 1 or more always, 0 or less never.
                    val prob = jsonObject.getDouble("prob")
                    val msg = jsonObject.getString("msg")

                    // Message of the Day
                    if (prob > Math.random()) {
                        // Checked before posting, and again on the UI thread, because a dialog
                        // on an activity finished or destroyed meanwhile (e.g. by a rotation)
                        // has no window to show in.
                        if(!activity.isFinishing) {
                            activity.runOnUiThread(Runnable {
                                if (activity.isFinishing || activity.isDestroyed) return@Runnable
                                val alertDialog: AlertDialog.Builder =
                                    AlertDialog.Builder(activity)
                                alertDialog.setTitle(activity.getString(cl.pelbeto.micro.R.string.alert))
                                alertDialog.setMessage(msg)
                                // Only the OK button dismisses the message.
                                alertDialog.setCancelable(false)
                                alertDialog.setPositiveButton(
                                    activity.getString(cl.pelbeto.micro.R.string.ok)
                                ) { dialog, _ ->
                                    dialog.cancel()
                                }
                                val alert: AlertDialog = alertDialog.create()
                                alert.show()
                            })
                        }
                    }
                } catch (e: IOException) {
                    // Fetch or parse failures are only logged; nothing is shown.
                    Log.e("Micro", "$e")
                } catch (e: JSONException) {
                    Log.e("Micro", "$e")
                }
            }
        }
    }
}
