/*
 * Holds one category record as three strings (id, name and description), which are set once in the
 * constructor and then only read back.
 */
package csc8711.nosql;

import java.io.Serializable;

public class CategoryItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id, category, description;

	public CategoryItem(String id, String category, String description) {
		this.id = id;
		this.category = category;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}
}
