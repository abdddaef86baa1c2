/*
 * Uploads a new publication to the server as a multipart POST on a background thread, with a
 * spinner dialog shown meanwhile. The caller passes eight strings in a fixed order: name,
 * description, prize, accept_change, image file path, sell option, latitude and longitude. The
 * remember_token kept in private preferences is sent along with them. The response body becomes
 * the task result, and onPostExecute opens the dashboard or shows an error dialog depending on
 * whether any body came back.
 */
package com.dev.shoppr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

class DoPublication extends AsyncTask<String, String, String> {

    ProgressDialog progressUploadingDialog;
    /**
     * Must be an Activity, because goToDashboard casts it to one for the transition; it is also
     * used for the preferences and the dialog.
     */
    Context mContext;

    public DoPublication(Context c) {
        mContext = c;
    }

    @Override
    protected void onPreExecute() {
        // Created on the UI thread here and dismissed in onPostExecute, so the field only holds a
        // live dialog between those two callbacks.
        progressUploadingDialog = new ProgressDialog(mContext);
        progressUploadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressUploadingDialog.setMessage("Publicando...");
        progressUploadingDialog.show();
    }
    
    @Override
    protected String doInBackground(String... params) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("https://203.0.113.10:3000/publications");
        String response = null;
        InputStream inputStream = null;
        SharedPreferences pref = mContext.getSharedPreferences("shopprPref",Context.MODE_PRIVATE);
        // An empty string is sent when no token was ever stored; the request still goes out.
        String remember_token = pref.getString("remember_token","");
        
        //datos del post de la publicacion
        String name = params[0];
        String description = params[1];
        String prize = params[2];
        String accept_change = params[3];
        
        //datos del post de la imagen
        File myFile = new File(params[4]);
        String sell_option = params[5];
        // Latitude and longitude are sent as text exactly as given; no numeric parsing happens
        // here.
        String latitude = params[6], longitude = params[7];
        

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // BROWSER_COMPATIBLE writes part headers the way a web form does, so the server can read
        // the body like an ordinary multipart form.
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            builder.addPart("publication[name]", new StringBody(name));
            builder.addPart("publication[description]", new StringBody(description));
            builder.addPart("publication[prize]", new StringBody(prize));
            // The publication type is fixed at "1" for every upload made by this task.
            builder.addPart("publication[publication_type]", new StringBody("1"));
            builder.addPart("publication[accept_change]", new StringBody(accept_change));
            builder.addPart("remember_token", new StringBody(remember_token));
            
            // FileBody opens the file only when the entity is written during execute, so a bad
            // path surfaces there as an IOException rather than here.
            builder.addPart("publication[image_file]", new FileBody(myFile));
            builder.addPart("location",new StringBody(sell_option));
            builder.addPart("latitude",new StringBody(latitude));
            builder.addPart("longitude",new StringBody(longitude));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If a StringBody throws, the parts added before it stay and the later ones are skipped;
        // the entity is still built from what was added.
        HttpEntity mp_entity = builder.build();
        try {
            httpPost.setEntity(mp_entity);
            httpPost.setHeader("Accept", "application/json");
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            inputStream = httpEntity.getContent();
            // The status code is not checked, so any body the server returns, including an error
            // page, counts as a response; each line gets a newline appended, leaving a trailing
            // one.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            reader.close();
            response = sb.toString();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null only when one of the exceptions above was caught.
        return response;
    }
 
    @Override
    protected void onPostExecute(String response) {
        progressUploadingDialog.dismiss();
        // Any non-null body is treated as success, whatever its content.
        if (response != null) {
            goToDashboard();
        } else {
            Util.showDialog("Ocurrio un error", "Error", mContext);
        }
    }

    private void goToDashboard() {
        Intent intent = new Intent(mContext, DashboardActivity.class);
        // overridePendingTransition applies to the transition just started, so it has to follow
        // startActivity.
        mContext.startActivity(intent);
        // Set the transition for exiting the activity and for enter the to new one
        ((Activity) mContext).overridePendingTransition(R.anim.right_to_left,R.anim.left_to_right);
    }
}
