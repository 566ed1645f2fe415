/*
 * Holds one inventory record as six strings that are fixed at construction and read through
 * getters. Price and count stay text exactly as passed, so nothing here parses or checks them.
 */
package csc8711.nosql;

import java.io.Serializable;

public class InventoryItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id, name, description, category, price, count;

	/**
	 * Stores each argument as given, in this order; no argument is checked, so null is kept too.
	 */
	public InventoryItem(String id, String name, String description, String category, String price, String count) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.category = category;
		this.price = price;
		this.count = count;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCategory() {
		return category;
	}

	public String getPrice() {
		return price;
	}

	public String getCount() {
		return count;
	}
}
