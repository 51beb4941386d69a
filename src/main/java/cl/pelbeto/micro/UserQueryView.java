/*
 * Holds the display state of one row in the query list and binds it to the row's views. A row is
 * either an ad banner or a bus service's arrival results. A caller marks the start of a fetch with
 * startUpdate, then delivers either up to two predictions or a failure through one of the
 * endUpdate overloads. Each of these changes fields and asks the adapter to redraw later, and
 * updateView then copies the fields into the views. These methods and updateView lock on the same
 * instance, so updateView does not run while one of them is mid-update.
 */
package cl.pelbeto.micro;

import android.app.Activity;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("SameParameterValue")
class UserQueryView {
    /**
     * Built lazily on first use by translateResult and shared by every instance. The order matters
     * because the first pattern that matches the whole result wins.
     */
    private static ResultTranslator[] resultTranslators = null;
    private ShareClick shareClick;
    private UserQueryClick userQueryClick;
    private ReportClick reportClick;
    private StarClick starClick;

    /**
     * True between startUpdate and either endUpdate overload. While set, the progress bar shows in
     * favorites mode, both time fields are disabled and sharing is hidden.
     */
    private boolean isInProgress;
    private boolean isFailed;
    private String errorMsg;
    /**
     * Report counts for the first and second plate. updateView shows the count and the dark icon
     * only when the count is above zero.
     */
    private int reports1;
    private int reports2;
    private boolean userReported1;
    private boolean userReported2;

    private Activity activity;
    private UserQueryAdapter adapter;
    public UserQuery userQuery;
    /**
     * -1 means no code, so the failure text omits the number in parentheses.
     */
    private int errorCode = -1;

    /**
     * How many prediction rows to show: 0 before any result, 1 after a failure or a single
     * prediction, and 2 when the time and distance lists both had two entries.
     */
    private int nResult = 0;
    String time1 = "";
    private String distance1 = "";
    private String plate1 = "";
    private String time2 = "";
    private String distance2 = "";
    private String plate2 = "";

    private boolean showFarBusStopSeparator = false;
    private boolean isBanner = false;

    /**
     * Banner rows get no click handlers, since updateView makes them unclickable. Every other row
     * gets the four handlers it later attaches.
     */
    UserQueryView(UserQuery userQuery, UserQueryAdapter adapter, Activity activity, boolean isBanner) {
        this.userQuery = userQuery;
        this.adapter = adapter;
        this.activity = activity;
        this.isBanner = isBanner;
        if(!isBanner){
            this.starClick = new StarClick(userQuery, activity);
            this.shareClick = new ShareClick(this, activity);
            this.userQueryClick = new UserQueryClick(this.userQuery, activity);
            this.reportClick = new ReportClick(this, activity);
        }
    }

    /**
     * Shared tail of both endUpdate overloads. It clears the progress flag before queuing the
     * adapter redraw, so the redraw shows the finished state.
     */
    private void endUpdate(){
        isInProgress = false;
        adapter.updateLater();
    }

