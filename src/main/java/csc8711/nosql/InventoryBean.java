/*
 * Serializable holder for inventory items: setInventories keeps the given list itself, and
 * getInventories copies its current contents into a new array.
 */
package csc8711.nosql;

import java.io.Serializable;
import java.util.ArrayList;

public class InventoryBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<InventoryItem> inventories = new ArrayList<InventoryItem>();

	public void setInventories(ArrayList<InventoryItem> myInventories) {
		this.inventories = myInventories;
	}

	public InventoryItem[] getInventories() {
		return inventories.toArray(new InventoryItem[inventories.size()]);
	}

}
