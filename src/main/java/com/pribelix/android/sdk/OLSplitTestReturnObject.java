/*
 * Holds the result of a notification split test. The constructor stores the phash and content as
 * given, URL-decodes the push text as UTF-8 and stores the result, and the three getters return
 * these values unchanged.
 */
package com.pribelix.android.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OLSplitTestReturnObject {
    
    /**
     * The empty defaults stay in place only for pushText, and only when decoding fails with an
     * encoding error.
     */
    private String phash = "";
    private String pushText = "";
    private String content = "";
    
    
    public OLSplitTestReturnObject(String returnPhash, String returnPushText, String returnContent) {
        this.phash = returnPhash;
        try {
            // URLDecoder turns "+" into a space and "%XX" escapes into bytes. For example,
            // "Hello%20World+x" is stored as "Hello World x".
            this.pushText = URLDecoder.decode(returnPushText, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // If this error is logged, pushText keeps its empty default and construction still
            // finishes.
            Logger.getLogger(OLSplitTestReturnObject.class.getName()).log(Level.SEVERE, null, ex);
        }
        this.content = returnContent;
    }
    
    /**
     * Returns the phash.
     * @return the phash
     */
    public String getPhash() {
        return this.phash;
    }
    
    /**
     * Returns the URL-decoded notification text.
     * @return the push text
     */
    public String getPushText() {
        return this.pushText;
    }
    
    /**
     * Returns the content.
     * @return the content
     */
    public String getContent() {
        return this.content;
    }
    
}
