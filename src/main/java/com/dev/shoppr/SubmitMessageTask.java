/*
 * Sends a chat message to the server in the background while showing it in the conversation at
 * once. The constructor takes the adapter from the ConversationActivity passed as context, and
 * onPreExecute adds the message to it. doInBackground posts the message fields as a form with the
 * stored token. onPostExecute then lets the activity parse the returned message into the same
 * Message object, resets the activity's attachment state and refreshes the list. The context must
 * be a ConversationActivity, because it is cast in both the constructor and onPostExecute.
 */
package com.dev.shoppr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

class SubmitMessageTask extends AsyncTask<String, String, String>{
    
    Context mContext;
    MessageViewAdapter messagesAdapter;
    /**
     * The same object is shown in the list and later filled from the server reply.
     */
    Message msg;
    
    public SubmitMessageTask(Context context, Message msg){
        mContext = context;
        this.msg = msg;
        // The adapter is fetched once here, so onPreExecute and onPostExecute update the same
        // list.
        this.messagesAdapter = ((ConversationActivity)mContext).getMessagesAdapter();
    }
    
    /**
     * Runs on the UI thread before the request, so the message appears immediately; onPostExecute
     * later updates this object in place instead of adding a second entry.
     */
    protected void onPreExecute(){
        messagesAdapter.addMessage(msg);
        messagesAdapter.notifyDataSetChanged();
    }

    @Override
    protected String doInBackground(String... arg0) {
        
        String url = ("https://www.marketplace.example/messages");
        
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        
        // The capacity of 2 is only a sizing hint; up to five pairs are added below.
        List<NameValuePair> data = new ArrayList<NameValuePair>(2);
        String result = null;
        
        SharedPreferences pref = mContext.getSharedPreferences("shopprPref", Context.MODE_PRIVATE);
        // If no token was saved, an empty string is sent as the Authorization header.
        String remember_token = pref.getString("remember_token", "");
        
        try {
            
            data.add(new BasicNameValuePair("message[author_id]", Integer.toString(msg.getAuthorId())));
            data.add(new BasicNameValuePair("message[receptor_id]", Integer.toString(msg.getReceptorId())));
            
            // A subject id of 0 leaves the subject key out of the form.
            if(msg.getSubjectId() != 0)
                data.add(new BasicNameValuePair("message[subject_id]", Integer.toString(msg.getSubjectId())));
            
            data.add(new BasicNameValuePair("message[content]", msg.getContent()));
            
            // The attachment id is sent only when a publication is attached to the message.
            if(msg.getAttachedPublication() != null){
                data.add(new BasicNameValuePair("message[attached_publication_id]", Integer.toString(msg.getAttachedPublication().getId())));
            }
            
            httpPost.setEntity(new UrlEncodedFormEntity(data));
            
            httpPost.setHeader("Accept", "application/json");
            // The stored token is sent as the whole header value, with no scheme prefix.
            httpPost.setHeader("Authorization", remember_token);
            
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            
            InputStream inputStream= entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing newline, so the result ends with one.
                sb.append(line + "\n");
            }
            result = sb.toString();
            
        } catch (ClientProtocolException e) {
            
            e.printStackTrace();
            
        } catch (IOException e) {
            
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, releasing the connections of this task's own
            // client.
            httpClient.getConnectionManager().shutdown();
        }
        
        // Stays null after any protocol or I/O failure, which onPostExecute treats as nothing to
        // update.
        return result;
    }
    
    protected void onPostExecute(String result){
        
        // A null result leaves the message in the list exactly as onPreExecute added it.
        if(result != null) {
            JSONObject jsonParse;
            JSONObject messageJson;
            try {
                
                jsonParse = new JSONObject(result);
                
                // The reply must hold a "message" object; otherwise JSONException is caught and
                // neither the activity nor the list changes.
                messageJson = jsonParse.getJSONObject("message");
                
                ((ConversationActivity) mContext).parseMessage(messageJson,
                        msg);
                
                ((ConversationActivity) mContext).isPublicationAttached = false;
                ((ConversationActivity) mContext).attachFile
                        .setImageResource(R.drawable.ic_action_new_attachment);
                
                // The message is flagged as the current user's before the list is redrawn.
                msg.setCurrentUser(true);
                messagesAdapter.notifyDataSetChanged();
                
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
