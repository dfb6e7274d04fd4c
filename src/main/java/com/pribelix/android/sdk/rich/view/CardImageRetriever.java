/*
 * Loads one card image as a Bitmap off the main thread and hands it to an ImageHandler on the main
 * thread. doInBackground looks in ImageCache by URL first. It downloads with OkHttp only on a miss
 * and stores each decoded image back under the same URL. The handler gets null on an empty URL, a
 * failed request, a non-success status or a body that will not decode.
 */
package com.pribelix.android.sdk.rich.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.pribelix.android.sdk.internal.log.Logger;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

class CardImageRetriever extends AsyncTask<String, Void, Bitmap> {

	interface ImageHandler {
		void onReceivedImage(Bitmap bitmap);
	}

	private ImageHandler imageHandler;
    
    public CardImageRetriever(ImageHandler imageHandler) {
    	this.imageHandler = imageHandler;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        
        // Only the first URL is used, so execute must be given at least one argument or this
        // throws.
        String imageUrl = urls[0];
        
        Bitmap resultBitmap = null;
        
        if ( imageUrl == null || "".equals( imageUrl) )
        	return null;
        /*
         *  To prevent retrieving the image every time it is viewed cache it
         */
        resultBitmap = ImageCache.getBitmapFromMemCache(imageUrl);

        if ( resultBitmap != null ) {
        	return resultBitmap;
        }
        
        // A new client is made for each task: it retries on connection failure and gives up on a
        // read stalled for more than 10 seconds.
        OkHttpClient client = new OkHttpClient();
		client.setRetryOnConnectionFailure( true );
		client.setReadTimeout( 10, TimeUnit.SECONDS );
		
        Request request = new Request.Builder()
        	.url( imageUrl )
        	.build();
        
        Response response;
		try {
			response = client.newCall( request ).execute();
			
	        if (response.isSuccessful()) {
	        	try {
	        		// decodeStream returns null rather than throwing when the bytes are not an
	        		// image, so the null check below covers both that case and a caught error.
	        		resultBitmap = BitmapFactory.decodeStream( response.body().byteStream());
	        	} catch ( Throwable t ) {
	        		// decoding failures must not break the sdk
	        		Logger.e( "Failed to retrieve image: " + t.getMessage(), t );
	        	} finally {
	        		// The body is closed whether or not decoding worked, so the connection is
	        		// released on every path.
	        		response.body().close();
	        	}
	        	
	        	if ( resultBitmap == null ) {
	        		return null;
	        	}
	        	
	        	// Add the bitmap to the cache
	        	ImageCache.addBitmapToMemoryCache( imageUrl, resultBitmap );
	        	return resultBitmap;
	        }
	        
	        // A non-success response is closed unread and gives null, which the handler still
	        // receives.
	        response.body().close();
	        return null;
			
		} catch ( IOException e ) {
			Logger.e( "Failed to retrieve image: " + e.getMessage(), e );
		}
		
		return null;
        
    }

    @Override
    protected void onPostExecute(Bitmap result ) {
    	// Runs on the main thread, and the handler is called even with null, so it must accept a
    	// missing image.
    	this.imageHandler.onReceivedImage( result );
    }
    
}