    /**
     * Returns an English version of a Spanish server string when the device language is English,
     * and otherwise returns the input unchanged; null passes through untouched. For example "Entre
     * 3 Y 5 min" matches the second pattern and becomes "Between 3 and 5 min". A string that no
     * pattern matches in full is returned as is.
     */
    private static String translateResult(String result){
        if(resultTranslators == null) {
            resultTranslators = new ResultTranslator[] {
                new ResultTranslator(Pattern.compile("Llegando(.*)")) {
                    @Override
                    public String doTranslate(Matcher matcher) {
                        return "Arriving" + matcher.group(1);
                    }
                },
                new ResultTranslator(Pattern.compile("Entre (\\d+) Y (\\d+)(.*)")) {
                    @Override
                    public String doTranslate(Matcher matcher) {
                        return "Between " + matcher.group(1) + " and " + matcher.group(2) + matcher.group(3);
                    }
                },
                new ResultTranslator(Pattern.compile("Menos de (\\d+)(.*)")) {
                    @Override
                    public String doTranslate(Matcher matcher) {
                        return "Less than " + matcher.group(1) + matcher.group(2);
                    }
                },
                new ResultTranslator(Pattern.compile("Mas de (\\d+)(.*)")) {
                    @Override
                    public String doTranslate(Matcher matcher) {
                        return "More than " + matcher.group(1) + matcher.group(2);
                    }
                },
                new ResultTranslator(Pattern.compile("Frecuencia estimada es 1 bus cada (\\d+)(.*)")) {
                    @Override
                    public String doTranslate(Matcher matcher) {
                        return "Estimated frequency is 1 bus each " + matcher.group(1) + matcher.group(2);
                    }
                },
                new ResultTranslator(Pattern.compile("Fuera de horario de operacion.*")) {
                    @Override
                    public String doTranslate(Matcher matcher) {
                        return "Outside hours of operation for this bus stop";
                    }
                },
                new ResultTranslator(Pattern.compile("No hay buses.*")) {
                    @Override
                    public String doTranslate(Matcher matcher) {
                        return "No buses approaching";
                    }
                }
            };
        }
        if(result != null && Locale.getDefault().getLanguage().equals("en")) {
            for (ResultTranslator translator : resultTranslators) {
                // translate returns null when its pattern does not match, which moves the loop on
                // to the next pattern.
                String translation = translator.translate(result);
                if(translation != null) return translation;
            }
        }
        return result;
    }

    String getPlate1() {
        return plate1;
    }

    String getPlate2() {
        return plate2;
    }

    boolean getUserReported1() {
        return userReported1;
    }

    boolean getUserReported2() {
        return userReported2;
    }

    boolean isFailed(){
        return isFailed;
    }

    boolean isInProgress(){
        return isInProgress;
    }

    /**
     * plate 1 targets the first slot and any other value targets the second. The call also marks
     * that slot as reported by this user before queuing a redraw.
     */
    void setReports(int plate, int reports){
        if(plate == 1) {
            reports1 = reports;
            userReported1 = true;
        } else {
            reports2 = reports;
            userReported2 = true;
        }
        adapter.updateLater();
    }

    void setShowFarBusStopSeparator(boolean showFarBusStopSeparator){
        this.showFarBusStopSeparator = showFarBusStopSeparator;
    }

    synchronized void startUpdate(){
        isInProgress = true;
        adapter.updateLater();
    }

