/*
 * Declares the Retrofit GET calls used to subscribe to an album by name and to fetch its data. The
 * two server calls carry a securitytoken header, while the bucket call carries none here.
 */
package com.obvimex.snaptales.satlujrest;

import com.obvimex.snaptales.database.dao.Album;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;

public interface SatlujService {

    @GET("/snaptales/album/subscribe/{name}")
    Album subscribeAlbum(@Path("name") String name, @Header("securitytoken") String securitytoken);

    @GET("/snaptales/album/downloadalbumdata/{id}")
    Response downloadAlbumData(@Path("id") String fileName, @Header("securitytoken") String securitytoken);

    /**
     * Both {id} segments take the same argument, so an id of a1 requests /a1/a1 on the adapter's
     * endpoint.
     */
    @GET("/{id}/{id}")
    Response downloadAlbumDataFromS3Bucket(@Path("id") String fileName);

}
