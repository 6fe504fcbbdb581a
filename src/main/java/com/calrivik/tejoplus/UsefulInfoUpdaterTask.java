/*
 * Downloads a web page of useful-info notices on a background thread, cuts it down to the content
 * between two container markers and, for each notice block, pulls out date, title, optional link
 * and body by plain string search. Each item is stored as a row through the application's database
 * helper. Dates written with Portuguese month names become yyyy-MM-dd, or a zero placeholder when
 * they can't be read. A flag on the application object stops a second run while one is marked
 * active. Back on the UI thread the task dismisses its progress dialog, shows a success or failure
 * toast and asks the owning UsefulInfoActivity to reload its list, so the context passed in must
 * be that activity.
 */
package com.calrivik.tejoplus;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class UsefulInfoUpdaterTask extends AsyncTask<String, String, String> {

    private static final String TAG = 
            TejoPlusApplication.class.getSimpleName()+"/"+ UsefulInfoUpdaterTask.class.getSimpleName();
    
    /**
     * Constant order follows the calendar, so ordinal()+1 gives month numbers 1 to 12; names are
     * lowercase, so input is lowercased before valueOf.
     */
    private enum Months {janeiro, fevereiro, março, abril, maio, junho, julho, agosto, setembro, outubro, novembro, dezembro};
    
    int dialog_id;
    Context context;
    TejoPlusApplication app;
    
    /**
     * Stays false unless the download and the whole parse finish; onPostExecute picks the toast
     * from it.
     */
    boolean updateSuccessful = false;
    
    /**
     * With this constructor dialog_id stays 0, and onPostExecute still tries to dismiss that id;
     * any exception from that is caught.
     */
    public UsefulInfoUpdaterTask(Context context) {
        this.context = context;
        this.app = (TejoPlusApplication)context.getApplicationContext();
    }
    
    public UsefulInfoUpdaterTask(Context context, int dialog_id) {
        this.context = context;
        this.dialog_id = dialog_id;
        this.app = (TejoPlusApplication) context.getApplicationContext();
    }

    @Override
    protected String doInBackground(String... arg0) {
        
        // While another run holds the flag this returns at once; updateSuccessful stays false, so
        // the failure toast shows.
        if (app.usefulinfoUpdaterTaskIsRunning) { 
            return null;
        } // else continue
        
        MyLog.send(TAG, "UsefulInfoUpdaterTask, method doInBackground started");
        app.usefulinfoUpdaterTaskIsRunning = true;

        HttpURLConnection urlConnection;
        try {
            
            URL url = new URL(TejoPlusApplication.siteUrl("http://www.transtejo.pt/pt/informacao_util/informacao_util_list.aspx"));
            
            MyLog.send(TAG, "----------");
            MyLog.send(TAG, "url: "+url);

            urlConnection = (HttpURLConnection) url.openConnection();
            try {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();

                String line;
                // readLine drops line breaks, so the markers below are searched in one continuous
                // string.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                // If either container marker is absent, indexOf gives -1 and substring throws; the
                // generic catch then leaves updateSuccessful false.
                String html = sb.toString();
                
                // Remove everything before starting with <div id="pageContentContainer">
                html = html.substring(html.indexOf("<div id=\"pageContentContainer\">"));
                
                // Remove everything after <div id="supportContainer"> (including this marker)
                html = html.substring(0, html.indexOf("<div id=\"supportContainer\">"));
                
                boolean firstAlert = true; // only the first inserted item is flagged as first
                String infoLink = null; // url for useful item details (external), null for an item without one
                // Each pass cuts html to just after the current item's description marker, so the
                // next pass finds the following container.
                while (html.contains("contentsNoticiaContainer")) { // create one info item per contentsNoticiaContainer!
                    infoLink = null;
                    
                    // The added offsets 27, 28 and 27 equal the lengths of the searched opening
                    // markers, so each substring starts right after its marker.
                    String fromDate = html.substring(html.indexOf("<p class=\"noticiaListDate\">")+27); // take out the <p class="noticiaListDate">
                    String alertDate = fromDate.substring(0, fromDate.indexOf("</p>")); // take out everything after </p>
                    
                    String fromTitle = fromDate.substring(fromDate.indexOf("<a class=\"noticiaListTitle\" ")+28); // take out <a class="noticiaListTitle"
                    String alertTitle = fromTitle.substring(0, fromTitle.indexOf("</a>")); // tag substring until </a>
                    
                    String fromBody = fromTitle.substring(fromTitle.indexOf("<p class=\"noticiaListDesc\">")+27); // take out <p class="noticiaListDesc">
                    String alertBody = fromBody.substring(0, fromBody.indexOf("</p>")); // tag substring until </p>
                    
                    html = fromBody; // html is now the last 'html' substring (don't lose the next tag info)
                    
                    boolean wellFormedDate = false;
                    
                    // E, 20 de Novembro de 2013
                    alertDate = alertDate.substring(alertDate.indexOf(", ")+2); // remove weekday from date
                    // Example: "E, 20 de Novembro de 2013" loses its weekday, splits into "20",
                    // "Novembro", "2013", and is rebuilt as "2013" + "-11" + "-20" = "2013-11-20".
                    String[] dateParts = alertDate.split(" de ");
                    if (dateParts.length == 3) {
                        alertDate = dateParts[2]; // first, last substr == year
                        
                        try {
                            int month = Months.valueOf(dateParts[1].toLowerCase()).ordinal()+1;
                            alertDate += "-"+String.format("%02d", month); // second, middle substr = month
                        } catch (Exception e) {
                            MyLog.send(TAG, "Problem converting from month name to month number!");
                        }
                        
                        // The day is padded to two digits, so "5" becomes "05".
                        alertDate += "-"+String.format("%02d", Integer.parseInt(dateParts[0])); // third, first substr == day
                        
                        // Date format check
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        // The pattern has 10 characters; if the month lookup failed, "2013-20" has
                        // 7 and is rejected here.
                        if (alertDate.length() == sdf.toPattern().length()) { // check String length
                            sdf.setLenient(false);
                            
                            try {
                                sdf.parse(alertDate); // parse date
                                wellFormedDate = true;
                            } catch (ParseException pe) {
                                MyLog.send(TAG, "Problem! \""+alertDate+"\" is an invalid date");
                            }
                        } else {
                            MyLog.send(TAG, "Problem! \""+alertDate+"\" is an invalid date (not yyyy-MM-dd ?)");
                        }
                    } else {
                        MyLog.send(TAG, "Some problem splitting the date into 3 parts!");
                    }
                    
                    // Under strict parsing the activity's date binder can't parse this placeholder
                    // and shows it as stored.
                    if (!wellFormedDate) {
                        alertDate = "0000-00-00"; // placeholder for an unknown date
                    } // else keep alertDate value
                    
                    // Calculate infoLink
                    if (alertTitle.startsWith("href=\"")) {
                        // Example: 'href="det.aspx?id=7">Horarios' splits into "det.aspx?id=7" and
                        // "Horarios", and the link is the base path plus "det.aspx?id=7"; with any
                        // other part count the title keeps the text after href=" and infoLink
                        // stays null.
                        alertTitle = alertTitle.substring(alertTitle.indexOf("href=\"")+6); // remove href=" prefix
                        String[] titleParts = alertTitle.split("\">");
                        if (titleParts.length == 2) {
                            String relativeLink = titleParts[0]; // extract the relative link
                            alertTitle = titleParts[1]; // extract actual useful info title. Can't have ">" on any of these 2 fields
                            infoLink = "http://www.transtejo.pt/pt/informacao_util/"+relativeLink; // add proper base url
                        }
                    }
                                            
                    // firstAlert is true only for the first item inserted in this run.
                    app.databaseData.insertUsefulInfo(alertDate, alertTitle, infoLink, alertBody, firstAlert);
                    if (firstAlert) { firstAlert = false; }
                }
            } finally {
                // Disconnects even when parsing throws, before the outer catches log the error.
                urlConnection.disconnect();
            }
            
            updateSuccessful = true;

        } catch (IllegalStateException e) {
            MyLog.send(TAG, "IllegalStateException!!");
            e.printStackTrace();
        } catch (IOException e) {
            MyLog.send(TAG, "IOException!!");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The flag is cleared on every exit once it has been set, so a failed run does not
            // block later ones.
            app.usefulinfoUpdaterTaskIsRunning = false;
        }

        return null;
    }
    
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        
        // dismissDialog throws if no dialog with this id is shown; catching that lets the toast
        // and list refresh still run.
        try {
            ((UsefulInfoActivity) context).dismissDialog(dialog_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        ((UsefulInfoActivity) context).stopIconAnimation();
        
        // The toast reflects only whether the download and parse completed, not how many items
        // were stored.
        if (updateSuccessful) {
            Toast.makeText(context,
                    R.string.toastUsefulInfoUpdated,
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context,
                    R.string.toastUsefulInfoUpdateFailed,
                    Toast.LENGTH_LONG).show();
        }
        
        ((UsefulInfoActivity) context).refreshUsefulInfoList();
    }

}
