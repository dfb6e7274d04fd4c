/*
 * Downloads and stores card images for a batch of rich messages, then signals completion on the
 * main thread. Messages with no image URL, or whose image RichMessageUtility already holds, are
 * skipped. Every other message gets an asynchronous OkHttp call whose callback decodes the body
 * and saves the bitmap. Each message counts down one CountDownLatch sized to the batch, and the
 * background thread waits on it for up to 30 seconds. onPreLoad fires when all messages are
 * settled or the wait runs out.
 */
package com.pribelix.android.sdk.rich.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.rich.RichMessage;
import com.pribelix.android.sdk.rich.RichMessageUtility;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class CardImageRetrieverPreLoad extends AsyncTask<RichMessage, Void, Void> {

	interface ImagePreloadHandler {
		void onPreLoad();
	}

	private Context context;
	
	private ImagePreloadHandler imageHandler;
	
	public CardImageRetrieverPreLoad( ImagePreloadHandler imageHandler, Context context ) {
		this.imageHandler = imageHandler;
		this.context = context;
	}

	@Override
    protected Void doInBackground( RichMessage... messages ) {

        final RichMessageUtility richMessageUtil = new RichMessageUtility( context );
        
        OkHttpClient client = new OkHttpClient();
		client.setRetryOnConnectionFailure( true );
		client.setReadTimeout( 10, TimeUnit.SECONDS );
        
		// Each message must count down exactly once on its path (skipped, already stored, decoded
		// or failed), or the wait runs to its 30-second limit.
		final CountDownLatch latch = new CountDownLatch( messages.length );
		
		for ( final RichMessage message : messages ) {
			
			final String imageUrl = message.getCardImageUrl();
			
			if ( imageUrl == null || "".equals( imageUrl) ) {
				latch.countDown();
				continue;
			}
			
			/*
	         *  To prevent retrieving the image every time it is viewed cache it
	         */
			Bitmap resultBitmap = richMessageUtil.getImageForMessage( message );

	        if ( resultBitmap != null ) {
	        	latch.countDown();
	        } else {
	        	
		        Request request = new Request.Builder()
		        	.url( imageUrl )
		        	.build();
		        
		        // enqueue returns at once and the callbacks run on OkHttp's own threads, so saving
		        // goes on alongside this loop.
		        client.newCall(request).enqueue(new Callback() {
					
					@Override
					public void onResponse(Response response) throws IOException {
						Bitmap resultBitmap = null;
						
						try {
		        			resultBitmap = BitmapFactory.decodeStream( response.body().byteStream()); 
						}
			        	catch ( Throwable t ) {
			        		// decoding failures must not break the sdk
			        		Logger.e( "Failed to retrieve image: " + t.getMessage(), t );
			        	}
			        	finally {
			        		response.body().close();
			        	}
						
			        	// A non-image body is counted as done, with nothing saved.
			        	if ( resultBitmap == null ) {
			        		latch.countDown();
			        		return;
			        	}
			        	
			        	// Add the bitmap to the cache
			        	richMessageUtil.saveImageForMessage( message, resultBitmap  );
			        	
			        	// countdown
			        	latch.countDown();
						
					}
					
					@Override
					public void onFailure( Request req, IOException e ) {
						latch.countDown();
						Logger.e( "Failed to retrieve image: " + e.getMessage(), e );
						
					}
				} );
	        	
	        }
	        
		}
		
		try {
			// Returns when the count reaches zero or after 30 seconds; downloads still running
			// then carry on and may save after onPreLoad has fired.
			latch.await( 30, TimeUnit.SECONDS );
		} catch (InterruptedException e) {
			// just carry on
		}
		
		return null;

    }
	
	@Override
	protected void onPostExecute(Void result) {
		// Called on the main thread whether or not any image was saved.
		this.imageHandler.onPreLoad();
	}

}
