/*
 * Spinner adapter that lists each product's label in array order and disables managed products
 * whose key is in the purchased list given to setItems. Adapter positions must match the entries
 * array.
 */
package com.draledex.zombietombs.store;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public final class ProductAdapter extends ArrayAdapter
{
	private StoreProduct[] entries = null;
	/**
	 * Empty until setItems, so every product starts enabled.
	 */
	private List items = new ArrayList();
	
	public ProductAdapter(Context context, StoreProduct[] products)
	{
		super(context, android.R.layout.simple_spinner_item);
		entries = products;
		for(StoreProduct product : products)
			add(context.getString(product.labelRes));
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
	
	public final void setItems(List purchased)
	{
		items = purchased;
		notifyDataSetChanged();
	}
	
	@Override
	public final boolean areAllItemsEnabled()
	{
		// Makes the list ask isEnabled for each row.
		return false;
	}
	
	@Override
	public final boolean isEnabled(int position)
	{
		StoreProduct product = entries[position];
		if(product.type == ProductType.MANAGED)
		{
	    	String productKey = product.key;
	    	boolean found = false;
	    	// Linear scan by equals; non-managed products are always enabled.
	    	for(int i = 0; i < items.size(); ++i)
	    	{
	    		if(productKey.equals(items.get(i)))
	    		{
	    			found = true;
	    			break;
	    		}
	    	}
			return !found;
		}
		return true;
	}
	
	@Override
	public final View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		View base = super.getDropDownView(position, convertView, parent);
		// Greys out the drop-down row of an owned product.
		base.setEnabled(isEnabled(position));
		return base;
	}
}
