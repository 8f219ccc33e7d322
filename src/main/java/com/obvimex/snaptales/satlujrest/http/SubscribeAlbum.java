/*
 * Subscribes to an album by name and installs its content locally. After a connectivity check, a
 * Retrofit adapter on the OpenSSLHTTPClient singleton asks the server for the Album. A live
 * album's zip is then fetched from its bucket through a second adapter on the HttpClient
 * singleton, with authorization headers added by an interceptor. The zip replaces the app's stored
 * data and the album is saved to preferences. Every outcome is reported through
 * SubscribeAlbumResult, and both shared clients are closed in the finally block, so each call
 * starts with fresh clients.
 */
package com.obvimex.snaptales.satlujrest.http;

import android.content.Context;

import com.obvimex.snaptales.R;
import com.obvimex.snaptales.database.SnapTalesPreferences;
import com.obvimex.snaptales.database.dao.Album;
import com.obvimex.snaptales.satlujrest.SatlujService;
import com.obvimex.snaptales.utils.ConnectionState;
import com.obvimex.snaptales.utils.IOUtils;
import com.obvimex.snaptales.utils.StorageUtils;
import com.obvimex.snaptales.utils.Utils;
import com.obvimex.snaptales.utils.ZipUtility;
import com.obvimex.snaptales.utils.awsauth.ComputeAWSAuthorizationHeader;

import java.io.File;
import java.util.Map;

import org.apache.http.HttpStatus;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Client;
import retrofit.client.Response;

import timber.log.Timber;

public class SubscribeAlbum {
    private final String LOG_TAG = "SUBSCRIBE_ALBUM";
    private Context mActivity;
    
    public SubscribeAlbum(Context activity) {
        mActivity = activity;
    }
    
    /**
     * Each return path sets both fields: result is true only when the zip was saved, unpacked and
     * recorded, and resultStr is a message for the user.
     */
    public class SubscribeAlbumResult {
        public String resultStr;
        public Boolean result;
    }
    
    /**
     * Both requests run synchronously on the calling thread, so this must be called off the main
     * thread.
     */
    public SubscribeAlbumResult subscribeAlbum(final String name) {
        SubscribeAlbumResult returnVal = new SubscribeAlbumResult();
        // This return happens before the try, so the finally block does not close the clients on
        // this path.
        if (!ConnectionState.isOnline(mActivity)) {
            returnVal.resultStr = mActivity.getResources().getString(R.string.check_connection_message);
            returnVal.result = false;
            return returnVal;
        }
        
        try {
            // The server address comes from the snaptales.server system property, with a built-in
            // default.
            SatlujService satlujService = new RestAdapter.Builder()
            .setEndpoint(System.getProperty("snaptales.server", "https://203.0.113.10:8443"))
            .setClient(new Client.Provider() {
                
                @Override
                public Client get() {
                    return OpenSSLHTTPClient.getInstance();
                }
            })
            .setLogLevel(RestAdapter.LogLevel.NONE).build()
            .create(SatlujService.class);
            
            // The token from getSecuritytoken is lowercased before it goes into the securitytoken
            // header.
            Album album = satlujService.subscribeAlbum(name, getSecuritytoken().toLowerCase());
            // A non-live album stops here, before anything is downloaded or deleted.
            if (!album.isLive()) {
                returnVal.resultStr = "Album not active";
                returnVal.result = false;
                return returnVal;
            }
            
            //Regenrate the Bucket URL and retrieve the zip
            String bucketUrl = Utils.getBucketUrl(album);
            // With album id a1 this is bucketUrl + "a1/a1", the same path
            // downloadAlbumDataFromS3Bucket builds from /{id}/{id}, so the headers are computed
            // for the exact URL requested.
            final String url = bucketUrl + album.getAlbumId() +"/"+ album.getAlbumId();
            final Map<String, String> headers = ComputeAWSAuthorizationHeader.getAuthorizationHeader(url);
            
            satlujService = new RestAdapter.Builder()
            .setEndpoint(bucketUrl)
            .setClient(new Client.Provider() {
                
                @Override
                public Client get() {
                    return HttpClient.getInstance();
                }
            })
            .setRequestInterceptor(new RequestInterceptor() {
                
                @Override
                public void intercept(RequestFacade request) {
                    // Every computed header is added to each request made through this adapter.
                    for (String header : headers.keySet()) {
                        request.addHeader(header, headers.get(header));
                    }
                }
            })
            
            .setLogLevel(RestAdapter.LogLevel.NONE).build()
            .create(SatlujService.class);
            
            Response response = satlujService.downloadAlbumDataFromS3Bucket(album.getAlbumId());
            if (response.getStatus() == HttpStatus.SC_OK) {
                // The zip is written to a temp file before cleanData runs, so existing data is
                // removed only once the new archive is on disk. It is then unpacked into the app
                // directory and the cache is cleared, and only after that is the album recorded as
                // subscribed.
                File zipFile = StorageUtils.saveTempFile(mActivity, response.getBody().in(), album.getAlbumId());
                StorageUtils.cleanData(mActivity);
                ZipUtility.unpackZip(zipFile, StorageUtils.getAppDirectory(mActivity), album.getAlbumId());
                StorageUtils.cleanCache(mActivity);
                SnapTalesPreferences.updateSubscribedAlbum(album);
               returnVal.resultStr = String.format(mActivity.getString(R.string.album_subscribed_succesfully), name);
            } else {
                String message = IOUtils.convertInputStreamToString(response.getBody().in());
				// A body mentioning "not found" in any letter case yields the invalid-album
				// message for this name; any other body yields the generic download error.
				if(message.toLowerCase().contains("not found")) {
					message = String.format(mActivity.getString(R.string.error_invalid_subscribe), name );
				} else {
					message = mActivity.getString(R.string.error_field_download);
				}
                returnVal.resultStr = message;
                returnVal.result = false;
                return returnVal;
            }
        } catch (RetrofitError e){
            Timber.e(e, e.toString());
            try{
                // Reads the error body the same way; if there is no response or reading it fails,
                // the inner catch reports the no-network message instead.
                String message = IOUtils.convertInputStreamToString(e.getResponse().getBody().in());
                if(message.toLowerCase().contains("not found")) {
                    message = String.format(mActivity.getString(R.string.error_invalid_subscribe), name );
                } else {
                    message = mActivity.getString(R.string.error_field_download);
                }
                returnVal.resultStr = message;
            }catch(Exception ee){
                returnVal.resultStr = mActivity.getString( R.string.album_subscribed_unsuccesfully_nonetwork);
            }
            returnVal.result = false;
            return returnVal;

        } catch (Exception e) {
            // Any other failure, such as saving or unpacking the zip, ends with the generic issue
            // message.
            Timber.e(e, e.toString());
            returnVal.resultStr = mActivity.getString( R.string.album_subscribed_unsuccesfully_issue);
            returnVal.result = false;
            return returnVal;
        } finally {
            // Clearing both singletons here means the next subscription builds new clients and
            // connection pools.
            HttpClient.close();
            OpenSSLHTTPClient.close();
        }
        
        // Reached only when the 200 path completed without throwing.
        returnVal.result = true;
        return returnVal;
    }

    /**
     * Joins getPart1 and getPart2 in that order; the caller lowercases the result.
     */
    private String getSecuritytoken() {
        String securitytoken = getPart1() + getPart2();
        return securitytoken;
    }

    private String getPart2() {
        return "SECURITY_TOKEN_PART_2";
    }

    private String getPart1() {
        return "SECURITY_TOKEN_PART_1";
    }
    
    
}
