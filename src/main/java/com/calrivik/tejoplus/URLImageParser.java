package com.calrivik.tejoplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class URLImageParser implements Html.ImageGetter {
    private static final String TAG = 
            TejoPlusApplication.class.getSimpleName()+"/"+ URLImageParser.class.getSimpleName();
    Context c;
    View container;
    
    /***
     * Construct the URLImageParser which will execute AsyncTask and refresh the container
     * @param container
     * @param context
     */
    public URLImageParser(View container, Context context) {
        this.c = context;
        this.container = container;
    }
    
    @Override
    public Drawable getDrawable(String source) {
        URLDrawable urlDrawable = new URLDrawable();
        
        new ImageGetterAsyncTask(urlDrawable).execute(source);
        
        // return reference to URLDrawable which will asynchronously load the image specified in the src tag
        return urlDrawable;
    }
    
    /**
     * Async task to download an image at a given URL, store it in cache directory, and load the image using
     * drawable.createFromPath()<br />
     * If fileexists, then preview that first
     */
    public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable>  {
        URLDrawable urlDrawable;
        
        public ImageGetterAsyncTask(URLDrawable d) {
            this.urlDrawable = d;
        }
        
        @Override
        protected Drawable doInBackground(String... params) {
            String imageUrl = params[0];
            return fetchDrawable(imageUrl);
        }
        
        @Override
        protected void onPostExecute(Drawable result) {
            if (result != null) {
                
                TextView textView = (TextView) container;
                int containerWidth = textView.getWidth();
                int containerHeight = textView.getHeight();
                
                int drawableWidth = result.getIntrinsicWidth();
                int drawableHeight = result.getIntrinsicHeight();
                              
                MyLog.send(TAG, "View: "+containerWidth+"x"+containerHeight+" / Image: "
                        +drawableWidth+"x"+drawableHeight);

                
                Bitmap b = ((BitmapDrawable) result).getBitmap();
                int newWidth = 0, newHeight = 0;
                
                if (containerWidth < drawableWidth) {
                    newWidth = containerWidth; // use container's width
                } else {
                    newWidth = drawableWidth; // use actual drawable width
                }
                newHeight = drawableHeight*newWidth/drawableWidth; // resize height proportionally
                int horizontalOffset = (containerWidth-drawableWidth)/2;
                                
                urlDrawable.setBounds(0, 0, newWidth, newHeight);

                // change the reference of the current drawable to the result
                // from the HTTP call
                urlDrawable.drawable = result;
                
                // redraw the image by invalidating the container
                URLImageParser.this.container.invalidate();
                
                // This is to update text
                TextView t = (TextView) URLImageParser.this.container;
                t.setText(t.getText());
            }
        }
        
        public Drawable fetchDrawable(String urlString) {
            
            try {
                String filename = "img"+urlString.hashCode();
                String pathForFlagFile = c.getCacheDir() + "/"+filename;
                File myPicture = new File(pathForFlagFile);
                
                Drawable drawable = null;
                if(!(myPicture.exists() && myPicture.length() > 0)) {
                    
                    MyLog.send(TAG, "EXISTS NOT or 0 bytes "+filename);
                    
                    // NOTE: This fetches the image
                    InputStream is = fetch(urlString);
                    
                    if (is != null) {
                        drawable = Drawable.createFromStream(is, "src");
                        // Closing the stream releases the connection.
                        is.close();
                        
                        FileOutputStream out = new FileOutputStream(myPicture);
                        try {
                            ((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                        } finally {
                            out.close();
                        }
                    } else {
                        MyLog.send(TAG, "null input stream");
                    }
                } else {
                    MyLog.send(TAG, "EXISTS and > 0 bytes "+filename);
                    drawable = Drawable.createFromPath(myPicture.toString());
                }
                

                if (drawable != null) {
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
                
                return drawable;
            } catch (Exception e) {
                MyLog.send(TAG, e.toString());
                return null;
            }
        }
        
        private InputStream fetch(String urlString) throws MalformedURLException, IOException {
            
            // Encode the file name part of the URL (e.g. spaces and accented characters)
            int lastSlash = urlString.lastIndexOf('/'); // find last index of '/'
            String urlLeft = urlString.substring(0, lastSlash+1); // substring on the left side of the last '/'
            String afterLastSlash = urlString.substring(lastSlash+1);
            
            String correctURL = urlLeft+Uri.encode(afterLastSlash); // the same string with the correct encoding
            
            HttpURLConnection urlConn = (HttpURLConnection) new URL(correctURL).openConnection();
            InputStream is = new BufferedInputStream(urlConn.getInputStream());
            return is;
        }
    }
}