    synchronized void updateView(View v) {
        // Banner rows hide all query content. The image is shown only when the IQ ad source is
        // active, the adapter holds at least one query and a banner bitmap exists. If IQ is active
        // with queries but no bitmap yet, the banner's visibility is left as it was.
        if(isBanner){
            v.findViewById(R.id.querySeparator).setVisibility(View.GONE);
            v.findViewById(R.id.queryContent).setVisibility(View.GONE);
            v.setClickable(false);
            if(adapter.getAdSourceManager().getCurrentAdSource() == Micro.AdSourceEnum.IQ && adapter.getQueryCount() > 0) {
                if (((Micro) activity).getIqBannerDownloader().getBanner() != null) {
                    ((ImageView) v.findViewById(R.id.banner)).setImageBitmap(((Micro) activity).getIqBannerDownloader().getBanner());
                    v.findViewById(R.id.banner).setVisibility(View.VISIBLE);
                }
            } else {
                v.findViewById(R.id.banner).setVisibility(View.GONE);
            }
        } else {
            ((TextView) v.findViewById(R.id.service)).setText(userQuery.getService());
            // The first character picks the operator color, so the service must be non-empty.
            // Branch order matters: "408" and "410" start with '4' but reach the Alsacia branch
            // first, and "213" starts with '2' but reaches the Stp branch before the SuBus one.
            // Services that match no branch stay transparent.
            Character serviceFirstLetter = userQuery.getService().charAt(0);
            int color = activity.getResources().getColor(android.R.color.transparent);
            if (serviceFirstLetter == '5' || serviceFirstLetter == 'J') {
                color = activity.getResources().getColor(R.color.colorBusesMetropolitana);
            } else if (serviceFirstLetter == '1' || userQuery.getService().startsWith("408") || userQuery.getService().startsWith("410")) {
                color = activity.getResources().getColor(R.color.colorAlsacia);
            } else if (serviceFirstLetter == '4' || serviceFirstLetter == 'D') {
                color = activity.getResources().getColor(R.color.colorExpress);
            } else if (userQuery.getService().startsWith("213") || serviceFirstLetter == '7' || serviceFirstLetter == 'F') {
                color = activity.getResources().getColor(R.color.colorStp);
            } else if (serviceFirstLetter == '2' || serviceFirstLetter == 'G') {
                color = activity.getResources().getColor(R.color.colorSuBus);
            } else if (serviceFirstLetter == '3' || serviceFirstLetter == 'E' || serviceFirstLetter == 'H' || serviceFirstLetter == 'I') {
                color = activity.getResources().getColor(R.color.colorVule);
            } else if (serviceFirstLetter == 'B' || serviceFirstLetter == 'C') {
                color = activity.getResources().getColor(R.color.colorRedBus);
            }
            ((BigCircle) v.findViewById(R.id.big_circle)).setBackgroundColor(color);
            Dots dots1 = (Dots) v.findViewById(R.id.dots1);
            dots1.setBackgroundColor(color);
            dots1.setDots(1);
            Dots dots2 = (Dots) v.findViewById(R.id.dots2);
            dots2.setBackgroundColor(color);
            dots2.setDots(2);

            final CheckBox star = ((CheckBox) v.findViewById(R.id.star));
            star.setChecked(userQuery.isFavorite());
            v.setClickable(true);
            v.setOnClickListener(userQueryClick);
            star.setOnClickListener(starClick);
            // Posted so it runs after layout, when getHitRect returns the star's real bounds. The
            // hit area grows by 100 pixels on each side and is installed on the star's parent,
            // which passes touches inside that area to the star.
            v.findViewById(R.id.star_container).post(new Runnable() {
                public void run() {
                    Rect delegateArea = new Rect();
                    star.getHitRect(delegateArea);
                    delegateArea.right += 100;
                    delegateArea.left -= 100;
                    delegateArea.top -= 100;
                    delegateArea.bottom += 100;
                    TouchDelegate expandedArea = new TouchDelegate(delegateArea, star);
                    if (star.getParent() instanceof View) {
                        ((View) star.getParent()).setTouchDelegate(expandedArea);
                    }
                }
            });
            ImageButton shareButton = (ImageButton) v.findViewById(R.id.share);
            if(userQuery.getQueryMode() == Micro.QueryMode.FAVORITES) {
                ((TextView) v.findViewById(R.id.nickname)).setText(userQuery.getNickName());
                ((TextView) v.findViewById(R.id.busstop)).setText("[" + userQuery.getBusStop() + "] ");
                v.findViewById(R.id.nickname_container).setVisibility(View.VISIBLE);
                if (isInProgress) {
                    v.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
                }
                v.findViewById(R.id.querySeparator).setOnClickListener(null);
                final float currentDistance = userQuery.getCurrentDistance();
                // A negative distance hides the label, and a per-query threshold of -1 falls back
                // to the preference value. For example, a distance of 123.6 with a threshold of
                // 200 shows "124m < 200m". A distance equal to the threshold also shows "<".
                if(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(Preferences.KEY_FAVORITES_SHOW_CURRENT_BUSSTOP_DISTANCE, false) && currentDistance >= 0){
                    int threshold = userQuery.getDistanceThreshold();
                    if(threshold == -1) threshold = Preferences.getDistanceThreshold(PreferenceManager.getDefaultSharedPreferences(activity));
                    v.findViewById(R.id.current_distance).setVisibility(View.VISIBLE);
                    ((TextView) v.findViewById(R.id.current_distance)).setText(Math.round(currentDistance) + "m " + (currentDistance>threshold?">":"<") + " " + threshold + "m");
                } else {
                    v.findViewById(R.id.current_distance).setVisibility(View.GONE);
                }
            } else {
                // Outside favorites mode the progress bar is GONE rather than INVISIBLE, so it
                // takes no space.
                v.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                v.findViewById(R.id.nickname_container).setVisibility(View.GONE);
                v.findViewById(R.id.busstop).setVisibility(View.GONE);
                v.findViewById(R.id.current_distance).setVisibility(View.GONE);
            }

            ((ImageView) v.findViewById(R.id.banner)).setImageBitmap(null);
            v.findViewById(R.id.banner).setVisibility(View.GONE);
            v.findViewById(R.id.queryContent).setVisibility(View.VISIBLE);

            // Sharing needs a finished, successful update with at least one result.
            if (!isInProgress && nResult != 0 && !isFailed) {
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(shareClick);
            } else {
                shareButton.setVisibility(View.GONE);
            }

            if(showFarBusStopSeparator)
                v.findViewById(R.id.querySeparator).setVisibility(View.VISIBLE);
            else
                v.findViewById(R.id.querySeparator).setVisibility(View.GONE);

            if(isInProgress) {
                v.findViewById(R.id.time1).setEnabled(false);
                v.findViewById(R.id.time2).setEnabled(false);
            } else {
                v.findViewById(R.id.time1).setEnabled(true);
                v.findViewById(R.id.time2).setEnabled(true);
            }

            if(isFailed){
                // Text priority is the translated error message, then the generic error string,
                // then the generic string with the code appended. For example, code 503 gives the
                // error text followed by " (503)". Only the first row stays visible, holding the
                // message in its distance field.
                if(errorMsg != null) {
                    ((TextView) v.findViewById(R.id.distance1)).setText(errorMsg);
                } else {
                    if (errorCode == -1) {
                        ((TextView) v.findViewById(R.id.distance1)).setText(R.string.result_error);
                    } else {
                        String text = String.format(activity.getResources().getString(R.string.result_error) + " (%d)", errorCode);
                        ((TextView) v.findViewById(R.id.distance1)).setText(text);
                    }
                }
                ((TextView) v.findViewById(R.id.time1)).setText("");
                v.findViewById(R.id.time1_row).setVisibility(View.GONE);
                v.findViewById(R.id.plate_container1).setVisibility(View.GONE);
                v.findViewById(R.id.plate_container2).setVisibility(View.GONE);
                ((TextView) v.findViewById(R.id.time2)).setText("");
                ((TextView) v.findViewById(R.id.distance2)).setText("");
                v.findViewById(R.id.tableRow1).setVisibility(View.VISIBLE);
                v.findViewById(R.id.tableRow2).setVisibility(View.GONE);
            } else {
                ((TextView) v.findViewById(R.id.time1)).setText(time1);
                ((TextView) v.findViewById(R.id.distance1)).setText(distance1);
                // An empty plate hides the plate container and its report button. Otherwise the
                // plate shows in brackets and a tap goes to the report handler.
                if(plate1.length() != 0){
                    ((TextView) v.findViewById(R.id.plate1)).setText("[" + plate1 + "]");
                    v.findViewById(R.id.plate_container1).setVisibility(View.VISIBLE);
                    // Zero or negative shows the grey icon without a count.
                    if(reports1 > 0){
                        ((TextView) v.findViewById(R.id.report_counter1)).setText(new Integer(reports1).toString());
                        v.findViewById(R.id.report1).setBackgroundResource(R.drawable.ic_report_problem_black_18dp);
                        v.findViewById(R.id.report_counter1).setVisibility(View.VISIBLE);
                    } else {
                        v.findViewById(R.id.report1).setBackgroundResource(R.drawable.ic_report_problem_grey600_18dp);
                        v.findViewById(R.id.report_counter1).setVisibility(View.GONE);
                    }
                    v.findViewById(R.id.plate_container1).setOnClickListener(reportClick);
                } else {
                    v.findViewById(R.id.plate_container1).setVisibility(View.GONE);
                }
                v.findViewById(R.id.time1_row).setVisibility(View.VISIBLE);
                ((TextView) v.findViewById(R.id.time2)).setText(time2);
                if(plate2.length() != 0){
                    ((TextView) v.findViewById(R.id.plate2)).setText("[" + plate2 + "]");
                    v.findViewById(R.id.plate_container2).setVisibility(View.VISIBLE);
                    if(reports2 > 0){
                        ((TextView) v.findViewById(R.id.report_counter2)).setText(new Integer(reports2).toString());
                        v.findViewById(R.id.report2).setBackgroundResource(R.drawable.ic_report_problem_black_18dp);
                        v.findViewById(R.id.report_counter2).setVisibility(View.VISIBLE);
                    } else {
                        v.findViewById(R.id.report2).setBackgroundResource(R.drawable.ic_report_problem_grey600_18dp);
                        v.findViewById(R.id.report_counter2).setVisibility(View.GONE);
                    }
                    v.findViewById(R.id.plate_container2).setOnClickListener(reportClick);
                } else {
                    v.findViewById(R.id.plate_container2).setVisibility(View.GONE);
                }
                ((TextView) v.findViewById(R.id.distance2)).setText(distance2);
                // nResult 0 hides both rows, 1 shows only the first, and 2 shows both.
                if (nResult > 0) {
                    v.findViewById(R.id.tableRow1).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.tableRow1).setVisibility(View.GONE);
                }
                if (nResult == 2) {
                    v.findViewById(R.id.tableRow2).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.tableRow2).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Stores a successful result, and each list needs at least one entry. A plate of the literal
     * text "null" means no plate, and then the previous report count and flag for that slot are
     * kept. A second prediction is taken only when time and distance both have exactly two
     * entries, and then plate, reports and userReport need a second entry too. Otherwise the
     * second slot is emptied.
     */
    synchronized void endUpdate(ArrayList<String> time, ArrayList<String> distance, ArrayList<String> plate,
                                ArrayList<Integer> reports, ArrayList<Integer> userReport){
        isFailed = false;
        time1 = translateResult(time.get(0));
        distance1 = translateResult(distance.get(0));
        if(plate.get(0).equals("null"))
            plate1 = "";
        else {
            plate1 = plate.get(0);
            reports1 = reports.get(0);
            // A userReport value of 1 means this user already reported the plate.
            userReported1 = (userReport.get(0) == 1);
        }
        if(time.size() == 2 && distance.size() == 2){
            time2 = translateResult(time.get(1));
            distance2 = translateResult(distance.get(1));
            if(plate.get(1).equals("null"))
                plate2 = "";
            else {
                plate2 = plate.get(1);
                reports2 = reports.get(1);
                userReported2 = (userReport.get(1) == 1);
            }
            nResult = 2;
        } else {
            time2 = "";
            distance2 = "";
            plate2 = "";
            nResult = 1;
        }
        endUpdate();
    }

    /**
     * Records a failure. nResult is set to 1 so the row still shows the message line. A null
     * message stays null, which makes updateView fall back to the generic, code-based text.
     */
    synchronized void endUpdate(Boolean isFailed, String errorMsg, int errorCode){
        nResult = 1;
        this.isFailed = isFailed;
        this.errorMsg = translateResult(errorMsg);
        this.errorCode = errorCode;
        endUpdate();
    }

    /**
     * Wraps one pattern. translate requires the whole string to match and returns null otherwise,
     * so translateResult can try the next one. translateResult never passes null here, since it
     * checks first.
     */
    private abstract static class ResultTranslator {
        private Pattern pattern;

        ResultTranslator(Pattern pattern){
            this.pattern = pattern;
        }

        String translate(String original){
            Matcher matcher = pattern.matcher(original);
            if(matcher.matches()){
                return doTranslate(matcher);
            }
            return null;
        }

        public abstract String doTranslate(Matcher matcher);
    }
}
