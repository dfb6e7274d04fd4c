package com.pribelix.android.sdk.rich;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Custom Array Adapter for Pribelix Rich Messages
 *
 */
public class OLRichMessageAdapter extends ArrayAdapter<RichMessage> {

	/**
	 * Kept alongside the list given to the superclass; getCount and getItem read only this field,
	 * so after setItems or refresh the superclass may hold a different list.
	 */
	private List<RichMessage> items;
	
	public List<RichMessage> getItems() {
		return items;
	}
	
	/**
	 * Create an array adapter to display a list of Pribelix Rich Messages
	 * @param context
	 * @param resource
	 * @param richMessageList a List of RichMessages to load into the adapter
	 */
	public OLRichMessageAdapter(Context context, int resource, List<RichMessage> richMessageList) {
        super(context, resource, richMessageList);
        this.items = richMessageList;
    }
	
    @Override
    public int getCount() {
    	return items.size();
    }

    /**
     * Return the relevant RichMessage for an position in the adapter
     */
    @Override
    public RichMessage getItem(int position) {
		return items.get(position);
	}
    
    /**
     * Always returns null, so a subclass must override this to render rows.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
		//This method in a subclass can be overridden to display a view differently for each position in the adapter
    	//Do not call super.getView on this class
		return null;
	};
    
    /**
     * Internal method to trim message body text for the teasers view
     * @param s message body HTML
     * @return the body with tags removed, cut to at most 96 characters
     */
    private String getTeaserText(String s) {
    	int maxLength = 96;
    	// Removes anything shaped like a tag, shortest match first; entities such as &amp; stay as
    	// they are.
    	s = s.replaceAll("<[^<]+?>", "");
    	// Cuts to the first 96 characters, or returns the whole string if shorter; a null body
    	// throws.
    	return s.substring(0, s.length() > maxLength ? maxLength : s.length());
    }
    
    
    /**
     * Set a new list of messages into the adapter
     * @param items
     */
    public void setItems(List<RichMessage> items) {
		// Unlike refresh, this does not notify observers, so a shown list stays stale until
		// notifyDataSetChanged is called.
		this.items = items;
	}
    
    /**
     * Set a new list of messages into the adapter and refresh the view
     * @param messages
     */
    public void refresh(List<RichMessage> messages){
		items = messages;
		notifyDataSetChanged();
	}


}
