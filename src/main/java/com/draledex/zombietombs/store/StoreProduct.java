/*
 * Fixed catalog of three managed products, each pairing a product key with its label string
 * resource; the private constructor keeps all instances inside this class.
 */
package com.draledex.zombietombs.store;

import com.draledex.zombietombs.R;

public final class StoreProduct
{
	public String key;
	public int labelRes;
	public ProductType type;
	
	private StoreProduct(String key, int labelRes, ProductType type)
	{
		this.key = key;
		this.labelRes = labelRes;
		this.type = type;
	}
	
	public static final StoreProduct[] PRODUCTS =
	{
		new StoreProduct("weapons.unlockallaxes", R.string.unlock_all_axes, ProductType.MANAGED),
		new StoreProduct("weapons.unlockallhammers", R.string.unlock_all_hammers, ProductType.MANAGED),
		new StoreProduct("zombietombs.unlock", R.string.unlock_game, ProductType.MANAGED)
	};
}
