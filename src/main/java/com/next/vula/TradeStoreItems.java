/*
 * Holds two serializable lists, category names and sale items, read through getters; toString
 * prints both lists.
 */
package com.next.vula;

import com.next.vula.templates.SaleItem;

import java.io.Serializable;
import java.util.ArrayList;

public class TradeStoreItems  implements Serializable{
	ArrayList<String> categories;
	ArrayList<SaleItem> items;
	
	
	@Override
	public String toString() {
		return "TradeStoreItems(categories=" + getCategories() + ", items="
				+ getItems() + ")";
	}

	public ArrayList<String> getCategories() {
		return categories;
	}

	public ArrayList<SaleItem> getItems() {
		return items;
	}
	
}
